package com.ibm.servicestation.collection;

import java.io.File;

/**
 * Service of the appliance that sends collected inventory files on.
 */
public interface ICollectionProxy {

	/** Sends the given files. */
	void export(File[] files);
}
