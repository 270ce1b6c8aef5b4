/*
 * Builds reduced StorageSubSystem copies through ModelFactory, each holding only the attributes
 * one identity rule needs. Both methods copy the required values. If a required value is unset,
 * they log the exception with its stack trace and return the input object unchanged. Callers
 * therefore receive either the reduced copy or the full original.
 */
package com.ibm.servicestation.taddm.sensors.common.helpers;

import com.collation.platform.logger.LogFactory;
import com.collation.platform.logger.Logger;
import com.collation.platform.model.AttributeNotSetException;
import com.collation.platform.model.topology.storage.StorageSubSystem;
import com.collation.platform.util.ModelFactory;

import java.lang.invoke.MethodHandles;

public class StorageSubSystemHelper {
	
	static final String COPYRIGHT   = "IBM Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright IBM Corp. 2011, 2022";
	private final static Class<?> MYCLASS      = MethodHandles.lookup().lookupClass();
	private final static String MYCLASS_NAME = MYCLASS.getSimpleName();
	private static Logger LOG = LogFactory.getLogger(MYCLASS);

	
	//
	// StorageSubSystem helper for TADDM identity rule:  (com.collation.platform.model.topology.storage.StorageSubSystem: ansiT10IdRule)
	// (This will create a shallow StorageSubSystem with Attributes:  ansiT10Id)
	public static StorageSubSystem getShallowStorageSubSystemAnsiT10IdRule(StorageSubSystem sss) {
		StorageSubSystem shallowSSS = (StorageSubSystem) ModelFactory.newInstance(StorageSubSystem.class);
		try {
			// This is the only attribute copied; if it is unset, the getter throws and the
			// original subsystem is returned.
			shallowSSS.setAnsiT10Id(sss.getAnsiT10Id());
		} catch (AttributeNotSetException e) {
			LOG.error(MYCLASS_NAME + ".getShallowStorageSubSystemAnsiT10IdRule() - exception", e);
			shallowSSS = sss;
		}
		return shallowSSS;
	}
	
	
	//
	// StorageSubSystem helper for TADDM identity rule:  (com.collation.platform.model.topology.storage.StorageSubSystem: CsProductInfoRule)
	// (This will create a shallow StorageSubSystem with Attributes:  signature(recommended), manufacturer, serialNumber, model)
	public static StorageSubSystem getShallowStorageSubSystemCsProductInfoRule(StorageSubSystem sss) {
		StorageSubSystem shallowSSS = (StorageSubSystem) ModelFactory.newInstance(StorageSubSystem.class);
		try {
			// Signature is optional and copied only when present. Manufacturer, serial number and
			// model are required: if any of them is missing, the method returns the original
			// instead of the copy.
			if(sss.hasSignature()) {
				shallowSSS.setSignature(sss.getSignature());
			}
			shallowSSS.setManufacturer(sss.getManufacturer());
			shallowSSS.setSerialNumber(sss.getSerialNumber());
			shallowSSS.setModel(sss.getModel());
		} catch (AttributeNotSetException e) {
			LOG.error(MYCLASS_NAME + ".getShallowStorageSubSystemCsProductInfoRule() - exception", e);
			shallowSSS = sss;
		}
		return shallowSSS;
	}
	

	
	
}
