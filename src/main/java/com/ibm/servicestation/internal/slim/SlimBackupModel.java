package com.ibm.servicestation.internal.slim;

import com.ibm.servicestation.slim.SlimDevice;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The SLIM devices saved in a backup (backup/slimadmin/backup.ser), as a serialised object.
 */
public class SlimBackupModel implements Serializable {

	/**
	 * Must stay 1L, and fields must stay compatible, for existing backup files to deserialise.
	 */
	private static final long serialVersionUID = 1L;

	private final List<SlimDevice> devices = new ArrayList<SlimDevice>();

	/** Reads a model from the stream, which is left open. */
	public static SlimBackupModel read(InputStream in) throws IOException, ClassNotFoundException {
		// The ObjectInputStream is not closed, so the caller's stream stays open. A stream holding
		// another class makes the cast throw ClassCastException.
		return (SlimBackupModel) new ObjectInputStream(in).readObject();
	}

	/** The live list of devices. */
	public List<SlimDevice> getDevices() {
		return devices;
	}
}
