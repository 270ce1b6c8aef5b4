package com.ibm.servicestation.utils;

/**
 * Grants users access to files through POSIX access control lists (the setfacl command, run as
 * root through sudo).
 */
public class FileAccessControlList {

	private FileAccessControlList() {
	}

	/** Adds the ACL entry user:permissions (such as "r", "rw", "rwx") to a file; returns true on success. */
	public static boolean set(String path, String user, String permissions) {
		// -m adds or modifies this one entry and keeps the others. The result is true only when
		// sudo setfacl exits with 0.
		return new NativeCommand().exec(new String[] { "sudo", "setfacl", "-m", "u:" + user + ":" + permissions, path }) == 0;
	}

	/** Adds the ACL entry user:permissions to a directory and everything below it; returns true on success. */
	public static boolean setRecursive(String path, String user, String permissions) {
		// -R applies the same entry to every file and directory below the path.
		return new NativeCommand().exec(new String[] { "sudo", "setfacl", "-R", "-m", "u:" + user + ":" + permissions, path }) == 0;
	}
}
