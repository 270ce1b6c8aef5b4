package com.ibm.servicestation.taddm.sensors.common;

/**
 * <code>TaddmEnvironment</code> contains specific information of
 * the TADDM Environment related to the Service Station.
 */


public class TaddmEnvironment {

    // The IBM Copyright of this source file.
    static final String COPYRIGHT = Copyright.IBM_COPYRIGHT;

    /**
     * The full pathname to the TADDM (dist) base directory.
     */
    public static final String TADDM_BASE_DIR = "/opt/ibm/taddm/dist";
    
    //The full path to the taddm logs dir
    public static final String TADDM_LOGS_DIRECTORY_PATH = TADDM_BASE_DIR + "/log";

    //The full path to the servicestation sensor dir
    public static final String TADDM_SENSOR_DIR = TADDM_BASE_DIR + "/osgi/plugins";

    /** The TADDM Sensor version */
    public static final String TADDM_SENSOR_VERSION = "2.0.0";


}
