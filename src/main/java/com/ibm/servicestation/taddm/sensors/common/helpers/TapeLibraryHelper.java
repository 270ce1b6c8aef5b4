package com.ibm.servicestation.taddm.sensors.common.helpers;

import com.collation.platform.logger.LogFactory;
import com.collation.platform.logger.Logger;
import com.collation.platform.model.AttributeNotSetException;
import com.collation.platform.model.topology.storage.TapeLibrary;
import com.collation.platform.util.ModelFactory;

import java.lang.invoke.MethodHandles;

/**
 * Builds reduced TapeLibrary copies that carry only the attributes a matching rule needs; every
 * failure falls back to returning the caller's own object.
 */
public class TapeLibraryHelper {
	static final String COPYRIGHT = "Acme Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Acme 2011, 2022";
	private static final Class<?> MYCLASS = MethodHandles.lookup().lookupClass();
	private static final String MYCLASS_NAME = MYCLASS.getSimpleName();
	private static Logger LOG = LogFactory.getLogger(MYCLASS);
	
	/**
	 * Method to return the passed TapeLibrary object with minimal attributes to comply with the product rules
	 * @param tapeLibrary the TapeLibrary to copy from
	 * @return Shallow copy of TapeLibrary populated with minimum attributes, or the passed object if an attribute is not set
	 */
	public static TapeLibrary getShallowTapeLibraryCsProductRule(TapeLibrary tapeLibrary){
	
		// A fresh model instance is made first, so on success the result never shares identity
		// with the argument.
		TapeLibrary shallowTL = (TapeLibrary)ModelFactory.newInstance(TapeLibrary.class);
		
		// If any getter throws because its attribute is unset, the partly filled copy is thrown
		// away rather than returned.
		try {
			// manufacturer, serialNumber and model are copied for the TapeLibrary CS product rule
			shallowTL.setManufacturer(tapeLibrary.getManufacturer());
			shallowTL.setSerialNumber(tapeLibrary.getSerialNumber());	
			shallowTL.setModel(tapeLibrary.getModel());
		} catch (AttributeNotSetException e) {
			LOG.error(MYCLASS_NAME + ".getShallowTapeLibraryCsProductRule() - exception: " + e.getMessage());
			// Return original object on fail
			shallowTL = tapeLibrary;
		}
		
		// Callers cannot tell a copy from the original by type; only object identity shows whether
		// the fallback was taken.
		return shallowTL;
	}
	
	/**
	 * Method to return the passed TapeLibrary object with minimal attributes to comply with the signature rules
	 * @param tapeLibrary the TapeLibrary to copy from
	 * @return Shallow copy of TapeLibrary populated with minimum attributes, or the passed object if an attribute is not set
	 */
	public static TapeLibrary getShallowTapeLibraryCsSignatureRule(TapeLibrary tapeLibrary){
		
		TapeLibrary shallowTL = (TapeLibrary)ModelFactory.newInstance(TapeLibrary.class);
		
		try {
			
			// The signature is checked with hasSignature first so that a missing signature does
			// not trigger the fallback on its own.
			if (tapeLibrary.hasSignature()) {
				//...if present use signature
				shallowTL.setSignature(tapeLibrary.getSignature());
			}
			
			// always add the manufacturer,serialnumber,model as well
			shallowTL.setManufacturer(tapeLibrary.getManufacturer());
			// Unlike the signature, these three are required: any one unset makes the method
			// return the original object.
			shallowTL.setSerialNumber(tapeLibrary.getSerialNumber());
			shallowTL.setModel(tapeLibrary.getModel());
		} catch (AttributeNotSetException e) {
			LOG.error(MYCLASS_NAME + ".getShallowTapeLibraryCsSignatureRule() - exception: " + e.getMessage());
			// Return original object on fail
			shallowTL = tapeLibrary;
		}
		
		return shallowTL;
	}
	
	

}
