/*
 * Abstract base for collation requests that act on one item named by a PID string, kept in a
 * protected field that subclasses read directly or through the accessors.
 */
package com.ibm.servicestation.taddm.requests;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.taddm.TaddmConnection;

import java.lang.invoke.MethodHandles;

public abstract class ScopesRequest extends CollationRequest {
    static final String COPYRIGHT = "Acme Confidential\n" + //$NON-NLS-1$
    "Technical Support Appliance Version 2 Release 11 Modification 0\n" + //$NON-NLS-1$
    "(C) Copyright Acme Corp. 2011, 2022";
    
	private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	/**
	 * PID of item to operate on.
	 */
	protected String pid_;

	/**
	 * The PID stays null until setPid is called.
	 */
	public ScopesRequest(TaddmConnection connection) {
		super(connection);
	}

	public String getPid() {
		return pid_;
	}

	public void setPid(String pid) {
		pid_ = pid;
	}
}
