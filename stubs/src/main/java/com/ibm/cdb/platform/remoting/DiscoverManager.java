// Part of the stand-in replacement of the discovery server's client library (package com.ibm.cdb.platform.remoting):
// the discovery manager service of the discovery server stand-in running in this JVM.
package com.ibm.cdb.platform.remoting;

import com.collation.discover.manager.DiscoverManagerInterface;
import com.collation.platform.security.auth.GenericAuth;
import com.collation.platform.security.auth.GenericAuthMap;
import com.collation.proxy.api.client.ApiException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubs.server.DiscoveryServer;
import stubs.server.ModelClasses;
import stubs.server.ModelStore;
import stubs.server.ModelStore.StoredObject;

/** Answers the credentials from the access entries of the server's store. */
final class DiscoverManager implements DiscoverManagerInterface {

	private final DiscoveryServer server_;

	DiscoverManager(DiscoveryServer server) {
		server_ = server;
	}

	@Override
	public GenericAuthMap getAuth() throws ApiException {
		RemoteSession.check(server_);
		ModelStore store = server_.getStore();
		List<GenericAuth> auths = new ArrayList<GenericAuth>();
		synchronized (store) {
			for (StoredObject o : store.all(ModelClasses.ACCESS_ENTRY)) {
				Object props = o.get("properties");
				auths.add(toAuth((String) o.get("authClassName"), (String) o.get("name"),
						props instanceof Map ? (Map<?, ?>) props : null));
			}
		}
		return new GenericAuthMap(auths.toArray(new GenericAuth[auths.size()]));
	}

	/** A credential of the entry's class (GenericAuth if the library has no such class) with its properties. */
	private static GenericAuth toAuth(String authClassName, String name, Map<?, ?> props) throws ApiException {
		Map<String, Object> properties = new LinkedHashMap<String, Object>();
		if (props != null) {
			for (Map.Entry<?, ?> p : props.entrySet()) {
				properties.put(p.getKey().toString(), p.getValue());
			}
		}
		Class<?> c;
		try {
			c = Class.forName(authClassName, true, GenericAuth.class.getClassLoader());
		} catch (ClassNotFoundException | RuntimeException e) {
			c = GenericAuth.class;
		}
		if (!GenericAuth.class.isAssignableFrom(c)) {
			c = GenericAuth.class;
		}
		try {
			return (GenericAuth) c.getConstructor(String.class, Map.class).newInstance(name, properties);
		} catch (ReflectiveOperationException e) {
			throw new ApiException("Cannot make credential " + name + " of class " + authClassName, e);
		}
	}
}
