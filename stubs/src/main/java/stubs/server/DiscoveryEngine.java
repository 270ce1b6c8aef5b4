// Part of the plain stand-in for the discovery server (see DiscoveryServer): its discovery engine, with the
// profiles and sensors the server ships. A run is simulated: no address is contacted; the run moves on by
// itself and writes the sensor logs of its targets, saying that they were not contacted.
package stubs.server;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import stubs.server.ModelStore.Ref;
import stubs.server.ModelStore.StoredObject;

/**
 * The discovery engine of the server stand-in. It keeps its discovery runs as DiscoveryRun objects in the
 * store: {@code discoverRunId}, {@code runName}, {@code initiator}, {@code discoveryProfile} (name),
 * {@code serverId}, {@code scopeElements} (references to the scope elements run), {@code startTime},
 * {@code endTime} (ms since 1970), {@code status} (0 started, 1 running, 2 finished) and, once finished,
 * {@code terminationType} (0 completed, 1 aborted).
 * <p>
 * A started run waits {@link #START_MS}, then runs each target address for {@link #TARGET_MS}: every
 * enabled sensor of its profile writes {@code <sensor>-<address>.log} in the run's folder
 * {@code <sensor logs>/<runId>}; then the run is finished. The targets are the addresses of the scope
 * elements (single addresses, IPv4 ranges and networks, less their exclusions), at most
 * {@link #MAX_TARGETS} of them.
 * <p>
 * From its start the store holds the sensors (Configuration objects of family DiscoverSensor) and the
 * profiles "Level 1 Discovery", "Level 2 Discovery" and "Level 3 Discovery" that refer to them.
 */
public final class DiscoveryEngine {

	/** The folder of the runs' sensor logs. */
	public static final File SENSOR_LOGS = new File("/opt/ibm/taddm/dist/log/sensors");

	/** Time from the start of a run until it runs. */
	public static final long START_MS = 2000;

	/** Time a run spends on one target address. */
	public static final long TARGET_MS = 3000;

	/** Most target addresses of one run. */
	public static final int MAX_TARGETS = 64;

	private static final String M = "com.collation.platform.model.";
	private static final String RUN = M + "discovery.DiscoveryRun";
	private static final String CONFIGURATION = M + "discovery.Configuration";
	private static final String PROFILE = M + "discovery.profile.DiscoveryProfile";

	/** One run that has not finished yet. */
	private static final class Run {
		final long runId;
		final String guid;
		final String runName;
		final String profileName;
		final List<String> targets;
		final List<String> sensors;
		int next;
		ScheduledFuture<?> step;

		Run(long runId, String guid, String runName, String profileName, List<String> targets, List<String> sensors) {
			this.runId = runId;
			this.guid = guid;
			this.runName = runName;
			this.profileName = profileName;
			this.targets = targets;
			this.sensors = sensors;
		}
	}

	private final ModelStore store_;
	private final String serverId_;
	private final ScheduledExecutorService timer_;
	/** The runs not finished, by run id. */
	private final Map<Long, Run> active_ = new LinkedHashMap<Long, Run>();
	private long lastRunId_;

	/**
	 * @param serverId the server's id, written in its runs
	 */
	DiscoveryEngine(ModelStore store, String serverId) {
		store_ = store;
		serverId_ = serverId;
		timer_ = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "discovery-engine");
			t.setDaemon(true);
			return t;
		});
		addDefaults();
	}

	/** Stores the sensors and profiles a server ships with. */
	private void addDefaults() {
		Map<String, Ref> sensors = new LinkedHashMap<String, Ref>();
		String[][] names = { { "PingSensor", "Ping" }, { "PortSensor", "Port" }, { "SessionSensor", "Session" },
				{ "LinuxWrapSensor", "Linux Computer System" }, { "WinrmSensor", "Windows Computer System (WinRM)" },
				{ "HttpSessionSensor", "HTTP Session" } };
		for (String[] n : names) {
			Map<String, Object> attrs = new LinkedHashMap<String, Object>();
			attrs.put("name", n[0]);
			attrs.put("displayName", n[1]);
			attrs.put("familyName", "DiscoverSensor");
			attrs.put("enabled", Boolean.TRUE);
			sensors.put(n[0], new Ref(store_.create(null, CONFIGURATION, attrs, null).guid));
		}
		addProfile("Level 1 Discovery", "Finds the active addresses and their open ports", sensors, "PingSensor", "PortSensor");
		addProfile("Level 2 Discovery", "Also logs in to the computer systems found (sessions)", sensors, "PingSensor",
				"PortSensor", "SessionSensor", "LinuxWrapSensor", "WinrmSensor");
		addProfile("Level 3 Discovery", "Also discovers the applications of the computer systems", sensors, "PingSensor",
				"PortSensor", "SessionSensor", "LinuxWrapSensor", "WinrmSensor", "HttpSessionSensor");
	}

	private void addProfile(String name, String description, Map<String, Ref> sensors, String... names) {
		List<Object> refs = new ArrayList<Object>();
		for (String n : names) {
			refs.add(sensors.get(n));
		}
		Map<String, Object> attrs = new LinkedHashMap<String, Object>();
		attrs.put("name", name);
		attrs.put("displayName", name);
		attrs.put("description", description);
		attrs.put("sensorConfigurations", refs);
		store_.create(null, PROFILE, attrs, null);
	}

	/** Ends the engine: its runs no longer move on. */
	synchronized void stop() {
		timer_.shutdownNow();
	}

	/**
	 * Starts a discovery run.
	 *
	 * @param profileGuid guid of the stored DiscoveryProfile
	 * @param elementGuids guids of the stored scope elements to discover
	 * @param initiator the user who starts it
	 * @return its run id
	 * @throws IllegalArgumentException when the profile or a scope element is not stored
	 */
	public synchronized long start(String runName, String profileGuid, List<String> elementGuids, String initiator) {
		final StoredObject run;
		final List<String> targets;
		final List<String> sensors = new ArrayList<String>();
		String profileName;
		// the run's start time as yyyyMMddHHmmss followed by its milliseconds, as the server's run ids are
		long runId = Math.max(Long.parseLong(new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date())), lastRunId_ + 1);
		synchronized (store_) {
			StoredObject profile = store_.get(profileGuid);
			if (profile == null || !profile.isA(PROFILE)) {
				throw new IllegalArgumentException("Discovery profile not found: " + profileGuid);
			}
			profileName = String.valueOf(profile.get("name"));
			Object configs = profile.attributes.get("sensorConfigurations");
			if (configs instanceof List) {
				for (Object c : (List<?>) configs) {
					StoredObject sensor = c instanceof Ref ? store_.get(((Ref) c).guid) : null;
					if (sensor != null && "true".equals(String.valueOf(sensor.get("enabled")))) {
						sensors.add(String.valueOf(sensor.get("name")));
					}
				}
			}
			List<Object> refs = new ArrayList<Object>();
			List<StoredObject> elements = new ArrayList<StoredObject>();
			for (String g : elementGuids) {
				StoredObject e = store_.get(g);
				if (e == null || !e.isA("ScopeElement")) {
					throw new IllegalArgumentException("Scope element not found: " + g);
				}
				elements.add(e);
				refs.add(new Ref(e.guid));
			}
			targets = targets(elements);
			Map<String, Object> attrs = new LinkedHashMap<String, Object>();
			attrs.put("discoverRunId", runId);
			attrs.put("runName", runName);
			attrs.put("initiator", initiator);
			attrs.put("discoveryProfile", profileName);
			attrs.put("serverId", serverId_);
			attrs.put("scopeElements", refs);
			attrs.put("startTime", System.currentTimeMillis());
			attrs.put("status", 0);
			run = store_.create(null, RUN, attrs, null);
		}
		lastRunId_ = runId;
		Run r = new Run(runId, run.guid, runName, profileName, targets, sensors);
		new File(SENSOR_LOGS, Long.toString(runId)).mkdirs();
		active_.put(runId, r);
		r.step = timer_.schedule(() -> step(r), START_MS, TimeUnit.MILLISECONDS);
		return runId;
	}

	/** Moves a run on: to its next target, or to finished after the last one. */
	private synchronized void step(Run r) {
		if (active_.get(r.runId) != r) {
			return;
		}
		if (store_.get(r.guid) == null) {
			// deleted while running
			active_.remove(r.runId);
			return;
		}
		if (r.next == 0) {
			update(r, Map.of("status", 1));
		}
		if (r.next < r.targets.size()) {
			String target = r.targets.get(r.next++);
			for (String sensor : r.sensors) {
				writeLog(r, sensor, target);
			}
			r.step = timer_.schedule(() -> step(r), TARGET_MS, TimeUnit.MILLISECONDS);
		} else {
			finish(r, 0);
		}
	}

	private void finish(Run r, int terminationType) {
		active_.remove(r.runId);
		Map<String, Object> changes = new LinkedHashMap<String, Object>();
		changes.put("status", 2);
		changes.put("terminationType", terminationType);
		changes.put("endTime", System.currentTimeMillis());
		update(r, changes);
	}

	private void update(Run r, Map<String, Object> changes) {
		synchronized (store_) {
			if (store_.get(r.guid) != null) {
				store_.update(r.guid, changes);
			}
		}
	}

	/**
	 * Aborts a run that has not finished.
	 *
	 * @return false when there is no such run
	 */
	public synchronized boolean abort(long runId) {
		Run r = active_.get(runId);
		if (r == null) {
			return false;
		}
		r.step.cancel(false);
		finish(r, 1);
		return true;
	}

	/** Aborts all runs that have not finished; returns how many there were. */
	public synchronized int abortAll() {
		int n = 0;
		for (Long runId : new ArrayList<Long>(active_.keySet())) {
			n += abort(runId) ? 1 : 0;
		}
		return n;
	}

	/**
	 * The engine's state: "Running" while a run runs, "Waiting" while a run is started and none runs,
	 * "Aborted" when no run is left and the last one started was aborted, else "Idle".
	 */
	public synchronized String getStatus() {
		boolean waiting = false;
		for (Run r : active_.values()) {
			StoredObject o = store_.get(r.guid);
			if (o != null && "1".equals(String.valueOf(o.get("status")))) {
				return "Running";
			}
			waiting |= o != null;
		}
		if (waiting) {
			return "Waiting";
		}
		StoredObject last = null;
		for (StoredObject o : store_.all(RUN)) {
			if (last == null || number(o.get("startTime")) >= number(last.get("startTime"))) {
				last = o;
			}
		}
		return last != null && "1".equals(String.valueOf(last.get("terminationType"))) ? "Aborted" : "Idle";
	}

	private static long number(Object v) {
		try {
			return Long.parseLong(String.valueOf(v).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** Appends a sensor's log of one target in the run's folder. */
	private void writeLog(Run r, String sensor, String target) {
		File file = new File(new File(SENSOR_LOGS, Long.toString(r.runId)), sensor + "-" + target + ".log");
		SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS");
		String prefix = " [" + r.runId + "] INFO  " + sensor + " " + target + " - ";
		try (PrintWriter out = new PrintWriter(new FileWriter(file, true))) {
			out.println(time.format(new Date()) + prefix + "started by discovery run \"" + r.runName + "\" with profile \""
					+ r.profileName + "\"");
			out.println(time.format(new Date()) + prefix
					+ "not contacted: the discovery server stand-in simulates its runs and reaches no address");
			out.println(time.format(new Date()) + prefix + "finished, nothing discovered");
		} catch (IOException e) {
			System.err.println("Discovery server stand-in: cannot write " + file + ": " + e);
		}
	}

	// ---- scope element addresses --------------------------------------------------------------

	/** The target addresses of the scope elements less their exclusions, at most MAX_TARGETS. */
	private List<String> targets(List<StoredObject> elements) {
		List<String> targets = new ArrayList<String>();
		for (StoredObject e : elements) {
			List<long[]> excluded = new ArrayList<long[]>();
			Object ex = e.attributes.get("excludes");
			for (Object x : ex instanceof List ? (List<?>) ex : ex == null ? List.of() : List.of(ex)) {
				StoredObject xo = x instanceof Ref ? store_.get(((Ref) x).guid) : null;
				long[] range = xo == null ? null : range(xo);
				if (range != null) {
					excluded.add(range);
				}
			}
			long[] range = range(e);
			if (range == null) {
				// an address that is no IPv4 address (a name, IPv6) is taken as it stands
				Object ip = e.get("ip");
				if (ip != null && !targets.contains(ip.toString()) && targets.size() < MAX_TARGETS) {
					targets.add(ip.toString());
				}
				continue;
			}
			for (long a = range[0]; a <= range[1] && targets.size() < MAX_TARGETS; a++) {
				String address = text(a);
				if (!isIn(a, excluded) && !targets.contains(address)) {
					targets.add(address);
				}
			}
		}
		return targets;
	}

	private static boolean isIn(long a, List<long[]> ranges) {
		for (long[] r : ranges) {
			if (a >= r[0] && a <= r[1]) {
				return true;
			}
		}
		return false;
	}

	/** The first and last IPv4 address of a scope element; null when it has none. */
	private static long[] range(StoredObject e) {
		if (e.isA("IpRangeScope")) {
			long start = ipv4(e.get("start"));
			long end = ipv4(e.get("end"));
			return start < 0 || end < start ? null : new long[] { start, end };
		}
		if (e.isA("IpNetworkScope")) {
			long ip = ipv4(e.get("ipAddress"));
			long mask = ipv4(e.get("subnetMask"));
			if (ip < 0 || mask < 0) {
				return null;
			}
			long first = ip & mask;
			long last = first | (~mask & 0xFFFFFFFFL);
			// the network's own and its broadcast address are no hosts
			return last - first > 1 ? new long[] { first + 1, last - 1 } : new long[] { first, last };
		}
		long ip = ipv4(e.get("ip"));
		return ip < 0 ? null : new long[] { ip, ip };
	}

	/** The IPv4 address as a number; -1 when it is none. */
	private static long ipv4(Object text) {
		if (text == null) {
			return -1;
		}
		String[] parts = text.toString().trim().split("\\.", -1);
		if (parts.length != 4) {
			return -1;
		}
		long a = 0;
		for (String p : parts) {
			if (!p.matches("[0-9]{1,3}") || Integer.parseInt(p) > 255) {
				return -1;
			}
			a = (a << 8) | Integer.parseInt(p);
		}
		return a;
	}

	private static String text(long a) {
		return ((a >> 24) & 255) + "." + ((a >> 16) & 255) + "." + ((a >> 8) & 255) + "." + (a & 255);
	}
}
