/*
 * Takes a one-time snapshot of the server's component states. It runs control status as taddmusr,
 * waits for it, and parses each "name: state" line into a map keyed by component name. A snapshot
 * is not changed after create; callers read the exit code, the sorted component names and each
 * lowercased state.
 */
package com.ibm.servicestation.taddm.utils;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.model.IModelApiConstants;
import com.ibm.servicestation.taddm.Activator;
import com.ibm.servicestation.taddm.ITaddmConstants;
import com.ibm.servicestation.utils.NativeCommand;

import java.io.File;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ControlStatus implements IModelApiConstants, ITaddmConstants {

	static final String COPYRIGHT = "IBM Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright IBM Corp. 2011, 2022"; //$NON-NLS-1$
	private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	/**
	 * Maps the trimmed component name to its trimmed, lowercased state; it is filled only by
	 * create.
	 */
	private final Map<String, String> status_;
	private int rc_;

	public static final String DB = "DbInit"; //$NON-NLS-1$
	public static final String DISCOVER = "Discover"; //$NON-NLS-1$
	public static final String DISCO_ADMIN = "DiscoverAdmin"; //$NON-NLS-1$
	public static final String EVENTS = "EventsCore"; //$NON-NLS-1$
	public static final String LIBERTY = "Liberty"; //$NON-NLS-1$
	public static final String PROXY = "Proxy"; //$NON-NLS-1$
	public static final String TOPOLOGY = "Topology"; //$NON-NLS-1$
	private static final String TADDM = "TADDM"; //$NON-NLS-1$

	private static final String RUNNING = "running"; //$NON-NLS-1$
	public static final String STARTING = "starting"; //$NON-NLS-1$
	public static final String STARTED = "started"; //$NON-NLS-1$
	public static final String FAILED = "failed"; //$NON-NLS-1$
	private static final String SPLIT = "\\:"; //$NON-NLS-1$

	public static ControlStatus create() throws IOException, InterruptedException {
		Map<String, String> status = new HashMap<>();
		// Resolving the canonical path of the bin directory can throw IOException before any
		// command runs.
		String cmd = "sudo -u taddmusr " + Activator.getTaddmBinDir().getCanonicalPath() + File.separator //$NON-NLS-1$
				+ "control status"; //$NON-NLS-1$

		NativeCommand nativeCommand = new NativeCommand();
		int exitCode = nativeCommand.execWait(cmd);
		if (logger.isTraceEnabled()) {
			logger.trace("exit code = " + exitCode); //$NON-NLS-1$
		}

		String commandOutput = nativeCommand.getCommandOutput();
		if (logger.isTraceEnabled()) {
			logger.trace("status = " + commandOutput); //$NON-NLS-1$
		}

		String[] lines = commandOutput.split("\n"); //$NON-NLS-1$
		for (String line : lines) {
			// A line is kept only when splitting on ':' gives exactly two parts, and the TADDM
			// summary line is dropped. For example, "Discover: Started" stores Discover as
			// started, while a line with no colon or a second colon is ignored. A repeated name
			// keeps the last state.
			String[] ar = line.split(SPLIT);
			if (ar.length == 2) {
				String cn = ar[0].trim();
				if (!TADDM.equals(cn)) {
					String cs = ar[1].trim().toLowerCase();
					status.put(cn, cs);
				}
			}
		}
		return new ControlStatus(exitCode, status);
	}

	private ControlStatus(int rc, Map<String, String> status) {
		this.rc_ = rc;
		this.status_ = status;
	}

	public List<String> getComponentNames() {
		// Returns a new sorted copy of the names, so changing the list leaves the snapshot
		// unchanged.
		List<String> names = new ArrayList<>(this.status_.keySet());
		Collections.sort(names);
		return names;
	}

	public int getReturnCode() {
		return this.rc_;
	}

	public String getStatus(String componentName) {
		// Returns null for a name that did not appear in the output; lookups match the trimmed
		// name exactly, including case.
		return this.status_.get(componentName);
	}
}
