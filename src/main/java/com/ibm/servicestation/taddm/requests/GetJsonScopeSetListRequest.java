/*
 * Fetches the displayName, name and guid of every Scope object through a REST MQL query and keeps
 * the raw JSON response for the caller to parse. This class does not override prepare, so
 * jsonResult_ keeps the last run's response until the next run replaces it.
 */
package com.ibm.servicestation.taddm.requests;

import com.ibm.servicestation.taddm.TaddmConnection;
import com.ibm.servicestation.taddm.TaddmRestConnection;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class GetJsonScopeSetListRequest extends CollationRequest {
   static final String COPYRIGHT = "Example Corp Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";

   private String jsonResult_ = null;

   public GetJsonScopeSetListRequest(TaddmConnection connection) {
      super(connection);
   }

   @Override
   protected IStatus doRun(IProgressMonitor monitor) throws Exception {
      TaddmConnection taddmConnection = getConnection();
      TaddmRestConnection restConnection = taddmConnection.getRestApi();
      Map<String,Object> params = new HashMap<>();
      // Integer.MAX_VALUE as the fetch size asks for all scopes in one response, and the json feed
      // selects a JSON body.
      params.put("fetchSize", Integer.MAX_VALUE);
      params.put("depth", 1 );
      params.put("position", 1);
      params.put("feed", "json");
      String mqlQuery = "select displayName, name, guid from Scope";
      params.put("query", mqlQuery);

      jsonResult_ = restConnection.get("/rest/model/MQLQuery",params);

      return Status.OK_STATUS;
   }

   public String getResult() {
      return jsonResult_;
   }

}
