/*
 * Checks SSH access to a host by running the testssh.py script from the TADDM bin directory as
 * user administrator with the stored TADDM password, executing pwd on the remote side. run
 * resolves the host, runs the script, and appends the script's output to a buffer that
 * getCommandOutput returns.
 */
package com.ibm.servicestation.taddm.utils;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.model.IModelApiConstants;
import com.ibm.servicestation.taddm.Activator;
import com.ibm.servicestation.taddm.ITaddmConstants;
import com.ibm.servicestation.utils.NativeCommand;
import com.ibm.servicestation.utils.TaddmCredentialProperties;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class TestSSH implements IModelApiConstants, ITaddmConstants {
   private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());
   /**
    * Output from every run call on this instance accumulates here and is never cleared.
    */
   private StringBuilder builder;
   
   public TestSSH() {
      builder = new StringBuilder();
   }

   /**
    * Turns a host name into its textual IP address, and returns a literal address in textual form.
    * It throws UnknownHostException before any command runs.
    */
   private static String resolveHost(String nameOrAddress) throws UnknownHostException {
      return InetAddress.getByName(nameOrAddress).getHostAddress();
   }

   public int run(String ip) throws IOException, InterruptedException {
      ip = resolveHost(ip);
      TaddmCredentialProperties instance = TaddmCredentialProperties.getInstance();
      String taddmPasswd = instance.getTADDMPassword();
      
      String[] cmd = new String[] {
            "./testssh.py",
            "-u", "administrator",
            "-p", taddmPasswd,
            ip,
            "pwd"
      };

      NativeCommand nativeCommand = new NativeCommand();
      // The script is named with a relative ./ path, so it is found only because the working
      // directory is the TADDM bin directory.
      nativeCommand.setWorkingDirectory(Activator.getTaddmBinDirPath());
      
      int rc = nativeCommand.execWait(cmd);
      builder.append(nativeCommand.getCommandOutput());
      
      if (logger.isTraceEnabled()) {
         logger.trace("RC = " + rc);
      }
      // This is the value execWait returned, which is also logged at trace level.
      return rc;
   }
   
   public String getCommandOutput()
   {
      return builder.toString();
   }
   
}
