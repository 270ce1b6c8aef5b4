/*
 * Makes sure the TADDM custom directory exists and holds two Jython scripts copied from this
 * bundle's /data/ resources, adjusting file modes around the copies. The directory stays at 755
 * while the scripts are copied and is set to 750 at the end. Activator must already supply the
 * TADDM home path and a bundle context, because the static paths and copyFile read from it.
 */
package com.ibm.servicestation.taddm.utils;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.taddm.Activator;
import com.ibm.servicestation.utils.FileHelper;

import java.io.File;
import java.lang.invoke.MethodHandles;
import java.net.URL;

public class TaddmCustomScripts {
   private static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

   /**
    * Computed once, when the class is first loaded.
    */
   private static final String TADDM_CUSTOM_DIRECTORY_PATH = Activator.getTaddmHomeDirPath() + File.separator
         + "custom";

   private static final String PURGE_CHANGE_HISTORY_FILENAME = "purge_change_history.jy";
   private static final String PURGE_CHANGE_HISTORY_PATH = TADDM_CUSTOM_DIRECTORY_PATH + File.separator
         + PURGE_CHANGE_HISTORY_FILENAME;
   
   private static final String TADDM_ARCHIVE_FILENAME = "taddm_archive_721.jy";
   private static final String TADDM_ARCHIVE_PATH = TADDM_CUSTOM_DIRECTORY_PATH + File.separator
         + TADDM_ARCHIVE_FILENAME;

   private static final String JYTHON_BUNDLES_PATH = "/data/";

   /**
    * Only a script file that is missing is copied, so a file that is already present keeps its
    * content.
    */
   public static void init() {
      logger.debug("TaddmCustomScripts.init() starting");
      File customDirectory = new File(TADDM_CUSTOM_DIRECTORY_PATH);

      if (!customDirectory.exists()) {
         customDirectory.mkdir();
         logger.debug("Creating TADDM custom script directory");
         chmod(customDirectory, "755");
      }

      // Make sure the directory is user writable
      chmod(customDirectory, "755");

      File f = new File(PURGE_CHANGE_HISTORY_PATH);
      if (!f.exists()) {
         // The resource path is bundle-relative, e.g. /data/purge_change_history.jy.
         copyFile(JYTHON_BUNDLES_PATH + PURGE_CHANGE_HISTORY_FILENAME, PURGE_CHANGE_HISTORY_PATH);
         logger.debug("Copy " + PURGE_CHANGE_HISTORY_PATH);
         // The mode is set whatever the copy's outcome, because copyFile reports failures only by
         // printing them.
         chmod(f, "644");
      }

      f = new File(TADDM_ARCHIVE_PATH);
      if (!f.exists()) {
         copyFile(JYTHON_BUNDLES_PATH + TADDM_ARCHIVE_FILENAME, TADDM_ARCHIVE_PATH);
         logger.debug("Copy " + TADDM_ARCHIVE_PATH);
         chmod(f, "644");
      }

      // Customize permissions of custom dir
      chmod(customDirectory, "750");
      logger.debug("TaddmCustomScripts.init() finished");
   }

   /**
    * Loads sourceBundle as a resource of this bundle and writes it to targetFile. Any exception is
    * printed and swallowed, so init goes on with its next step.
    */
   private static void copyFile(String sourceBundle, String targetFile) {
      try {
         URL sourceURL = Activator.getContext().getBundle().getResource(sourceBundle);
         // A target under the fixed TADDM custom path is made 755 before it is written and set
         // back to 644 afterwards.
         if (targetFile.contains("/opt/ibm/taddm/dist/custom/")) {
            chmod(new File(targetFile), "755");
            FileHelper.copy(new File(targetFile), sourceURL);
            chmod(new File(targetFile), "644");
         } else
            FileHelper.copy(new File(targetFile), sourceURL);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   private static void chmod(File f, String permissions) {
      int chmodExitCode = FileHelper.chmod(f, permissions);
      // A non-zero exit code is only logged, and callers continue.
      if (chmodExitCode != 0) {
         logger.error("Unable to set permissions - file: " + f.getName() + "   permissions: " + permissions);
      }
   }
}
