// Stand-in replacement of the discovery server's client library class com.ibm.cdb.platform.remoting.ServiceLocator,
// written from its callers. Its services work on the discovery server stand-in running in this JVM.
package com.ibm.cdb.platform.remoting;

import com.collation.discover.manager.DiscoverManagerInterface;

/** Finds the discovery server's services (e.g. the discovery manager) by their interface. */
public class ServiceLocator {

	private ServiceLocator() {
	}

	public static ServiceLocator create() {
		return new ServiceLocator();
	}

	/** The server's service that implements the given interface; its calls run in the client's last login. */
	public Object getService(Class<?> serviceInterface) throws UnavailableServiceException {
		if (serviceInterface == DiscoverManagerInterface.class) {
			return new DiscoverManager(RemoteSession.server());
		}
		throw new UnavailableServiceException("Service not offered by the discovery server: " + serviceInterface.getName());
	}
}
