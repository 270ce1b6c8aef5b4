// Stand-in replacement of the discovery server's client library class com.ibm.cdb.platform.remoting.ServiceLocator,
// written from its callers.
package com.ibm.cdb.platform.remoting;

/** Finds the discovery server's services (e.g. the discovery manager) by their interface. */
public class ServiceLocator {

	private ServiceLocator() {
	}

	public static ServiceLocator create() {
		return new ServiceLocator();
	}

	/** The server's service that implements the given interface. */
	public Object getService(Class<?> serviceInterface) throws UnavailableServiceException {
		throw new UnavailableServiceException("discovery server stand-in not available yet");
	}
}
