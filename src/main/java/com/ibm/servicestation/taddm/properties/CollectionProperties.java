package com.ibm.servicestation.taddm.properties;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.taddm.Activator;
import com.ibm.servicestation.taddm.ITaddmConstants;
import com.ibm.servicestation.taddm.Messages;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.invoke.MethodHandles;
import java.net.URL;
import java.util.ArrayList;
import java.util.Properties;

import org.eclipse.core.runtime.IPath;
import org.eclipse.osgi.util.NLS;

/**
 * Collection properties file manager.<br>
 */
public class CollectionProperties implements ITaddmConstants {
    
  static final String COPYRIGHT = 
      "IBM Confidential\n" + 
      "Technical Support Appliance Version 2 Release 11 Modification 0\n" +
      "(C) Copyright IBM Corp. 2011, 2022";
  
  /** Class logger. */
  private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());
  
  /** The single instance for this VM. */
  private static CollectionProperties instance_ = null;
  
  /** This file. */
  private static File propertiesFile_ = null;
  
  /** Time properties were loaded. */
  private long loaded_ = 0L;
  
  /** The default properties, which are loaded from the class path. */
  private static Properties defaultProperties_ = null;
  
  /** The current properties, which are loaded from the external file. */
  private static Properties currentProperties_ = null;
  
  
  /*
   ********************************************************************************************
   * Properties names.
   ********************************************************************************************
   */
  
  /** Connect timeout (msec) property. */
  private static final String CONNECT_TIMEOUT_PROPERTY = "servicestation.connect.tmo";
  
  /** Read timeout (msec) property. */
  private static final String READ_TIMEOUT_PROPERTY = "servicestation.read.tmo";
  
  /** Session timeout property. */
  private static final String SESSION_TIMEOUT_PROPERTY = "servicestation.session.tmo";
  
  /** Number of threads to be used for taddm client export process. */
  private static final String DYNAMIC_EXPORT_CLASS_THREADS_PROPERTY =
      "com.ibm.servicestation.dynamicExport.classThreads";
  
  /** GUID Batch size for dynamic taddm export process. */
  private static final String DYNAMIC_EXPORT_GUID_BATCH_SIZE_PROPERTY =
      "com.ibm.servicestation.dynamicExport.guidBatchSize";
  
  /** Property that excludes the Top level CDM Class Objects from Client Export. */
  private static final String DYNAMIC_EXPORT_CDM_OBJECTS_TO_EXCLUDE =
      "com.ibm.servicestation.dynamicExport.cdmObjectsToExclude";

  /** Data transmission retry wait time. */
  private static final String TRANSMISSION_RETRY_WAITTIME_PROPERTY =
      "com.ibm.servicestation.transmission.retry.waitinterval";
  
  /** Data transmission retry count. */
  private static final String TRANSMISSION_RETRY_COUNT_PROPERTY =
      "com.ibm.servicestation.transmission.retry.count";
  
  /** Time out for the health check command. */
  private static final String HEALTH_CHECK_TIME_OUT_PROPERTY = 
      "com.ibm.servicestation.healthCheck.timeOut";
  
  /** Time out for the HealthCheck command if a coredump exists. */
  private static final String HEALTH_CHECK_CORE_DUMP_TIME_OUT_PROPERTY = 
      "com.ibm.servicestation.healthCheck.coreDump.timeOut";
  
  /** Property to set the limit of the Scope Set size the Taddm server supports. */
  private static final String SCOPE_SET_LIMIT_PROPERTY =
      "com.ibm.servicestation.scopeSetLimit";
  
  /** Property to list log files that should be excluded from collection */
  private static final String TADDM_LOGS_EXCLUDE_PROPERTY =
      "com.ibm.servicestation.transmission.taddm.logs.exclude";
  
  /** Property to list log files whose rollovers should be included in collection */
  private static final String TADDM_LOGS_INCLUDE_ROLLOVERS_PROPERTY =
      "com.ibm.servicestation.transmission.taddm.logs.include.rollovers";
  
  /** Property listing objects to clean up during discovery. */
  private static final String INVENTORY_CLEAN_UP_OBJECTS =
      "com.ibm.servicestation.Discovery.cdmObjectsToCleanup";
  
  /** Property listing objects whose inventory data is cleared during discovery. */
  private static final String CLEAR_INVENTORY_DATA_OBJECTS =
      "com.ibm.servicestation.Discovery.cdmObjectsToClearInventoryData";
  
  /*
   ********************************************************************************************
   * Properties file names.
   ********************************************************************************************
   */
  /** The file name. */
  private static final String PROPS_FILE_NAME = "collection.properties";
  
  /** The default properties resource. */
  private static final String DEFAULT_PROPS_FILE = "/data/collection.properties";
    
  
  /*
   ********************************************************************************************
   * File eyecatchers to detect the properties file version.
   ********************************************************************************************
   */
  /** Copyright File Eyecatcher to detect old version. */
  private static final String OLD_PROPERTIES_FILE_EYECATCHER = "# (C) COPYRIGHT IBM CORP. 2013,";
  
  
  /*
   ********************************************************************************************
   * CONSTRUCTORS AND SINGLETON MANAGEMENT
   ********************************************************************************************
   */
  
  
  /**
   * Constructor.
   */
  private CollectionProperties() {
  }
  
  
  /**
   * Return the single CollectionProperties instance.
   *  
   * @return CollectionProperties
   */
  public synchronized static CollectionProperties getInstance() {
    
    // Make sure we have the name of the properties file:
    if (propertiesFile_ == null) {
      // The properties file is in the etc directory of the state location.
      IPath path = Activator.getStateDir().append("etc").append(PROPS_FILE_NAME);
      propertiesFile_ = path.toFile();
    }
    
    // Does the file exist? If so, see if it contains the old copyright header, in which case
    // it is replaced by a new file with the current header.
    boolean createPropertiesFile = false;
    
    if (!propertiesFile_.exists()) {
      createPropertiesFile = true;
    } else {
      try {
        BufferedReader br = new BufferedReader(new FileReader(propertiesFile_));
        StringBuilder builder = new StringBuilder();
        String line;
        while ((line = br.readLine()) != null) {
          builder.append(line);
        }       
        br.close();        
        if (builder.toString().contains(OLD_PROPERTIES_FILE_EYECATCHER)) {
          propertiesFile_.delete();
          createPropertiesFile = true;
        }
      } catch (IOException e) {
          // Ignore
      }
    }
    
    if (createPropertiesFile) {
      if (logger.isDebugEnabled()) {
        logger.debug(NLS.bind(Messages.coll_props_def_write, propertiesFile_));
      }
      try {
        PrintWriter writer = new PrintWriter(propertiesFile_, "UTF-8");
        writer.println("#");
        writer.println("############### Begin Standard Header - Do not add comments here ###############");
        writer.println("#");
        writer.println("# Licensed Materials - Property of IBM");
        writer.println("#");
        writer.println("# Restricted Materials of IBM");
        writer.println("#");
        writer.println("# (C) COPYRIGHT IBM CORP.  All Rights Reserved.");
        writer.println("#");
        writer.println("# US Government Users Restricted Rights - Use, duplication or");
        writer.println("# disclosure restricted by GSA ADP Schedule Contract with IBM Corp.");
        writer.println("#");
        writer.println("############################# End Standard Header ##############################");
        writer.println("#");
        writer.println("");
        writer.println("#");
        writer.println("# DO NOT EDIT UNLESS DIRECTED BY IBM SERVICE.");
        writer.println("#");
        writer.println("");
        writer.close();
      } catch (Exception e) {
        logger.error(NLS.bind(Messages.coll_props_def_write_error, propertiesFile_), e);
      }
    }
    
    // Create the instance if not present and "read" the properties:    
    if (instance_ == null) {
      instance_ = new CollectionProperties();
      instance_.load();
    }
    
    return instance_;
  }

  
  /*
   ********************************************************************************************
   * Primary interface used by the rest of the VM
   ********************************************************************************************
   */
 
  
  /**
   * @return the connect timeout (MS).
   */
  public int getConnectTimeoutMS() {
    return getInt(CONNECT_TIMEOUT_PROPERTY);
  }
  
  /**
   * @return the read timeout (MS).
   */
  public int getReadTimeoutMS() {
    return getInt(READ_TIMEOUT_PROPERTY);
  }
  
  /**
   * @return the session timeout.
   */
  public int getSessionTimeout() {
    return getInt(SESSION_TIMEOUT_PROPERTY);
  }
  
  /**
   * Returns the list of CDMObjects that are excluded from Client Export.
   * @return ArrayList<String>
   */
  public ArrayList<String> getDynamicExportCdmObjectsToExclude(){
    ArrayList<String> excludedCdmObjects = new ArrayList<String>();
    String excludedObjects = getValue(DYNAMIC_EXPORT_CDM_OBJECTS_TO_EXCLUDE);
    if(excludedObjects != null){
      String[] objectsArray = excludedObjects.split(",");
      for(String cdmObjectName : objectsArray){
        excludedCdmObjects.add(cdmObjectName.trim());
      }
    }
    return excludedCdmObjects;
  }
  
  /**
   * Returns the Number of threads to be used for TADDM dynamic client export.
   * @return int
   */
  public int getDynamicExportClassThreads(){
    return getInt(DYNAMIC_EXPORT_CLASS_THREADS_PROPERTY);
  }
  
  /**
   * Returns GUID Batch size for dynamic taddm export process.
   * @return int
   */
  public int getDynamicExportGuidBatchSize(){
    return getInt(DYNAMIC_EXPORT_GUID_BATCH_SIZE_PROPERTY);
  }
  
  /**
   * Returns Data transmission retry wait time.
   * @return int
   */
  public int getTransmissionRetryWaittime(){
    return getInt(TRANSMISSION_RETRY_WAITTIME_PROPERTY);
  }
  
  /**
   * Returns Data transmission retry count.
   * @return int
   */
  public int getTransmissionRetryCount(){
    return getInt(TRANSMISSION_RETRY_COUNT_PROPERTY);
  }
  
  /**
   * Time out for the health check command.
   * @return int
   */  
  public int getHealthCheckTimeout(){
    return getInt(HEALTH_CHECK_TIME_OUT_PROPERTY);
  }
  
  /** 
   * Time out for the HealthCheck command if a coredump exists.
   * @return int 
   */  
  public int getHealthCheckCoreDumpTimeout(){
    return getInt(HEALTH_CHECK_CORE_DUMP_TIME_OUT_PROPERTY);
  }
  
  /** 
   * Scope set limit to be supported by TADDM server
   * @return int
   */
  public int getScopeSetLimit(){
    return getInt(SCOPE_SET_LIMIT_PROPERTY);
  }
  
  /**
   * Returns the List of TADDM logfiles excluded in the property collection.properties
   * @return ArrayList<String>
   */
  public ArrayList<String> getExcludedLogFiles(){
    ArrayList<String> excludedLogFiles = new ArrayList<String>();
    String excludedLogs = getValue(TADDM_LOGS_EXCLUDE_PROPERTY);
    if(excludedLogs != null){
      String[] logsArray = excludedLogs.split(",");
      for(String logFileName : logsArray){
        excludedLogFiles.add(logFileName.trim());
      }
    }
    return excludedLogFiles;
  }

  /**
   * Returns the List of TADDM logfiles whose rollover logs are included,
   * as specified in the property collection.properties
   * @return ArrayList<String>
   */
  public ArrayList<String> getIncludeRolloverLogFiles(){
    ArrayList<String> includeRolloverLogFiles = new ArrayList<String>();
    String includeRolloverLogs = getValue(TADDM_LOGS_INCLUDE_ROLLOVERS_PROPERTY);
    if(includeRolloverLogs != null){
      String[] logsArray = includeRolloverLogs.split(",");
      for(String logFileName : logsArray){
        includeRolloverLogFiles.add(logFileName.trim());
      }
    }
    return includeRolloverLogFiles;
  }

  /**
   * Returns comma separated list of CI objects to clean up during discovery.
   * @return String
   */
  public String getInventoryCleanUpObjects(){
    return getValue(INVENTORY_CLEAN_UP_OBJECTS);
  }
  
  /**
   * Returns comma separated list of CI objects whose inventory data is cleared during discovery.
   * @return String
   */
  public String getClearInventoryDataObjects(){
    return getValue(CLEAR_INVENTORY_DATA_OBJECTS);
  }
  
  
  
  /*
   ********************************************************************************************
   * Helper Functions.
   ********************************************************************************************
   */
  
  /**
   * Read an int value and verify that it is numeric.
   * 
   * @param propertyName
   */
  private int getInt(String propertyName) throws IllegalStateException {
    String value = getValue(propertyName);
    try {
      return Integer.parseInt(value.trim());
    } catch (NumberFormatException e) {
      logger.error(
          "Invalid integer value found in collection.properties override metadata: " +
          propertyName + "    value: " + value);
      
      // Try to extract from the default properties:
      try {
        value = defaultProperties_.getProperty(propertyName);
        return Integer.parseInt(value.trim());
      } catch (Throwable t) {
        logger.error(
            "Invalid integer value found in collection.properties default file: " +
            propertyName + "    value: " + value, t);
      }
      
      return 0;
    }
  }
  
  /**
   * Read and validate a value.
   * 
   * @param propertyName
   */
  private String getValue(String propertyName) throws IllegalStateException {
    load();
    String value = currentProperties_.getProperty(propertyName);
    if (value == null) {
      throw new IllegalStateException("Property missing: " + propertyName);
    }
    return value;
  }
  
  
  /**
   * Loads the default properties once and reloads the properties file
   * whenever it has been modified since the last load.
   */
  private synchronized void load() {
    
    // Load the defaults only once:
    if (defaultProperties_ == null) {
      defaultProperties_ = loadDefault();
    }
    
    // If nothing is loaded yet or the file has changed since our last load, then (re)load it.
    if (currentProperties_ == null || loaded_ < propertiesFile_.lastModified()) {
      currentProperties_ = loadCurrent();
      
      // Prevent re-load until the next modification:
      loaded_ = System.currentTimeMillis();
            
      if (logger.isDebugEnabled()) {
        logger.debug(NLS.bind(Messages.coll_props_loaded, this));
      }
    }
  }
  
  /**
   * Loads the external properties file, backed by the default properties.
   * 
   * @return the properties, or the defaults alone if the file could not be read
   */
  private Properties loadCurrent() {
    
    if (logger.isDebugEnabled()) {
      logger.debug(NLS.bind(Messages.coll_props_loading, propertiesFile_));
    }
    
        try {
      
      FileReader fr = new FileReader(propertiesFile_);
      try {
        // Allow the current file key values to override the defaults:
        Properties props = new Properties(defaultProperties_);
        props.load(fr);
        
        return props;
      } finally {
        try {
          fr.close();
        } catch (Exception e) {
          // Ignore
        }
      }

    } catch (Exception e) {
      logger.error(NLS.bind(Messages.coll_props_read_error, propertiesFile_), e);
    }
    
    return new Properties(defaultProperties_);
  }
  
  private Properties loadDefault() {
    
    // The default file is a bundle resource; it is read once into the defaults property set,
    // and the "external/current" set is used to override the defaults.

    URL url = Activator.getResourceUrl(DEFAULT_PROPS_FILE);
    if (logger.isDebugEnabled()) {
      logger.debug(NLS.bind(Messages.coll_props_loading, url));
    }
    
    try {
      InputStream is = url.openStream();
      try {
        Properties props = new Properties();
        props.load(is);
        return props;
      } finally {
        try {
          is.close();
        } catch (Exception e) {
          // Ignore
        }
      }
    } catch (Exception e) {
      logger.error(NLS.bind(Messages.coll_props_read_error, url), e);
    }
    
    return null;
  }
  

  /*
   ********************************************************************************************
   * Basic Overrides 
   ********************************************************************************************
   */
  
  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("CollectionProperties: [");
    builder.append("loaded="); builder.append(loaded_);
    builder.append(", getConnectTimeoutMS()="); builder.append(getConnectTimeoutMS());
    builder.append(", getReadTimeoutMS()="); builder.append(getReadTimeoutMS());
    builder.append(", getSessionTimeout()="); builder.append(getSessionTimeout());
    builder.append(", getDynamicExportClassThreads()="); builder.append(getDynamicExportClassThreads());
    builder.append(", getDynamicExportGuidBatchSize()="); builder.append(getDynamicExportGuidBatchSize());
    builder.append(", getDynamiceExportCdmObjectsToExclude()="); builder.append(getDynamicExportCdmObjectsToExclude());
    builder.append(", getTransmissionRetryWaittime()="); builder.append(getTransmissionRetryWaittime());
    builder.append(", getTransmissionRetryCount()="); builder.append(getTransmissionRetryCount());
    builder.append(", getHealthCheckTimeout()="); builder.append(getHealthCheckTimeout());
    builder.append(", getHealthCheckCoreDumpTimeout()="); builder.append(getHealthCheckCoreDumpTimeout());
    builder.append(", getExcludedLogFiles()="); builder.append(getExcludedLogFiles());
    builder.append(", getIncludeRolloverLogFiles()="); builder.append(getIncludeRolloverLogFiles());
    builder.append("]");
    return builder.toString();
  }

}
