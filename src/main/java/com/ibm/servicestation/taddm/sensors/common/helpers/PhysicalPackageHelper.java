/*
 * Copies only manufacturer, serial number and model from a PhysicalPackage onto a newly created
 * one, giving a reduced object that carries just those attributes.
 */
package com.ibm.servicestation.taddm.sensors.common.helpers;

import com.collation.platform.logger.LogFactory;
import com.collation.platform.logger.Logger;
import com.collation.platform.model.AttributeNotSetException;
import com.collation.platform.model.topology.phys.physpkg.PhysicalPackage;
import com.collation.platform.util.ModelFactory;

import java.lang.invoke.MethodHandles;

public class PhysicalPackageHelper {
	
	static final String COPYRIGHT   = "IBM Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright IBM Corp. 2011, 2022";
	private final static Class<?> MYCLASS      = MethodHandles.lookup().lookupClass();
	private final static String MYCLASS_NAME = MYCLASS.getSimpleName();
	private static Logger LOG = LogFactory.getLogger(MYCLASS);
	
	
	//
	// PhysicalPackage helper for TADDM identity rule:  (com.collation.platform.model.TopologyCSI: ppManSerialModelRule)
	// (This will create a shallow PhysicalPackage with Attributes:  manufacturer, serialNumber, model)
	public static PhysicalPackage getShallowPhysicalPackage(PhysicalPackage pp) {
		PhysicalPackage shallowPP = (PhysicalPackage) ModelFactory.newInstance(PhysicalPackage.class);
		try {
			shallowPP.setManufacturer(pp.getManufacturer());
			shallowPP.setSerialNumber(pp.getSerialNumber());
			shallowPP.setModel(pp.getModel());
		} catch (AttributeNotSetException e) {
			LOG.error(MYCLASS_NAME + ".getShallowPhysicalPackage() - exception: " + e.getMessage());
			shallowPP = pp;
		}
		return shallowPP;
	}

	
	
	
	
}
