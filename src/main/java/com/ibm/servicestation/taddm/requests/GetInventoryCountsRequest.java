/*
 * Counts the objects behind each named dataset by adding up the results of that dataset's MQL
 * count queries. The dataset names must be set before the run, and prepare must have created the
 * result list. doRun then adds exactly one element per name, in order, so getResults lines up
 * index for index with the names. Each element is the Integer sum, null for a dataset with no
 * queries, or the Throwable that stopped that dataset.
 */
package com.ibm.servicestation.taddm.requests;

import com.collation.proxy.api.client.ApiException;
import com.collation.proxy.api.client.CMDBApi;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.taddm.TaddmConnection;
import com.ibm.servicestation.taddm.datasets.GuiItem;
import com.ibm.servicestation.taddm.datasets.GuiItems;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class GetInventoryCountsRequest extends CollationRequest {
   static final String COPYRIGHT = "Example Corp Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";
   
   /**
    * Get a list of dataset counts.
    */

   private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

   private List<String> datasetNames_;
   private List<Object> results_;

   public GetInventoryCountsRequest(TaddmConnection connection) {
      super(connection);
   }

   @Override
   protected IStatus doRun(IProgressMonitor monitor) throws Exception {
      // A null or empty name list fails the whole request before any server call.
      if ((datasetNames_ == null) || (datasetNames_.size() == 0)) {
         throw new IllegalArgumentException("Missing datasets");
      }

      try {
         // Get current ServiceStation datasets
         GuiItems items = GuiItems.loadDefault();
         
         TaddmConnection taddmConnection = getConnection();
         CMDBApi api = taddmConnection.getCmdbApi();
         
         for (String datasetName : datasetNames_) {
            Object result = null;
            // A failure for one dataset, including an unknown name, is caught here and stored in
            // that dataset's slot, so the remaining datasets are still counted.
            try {
               GuiItem item = items.getGuiItemById(datasetName);
               if (item == null) {
                  throw new IllegalArgumentException("Unknown dataset: " +
                        datasetName);
               }
               result = getCount(api, item);
              
            }
            catch (Throwable t) {
               logger.error("Exception", t);
               result = t;
            }
            results_.add(result);
         }
            
      }
      catch (ApiException ae) {
         logger.error("API exception", ae);
         throw ae;
      } catch (Exception ex) {
        logger.error("Exception", ex);
        throw ex;
      }
      
      return Status.OK_STATUS;
   }

   /**
    * Each findCount result is narrowed to int before it is added; queries counting 3 and 4 objects
    * give 7. An empty query list returns null rather than 0.
    */
   private Object getCount(CMDBApi api, GuiItem item) throws Exception {
      // Get the mql Queries for this item
      List<String> queries = item.getMqlQueries();
      if (queries.isEmpty()) {
         return null;
      }

      // Get count for each query and sum results
      int total = 0;
      int guidCount;
      
      for (String query : queries) {
         guidCount = (int) api.findCount(query, null);
         total += guidCount;
      }

      return total;

   }

   public List<Object> getResults() {
      return results_;
   }

   @Override
   protected void prepare() {
      results_ = new ArrayList<Object>();
   }

   public void setDatasetNames(List<String> datasets) {
      datasetNames_ = datasets;
   }


}
