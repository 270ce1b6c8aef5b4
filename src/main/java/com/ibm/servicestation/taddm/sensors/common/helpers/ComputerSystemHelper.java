package com.ibm.servicestation.taddm.sensors.common.helpers;

import com.collation.platform.logger.LogFactory;
import com.collation.platform.logger.Logger;
import com.collation.platform.model.AttributeNotSetException;
import com.collation.platform.model.topology.sys.ComputerSystem;
import com.collation.platform.util.ModelFactory;

import java.lang.invoke.MethodHandles;

public class ComputerSystemHelper {
	
	static final String COPYRIGHT   = "IBM Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright IBM Corp. 2011, 2022";
	private final static Class<?> MYCLASS      = MethodHandles.lookup().lookupClass();
	private final static String MYCLASS_NAME = MYCLASS.getSimpleName();
	private static Logger LOG = LogFactory.getLogger(MYCLASS);
	
	
	//
	// ComputerSystem helper for TADDM identity rule:  (com.collation.platform.model.topology.sys.ComputerSystem: [implied] CsProductRule)
	// (This will create a shallow Computer System with Attributes:  manufacturer, serialNumber, model)
	public static ComputerSystem getShallowComputerSystemCsProductRule(ComputerSystem cs) {
		ComputerSystem shallowCS = (ComputerSystem) ModelFactory.newInstance(ComputerSystem.class);
		try {
			shallowCS.setManufacturer(cs.getManufacturer());
			shallowCS.setSerialNumber(cs.getSerialNumber());
			shallowCS.setModel(cs.getModel());
		} catch (AttributeNotSetException e) {
			LOG.error(MYCLASS_NAME + ".getShallowComputerSystemCsProductRule() - exception", e);
			shallowCS = cs;
		}
		return shallowCS;
	}
	
	
	//
	// ComputerSystem helper for TADDM identity rule:  (com.collation.platform.model.topology.sys.ComputerSystem: [implied] CsProductRuleWithVmid)
	// (This will create a shallow Computer System with Attributes:  Vmid, manufacturer, serialNumber, model)
	public static ComputerSystem getShallowComputerSystemCsProductRuleWithVmid(ComputerSystem cs) {
		ComputerSystem shallowCS = (ComputerSystem) ModelFactory.newInstance(ComputerSystem.class);
		try {
			shallowCS.setVMID(cs.getVMID());
			shallowCS.setManufacturer(cs.getManufacturer());
			shallowCS.setSerialNumber(cs.getSerialNumber());
			shallowCS.setModel(cs.getModel());
		} catch (AttributeNotSetException e) {
			LOG.error(MYCLASS_NAME + ".getShallowComputerSystemCsProductRuleWithVmid() - exception", e);
			shallowCS = cs;
		}
		return shallowCS;
	}

	
	//
	// ComputerSystem helper for TADDM identity rule:  (com.collation.platform.model.topology.sys.ComputerSystem: CsProductAndCsUuidRule)
	// (This will create a shallow Computer System with Attributes:  manufacturer, serialNumber, model, systemBoardUUID)
	public static ComputerSystem getShallowComputerSystemCsProductAndCsUuidRule(ComputerSystem cs) {
		ComputerSystem shallowCS = (ComputerSystem) ModelFactory.newInstance(ComputerSystem.class);
		try {
			shallowCS.setManufacturer(cs.getManufacturer());
			if(cs.hasSerialNumber()) {
				shallowCS.setSerialNumber(cs.getSerialNumber());
			}
			shallowCS.setModel(cs.getModel());
			shallowCS.setSystemBoardUUID(cs.getSystemBoardUUID());
		} catch (AttributeNotSetException e) {
			LOG.error(MYCLASS_NAME + ".getShallowComputerSystemCsProductAndCsUuidRule() - exception", e);
			shallowCS = cs;
		}
		return shallowCS;
	}
	
	
	//
	// ComputerSystem helper for TADDM identity rule:  (com.collation.platform.model.topology.sys.ComputerSystem: CsProductAndCsSignatureRule)
	// (This will create a shallow Computer System with Attributes:  signature(Recommended), manufacturer, serialNumber(Recommended), model)
	public static ComputerSystem getShallowComputerSystemCsProductAndCsSignatureRule(ComputerSystem cs) {
		ComputerSystem shallowCS = (ComputerSystem) ModelFactory.newInstance(ComputerSystem.class);
		try {
			if(cs.hasSignature()) {
				shallowCS.setSignature(cs.getSignature());
			}
			shallowCS.setManufacturer(cs.getManufacturer());
			shallowCS.setSerialNumber(cs.getSerialNumber());
			shallowCS.setModel(cs.getModel());
		} catch (AttributeNotSetException e) {
			LOG.error(MYCLASS_NAME + ".getShallowComputerSystemCsProductAndCsSignatureRule() - exception", e);
			shallowCS = cs;
		}
		return shallowCS;
	}
	
	//
	// ComputerSystem helper for TADDM identity rule:
	// (com.collation.platform.model.topology.sys.ComputerSystem: CsSignatureAndCsProductRule)
	//
	//	<Element name="ComputerSystem">
	//		<Attribute name="signature"/>
	//		<Rule name="CsSignatureAndCsProductRule">
	//			<AttributeCondition name="manufacturer"/>
	//			<AttributeCondition name="serialNumber"/>
	//			<AttributeCondition name="model"/>
	//		</Rule>
	//	</Element>
	//
	// (This will create a shallow Computer System with Attributes: signature, manufacturer, serialNumber, model)
	public static ComputerSystem getShallowComputerSystemCsSignatureAndCsProductRule(ComputerSystem cs) {
		ComputerSystem shallowCs = (ComputerSystem) ModelFactory.newInstance(ComputerSystem.class);
		try {
			shallowCs.setSignature(cs.getSignature());
			if (cs.hasManufacturer()) {
				shallowCs.setManufacturer(cs.getManufacturer());
			}
			if (cs.hasSerialNumber()) {
				shallowCs.setSerialNumber(cs.getSerialNumber());
			}
			if (cs.hasModel()) {
				shallowCs.setModel(cs.getModel());
			}
		} catch (AttributeNotSetException e) {
			LOG.error(MYCLASS_NAME + ".getShallowComputerSystemCsSignatureAndCsProductRule() exception", e);
			shallowCs = cs;
		}
		return shallowCs;
	}	
	
	
	//
	// ComputerSystem helper for TADDM identity rule:  (com.collation.platform.model.topology.sys.ComputerSystem: CsUuidRule)
	// (This will create a shallow Computer System with Attribute:  systemBoardUUID)
	public static ComputerSystem getShallowComputerSystemCsUuidRule(ComputerSystem cs) {
		ComputerSystem shallowCS = (ComputerSystem) ModelFactory.newInstance(ComputerSystem.class);
		try {
			shallowCS.setSystemBoardUUID(cs.getSystemBoardUUID());
		} catch (AttributeNotSetException e) {
			LOG.error(MYCLASS_NAME + ".getShallowComputerSystemCsUuidRule() - exception", e);
			shallowCS = cs;
		}
		return shallowCS;
	}
	
	
	
}
