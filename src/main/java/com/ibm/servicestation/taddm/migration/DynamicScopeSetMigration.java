package com.ibm.servicestation.taddm.migration;

import com.collation.discover.manager.DiscoverManagerInterface;
import com.collation.platform.security.auth.GenericAuth;
import com.collation.platform.security.auth.GenericAuthMap;
import com.collation.proxy.api.client.ApiLoginException;
import com.collation.securitymgr.service.SecurityManagerServiceInterface;
import com.ibm.cdb.platform.remoting.SecurityServiceLocator;
import com.ibm.cdb.platform.remoting.ServiceLocator;
import com.ibm.cdb.platform.remoting.UnavailableServiceException;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.model.AccessEntry;
import com.ibm.servicestation.model.IModelApi;
import com.ibm.servicestation.model.ScopeSet;
import com.ibm.servicestation.utils.TaddmCredentialProperties;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.List;

/**
 * Migrate dynamic scope sets to remove dependence on TADDM's global credentials
 */

public class DynamicScopeSetMigration {
	
	/** IBM copyright */
	static final String COPYRIGHT = "IBM Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright IBM Corp. 2011, 2022";

	/** Logger */
	private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());
	
	// Access to the TADDM discovery manager's credentials
	private DiscoverManagerInterface mgr = null;
	
	// eye-catcher for hmc credentials
	private static final String HMC_CREDENTIALS_EYECATCHER = "_HMCCrt_";

	// eye-catcher for hmc updated credentials
	private static final String HMC_CREDENTIAL_UPDATED_EYECATCHER = "_SCOPESET_";

	// Eye-catchers in names of scope sets used to get credentials in TADDM
	private static final String SCOPE_SET_NAME_HMC_TOKEN_AIX = "_AIX_HMCCrt_";
	/**
	 * These tokens also appear in scope set names ending in the HMC eye-catcher. The AIX token is
	 * tested first when deriving credential names.
	 */
	private static final String SCOPE_SET_NAME_HMC_TOKEN_LINUX = "_LINUX_HMCCrt_";
	private static final String SCOPE_SET_NAME_HMC_TOKEN_VIOS = "_VIOS_HMCCrt_";
	
	// VMware scope set eye-catchers
	private static final String SCOPE_SET_NAME_VMWARE_TOKEN_LINUX = "_LINUX_VmwareCrt_";
	private static final String SCOPE_SET_NAME_VMWARE_TOKEN_WINDOWS = "_WINDOWS_VmwareCrt_";
	
	// Credential authorization classname
	private static final String CREDENTIAL_DEFAULT_HOST_AUTH = "com.collation.platform.security.auth.HostAuth";
	
	// User name to use with TADDM credentials
	private static final String USER = "administrator";
	
	/**
	 * Constructor
	 */
	public DynamicScopeSetMigration() {
		// do nothing
	}
	
	/**
	 * Obtain the credentials, determine which ones to remove or migrate
	 * 
	 * @param api
	 * @return true if successful
	 */
	public synchronized boolean migrate(final IModelApi api) {
		logger.debug("Starting Dynamic Scope Set migration");  
		
		// Get access entries
		List<AccessEntry> accessEntryList = null;
		try {
			accessEntryList = api.getAccessEntriesUserThread();
					
		} catch (Throwable t) {
			// Before reporting an error, check if TADDM is not started
			boolean taddmNotUp = false;
			Throwable firstInnerException = t.getCause();
			if (firstInnerException != null && firstInnerException instanceof ApiLoginException) {
				Throwable secondInnerException = firstInnerException.getCause();
				if (secondInnerException != null && secondInnerException instanceof UnavailableServiceException) {
					taddmNotUp = true;
					logger.warn("TADDM not currently started");
				}
			}
			
			// Report errors unless TADDM is not started
			if (!taddmNotUp) {
				logger.error("Error migrating Dynamic Scope Sets", t);
			}
			
			logger.debug("Dynamic Scope Set migration unable to access TADDM");
			return false;
		}
		
		// Migrate HMC credentials
		boolean migrateHmcCredentialsSuccessful = true;
		// Scope sets are enabled even if the HMC credential step fails. Both steps must succeed
		// for this method to return true.
		if (accessEntryList != null) {
			migrateHmcCredentialsSuccessful = migrateHmcCredentials(api, accessEntryList);
		}
		
		// Reactivate scope sets
		boolean migrateScopeSetsSuccessful = migrateScopeSets(api);

		if (migrateHmcCredentialsSuccessful && migrateScopeSetsSuccessful) {
			logger.debug("Completed Dynamic Scope Set migration");
			return true;
		} else {
			logger.debug("Dynamic Scope Set migration failed");
			return false;
		}
	}
	
	/**
	 * Migrate HMC credentials one at a time
	 * 
	 * @param api service
	 * @param accessEntryList access entries
	 * @return true if successful
	 */
	private boolean migrateHmcCredentials(final IModelApi api,
			                              final List<AccessEntry> accessEntryList) {
		
		logger.debug("....Migrating HMC credentials");  
		// Starts false and is set true only after the whole pass completes. Any throwable,
		// including one thrown partway through the list, leaves it false even if some entries were
		// already replaced.
		boolean migrateSuccessful = false;
		try {
			// Need to obtain security manager and discovery manager
			setUpDiscoveryManager();
			
			ArrayList<GenericAuth> migrationList = getAuthInfo();
			// An empty TADDM list skips the loop and still counts as success.
			if (migrationList.size() > 0) {
				
				// For each HMC access entry find the first matching TADDM credential
				for (AccessEntry accessEntry : accessEntryList) {
					
					// If not an HMC Dynamic Scope Set, move on to next entry ...
					String accessEntryName = accessEntry.getName();
					// Names already carrying _SCOPESET_ were migrated on an earlier run, so they
					// are skipped. This keeps reruns idempotent.
					if (!accessEntryName.endsWith(HMC_CREDENTIALS_EYECATCHER) ||
						 accessEntryName.contains(HMC_CREDENTIAL_UPDATED_EYECATCHER)) {
						continue;
					}
					
					logger.debug("Old access entry: " + accessEntry.toString());
	
					AccessEntry newAccessEntry = null;
					// The first TADDM credential with exactly the same name wins.
					for (int i = 0; i < migrationList.size(); i++) {
						GenericAuth genericAuth = migrationList.get(i);
						
						if (genericAuth.getName().equals(accessEntryName)) {
							newAccessEntry = new AccessEntry();
							
							// Set the scope set restriction
							ScopeSet scopeSetRestriction = accessEntry.getScopeRestriction();
							// Assumes every HMC entry has a scope restriction. A null restriction
							// throws here and fails the whole pass.
							String scopeSetName = scopeSetRestriction.getName();
							String newCredentialSuffix = null;
							// The platform token is found by checking whether removing it changes
							// the name. The generic _HMCCrt_ is the fallback. For example, scope
							// set "lab_AIX_HMCCrt_" gives the displayable part "lab" and the
							// suffix "_AIX_HMCCrt_".
							String displayableScopeSetName = scopeSetName.replace(SCOPE_SET_NAME_HMC_TOKEN_AIX, "");
							if (!scopeSetName.equals(displayableScopeSetName)) {
								newCredentialSuffix = SCOPE_SET_NAME_HMC_TOKEN_AIX;
							} else {
								displayableScopeSetName = scopeSetName.replace(SCOPE_SET_NAME_HMC_TOKEN_LINUX, "");
								if (!scopeSetName.equals(displayableScopeSetName)) {
									newCredentialSuffix = SCOPE_SET_NAME_HMC_TOKEN_LINUX;
								} else {
									displayableScopeSetName = scopeSetName.replace(SCOPE_SET_NAME_HMC_TOKEN_VIOS, "");
									if (!scopeSetName.equals(displayableScopeSetName)) {
										newCredentialSuffix = SCOPE_SET_NAME_HMC_TOKEN_VIOS;
									} else {
										displayableScopeSetName = scopeSetName.replace(HMC_CREDENTIALS_EYECATCHER, "");
										newCredentialSuffix = HMC_CREDENTIALS_EYECATCHER;
									}
								}
							}
							
							// name is of the form <old name without _HMCCrt_>_SCOPESET_<displayable
							// part of scope set name><scope set eye-catcher>
							String newCredentialName = accessEntryName.replace(HMC_CREDENTIALS_EYECATCHER, "");
							// For example, entry "hmc1_HMCCrt_" with scope set "lab_AIX_HMCCrt_"
							// becomes "hmc1_SCOPESET_lab_AIX_HMCCrt_". That name no longer ends in
							// _HMCCrt_ followed by nothing else that matters, and it contains
							// _SCOPESET_, so it is not migrated again.
							newCredentialName = newCredentialName + HMC_CREDENTIAL_UPDATED_EYECATCHER;
							newCredentialName = newCredentialName + displayableScopeSetName;
							newCredentialName = newCredentialName + newCredentialSuffix;
							newAccessEntry.setName(newCredentialName);
							
							newAccessEntry.setScopeRestriction(scopeSetRestriction);
							
							// Set the class name
							newAccessEntry.setAuthClassName(CREDENTIAL_DEFAULT_HOST_AUTH);
							
							// Set the properties
							newAccessEntry.setProperty("authtype", accessEntry.getProperty("authtype", null));
							newAccessEntry.setProperty("username", genericAuth.getUserName());
							newAccessEntry.setProperty("password", genericAuth.getPassword());
							
							logger.debug("Adding new access entry: " + newAccessEntry.toString());
							// The new entry is added before the old one is deleted. If the add
							// throws, the original entry is kept.
							api.addAccessEntryUserThread(newAccessEntry);
							
							break;
						}
					}
					
					// When no match is found the entry is left in place and only logged. This does
					// not fail the pass.
					if (newAccessEntry == null) {
						logger.error("Unable to find GenericAuth object from TADDM");
					} else {
						api.deleteAccessEntryUserThread(accessEntry);
					}
				}
			} else {
				logger.debug("No HMC Dynamic Scope Sets to migrate");
			}
			
			migrateSuccessful = true;
			logger.debug("....Migration of HMC credentials completed successfully");
		} catch (Throwable t) {
			logger.error("Migration of HMC credentials failed", t);
		}
		
		return migrateSuccessful;
	}
	
	/**
	 * Migrate the scope sets
	 * 
	 * @param api service
	 * @return true if successful
	 */
	private boolean migrateScopeSets(final IModelApi api) {
		logger.debug("....Migrating scope sets");  
		boolean migrateSuccessful = false;
		try {
			// Get all existing scope sets
			List<ScopeSet> scopeSetList = api.getScopeSetsUserThread(true);
			// A null list counts as success, so it does not cause retries.
			if (scopeSetList == null) {
				logger.debug("...No dynamic scope sets to migrate");	
				return true;
			}
			
			// Enable each scope set that carries a Dynamic Scope Set eye-catcher
			for (ScopeSet scopeSet : scopeSetList) {
				
				// If Dynamic Scope Set have eye-catcher
				String scopeSetName = scopeSet.getName();
				// Any scope set ending in an HMC or VMware token is enabled whether or not it was
				// disabled, so repeating this is harmless.
				if (scopeSetName.endsWith(SCOPE_SET_NAME_HMC_TOKEN_AIX) ||
					scopeSetName.endsWith(SCOPE_SET_NAME_HMC_TOKEN_LINUX) ||
					scopeSetName.endsWith(SCOPE_SET_NAME_HMC_TOKEN_VIOS) ||
					scopeSetName.endsWith(SCOPE_SET_NAME_VMWARE_TOKEN_LINUX) ||
					scopeSetName.endsWith(SCOPE_SET_NAME_VMWARE_TOKEN_WINDOWS)) 
					{
						// Enable it
						api.toggleScopeSetStatusUserThread(scopeSetName, true);
						logger.debug("Scope Set migrated: " + scopeSetName);
					}
			}
			migrateSuccessful = true;
			logger.debug("....Migration of scope sets completed successfully");  
		} catch (Throwable t) {
			logger.error("Migration of scope sets failed", t);
		}
		
		return migrateSuccessful;
	}

	/**
	 * Setup DiscoveryManager
	 *
	 * @throws Exception
	 */
	private void setUpDiscoveryManager() throws Exception {
		logger.debug("Setting up connection with DiscoverManager");    				
		// This system property must be set before the TADDM service locators are used.
		System.setProperty("com.collation.home", "/opt/ibm/taddm/dist");
		
		logger.debug("Getting SecurityManagerServiceInterface");    				
		SecurityManagerServiceInterface secmgr = SecurityServiceLocator.getService();
		
		logger.debug("Getting SessionContext");    				
		TaddmCredentialProperties credentialProperties = TaddmCredentialProperties.getInstance();
		// Logs in as administrator so that the DiscoverManager lookup below runs with a session.
		// The returned session is not kept.
		secmgr.login(USER, credentialProperties.getTADDMPassword()).getSession();        	     

		logger.debug("Getting DiscoverManager");    				
		mgr = (DiscoverManagerInterface)ServiceLocator.create().getService(DiscoverManagerInterface.class); 

		logger.debug("Connected to DiscoverManager");  
	}  
	
	/**
	 * Get the list of HMC GenericAuth credentials
	 *
	 * @throws Exception
	 */
	private ArrayList<GenericAuth> getAuthInfo() throws Exception {
		// mgr is set by setUpDiscoveryManager, which must run first.
		GenericAuthMap authMap = mgr.getAuth();
		
		GenericAuth[] gaArray = authMap.getAuths();
		
		ArrayList<GenericAuth> migrationList = new ArrayList<GenericAuth>();
		for (GenericAuth ga : gaArray) {
			// Uses the same filter as the access entry loop: names ending in _HMCCrt_ that do not
			// yet contain _SCOPESET_.
			if (ga.getName().endsWith(HMC_CREDENTIALS_EYECATCHER) && 
				!ga.getName().contains(HMC_CREDENTIAL_UPDATED_EYECATCHER)) {
				 migrationList.add(ga);
				 logger.debug("Found unconverted HMC Dynamic Scope Set " + "credential - name: " + ga.getName());
			}
		}
		
		return migrationList;
	}
}
