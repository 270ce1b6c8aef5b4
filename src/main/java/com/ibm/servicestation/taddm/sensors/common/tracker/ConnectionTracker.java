/*
 * Appends XML-style entries that record port scans and connection attempts to a per-run file under
 * a fixed logs directory. Both public methods share the static trackerFile. The first call of
 * either one creates the directory and file through accessFile using that call's runId, and every
 * later call reuses that file. Each call opens the file in append mode, builds one entry in a
 * StringBuilder, writes it and closes the streams. Entries are appended with no enclosing root
 * element, so the file is a sequence of fragments rather than one XML document.
 */
package com.ibm.servicestation.taddm.sensors.common.tracker;

import com.collation.platform.logger.LogFactory;
import com.collation.platform.logger.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.invoke.MethodHandles;
import java.util.ArrayList;

public class ConnectionTracker
{
  final static String COPYRIGHT = "Example Confidential\n" + 
                                  "Technical Support Appliance Version 2 Release 11 Modification 0\n" + 
                                  "(C) Copyright Example Ltd. 2011, 2022";

  private final static Class<?> MYCLASS = MethodHandles.lookup().lookupClass();
  private static final String MYCLASS_NAME = MYCLASS.getSimpleName();
  private static Logger LOG = LogFactory.getLogger(MYCLASS);

  /**
   * Stays null until accessFile succeeds and is never reset afterwards. The file named by the
   * first runId therefore receives all later entries, even those logged with a different runId.
   */
  private static File trackerFile = null;

  private static final String TADDM_LOGS_DIRECTORY_PATH = "/opt/ibm/taddm/dist/log";
  /**
   * Files are named tracker_<runId>.xml in this directory. For example, runId 42 gives
   * tracker/tracker_42.xml.
   */
  private static final String CONNECTION_TRACKER_PATH = TADDM_LOGS_DIRECTORY_PATH + "/tracker";

  private static final String BEGIN_PORTSCAN_ENTRY_XML_TAG = "<portscanEntry>";
  private static final String END_PORTSCAN_ENTRY_XML_TAG = "</portscanEntry>";
  private static final String BEGIN_CONNECTION_ENTRY_XML_TAG = "<connectionEntry>";
  private static final String END_CONNECTION_ENTRY_XML_TAG = "</connectionEntry>";
  private static final String BEGIN_PORTS_TESTED_XML_TAG = "<portsTested>";
  private static final String END_PORTS_TESTED_XML_TAG = "</portsTested>";
  private static final String BEGIN_PORTS_OPEN_XML_TAG = "<portsOpen>";
  private static final String END_PORTS_OPEN_XML_TAG = "</portsOpen>";
  private static final String BEGIN_IP_ADDRESS_XML_TAG = "<ipAddress>";
  private static final String END_IP_ADDRESS_XML_TAG = "</ipAddress>";
  private static final String BEGIN_SENSOR_NAME_XML_TAG = "<sensorName>";
  private static final String END_SENSOR_NAME_XML_TAG = "</sensorName>";
  private static final String BEGIN_SCOPE_NAME_XML_TAG = "<scopeName>";
  private static final String END_SCOPE_NAME_XML_TAG = "</scopeName>";
  private static final String BEGIN_APPLICABLE_CREDENTIAL_NAMES_XML_TAG = "<applicableCredentialNames>";
  private static final String END_APPLICABLE_CREDENTIAL_NAMES_XML_TAG = "</applicableCredentialNames>";
  private static final String BEGIN_CREDENTIAL_NAME_XML_TAG = "<credentialName>";
  private static final String END_CREDENTIAL_NAME_XML_TAG = "</credentialName>";
  private static final String BEGIN_SUCCESSFUL_CREDENTIAL_NAME_XML_TAG = "<successfulCredentialName>";
  private static final String END_SUCCESSFUL_CREDENTIAL_NAME_XML_TAG = "</successfulCredentialName>";

  /**
   * Child elements of an entry use four spaces. Each credentialName nested inside
   * applicableCredentialNames uses eight.
   */
  private static final String INDENT_1 = "    ";
  private static final String INDENT_2 = INDENT_1 + INDENT_1;

  private static final String NEW_LINE = "\n";

  /**
   * Writes one portscanEntry holding the address and the two port strings exactly as given. A null
   * argument becomes the text "null". If the file cannot be created or opened, the error is logged
   * and nothing is written. The method is synchronized on the class, together with
   * logConnectAttempt, so the lazy setup runs once and concurrent entries do not interleave.
   */
  public synchronized static void logPortScan(String ipAddress, long runId, String portsTested, String portsOpen)
  {
    try
    {
      // The lazy setup lives inside the try so that a failure to create the file is logged and the
      // entry skipped, rather than thrown to the caller.
      if (trackerFile == null)
      {
        accessFile(Long.toString(runId));
      }
    }
    catch (IOException e)
    {
      LOG.error(MYCLASS_NAME + ".logPortScan() - Unable to access tracker file", e);
      return;
    }

    FileOutputStream fout = null;
    PrintStream pout = null;

    try
    {
      // Append mode keeps entries written by earlier calls; without it, each call would truncate
      // the file.
      fout = new FileOutputStream(trackerFile, true);
      pout = new PrintStream(fout);
    }
    catch (FileNotFoundException e)
    {
      LOG.error(MYCLASS_NAME + ".logPortScan() - Unable to find tracker file", e);
      return;
    }

    StringBuilder sb = new StringBuilder();
    sb.append(BEGIN_PORTSCAN_ENTRY_XML_TAG);
    sb.append(NEW_LINE);

    sb.append(INDENT_1);
    sb.append(BEGIN_IP_ADDRESS_XML_TAG);
    sb.append(ipAddress);
    sb.append(END_IP_ADDRESS_XML_TAG);
    sb.append(NEW_LINE);

    sb.append(INDENT_1);
    sb.append(BEGIN_PORTS_TESTED_XML_TAG);
    sb.append(portsTested);
    sb.append(END_PORTS_TESTED_XML_TAG);
    sb.append(NEW_LINE);

    sb.append(INDENT_1);
    sb.append(BEGIN_PORTS_OPEN_XML_TAG);
    sb.append(portsOpen);
    sb.append(END_PORTS_OPEN_XML_TAG);
    sb.append(NEW_LINE);

    sb.append(END_PORTSCAN_ENTRY_XML_TAG);
    sb.append(NEW_LINE);

    pout.append(sb.toString());
    // Closing the PrintStream flushes the text and closes fout as well. The following fout.close()
    // is therefore a no-op, and any IOException from it is ignored.
    pout.close();
    try
    {
      fout.close();
    }
    catch (IOException ignore)
    {
    }
  }

  /**
   * Writes one connectionEntry with the address, sensor, scope, the credential names that apply
   * and the one that succeeded. It uses the same lazy file setup, append mode and failure handling
   * as logPortScan.
   */
  public synchronized static void logConnectAttempt(String ipAddress, long runId, String sensorName, String scopeName, ArrayList<String> applicableCredentialNames, String successfulCredentialName)
  {
    try
    {
      if (trackerFile == null)
      {
        accessFile(Long.toString(runId));
      }
    }
    catch (IOException e)
    {
      LOG.error(MYCLASS_NAME + ".logConnectAttempt() - Unable to access tracker file", e);
      return;
    }

    FileOutputStream fout = null;
    PrintStream pout = null;

    try
    {
      fout = new FileOutputStream(trackerFile, true);
      pout = new PrintStream(fout);
    }
    catch (FileNotFoundException e)
    {
      LOG.error(MYCLASS_NAME + ".logConnectAttempt() - Unable to find tracker file", e);
      return;
    }

    StringBuilder sb = new StringBuilder();
    sb.append(BEGIN_CONNECTION_ENTRY_XML_TAG);
    sb.append(NEW_LINE);

    sb.append(INDENT_1);
    sb.append(BEGIN_IP_ADDRESS_XML_TAG);
    sb.append(ipAddress);
    sb.append(END_IP_ADDRESS_XML_TAG);
    sb.append(NEW_LINE);

    sb.append(INDENT_1);
    sb.append(BEGIN_SENSOR_NAME_XML_TAG);
    sb.append(sensorName);
    sb.append(END_SENSOR_NAME_XML_TAG);
    sb.append(NEW_LINE);

    sb.append(INDENT_1);
    sb.append(BEGIN_SCOPE_NAME_XML_TAG);
    sb.append(scopeName);
    sb.append(END_SCOPE_NAME_XML_TAG);
    sb.append(NEW_LINE);

    sb.append(INDENT_1);
    sb.append(BEGIN_APPLICABLE_CREDENTIAL_NAMES_XML_TAG);
    sb.append(NEW_LINE);

    // A null list still writes the applicableCredentialNames open and close tags, with nothing
    // between them. A list ["a", "b"] writes two credentialName lines, indented eight spaces.
    if (applicableCredentialNames != null)
    {
      for (String credentialName : applicableCredentialNames)
      {
        sb.append(INDENT_2);
        sb.append(BEGIN_CREDENTIAL_NAME_XML_TAG);
        sb.append(credentialName);
        sb.append(END_CREDENTIAL_NAME_XML_TAG);
        sb.append(NEW_LINE);
      }
    }

    sb.append(INDENT_1);
    sb.append(END_APPLICABLE_CREDENTIAL_NAMES_XML_TAG); 
    sb.append(NEW_LINE);

    sb.append(INDENT_1);
    sb.append(BEGIN_SUCCESSFUL_CREDENTIAL_NAME_XML_TAG);
    // When no credential succeeded and null is passed, the element contains the text "null".
    sb.append(successfulCredentialName);
    sb.append(END_SUCCESSFUL_CREDENTIAL_NAME_XML_TAG);
    sb.append(NEW_LINE);

    sb.append(END_CONNECTION_ENTRY_XML_TAG);
    sb.append(NEW_LINE);

    pout.append(sb.toString());
    pout.close();

    try
    {
      fout.close();
    }
    catch (IOException ignore)
    {
    }
  }

  /**
   * A missing logs directory is only logged; mkdirs then creates it along with the tracker
   * subdirectory. If creation fails, createNewFile throws IOException to the caller. trackerFile
   * is assigned only after every step succeeds, so a failed call leaves it null and the next call
   * tries again.
   */
  private static void accessFile(String runId) throws IOException
  {
    File workspaceDirectory = new File(TADDM_LOGS_DIRECTORY_PATH);
    if (!workspaceDirectory.exists())
    {
      LOG.error(MYCLASS_NAME + ".accessFile() - Unable to find TSA workspace");
    }

    File currentTrackerDirectory = new File(CONNECTION_TRACKER_PATH);
    if (!currentTrackerDirectory.exists())
    {
      currentTrackerDirectory.mkdirs();
    }

    // An existing file is kept, so a second run with the same runId appends to the earlier
    // entries.
    File currentTrackerFile = new File(CONNECTION_TRACKER_PATH + "/tracker" + "_" + runId + ".xml");
    if (!currentTrackerFile.exists())
    {
      currentTrackerFile.createNewFile();
    }

    trackerFile = currentTrackerFile;
  }
}
