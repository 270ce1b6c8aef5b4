package com.ibm.servicestation.discovery;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.model.ScopeSet;
import com.ibm.servicestation.taddm.sensors.common.ScopeSetSshKeyManager.KeyType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Manages the SSH keys of the scope sets: one directory per scope set under
 * /home/taddmusr/.ssh/scopesets, owned by taddmusr. The key backup is a tar
 * archive whose entries are relative to /home/taddmusr/.ssh (scopesets/NAME/KEY).
 * Key look-up and key type detection are handed on to
 * {@link com.ibm.servicestation.taddm.sensors.common.ScopeSetSshKeyManager}.
 */
public final class ScopeSetSshKeyManager {

	private static final Log logger = Log.getLog(ScopeSetSshKeyManager.class);

	private static final String KEY_OWNER = "taddmusr";

	private static final File SSH_KEY_DIR = new File("/home/taddmusr/.ssh");

	private static final File SCOPESET_BASE_DIR = new File(SSH_KEY_DIR, "scopesets");

	/** The archive (tar) of the scope set SSH keys to restore from. */
	public static final File BACKUP_FILE = new File("/home/taddmusr/sshkeys.tar");

	private ScopeSetSshKeyManager() {
	}

	/**
	 * Returns the private key of the scope set, or null if the scope set has no key of its own.
	 */
	public static File getScopeSetPrivateKey(ScopeSet scopeSet) {
		return com.ibm.servicestation.taddm.sensors.common.ScopeSetSshKeyManager.getScopeSetPrivateKey(scopeSet.getName());
	}

	/**
	 * Stores the private key (and the public key, when not empty) as the scope set's SSH key,
	 * replacing any key the scope set had.
	 */
	public static synchronized void saveScopeSetSshKey(ScopeSet scopeSet, String privateKey, String publicKey)
			throws IOException {
		if (privateKey == null || privateKey.trim().isEmpty()) {
			throw new IOException("No private key given for scope set " + scopeSet.getName());
		}
		KeyType type = keyTypeOf(privateKey);
		if (type == null) {
			throw new IOException("Unrecognised private key type for scope set " + scopeSet.getName());
		}
		File dir = new File(SCOPESET_BASE_DIR, scopeSet.getName());
		File keyFile = new File(dir, type.getPrivateKeySymLink().getName());

		runAsKeyOwner(null, "rm", "-rf", "--", dir.getPath());
		runAsKeyOwner(null, "mkdir", "-p", "--", dir.getPath());
		writeAsKeyOwner(keyFile, privateKey);
		if (publicKey != null && !publicKey.trim().isEmpty()) {
			writeAsKeyOwner(new File(dir, type.getPublicKeySymLink().getName()), publicKey);
		}
		logger.debug("SSH key of scope set \"" + scopeSet.getName() + "\" saved (" + keyFile + ").");
	}

	/** Removes the SSH keys of all scope sets; a failure is logged. */
	public static synchronized void removeKeys() {
		try {
			runAsKeyOwner(null, "rm", "-rf", "--", SCOPESET_BASE_DIR.getPath());
			logger.debug("Scope set SSH keys removed.");
		} catch (IOException e) {
			logger.error("Unable to remove the scope set SSH keys.", e);
		}
	}

	/**
	 * Removes the SSH keys of all scope sets and, if fromBackup is true, puts back the keys
	 * held in {@link #BACKUP_FILE}.
	 */
	public static synchronized void restore(boolean fromBackup) throws IOException {
		removeKeys();
		if (fromBackup) {
			runAsKeyOwner(null, "tar", "-xf", BACKUP_FILE.getPath(), "-C", SSH_KEY_DIR.getPath());
			logger.debug("Scope set SSH keys restored from " + BACKUP_FILE + ".");
		}
	}

	/** Detects the key type from the key text. */
	private static KeyType keyTypeOf(String privateKey) throws IOException {
		Path tmp = Files.createTempFile("sshkey", ".tmp");
		try {
			Files.write(tmp, privateKey.getBytes(StandardCharsets.US_ASCII));
			return com.ibm.servicestation.taddm.sensors.common.ScopeSetSshKeyManager.getPrivateKeyType(tmp.toFile());
		} finally {
			Files.deleteIfExists(tmp);
		}
	}

	/** Writes text to a file owned by the key owner, readable by it only. */
	private static void writeAsKeyOwner(File file, String text) throws IOException {
		if (!text.endsWith("\n")) {
			text = text + "\n";
		}
		runAsKeyOwner(text, "sh", "-c", "umask 077 && cat > \"$1\"", "sh", file.getPath());
	}

	/** Runs a command as the key owner, feeding it the given input; fails unless it exits with 0. */
	private static void runAsKeyOwner(String input, String... command) throws IOException {
		List<String> cmd = new ArrayList<String>(Arrays.asList("sudo", "-u", KEY_OWNER));
		cmd.addAll(Arrays.asList(command));
		ProcessBuilder pb = new ProcessBuilder(cmd);
		pb.redirectErrorStream(true);
		if (input == null) {
			pb.redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")));
		}
		Process p = pb.start();
		if (input != null) {
			try (OutputStream os = p.getOutputStream()) {
				os.write(input.getBytes(StandardCharsets.US_ASCII));
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream is = p.getInputStream()) {
			is.transferTo(out);
		}
		int rc;
		try {
			rc = p.waitFor();
		} catch (InterruptedException e) {
			p.destroy();
			Thread.currentThread().interrupt();
			throw new IOException("Interrupted while running " + command[0], e);
		}
		if (rc != 0) {
			throw new IOException(command[0] + " failed (RC: " + rc + "): " + out.toString(StandardCharsets.UTF_8).trim());
		}
	}
}
