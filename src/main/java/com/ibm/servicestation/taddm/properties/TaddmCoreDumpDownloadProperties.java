/*
 * Keeps one millisecond timestamp under the key LAST_TADDM_CORE_DUMP_TO_EXCLUDE in
 * TaddmCoreDumpDownload.properties, inside the state location returned by Activator. getTimestamp
 * reads the stored value and returns 0 when the file is absent or an IOException occurs.
 * updateTimestamp creates the file when it is missing, replaces the key's value with the current
 * time, and writes back every entry already present.
 */
package com.ibm.servicestation.taddm.properties;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.taddm.Activator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.util.Properties;

import org.eclipse.core.runtime.IPath;

public class TaddmCoreDumpDownloadProperties {

 static final String COPYRIGHT =
     "IBM Confidential\n" +
     "Technical Support Appliance Version 2 Release 11 Modification 0\n" +
     "(C) Copyright IBM Corp. 2011, 2022";

 /** Class logger. */
 private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

 private static final String TADDM_CORE_DUMP_TIME_STAMP_FILE =
   "/TaddmCoreDumpDownload.properties";
 
 private static final String LAST_CORE_DUMP_TO_EXCLUDE = "LAST_TADDM_CORE_DUMP_TO_EXCLUDE";

 public static long getTimestamp() {
   // The default of 0 is what callers get when nothing has been stored; a stored value of 98765 is
   // parsed and returned as 98765.
   long time = 0;

   IPath path = Activator.getDefault().getStateLocation();
   // Joining the path string with a name that starts with a slash places the file in the state
   // directory itself.
   File propFile = new File(path + TADDM_CORE_DUMP_TIME_STAMP_FILE);

   if(propFile.exists()) {
     Properties properties = new Properties();
     FileInputStream in = null;
     try {
       in = new FileInputStream(propFile);
       properties.load(in);
       String stime = properties.getProperty(LAST_CORE_DUMP_TO_EXCLUDE);
       time = Long.parseLong(stime);
     } catch (IOException e) {
       logger.error("Error loading TaddmCoreDumpDownload.properties: " + e);
     } finally {
       if(in != null) {
         try {
           in.close();
         } catch (IOException e) {
         }
       }
     }
   }
   logger.debug("Last TADDM core dump exclude timestamp (ms): " + time);
   return time;
 }

 public static void updateTimestamp() {
   Properties props = new Properties();

   IPath path = Activator.getDefault().getStateLocation();
   File propFile = new File(path + TADDM_CORE_DUMP_TIME_STAMP_FILE);

   // An empty file is created first so that the following read cannot fail on a missing file; a
   // creation error ends the call with nothing written.
   if(!propFile.exists()) {
     try {
       propFile.createNewFile();
       logger.debug("Created file: " + propFile);
     } catch (IOException e) {
       logger.error("Error creating file: " + e);
       return;
     }
   }
   
   long currentTime = System.currentTimeMillis();
   
   //Read current properties
   FileInputStream in = null;
   FileOutputStream out = null;
   try {
     in = new FileInputStream(propFile);
     // All current entries must be loaded and the input closed before the file is reopened for
     // output, since opening FileOutputStream empties it.
     props.load(in);
     in.close();

     //Update time
     props.setProperty(LAST_CORE_DUMP_TO_EXCLUDE, Long.toString(currentTime));

     //Write updated properties to file
     out = new FileOutputStream(propFile);
     // Writes every entry with no comment text, the key holding the time as decimal milliseconds.
     props.store(out, null);
     out.close();
     logger.debug("Stored time: " + currentTime);
   } catch (IOException e) {
     logger.error("Error storing time: " + e);
   } finally {
     // These closes only matter when an exception skipped the closes in the try block; closing an
     // already closed stream does nothing.
     if(in != null) {
       try {
         in.close();
       } catch (IOException e) {
       }
     }
     if(out != null) {
       try {
         out.close();
       } catch (IOException e) {
       }
     }
   }
 }
}
