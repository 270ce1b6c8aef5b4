/*
 * Drives the OSGi console through EquinoxConsole with shell command strings whose session
 * variables persist between run calls. API binds the model API service to $a, which every later
 * command uses. CLEAR empties access entries and scope sets, and DATA adds one scope set and one
 * access entry. The tests check that backup lists its archive entries and that restore brings the
 * data back, or rolls back when a step fails. The last test covers log download and the editing of
 * a properties document with its backup copies.
 */
package com.ibm.servicestation.taddm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

/**
 * Backup and restore through the registered providers, log download and properties documents, as the
 * appliance does them (the host stand-in's console commands).
 */
public class BackupIT {

	/**
	 * Must run first in each console, since DATA, CLEAR and the checks all call methods on $a.
	 */
	private static final String API = "a = $.context getService ($.context getServiceReference "
			+ "com.ibm.servicestation.model.IModelApiProvider) ; echo ok";

	/**
	 * Creates scope set bset and access entry bcred; the tests later look for both names after a
	 * restore.
	 */
	private static final String DATA = "s = $a addScopeSet bset ; e = bean com.ibm.servicestation.model.AccessEntry ; "
			+ "$e setName bcred ; $e setAuthClassName com.collation.platform.security.auth.HostAuth ; "
			+ "$e setProperty username root ; $e setProperty password pw ; $a addAccessEntry $e ; echo ok";

	/**
	 * Gives each test a known empty starting state and is also used to wipe the data between
	 * backup and restore.
	 */
	private static final String CLEAR = "each ($a getAccessEntries) { $a deleteAccessEntry $it } ; "
			+ "each ($a getScopeSets false) { $a deleteScopeSet $it } ; echo ok";

	/** A copy of the zip without the named entry. */
	private static File without(File zip, String name) throws Exception {
		File copy = File.createTempFile("backup", ".zip");
		try (ZipFile in = new ZipFile(zip); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(copy))) {
			for (Enumeration<? extends ZipEntry> e = in.entries(); e.hasMoreElements();) {
				ZipEntry entry = e.nextElement();
				// endsWith matches at any depth, so "credentials.bin" also drops
				// "x/credentials.bin"; kept entries are copied by name and content only.
				if (!entry.getName().endsWith(name)) {
					out.putNextEntry(new ZipEntry(entry.getName()));
					in.getInputStream(entry).transferTo(out);
				}
			}
		}
		return copy;
	}

	@Test
	public void backupThenRestore() throws Exception {
		File zip = File.createTempFile("backup", ".zip");
		try (EquinoxConsole c = new EquinoxConsole()) {
			c.run(API);
			c.run(CLEAR);
			c.run(DATA);
			// The console output is expected to name each archive entry checked below.
			String backup = c.run("backup " + zip);
			for (String entry : new String[] { "credentials.bin", "datamover.xml", "backup/discCreds/credInfo.ser",
					"licenseKey.properties", "backup/taddm/anchors.txt" }) {
				assertTrue(backup, backup.contains(entry));
			}
			c.run(CLEAR);
			// Confirms the wipe, so the following check proves that restore recreated bcred.
			assertFalse(c.run("$a getAccessEntries").contains("bcred"));
			String restore = c.run("restore " + zip);
			assertFalse(restore, restore.contains("rolled back"));
			assertTrue(c.run("$a getAccessEntries").contains("name=bcred"));
			assertTrue(c.run("$a getJsonScopeSetList").contains("\"name\":\"bset\""));

			// a zip without the credentials leaves them as they are
			File noCredentials = without(zip, "credentials.bin");
			c.run("restore " + noCredentials);
			assertTrue(c.run("$a getAccessEntries").contains("name=bcred"));
		}
	}

	@Test
	public void failedStepsStopBackupAndRestore() throws Exception {
		File zip = File.createTempFile("backup", ".zip");
		// A directory created at this path keeps the credential dump file from being written.
		File dump = new File("/home/taddmusr/credentials.bin");
		File dbtools = new File("/home/taddmusr/dbtools");
		File kept = new File("/home/taddmusr/dbtools.kept");
		try (EquinoxConsole c = new EquinoxConsole()) {
			c.run(API);
			c.run(CLEAR);
			c.run(DATA);
			c.run("backup " + zip);
			// the credentials can't be dumped: the backup fails
			assertTrue(dump.mkdir());
			// The absent provider line shows the backup stopped before reaching it.
			assertFalse(c.run("backup " + File.createTempFile("backup", ".zip")).contains("recorded AuthConfigProvider"));
			// the live data can't be saved before it is cleared: the restore stops and leaves it as it is
			assertTrue((!dbtools.exists() || dbtools.renameTo(kept)) && dbtools.createNewFile());
			assertTrue(c.run("restore " + zip).contains("rolled back DatamoverProvider"));
			assertTrue(c.run("$a getAccessEntries").contains("name=bcred"));
		} finally {
			// Runs even when an assertion fails; renameTo simply returns false if nothing was
			// moved aside.
			dump.delete();
			dbtools.delete();
			kept.renameTo(dbtools);
		}
	}

	@Test
	public void logDownloadAndPropertiesDocument() throws Exception {
		File zip = File.createTempFile("logs", ".zip");
		File backups = new File("/opt/ibm/servicestation/workspace/.metadata/.plugins/com.ibm.servicestation.taddm/etc");
		try (EquinoxConsole c = new EquinoxConsole()) {
			c.run(API);
			c.run("s = $a addScopeSet lset ; e = bean com.ibm.servicestation.model.IpAddressScope ; "
					+ "$e setName l1 ; $e setIpAddress 10.0.0.1 ; $a addScopeElement ($s getPid) $e [] ; echo ok");
			// Trimmed because the run id becomes part of the expected sensor log path.
			String runId = c.run("d = $a startDiscovery logrun [$s] \"Level 1 Discovery\" ; $d getRunId").trim();
			// Waits for the newest run to finish so its sensor logs exist before the download.
			DiscoveryIT.waitFinished(c, "($a getDiscoveryRuns $null $null) get 0");
			String logs = c.run("download " + zip);
			assertTrue(logs, logs.contains("logs/taddm/collection.properties"));
			// a finished run's sensor logs, then none of them in the next download
			assertTrue(runId + logs, logs.contains("logs/taddm/sensors/" + runId + "/PingSensor-10.0.0.1.log"));
			// A second download into the same zip must not contain that run's sensor logs again.
			assertFalse(c.run("download " + zip).contains("sensors/" + runId));

			String original = c.run("doctext collection.properties");
			// A value with a malformed Unicode escape is expected to be refused with
			// TextDocumentException.
			assertTrue(c.run("docset collection.properties \"bad\\\\u00zz\"").contains("TextDocumentException"));
			for (int i = 1; i <= 4; i++) {
				// Four saves with values 801 to 804, each with its own comment line.
				c.run("docset collection.properties \"# edited " + i + "\" com.ibm.servicestation.scopeSetLimit=80" + i);
			}
			assertTrue(c.run("doctext collection.properties").contains("scopeSetLimit=804"));
			assertEquals("804", c.run("$a getScopeSetLimit").trim());
			int bak = 0;
			for (String f : backups.list()) {
				bak += f.startsWith("collection.properties.bak.") ? 1 : 0;
			}
			// Counts every collection.properties.bak.* file in the directory, and expects exactly
			// three.
			assertEquals(3, bak);
			// Writes back the text read before the edits, with a single trailing newline, so later
			// runs start from it.
			Files.writeString(new File(backups, "collection.properties").toPath(), original.trim() + "\n");
		}
	}
}
