// Part of the plain stand-in for the discovery server (see DiscoveryServer): the model classes it knows.
package stubs.server;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The model classes the server stand-in knows, each with its base class: the classes the plug-in names
 * (queries, REST paths, xsi:types) and those of the client library's stand-in. A class it does not
 * know is taken as a direct subclass of ModelObject.
 */
public final class ModelClasses {

	/** The root of all model classes. */
	public static final String ROOT = "com.collation.platform.model.ModelObject";

	private static final String M = "com.collation.platform.model.";

	/** The class of scope sets. */
	public static final String SCOPE = M + "discovery.scope.Scope";

	/** The class of discovery access entries (credentials). */
	public static final String ACCESS_ENTRY = M + "discovery.AccessEntry";

	/** Full class name -> full name of its base class. */
	private static final Map<String, String> BASE = new LinkedHashMap<String, String>();

	static {
		add(ROOT, null);
		add(M + "topology.sys.ComputerSystem", ROOT);
		add(M + "topology.sys.UnitaryComputerSystem", M + "topology.sys.ComputerSystem");
		add(M + "topology.sys.aix.AixUnitaryComputerSystem", M + "topology.sys.UnitaryComputerSystem");
		add(M + "topology.sys.linux.LinuxUnitaryComputerSystem", M + "topology.sys.UnitaryComputerSystem");
		add(M + "topology.sys.OperatingSystem", ROOT);
		add(M + "topology.sys.linux.Linux", M + "topology.sys.OperatingSystem");
		add(M + "topology.app.AppServer", ROOT);
		add(M + "topology.app.DatabaseServer", ROOT);
		add(M + "topology.app.BusinessSystem", ROOT);
		add(M + "topology.net.IpAddress", ROOT);
		add(M + "topology.net.IpInterface", ROOT);
		add(M + "topology.net.IpNetwork", ROOT);
		add(M + "topology.net.L2Interface", ROOT);
		add(M + "topology.dev.StorageExtent", ROOT);
		add(M + "topology.storage.StorageSubSystem", ROOT);
		add(M + "topology.storage.TapeLibrary", ROOT);
		add(M + "topology.phys.physpkg.PhysicalPackage", ROOT);
		add(M + "topology.phys.equipment.hvac.Chiller", ROOT);
		add(M + "topology.meta.ObjectClass", ROOT);
		add(M + "topology.meta.ObjectAttribute", ROOT);
		add(M + "topology.meta.UserDataMeta", ROOT);
		add(M + "topology.meta.UserDataAttributeMeta", ROOT);
		add(M + "discovery.scope.Scope", ROOT);
		add(M + "discovery.scope.ScopeElement", ROOT);
		add(M + "discovery.scope.IpAddressScope", M + "discovery.scope.ScopeElement");
		add(M + "discovery.scope.IpRangeScope", M + "discovery.scope.ScopeElement");
		add(M + "discovery.scope.IpNetworkScope", M + "discovery.scope.ScopeElement");
		add(M + "discovery.profile.DiscoveryProfile", ROOT);
		add(M + "discovery.profile.RunDefinition", ROOT);
		add(M + "discovery.Configuration", ROOT);
		add(M + "discovery.DiscoveryRun", ROOT);
		add(M + "discovery.AccessEntry", ROOT);
	}

	private ModelClasses() {
	}

	private static void add(String name, String base) {
		BASE.put(name, base);
	}

	/** The full names of all known classes. */
	public static String[] names() {
		return BASE.keySet().toArray(new String[BASE.size()]);
	}

	/** The last part of a class name. */
	public static String shortName(String name) {
		return name.substring(name.lastIndexOf('.') + 1);
	}

	/** The full name of a known class given by its short or full name; null when not known. */
	public static String fullName(String name) {
		if (BASE.containsKey(name)) {
			return name;
		}
		for (String full : BASE.keySet()) {
			if (shortName(full).equals(name)) {
				return full;
			}
		}
		return null;
	}

	/** The full name of the base class of a class (full name); null for the root. */
	public static String base(String className) {
		return ROOT.equals(className) ? null : BASE.getOrDefault(className, ROOT);
	}

	/** Whether the class (full name) is the given class (short or full name) or one of its subclasses. */
	public static boolean isA(String className, String base) {
		for (String c = className; c != null; c = base(c)) {
			if (c.equals(base) || shortName(c).equals(base)) {
				return true;
			}
		}
		return false;
	}

	/** Whether the name (short or full) names a known class. */
	public static boolean isKnown(String name) {
		return fullName(name) != null;
	}
}
