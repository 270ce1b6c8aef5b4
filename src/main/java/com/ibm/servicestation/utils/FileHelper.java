package com.ibm.servicestation.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * File utilities. The methods named "UsingRoot", and chmod and the owner changes, run the
 * operating system commands through sudo, because their files belong to other users.
 */
public class FileHelper {

	/** Suffix of the backup copies: the file name, ".bak." and a number. */
	private static final String BACKUP_SUFFIX = ".bak.";

	private FileHelper() {
	}

	/**
	 * Prepends sudo and returns the exit code of the command.
	 */
	private static int sudo(String... command) {
		String[] cmd = new String[command.length + 1];
		cmd[0] = "sudo";
		System.arraycopy(command, 0, cmd, 1, command.length);
		return new NativeCommand().exec(cmd);
	}

	/** Sets the permissions of a file (octal mode such as "755"); returns the exit code of chmod. */
	public static int chmod(File file, String mode) {
		return chmod(file.getPath(), mode);
	}

	/** Sets the permissions of a file (octal mode such as "755"); returns the exit code of chmod. */
	public static int chmod(String path, String mode) {
		return sudo("chmod", mode, path);
	}

	/** Changes the owner and group of a file; returns true on success. */
	public static boolean changeOwner(String path, String user, String group) {
		// chown reads user:group as the new owner and group.
		return sudo("chown", user + ":" + group, path) == 0;
	}

	/** Changes the owner and group of a directory and all it holds; returns true on success. */
	public static boolean changeOwnerDirectory(String path, String user, String group) {
		return sudo("chown", "-R", user + ":" + group, path) == 0;
	}

	/** Tells whether a file exists, looking as root. */
	public static boolean existsUsingRoot(String path) {
		return sudo("test", "-e", path) == 0;
	}

	/** Creates a directory (and missing parents) as root and gives it to user and group; returns true on success. */
	public static boolean mkdirUsingRoot(String path, String user, String group) {
		// The owner is changed only when mkdir succeeded, and only on the last directory, not on
		// the parents that -p created.
		return sudo("mkdir", "-p", path) == 0 && changeOwner(path, user, group);
	}

	/** Removes a file as root; returns true on success. */
	public static boolean removeUsingRoot(String path) {
		return removeUsingRoot(path, false);
	}

	/** Removes a file as root; with force a missing file is no error. Returns true on success. */
	public static boolean removeUsingRoot(String path, boolean force) {
		return (force ? sudo("rm", "-f", path) : sudo("rm", path)) == 0;
	}

	/** Moves source to destination as root; returns true on success. */
	public static boolean moveUsingRoot(String destination, String source) {
		// Destination comes first in the parameters but last in the mv arguments; -f overwrites
		// without asking.
		return sudo("mv", "-f", source, destination) == 0;
	}

	/** Copies source to destination as root. */
	public static void copyUsingRoot(String destination, String source) throws IOException {
		NativeCommand nativeCommand = new NativeCommand();
		// The command output is kept so the exception can explain the failure.
		int rc = nativeCommand.exec(new String[] { "sudo", "cp", "-f", source, destination });
		if (rc != 0) {
			throw new IOException("Copying " + source + " to " + destination + " failed (RC = " + rc + "): "
					+ nativeCommand.getCommandOutput());
		}
	}

	/** Copies source to destination as root and gives the copy to user and group. */
	public static void copyUsingRoot(String destination, String source, String user, String group)
			throws IOException {
		copyUsingRoot(destination, source);
		// When the owner change fails, the copy stays in place.
		if (!changeOwner(destination, user, group)) {
			throw new IOException("Changing the owner of " + destination + " to " + user + ":" + group + " failed");
		}
	}

	/** Copies a file over another. */
	public static void copy(File destination, File source) throws IOException {
		Files.copy(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** Writes the text of a reader into a file in the given charset. */
	public static void copy(File destination, Reader source, String charset) throws IOException {
		// The writer is closed here, but the reader is left open for the caller.
		try (Writer out = new OutputStreamWriter(Files.newOutputStream(destination.toPath()), charset)) {
			source.transferTo(out);
		}
	}

	/** Writes the content of a URL into a file. */
	public static void copy(File destination, URL source) throws IOException {
		if (source == null) {
			throw new IOException("No source for " + destination);
		}
		try (InputStream in = source.openStream()) {
			copy(destination, in);
		}
	}

	/** Writes the rest of a stream into a file; the stream stays open. */
	public static void copy(File destination, InputStream source) throws IOException {
		// An existing destination file is replaced.
		Files.copy(source, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** Writes the content of a file to a stream; the stream stays open. */
	public static void copy(OutputStream destination, File source) throws IOException {
		Files.copy(source.toPath(), destination);
	}

	/** Writes the text of a file (default charset) to a writer; the writer stays open. */
	public static void copy(Writer destination, File source) throws IOException {
		try (Reader in = Files.newBufferedReader(source.toPath(), Charset.defaultCharset())) {
			in.transferTo(destination);
		}
	}

	/** Removes a file, or a directory with all it holds; returns true when it is gone. */
	public static boolean remove(File file) {
		// A symbolic link to a directory is deleted as a link; what it points to is left alone.
		File[] children = file.isDirectory() && !Files.isSymbolicLink(file.toPath()) ? file.listFiles() : null;
		if (children != null) {
			for (File child : children) {
				// Results for the children are not checked; the final check tells whether the
				// whole tree is gone.
				remove(child);
			}
		}
		// A file that is already missing counts as removed.
		return file.delete() || !file.exists();
	}

	/** Returns the next free backup file of a file: its path, ".bak." and one more than the highest number in use. */
	public static File createNextBackupFile(File original) throws IOException {
		// Canonical, so that a bare file name still has a parent directory to list and every
		// spelling of the path finds the same backups.
		File canonical = original.getCanonicalFile();
		int next = 1;
		for (Backup backup : listBackups(canonical)) {
			// For example, app.conf.bak.3 and app.conf.bak.7 give app.conf.bak.8, and with no
			// backups the result is .bak.1. Gaps are not filled.
			next = Math.max(next, backup.number_ + 1);
		}
		return new File(canonical.getPath() + BACKUP_SUFFIX + next);
	}

	/** Deletes the backup files of a file except the newest (highest numbered) keep ones. */
	public static void pruneBackupFiles(File original, int keep) {
		List<Backup> backups;
		try {
			backups = listBackups(original.getCanonicalFile());
		} catch (IOException e) {
			// Without a canonical path, nothing is pruned.
			return;
		}
		// Highest number first, so the first keep entries are the newest. With keep 2 and backups
		// 1 to 5, backups 3, 2 and 1 are deleted; keep 0 deletes them all.
		backups.sort((a, b) -> Integer.compare(b.number_, a.number_));
		for (int i = keep; i < backups.size(); i++) {
			// Failed deletions are ignored.
			backups.get(i).file_.delete();
		}
	}

	private static List<Backup> listBackups(File original) {
		List<Backup> result = new ArrayList<>();
		File dir = original.getParentFile();
		// A missing or unreadable directory yields no backups.
		File[] files = dir == null ? null : dir.listFiles();
		if (files != null) {
			// The name is quoted so its dots match literally. At most nine digits keep parseInt
			// below the int limit, up to 999,999,999.
			Pattern pattern = Pattern.compile(Pattern.quote(original.getName() + BACKUP_SUFFIX) + "(\\d{1,9})");
			for (File file : files) {
				Matcher m = pattern.matcher(file.getName());
				if (m.matches()) {
					result.add(new Backup(file, Integer.parseInt(m.group(1))));
				}
			}
		}
		return result;
	}

	/** A backup file and its number. */
	private static class Backup {
		final File file_;
		final int number_;

		Backup(File file, int number) {
			file_ = file;
			number_ = number;
		}
	}
}
