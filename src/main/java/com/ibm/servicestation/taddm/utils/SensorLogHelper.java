package com.ibm.servicestation.taddm.utils;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.model.DiscoverySensorLog;
import com.ibm.servicestation.model.IModelApiConstants;
import com.ibm.servicestation.taddm.Activator;
import com.ibm.servicestation.taddm.ITaddmConstants;
import com.ibm.servicestation.utils.FileHelper;
import com.ibm.servicestation.utils.Progress;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Every lookup resolves the run id under the sensor logs directory and refuses any path whose
 * canonical form falls outside it, so ids containing ".." or separators go no further.
 */
public class SensorLogHelper implements IModelApiConstants, ITaddmConstants {
private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());
   
   private static final String TRACKER_LOGS_DIRECTORY_PATH = "/opt/ibm/taddm/dist/log/tracker";
   
   /**
    * Deletes the logs for the given run.
    * 
    * @param runId the run to delete
    * @return true for success, false for failure
    */
   public static boolean getDeleteLogs(String runId) {
      
      File dir = new File(Activator.getTaddmSensorLogsDir(), runId);
      // Checks containment before anything is deleted; an id that escapes the logs directory
      // returns false with nothing removed.
      if (!isWithin(new File(Activator.getTaddmSensorLogsDir(), "."), dir)) {
         return false;
      }

      //Remove the tracker xml file of the run in the tracker log directory
      String fileName = "tracker_" + runId + ".xml";
      File diagnosticLogfile=new File(TRACKER_LOGS_DIRECTORY_PATH,fileName);
      // The tracker file is removed only if it resolves inside the tracker directory and exists;
      // its own delete result is ignored, so only the directory removal decides the return value.
      if(isWithin(new File(TRACKER_LOGS_DIRECTORY_PATH), diagnosticLogfile) && diagnosticLogfile.exists()){
           diagnosticLogfile.delete();
      }
      return FileHelper.remove(dir);
   }

   /**
    * Compares canonical paths, so symbolic links and ".." segments are resolved first. The
    * trailing separator stops a sibling such as "logs2" from matching base "logs". A path that
    * cannot be canonicalised counts as outside.
    */
   private static boolean isWithin(File base, File file) {
      try {
         String basePath = base.getCanonicalPath();
         if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
         }
         return file.getCanonicalPath().startsWith(basePath);
      } catch (IOException e) {
         return false;
      }
   }

   /**
    * Returns the number of log files for a run.
    * 
    * @param runId
    * @return the count, or -1 on error.
    */
   public static int getSensorLogCount(String runId) {
      File dir = new File(Activator.getTaddmSensorLogsDir(), runId);
      // A rejected id and a missing or unreadable directory both give -1, so callers cannot tell
      // them apart.
      if (!isWithin(new File(Activator.getTaddmSensorLogsDir(), "."), dir)) {
         return -1;
      }
      String[] kids = dir.list();
      if (kids == null) {
         return -1;
      }
      return kids.length;
   }

   /**
    * Returns the list of sensor logs for the given discovery id.
    * 
    * @param monitor
    * @param runId
    * @return the list, or null if the log directory is not found or empty
    */
   public static List<DiscoverySensorLog> getSensorLogs(IProgressMonitor monitor, String runId) {
      IProgressMonitor progress = Progress.monitorFor(monitor);

      List<DiscoverySensorLog> list = null;
      try {
         File dir = new File(Activator.getTaddmSensorLogsDir(), runId);
         // A rejected id is handled like a missing directory: null is returned and only a debug
         // line is logged.
         File[] kids = isWithin(new File(Activator.getTaddmSensorLogsDir(), "."), dir) ? dir.listFiles() : null;
         if (kids == null) {
            logger.debug("Logs directory does not exist for run: " + runId);
         } else if (kids.length == 0) {
            logger.debug("0 logs exist for run: " + runId);
         } else {
            list = new ArrayList<DiscoverySensorLog>();
            // Sorting gives a stable name order, since listFiles guarantees none. Subdirectories
            // are skipped but still count in getSensorLogCount.
            Arrays.sort(kids);
            for (File kid : kids) {
               if (kid.isFile()) {
                  String name = kid.getName();
                  DiscoverySensorLog log = new DiscoverySensorLog();
                  log.setName(name);
                  // The pid is runId, a dash, then the file name; getSensorLogText splits it at
                  // the first dash. For example "12-a-b.log" splits into run "12" and file
                  // "a-b.log".
                  log.setPid(runId + '-' + name);
                  log.setRunId(runId);
                  log.setLastModified(kid.lastModified());
                  list.add(log);
               }
            }
         }
      } finally {
         // done() is called in finally so the monitor is closed even if listing throws.
         progress.done();
      }
      return list;
   }

   /**
    * Returns the contents of the sensor log file.
    * 
    * @param pid - the pid of the sensor log file.
    * @return the text content of the sensor log file.
    * @throws IOException 
    */
   public static String getSensorLogText(String pid) throws IOException {
      
      File file = null;
      int separatorIndex = pid.indexOf('-');
      try {
         // With no dash, indexOf returns -1 and substring throws, which is rethrown as
         // IllegalArgumentException.
         String runId = pid.substring(0, separatorIndex);
         String fileName = pid.substring(separatorIndex + 1);
         file = new File(new File(Activator.getTaddmSensorLogsDir(), runId), fileName);
      } catch (Exception e) {
         throw new IllegalArgumentException("Improperly formed log file pid: " + pid, e);
      }
      // The whole resolved file path, not just the run directory, must stay inside the logs
      // directory, so a file name part like "../x" is rejected.
      if (!isWithin(new File(Activator.getTaddmSensorLogsDir(), "."), file)) {
         throw new IllegalArgumentException("Improperly formed log file pid: " + pid);
      }
      
      StringWriter sw = new StringWriter();
      FileHelper.copy(sw, file);
      return sw.toString();
   }
}
