/*
 * Keeps the fixed collation.properties file in line with the settings the appliance needs. It also
 * lets callers read and change per-sensor time-outs in minutes, while the file stores them in
 * milliseconds. Each method that touches the file opens its own PropertiesFileHelper on that path,
 * so the only state shared between calls is the file and the constant tables. Most add/update
 * methods look a property up, append it with a comment when it is absent, and otherwise rewrite it
 * from the old value to the wanted one. Each method that edits the file catches and logs its
 * failures instead of throwing them.
 */
package com.ibm.servicestation.taddm.properties;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.taddm.Activator;
import com.ibm.servicestation.taddm.ITaddmConstants;
import com.ibm.servicestation.utils.FileAccessControlList;
import com.ibm.servicestation.utils.FileHelper;
import com.ibm.servicestation.utils.PropertiesFileHelper;

import java.io.File;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.List;

public class CollationProperties implements ITaddmConstants {

   static final String COPYRIGHT =
      "IBM Confidential\n" + //$NON-NLS-1$
      "Technical Support Appliance Version 2 Release 11 Modification 0\n" +  //$NON-NLS-1$
      "(C) Copyright IBM Corp. 2011, 2022"; //$NON-NLS-1$

   private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

   /**
    * Every PropertiesFileHelper in this class opens this one absolute path, whatever
    * com.collation.home is set to in init().
    */
   private static final String COLLATION_PROPERTIES_FILE = "/opt/ibm/taddm/dist/etc/collation.properties";
   private static final String COLLATION_DYNAMIC_LOGGING_PROPERTY = "com.collation.deploy.dynamic.logging.enabled";
   /**
    * Read by getLastTimeModifiedSetting and written by updateLastModifiedTimeCOlletionProperty,
    * which stores whatever string it is given.
    */
   private static final String COLLATION_LAST_MODIFIED_TIME_PROPERTYNAME = "com.ibm.cdb.topomgr.reconciliation.compsys.CompSysReconcilatior.disableLMTupdate";

   /**
    * addSensorPropertyToCollation tests this value with exact string equality. The same ports in
    * another order, or with spaces, are rewritten to this form.
    */
   private static final String COLLATION_PINGAGENTPORTS_PROPERTY = "com.collation.pingagent.ports";
   private static final String COLLATION_PINGAGENTPORTS_VALUE = "22,23,135,443,5986";
   
   private static final String COLLATION_LOGSPLITRETENTION_PROPERTY = "com.ibm.taddm.log.split.retention";
   /**
    * updateSplitLogRetention writes this value whenever it runs, replacing any retention already
    * set.
    */
   private static final String COLLATION_LOGSPLITRETENTION_VALUE = "14";
   
   private static final int MINUTE = 60000;  // One minute is 60,000 milliseconds
   private static final int HOUR = 60 * MINUTE;  // One hour is 60 minutes * 60,000 milliseconds
   private static final String TIMEOUT_TEMPLATE_SENSOR_EYECATCHER = "SENSOR_NAME";
   /**
    * Replacing the eyecatcher with a sensor name builds that sensor's property name; for example,
    * "SlpSensor" gives com.collation.discover.agent.SlpSensor.timeout. Table values are in
    * milliseconds: 10 * MINUTE is 600000, and the largest, 1800 * MINUTE, is 108000000, which
    * still fits in an int.
    */
   private static final String TIMEOUT_TEMPLATE = "com.collation.discover.agent." + TIMEOUT_TEMPLATE_SENSOR_EYECATCHER + ".timeout";

   // Default sensor time-outs in milliseconds
   private static final DefaultSensorTimeout[] defaultSensorTimeoutArray = {

                                                new DefaultSensorTimeout("AIXWrapSensor", 120 * MINUTE),
                                                new DefaultSensorTimeout("AIXWrapDynamicSensor", 120 * MINUTE),
                                                new DefaultSensorTimeout("AmmSensor", HOUR),
                                                new DefaultSensorTimeout("HpBladeServerSensor", 10 * MINUTE),
                                                new DefaultSensorTimeout("BNTSwitchSensor", 30 * MINUTE),
                                                new DefaultSensorTimeout("BrocadeSensor", 30 * MINUTE),
                                                new DefaultSensorTimeout("CheckPointSensor", 10 * MINUTE),
                                                new DefaultSensorTimeout("CiscoCommandSensor", 30 * MINUTE),
                                                new DefaultSensorTimeout("CmmSensor", 30 * MINUTE),
                                                new DefaultSensorTimeout("ConsoleSessionSensor", 30 * MINUTE),
                                                new DefaultSensorTimeout("ConsoleSessionAixLparSensor", 30 * MINUTE),
                                                new DefaultSensorTimeout("ConsoleSessionHmcSensor", 30 * MINUTE),
                                                new DefaultSensorTimeout("ConsoleSessionLinuxLparOrVmSensor", 30 * MINUTE),
                                                new DefaultSensorTimeout("ConsoleSessionViosLparSensor", 30 * MINUTE),
                                                new DefaultSensorTimeout("DelliDracSensor", 10 * MINUTE),
                                                new DefaultSensorTimeout("F5Sensor", 10 * MINUTE),
                                                new DefaultSensorTimeout("FsmSensor", HOUR),
                                                new DefaultSensorTimeout("FortinetSensor", 10 * MINUTE),
                                                new DefaultSensorTimeout("HmcWrapSensor", 1800 * MINUTE),
                                                new DefaultSensorTimeout("HmcWrapDynamicSensor", 1800 * MINUTE),
                                                new DefaultSensorTimeout("HpiLoSensor", 10 * MINUTE),
                                                new DefaultSensorTimeout("HpUxWrapSensor", 10 * MINUTE),
                                                new DefaultSensorTimeout("HttpSessionSensor", 10 * MINUTE),
                                                new DefaultSensorTimeout("HttpDynamicSessionSensor", 10 * MINUTE),
                                                new DefaultSensorTimeout("IbmIWrapSensor", 10 * MINUTE),
                                                new DefaultSensorTimeout("IMMSensor", 10 * MINUTE),
                                                new DefaultSensorTimeout("IVMSensor", 30 * MINUTE),
                                                new DefaultSensorTimeout("JuniperSensor", 30 * MINUTE),
                                                new DefaultSensorTimeout("LinuxWrapSensor", HOUR),
                                                new DefaultSensorTimeout("LinuxWrapDynamicSensor", HOUR),
                                                new DefaultSensorTimeout("OracleIlomSensor", 10 * MINUTE),
                                                new DefaultSensorTimeout("PaloAltoSensor", 10 * MINUTE),
                                                new DefaultSensorTimeout("StoragePortSensor", 10 * MINUTE),
                                                new DefaultSensorTimeout("QLogicSwitchSensor", 10 * MINUTE),
                                                new DefaultSensorTimeout("SlpSensor", 10 * MINUTE),
                                                new DefaultSensorTimeout("HighEndStorageSensor", HOUR),
                                                new DefaultSensorTimeout("EmcDataDomainSensor", 10 * MINUTE),
                                                new DefaultSensorTimeout("EmcIsilonSensor", 10 * MINUTE),
                                                new DefaultSensorTimeout("EmcSmisSensor", 10 * MINUTE),
                                                new DefaultSensorTimeout("IbmFlashSystemSensor", 30 * MINUTE),
                                                new DefaultSensorTimeout("IbmFlashSystemOldSensor", 30 * MINUTE),
                                                new DefaultSensorTimeout("IbmTapeLibraryStorageSensor", 10 * MINUTE),
                                                new DefaultSensorTimeout("NSeriesStorageSensor", 30 * MINUTE),
                                                new DefaultSensorTimeout("ProtecTierSensor", 30 * MINUTE),
                                                new DefaultSensorTimeout("MidRangeStorageSensor", 30 * MINUTE),
                                                new DefaultSensorTimeout("SvcStorageSensor", 120 * MINUTE),
                                                new DefaultSensorTimeout("Ts3100TapeLibraryStorageSensor", 10 * MINUTE),
                                                new DefaultSensorTimeout("Ts3310TapeLibraryStorageSensor", 10 * MINUTE),
                                                new DefaultSensorTimeout("Ts3500TapeLibraryStorageSensor", 30 * MINUTE),
                                                new DefaultSensorTimeout("Ts4300TapeLibraryStorageSensor", 10 * MINUTE),
                                                new DefaultSensorTimeout("Ts4500TapeLibraryStorageSensor", 10 * MINUTE),
                                                new DefaultSensorTimeout("Ts7700TapeLibraryStorageSensor", 10 * MINUTE),
                                                new DefaultSensorTimeout("XivSensor", 30 * MINUTE),
                                                new DefaultSensorTimeout("SunSparcWrapSensor", 10 * MINUTE),
                                                new DefaultSensorTimeout("VIOSSensor", 30 * MINUTE),
                                                new DefaultSensorTimeout("ViosDynamicSensor", 30 * MINUTE),
                                                new DefaultSensorTimeout("VMWareWebServiceSensor", HOUR),
                                                new DefaultSensorTimeout("VMWareDynamicWebServiceSensor", HOUR),
                                                new DefaultSensorTimeout("WindowsDsaSensor", 10 * MINUTE),
                                                new DefaultSensorTimeout("WinrmSensor", 10 * MINUTE),

                                             };
   
   /**
    * Storage-mapping property names for three sensors. The three matching values below are all
    * "false", and the add...DiskDriveCollectionToCollation methods apply them.
    */
   private static final String COLLATION_HMC_SENSOR_DISCOVER_STORAGE_MAPPING_PROPERTY = "com.collation.discover.agent.HMC.discoverStorageMapping";
   private static final String COLLATION_IVM_SENSOR_DISCOVER_STORAGE_MAPPING_PROPERTY = "com.collation.discover.agent.IVM.discoverStorageMapping";
   private static final String COLLATION_VIOS_SENSOR_DISCOVER_STORAGE_MAPPING_PROPERTY = "com.collation.discover.agent.VIOS.discoverStorageMapping";
   private static final String COLLATION_HMC_SENSOR_DISCOVER_STORAGE_MAPPING_VALUE = "false";
   private static final String COLLATION_IVM_SENSOR_DISCOVER_STORAGE_MAPPING_VALUE = "false";
   private static final String COLLATION_VIOS_SENSOR_DISCOVER_STORAGE_MAPPING_VALUE = "false";

   
   /**
    * Prepares the collation home and the file ACL. When the com.collation.home system property is
    * unset, the bundle state directory becomes the home: etc and log are created there, missing
    * bundled etc resources are copied in, and the property is set to that directory. When the
    * property is already set, nothing is created or copied. In both cases the home is printed and
    * logged and the ACL is applied.
    */
   public static void init() {

      final File root = Activator.getStateDir().toFile();

      final String home = System.getProperty( "com.collation.home" ); //$NON-NLS-1$
      if( home == null ) {
         final File etc = new File( root, "etc" ); //$NON-NLS-1$
         etc.mkdirs();

         // Copy the bundled etc resources that are not yet in the state directory
         final List< String > paths = Activator.getResourcePaths( "etc" ); //$NON-NLS-1$
         for( String path : paths ) {
            final File target = new File( root, path );
            // Only missing files are copied, so an etc file already in the state directory is
            // kept, even one edited in place.
            if( !target.exists() ) {
               if( logger.isDebugEnabled() ) {
                  logger.debug( "Copying " + path + " to " + target ); //$NON-NLS-1$ //$NON-NLS-2$
               }
               // A failed copy is logged and the loop moves on, so one bad resource does not stop
               // the others from being copied.
               try {
                  FileHelper.copy( target, Activator.getResourceUrl( path ) );
               } catch( final IOException e ) {
                  logger.error( "Copying " + path + " to " + target, e ); //$NON-NLS-1$ //$NON-NLS-2$
               }
            }
         }

         final File log = new File( root, "log" ); //$NON-NLS-1$
         log.mkdirs();
         // After this line, a later init() in the same JVM finds the property set and skips the
         // setup block, unless the property has been cleared.
         System.setProperty( "com.collation.home", root.getAbsolutePath() ); //$NON-NLS-1$
      }

      final String collationHome = System.getProperty( "com.collation.home" ); //$NON-NLS-1$

      System.out.println( "Collation home is: " + collationHome );
      if( logger.isDebugEnabled() ) {
         logger.debug( "Collation home is: " + collationHome ); //$NON-NLS-1$
      }

      // Grant the tsa user full access to collation.properties
      try {
         // The grant runs whether or not the home was set up above. Catching Throwable means that
         // neither an exception nor an Error from this call aborts init().
         FileAccessControlList.set( COLLATION_PROPERTIES_FILE, "tsa", "rwx" ); //$NON-NLS-1$ //$NON-NLS-2$
      } catch( Throwable t ) {
         logger.error( "Unable to set serviceStationSensor.properties ACL", t ); //$NON-NLS-1$
      }

   }

   /**
    * Makes the dynamic-logging property exactly "true". It appends the property with a comment
    * when absent; otherwise it rewrites any other value, such as "false", "" or " true" with a
    * leading space, passing the old value to updatePropertyValue.
    */
   public static void addDynamicLoggingPropertyToCollation() {
      
      try {
         
         PropertiesFileHelper helper = new PropertiesFileHelper(COLLATION_PROPERTIES_FILE);
         
         String value = helper.getPropertyValue(COLLATION_DYNAMIC_LOGGING_PROPERTY);
         
         if (value == null) {
            String comment = "To use dynamic logging, set the value of the following property to true";
            helper.appendProperty(COLLATION_DYNAMIC_LOGGING_PROPERTY, "true", comment);
         }else if(value.trim().equals("") || !value.equals("true")) {
            helper.updatePropertyValue(COLLATION_DYNAMIC_LOGGING_PROPERTY, value, "true");
         }
         
      } catch(Exception e) {
         logger.error("CollationUtils - Adding logging property to collation properties failed: " + e);
      }
   }
   
   /**
    * Applies the same append-or-rewrite rule to the ping-agent ports. Any existing value that
    * differs from the constant as a string, even one listing extra ports, is replaced, so local
    * port changes do not survive this call.
    */
   public static void addSensorPropertyToCollation() {
      
      try {
         
         PropertiesFileHelper helper = new PropertiesFileHelper(COLLATION_PROPERTIES_FILE);
         
         String value = helper.getPropertyValue(COLLATION_PINGAGENTPORTS_PROPERTY);
         
         if (value == null) {
            String comment = "By default the Ping Sensor only scans ports 22 and 135. Need 443 for ESXi, 23 for Telnet, 5986 for WINRM";
            helper.appendProperty(COLLATION_PINGAGENTPORTS_PROPERTY, COLLATION_PINGAGENTPORTS_VALUE, comment);
         }else if(value.trim().equals("") || !value.equals(COLLATION_PINGAGENTPORTS_VALUE)) {
            helper.updatePropertyValue(COLLATION_PINGAGENTPORTS_PROPERTY, value, COLLATION_PINGAGENTPORTS_VALUE);
         }
         
      } catch(Exception e) {
         logger.error("CollationUtils - Adding sensor property to collation properties failed: " + e);
      }
   }
   
   /**
    * Applies the default time-out table to the file. Each sensor gets its own try block and a
    * fresh helper, so a bad value for one sensor is logged and the loop goes on to the next.
    * Missing properties are appended with the default; existing values are raised to the default
    * when lower and are never lowered.
    */
   public static void addSensorTimeoutPropertyToCollation() {
      
      for(DefaultSensorTimeout defaultSensorTimeout : defaultSensorTimeoutArray) {
         
         // For example, "SvcStorageSensor" gives
         // com.collation.discover.agent.SvcStorageSensor.timeout with a default of 120 * 60000 =
         // 7200000.
         String propertyName = TIMEOUT_TEMPLATE.replace(TIMEOUT_TEMPLATE_SENSOR_EYECATCHER, defaultSensorTimeout.getSensorName());
         String propertyComment = defaultSensorTimeout.getSensorName() + " time-out value (in milliseconds)" ;
         int defaultTimeout = defaultSensorTimeout.getTimeout();
         String defaultTimeoutString = Integer.toString(defaultTimeout);
         
         try {
            PropertiesFileHelper helper = new PropertiesFileHelper(COLLATION_PROPERTIES_FILE);
            
            String collationTimeoutValue = helper.getPropertyValue(propertyName);
            if (collationTimeoutValue == null) {
               helper.appendProperty(propertyName, defaultTimeoutString, propertyComment);
            }else if (!collationTimeoutValue.equals(defaultTimeoutString)) {
               
               // A non-numeric or out-of-range value throws NumberFormatException here. The catch
               // below logs it and the property is left as it is.
               int currentValue = Integer.parseInt(collationTimeoutValue);
               
               // Only raise time-outs that are below the default
               if (defaultTimeout > currentValue) {
                  // Example: with a default of 600000, a file value of 300000 becomes 600000,
                  // while a file value of 900000 is higher and is left alone.
                  helper.updatePropertyValue(propertyName, collationTimeoutValue, defaultTimeoutString);
               }
            }
         }catch(Exception e) {
            logger.error("CollationUtils - Adding sensor time-out property to collation properties failed - property: " + propertyName + "    exception: " + e);
         }
      }
   }
   
   
   
   /**
    * Builds a new list of the sensor names in table order, so a caller can change the list without
    * touching the table.
    */
   public static ArrayList<String> getSensorNames() {
      
      ArrayList<String> sensorNamesList = new ArrayList<String>();
      
      for(DefaultSensorTimeout defaultSensorTimeout : defaultSensorTimeoutArray) {
         
         sensorNamesList.add(defaultSensorTimeout.getSensorName());
      }
      
      logger.debug("getSensorNames() - List of sensor names: " + sensorNamesList.toString());
      
      return sensorNamesList;
   }
   
   
   
   /**
    * Looks the name up in the table and converts its default to whole minutes; "LinuxWrapSensor"
    * has 3600000 ms, which gives 60. The match is case-sensitive. An unknown or null name falls
    * through to the logged error and returns 10.
    */
   public static int getDefaultSensorTimeout(String sensorName) {
      for(DefaultSensorTimeout defaultSensorTimeout : defaultSensorTimeoutArray) {
         if(defaultSensorTimeout.getSensorName().equals(sensorName)) {
            return (defaultSensorTimeout.getTimeout() / MINUTE);
         }
      }
      logger.error("getDefaultSensorTimeout() - Unable to find default sensor time-out: " + sensorName);
      return (10);   // returns the lowest default timeout
   } 
   
   
   
   /**
    * Reads the sensor's time-out from the file and returns it in minutes. If that fails, it
    * returns the table default in minutes instead.
    */
   public static int getCurrentSensorTimeout(String sensorName) {
      
      String propertyName = TIMEOUT_TEMPLATE.replace(TIMEOUT_TEMPLATE_SENSOR_EYECATCHER, sensorName);
      String collationTimeoutValue;
      try {
         PropertiesFileHelper helper = new PropertiesFileHelper(COLLATION_PROPERTIES_FILE);
         
         collationTimeoutValue = helper.getPropertyValue(propertyName);
         // Integer division truncates, so 90000 ms reads as 1 minute. A missing property yields
         // null, which Integer.parseInt rejects; that case, a non-numeric value and a file error
         // all reach the fallback below.
         int timeoutMinutes = Integer.parseInt(collationTimeoutValue) / MINUTE;
         
         return(timeoutMinutes);
      }
      catch(Exception e) {
         logger.error("getCurrentSensorTimeout() - error processing sensor: " + sensorName, e);
         logger.warn("getCurrentSensorTimeout() - Unable to find default sensor time-out: " + sensorName);
         int defaultTimeout = getDefaultSensorTimeout(sensorName);
         
         return (defaultTimeout);
      }
   }
   
   
   
   /**
    * Returns the property's raw string as getPropertyValue gives it; the other methods here treat
    * null as absent. Only an exception while reading returns "false".
    */
   public static String getLastTimeModifiedSetting() {
      
      String propertyValue;
      try {
         PropertiesFileHelper helper = new PropertiesFileHelper(COLLATION_PROPERTIES_FILE);
         
         propertyValue = helper.getPropertyValue(COLLATION_LAST_MODIFIED_TIME_PROPERTYNAME);

         return(propertyValue);
      }
      catch(Exception e) {
         logger.error("getLastTimeModifiedSetting() - error r : " + COLLATION_LAST_MODIFIED_TIME_PROPERTYNAME, e);

         return ("false");
      }
   }

   
   
   
   /**
    * Takes a time-out in minutes and stores it in milliseconds, so "45" becomes 2700000. The input
    * is parsed before the file is opened, so non-numeric input is logged and the file is not
    * touched. The multiplication uses int arithmetic, so any value above 35791 minutes wraps past
    * Integer.MAX_VALUE.
    */
   public static void updateCurrentSensorTimeout(String sensorName, String newTimeoutValue) {
      
      try{

         int newTimeoutNumber = Integer.parseInt(newTimeoutValue) * MINUTE;
         String newTimeoutString = Integer.toString(newTimeoutNumber);
         
         
         PropertiesFileHelper helper = new PropertiesFileHelper(COLLATION_PROPERTIES_FILE);

         String propertyName = TIMEOUT_TEMPLATE.replace(TIMEOUT_TEMPLATE_SENSOR_EYECATCHER, sensorName);
         String oldTimeoutValue = helper.getPropertyValue(propertyName);
         // Nothing is appended here. For an absent property the old value passed is null, and the
         // outcome depends on how updatePropertyValue treats it.
         helper.updatePropertyValue(propertyName, oldTimeoutValue, newTimeoutString);

      }
      catch(Exception e) {
         logger.error("updateCurrentSensorTimeout() - error processing sensor: " + sensorName, e);
      }
   }
   
   
   
   
   /*
    *******************
    * Disk drive collection for the HMC, IVM and VIOS sensors is set to disabled ("false") in the collation.properties file
    * located at /opt/ibm/taddm/dist/etc/collation.properties.
    *********************/
   
   
   
   
   public static void addHmcSensorDiskDriveCollectionToCollation() {
      
      // Each of the three public methods passes its sensor's property, value and comment to
      // addDiskCollectionPropertytoCollation, so all three follow the same append-or-rewrite rule.
      CollationProperties.addDiskCollectionPropertytoCollation(COLLATION_HMC_SENSOR_DISCOVER_STORAGE_MAPPING_PROPERTY, COLLATION_HMC_SENSOR_DISCOVER_STORAGE_MAPPING_VALUE, "HMC sensor storage mapping property");
   }
   
   
   
   
   public static void addIvmSensorDiskDriveCollectionToCollation() {
      
      CollationProperties.addDiskCollectionPropertytoCollation(COLLATION_IVM_SENSOR_DISCOVER_STORAGE_MAPPING_PROPERTY, COLLATION_IVM_SENSOR_DISCOVER_STORAGE_MAPPING_VALUE, "IVM sensor storage mapping property");
   }
   
   
   
   
   public static void addViosSensorDiskDriveCollectionToCollation() {
      
      CollationProperties.addDiskCollectionPropertytoCollation(COLLATION_VIOS_SENSOR_DISCOVER_STORAGE_MAPPING_PROPERTY, COLLATION_VIOS_SENSOR_DISCOVER_STORAGE_MAPPING_VALUE, "VIOS sensor storage mapping property");
   }


   
   
   
   /**
    * Shared step for the three storage-mapping methods. It appends the property with the comment
    * when absent, and otherwise replaces any value that is not exactly equal to propertyValue. The
    * comment is used only when appending.
    */
   private static void addDiskCollectionPropertytoCollation(String propertyName, String propertyValue, String propertyComment) {
      
      try {
         
         PropertiesFileHelper helper = new PropertiesFileHelper(COLLATION_PROPERTIES_FILE);
         
         String value = helper.getPropertyValue(propertyName);
         
         if (value == null) {
            helper.appendProperty(propertyName, propertyValue, propertyComment);
         }else if(value.trim().equals("") || !value.equals(propertyValue)) {
            helper.updatePropertyValue(propertyName, value, propertyValue);
         }
         
      } catch(Exception e) {
         logger.error("CollationUtils - Adding sensor disk drive collection property to collation properties failed - property: " + propertyName + "    exception: " + e);
      }
   }
   
   
    /**
     * Unlike the add methods, this rewrites an existing entry even when it already holds the same
     * value, and stores value as given. propertyComment is used only when the property is absent.
     */
    public static void updateLastModifiedTimeCOlletionProperty(String value, String propertyComment){
       
       try {
          
          PropertiesFileHelper helper = new PropertiesFileHelper(COLLATION_PROPERTIES_FILE);
          
          String propertyValue = helper.getPropertyValue(COLLATION_LAST_MODIFIED_TIME_PROPERTYNAME);
          
          if (propertyValue == null) {
             helper.appendProperty(COLLATION_LAST_MODIFIED_TIME_PROPERTYNAME, value, propertyComment);
          } else {
              
              helper.updatePropertyValue(COLLATION_LAST_MODIFIED_TIME_PROPERTYNAME, propertyValue, value);
          }
          
          
       } catch(Exception e) {
          logger.error("CollationUtils - Updating Last Modified Time collection property to collation properties failed - property: " + COLLATION_LAST_MODIFIED_TIME_PROPERTYNAME + "    exception: " + e);
       }
       
    }
    
    
 
    /**
     * Sets the split-log retention to COLLATION_LOGSPLITRETENTION_VALUE. It appends the property
     * with an empty comment when missing, and otherwise rewrites whatever is there, even a value
     * that is larger or already the same.
     */
    public static void updateSplitLogRetention(){
      
      try {
         
         PropertiesFileHelper helper = new PropertiesFileHelper(COLLATION_PROPERTIES_FILE);
         
         String propertyValue = helper.getPropertyValue(COLLATION_LOGSPLITRETENTION_PROPERTY);
         
         if (propertyValue == null) {
            helper.appendProperty(COLLATION_LOGSPLITRETENTION_PROPERTY, COLLATION_LOGSPLITRETENTION_VALUE, "");
         } else {
            
            helper.updatePropertyValue(COLLATION_LOGSPLITRETENTION_PROPERTY, propertyValue, COLLATION_LOGSPLITRETENTION_VALUE);
         }
         
         
      } catch(Exception e) {
         logger.error("CollationUtils - Updating split log retention period collation properties failed - property: " + COLLATION_LOGSPLITRETENTION_PROPERTY + "    exception: " + e);
      }
      
   }
    
   
   
   /**
    * Pairs a sensor name with its default time-out in milliseconds. The constructor sets both
    * fields, and they are only read after that through the getters.
    */
   public static class DefaultSensorTimeout {
      
      private String sensorName_;
      private int    timeout_;
      
      
      public DefaultSensorTimeout(String sensorName, int timeout) {
         sensorName_ = sensorName;
         timeout_ = timeout;
      }
      
      
      public String getSensorName(){
         return sensorName_;
      }
      
      
      public int getTimeout() {
         return timeout_;
      }
   }
}
