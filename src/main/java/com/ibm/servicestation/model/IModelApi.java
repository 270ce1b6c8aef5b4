package com.ibm.servicestation.model;

import java.util.List;

/**
 * The appliance's model service; each call runs the request on behalf of the user.
 */
public interface IModelApi {

	/** Lists the access entries. */
	List<AccessEntry> getAccessEntriesUserThread() throws ModelApiException;

	/** Adds an access entry. */
	void addAccessEntryUserThread(AccessEntry entry) throws ModelApiException;

	/** Updates an access entry; true if it was updated. */
	boolean updateAccessEntryUserThread(AccessEntry entry) throws ModelApiException;

	/** Deletes an access entry; true if it was deleted. */
	boolean deleteAccessEntryUserThread(AccessEntry entry) throws ModelApiException;

	/** Lists the scope sets, with their elements when fill is set. */
	List<ScopeSet> getScopeSetsUserThread(boolean fill) throws ModelApiException;

	/** Enables or disables the scope set with the given name. */
	boolean toggleScopeSetStatusUserThread(String scopeSetName, boolean enabled) throws ModelApiException;
}
