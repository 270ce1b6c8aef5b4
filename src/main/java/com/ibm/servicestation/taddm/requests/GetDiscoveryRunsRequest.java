/*
 * Lists every discovery run on the server as DiscoveryRun models, newest start time first. doRun
 * sends one MQL query through findXML, which writes its XML into an in-memory stream. The bytes
 * are then parsed into an XMLMemento and handed to ResultsDocHelper, which builds the list that
 * getDiscoveryRuns returns.
 */
package com.ibm.servicestation.taddm.requests;

import com.collation.proxy.api.client.CMDBApi;
import com.ibm.servicestation.model.DiscoveryRun;
import com.ibm.servicestation.taddm.TaddmConnection;
import com.ibm.servicestation.taddm.utils.ResultsDocHelper;
import com.ibm.servicestation.utils.XMLMemento;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.xml.sax.InputSource;

public class GetDiscoveryRunsRequest extends CollationRequest {
   static final String COPYRIGHT = "Example Corp Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";

   private List<DiscoveryRun> runs_;

   public GetDiscoveryRunsRequest(TaddmConnection connection) {
      super(connection);
   }

   @Override
   protected IStatus doRun(IProgressMonitor monitor) throws Exception {
       TaddmConnection taddmConnection = getConnection();
       CMDBApi api = taddmConnection.getCmdbApi();
         
      // This findXML overload writes into the buffer instead of returning a string, so the whole
      // result is held in memory before parsing.
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      api.findXML("select * from DiscoveryRun order by startTime desc",
            1, 4, null, null, 
            null, null, null, baos);

      // Create a XMLMemento from the discovery run results, extract an array of
      // discovery runs from the results
      XMLMemento memento = XMLMemento.createReadRoot(new InputSource(new ByteArrayInputStream(baos.toByteArray())));  
      if (memento != null) {
         runs_ = ResultsDocHelper.getDiscoveryRuns(memento);
      }
      
      return Status.OK_STATUS;
   }

   public List<DiscoveryRun> getDiscoveryRuns() {
      return runs_;
   }

   @Override
   protected void prepare() {
      // If prepare precedes doRun, a null memento leaves null here instead of an earlier run's
      // list.
      runs_ = null;
   }

}
