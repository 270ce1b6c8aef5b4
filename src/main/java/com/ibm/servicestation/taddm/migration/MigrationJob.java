package com.ibm.servicestation.taddm.migration;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.model.IModelApi;
import com.ibm.servicestation.taddm.Messages;
import com.ibm.servicestation.utils.Duration;

import java.lang.invoke.MethodHandles;
import java.util.Dictionary;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobManager;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.osgi.util.NLS;
import org.osgi.service.component.ComponentContext;

/**
 * Runs the Dynamic Scope Set and credential migrations, rescheduling itself until they
 * succeed. It uses the Eclipse jobs framework to do so. 
 */
public class MigrationJob extends Job {

	/** IBM copyright */
	static final String COPYRIGHT = "IBM Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright IBM Corp. 2011, 2022";

	/** The single instance */
	private static MigrationJob instance;

	/** Logger */
	private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());
        
	/** The {@link IModelApi} service instance */
	private IModelApi api_;
        
	/** Whether or not we are still alive (SCR activated) */
	private volatile boolean alive_;

	/** Delay before the first run */
	private static final Duration INITIAL_DELAY = new Duration(0, 0, 0, 30);
        
	/** If failed to complete successfully then try again at this regular interval */
	private static final Duration RETRY_DELAY = new Duration(0, 0, 5, 0);
        
	/**
	 * Constructor.
	 */
	public MigrationJob() {
		// The name given here is temporary. activate replaces it with one taken from the component
		// properties.
		super(MigrationJob.class.getSimpleName());

		// Low priority...
		setPriority(Job.BUILD);

		// Detach from user
		setUser(false);
	}

	/**
	 * Get the single instance.
	 * 
	 * @return {@link MigrationJob}
	 */
	public static synchronized MigrationJob getJob() {
		// Returns null before activation and after deactivation.
		return instance;
	}

	/**
	 * OSGI SCR activation. We will grab the declarative services and start scheduling ourselves.
	 * 
	 * @param ctx
	 *            given {@link ComponentContext}
	 */
	protected void activate(final ComponentContext ctx) {
		// Set before any scheduling so that setApi calls from this point on trigger a reschedule.
		alive_ = true;

		Dictionary<String, Object> props = ctx.getProperties();

		// Name precedence is job.name, then service.description, then the simple class name.
		String name = (String) props.get("job.name");
		if (name == null) {
			name = (String) props.get("service.description");
		}
		if (name == null) {
			name = getClass().getSimpleName();
		}
		setName(name);
            
		// Let others know about us
		instance = this;

		// Schedule our initial service run
		schedule(INITIAL_DELAY.getTime());

		logger.debug(NLS.bind(Messages.service_activate, this, props));
	}

	/**
	 * Deactivation. Just need to cancel any existing scheduled work we have.
	 * 
	 * @param ctx
	 *            given {@link ComponentContext}
	 */
	protected void deactivate(final ComponentContext ctx) {
		if (logger.isDebugEnabled()) {
			logger.debug(NLS.bind(Messages.service_deactivate, this));
		}

		// Cleared first so that a concurrent setApi does not reschedule the job after it has been
		// cancelled.
		alive_ = false;

		// Remove ourselves
		instance = null;

		// Remove any instances of us from the schedule
		IJobManager jm = Job.getJobManager();

		jm.cancel(this);

		// Make sure it's no longer running as well
		try {
			// Waits for any run in progress to finish. A run that ends after the cancel finds
			// alive_ cleared and does not reschedule itself.
			jm.join(this, null);
		} catch (Exception e) {
			// Oh well... all hope is lost, we can't help it now
		}
	}

	/**
	 * Run the migrations and re-schedule ourselves if they did not complete successfully.
	 * 
	 * @param monitor
	 *            given {@link IProgressMonitor}
	 * @return {@link IStatus#OK_STATUS}
	 */
	protected IStatus run(final IProgressMonitor monitor) {
		logger.debug("Migration job started: " + this);

		boolean migrationSuccessful = false;
		try {
			IModelApi api = api_;
			if (api == null) {
				logger.warn("Unable to find API");
				// Do not set migrate successful flag since we cannot complete migrations now.
			} else {
				// Migrate HMC Dynamic Scope Sets
				DynamicScopeSetMigration scopeSetMigration = new DynamicScopeSetMigration();
				// Credential migration runs only after the scope set migration succeeds. It
				// deletes PKI credentials whose scope set has no key of its own, so it has to wait
				// until the HMC entries have been converted.
				migrationSuccessful = scopeSetMigration.migrate(api);
				if (migrationSuccessful) {
					// Migrate credentials, dynamic scope sets must already be successful if we get here
					migrationSuccessful = false;
					CredentialsPkiMigration credentialsMigration = new CredentialsPkiMigration();
					migrationSuccessful = credentialsMigration.migrate(api);
				}
			}

		} catch (OperationCanceledException e) {
			logger.warn("Migrate operation cancelled");
			// Reschedule or not will be handled in finally block

		} catch (Exception e) {
			logger.error("Unable to migrate");
			// Reschedule or not will be handled in finally block

		} finally {
			// Every failure, including a missing API, an exception or a cancellation, retries
			// after five minutes while the component is active. A successful run is never
			// rescheduled.
			if (!migrationSuccessful && alive_) {
				logger.warn("Migration rescheduled");
				schedule(RETRY_DELAY.getTime());
			}
		}
		logger.debug("Migration job ended");

		// Always OK, because failures are handled by rescheduling rather than reported through the
		// job status.
		return Status.OK_STATUS;
	}

	/**
	 * The job is its own family, so the job manager's cancel and join in deactivate reach it.
	 */
	@Override
	public boolean belongsTo(final Object family) {
		return family == this;
	}

	/**
	 * Optional binding.
	 * 
	 * @param api
	 *            to set
	 */
	protected void setApi(final IModelApi api) {
		logger.debug("Set model api: " + api);
		api_ = api;

		// Start work again asap
		if (alive_) {
			// Cancels any pending run and restarts after the initial delay, using the newly bound
			// API.
			cancel();
			schedule(INITIAL_DELAY.getTime());
		}
	}

	/**
	 * Unbinding.
	 * 
	 * @param api
	 *            to unset
	 */
	protected void unsetApi(final IModelApi api) {
		logger.debug("Unset model api: " + api);
		// The job is cancelled but not rescheduled. A run already in progress may still reschedule
		// itself, and it will then find no API.
		api_ = null;

		// Back to sleep
		cancel();
	}
}
