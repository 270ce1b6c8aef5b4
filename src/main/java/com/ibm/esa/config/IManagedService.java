package com.ibm.esa.config;

import java.util.Dictionary;

import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;

/**
 * A service configured through the OSGi Configuration Admin service.
 */
public interface IManagedService extends ManagedService {

	/** Receives the service's configuration (null when it has none). */
	@Override
	void updated(Dictionary<String, ?> properties) throws ConfigurationException;
}
