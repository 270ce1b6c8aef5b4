/*
 * Holds one absolute directory path, shared by other code as the base location for raw files.
 */
package com.ibm.servicestation.taddm.sensors.common.slim;

public class SlimLocations
{
  final static String COPYRIGHT = "Example Confidential\n" + 
                                  "Technical Support Appliance Version 2 Release 11 Modification 0\n" + 
                                  "(C) Copyright Example Ltd. 2011, 2022";

  public final static String BASE_SLIM_RAW_DIRECTORY = "/opt/ibm/sspdata/mssreports/raw"; 
}
