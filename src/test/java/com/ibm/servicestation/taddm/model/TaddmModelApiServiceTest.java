/*
 * Checks that updated() masks the password when it logs the new properties, by capturing each
 * message of the service's logger at FINE. alive_ is set to true by reflection before the call.
 */
package com.ibm.servicestation.taddm.model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.servicestation.utils.SimpleDictionary;

import java.lang.reflect.Field;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

public class TaddmModelApiServiceTest {

	@Test
	public void updateLogsPasswordMasked() throws Exception {
		StringBuilder log = new StringBuilder();
		Logger logger = Logger.getLogger(TaddmModelApiService.class.getName());
		Handler handler = new Handler() {
			public void publish(LogRecord r) { log.append(r.getMessage()); }
			public void flush() { }
			public void close() { }
		};
		// FINE lets debug messages reach the handler; the finally block removes the handler and
		// resets the level so later tests keep their own logging.
		logger.setLevel(Level.FINE);
		logger.addHandler(handler);
		try {
			TaddmModelApiService service = new TaddmModelApiService();
			Field alive = TaddmModelApiService.class.getDeclaredField("alive_");
			alive.setAccessible(true);
			alive.setBoolean(service, true);
			SimpleDictionary props = new SimpleDictionary(null);
			props.put("source.password", "pw1");
			service.updated(props);
		} finally {
			logger.removeHandler(handler);
			logger.setLevel(null);
		}
		// The raw message text must show the key with xxx and must not contain the plain value
		// anywhere.
		assertTrue(log.toString(), log.toString().contains("source.password=xxx"));
		assertFalse(log.toString(), log.toString().contains("pw1"));
	}
}
