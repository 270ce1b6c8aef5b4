/*
 * Copies values between two objects by reflection. For each public method of the source whose name
 * starts with "get", it builds a setter name and calls the first public method of the target with
 * that name, passing the getter's result. Nothing is kept between calls except the shared logger.
 */
package com.ibm.servicestation.taddm.sensors.common.wrappedSensors;

import com.collation.platform.logger.LogFactory;
import com.collation.platform.logger.Logger;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;

/**
 *
 * Result Handler
 * 
 */
public class ResultHandler {

	static final String COPYRIGHT = "Acme Confidential\n" + 
			"Technical Support Appliance Version 2 Release 11 Modification 0\n" + 
			"(C) Copyright Acme Inc. 2011, 2022";

	 // Static convenience variables
    private static final Class<?> MYCLASS               = MethodHandles.lookup().lookupClass();
    private static final String   MYCLASS_NAME          = MYCLASS.getSimpleName();

    private static Logger LOG = LogFactory.getLogger(MYCLASS);      

    /**
     * Copies the value of each getter of inObject to the matching setter of outObject.
     */

    public static void copyResult(Object outObject, Object inObject) throws Exception  {
        LOG.info(MYCLASS_NAME+".copyResult() - entering");
        Class<?> inClass = inObject.getClass();
        // getMethods includes public inherited methods, so Object.getClass is scanned too; it is
        // copied only if the target has a method named setClass.
        Method[] inMethods = inClass.getMethods();

        LOG.info(MYCLASS_NAME+".copyResult() - functions found: "+inMethods.length);

        Class<?> outClass = outObject.getClass();
        Method[] outMethods = outClass.getMethods();

        String inMethodName;
        String outMethodName;
        String findOutMethodName;

        for (int inMethodIndex=0; inMethodIndex < inMethods.length; inMethodIndex++) {
            inMethodName = inMethods[inMethodIndex].getName();
            LOG.info(MYCLASS_NAME+".copyResult() - Processing function: "+inMethodName);
            if (inMethodName.startsWith("get")) {
                LOG.info(MYCLASS_NAME+".copyResult() - Found get function: "+inMethodName);
                // Replacing only the first character turns a getter name into a setter name, e.g.
                // "getPortString" becomes "setPortString". Only names are compared, not parameter
                // types.
                findOutMethodName = "s" + inMethodName.substring(1);
                for (int outMethodIndex=0; outMethodIndex < outMethods.length; outMethodIndex++) {
                    outMethodName = outMethods[outMethodIndex].getName();
                    if (outMethodName.equals(findOutMethodName)) {
                        LOG.info(MYCLASS_NAME+".copyResult() - Found set function: "+outMethodName);
                        // The getter is called with no arguments and its result is the setter's
                        // single argument. A mismatch in argument count or type makes invoke
                        // throw, which stops the copy and leaves any earlier setters already
                        // applied.
                        outMethods[outMethodIndex].invoke(outObject, inMethods[inMethodIndex].invoke(inObject));
                        // Only the first same-named target method in getMethods order is called,
                        // even if overloads exist.
                        break;
                    }
                }
            }
        }

        LOG.info(MYCLASS_NAME+".copyResult() - exiting");
    }

}
