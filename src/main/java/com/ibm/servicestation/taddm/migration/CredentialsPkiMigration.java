package com.ibm.servicestation.taddm.migration;

import com.collation.proxy.api.client.ApiLoginException;
import com.ibm.cdb.platform.remoting.UnavailableServiceException;
import com.ibm.servicestation.discovery.ScopeSetSshKeyManager;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.model.AccessEntry;
import com.ibm.servicestation.model.IModelApi;
import com.ibm.servicestation.model.ScopeSet;

import java.io.File;
import java.lang.invoke.MethodHandles;
import java.util.List;

/**
 * Migrate credentials to get rid of TADDM global credentials and PKI scope set
 * credentials.
 */

public class CredentialsPkiMigration {

	/** IBM copyright */
	static final String COPYRIGHT = "IBM Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright IBM Corp. 2011, 2022";

	/** Logger */
	private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());
	
	// Credential authorization classname
	private static final String CREDENTIAL_DEFAULT_HOST_AUTH = "com.collation.platform.security.auth.HostAuth";
	
	/**
	 * Constructor
	 */
	public CredentialsPkiMigration() {
		// do nothing
	}
	
	/**
	 * Obtain the credentials, determine which ones to remove or migrate
	 * 
	 * @param api
	 * @return true if successful
	 */
	public synchronized boolean migrate(final IModelApi api) {
		// Returns false whenever the entries cannot be read, so the caller retries later. A null
		// list is treated as nothing to migrate and counts as success.
		logger.debug("Starting credentials migration");  
		
		// Get access entries
		List<AccessEntry> accessEntryList = null;
		try {
			accessEntryList = api.getAccessEntriesUserThread();
					
		} catch (Throwable t) {
			// Before reporting an error, check if TADDM is not started
			boolean taddmNotUp = false;
			// A login failure whose cause is UnavailableServiceException means TADDM is down. That
			// case is logged only as a warning, since a later retry is expected to succeed.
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
		
		// Migrate credentials
		boolean migrateCredentialsSuccessful = true;
		if (accessEntryList != null) {
			migrateCredentialsSuccessful = migrateCredentials(api, accessEntryList);
		}

		return migrateCredentialsSuccessful;
	}
	
	/**
	 * Migrate all credentials one at a time
	 * 
	 * @param api service
	 * @param accessEntryList access entries
	 * @return true if successful
	 */
	private boolean migrateCredentials(final IModelApi api,
			                           final List<AccessEntry> accessEntryList) {
		
		// Only HostAuth entries are touched. Any other auth class is skipped and does not affect
		// the result.
		logger.debug("....Migrating credentials");  
		boolean migrateSuccessful = true;

		for (AccessEntry accessEntry : accessEntryList) {
			
			// Is it an entry we are interested in
			if (accessEntry.getAuthClassName().equals(CREDENTIAL_DEFAULT_HOST_AUTH)) {
				
				// A failure on one entry marks the whole run failed but does not stop the loop, so
				// the remaining entries are still processed.
				try {
					// Ensure auth type property exists
					String authtype = (String)accessEntry.getProperty("authtype", null);
					// An entry with no authtype is logged but left as is, and it does not count as
					// a failure.
					if (authtype != null) {
						if (authtype.equals("authType_default")) {
							// Migrate default auth type to password
							accessEntry.setProperty("authtype", "authType_password");
							logger.debug("Migrating credential auth type from default to password: " + accessEntry.getName());
							api.updateAccessEntryUserThread(accessEntry);
						}
						else if (authtype.equals("authType_pki_scoped")) {
							// Correct PKI scoped auth type to PKI
							accessEntry.setProperty("authtype", "authType_pki");
							logger.debug("Correcting auth type from PKI scoped to PKI: " + accessEntry.getName());
							api.updateAccessEntryUserThread(accessEntry);
						}
						else if (authtype.equals("authType_pki")) {
							// If it has no scope restriction or uses the global key then delete it
							ScopeSet scopeSet = accessEntry.getScopeRestriction();
							// A PKI credential with no scope set restriction cannot be tied to a
							// scope set key, so it is removed.
							if (scopeSet == null) {
								// No scope set restriction.  Delete the credential.
								logger.error("Credential missing scope set restriction; credential deleted: " + accessEntry.getName());
								api.deleteAccessEntryUserThread(accessEntry);
							} else {
								// A null key file means the scope set has no private key of its
								// own, so the credential relied on the global key and is deleted.
								File sshKeyFile = ScopeSetSshKeyManager.getScopeSetPrivateKey(scopeSet);
								if (sshKeyFile == null) {
									// Was using a global SSH key. Delete it.
									logger.info("Credential uses global SSH key; credential deleted: " + accessEntry.getName());
									api.deleteAccessEntryUserThread(accessEntry);
								}
							}
						}
							
					} else {
						logger.error("Authentication type not set for credential: " + accessEntry.getName());
				
					}
				} catch (Exception e) {
					logger.error("Unable to migrate credential: " + accessEntry.toString(), e);
					migrateSuccessful = false;
				}
			}
		}
		
		// True only if every matching entry was updated, deleted or left without an exception.
		return migrateSuccessful;
	}
}
