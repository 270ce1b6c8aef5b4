package com.ibm.servicestation.taddm.credentials;

import static org.junit.Assert.assertNull;

import java.lang.reflect.Method;

import org.junit.Test;

public class HttpConnectionTest {

	/** The TS3100 login page that the home page names does not answer: no known device. */
	@Test
	public void subPageNotAnswered() throws Exception {
		// The empty target is the home page, which points at login.ssi by script. Every other page
		// gives null, as a page that does not answer.
		HttpSession session = new HttpSession("127.0.0.1", "http") {
			@Override
			public String getPageContent(String urlTarget) {
				return urlTarget.isEmpty() ? "<script>location='login.ssi'</script>" : null;
			}
		};
		Method query = HttpConnection.class.getDeclaredMethod("queryWebService", String.class, HttpSession.class);
		query.setAccessible(true);
		// Null means no device was identified.
		assertNull(query.invoke(null, "127.0.0.1", session));
	}
}
