package com.ibm.servicestation.taddm.sensors.common.mdc;

import com.collation.platform.logger.LogFactory;
import com.collation.platform.logger.Logger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.invoke.MethodHandles;

/**
 * Subclasses set the file name and write the header and the command lines; open must succeed
 * before any write.
 */
public abstract class MdcDeviceOutputFile {
  static final String COPYRIGHT = "Acme Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Acme 2011, 2022";
  private static final Class<?> MYCLASS = MethodHandles.lookup().lookupClass();
  private static final String MYCLASS_NAME = MYCLASS.getSimpleName();
  private static Logger LOG = LogFactory.getLogger(MYCLASS);

  protected PrintWriter mdcBufferedPrintWriter_ = null;
  protected String  commandPrefix_ = null;
  private   String  fileName_ = null;
  private   File    file_ = null;
  protected String ipAddress_ = null;

  protected static final String DEVICE_OUTPUT_BASE_DIRECTORY = "/mdcData/rawData";

  private static final String HEADER_SEPARATOR =
      "------------------------------------";
  protected static final String COMMAND_LINE_SUFFIX = " ->";

  
  protected abstract String createFileName();
  protected abstract void writeDeviceSpecificHeaderLines();

  /**
   * This method will write an entry to the file for a command that was issued to the device.
   * It will write something like the following:
   *   [203.0.113.10@enable] -> command string
   *   [203.0.113.10] -> command string
   * However, the actual form of this command output will be dictated in the specific extension classes.
   *
   * @param command
   * @param output
   */
  public abstract void writeCommandOutput(String command, String output);

  /**
   * Opens the MDC output file for the specified device and writes the
   * device specific header lines to it.
   *
   * @param ipAddress
   */
  public void open(String ipAddress) {

    ipAddress_ = ipAddress;

    LOG.debug(MYCLASS_NAME + ".open() - create MDC file for: " + ipAddress_);

    //open a MDC file for this device
    fileName_ = createFileName();

    // When the file already exists it is truncated below, because FileWriter opens without append.
    file_ = new File(fileName_);

    try {
      // On failure file_ is null, so close only logs; but the writer is unset and
      // writeHeaderSeparator would throw.
      if (file_.exists() != true) {
        file_.createNewFile();
      }
    } catch (IOException e) {
      LOG.error(MYCLASS_NAME + ".open() - unable to create file: " + fileName_ + " : " + e);
      file_ = null;
      return;
    }

    try {
      // If this fails file_ is still set and the writer null, so a later close throws
      // NullPointerException outside its try.
      mdcBufferedPrintWriter_ = new PrintWriter(new BufferedWriter(new FileWriter(file_)));

    } catch (IOException e) {
      LOG.error(MYCLASS_NAME + ".open() - Unable to access MDC file: " + fileName_);
      return;
    }

    //Write the device specific header lines before the actual command output.
    writeDeviceSpecificHeaderLines();

  }

  public void writeHeaderSeparator() {
    mdcBufferedPrintWriter_.print(HEADER_SEPARATOR);
    mdcBufferedPrintWriter_.print("\n");
  }

  public void close() {

    // Close the MDC file...
    if (file_ == null) {
      LOG.error(MYCLASS_NAME + ".close() - no file to write to");
      return;
    }

    try {
      mdcBufferedPrintWriter_.close();
      LOG.debug(MYCLASS_NAME + ".close() - MDC file complete for: " + ipAddress_);
    } catch (Exception e) {
      LOG.error(MYCLASS_NAME + ".close() - unable to close MDC file: " + fileName_);
    }

    mdcBufferedPrintWriter_ = null;
    fileName_ = null;
    file_ = null;
  }

  /**
   * Method to trim off white space at the end of a string.
   * @param s The string to be trimmed.
   * @return The string with trailing white space removed
   */
  protected String trimTrailing(String s) {
    int end = s.length()-1;
    while(end >= 0 && s.charAt(end) <= ' ') end--; 
    return s.substring(0,end+1);
  }
}
