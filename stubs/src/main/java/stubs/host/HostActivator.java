// Stand-in for the appliance host: starts the server and device stand-ins, delivers the plug-in's configuration.
package stubs.host;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Properties;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.util.tracker.ServiceTracker;

import com.ibm.servicestation.credentials.IEsxiCredentialTest;
import com.ibm.servicestation.model.IModelApi;

import stubs.devices.DeviceServer;
import stubs.server.DiscoveryServer;

/**
 * Stand-in for the appliance host's part around the plug-in: starts the discovery server stand-in on this
 * machine and the device stand-ins that the credential tests reach (stubs.devices), offers the appliance's
 * IEsxiCredentialTest service, and delivers the plug-in's configuration through Configuration Admin, pointing it at that server.
 * Its settings are the file named by the framework property {@code taddm.stubs.settings}. At the console,
 * {@code bean <class>} makes one of the beans the appliance hands to the plug-in's services (Gogo calls the
 * services' and beans' methods itself).
 */
public class HostActivator implements BundleActivator {

	/** The configuration pid of the plug-in's TaddmModelApiService. */
	public static final String SOURCE_PID = "com.ibm.servicestation.taddm.model.TaddmModelApiService";

	private DiscoveryServer server;

	private DeviceServer devices;

	private ServiceTracker<ConfigurationAdmin, ConfigurationAdmin> configAdmin;

	private ModelApi modelApi;

	/** Reads the stand-ins' settings file. */
	public static Properties settings(String path) throws Exception {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(path)) {
			p.load(in);
		}
		return p;
	}

	@Override
	public void start(BundleContext context) throws Exception {
		Properties settings = settings(context.getProperty("taddm.stubs.settings"));
		int port = Integer.parseInt(settings.getProperty("server.port"));
		String user = settings.getProperty("server.user");
		server = new DiscoveryServer(port, user, settings.getProperty("server.password"));
		server.start();
		devices = new DeviceServer(DeviceServer.SETTINGS);
		devices.start();

		configAdmin = new ServiceTracker<ConfigurationAdmin, ConfigurationAdmin>(context, ConfigurationAdmin.class, null) {
			@Override
			public ConfigurationAdmin addingService(org.osgi.framework.ServiceReference<ConfigurationAdmin> ref) {
				ConfigurationAdmin ca = super.addingService(ref);
				try {
					Configuration c = ca.getConfiguration(SOURCE_PID, null);
					Hashtable<String, Object> props = new Hashtable<String, Object>();
					props.put("source.enabled", Boolean.TRUE);
					props.put("source.host", "127.0.0.1");
					props.put("source.port", Integer.valueOf(port));
					props.put("source.userid", user);
					props.put("source.mode", "embedded");
					c.update(props);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return ca;
			}
		};
		configAdmin.open();

		Hashtable<String, Object> commands = new Hashtable<String, Object>();
		commands.put("osgi.command.scope", "host");
		commands.put("osgi.command.function", new String[] { "bean", "proxy" });
		context.registerService(HostActivator.class, this, commands);

		Hashtable<String, Object> appliance = new Hashtable<String, Object>();
		appliance.put("osgi.command.scope", "host");
		appliance.put("osgi.command.function", new String[] { "backup", "restore", "download", "doctext", "docset" });
		context.registerService(Appliance.class, new Appliance(context), appliance);

		modelApi = new ModelApi(context);
		context.registerService(IModelApi.class, modelApi, null);
		context.registerService(IEsxiCredentialTest.class, new EsxiCredentialTest(), null);
	}

	/** Console command: a new bean of the named class of the appliance's model. */
	public Object bean(String className) throws Exception {
		return Class.forName(className, true, HostActivator.class.getClassLoader()).getConstructor().newInstance();
	}

	/** Console command: a collection proxy that puts the files it is handed into the folder. */
	public CollectionProxy proxy(String folder) {
		return new CollectionProxy(new java.io.File(folder));
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		modelApi.close();
		configAdmin.close();
		server.stop();
		devices.stop();
	}
}
