/*
 * Runs the MQL queries defined for a named dataset over the REST interface and gathers all
 * matching objects, with every attribute, into one list. The dataset name must be set before
 * running. It is looked up in the default dataset definitions, and each query is widened from
 * guid-only to all columns. Each XML response is converted by ResultsDocHelper and appended to the
 * results.
 */
package com.ibm.servicestation.taddm.requests;

import com.ibm.servicestation.model.InventoryObject;
import com.ibm.servicestation.taddm.TaddmConnection;
import com.ibm.servicestation.taddm.TaddmRestConnection;
import com.ibm.servicestation.taddm.datasets.GuiItem;
import com.ibm.servicestation.taddm.datasets.GuiItems;
import com.ibm.servicestation.taddm.utils.ResultsDocHelper;
import com.ibm.servicestation.utils.XMLMemento;

import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class GetInventoryObjectsRequest extends CollationRequest {
   static final String COPYRIGHT = "Example Corp Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";
   
   /**
    * Perform a mql query to get a list of TADDM assets.
    */

   private String datasetName;
   private List<InventoryObject> results;

   public GetInventoryObjectsRequest(TaddmConnection connection) {
      super(connection);
   }

   @Override
   protected IStatus doRun(IProgressMonitor monitor) throws Exception {
      if (datasetName == null) {
         throw new IllegalArgumentException("Missing dataset name");
      }
     
         
      // Get current ServiceStation datasets
      GuiItems items = GuiItems.loadDefault();
      GuiItem item = items.getGuiItemById(datasetName);
      if (item == null) {
          throw new IllegalArgumentException("Unknown dataset: " +
                  datasetName);
      }

      TaddmConnection taddmConnection = getConnection();
      TaddmRestConnection restConnection = taddmConnection.getRestApi();
      // Get the mql Queries for this item
      List<String> queries = item.getMqlQueries();
      for (String query : queries) {
         // Select all attributes instead of only the guid
         query = query.replace("guid", "*");
         // getParams supplies the request parameters shared by the queries; only the query itself
         // is added on each pass.
         Map<String,Object> params = getParams();
         params.put("query", query);
         final XMLMemento memento = restConnection.getDoc("/rest/model/MQLQuery", params);
         if (memento != null) {
            List<InventoryObject> list = ResultsDocHelper.getInventoryObjects(memento);
            // The first non-null list becomes the result, and later lists are appended to it.
            // results stays null when no query yields a list.
            if (results == null) {
               results = list;
            } else if (list != null) {
               results.addAll(list);
            }
         }
      }
      
      return Status.OK_STATUS;
   }

   public List<InventoryObject> getResults() {
      return results;
   }

   @Override
   protected void prepare() {
      results = null;
   }

   public void setDatasetName(String dataset) {
      datasetName = dataset;
   }
}
