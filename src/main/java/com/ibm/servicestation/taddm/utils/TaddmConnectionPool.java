/*
 * Pre-fills a pool with open copies of one TaddmConnection, and later drains the pool and closes
 * each copy.
 */
package com.ibm.servicestation.taddm.utils;

import com.ibm.servicestation.taddm.TaddmConnection;
import com.ibm.servicestation.utils.Pool;

public class TaddmConnectionPool extends Pool<TaddmConnection> {

   public TaddmConnectionPool(TaddmConnection connection, int size) {
      for (int i = 0; i < size; i++) {
         TaddmConnection tc = new TaddmConnection(connection);
         try {
            // A copy that fails to open is not pushed, so the pool can hold fewer than size
            // connections.
            tc.open();
            push(tc);
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
   }

   public void close() {
      // The loop ends at the first null from pop.
      for (TaddmConnection tc = pop(); tc != null; tc = pop()) {
         tc.close();
      }
   }
}
