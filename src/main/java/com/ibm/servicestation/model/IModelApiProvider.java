package com.ibm.servicestation.model;

import java.util.List;

/**
 * The model API offered by a discovery plug-in: its access entries and scope sets.
 */
public interface IModelApiProvider {

	/** Adds an access entry (credential). */
	void addAccessEntry(AccessEntry entry) throws ModelApiException;

	/** Adds a scope element, with its exclusions, to the scope set with the given pid. */
	void addScopeElement(String scopesetPid, ScopeElement bean, List<ScopeElement> exclusions) throws ModelApiException;

	/** Creates a scope set with the given name. */
	ScopeSet addScopeSet(String name) throws ModelApiException;

	/** Deletes an access entry; true if it was deleted. */
	boolean deleteAccessEntry(AccessEntry entry) throws ModelApiException;

	/** Deletes a scope set; true if it was deleted. */
	boolean deleteScopeSet(ScopeSet scopeset) throws ModelApiException;

	/** Lists the access entries. */
	List<AccessEntry> getAccessEntries() throws ModelApiException;

	/** Lists the scope sets, with their elements when fill is set. */
	List<ScopeSet> getScopeSets(boolean fill) throws ModelApiException;

	/** Enables or disables the scope set with the given name (and pid); true if done. */
	boolean toggleScopeSetStatus(String scopeSetName, String pid, boolean enabled) throws ModelApiException;

	/** Updates an access entry; true if it was updated. */
	boolean updateAccessEntry(AccessEntry cred) throws Exception;
}
