/*
 * Fetches one discovery run by its guid, reads it into a DiscoveryRun model and adds the number of
 * sensor logs recorded for that run. The pid must be set with setPid before running, because it is
 * turned straight into the Guid passed to findXML. getResult then returns the run, or null when
 * prepare ran and no run was read.
 */
package com.ibm.servicestation.taddm.requests;

import com.collation.platform.model.Guid;
import com.collation.proxy.api.client.CMDBApi;
import com.ibm.servicestation.model.DiscoveryRun;
import com.ibm.servicestation.taddm.TaddmConnection;
import com.ibm.servicestation.taddm.utils.ResultsDocHelper;
import com.ibm.servicestation.taddm.utils.SensorLogHelper;
import com.ibm.servicestation.utils.XMLMemento;

import java.io.StringReader;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.xml.sax.InputSource;

public class GetDiscoveryRunRequest extends CollationRequest {
   static final String COPYRIGHT = "Example Corp Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";

   private DiscoveryRun result_;
   private String pid_;

   public GetDiscoveryRunRequest(TaddmConnection connection) {
      super(connection);
   }

   @Override
   protected IStatus doRun(IProgressMonitor monitor) throws Exception {
      TaddmConnection taddmConnection = getConnection();
      CMDBApi api = taddmConnection.getCmdbApi();
      // Returns the information about a specific Discovery Run
      // Memory Output: Returns the information via a memory string in the
      // XML format
      String objectOutput;
      // The server returns the object as one XML string, which is wrapped in a reader so
      // XMLMemento can parse it.
      objectOutput = api.findXML(new Guid(pid_), 4, 1, null);
      final XMLMemento memento = XMLMemento.createReadRoot(new InputSource(new StringReader(objectOutput)));  
      
      if (memento != null) {
         // Read the DiscoveryRun record from the memento child.
         result_ = ResultsDocHelper.getDiscoveryRun(memento.getChild(
               "DiscoveryRun"));

         // The sensor log count is looked up by the run's id, not its guid, and only when a
         // DiscoveryRun element was found.
         if (result_ != null) {
            int count = SensorLogHelper.getSensorLogCount(result_.getRunId());
            result_.setSensorLogCount(count);
         }
      }
      return Status.OK_STATUS;
   }

   public DiscoveryRun getResult() {
      return result_;
   }


   @Override
   protected void prepare() {
      result_ = null;  
   }
   
   public void setPid(String pid) {
      pid_ = pid;
   }

}
