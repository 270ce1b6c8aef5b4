/*
 * Reads the server's discovery state string and maps it to a numeric code that callers read
 * through getStatusCode.
 */
package com.ibm.servicestation.taddm.requests;

import com.collation.proxy.api.client.CMDBApi;
import com.ibm.servicestation.taddm.TaddmConnection;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class GetDiscoveryStatusRequest extends CollationRequest {
   static final String COPYRIGHT = "Example Corp Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";

   private int status_;

   public GetDiscoveryStatusRequest(TaddmConnection connection) {
      super(connection);
   }

   @Override
   protected IStatus doRun(IProgressMonitor monitor) throws Exception {
      TaddmConnection taddmConnection = getConnection();
      CMDBApi api = taddmConnection.getCmdbApi();

      String discoveryStatus = api.getStatus();
      // Matching ignores case, so "RUNNING" and "running" both give 1; Idle gives 0, Waiting 2 and
      // Aborted 3. Any other string, or null, leaves status_ unchanged, which after prepare is -1.
      if ("Idle".equalsIgnoreCase(discoveryStatus)) {
         status_ = 0;
      } else if ("Running".equalsIgnoreCase(discoveryStatus)) {
         status_ = 1;
      } else if ("Waiting".equalsIgnoreCase(discoveryStatus)) {
         status_ = 2;
      } else if ("Aborted".equalsIgnoreCase(discoveryStatus)) {
         status_ = 3;
      }
      return Status.OK_STATUS;
   }

   public int getStatusCode() {
      return status_;
   }

   @Override
   protected void prepare() {
      // -1 marks a status that was not recognised, so it can't be mistaken for Idle (0).
      status_ = -1;
   }

}
