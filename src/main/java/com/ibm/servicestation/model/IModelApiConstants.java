package com.ibm.servicestation.model;

/**
 * Constants of the model API: the codes carried by {@link ModelApiException}.
 */
public interface IModelApiConstants {

	/** Any other failure. */
	public final static int ERROR_GENERAL = 0;

	/** A discovery was requested without scopes. */
	public final static int ERROR_NO_SCOPES_SPECIFIED = 10;

	/** An access entry of that class and name already exists. */
	public final static int ERROR_ACCESS_ENTRY_DUPLICATE = 11;

	/** A scope set of that name already exists. */
	public final static int ERROR_SCOPE_SET_DUPLICATE = 12;

	/** A scope element with that name or address already exists in the scope set. */
	public final static int ERROR_SCOPE_DUPLICATE = 13;

	/** The root server anchor cannot be deleted. */
	public final static int ERROR_ROOT_SERVER_DELETE = 15;

	/** The scope element is unknown. */
	public final static int ERROR_SCOPE_UNKNOWN = 17;

	/** The scope set is unknown. */
	public final static int ERROR_SCOPE_SET_UNKNOWN = 18;

	/** The discovery run is still running. */
	public final static int ERROR_DISCOVERY_RUN_RUNNING = 19;

	/** The operation needs the embedded mode. */
	public final static int ERROR_NOT_EMBEDDED = 20;

	/** A host name could not be resolved. */
	public final static int ERROR_UNKNOWN_HOST = 21;
}
