package com.ibm.servicestation.model;

/**
 * Constants of the model API: the codes carried by {@link ModelApiException}.
 */
public interface IModelApiConstants {

	/** Any other failure. */
	public final static int ERROR_GENERAL = 0;
}
