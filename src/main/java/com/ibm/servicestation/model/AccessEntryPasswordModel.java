package com.ibm.servicestation.model;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the password change times of the access entries and the enabled states of the scope sets,
 * both by name, and persists them as a serialised object to its file (credInfo.ser).
 */
public class AccessEntryPasswordModel implements Serializable {

	/**
	 * Must stay 1L, and fields must stay compatible, for an existing credInfo.ser to load.
	 */
	private static final long serialVersionUID = 1L;

	private final Map<String, Long> passwordChangedTimes = new HashMap<String, Long>();
	private final Map<String, Boolean> scopeSetsEnabled = new HashMap<String, Boolean>();

	/**
	 * Not serialised: after read the file is null and dirty false, so save needs setFile first.
	 */
	private transient File file;
	private transient boolean dirty;

	/** Reads a model from the given file. */
	public static AccessEntryPasswordModel load(File file) throws IOException, ClassNotFoundException {
		try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
			final AccessEntryPasswordModel model = read(in);
			model.setFile(file);
			return model;
		}
	}

	/** Reads a model from the stream, which is left open. */
	public static AccessEntryPasswordModel read(InputStream in) throws IOException, ClassNotFoundException {
		// The ObjectInputStream is not closed, so the caller's stream stays open.
		return (AccessEntryPasswordModel) new ObjectInputStream(in).readObject();
	}

	/** Writes the model to the stream, which is left open. */
	public synchronized void write(OutputStream out) throws IOException {
		// Synchronized so the maps cannot change while being written.
		final ObjectOutputStream oos = new ObjectOutputStream(out);
		oos.writeObject(this);
		// Flushed so everything reaches the caller's stream, which the caller closes.
		oos.flush();
	}

	/** Writes the model to its file. */
	public synchronized void save() throws ModelApiException {
		// The file is truncated on opening, so a failing write can leave it incomplete.
		try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
			write(out);
			// Cleared only after a successful write; on failure the model stays dirty.
			dirty = false;
		} catch (IOException e) {
			throw new ModelApiException(IModelApiConstants.ERROR_GENERAL, "Could not save " + file, e);
		}
	}

	public synchronized void setFile(File file) {
		this.file = file;
	}

	/** True if the model has changes not yet saved. */
	public synchronized boolean isDirty() {
		return dirty;
	}

	public synchronized void addPasswordChangedTime(String name, long time) {
		// Marks the model dirty even when the time is unchanged.
		passwordChangedTimes.put(name, time);
		dirty = true;
	}

	/** Adds the time only if none is kept for the name. */
	public synchronized void addPasswordChangedTimeIfNotExists(String name, Long time) {
		// containsKey counts a name mapped to null as present.
		if (!passwordChangedTimes.containsKey(name)) {
			passwordChangedTimes.put(name, time);
			dirty = true;
		}
	}

	public synchronized void removePasswordChangedTime(String name) {
		// Removing an unknown name leaves the dirty flag alone.
		if (passwordChangedTimes.remove(name) != null) {
			dirty = true;
		}
	}

	/** The password change time for the name, 0 if none is kept. */
	public synchronized long getPasswordLastChanged(String name) {
		final Long time = passwordChangedTimes.get(name);
		// A name mapped to null also gives 0.
		return time == null ? 0 : time.longValue();
	}

	/** A copy of all password change times by access entry name. */
	public synchronized Map<String, Long> getAllCredentalsPasswordChangedTime() {
		return new HashMap<String, Long>(passwordChangedTimes);
	}

	public synchronized void addScopeSetEnabledStatus(String name, boolean enabled) {
		scopeSetsEnabled.put(name, enabled);
		dirty = true;
	}

	/** Adds the state only if none is kept for the name. */
	public synchronized void addScopeSetEnabledStatusIfNotExists(String name, Boolean enabled) {
		if (!scopeSetsEnabled.containsKey(name)) {
			scopeSetsEnabled.put(name, enabled);
			dirty = true;
		}
	}

	public synchronized void removeScopeSetEnabledStatus(String name) {
		if (scopeSetsEnabled.remove(name) != null) {
			dirty = true;
		}
	}

	/** The enabled state of the scope set; a scope set with no kept state is enabled. */
	public synchronized boolean getScopeSetEnabledStatus(String name) {
		final Boolean enabled = scopeSetsEnabled.get(name);
		// A missing or null state counts as enabled; only an explicit false disables.
		return enabled == null || enabled.booleanValue();
	}

	/** A copy of all scope set enabled states by scope set name. */
	public synchronized Map<String, Boolean> getAllScopeSetsEnabledstatus() {
		return new HashMap<String, Boolean>(scopeSetsEnabled);
	}
}
