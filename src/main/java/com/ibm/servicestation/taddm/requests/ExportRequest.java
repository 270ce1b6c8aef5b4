/*
 * Asks the server, through the connection's CMDBApi, to export its data into the directory given
 * to setOutputDir, and reports OK once the export call returns without throwing.
 */
package com.ibm.servicestation.taddm.requests;

import com.collation.proxy.api.client.CMDBApi;
import com.ibm.servicestation.taddm.TaddmConnection;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class ExportRequest extends CollationRequest {
   static final String COPYRIGHT = "Example Corp Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";

   /**
    * Target directory handed to exportData. It stays null unless setOutputDir is called before the
    * request runs.
    */
   private File outputDir;

   public ExportRequest(TaddmConnection connection) {
      super(connection);
   }

   @Override
   protected IStatus doRun(IProgressMonitor monitor) throws Exception {
     TaddmConnection taddmConnection = getConnection();
     CMDBApi api = taddmConnection.getCmdbApi();
     
     api.exportData(outputDir, 5000000L, null);
      
      return Status.OK_STATUS;
   }

   public void setOutputDir(File outputDir) {
      this.outputDir = outputDir;
   }

}
