/*
 * Abstract base for remote command runners. It holds the connection settings, which callers fill
 * through plain setters before calling connect. It declares connect, command execution, file copy
 * and close for subclasses to implement, and exposes the output buffer that runCommand fills.
 */
package com.ibm.servicestation.taddm.sensors.communications;

import java.io.IOException;

public abstract class CommandRunnerBase {
	static final String COPYRIGHT = "Acme Confidential\n" + 
			"Technical Support Appliance Version 2 Release 11 Modification 0\n" + 
			"(C) Copyright Acme Inc. 2011, 2022";

	protected String addressString_ = null;
	/**
	 * Kept as text; subclasses parse and check it when they connect.
	 */
	protected String portString_ = null;
	protected String user_ = null;
	protected String password_ = null;
	protected String sshKeyFile_ = null;
	protected String sshKeyPassphrase_ = null;
	/**
	 * Null until a subclass assigns a buffer, and a subclass may set it back to null to mark a run
	 * whose output is discarded.
	 */
	protected StringBuilder commandOutput_ = null;

	public String getAddressString() {
		return addressString_;
	}

	public String getPortString() {
		return portString_;
	}

	public String getUser() {
		return user_;
	}

	public String getPassword() {
		return password_;
	}

	public String getSshKeyFile() {
		return sshKeyFile_;
	}

	public String getSshKeyPassphrase() {
		return sshKeyPassphrase_;
	}

	public void setAddressString(String addressString) {
		addressString_ = addressString;
	}

	public void setPortString(String portString) {
		portString_ = portString;
	}

	public void setUser(String user) {
		user_ = user;
	}

	public void setPassword(String password) {
		password_ = password;
	}

	public void setSshKeyFile(String sshKeyFile) {
		sshKeyFile_ = sshKeyFile;
	}

	public void setSshKeyPassphrase(String sshKeyPassphrase) {
		sshKeyPassphrase_ = sshKeyPassphrase;
	}

    public abstract void connect() throws IOException;	

	public abstract int runCommand(String command) throws IOException;
	
	public abstract int runCommand(String command, int timeOutSecs) throws IOException;

	public abstract int runCommand(String[] commandArray) throws IOException;
	
	public abstract void copyFileToLocal(String destinationFilePath, String remoteFilePath) throws Exception;
	
	public abstract void copyFileToLocal(String destinationFilePath, String remoteFilePath, int timeout) throws Exception;
	
	public abstract void copyFileToRemote(String localFilePath, String remoteFilePath) throws Exception;
    
	public abstract void close();

	/**
	 * Returns null, not an empty string, when no buffer is held, so callers can tell a discarded
	 * or never-run command from one that printed nothing.
	 */
	public String getCommandOutput() {
		if (commandOutput_ != null) {
			return commandOutput_.toString();
		}
		return null;
	}
	
}
