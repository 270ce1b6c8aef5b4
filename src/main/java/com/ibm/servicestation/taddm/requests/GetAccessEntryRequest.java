/*
 * Looks up one discovery access entry by the pid set on the request and converts it into an
 * AccessEntry with the inherited update helper.
 */
package com.ibm.servicestation.taddm.requests;

import com.collation.discover.manager.DiscoveryAccessEntry;
import com.collation.proxy.api.client.CMDBApi;
import com.ibm.servicestation.model.AccessEntry;
import com.ibm.servicestation.taddm.TaddmConnection;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class GetAccessEntryRequest extends AccessEntryRequest {
   static final String COPYRIGHT = "Example Corp Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";

   public GetAccessEntryRequest(TaddmConnection connection) {
      super(connection);
   }

   @Override
   protected IStatus doRun(IProgressMonitor monitor) throws Exception {
      TaddmConnection taddmConnection = getConnection();
      CMDBApi api = taddmConnection.getCmdbApi();

      // Break the pid into type/name
      String[] parts = fromPid(pid_);
      // A pid is looked up only if it splits into exactly two parts, passed as the first and
      // second arguments. Any other split, or a null entry from the server, leaves entry_
      // unassigned by this run, which still reports OK.
      if (parts.length == 2) {
         DiscoveryAccessEntry dae = api.getDiscoveryAccessEntry(parts[0], parts[1]);
         if (dae != null) {
            entry_ = update(new AccessEntry(), dae);
         }
      }
      
      return Status.OK_STATUS;
   }
   

}
