package com.ibm.servicestation.audit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One entry of the audit trail: a severity (an IStatus code), a message key with
 * its arguments, and optional child records giving details.
 */
public class AuditLogRecord {

	private final int severity_;
	private final String key_;
	private final Object[] args_;
	private final List<AuditLogRecord> children_ = new ArrayList<AuditLogRecord>();

	public AuditLogRecord(int severity, String key, Object... args) {
		severity_ = severity;
		key_ = key;
		// Null becomes no arguments. The array is copied, so later changes to the caller's array
		// do not change the record.
		args_ = args == null ? new Object[0] : args.clone();
	}

	/** Adds a record giving details of this one. */
	public void addChild(AuditLogRecord child) {
		children_.add(child);
	}

	int getSeverity() {
		return severity_;
	}

	String getKey() {
		return key_;
	}

	Object[] getArgs() {
		return args_;
	}

	List<AuditLogRecord> getChildren() {
		// Read-only view; children are added only through addChild.
		return Collections.unmodifiableList(children_);
	}
}
