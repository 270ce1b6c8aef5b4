package com.ibm.servicestation.taddm.sensors.common;

/**
 * <code>JavaEnvironment</code> contains specific information of
 * the Java Environment related to the Service Station.
 */
public class JavaEnvironment
{
    //The IBM Copyright of this source file.
    static final String COPYRIGHT = Copyright.IBM_COPYRIGHT;

    // Path to the Java executable
    public static final String JAVA_DIR = "/usr/bin/java";

}
