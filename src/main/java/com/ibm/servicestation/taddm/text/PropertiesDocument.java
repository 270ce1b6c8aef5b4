package com.ibm.servicestation.taddm.text;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.taddm.Activator;
import com.ibm.servicestation.taddm.Messages;
import com.ibm.servicestation.text.IPropertiesDocument;
import com.ibm.servicestation.text.TextDocumentException;
import com.ibm.servicestation.utils.FileHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.invoke.MethodHandles;
import java.net.URL;
import java.util.Dictionary;
import java.util.Properties;

import org.eclipse.osgi.util.NLS;
import org.osgi.service.component.ComponentContext;

public class PropertiesDocument implements IPropertiesDocument {

	static final String COPYRIGHT = "IBM Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright IBM Corp. 2011, 2022"; //$NON-NLS-1$
	private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	/**
	 * The codepage of the document on disk.
	 */
	private static final String ISO_8859_1 = "ISO-8859-1";//$NON-NLS-1$

	/**
	 * name of the property containing the base path
	 */
	private static final String PATH = "path"; //$NON-NLS-1$

	/**
	 * name of the property containing the path to default property values
	 */
	private static final String DEFAULTS_PATH = "defaultsPath"; //$NON-NLS-1$

	private String path_;
	private String defaultsPath_;
	private boolean alive_;
	private Long serviceId_;
	private Properties props_;
	private Properties defaultProperties_;
	private long loaded_;

	/**
	 * Called by the <code>ComponentContext</code> when this service is activated.
	 * 
	 * @param ctx
	 *            the component context through with the service was activated.
	 */
	protected void activate(ComponentContext ctx) {
		// alive_ and serviceId_ are only used in toString.
		this.alive_ = true;

		@SuppressWarnings("rawtypes")
		Dictionary props = ctx.getProperties();
		this.serviceId_ = (Long) props.get("service.id"); //$NON-NLS-1$

		/* pull the actual behavior specific bits from the configuration */
		this.path_ = (String) props.get(PATH);
		this.defaultsPath_ = (String) props.get(DEFAULTS_PATH);

		/* ensure we have a path configured */
		if (this.path_ == null) {
			// With no path configured, activation still completes; later reads and writes will
			// fail when they use the null path.
			logger.error("Path must be specified!"); //$NON-NLS-1$
		} else {
			/* do variable substitution on the base path if necessary */
			this.path_ = this.path_.replaceAll("\\$COLLATION_HOME", Activator.getTaddmHomeDirPath()); //$NON-NLS-1$
			this.path_ = this.path_.replaceAll("\\$STATE_DIR", Activator.getStateDir().toPortableString()); //$NON-NLS-1$
		}

		if (logger.isDebugEnabled()) {
			logger.debug(NLS.bind(Messages.service_activate, this, props));
		}
	}

	/**
	 * Called by the <code>ComponentContext</code> when this service is deactivated.
	 * 
	 * @param ctx
	 *            the component context through with the service was activated.
	 */
	protected void deactivate(ComponentContext ctx) {
		if (logger.isDebugEnabled()) {
			logger.debug(NLS.bind(Messages.service_deactivate, this));
		}
		this.alive_ = false;
	}

	/**
	 * Return a text version this property document. Don't assume the file only contains ASCII characters.
	 * 
	 * @return the document
	 */
	@Override
	public synchronized String getText() throws TextDocumentException {
		// Carriage returns are dropped while copying, so CRLF line endings on disk come back as
		// bare LF and getText never returns a '\r'.
		StringWriter sw = new StringWriter();
		BufferedReader br = null;
		try {
			/* read the file using the encoding it was written */
			br = new BufferedReader(new InputStreamReader(this.openStream(), ISO_8859_1));

			/* copy the data, but ignore extraneous carriage returns, if present */
			int c;
			while ((c = br.read()) != -1) {
				if (c != '\r') {
					sw.append((char) c);
				}
			}
		} catch (Exception e) {
			throw new TextDocumentException("Error acquiring document", e); //$NON-NLS-1$
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (Exception e) {
				}
			}
		}
		return sw.toString();
	}

	/**
	 * Sets the text of this document. This in turn saves it. Don't assume the file only contains ASCII characters.
	 * 
	 * @param text
	 *            the document
	 */
	@Override
	public synchronized void setText(String text) throws TextDocumentException {
		if (logger.isDebugEnabled()) {
			logger.debug("Updating text: " + this); //$NON-NLS-1$
		}

		// Carriage returns are stripped before validating and writing, so the saved file always
		// has LF-only line endings, matching what getText returns.
		text = text.replaceAll("\\r", ""); //$NON-NLS-1$ //$NON-NLS-2$

		// Validation runs before any file is touched, so text that Properties.load rejects leaves
		// both the original and its backups unchanged.
		this.validate(text);

		File original = new File(this.path_);

		try {

			/* do we have an original to backup? */
			if (original.exists()) {
				File backup = null;
				try {
					backup = FileHelper.createNextBackupFile(original);
				} catch (IOException e) {
					throw new TextDocumentException("Unable to get path to original file", e); //$NON-NLS-1$
				}

				logger.debug("Writing backup file: " + backup); //$NON-NLS-1$
				try {
					// This copies the current original into the new backup file before the
					// original is overwritten below.
					FileHelper.copy(backup, original);
				} catch (Exception e) {
					String msg = "Error writing backup file: " + backup; //$NON-NLS-1$
					logger.debug(msg);
					throw new TextDocumentException(msg, e);
				}
			}

			logger.debug("Rewriting orginal file: " + original); //$NON-NLS-1$

			StringReader source = new StringReader(text);
			try {
				// The file is written as ISO-8859-1, the same encoding getText reads with, so
				// characters in that range survive a round trip.
				FileHelper.copy(original, source, ISO_8859_1);
			} catch (Exception e) {
				String msg = "Error rewriting orginal file: " + original; //$NON-NLS-1$
				logger.debug(msg);
				throw new TextDocumentException(msg, e);
			} finally {
				source.close();
			}

		} finally {
			// Pruning runs in the finally block, so it happens even when the backup or the rewrite
			// fails; the limit is three backups.
			FileHelper.pruneBackupFiles(original, 3);
		}
	}

	/**
	 * Ensures the array of characters for the document is properly formatted properties configuration data.
	 * 
	 * @param text
	 *            the text document
	 * @throws TextDocumentException
	 *             if it's not
	 */
	private void validate(String text) throws TextDocumentException {
		try {
			this.toProperties(text);
		} catch (Exception e) {
			throw new TextDocumentException("Doesn't appear to be properly formatted properties data", e); //$NON-NLS-1$
		}
	}

	/**
	 * Convenience method for converting the text to a properties instance.
	 * 
	 * @param text
	 *            the raw document
	 * @return the properties instance
	 * @throws IOException
	 */
	private Properties toProperties(String text) throws IOException {
		Properties props = new Properties();
		StringReader reader = new StringReader(text);
		try {
			props.load(reader);
		} finally {
			try {
				reader.close();
			} catch (Exception e) {
			}
		}

		return props;
	}

	/**
	 * Open the document for reading.
	 * 
	 * @return an input stream that can be used to read the file.
	 * @throws IOException
	 *             when there's an error finding the file on disk.
	 * @see com.ibm.servicestation.text.ITextDocument#openStream()
	 * 
	 */
	@Override
	public InputStream openStream() throws IOException {
		return new FileInputStream(this.path_);
	}

	/**
	 * Returns a short form description of this properties file source.
	 * 
	 * @return the string
	 */
	@Override
	public String toString() {
		/* @formatter:off */
		return String.format("%s [alive_=%s, serviceId_=%s, path_=%s]", //$NON-NLS-1$
				this.getClass().getSimpleName(),
				this.alive_, 
				this.serviceId_, 
				this.path_);
		/* @formatter:on */
	}

	/**
	 * Returns the value for the given variable or {@code null} if not found.
	 * 
	 * @return the value of the key or {@code null} if not found
	 */
	public String getValue(String key) {
		// Properties are parsed from the file once and then cached; only reload() refreshes them,
		// and setText does not clear this cache.
		if (props_ == null) {
			try {
				props_ = toProperties(getText());
				// This timestamp is what reload() compares with the file's modification time.
				loaded_ = System.currentTimeMillis();
			} catch (Exception e) {
				logger.error("Error reading property " + key + " from " + path_, e);//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				return null;
			}
		}
		// A key missing from the user file falls back to the defaults resource, which is loaded
		// lazily on first need.
		String value = (String) props_.get(key);
		if (value == null) {
			try {
				if (defaultProperties_ == null) {
					// If the defaults resource cannot be read, toProperties(URL) returns null, so
					// the next line throws and the catch below returns null. The field stays null,
					// so the load is tried again on the next lookup.
					defaultProperties_ = toProperties(Activator.getResourceUrl(defaultsPath_));
				}
				value = defaultProperties_.getProperty(key);
			} catch (Exception e) {
				logger.error("Error reading property " + key + " from " + defaultsPath_, e);//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				return null;
			}
		}
		return value;
	}

	@SuppressWarnings("resource")
	private Properties toProperties(URL url) {
		try {
			InputStream is = url.openStream();
			try {
				Properties props = new Properties();
				props.load(is);
				return props;
			} finally {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
			logger.error(NLS.bind(Messages.coll_props_read_error, url), e);
			return null;
		}
	}

	/**
	 * This re-reads the file only when it changed after the last load. loaded_ is not updated
	 * here, so every later call re-reads the file again.
	 */
	public void reload() {
		File userPropFile = new File(path_);
		try {
			// If nothing has been loaded yet, loaded_ is 0 and any existing file counts as newer.
			// lastModified is 0 for a missing file, so a missing file is never re-read.
			if (loaded_ < userPropFile.lastModified()) {
				props_ = toProperties(getText());
			}
		} catch (Exception e) {
			logger.error("Unable to reload the properties file", e);
		}
	}
}
