/*
 * Reads and changes the TADDM anchor list, gateway list and anchor port by running an external
 * support jar, or on win32 by editing static in-memory lists. Public calls resolve host names,
 * turn scope restrictions into scope set names and pass a flag such as -Aa or -Lg to exec. exec
 * builds the java -jar command, maps return codes to exceptions and streams stdout to a handler.
 * OutputHandler parses the anchor:, gateway: and anchorport: lines the tool prints. toPlaybackArgs
 * turns such lines back into flags, so output saved by record can be replayed through playback.
 */
package com.ibm.servicestation.taddm.utils;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.model.Anchor;
import com.ibm.servicestation.model.Gateway;
import com.ibm.servicestation.model.IModelApiConstants;
import com.ibm.servicestation.model.ModelApiException;
import com.ibm.servicestation.taddm.ITaddmConstants;
import com.ibm.servicestation.taddm.Messages;
import com.ibm.servicestation.taddm.model.TaddmModelApi;
import com.ibm.servicestation.utils.Locations;
import com.ibm.servicestation.utils.ProcessExec;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.Platform;

/**
 * Helper methods for running TADDM Anchors Utility.
 */
public class AnchorsHelper implements IModelApiConstants, ITaddmConstants {
    /**
     * Process handler.
     */
    private static class OutputHandler implements ProcessExec.Handler {
        /**
         * Holds the port text from the last anchorport: line seen; it stays null until such a line
         * arrives.
         */
        private String anchorPort;

        /**
         * Created lazily on the first parsed anchor line, so it stays null, not empty, when the
         * output holds no anchor: lines; getAnchors(String, String) returns it as is.
         */
        private List<Anchor> anchors;

        /**
         * Created the same lazy way as anchors, so it is null when no gateway: line was seen.
         */
        private List<Gateway> gateways;

        /**
         * Called once per stdout line of the support process; at most one anchor or gateway is
         * built per line, and it is appended after the marker checks.
         */
        public void next(final String line) {
            Anchor anchor = null;
            Gateway gateway = null;

            if (logger.isDebugEnabled()) {
                logger.debug(line);
            }

            if (line.startsWith(ANCHOR_MARKER)) {
                // SPLIT breaks on brackets and commas, so "anchor: [host1, scopeA]" gives
                // ["anchor: ", "host1", " scopeA"]: element 1 is the address and the optional
                // element 2 is the scope set name, both trimmed. A bare "anchor:" gives length 1
                // and builds no anchor.
                final String[] ar = line.split(SPLIT);

                if (ar.length > 1) {
                    final String address = ar[1].trim();
                    anchor = new Anchor(address);

                    if (ar.length > 2) {
                        // The scope name is turned into a scope set through the current
                        // connection; without element 2 the anchor keeps whatever restriction it
                        // was constructed with.
                        anchor.setScopeRestriction(ResultsDocHelper.getScopeSetByName(TaddmModelApi.getConnection(),
                                ar[2].trim()));
                    }

                    // Flags the anchor whose address equals the "root server" sentinel, the one
                    // deleteAnchor refuses to remove.
                    anchor.setRootServer(ROOT_SERVER.equals(address));
                }
            } else if (line.startsWith(GATEWAY_MARKER)) {
                final String[] ar = line.split(SPLIT);

                if (ar.length > 1) {
                    gateway = new Gateway(ar[1].trim());

                    if (ar.length > 2) {
                        gateway.setScopeRestriction(ResultsDocHelper.getScopeSetByName(TaddmModelApi.getConnection(),
                                ar[2].trim()));
                    }
                }
            } else if (line.startsWith(ANCHOR_PORT_MARKER)) {
                // SPLIT2 splits on runs of non-word characters, so "anchorport: 1234" gives
                // ["anchorport", "1234"]; any other token count leaves anchorPort unchanged.
                final String[] ar = line.split(SPLIT2);

                if (ar.length == 2) {
                    anchorPort = ar[1].trim();
                }
            }

            if (anchor != null) {
                if (anchors == null) {
                    anchors = new ArrayList<Anchor>();
                }

                anchors.add(anchor);
            }

            if (gateway != null) {
                if (gateways == null) {
                    gateways = new ArrayList<Gateway>();
                }

                gateways.add(gateway);
            }
        }
    }

    /**
     * Row of the win32 in-memory lists: an address, which may be the root server sentinel, plus an
     * optional scope set name that updateAnchor and updateGateway overwrite in place.
     */
    private static class Record {
        private String address;

        private String restrict;

        public Record(final String address) {
            this.address = address;
        }

        public Record(final String address, final String restrict) {
            this.address = address;
            this.restrict = restrict;
        }

        /**
         * Builds a fresh Anchor on each call, converting the stored scope name to a scope set
         * through the current connection; restrict is null for entries made with the one-argument
         * constructor.
         */
        public Anchor toAnchor() {
            final Anchor a = new Anchor(address);
            a.setScopeRestriction(ResultsDocHelper.getScopeSetByName(TaddmModelApi.getConnection(), restrict));
            a.setRootServer(ROOT_SERVER.equals(address));

            return a;
        }

        public Gateway toGateway() {
            final Gateway g = new Gateway(address);
            g.setScopeRestriction(ResultsDocHelper.getScopeSetByName(TaddmModelApi.getConnection(), restrict));

            return g;
        }
    }

    /**
     * Logger.
     */
    private static Log logger = Log.getLog(AnchorsHelper.class);

    /**
     * Win32 state, shared by all callers for the life of the class and created only through
     * getAnchors() and getGateways().
     */
    private static List<Record> anchors;

    private static List<Record> gateways;

    private static final String ANCHOR_MARKER = "anchor:";

    private static final String ANCHOR_PORT_MARKER = "anchorport:";

    private static final String GATEWAY_MARKER = "gateway:";

    /**
     * Sentinel address for the root server: resolveHost passes it through without a lookup, and
     * deleteAnchor rejects it.
     */
    private static final String ROOT_SERVER = "root server";

    /**
     * Split pattern for bracketed lists.
     */
    private static final String SPLIT = "[\\[\\,\\]]";

    /**
     * Split pattern for single values.
     */
    private static final String SPLIT2 = "\\W+";

    /**
     * TADDM support file.
     */
    private static File supportFile;

    /**
     * Add anchor.
     *
     * @param user
     *            User.
     * @param password
     *            Password.
     * @param anchor
     *            The anchor.
     * @throws ModelApiException
     */
    public static void addAnchor(final String user, final String password, final Anchor anchor)
            throws ModelApiException {
        // The host is resolved to its numeric address first, so both the stored Record and the
        // tool argument use the resolved form.
        final String address = resolveHost(anchor.getIpAddress());
        final String scope = ResultsDocHelper.getScopeSetName(TaddmModelApi.getConnection(),
                anchor.getScopeRestriction());

        if (isWin32()) {
            getAnchors().add(new Record(address, scope));
        } else {
            // If scope is null or empty, exec drops it, so the tool receives just -Aa and the
            // address.
            exec(null, user, password, "-Aa", address, scope);
        }
    }

    /**
     * Add gateway.
     *
     * @param user
     *            User.
     * @param password
     *            Password.
     * @param gateway
     *            The gateway.
     * @throws ModelApiException
     */
    public static void addGateway(final String user, final String password, final Gateway gateway)
            throws ModelApiException {
        final String address = resolveHost(gateway.getIpAddress());
        final String scope = ResultsDocHelper.getScopeSetName(TaddmModelApi.getConnection(), gateway
                .getScopeRestriction());

        if (isWin32()) {
            getGateways().add(new Record(address, scope));
        } else {
            exec(null, user, password, "-Ag", address, scope);
        }
    }

    /**
     * Delete anchor.
     *
     * @param user
     *            User.
     * @param password
     *            Password.
     * @param anchor
     *            The anchor.
     * @return true if the object exist & was deleted. false otherwise.
     * @throws ModelApiException
     */
    public static boolean deleteAnchor(final String user, final String password, final Anchor anchor)
            throws ModelApiException {
        String address = anchor.getIpAddress();

        // Checked before resolving because the sentinel is not a host name; code 15 is thrown for
        // it on every platform.
        if (ROOT_SERVER.equals(address)) {
            throw new ModelApiException(15);
        }

        address = resolveHost(address);

        if (isWin32()) {
            return deleteRecord(getAnchors(), address);
        } else {
            // exec already throws for return codes 1 to 4, so any other non-zero code reaches here
            // and is reported as false.
            final int rc = exec(null, user, password, "-Da", address);

            return rc == 0;
        }
    }

    /**
     * Delete gateway.
     *
     * @param user
     *            User.
     * @param password
     *            Password.
     * @param gateway
     *            The gateway.
     * @return true if the object exist & was deleted. false otherwise.
     * @throws ModelApiException
     */
    public static boolean deleteGateway(final String user, final String password, final Gateway gateway)
            throws ModelApiException {
        final String address = resolveHost(gateway.getIpAddress());

        if (isWin32()) {
            return deleteRecord(getGateways(), address);
        } else {
            final int rc = exec(null, user, password, "-Dg", address);

            return rc == 0;
        }
    }

    /**
     * Removes the first record whose address matches exactly. Returning right after remove ends
     * the loop, so the for-each never continues over the changed list. Returns false when nothing
     * matched.
     */
    private static boolean deleteRecord(final List<Record> recs, final String address) {
        for (final Record rec : recs) {
            if (address.equals(rec.address)) {
                return recs.remove(rec);
            }
        }

        return false;
    }

    /**
     * Run support file.
     *
     * @param handler
     *            Handler.
     * @param args
     *            Arguments.
     * @return Return code.
     * @throws ModelApiException
     */
    public static int exec(final ProcessExec.Handler handler, final String user, final String password,
            final String... args) throws ModelApiException {
        // Runs the jar as java -jar <jar> -u user -p password -i <install dir>, followed by the
        // non-empty args. It then waits for the process and returns its exit code; stdout lines go
        // to handler and stderr lines to the error log.
        final File file = getSupportFile();

        // getSupportFile can return a default path it never checked, so existence is tested here;
        // a missing jar ends in IllegalStateException rather than a ModelApiException.
        if (file != null && file.exists()) {
            final List<String> cmd = new ArrayList<String>();

            cmd.add("java");
            cmd.add("-jar");
            cmd.add(file.getAbsolutePath());
            cmd.add("-u");
            cmd.add(user);
            cmd.add("-p");
            cmd.add(password);
            cmd.add("-i");
            cmd.add("/opt/ibm/taddm/dist");

            if (args != null) {
                for (final String arg : args) {
                    // Null and empty arguments are skipped, which lets callers pass an optional
                    // scope without checking it first.
                    if (arg != null && !"".equals(arg)) {
                        cmd.add(arg);
                    }
                }
            }

            if (logger.isDebugEnabled()) {
                /* mask the password argument */
                final List<String> logged = new ArrayList<String>(cmd);
                // Index 6 holds the password: java, -jar, path, -u, user, -p, password. Adding any
                // element before it in cmd would shift this index.
                logged.set(6, "****");
                logger.debug("Command: " + logged);
            }

            ProcessExec proc = null;

            try {
                proc = ProcessExec.exec(cmd.toArray(new String[0]));
            } catch (final IOException e) {
                throw new ModelApiException(ERROR_GENERAL, e);
            }

            // Handlers are attached after the process has started; stderr always goes to the error
            // log whatever handler the caller passed.
            proc.setStderrHandler(new ProcessExec.Handler() {
                @Override
                public void next(final String line) {
                    logger.error(line);
                }
            });

            // Callers that need only the exit code, such as the add, delete and update methods,
            // pass null here.
            proc.setStdoutHandler(handler);

            int rc = 0;

            try {
                rc = proc.waitFor();
            } catch (final InterruptedException e) {
                throw new ModelApiException(ERROR_GENERAL, e);
            }

            if (logger.isDebugEnabled()) {
                logger.debug("RC = " + rc);
            }

            // Exit codes 1 to 4 each become a ModelApiException with its own code; 0 and any other
            // value are returned to the caller.
            if (rc == 1) {
                throw new ModelApiException(ERROR_GENERAL);
            } else if (rc == 2) {
                throw new ModelApiException(16);
            } else if (rc == 3) {
                throw new ModelApiException(14);
            } else if (rc == 4) {
                throw new ModelApiException(17);
            }

            return rc;
        } else {
            throw new IllegalStateException(Messages.anchors_support_not_found);
        }
    }

    /**
     * Get anchor.
     *
     * @param user
     *            User.
     * @param password
     *            Password.
     * @param address
     *            Address.
     * @return Anchor, or null if not found.
     * @throws ModelApiException
     */
    public static Anchor getAnchor(final String user, final String password, final String address)
            throws ModelApiException {
        // Outside win32 the tool is asked for one anchor with -Ga. If it printed no anchor line,
        // handler.anchors is null, and the caught exception makes the result null.
        if (!isWin32()) {
            final OutputHandler handler = new OutputHandler();

            exec(handler, user, password, "-Ga", resolveHost(address));

            try {
                return handler.anchors.get(0);
            } catch (final Exception e) {
                return null;
            }
        } else {
            // On win32 the address is compared as passed against the stored record addresses.
            final Record rec = getRecord(getAnchors(), address);

            if (rec != null) {
                return rec.toAnchor();
            }

            return null;
        }
    }

    /**
     * Get anchor port.
     *
     * @return int Anchor port.
     * @throws ModelApiException
     */
    public static int getAnchorPort(final String user, final String password) throws ModelApiException {
        // Win32 has no tool to ask, so a fixed port is returned.
        if (isWin32()) {
            return 9999;
        }

        final OutputHandler handler = new OutputHandler();

        exec(handler, user, password, "-Gap");

        // Requires the tool to have printed an anchorport: line with a decimal integer; otherwise
        // parseInt throws NumberFormatException.
        return Integer.parseInt(handler.anchorPort);
    }

    /**
     * Creates the win32 anchor list on first use, holding the root server sentinel and two fixed
     * addresses, then returns that same list on every call.
     */
    private static List<Record> getAnchors() {
        if (anchors == null) {
            anchors = new ArrayList<Record>();
            anchors.add(new Record(ROOT_SERVER));
            anchors.add(new Record("192.168.1.200"));
            anchors.add(new Record("192.168.1.201"));
        }

        return anchors;
    }

    /**
     * Get anchors.
     *
     * @param user
     *            User.
     * @param password
     *            Password.
     * @return java.util.List<Anchor> Anchors.
     * @throws ModelApiException
     */
    public static List<Anchor> getAnchors(final String user, final String password) throws ModelApiException {
        // Win32 builds new Anchor objects from the records on each call. The tool branch returns
        // the handler's list, which is null when -La printed no anchor lines.
        if (isWin32()) {
            final List<Anchor> anchors = new ArrayList<Anchor>();

            for (final Record rec : getAnchors()) {
                anchors.add(rec.toAnchor());
            }

            return anchors;
        } else {
            final OutputHandler handler = new OutputHandler();

            exec(handler, user, password, "-La");

            return handler.anchors;
        }
    }

    /**
     * Get gateway.
     *
     * @param user
     *            User.
     * @param password
     *            Password.
     * @param address
     *            Address.
     * @return Gateway, or null if not found.
     * @throws ModelApiException
     */
    public static Gateway getGateway(final String user, final String password, final String address)
            throws ModelApiException {
        if (!isWin32()) {
            final OutputHandler handler = new OutputHandler();

            exec(handler, user, password, "-Gg", address);

            try {
                return handler.gateways.get(0);
            } catch (final Exception e) {
                return null;
            }
        } else {
            final Record rec = getRecord(getGateways(), address);

            if (rec != null) {
                return rec.toGateway();
            }

            return null;
        }
    }

    /**
     * Creates the win32 gateway list on first use with one fixed entry, then returns that same
     * list on every call.
     */
    private static List<Record> getGateways() {
        if (gateways == null) {
            gateways = new ArrayList<Record>();
            gateways.add(new Record("192.168.1.101"));
        }

        return gateways;
    }

    /**
     * Get gateways.
     *
     * @param user
     *            User.
     * @param password
     *            Password.
     * @return java.util.List<Gateway> Gateways.
     * @throws ModelApiException
     */
    public static List<Gateway> getGateways(final String user, final String password) throws ModelApiException {
        if (isWin32()) {
            final List<Gateway> gateways = new ArrayList<Gateway>();

            for (final Record rec : getGateways()) {
                gateways.add(rec.toGateway());
            }

            return gateways;
        } else {
            final OutputHandler handler = new OutputHandler();

            exec(handler, user, password, "-Lg");

            return handler.gateways;
        }
    }

    /**
     * Linear search by exact string equality; returns the first match or null.
     */
    private static Record getRecord(final List<Record> recs, final String address) {
        for (final Record rec : recs) {
            if (address.equals(rec.address)) {
                return rec;
            }
        }

        return null;
    }

    /**
     * Get support file.
     *
     * @return java.io.File File.
     */
    public static synchronized File getSupportFile() {
        // The jar is looked up once and cached in the static field; the method is synchronized, so
        // concurrent first calls do not both scan the directory.
        if (supportFile == null) {
            final File root = Locations.getSupportExecutablesDir();

            final File[] files = root.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(final File dir, final String name) {
                    // Only jars named com.ibm.servicestation.taddm.support_<version>.jar match,
                    // where the version consists of word characters and dots.
                    return name.matches("^com\\.ibm\\.servicestation\\.taddm\\.support_[\\w\\.]+.jar$");
                }
            });

            if (files != null && files.length != 0) {
                // Sorting and taking the last entry picks the highest name in string order, e.g.
                // support_1.2.0.jar over support_1.0.0.jar.
                Arrays.sort(files);

                supportFile = files[files.length - 1];
            } else {
                // When nothing matches, or the directory cannot be listed and listFiles returns
                // null, a default file name is cached whether or not it exists; exec checks that.
                supportFile = new File(root, "com.ibm.servicestation.taddm.support_1.0.0.jar");
            }

            if (logger.isDebugEnabled()) {
                logger.debug("Using taddm support file: " + supportFile);
            }
        }

        return supportFile;
    }

    /**
     * Platform.getOS decides the branch in the add, delete, get and update methods; setAnchorPort,
     * record and playback run the tool on every platform.
     */
    private static boolean isWin32() {
        final String os = Platform.getOS();

        return "win32".equals(os);
    }

    /**
     * Playback.
     *
     * @param args
     *            Arguments.
     * @param user
     *            User.
     * @param password
     *            Password.
     * @throws Exception
     */
    public static void playback(final List<String> args, final String user, final String password) throws Exception {
        // Replays the flags built by toPlaybackArgs in a single tool run, sending its output only
        // to the debug log.
        exec(new ProcessExec.Handler() {
            @Override
            public void next(final String line) {
                logger.debug(line);
            }
        }, user, password, args.toArray(new String[0]));
    }

    /**
     * Record.
     *
     * @param pw
     *            Print writer.
     * @param user
     *            User.
     * @param password
     *            Password.
     * @throws Exception
     */
    public static void record(final PrintWriter pw, final String user, final String password) throws Exception {
        // Asks the tool for the port, anchors and gateways in one run and writes each output line
        // to pw unchanged, giving lines in the form toPlaybackArgs parses.
        exec(new ProcessExec.Handler() {
            @Override
            public void next(final String line) {
                pw.println(line);
            }
        }, user, password, "-Gap", "-La", "-Lg");
    }

    /**
     * Resolve host.
     *
     * @param nameOrAddress
     *            Name or address.
     * @return String Resolved address.
     * @throws ModelApiException
     */
    private static String resolveHost(final String nameOrAddress) throws ModelApiException {
        String addr = nameOrAddress;

        if (logger.isDebugEnabled()) {
            logger.debug("Resolve: " + nameOrAddress);
        }

        // The sentinel is returned as is. Any other value becomes the numeric address text that
        // InetAddress resolves it to, and an unknown host raises code 21.
        if (!ROOT_SERVER.equals(nameOrAddress)) {
            try {
                addr = InetAddress.getByName(nameOrAddress).getHostAddress();
            } catch (final UnknownHostException e) {
                throw new ModelApiException(21, e);
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Resolved: " + nameOrAddress + " = " + addr);
        }

        return addr;
    }

    /**
     * Set anchor port.
     *
     * @param user
     *            User.
     * @param password
     *            Password.
     * @param port
     *            Port.
     * @throws ModelApiException
     */
    public static void setAnchorPort(final String user, final String password, final int port)
            throws ModelApiException {
        exec(null, user, password, "-Sap", String.valueOf(port));
    }

    /**
     * To playback arguments.
     *
     * @param args
     *            Arguments.
     * @param line
     *            Line.
     * @return java.util.List<String> Arguments.
     */
    public static List<String> toPlaybackArgs(List<String> args, final String line) {
        // Appends the flags for one recorded line to args, creating the list when null. Repeated
        // calls over the lines of a record therefore build one argument list; lines with no known
        // marker add nothing.
        if (args == null) {
            args = new ArrayList<String>();
        }

        if (line.startsWith(ANCHOR_MARKER)) {
            String[] ar = line.split(SPLIT);
            String addr;

            if (ar.length > 1) {
                addr = ar[1].trim();

                // The root server cannot be added, so its line becomes an update that carries its
                // scope.
                if (ROOT_SERVER.equals(addr)) {
                    args.add("-Ua");
                } else {
                    args.add("-Aa");
                }

                args.add(addr);
            }

            if (ar.length > 2) {
                args.add(ar[2].trim());
            }
        } else if (line.startsWith(GATEWAY_MARKER)) {
            final String[] ar = line.split(SPLIT);

            if (ar.length > 1) {
                args.add("-Ag");
                args.add(ar[1].trim());
            }

            // The scope follows the address only when present, e.g. "gateway: [host1, scopeA]"
            // adds -Ag, host1, scopeA.
            if (ar.length > 2) {
                args.add(ar[2].trim());
            }
        } else if (line.startsWith(ANCHOR_PORT_MARKER)) {
            // Unlike OutputHandler, this accepts any line with two or more tokens and uses only
            // the second, e.g. "anchorport: 1234" gives -Sap 1234.
            final String[] ar = line.split(SPLIT2);

            if (ar.length > 1) {
                args.add("-Sap");
                args.add(ar[1].trim());
            }
        }

        return args;
    }

    /**
     * Update anchor.
     *
     * @param user
     *            User.
     * @param password
     *            Password.
     * @param anchor
     *            The anchor.
     * @return true if object exist & was updated. false otherwise.
     * @throws ModelApiException
     */
    public static boolean updateAnchor(final String user, final String password, final Anchor anchor)
            throws ModelApiException {
        final String address = resolveHost(anchor.getIpAddress());
        final String scope = ResultsDocHelper.getScopeSetName(TaddmModelApi.getConnection(),
                anchor.getScopeRestriction());

        // Win32 changes the stored record's scope name in place; false means no record holds the
        // resolved address.
        if (isWin32()) {
            final Record rec = getRecord(getAnchors(), address);

            if (rec != null) {
                rec.restrict = scope;
            }
            return rec != null;
        } else {
            // Code 0 means updated; exec throws for codes 1 to 4, so any other code gives false.
            final int rc = exec(null, user, password, "-Ua", address, scope);

            return rc == 0;
        }
    }

    /**
     * Update gateway.
     *
     * @param user
     *            User.
     * @param password
     *            Password.
     * @param gateway
     *            Gateway
     * @return true if update was successful.
     * @throws ModelApiException
     */
    public static boolean updateGateway(final String user, final String password, final Gateway gateway)
            throws ModelApiException {
        final String address = resolveHost(gateway.getIpAddress());
        final String scope = ResultsDocHelper.getScopeSetName(TaddmModelApi.getConnection(), gateway
                .getScopeRestriction());

        if (isWin32()) {
            final Record rec = getRecord(getGateways(), address);

            if (rec != null) {
                rec.restrict = scope;
            }
            return rec != null;
        } else {
            // As for anchors, only exit code 0 counts as success.
            final int rc = exec(null, user, password, "-Ug", address, scope);

            return rc == 0;
        }
    }
}
