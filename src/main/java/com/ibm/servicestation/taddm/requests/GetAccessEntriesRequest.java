/*
 * Loads every discovery access entry from the server and turns each into an AccessEntry bean,
 * leaving out the default credentials, which it deletes from the server. Before converting, doRun
 * fetches all Scope objects through a REST MQL query in JSON form and indexes them by name, so
 * update can turn an entry's "scopename" property into a ScopeSet restriction. Callers read the
 * list through getAccessEntries after the run. prepare resets it to null, so a run whose entry
 * array comes back null leaves null in place.
 */
package com.ibm.servicestation.taddm.requests;

import com.collation.discover.manager.DiscoveryAccessEntry;
import com.collation.proxy.api.client.CMDBApi;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.model.AccessEntry;
import com.ibm.servicestation.model.ScopeSet;
import com.ibm.servicestation.taddm.TaddmConnection;
import com.ibm.servicestation.taddm.TaddmRestConnection;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONObject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class GetAccessEntriesRequest extends AccessEntryRequest {
   static final String COPYRIGHT = "Example Corp Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";

   private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());
   
   /**
    * Starts as an empty list, but prepare sets it to null. doRun replaces it with a new list only
    * when the server returns an entry array.
    */
   private List<AccessEntry> entries_ = new ArrayList<AccessEntry>();

   public GetAccessEntriesRequest(TaddmConnection connection) {
      super(connection);
   }

   public List<AccessEntry> getAccessEntries() {
      return entries_;
   }

   @Override
   protected IStatus doRun(IProgressMonitor monitor) throws Exception {
      TaddmConnection taddmConnection = getConnection();
      CMDBApi api = taddmConnection.getCmdbApi();

      DiscoveryAccessEntry[] daes = api.getAllDiscoveryAccessEntries();
      if (daes != null) {
          // Retrieve the scope set list. 
          // We will reference keys of the returned map when formatting discovery access entries.
          Map<String,Object> params = new HashMap<>();
          // A fetch size of Integer.MAX_VALUE asks for every scope in a single response, and the
          // json feed makes the body a JSON array that the loop below parses.
          params.put("fetchSize", Integer.MAX_VALUE);
          params.put("depth", 1 );
          params.put("position", 1);
          params.put("feed", "json");
          String mqlQuery = "select displayName, name, guid from Scope";
          params.put("query", mqlQuery);
          TaddmRestConnection restConnection = taddmConnection.getRestApi();
          String jsonResult = restConnection.get("/rest/model/MQLQuery",params);
          // Scope sets keyed by name; if two scopes share a name, the later one in the array
          // replaces the earlier. displayName is fetched but never read.
          HashMap <String, ScopeSet> jsonScopeSetMap = new HashMap<String, ScopeSet>();
          JSONArray jsonScopeSetArray = new JSONArray(jsonResult);
          for (int i=0; i<jsonScopeSetArray.length(); i++) {
             JSONObject object = jsonScopeSetArray.getJSONObject(i);
             String scopeName = object.getString("name");
             String pid = object.getString("guid");
             ScopeSet scopeSet = new ScopeSet();
             scopeSet.setName(scopeName);
             scopeSet.setPid(pid);
             jsonScopeSetMap.put(scopeName, scopeSet);
          }
         
          // A new list for each run, so entries from an earlier run are never mixed in.
          entries_ = new ArrayList<AccessEntry>();
          for (DiscoveryAccessEntry dae : daes) {
             // Process the discovery access entry if it is not the default TADDM credentials
             if (!handleDefaultTADDMCredential(dae, api)) {
                entries_.add(update(new AccessEntry(), dae, jsonScopeSetMap));
             }
          }
      }
      
      return Status.OK_STATUS;
   }
   
   /**
    * Copies the name and class onto the bean and builds its pid from both with toPid. Each
    * property is copied as is, except "scopename": its value is cast to String and looked up in
    * the scope map, and a name with no matching scope sets a null restriction. A null property map
    * leaves the bean with only name, class and pid.
    */
   protected AccessEntry update(AccessEntry bean, DiscoveryAccessEntry dae, HashMap<String, ScopeSet> restrictionScopeSetMap) {
      String name = dae.getName();
      String authClassName = dae.getAuthClassName();
      
      bean.setName(name);
      bean.setAuthClassName(authClassName);
      bean.setPid(toPid(authClassName, name));
      
      Map<String, ?> props = dae.getProperties();
      if (props != null) {
         for (Map.Entry<String, ?> prop : props.entrySet()) {
            final String key = prop.getKey();
            final Object value = prop.getValue();
            if ("scopename".equals(key)) {
               ScopeSet restrictionScopeSet = 
                  restrictionScopeSetMap.get((String) value);
               bean.setScopeRestriction(restrictionScopeSet);
            } else {
               bean.setProperty(key, value);
            }
         }
      }
      
      return bean;
   }
   
   /*
    * Checks the name, authClassName and username of the credential and deletes it
    * if it is one of the 4 TADDM default credentials.
    */
   private boolean handleDefaultTADDMCredential(DiscoveryAccessEntry cred, CMDBApi api) {

      // Returns true when the entry matched a default, so the caller skips it even if the delete
      // failed. An exception during the checks is logged and gives false, which keeps the entry. A
      // match needs the name "default" in any case, a class name equal, ignoring case, to one of
      // the four types, and a username equal to the listed value, case included; the third type
      // must instead have no username property. For example, name "Default" with the second type
      // and username "system" matches, but username "SYSTEM" does not.
      boolean defaultFound = false;
      final String DEFAULT_CRED_NAME = "default",
                   USERNAME_PROPERTY = "username",
                   DEFAULT_CRED1_TYPE = "com.collation.platform.security.auth.SybaseAuth",
                   DEFAULT_CRED1_USER = "sa",
                   DEFAULT_CRED2_TYPE = "com.collation.platform.security.auth.OracleAuth",
                   DEFAULT_CRED2_USER = "system",
                   DEFAULT_CRED3_TYPE = "com.collation.platform.security.auth.SnmpAuth",
                   DEFAULT_CRED4_TYPE = "com.collation.platform.security.auth.WeblogicAuth",
                   DEFAULT_CRED4_USER = "weblogic";

      try {
         if((cred.getName() != null) && cred.getName().equalsIgnoreCase(DEFAULT_CRED_NAME)){
            if ( (cred.getAuthClassName() != null) && (cred.getAuthClassName().equalsIgnoreCase(DEFAULT_CRED1_TYPE))
                  && (cred.getProperty(USERNAME_PROPERTY) != null) && (cred.getProperty(USERNAME_PROPERTY).equals(DEFAULT_CRED1_USER))){
               
                  defaultFound = true;
               }
            if(!defaultFound && (cred.getAuthClassName() != null) && (cred.getAuthClassName().equalsIgnoreCase(DEFAULT_CRED2_TYPE))
                  && (cred.getProperty(USERNAME_PROPERTY) != null) && (cred.getProperty(USERNAME_PROPERTY).equals(DEFAULT_CRED2_USER))){
               
                  defaultFound = true;
            }
            if(!defaultFound && (cred.getAuthClassName() != null) && (cred.getAuthClassName().equalsIgnoreCase(DEFAULT_CRED3_TYPE))
                    && (cred.getProperty(USERNAME_PROPERTY) == null)){
                 
                    defaultFound = true;
            }
            if(!defaultFound && (cred.getAuthClassName() != null) && (cred.getAuthClassName().equalsIgnoreCase(DEFAULT_CRED4_TYPE))
                  && (cred.getProperty(USERNAME_PROPERTY) != null) && (cred.getProperty(USERNAME_PROPERTY).equals(DEFAULT_CRED4_USER))){
               
                  defaultFound = true;
            }
         }
          
         if (defaultFound) {
            logger.debug("TADDM default credential found: "+cred.getName() + "/" + cred.getAuthClassName());
            try {
               api.deleteDiscoveryAccessEntry(cred.getAuthClassName(), cred.getName());
            } catch (Exception e) {
                  logger.error("Error deleting credential: " + e);
            }
            return true;
         }
      } catch (Exception e) {
         logger.error("Error processing TADDM default credentials: " + e);
      }

       return false;
   }

   @Override
   protected void prepare() {
      entries_ = null;
   }

}
