// Stand-in for the appliance's part in backup, restore, log download and properties editing, as console commands.
package stubs.host;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

import com.ibm.servicestation.backup.IBackupProvider;
import com.ibm.servicestation.logging.ILogDownloadProvider;
import com.ibm.servicestation.text.IPropertiesDocument;

/**
 * Stand-in for the appliance's part in its backup and restore, log download and properties editing, as
 * console commands: {@code backup <zip>} records every {@link IBackupProvider} into one zip;
 * {@code restore <zip>} prepares every provider, then commits each, or rolls back each whose prepare
 * returned an error or cancel status; {@code download <zip>} writes the logs of every
 * {@link ILogDownloadProvider} into a zip;
 * {@code doctext <name>} and {@code docset <name> <line>...} read and write the text of the
 * {@link IPropertiesDocument} whose {@code path} ends with the name. Providers are called in the order of
 * their service ranking, highest first.
 */
public class Appliance {

	private final BundleContext context_;

	public Appliance(BundleContext context) {
		context_ = context;
	}

	/** The services of a type, highest ranking first. */
	private <S> List<ServiceReference<S>> references(Class<S> type) throws Exception {
		List<ServiceReference<S>> refs = new ArrayList<ServiceReference<S>>(context_.getServiceReferences(type, null));
		Collections.sort(refs, Collections.reverseOrder());
		return refs;
	}

	/** The services of the references, held until {@link #release(List)}. */
	private <S> List<S> services(List<ServiceReference<S>> refs) {
		List<S> services = new ArrayList<S>();
		for (ServiceReference<S> ref : refs) {
			services.add(context_.getService(ref));
		}
		return services;
	}

	private void release(List<? extends ServiceReference<?>> refs) {
		for (ServiceReference<?> ref : refs) {
			context_.ungetService(ref);
		}
	}

	/** Console command: backs up every backup provider into the zip; lists the providers and entries. */
	public String backup(String file) throws Exception {
		List<ServiceReference<IBackupProvider>> refs = references(IBackupProvider.class);
		StringBuilder sb = new StringBuilder();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			for (IBackupProvider p : services(refs)) {
				p.record(zip);
				sb.append("recorded ").append(p).append('\n');
			}
		} finally {
			release(refs);
		}
		return sb.append(entries(file)).toString();
	}

	/**
	 * Console command: restores every backup provider from the zip: prepares each, then commits each, or
	 * rolls back each whose prepare returned an error or cancel status; lists each step and status.
	 */
	public String restore(String file) throws Exception {
		List<ServiceReference<IBackupProvider>> refs = references(IBackupProvider.class);
		StringBuilder sb = new StringBuilder();
		try (ZipFile zip = new ZipFile(file)) {
			List<IBackupProvider> providers = services(refs);
			List<Boolean> failed = new ArrayList<Boolean>();
			for (IBackupProvider p : providers) {
				IStatus status;
				try {
					status = p.prepare(zip);
				} catch (RuntimeException e) {
					status = new Status(IStatus.ERROR, "taddm.stubs", e.toString(), e);
				}
				failed.add(status.matches(IStatus.ERROR | IStatus.CANCEL));
				sb.append("prepared ").append(p).append(": ").append(status).append('\n');
			}
			for (int i = 0; i < providers.size(); i++) {
				if (failed.get(i)) {
					providers.get(i).rollback();
				} else {
					providers.get(i).commit();
				}
				sb.append(failed.get(i) ? "rolled back " : "committed ").append(providers.get(i)).append('\n');
			}
		} finally {
			release(refs);
		}
		return sb.toString();
	}

	/** Console command: writes the logs of every log download provider into the zip; lists the entries. */
	public String download(String file) throws Exception {
		List<ServiceReference<ILogDownloadProvider>> refs = references(ILogDownloadProvider.class);
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			for (ILogDownloadProvider p : services(refs)) {
				p.download(zip);
			}
		} finally {
			release(refs);
		}
		return entries(file);
	}

	/** The entries of a zip, one a line with its size. */
	private static String entries(String file) throws Exception {
		StringBuilder sb = new StringBuilder();
		try (ZipFile zip = new ZipFile(file)) {
			for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
				ZipEntry entry = e.nextElement();
				sb.append(entry.getName()).append(" (").append(entry.getSize()).append(" bytes)\n");
			}
		}
		return sb.toString();
	}

	/** Console command: the text of the properties document whose path ends with the name. */
	public String doctext(String name) throws Exception {
		ServiceReference<IPropertiesDocument> ref = document(name);
		try {
			return context_.getService(ref).getText();
		} finally {
			context_.ungetService(ref);
		}
	}

	/** Console command: sets the text of the properties document whose path ends with the name, one argument a line. */
	public void docset(String name, String[] lines) throws Exception {
		ServiceReference<IPropertiesDocument> ref = document(name);
		try {
			context_.getService(ref).setText(String.join("\n", lines) + "\n");
		} finally {
			context_.ungetService(ref);
		}
	}

	private ServiceReference<IPropertiesDocument> document(String name) throws Exception {
		for (ServiceReference<IPropertiesDocument> ref : references(IPropertiesDocument.class)) {
			if (String.valueOf(ref.getProperty("path")).endsWith(name)) {
				return ref;
			}
		}
		throw new IllegalArgumentException("No properties document " + name);
	}
}
