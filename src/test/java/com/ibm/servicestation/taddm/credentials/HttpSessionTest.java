/*
 * Installs a URL handler for a fake protocol so HttpSession can be tested without a network. A URL
 * without a port gets a temporary redirect, and one with a port gets its own URL back as the page
 * body. The test then checks that the redirect is followed to the Location header's port and path.
 */
package com.ibm.servicestation.taddm.credentials;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import org.junit.BeforeClass;
import org.junit.Test;

public class HttpSessionTest {

	/** Protocol "fake": a URL without a port is redirected to port 8443, path /next; others answer their URL. */
	@BeforeClass
	public static void fakeProtocol() {
		// The factory can be set only once per JVM, hence the class-level setup; returning null
		// for other protocols leaves them to the default handlers.
		URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("fake") ? null : new URLStreamHandler() {
			@Override
			protected URLConnection openConnection(URL u) {
				return new HttpURLConnection(u) {
					@Override
					public int getResponseCode() {
						// Every Location header names port 8443, so the redirected request has a
						// port and gets 200.
						return u.getPort() < 0 ? HTTP_MOVED_TEMP : HTTP_OK;
					}

					@Override
					public String getHeaderField(String name) {
						return "fake://127.0.0.1:8443/next";
					}

					@Override
					public InputStream getInputStream() {
						return new ByteArrayInputStream(u.toString().getBytes());
					}

					@Override
					public void connect() {
					}

					@Override
					public void disconnect() {
					}

					@Override
					public boolean usingProxy() {
						return false;
					}
				};
			}
		});
	}

	@Test
	public void redirectKeepsPortAndPath() {
		assertEquals("fake://127.0.0.1:8443/next", new HttpSession("127.0.0.1", "fake").getPageContent());
	}
}
