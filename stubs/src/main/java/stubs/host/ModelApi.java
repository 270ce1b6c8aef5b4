// Stand-in for the appliance's model service (IModelApi), handed to the plug-in's migration job.
package stubs.host;

import java.util.List;

import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

import com.ibm.servicestation.model.AccessEntry;
import com.ibm.servicestation.model.IModelApi;
import com.ibm.servicestation.model.IModelApiProvider;
import com.ibm.servicestation.model.ModelApiException;
import com.ibm.servicestation.model.ScopeSet;

/**
 * Stand-in for the appliance's model service (IModelApi), as the appliance offers it to the plug-in: each
 * call is run by the IModelApiProvider service (the plug-in's model API) that is registered at the time.
 */
public class ModelApi implements IModelApi {

	private final ServiceTracker<IModelApiProvider, IModelApiProvider> provider_;

	public ModelApi(BundleContext context) {
		provider_ = new ServiceTracker<IModelApiProvider, IModelApiProvider>(context, IModelApiProvider.class, null);
		provider_.open();
	}

	/** Stops tracking the provider. */
	public void close() {
		provider_.close();
	}

	/** The registered provider; a ModelApiException if there is none. */
	private IModelApiProvider provider() throws ModelApiException {
		IModelApiProvider p = provider_.getService();
		if (p == null) {
			throw new ModelApiException(0, "No model API provider registered");
		}
		return p;
	}

	@Override
	public List<AccessEntry> getAccessEntriesUserThread() throws ModelApiException {
		return provider().getAccessEntries();
	}

	@Override
	public void addAccessEntryUserThread(AccessEntry entry) throws ModelApiException {
		provider().addAccessEntry(entry);
	}

	@Override
	public boolean updateAccessEntryUserThread(AccessEntry entry) throws ModelApiException {
		try {
			return provider().updateAccessEntry(entry);
		} catch (ModelApiException e) {
			throw e;
		} catch (Exception e) {
			throw new ModelApiException(0, e);
		}
	}

	@Override
	public boolean deleteAccessEntryUserThread(AccessEntry entry) throws ModelApiException {
		return provider().deleteAccessEntry(entry);
	}

	@Override
	public List<ScopeSet> getScopeSetsUserThread(boolean fill) throws ModelApiException {
		return provider().getScopeSets(fill);
	}

	@Override
	public boolean toggleScopeSetStatusUserThread(String scopeSetName, boolean enabled) throws ModelApiException {
		IModelApiProvider p = provider();
		String pid = null;
		for (ScopeSet s : p.getScopeSets(false)) {
			if (s.getName().equals(scopeSetName)) {
				pid = s.getPid();
			}
		}
		return p.toggleScopeSetStatus(scopeSetName, pid, enabled);
	}
}
