/*
 * Fetches one inventory object by the guid given to setPid and converts it into an InventoryObject
 * model. doRun asks the CMDBApi for the object as an XML string, parses it into an XMLMemento and
 * passes the root's first child to ResultsDocHelper. getResult returns that object, or null after
 * prepare if nothing was parsed.
 */
package com.ibm.servicestation.taddm.requests;

import com.collation.platform.model.Guid;
import com.collation.proxy.api.client.CMDBApi;
import com.ibm.servicestation.model.InventoryObject;
import com.ibm.servicestation.taddm.TaddmConnection;
import com.ibm.servicestation.taddm.utils.ResultsDocHelper;
import com.ibm.servicestation.utils.Memento;
import com.ibm.servicestation.utils.XMLMemento;

import java.io.StringReader;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.xml.sax.InputSource;

public class GetInventoryObjectRequest extends CollationRequest {
   static final String COPYRIGHT = "Example Corp Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";
   
   /**
    * Get the full InventoryObject for a taddm asset.
    */

   private String pid_;
   /**
    * Holds the converted object until prepare resets it.
    */
   private InventoryObject result_;

   public GetInventoryObjectRequest(TaddmConnection connection) {
      super(connection);
   }

   @Override
   protected IStatus doRun(IProgressMonitor monitor) throws Exception {
      // A missing pid fails before any server call.
      if (pid_ == null) {
         throw new IllegalArgumentException("Missing dataset name");
      }
      
      TaddmConnection taddmConnection = getConnection();
      CMDBApi api = taddmConnection.getCmdbApi();

      String objectOutput;
      objectOutput = api.findXML(new Guid(pid_), 4, 1, null);
      final XMLMemento memento = XMLMemento.createReadRoot(new InputSource(new StringReader(objectOutput)));  
      if (memento != null) {
         // Create an InventoryObject from the first memento child
         Memento[] children = memento.getChildren();
         result_ = ResultsDocHelper.getInventoryObject(children[0]);
      }
      
      return Status.OK_STATUS;
   }
   
   public InventoryObject getResult() {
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
