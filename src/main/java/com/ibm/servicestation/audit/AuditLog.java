package com.ibm.servicestation.audit;

import com.ibm.servicestation.jobs.AbstractJob;
import com.ibm.servicestation.logging.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.Job;

/**
 * The appliance's audit trail: each record is appended as lines to the audit log
 * file in the workspace metadata. When written from an appliance job, the line
 * names the job's initiator and owning service.
 */
public final class AuditLog {

	private static final Log logger = Log.getLog(AuditLog.class);

	/** The audit log file. */
	static final File AUDIT_FILE = new File("/opt/ibm/servicestation/workspace/.metadata/audit.log");

	private static final AuditLog INSTANCE = new AuditLog();

	private AuditLog() {
	}

	/** Returns the audit log. */
	public static AuditLog instance() {
		return INSTANCE;
	}

	/** Records an entry with the given severity (an IStatus code), message key and arguments. */
	public void log(int severity, String key, Object... args) {
		log(new AuditLogRecord(severity, key, args));
	}

	/** Records the given entry and its children. */
	public synchronized void log(AuditLogRecord rec) {
		StringBuilder text = new StringBuilder();
		// Timestamp and origin are taken once, so a record and all its children share one prefix.
		// The origin comes from the calling thread's current job, so it must be read on that
		// thread.
		String prefix = OffsetDateTime.now().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME) + origin();
		append(text, prefix, rec, 0);
		File dir = AUDIT_FILE.getParentFile();
		// If the directory cannot be created, the entry is dropped and only logged; the caller
		// sees no error.
		if (!dir.isDirectory() && !dir.mkdirs()) {
			logger.error("Unable to create the audit log directory " + dir);
			return;
		}
		// The file is opened in append mode for each record and closed at once. The method is
		// synchronized so records written from several threads of this JVM do not interleave.
		try (Writer w = new OutputStreamWriter(new FileOutputStream(AUDIT_FILE, true), StandardCharsets.UTF_8)) {
			w.write(text.toString());
		} catch (IOException e) {
			logger.error("Unable to write the audit log " + AUDIT_FILE, e);
		}
	}

	/** Names the initiator and owning service of the current appliance job, if any. */
	private static String origin() {
		// currentJob is null outside any job. Jobs that are not an AbstractJob also give an empty
		// origin.
		Job job = Job.getJobManager().currentJob();
		StringBuilder origin = new StringBuilder();
		if (job instanceof AbstractJob) {
			AbstractJob aj = (AbstractJob) job;
			if (aj.getInitiator() != null) {
				origin.append(" user=").append(aj.getInitiator());
			}
			if (aj.getJobPid() != null) {
				origin.append(" pid=").append(aj.getJobPid());
			}
		}
		return origin.toString();
	}

	private static void append(StringBuilder text, String prefix, AuditLogRecord rec, int depth) {
		text.append(prefix).append(' ').append(severityName(rec.getSeverity())).append(' ');
		// Each nesting level adds two spaces before the key, e.g. a grandchild record gets four.
		for (int i = 0; i < depth; i++) {
			text.append("  ");
		}
		text.append(rec.getKey());
		Object[] args = rec.getArgs();
		if (args.length > 0) {
			text.append(" [");
			for (int i = 0; i < args.length; i++) {
				if (i > 0) {
					text.append(", ");
				}
				text.append(args[i]);
			}
			text.append(']');
		}
		text.append(System.lineSeparator());
		for (AuditLogRecord child : rec.getChildren()) {
			append(text, prefix, child, depth + 1);
		}
	}

	private static String severityName(int severity) {
		switch (severity) {
		case IStatus.OK:
			return "OK";
		case IStatus.INFO:
			return "INFO";
		case IStatus.WARNING:
			return "WARNING";
		case IStatus.ERROR:
			return "ERROR";
		case IStatus.CANCEL:
			return "CANCEL";
		default:
			// Codes outside the IStatus constants are written as their number.
			return String.valueOf(severity);
		}
	}
}
