/*
 * Implements the model-API and backup service for a discovery server by running each remote
 * operation as a request object over a per-thread TaddmConnection. Remote methods keep one order:
 * openConnection binds this api to the thread, getConnection lazily builds a connection from the
 * host, port, userid and password taken in setProperties, the request runs, and closeConnection
 * closes the connection in a finally block. A local AccessEntryPasswordModel, saved in the bundle
 * state area, keeps credential password change times and scope-set enabled flags. Reads merge
 * those values into the objects they return, and adds, updates and deletes keep them in step. The
 * class also writes that model into backups and restores it, schedules database maintenance jobs,
 * and restarts the engine through native control commands.
 */
package com.ibm.servicestation.taddm.model;

import com.collation.platform.model.topology.sys.ComputerSystem;
import com.collation.proxy.api.client.CMDBApi;
import com.ibm.servicestation.backup.IBackupProvider;
import com.ibm.servicestation.collection.ICollectionProxy;
import com.ibm.servicestation.jobs.MutexLock;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.model.AccessEntry;
import com.ibm.servicestation.model.AccessEntryPasswordModel;
import com.ibm.servicestation.model.DiscoveryProfile;
import com.ibm.servicestation.model.DiscoveryRun;
import com.ibm.servicestation.model.DiscoverySensor;
import com.ibm.servicestation.model.DiscoverySensorLog;
import com.ibm.servicestation.model.IModelApiConstants;
import com.ibm.servicestation.model.IModelApiProvider;
import com.ibm.servicestation.model.InventoryCleanupArchive;
import com.ibm.servicestation.model.InventoryObject;
import com.ibm.servicestation.model.ModelApiException;
import com.ibm.servicestation.model.ResultsProperties;
import com.ibm.servicestation.model.ScopeElement;
import com.ibm.servicestation.model.ScopeSet;
import com.ibm.servicestation.model.SensorTimeout;
import com.ibm.servicestation.taddm.Activator;
import com.ibm.servicestation.taddm.ITaddmConstants;
import com.ibm.servicestation.taddm.Messages;
import com.ibm.servicestation.taddm.TaddmConnection;
import com.ibm.servicestation.taddm.datasets.GuiItems;
import com.ibm.servicestation.taddm.properties.CollectionProperties;
import com.ibm.servicestation.taddm.requests.AddAccessEntryRequest;
import com.ibm.servicestation.taddm.requests.AddScopeElementRequest;
import com.ibm.servicestation.taddm.requests.AddScopeSetRequest;
import com.ibm.servicestation.taddm.requests.CollationRequest;
import com.ibm.servicestation.taddm.requests.DeleteAccessEntryRequest;
import com.ibm.servicestation.taddm.requests.DeleteDiscoveryProfileRequest;
import com.ibm.servicestation.taddm.requests.DeleteDiscoveryRunRequest;
import com.ibm.servicestation.taddm.requests.DeleteScopeElementRequest;
import com.ibm.servicestation.taddm.requests.DeleteScopeSetRequest;
import com.ibm.servicestation.taddm.requests.DynamicExportRequest;
import com.ibm.servicestation.taddm.requests.ExportRequest;
import com.ibm.servicestation.taddm.requests.GetAccessEntriesRequest;
import com.ibm.servicestation.taddm.requests.GetAccessEntryRequest;
import com.ibm.servicestation.taddm.requests.GetDiscoveryRunRequest;
import com.ibm.servicestation.taddm.requests.GetDiscoveryRunsRequest;
import com.ibm.servicestation.taddm.requests.GetDiscoveryStatusRequest;
import com.ibm.servicestation.taddm.requests.GetInventoryCountsRequest;
import com.ibm.servicestation.taddm.requests.GetInventoryObjectRequest;
import com.ibm.servicestation.taddm.requests.GetInventoryObjectsRequest;
import com.ibm.servicestation.taddm.requests.GetJsonScopeSetListRequest;
import com.ibm.servicestation.taddm.requests.GetLastModifiedTimeSettingRequest;
import com.ibm.servicestation.taddm.requests.GetProfilesRequest;
import com.ibm.servicestation.taddm.requests.GetScopeElementRequest;
import com.ibm.servicestation.taddm.requests.GetScopeSetRequest;
import com.ibm.servicestation.taddm.requests.GetScopeSetsRequest;
import com.ibm.servicestation.taddm.requests.GetSensorsRequest;
import com.ibm.servicestation.taddm.requests.GetSensorsTimeoutRequest;
import com.ibm.servicestation.taddm.requests.GetStatusRequest;
import com.ibm.servicestation.taddm.requests.ImportScopeElementsRequest;
import com.ibm.servicestation.taddm.requests.PruneScopeElementsRequest;
import com.ibm.servicestation.taddm.requests.StartDiscoveryRequest;
import com.ibm.servicestation.taddm.requests.UpdateAccessEntryRequest;
import com.ibm.servicestation.taddm.requests.UpdateLastModifiedTimeSettingRequest;
import com.ibm.servicestation.taddm.requests.UpdateScopeElementRequest;
import com.ibm.servicestation.taddm.requests.UpdateScopeSetRequest;
import com.ibm.servicestation.taddm.requests.UpdateSensorTimeoutRequest;
import com.ibm.servicestation.taddm.utils.ClearInventoryDataJob;
import com.ibm.servicestation.taddm.utils.ControlStatus;
import com.ibm.servicestation.taddm.utils.DBMaintenance;
import com.ibm.servicestation.taddm.utils.ExtendedAttributesUpdate;
import com.ibm.servicestation.taddm.utils.ReorgDBJob;
import com.ibm.servicestation.taddm.utils.RunstatsDBJob;
import com.ibm.servicestation.taddm.utils.SensorLogHelper;
import com.ibm.servicestation.utils.Locations;
import com.ibm.servicestation.utils.NativeCommand;
import com.ibm.servicestation.utils.Progress;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Dictionary;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.osgi.util.NLS;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.component.ComponentContext;

/**
 * Plug-in service implementation.
 * 
 */
public class TaddmModelApi implements IModelApiProvider, IBackupProvider, IModelApiConstants, ITaddmConstants {
	static final String COPYRIGHT = "Example Co. Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Co. 2011, 2022";

	private static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	/**
	 * Zip entry name used by both record and prepare, so the two must agree; the live model file
	 * is credInfo.ser directly under the state location, not this path.
	 */
	private static final String BACKUP_PATH = "backup/discCreds";
	private static final String MODEL_FILE = BACKUP_PATH + "/credInfo.ser";

	/**
	 * Appended as a string to the state location path, which is why it starts with a slash.
	 */
	private static final String DB_MAINT_FILE = "/DBMaintenance.properties";
	private static final String LAST_REORG = "LAST_REORG";
	/**
	 * Compared in performDBMaintenance with the whole minutes elapsed since the stored reorg time.
	 */
	private static final int MAX_REORG_ELAPSED_TIME_MINUTES = 43200; // 30 days

	/**
	 * This method allows external classes to get to a connection that might have already been created.
	 * The current connection is stored in the thread-local unless the closeConnection method is called.
	 *
	 * @return TaddmConnection
	 */
	public static final TaddmConnection getConnection() {
		// The first call on a thread runs the thread-local's initialValue, which builds a
		// connection from the api stored by openConnection, so openConnection must come first.
		// Later calls return the same connection until closeConnection removes it.
		return connection.get();
	}

	/**
	 * Set by the two-argument constructor and activate, cleared by close and deactivate;
	 * checkAlive throws while it is false.
	 */
	private boolean alive;

	/**
	 * Picks the export request in exportInventory; nothing in this class changes it from
	 * "dynamicExport", so the DynamicExportRequest branch is the one taken.
	 */
	private String collection = "dynamicExport";
	private String host;
	/**
	 * Held only here after setProperties strips it from the service properties it publishes;
	 * toString masks it.
	 */
	private String password;
	/**
	 * Published as service.pid and used in the no_service message and in maintenance job names.
	 */
	private String pid;

	private int port = DEFAULT_WEB_PORT;

	/**
	 * Null until setProperties first registers the service; close unregisters it and nulls it, so
	 * a later setProperties registers again instead of updating.
	 */
	private ServiceRegistration<?> registration;

	private String userid;

	/**
	 * The service's run mode, e.g. embedded.
	 */
	private String mode;

	/**
	 * The live model holding the credential password change times and the scope set enabled states.
	 */
	private AccessEntryPasswordModel model;

	/**
	 * The model read from a backup during restore; merged into the live model on commit.
	 */
	private AccessEntryPasswordModel newModel;

	/**
	 * Filled and emptied by the job-change listeners that the maintenance methods attach: a job is
	 * added when scheduled and removed when done.
	 */
	private Set<Job> jobs = new HashSet<Job>();

	/**
	 * Set only while performEngineRestart runs; its compareAndSet makes a concurrent second
	 * restart return at once, and getStatus reports a warning while it is set.
	 */
	private AtomicBoolean restartInProgress = new AtomicBoolean(false);

	/**
	 * Initialize thread-locals
	 */
	private static final InheritableThreadLocal<TaddmModelApi> currentApi = new InheritableThreadLocal<TaddmModelApi>();
	/**
	 * Inheritable, so a thread started while a connection is set gets the parent's connection
	 * object as its starting value. Removing the value in the parent does not clear it in the
	 * child.
	 */
	private static final InheritableThreadLocal<TaddmConnection> connection = new InheritableThreadLocal<TaddmConnection>() {
		@Override
		protected TaddmConnection initialValue() {
			// Uses whichever api last called openConnection on this thread, so the connection
			// carries that api's host, port and credentials.
			TaddmModelApi api = currentApi.get();
			return api.createConnection();
		}


		@Override
		public void remove() {
			// The connection is closed before the value is cleared; the next get on the thread
			// then builds a fresh connection instead of handing back a closed one.
			final TaddmConnection c = this.get();
			if (c != null) {
				c.close();
			}

			super.remove();
		}
	};

	/**
	 * Leaves pid, connection settings and registration unset; alive stays false until activate
	 * runs.
	 */
	public TaddmModelApi() {
	}

	/**
	 * Creates a new instance and registers it with the given service properties.
	 *
	 * @param pid The persistent ID of the API service.
	 * @param props The current service properties.
	 * @throws ConfigurationException Thrown if the service properties are invalid.
	 *
	 * @see TaddmModelApi#setProperties(Dictionary)
	 */
	public TaddmModelApi(final String pid, final Dictionary props) throws ConfigurationException {
		// The pid must be set before setProperties, which publishes it as service.pid.
		this.pid = pid;
		alive = true;
		setProperties(props);
	}


	@Override
	public void addAccessEntry(AccessEntry entry) throws ModelApiException {
		checkAlive();

		openConnection();
		try {
			AddAccessEntryRequest req = new AddAccessEntryRequest(getConnection());
			req.setAccessEntry(entry);
			req.run(null);
			// The model is created only by activate or by this reload, so instances built by the
			// two-argument constructor get it here on first use. The entry's name is stamped with
			// the current time as its password change time and saved at once.
			reLoadModelIfNotExists();
			model.addPasswordChangedTime(entry.getName(), System.currentTimeMillis());
			model.save();
		} finally {
			closeConnection();
		}
	}

	@Override
	public void addScopeElement(String scopesetPid, ScopeElement bean, List<ScopeElement> exclusions) throws ModelApiException {
		checkAlive();

		openConnection();
		try {
			AddScopeElementRequest req = new AddScopeElementRequest(getConnection());
			req.setScopesetPid(scopesetPid);
			req.setScopeElement(bean);
			// Exclusions go to the server together with the element in the same request.
			req.setScopeExclusions(exclusions);
			req.run(null);
		} finally {
			closeConnection();
		}
	}

	public void pruneScopeElements(String scopesetPid) throws ModelApiException {
		checkAlive();

		openConnection();
		try {
			PruneScopeElementsRequest req = new PruneScopeElementsRequest(getConnection());
			req.setScopesetPid(scopesetPid);
			// Acts on the whole scope set named by its pid; no element list is sent.
			req.run(null);
		} finally {
			closeConnection();
		}
	}

	@Override
	public ScopeSet addScopeSet(String name) throws ModelApiException {
		checkAlive();

		openConnection();
		try {
			AddScopeSetRequest req = new AddScopeSetRequest(getConnection());
			req.setName(name);
			req.run(null);
			final ScopeSet scopeset = req.getScopeSet();
			reLoadModelIfNotExists();
			// A new scope set is recorded as enabled under its name, and reads later report that
			// flag, since the server result does not carry it.
			model.addScopeSetEnabledStatus(name, true);
			model.save();
			return scopeset;
		} finally {
			closeConnection();
		}
	}

	public void importScopeElements(String scopesetPid, List<ScopeElement> scopeElements) throws ModelApiException {
		checkAlive();

		openConnection();
		try {
			ImportScopeElementsRequest req = new ImportScopeElementsRequest(getConnection());
			req.setScopesetPid(scopesetPid);
			// Without setAppend the request runs in its default mode; importScopeElementsAppend
			// differs only by setting append to true.
			req.setImportList(scopeElements);
			req.run(null);
		} finally {
			closeConnection();
		}
	}

	public void importScopeElementsAppend(String scopesetPid, List<ScopeElement> scopeElements) throws ModelApiException {
		checkAlive();

		openConnection();
		try {
			ImportScopeElementsRequest req = new ImportScopeElementsRequest(getConnection());
			req.setScopesetPid(scopesetPid);
			req.setImportList(scopeElements);
			// The one difference from importScopeElements.
			req.setAppend(true);
			req.run(null);
		} finally {
			closeConnection();
		}
	}



	/**
	 * This method checks whether or not internal state of ModelApi implementation is valid. Currently this is the only state
	 * of the model and it simply indicates whether or not the service has been initialized.
	 *
	 * @throws IllegalStateException if the service object has not been properly initialized and it is in an invalid state
	 */
	protected final void checkAlive() {
		if (!alive) {
			// The service pid goes into the message so the failing instance can be identified.
			throw new IllegalStateException(NLS.bind(Messages.no_service, pid));
		}
	}

	/**
	 * Check whether this bundle represents an embedded UCVM process
	 *
	 * @throws ModelApiException if this bundle does not represent an embedded UCVM process.
	 */
	protected final void checkEmbedded() throws ModelApiException {
		// In this class only deleteDiscoveryProfile makes this check.
		if (!isEmbedded()) {
			throw new ModelApiException(20, Messages.not_embedded);
		}
	}

	public void close() {
		// Marks the instance dead so every method that calls checkAlive throws, then withdraws the
		// service registration. The model is not saved here; deactivate does that.
		alive = false;
		if (registration != null) {
			registration.unregister();
			registration = null;
		}
	}

	public void closeConnection() {
		// The overridden remove closes the thread's connection before clearing it.
		connection.remove();
	}

	/**
	 * Creates a new Taddm connection.
	 *
	 * @return A new TaddmConnection object.
	 */
	private TaddmConnection createConnection() {
		return new TaddmConnection(host, port, userid, password);
	}

	/**
	 * Put some data into the specified directory.
	 *
	 * @param dir the directory
	 * @return IStatus indicating success or failure.
	 * @throws Exception as needed
	 */
	private IStatus createSomeData(File dir) throws Exception {
		// Writes the single line "<results/>" to test.dat in the given directory. The PrintWriter
		// is closed before the FileWriter, and close failures are ignored so that the OK status is
		// still returned.
		FileWriter fw = null;
		PrintWriter pw = null;
		try {
			final File f = new File(dir, "test.dat");
			fw = new FileWriter(f);
			pw = new PrintWriter(fw, true);
			pw.println("<results/>");

		} finally {
			if (pw != null) {
				try {
					pw.close();
				} catch (final Exception e) {
					// Ignore...
				}
			}
			if (fw != null) {
				try {
					fw.close();
				} catch (final Exception e) {
					// Ignore...
				}
			}

		}
		return Status.OK_STATUS;
	}

	protected void activate(ComponentContext ctx) {
		logger.debug("activating taddm plugin");

		alive = true;
		final Dictionary<String, ?> props = ctx.getProperties();

		// The model lives in the bundle state location, so it survives restarts of the service.
		File file = getModelFile();

		if (logger.isDebugEnabled()) {
			logger.debug("Credential Info file: " + file + " exists: " + file.exists());
		}
		// A missing or unreadable file leaves an empty model, so activation does not fail on the
		// model.
		loadModel(file);

		if (logger.isDebugEnabled()) {
			logger.debug(NLS.bind(Messages.service_activate, this, props));
		}
	}


	/**
	 * Lazily creates the model when it is null. Callers run this before each model read or write
	 * so that no path dereferences a null model.
	 */
	private void reLoadModelIfNotExists() {
		if (model == null) {
			if (logger.isDebugEnabled()) {
				logger.debug("Taddm discovery credential password changed time model doesn't exist. Reloading the model");
			}
			File file = getModelFile();
			loadModel(file);
		}
	}

	/**
	 * Returns a Taddm Credential Info model file
	 *
	 * @return file
	 */
	private File getModelFile() {
		final IPath path = Activator.getDefault().getStateLocation();
		return new File(path.toFile(), "credInfo.ser");
	}

	/**
	 * Load model from a file
	 *
	 * @param file
	 */
	private void loadModel(File file) {
		// A file that exists but fails to load is reported by a printed stack trace, and the model
		// falls through to a new, empty one.
		if (file.exists()) {
			try {
				model = AccessEntryPasswordModel.load(file);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (model == null) {
			model = new AccessEntryPasswordModel();
		}

		// Attaching the file lets later save calls write back to the same location the model was
		// loaded from.
		model.setFile(file);
	}

	protected void deactivate(ComponentContext ctx) {
		if (logger.isDebugEnabled()) {
			logger.debug(NLS.bind(Messages.service_deactivate, this));
		}

		// Saves only a dirty model; a save failure is printed and does not stop alive from being
		// cleared.
		if (model != null && model.isDirty()) {
			try {
				model.save();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		alive = false;
	}

	@Override
	public boolean deleteAccessEntry(AccessEntry entry) throws ModelApiException {
		checkAlive();

		IStatus status = null;
		openConnection();
		try {
			DeleteAccessEntryRequest req = new DeleteAccessEntryRequest(getConnection());
			req.setPid(entry.getPid());
			status = req.run(null);

			// The local password time is removed only when the server reports OK, and the same
			// test gives the return value; a null status counts as failure.
			if (status != null && status.isOK()) {
				reLoadModelIfNotExists();
				model.removePasswordChangedTime(entry.getName());
				model.save();
			}
		} finally {
			closeConnection();
		}
		return status != null && status.isOK();
	}

	public boolean deleteDiscoveryProfile(String pid) throws ModelApiException {
		checkAlive();

		// Deleting profiles is allowed only in embedded mode; other modes get a ModelApiException
		// before any connection is opened.
		checkEmbedded();

		IStatus status = null;
		openConnection();
		try {
			DeleteDiscoveryProfileRequest req = new DeleteDiscoveryProfileRequest(getConnection());
			req.setPid(pid);
			status = req.run(null);
		} finally {
			closeConnection();
		}
		return status != null && status.isOK();
	}

	public boolean deleteDiscoveryRun(String pid, boolean includeLogs) throws ModelApiException {
		checkAlive();

		IStatus status = null;
		openConnection();
		try {
			DeleteDiscoveryRunRequest req = new DeleteDiscoveryRunRequest(getConnection());
			req.setPid(pid);
			// Whether the run's logs are deleted with it is left to the request.
			req.setIncludeLogs(includeLogs);
			status = req.run(null);
		} finally {
			closeConnection();
		}
		return status != null && status.isOK();
	}

	public boolean deleteScopeElement(ScopeElement scope) throws ModelApiException {
		checkAlive();

		IStatus status = null;
		openConnection();
		try {
			DeleteScopeElementRequest req = new DeleteScopeElementRequest(getConnection());
			req.setPid(scope.getPid());
			status = req.run(null);
		} finally {
			closeConnection();
		}
		return status != null && status.isOK();
	}

	@Override
	public boolean deleteScopeSet(ScopeSet scopeset) throws ModelApiException {
		checkAlive();

		IStatus status = null;
		openConnection();
		try {
			DeleteScopeSetRequest req = new DeleteScopeSetRequest(getConnection());
			req.setPid(scopeset.getPid());
			status = req.run(null);
		} finally {
			closeConnection();
		}
		//update scopeSet enabled-status
		if (status != null && status.isOK()) {
			reLoadModelIfNotExists();
			model.removeScopeSetEnabledStatus(scopeset.getName());
			model.save();
		}
		return status != null && status.isOK();
	}

	public void exportInventory(IProgressMonitor monitor,  ICollectionProxy proxy, File workingDir) throws ModelApiException {
		checkAlive();

		if (logger.isDebugEnabled()) {
			logger.debug(NLS.bind(Messages.tips_polled, this, workingDir));
		}
		final IProgressMonitor progress = Progress.monitorFor(monitor);
		// A total of -1 marks the work as unknown, so progress shows as indeterminate.
		progress.beginTask("Export inventory", -1);

		openConnection();
		try {
			CollationRequest req = null;

			// A collection of "dynamicExport" selects the dynamic export with details fetched; any
			// other value falls back to the plain ExportRequest. Both write into workingDir.
			if ("dynamicExport".equals(collection)) {
				DynamicExportRequest er = new DynamicExportRequest(getConnection());
				er.setOutputDir(workingDir);
				er.setFetchDetails(true);
				req = er;
			} else {
				ExportRequest er = new ExportRequest(getConnection());
				er.setOutputDir(workingDir);
				req = er;
			}
			// The request reports through a sub-monitor of 4000 ticks on the parent task.
			final IStatus status = req.run(Progress.subMonitorFor(progress, 4000));
			// A failed export is logged and nothing is sent; the finally block still closes the
			// connection and ends the progress.
			if (!status.isOK()) {
				logger.error(status.getMessage(), status.getException());
				return;
			}

			// Checked after the export so a cancel during the request stops before files are
			// handed to the proxy.
			Progress.checkCanceled(progress);

			// listFiles gives null when workingDir is not a readable directory; that case and an
			// empty directory both log a warning and send nothing.
			File[] files = workingDir.listFiles();
			if (files != null && files.length != 0) {
				if (logger.isDebugEnabled()) {
					logger.debug(NLS.bind(Messages.tips_files_to_send, files.length));
				}

				proxy.export(files);
			} else {
				logger.warn(Messages.tips_no_files_to_send);
			}

		} finally {
			closeConnection();
			progress.done();
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Collection job complete");
		}
	}

	@Override
	public List<AccessEntry> getAccessEntries() throws ModelApiException {
		openConnection();
		try {
			GetAccessEntriesRequest req = new GetAccessEntriesRequest(getConnection());
			req.run(null);
			List<AccessEntry> entries = req.getAccessEntries();
			// Each entry gets its password change time from the local model, matched by entry
			// name. A null or empty list is returned as it came, without touching the model.
			if (entries != null && entries.size() > 0) {
				reLoadModelIfNotExists();
				for (int i = 0; i < entries.size(); i++) {
					entries.get(i).setPasswordLastchanged(model.getPasswordLastChanged(entries.get(i).getName()));
				}
			}
			return entries;
		} finally {
			closeConnection();
		}
	}

	public AccessEntry getAccessEntry(String pid) throws ModelApiException {
		openConnection();
		try {
			GetAccessEntryRequest req = new GetAccessEntryRequest(getConnection());
			req.setPid(pid);
			req.run(null);
			//update password-change-time
			AccessEntry entry = req.getAccessEntry();
			// Enriches the fetched entry with the locally stored password change time, looked up
			// by the entry's name.
			reLoadModelIfNotExists();
			entry.setPasswordLastchanged(model.getPasswordLastChanged(entry.getName()));
			return entry;
		} finally {
			closeConnection();
		}
	}

	public AccessEntry getAccessEntry(String className, String credentialName) throws ModelApiException {
		openConnection();
		try {
			GetAccessEntryRequest req = new GetAccessEntryRequest(getConnection());
			req.setPid(className, credentialName);
			req.run(null);
			//update password-change-time
			AccessEntry entry = req.getAccessEntry();
			// When no entry matches the class and credential name, null is returned and the model
			// is not read.
			if (entry != null) {
				reLoadModelIfNotExists();
				entry.setPasswordLastchanged(model.getPasswordLastChanged(entry.getName()));
			}
			return entry;
		} finally {
			closeConnection();
		}
	}

	public DiscoveryRun getDiscoveryRun(String pid) throws ModelApiException {
		checkAlive();

		openConnection();
		try {
			GetDiscoveryRunRequest req = new GetDiscoveryRunRequest(getConnection());
			req.setDepth(2);
			req.setPid(pid);
			req.run(null);
			return req.getResult();
		} finally {
			closeConnection();
		}
	}

	public List<DiscoveryRun> getDiscoveryRuns(IProgressMonitor monitor, ResultsProperties optional) throws ModelApiException {
		checkAlive();

		openConnection();
		try {
			GetDiscoveryRunsRequest req = new GetDiscoveryRunsRequest(getConnection());
			req.setResultsProperties(optional);
			req.run(null);
			return req.getDiscoveryRuns();
		} finally {
			closeConnection();
		}
	}

	public List<DiscoverySensorLog> getDiscoveryRunSensorLogs(IProgressMonitor monitor, String runId, ResultsProperties optional) throws ModelApiException {
		checkAlive();

		openConnection();
		try {
			// openConnection binds this api to the thread, so a getConnection call made inside the
			// helper on this thread resolves to this api's connection.
			return SensorLogHelper.getSensorLogs(monitor, runId);
		} finally {
			closeConnection();
		}
	}

	public String getDiscoveryRunSensorLogText(String pid) throws ModelApiException {
		checkAlive();

		openConnection();
		try {
			return SensorLogHelper.getSensorLogText(pid);
		} catch (Exception e) {
			// Any helper failure is wrapped as a general ModelApiException; closeConnection still
			// runs.
			throw new ModelApiException(ERROR_GENERAL, e);
		} finally {
			closeConnection();
		}
	}

	public int getDiscoveryStatus() throws ModelApiException {
		openConnection();
		try {
			GetDiscoveryStatusRequest req = new GetDiscoveryStatusRequest(getConnection());
			req.run(null);
			// The raw status code from the server is returned with no mapping.
			return req.getStatusCode();
		} finally {
			closeConnection();
		}
	}

	public void moveScopes(List<String> scopes, String srcScopeSetPid, String destScopeSetPid) throws ModelApiException {
		// Runs before checkAlive, and through getScopeSet opens and closes its own connection
		// before the move request opens another.
		ScopeSet srcScopeSet = getScopeSet(srcScopeSetPid);
		List<ScopeElement> scopesToBeMoved = new ArrayList<ScopeElement>();
		for (ScopeElement scope : srcScopeSet.getScopeElements()) {
			// Only elements of the source set whose pid is in the list are kept; for example, pids
			// ["a","x"] against a source holding a and b move only a, and x is ignored.
			if (scopes.contains(scope.getPid())) {
				scopesToBeMoved.add(scope);
			}
		}
		checkAlive();

		openConnection();
		try {
			UpdateScopeSetRequest req = new UpdateScopeSetRequest(getConnection());
			// Only the destination pid and the element list go to the server; the source set's pid
			// is used just to find the elements.
			req.setScopesetPid(destScopeSetPid);
			req.setScopesToBeMoved(scopesToBeMoved);
			req.run(null);
		} finally {
			closeConnection();
		}
	}

	public InventoryCleanupArchive getInventoryCleanupArchive(String pid) throws ModelApiException {
		checkAlive();

		InventoryCleanupArchive result = new InventoryCleanupArchive();
		try {
			// The archive id is its cleanup time: "1234" gives 1234, while a non-numeric id
			// becomes a ModelApiException. Unlike the list method, this does not check that the
			// archive file exists.
			result.setCleanupTime(Long.parseLong(pid));
			return result;
		} catch (NumberFormatException nfe) {
			throw new ModelApiException(ERROR_GENERAL, "Invalid Inventory Cleanup Archive ID (" + pid + ").", nfe);
		}
	}

	public List<InventoryCleanupArchive> getInventoryCleanupArchives(IProgressMonitor monitor, ResultsProperties optional) throws ModelApiException {
		checkAlive();

		List<InventoryCleanupArchive> result = new ArrayList<InventoryCleanupArchive>();
		File[] files = Locations.getInventoryCleanupArchiveDir().listFiles();
		for (File file : files) {
			try {
				String filename = file.getName();
				int dotAt = filename.indexOf('.');
				// The digits before the first dot give the cleanup time, so "1234.zip" yields
				// 1234; a name with no dot or a leading dot yields 0 and is skipped, and a
				// non-numeric prefix is skipped through the catch.
				long cleanupTime = dotAt > 0 ? Long.parseLong(filename.substring(0, dotAt)) : 0;
				if (cleanupTime > 0) {
					InventoryCleanupArchive ica = new InventoryCleanupArchive();
					ica.setCleanupTime(cleanupTime);
					// Only archives whose file is confirmed present are listed.
					if (ica.doesFileExist()) {
						result.add(ica);
					}
				}
			} catch (NumberFormatException e) {
				continue;
			}
		}
		// Sorting happens before paging, so a page is always taken from the ordered list.
		Collections.sort(result, InventoryCleanupArchive.OrderByClanupTime);
		if (optional != null) {
			int fromIndex = 0;
			int toIndex = result.size();
			// Position and fetch size are used as start index and count: position 2 with fetch
			// size 5 keeps items 2 to 6. Position 0 or absent starts at the first item, no fetch
			// size runs to the end of the list, and a page past the end is empty.
			if (optional.getPosition() != null && optional.getPosition() > 0) {
				fromIndex = Math.min(optional.getPosition(), result.size());
			}
			if (optional.getFetchSize() != null && optional.getFetchSize() > 0) {
				// With 10 archives, position 8 and fetch size 5 give fromIndex 8 and toIndex 8 +
				// min(5, 2) = 10, so the last two are returned.
				toIndex = fromIndex + Math.min(optional.getFetchSize(), result.size() - fromIndex);
			}
			if (fromIndex >= 0 && fromIndex <= result.size() && toIndex >= fromIndex && toIndex <= result.size()) {
				// A copy is made so the result does not stay a view backed by the full list.
				result = new ArrayList<InventoryCleanupArchive>(result.subList(fromIndex, toIndex));
			}
		}
		return result;
	}

	/**
	 * Get host field.
	 *
	 * @return The host as a string.
	 */
	public String getHost() {
		return host;
	}

	public List<Object> getInventoryCounts(IProgressMonitor monitor, List<String> datasets) throws ModelApiException {
		checkAlive();

		openConnection();
		try {
			GetInventoryCountsRequest req = new GetInventoryCountsRequest(getConnection());
			req.setDatasetNames(datasets);
			// Unlike most requests here, this one gets the caller's monitor.
			req.run(monitor);
			return req.getResults();
		} finally {
			closeConnection();
		}

	}

	public List<String> getInventoryDatasetNames(IProgressMonitor monitor) throws ModelApiException {
		checkAlive();

		final IProgressMonitor progress = Progress.monitorFor(monitor);

		try {
			// Dataset names come from the bundled GUI item definitions, not from the server, so no
			// connection is opened; the monitor is only marked done.
			return GuiItems.loadDefault().getGuiItemIds();

		} catch (Exception e) {
			throw new ModelApiException(ERROR_GENERAL, e);
		} finally {
			progress.done();
		}
	}

	/**
	 * Retrieves the inventory object with the given pid.
	 *
	 * @param monitor
	 * @param optional Allows you to limit the fields returned.
	 * @return The InventoryObject retrieved.
	 * @throws ModelApiException as needed
	 **/
	public InventoryObject getInventoryObject(IProgressMonitor monitor, String pid, ResultsProperties optional) throws ModelApiException {
		checkAlive();

		openConnection();

		try {
			GetInventoryObjectRequest req = new GetInventoryObjectRequest(getConnection());
			req.setPid(pid);
			req.setResultsProperties(optional);

			req.run(null);
			return req.getResult();
		} finally {
			closeConnection();
		}
	}

	public List<InventoryObject> getInventoryObjects(IProgressMonitor monitor, String datasetName, ResultsProperties optional) throws ModelApiException {
		checkAlive();
		openConnection();
		try {
			GetInventoryObjectsRequest req = new GetInventoryObjectsRequest(getConnection());
			req.setDatasetName(datasetName);
			req.setResultsProperties(optional);
			req.run(monitor);
			return req.getResults();
		} finally {
			closeConnection();
		}
	}

	/**
	 * Get password field.
	 *
	 * @return The password as a string.
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * Get port field.
	 *
	 * @return The port as an int.
	 */

	public int getPort() {
		return port;
	}

	public List<DiscoveryProfile> getProfiles(boolean fill) throws ModelApiException {
		checkAlive();

		openConnection();
		try {
			GetProfilesRequest req = new GetProfilesRequest(getConnection());
			// fill is passed to the request, which decides how much of each profile to load.
			req.setFill(fill);
			req.run(null);
			return req.getProfiles();
		} finally {
			closeConnection();
		}
	}

	public ScopeElement getScopeElement(String pid) throws ModelApiException {
		checkAlive();

		openConnection();
		try {
			GetScopeElementRequest req = new GetScopeElementRequest(getConnection());
			req.setPid(pid);
			req.run(null);
			return req.getScopeElement();
		} finally {
			closeConnection();
		}
	}

	public ScopeSet getScopeSet(String pid) throws ModelApiException {
		checkAlive();

		openConnection();
		try {
			GetScopeSetRequest req = new GetScopeSetRequest(getConnection());
			req.setPid(pid);
			req.run(null);
			//update scopeSet enabled-status
			ScopeSet scopeset = req.getScopeSet();
			reLoadModelIfNotExists();
			// The server result does not carry the enabled flag, so it is set from the local model
			// by scope set name.
			scopeset.setEnabled(model.getScopeSetEnabledStatus(scopeset.getName()));
			return scopeset;
		} finally {
			closeConnection();
		}
	}

	@Override
	public List<ScopeSet> getScopeSets(boolean fill) throws ModelApiException {
		checkAlive();

		openConnection();
		try {
			GetScopeSetsRequest req = new GetScopeSetsRequest(getConnection());
			req.setFill(fill);
			req.run(null);
			//update scopeSet enabled-status
			List<ScopeSet> scopesets = req.getScopes();
			if (scopesets != null && scopesets.size() > 0) {
				reLoadModelIfNotExists();
				for (int i = 0; i < scopesets.size(); i++) {
					// Every scope set in the list gets its flag from the model by name; a null or
					// empty list comes back unchanged.
					scopesets.get(i).setEnabled(model.getScopeSetEnabledStatus(scopesets.get(i).getName()));
				}
			}
			return scopesets;
		} finally {
			closeConnection();
		}
	}

	public String getJsonScopeSetList() throws ModelApiException {
		checkAlive();

		openConnection();
		try {
			GetJsonScopeSetListRequest req = new GetJsonScopeSetListRequest(getConnection());
			req.run(null);
			//update scopeSet enabled-status
			String scopesets = req.getResult();
			try {
				// The server JSON is parsed so an "enabled" field can be added to each scope set
				// object by its "name". On a JSON error the original string is logged and returned
				// unchanged.
				JSONArray jsonArray = new JSONArray(scopesets);
				if (jsonArray != null && jsonArray.length() > 0) {
					reLoadModelIfNotExists();
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject object = jsonArray.getJSONObject(i);
						String scopeSetName = object.getString("name");
						object.put("enabled", model.getScopeSetEnabledStatus(scopeSetName));
					}
					scopesets = jsonArray.toString();
				}
			} catch (JSONException e) {
				logger.error("Scope Set list JSON processing error", e);
			}
			return scopesets;
		} finally {
			closeConnection();
		}

	}

	public List<DiscoverySensor> getSensors() throws ModelApiException {
		checkAlive();

		openConnection();
		try {
			GetSensorsRequest req = new GetSensorsRequest(getConnection());
			req.run(null);
			return req.getSensors();
		} finally {
			closeConnection();
		}

	}

	public List<SensorTimeout> getSensorTimeouts() throws ModelApiException {

		// Handled by the request itself; no connection is opened and checkAlive is not called.
		GetSensorsTimeoutRequest req = new GetSensorsTimeoutRequest();
		return req.getSensors();
	}

	public String getLastTimeModifiedSetting() throws ModelApiException {

		// Like the sensor timeouts, read without opening a server connection.
		GetLastModifiedTimeSettingRequest req = new GetLastModifiedTimeSettingRequest();
		return req.getLastModifiedTime();
	}

	public IStatus getStatus(IProgressMonitor monitor) {
		IStatus status = null;
		checkAlive();

		// While a restart is running the server is not contacted; a WARNING status is returned
		// instead.
		if (isEngineRestartInProgress()) {
			status = new Status(IStatus.WARNING, "com.ibm.servicestation.taddm", Messages.restart_in_progress);
		} else {
			openConnection();
			try {
				GetStatusRequest req = new GetStatusRequest(getConnection());
				req.setEmbedded(isEmbedded());

				// Any exception from the request becomes an ERROR status carrying it, so callers
				// get a status rather than an exception.
				status = req.run(monitor);
			} catch (Exception e) {
				status = new Status(IStatus.ERROR, "com.ibm.servicestation.taddm", e.getMessage(), e);
			} finally {
				closeConnection();
			}
		}

		return status;
	}

	/**
	 * Get userid field.
	 *
	 * @return The userid as a string.
	 */
	public String getUserid() {
		return userid;
	}

	/**
	 * Check whether this is an embedded UCVM process
	 *
	 * @return <code>true</code> if and only if this is an embedded process.
	 */
	protected final boolean isEmbedded() {
		// Only a source.mode of exactly "embedded" counts; a null mode is not embedded.
		return "embedded".equals(mode);
	}

	public void openConnection() {
		// Only records this api for the thread; no connection exists until getConnection runs.
		currentApi.set(this);
	}

	@SuppressWarnings("rawtypes")
	public void setProperties(Dictionary props) throws ConfigurationException {
		host = (String) props.get("source.host");

		// A port that is not an Integer, including a missing one, falls back to the default, and
		// the chosen port is written back so the published properties show it.
		Object o = props.get("source.port");
		if (o instanceof Integer) {
			port = ((Integer) o).intValue();
		} else {
			port = DEFAULT_WEB_PORT;
		}
		props.put("source.port", port);

		mode = (String) props.get("source.mode");

		userid = (String) props.get("source.userid");
		password = (String) props.get("source.password");
		// The password stays in the field but is removed from the dictionary, so it is not part of
		// the properties registered or updated below.
		props.remove("source.password");

		// APPEND VALUES TO PROPERTIES, MINOR SIDE EFFECT
		props.put("service.pid", pid);
		props.put("service.vendor", Messages.IBM);

		if (registration == null) {
			// The first call registers the service under both the IModelApiProvider and
			// TaddmModelApi names; later calls only replace the properties of that registration.
			registration = Activator.getContext().registerService(new String[] {IModelApiProvider.class.getName(), TaddmModelApi.class.getName()}, this, props);
			if (logger.isDebugEnabled()) {
				logger.debug("Api registered: " + this);
			}
		} else {
			registration.setProperties(props);
			if (logger.isDebugEnabled()) {
				logger.debug("Api updated: " + this);
			}
		}
	}

	public DiscoveryRun startDiscovery(String runName, List<Object> scopesAndSets, String profileName) throws ModelApiException {
		checkAlive();

		openConnection();

		// Update the extended attributes before running the discovery
		ExtendedAttributesUpdate extendedAttributesUpdate = new ExtendedAttributesUpdate();
		// Runs on the thread's connection before the try block, so the extended attributes are
		// updated ahead of the start request on the same connection.
		extendedAttributesUpdate.update(getConnection());

		try {
			StartDiscoveryRequest req = new StartDiscoveryRequest(getConnection());
			req.setProfileName(profileName);
			req.setRunName(runName);
			req.setScopesAndSets(scopesAndSets);
			req.run(null);
			// The returned run describes the discovery the request started.
			return req.getDiscoveryRun();
		} finally {
			closeConnection();
		}

	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("TaddmModelApi [collection=");
		builder.append(this.collection);
		builder.append(", host=");
		builder.append(this.host);
		builder.append(", password=");
		if (this.password != null) {
			// Each character of the password except line terminators becomes x, so "abc" prints as
			// "xxx"; the length still shows.
			builder.append(this.password.replaceAll(".", "x"));
		}

		builder.append(", pid=");
		builder.append(this.pid);
		builder.append(", port=");
		builder.append(this.port);
		builder.append(", userid=");
		builder.append(this.userid);
		builder.append("]");
		return builder.toString();
	}

	public boolean updateAccessEntry(AccessEntry cred) throws Exception {
		checkAlive();

		IStatus status = null;
		openConnection();
		try {
			UpdateAccessEntryRequest req = new UpdateAccessEntryRequest(getConnection());
			req.setAccessEntry(cred);
			status = req.run(null);
			// The model is updated only when the server reports OK and the caller supplies a
			// positive change time; unlike addAccessEntry, the caller's time is stored rather than
			// the current time.
			if (cred.getPasswordLastchanged() > 0 && status != null && status.isOK()) {
				reLoadModelIfNotExists();
				model.addPasswordChangedTime(cred.getName(), cred.getPasswordLastchanged());
				model.save();
			}
		} finally {
			closeConnection();
		}
		return status != null && status.isOK();
	}

	public boolean toggleScopeSetStatus(String scopeSetName, String pid, boolean enabled) throws ModelApiException {
		// Changes only the local model; no request goes to the server. True is returned unless
		// save throws.
		reLoadModelIfNotExists();
		model.addScopeSetEnabledStatus(scopeSetName, enabled);
		model.save();
		return true;
	}

	public void updateSensorTimeout(String sensorName, String newTimeout) throws ModelApiException {
		UpdateSensorTimeoutRequest updateSensorTimeoutRequest = new UpdateSensorTimeoutRequest();
		// Delegates to the request object without opening a connection or calling checkAlive.
		updateSensorTimeoutRequest.updateSensorTimeout(sensorName, newTimeout);
	}

	public void updateLastModifiedTimeSetting(String value, String comment) throws ModelApiException {
		UpdateLastModifiedTimeSettingRequest updateHMCsLMTRequest = new UpdateLastModifiedTimeSettingRequest();
		// Same pattern as the sensor timeout update: the request applies the value and comment
		// itself.
		updateHMCsLMTRequest.updateLastTimeModifiedSetting(value, comment);
	}

	/*
	 * ############################### START OF BACKUP AND RESTORE SUPPORT
	 */

	/**
	 * Called to enable this service to backup runtime data.
	 *
	 * @param stream the backup container file stream
	 * @throws Exception as required. Errors while recording are logged only.
	 */
	public void record(ZipOutputStream stream) throws Exception {
		if (logger.isDebugEnabled()) {
			logger.debug(Messages.backup_record_begin);
		}
		try {
			// The model is written as the content of the MODEL_FILE entry in the backup zip.
			final ZipEntry zipEntry = new ZipEntry(MODEL_FILE);
			stream.putNextEntry(zipEntry);
			try {
				// Dropping the in-memory model forces a reload from the state file, so the entry
				// holds the model as last saved.
				model = null;
				reLoadModelIfNotExists();
				model.write(stream);
			} finally {
				try {
					// The entry is closed even when writing fails, so the stream stays usable for
					// other providers' entries.
					stream.closeEntry();
				} catch (final IOException ioe) {
					// Ignore
				}
			}
		} catch (final Exception e) {
			// Any failure is logged at debug level and not rethrown, so a backup goes on without
			// this content.
			logger.debug("Unexpected error recording backup", e);
		}
		if (logger.isDebugEnabled()) {
			logger.debug(Messages.backup_record_end);
		}
	}

	/**
	 * Reads the backed up model, if present, in preparation for the restore.
	 *
	 * @param zip the backup container file
	 * @return IStatus An INFO status if the backup holds no model, otherwise <code>OK_STATUS</code>.
	 */
	public IStatus prepare(ZipFile zip) {
		if (logger.isDebugEnabled()) {
			logger.debug(Messages.restore_prepare_begin);
		}

		// Cleared first so a backup without a model, or one that fails to read, leaves commit with
		// nothing to merge.
		newModel = null;

		final ZipEntry entry = zip.getEntry(MODEL_FILE);
		if (entry == null) {
			logger.info("Restore not needed");
			// INFO status tells the caller there is nothing to restore for this service.
			return new Status(IStatus.INFO, "com.ibm.servicestation.taddm", IStatus.INFO, null, null);
		}
		try {
			// A read failure is logged but OK is still returned; newModel then stays null and
			// commit does nothing.
			newModel = AccessEntryPasswordModel.read(zip.getInputStream(entry));
		} catch (final Exception e) {
			logger.error(NLS.bind(Messages.restore_prepare_error, e));

		}

		if (logger.isDebugEnabled()) {
			logger.debug(Messages.restore_prepare_end);
		}
		return Status.OK_STATUS;
	}

	/**
	 * Restore the service parameters.
	 */
	public void commit() {
		if (logger.isDebugEnabled()) {
			logger.debug(Messages.restore_commit_begin);
		}
		if (newModel != null) {
			// Restored values are merged into the live model and saved; newModel is cleared before
			// the save, so a second commit cannot merge it again.
			mergeRestoredData();
			newModel = null;
			try {
				model.save();
			} catch (Exception e) {
				logger.error(NLS.bind(Messages.restore_commit_error, e));
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug(Messages.restore_commit_end);
		}
	}

	/**
	 * merge the AccessEntry Password changed times and the scope set enabled states
	 */
	private void mergeRestoredData() {
		Map<String, Long> newData = newModel.getAllCredentalsPasswordChangedTime();
		if (newData != null && newData.size() > 0) {
			// The live model is reloaded from its file before merging, but only when the backup
			// holds password times.
			loadModel(getModelFile());
			Set<String> keys = newData.keySet();
			for (String key:keys) {
				// Existing entries win: a restored time is added only for credential names the
				// live model lacks.
				model.addPasswordChangedTimeIfNotExists(key, newData.get(key));
			}
		}

		Map<String, Boolean> newScopeSetsData = newModel.getAllScopeSetsEnabledstatus();
		if (newScopeSetsData != null && newScopeSetsData.size() > 0) {
			Set<String> keys = newScopeSetsData.keySet();
			for (String key: keys) {
				// The same rule applies to the enabled flags: current flags are kept and only
				// missing scope set names are filled from the backup.
				model.addScopeSetEnabledStatusIfNotExists(key, newScopeSetsData.get(key));
			}
		}
	}

	/**
	 * Discard the restored model.
	 */
	public void rollback() {
		if (logger.isDebugEnabled()) {
			logger.debug(Messages.restore_rollback_begin);
		}
		// Dropping the prepared model is all a rollback needs, because nothing touches the live
		// model before commit.
		newModel = null;
		if (logger.isDebugEnabled()) {
			logger.debug(Messages.restore_rollback_end);
		}
	}

	public void clearInventoryData(String user) {

		checkAlive();

		logger.debug("ClearInventoryData(user: \"" + user + "\") - Started.");

		// The job gets this api, and its name carries the service pid.
		ClearInventoryDataJob job = new ClearInventoryDataJob(this, NLS.bind(Messages.dbtools_recreate, pid));
		job.setJobPid(pid);
		job.setInitiator(user);
		job.setFamily(this);
		// The listener keeps the jobs set in step: a job is added when scheduled and removed when
		// done.
		job.addJobChangeListener(new JobChangeAdapter() {
			public void done(IJobChangeEvent event) {
				jobs.remove(event.getJob());
			}

			public void scheduled(IJobChangeEvent event) {
				jobs.add(event.getJob());
			}
		});
		job.setUser(true);
		job.setPriority(Job.LONG);
		// Each job gets a new MutexLock as its scheduling rule; how jobs with such rules exclude
		// each other is decided by MutexLock.
		job.setRule(new MutexLock());
		// Schedules and returns at once, so the method does not wait for the work; the last debug
		// line records scheduling, not completion.
		job.schedule();

		logger.debug("ClearInventoryData - Finished.");

	}

	public void runstatsDB(String user) {

		checkAlive();

		logger.debug("runstatsDB()");

		// Same scheduling pattern as clearInventoryData, running runstats instead.
		RunstatsDBJob job = new RunstatsDBJob(NLS.bind(Messages.dbtools_runstats, pid));
		job.setJobPid(pid);
		job.setInitiator(user);
		job.setFamily(this);
		job.addJobChangeListener(new JobChangeAdapter() {
			public void done(IJobChangeEvent event) {
				jobs.remove(event.getJob());
			}

			public void scheduled(IJobChangeEvent event) {
				jobs.add(event.getJob());
			}
		});
		job.setUser(true);
		job.setPriority(Job.LONG);
		job.setRule(new MutexLock());
		job.schedule();

	}

	public void reorgDB(String user) {

		checkAlive();

		logger.debug("reorgDB()");

		// Same scheduling pattern again, running a reorg.
		ReorgDBJob job = new ReorgDBJob(NLS.bind(Messages.dbtools_reorg, pid));
		job.setJobPid(pid);
		job.setInitiator(user);
		job.setFamily(this);
		job.addJobChangeListener(new JobChangeAdapter() {
			public void done(IJobChangeEvent event) {
				jobs.remove(event.getJob());
			}

			public void scheduled(IJobChangeEvent event) {
				jobs.add(event.getJob());
			}
		});
		job.setUser(true);
		job.setPriority(Job.LONG);
		job.setRule(new MutexLock());
		job.schedule();

	}

	public void performDBMaintenance(boolean forceReorg) {

		// Re-org table every 30 days
		long lastReorgTime = getLastReOrgTime();
		Date now = new Date();
		long currentTime = now.getTime();

		// Convert milliseconds to minutes
		long timeDiffinMinutes = (currentTime - lastReorgTime) / 60000;
		logger.debug("Number minutes since last DB reorg: " + timeDiffinMinutes);

		DBMaintenance dm = new DBMaintenance();
		// The stored time changes only when the reorg succeeds, so a failed reorg is tried again
		// on the next call. For example, 43201 minutes since the last reorg is over the limit and
		// triggers one.
		if (forceReorg || (timeDiffinMinutes > MAX_REORG_ELAPSED_TIME_MINUTES)) {
			logger.debug("Perform DB re-org");
			if (dm.doReOrg()) {
				storeLastReOrgTime(currentTime);
			}
		}
		// Runstats run on every call, whether or not a reorg took place.
		dm.doRunStats();
	}

	public void performEngineRestart() throws ModelApiException {
		final String msgPrefix = "Engine Restart :: ";

		// Atomically claims the restart; a second caller finds it set, logs and returns without an
		// exception.
		if (restartInProgress.compareAndSet(false, true)) {

			try {
				boolean success = true;

				// Waits: 60 s after stop, 30 s between status polls, and at most 30 min of polling
				// per attempt.
				final int stopWait = 60000;             //  60 seconds
				final int startWaitStep = 30000;       //  30 seconds
				final int maxStartWait = 1800000;       //  30 minutes

				int attempt = 1;
				// An attempt that fails at any step makes the loop try the whole stop, start and
				// check sequence once more.
				final int maxAttempts = 2;

				final String cmdControl = Activator.getTaddmBinDirPath() + "/control";
				// Both commands run the control script under the taddmusr account, through sudo.
				final String cmdStop = "sudo -u taddmusr " + cmdControl + " stop";
				final String cmdStart = "sudo -u taddmusr " + cmdControl + " start";
				NativeCommand ncStop = null;
				NativeCommand ncStart = null;

				int rc = 0;
				do {
					logger.info(msgPrefix + "About to perform (attempt: " + attempt + "; max. attempts: " + maxAttempts + ").");

					// Step 1: Stopping the engine
					logger.info(msgPrefix + "Stopping the engine.");
					logger.debug(msgPrefix + "Native command: '" + cmdStop + "'");
					try {
						ncStop = new NativeCommand();
						rc = ncStop.exec(cmdStop);
						// A non-zero return code or an exception marks the step failed, and the
						// later steps of this attempt are skipped.
						success = (rc == 0);

						if(success) {
							logger.info(msgPrefix + "Engine stop command executed successfully (" + ncStop.getCommandOutput() + ").");
						} else {
							logger.error(msgPrefix + "Engine stop command resulted in an error (RC: " + rc + "; " + ncStop.getCommandOutput() + ").");
						}
					} catch (Exception e) {
						logger.error(msgPrefix + "Exception caught while stopping the engine.", e);
						success = false;
					}

					// Step 2: Starting the engine
					if (success) {

						// Step 2a: Some time is required to be provided for allowing all engine components to stop
						logger.info(msgPrefix + "Waiting some time for allowing all engine components to stop (" + stopWait / 1000 + " seconds).");
						try {
							// An interrupt only cuts the wait short and is logged; the start still
							// follows.
							Thread.sleep(stopWait);
						} catch (InterruptedException ie) {
							logger.warn(msgPrefix + "The wait was interrupted.");
						}

						// Step 2b: Starting the engine
						logger.info(msgPrefix + "Starting the engine.");
						logger.debug(msgPrefix + "Native command: '" + cmdStart + "'");
						try {
							ncStart = new NativeCommand();
							rc = ncStart.exec(cmdStart);
							success = (rc == 0);

							if(success) {
								logger.info(msgPrefix + "Engine start command executed successfully (" + ncStart.getCommandOutput() + ").");
							} else {
								logger.error(msgPrefix + "Engine start command resulted in an error (RC: " + rc + "; " + ncStart.getCommandOutput() + ").");
							}
						} catch (Exception e) {
							logger.error(msgPrefix + "Exception caught while starting the engine.", e);
							success = false;
						}
					}

					// Step 3: Waiting for the engine to be fully operational
					if (success) {
						// Start of the polling window that the 30-minute limit is measured
						// against.
						final Calendar initTime = Calendar.getInstance(); // current time
						boolean statusOK = false;
						boolean waitMore = true;
						do {
							// Step 3a: Some time must be provided for allowing all engine components to initialize
							try {
								logger.info(msgPrefix + "Waiting " + startWaitStep / 1000 + " seconds to allow all components to initialize.");
								Thread.sleep(startWaitStep);
							} catch (InterruptedException ie) {
								logger.warn(msgPrefix + "The wait was interrupted.");
							}

							// Step 3b: Verifying if all engine components are up and running
							logger.info(msgPrefix + "Verifying if the engine is now fully operational...");
							ControlStatus controlStatus = null;
							List<String> componentNames = null;
							boolean allStarted = false;
							boolean atLeastOneFailed = false;
							try {
								controlStatus = ControlStatus.create();
							} catch (Exception e) {
								logger.error(msgPrefix + "Exception caught while retrieving engine status.", e);
								// A failed status read fails the attempt, ending the polling loop.
								success = false;
							}

							if (success) {
								componentNames = controlStatus.getComponentNames();
								// An empty component list counts as not started yet, so polling
								// continues until the time limit.
								if (componentNames.size() > 0) {
									// Initialize the flag assuming all components are in correct status
									allStarted = true;
									// Retrieve the status for all components
									for (String componentName : componentNames) {
										final String componentStatus = controlStatus.getStatus(componentName);
										logger.info(msgPrefix + "Component status - \"" + componentName + "\" : " + componentStatus);
										// Every component must report "started", ignoring case; a
										// single "failed" ends the attempt even if others are
										// still starting.
										allStarted = allStarted && componentStatus.equalsIgnoreCase("started");
										atLeastOneFailed = atLeastOneFailed || componentStatus.equalsIgnoreCase("failed");
									}
								} else {
									allStarted = false;
								}

								// If at least one component failed to restart, then the whole process has failed
								if (atLeastOneFailed) {
									logger.error(msgPrefix + "At least an engine component failed to restart.");
									success = false;
								} else if (allStarted) {
									statusOK = true;
								} else {
									// Some components are neither "started" nor "failed" yet: keep waiting until the time limit
									final Calendar now = Calendar.getInstance(); // current time
									final long diff = now.getTimeInMillis() - initTime.getTimeInMillis();
									// Checked only after each 30 s sleep, so the last poll can
									// land a little past the 30-minute mark before the attempt
									// gives up.
									waitMore = diff <= maxStartWait;
									success = waitMore;

									if (success) {
										logger.info(msgPrefix + "Engine initialization is still in progress after " + (diff / 1000) + " seconds.");
									} else {
										logger.error(msgPrefix + "Engine failed to restart after the " + (maxStartWait / 60000) + " minutes limit.");
									}
								}
							}
						}
						while (!statusOK && success);

						// Step 3c: Checking if everything went fine while waiting for the engine
						success = statusOK;
						if(statusOK) {
							logger.info(msgPrefix + "Verified: the engine has been successfully started.");
						} else {
							logger.error(msgPrefix + "Could not verify that the engine is now fully operational.");
						}
					}

					if (success) {
						logger.info(msgPrefix + "Finished successfully.");
					}
				} while ((!success) && (++attempt) <= maxAttempts);

				if (!success) {
					// Thrown only after every attempt has failed; the finally block still clears
					// the in-progress flag.
					throw new ModelApiException(ERROR_GENERAL, "Engine couldn't be restarted.");
				}
			}
			finally {
				// Cleared on success, failure or exception, so a later restart request is
				// accepted.
				restartInProgress.set(false);
			}
		} else {
			logger.error(msgPrefix + "Engine restart is already in progress. Ignoring subsequent request.");
		}
	}

	public boolean isEngineRestartInProgress() {
		return restartInProgress.get();
	}

	public void abortDiscovery(String runId) throws ModelApiException {

		// Like the other request methods, the call runs on this api's connection, which is closed
		// afterwards. Failures, including a non-numeric run id, are only logged, never thrown.
		openConnection();
		final TaddmConnection c = getConnection();
		try {
			CMDBApi api = c.getCmdbApi();
			api.abortDiscovery(Long.valueOf(runId));
			logger.debug("abortDiscovery successful");
		} catch (Exception e) {
			logger.error("abortDiscovery failed: " + e);
		} finally {
			closeConnection();
		}
	}

	/** We'll keep track of the last re-org date in this file.
	 */
	private boolean storeLastReOrgTime(long time) {
		// Saves the reorg time in milliseconds under LAST_REORG and returns false, after logging,
		// if the file cannot be created or written.
		Properties props = new Properties();

		final IPath path = Activator.getDefault().getStateLocation();
		// The file name is appended to the state location path as a string.
		final File propFile = new File(path + DB_MAINT_FILE);

		if (!propFile.exists()) {
			try {
				propFile.createNewFile();
				logger.debug("Created file: " + propFile);
			} catch (IOException e) {
				logger.error("Error creating file: " + e);
				return false;
			}
		}

		FileInputStream in = null;
		FileOutputStream out = null;
		try {
			in = new FileInputStream(propFile);
			// Existing properties are loaded first so other keys in the file are kept when it is
			// rewritten.
			props.load(in);
			in.close();
			props.setProperty(LAST_REORG, Long.toString(time));
			out = new FileOutputStream(propFile);
			props.store(out, null);
			out.close();
			logger.debug("Stored time: " + time);
		} catch (IOException e) {
			logger.error("Error storing time: " + e);
			return false;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// ignore
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
		return true;
	}

	private long getLastReOrgTime() {
		// Stays 0 when the file is missing or cannot be read, which performDBMaintenance treats as
		// overdue.
		long time = 0;
		final IPath path = Activator.getDefault().getStateLocation();
		final File propFile = new File(path + DB_MAINT_FILE);
		if (propFile.exists()) {
			Properties properties = new Properties();
			FileInputStream in = null;
			try {
				in = new FileInputStream(propFile);
				properties.load(in);
				String stime = properties.getProperty(LAST_REORG);
				time = Long.parseLong(stime);
			} catch (IOException e) {
				logger.error("Error loading DBMaintenance.properties: " + e);
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						//ignore
					}
				}
			}
		}
		logger.debug("Last reorg time (ms): " + time);
		return time;
	}

	public void updateScopeElement(String scopesetPid, ScopeElement scopeElement, List<ScopeElement> exclusions) throws ModelApiException {
		checkAlive();

		openConnection();
		try {
			UpdateScopeElementRequest req = new UpdateScopeElementRequest(getConnection());
			req.setScopesetPid(scopesetPid);
			req.setScopeElement(scopeElement);
			// Same parameters as addScopeElement, sent as an update to the existing element.
			req.setScopeExclusions(exclusions);
			req.run(null);
		} finally {
			closeConnection();
		}

	}

	public void deleteCDMObjectsExceedingAge(int days, String[] cdmObjects, IProgressMonitor progress) {
		DBMaintenance dm = new DBMaintenance();
		// Delegates to DBMaintenance; no connection or checkAlive is involved.
		dm.deleteCDMObjectsExceedingAge(days, cdmObjects, progress);
	}

	public void deleteCDMObjects(String[] cdmObjects, IProgressMonitor progress) {
		DBMaintenance dm = new DBMaintenance();
		// Like the age-based delete, but without the day limit.
		dm.deleteCDMObjects(cdmObjects, progress);
	}

	public boolean isComputerSystem(String className) {
		Class<?> clazz = null;
		if (className != null) {
			try {
				// Loaded through ComputerSystem's class loader; a null or unknown class name gives
				// false, and the class or any subtype of ComputerSystem gives true.
				clazz = ComputerSystem.class.getClassLoader().loadClass(className);
			} catch (ClassNotFoundException e) {
				clazz = null;
			}
		}
		return (clazz == null ? false : ComputerSystem.class.isAssignableFrom(clazz));
	}

	public int getTransmissionRetryWaittime() {
		// Each collection setting is read from the CollectionProperties singleton on every call.
		final CollectionProperties props = CollectionProperties.getInstance();
		return props.getTransmissionRetryWaittime();
	}

	public int getTransmissionRetryCount() {
		final CollectionProperties props = CollectionProperties.getInstance();
		return props.getTransmissionRetryCount();
	}

	public int getScopeSetLimit() {
		final CollectionProperties props = CollectionProperties.getInstance();
		return props.getScopeSetLimit();
	}

	public String getInventoryCleanUpObjects() {
		final CollectionProperties props = CollectionProperties.getInstance();
		return props.getInventoryCleanUpObjects();
	}

	public String getClearInventoryDataObjects() {
		final CollectionProperties props = CollectionProperties.getInstance();
		return props.getClearInventoryDataObjects();
	}
	
	public Job[] getTaddmRunningJobs() {
	  // The maintenance jobs call setFamily(this), so this api is the family passed to the job
	  // manager's find.
	  return Job.getJobManager().find(this);
	}
	

}
