package com.ibm.servicestation.taddm.model;

import com.ibm.servicestation.taddm.properties.CollectionPropertiesTest;

import org.junit.Test;

public class TaddmModelApiTest {

	/** No server runs here, so the abort fails and is only logged; the connection is its own. */
	@Test
	public void abortDiscoveryOnThreadWithoutConnection() throws Exception {
		// Properties come from defaults with no file. The test passes when no exception escapes.
		CollectionPropertiesTest.useDefaults("servicestation.session.tmo", "10");
		new TaddmModelApi().abortDiscovery("1");
	}
}
