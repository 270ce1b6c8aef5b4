package com.ibm.servicestation.taddm;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.taddm.datasets.GuiItem;
import com.ibm.servicestation.taddm.datasets.GuiItems;
import com.ibm.servicestation.taddm.model.TaddmModelApi;
import com.ibm.servicestation.taddm.requests.ExampleRequest;
import com.ibm.servicestation.taddm.utils.ControlStatus;
import com.ibm.servicestation.taddm.utils.HealthCheck;
import com.ibm.servicestation.taddm.utils.RestQuery;
import com.ibm.servicestation.taddm.utils.ResultsDocHelper;
import com.ibm.servicestation.taddm.utils.TestSSH;
import com.ibm.servicestation.text.TextDocumentException;
import com.ibm.servicestation.utils.BeanBuilder;
import com.ibm.servicestation.utils.ConsoleInfo;
import com.ibm.servicestation.utils.ConsoleSelectionList;
import com.ibm.servicestation.utils.FileHelper;
import com.ibm.servicestation.utils.NativeCommand;
import com.ibm.servicestation.utils.OsgiUtils;
import com.ibm.servicestation.utils.XMLMemento;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.invoke.MethodHandles;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.osgi.framework.console.CommandInterpreter;
import org.eclipse.osgi.framework.console.CommandProvider;
import org.eclipse.osgi.util.NLS;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentContext;
import org.osgi.util.tracker.ServiceTracker;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class Console implements CommandProvider, ITaddmConstants {
	/** The Constant logger. */
	private final static Log logger = Log.getLog(MethodHandles.lookup()
			.lookupClass());

	/** The Constant ISO_8859_1. */
	private static final String ISO_8859_1 = "ISO-8859-1";

	/**
	 * Gets the parameters.
	 * 
	 * @param ci
	 *            the command interpeter
	 * @return the parameters
	 */
	private static Map<String, String> getParams(CommandInterpreter ci) {
		Map<String, String> params = new HashMap<String, String>();
		for (String s = ci.nextArgument(); s != null; s = ci.nextArgument()) {
			String[] nvs = s.split("\\&");
			// String.split never returns null, and it yields at least one element for any argument
			// that is not made only of '&' characters.
			if (nvs == null || nvs.length == 0) {
				nvs = new String[] { s };
			}
			for (String nv : nvs) {
				// "a=" also splits to a single element, because split drops trailing empty
				// strings, so a pair with an empty value is ignored.
				String[] ar = nv.split("\\=");
				if (ar.length == 2) {
					params.put(ar[0], ar[1]);
				} else {
					ci.println(nv + " ignored!");
				}
			}
		}
		return params;
	}

	/**
	 * Gets the text.
	 * 
	 * @param original
	 *            the input file.
	 * @return the text characters contained within the file.
	 * @throws TextDocumentException
	 *             the text document exception
	 * @throws FileNotFoundException
	 *             if the file is not found.
	 */
	private static String getText(File original) throws TextDocumentException,
			FileNotFoundException {
		StringWriter sw = new StringWriter();

		// The stream is opened outside the try, so a missing file surfaces as
		// FileNotFoundException rather than being wrapped; once the reader exists, closing it also
		// closes this stream.
		InputStream is = new FileInputStream(original);
		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(is, "utf-8"));
			String line = br.readLine();
			if (line != null) {
				sw.append(line);
				while ((line = br.readLine()) != null) {
					sw.append("\n");
					sw.append(line);
				}
			}
		} catch (Exception e) {
			throw new TextDocumentException("Error acquiring document", e);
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
	 * Pretty print.
	 * 
	 * @param input
	 *            The string to pretty print.
	 * @param indent
	 *            The number of indentations to generate.
	 * @return The pretty printed string.
	 * @throws Exception
	 */
	private static String prettyPrint(String input, int indent)
			throws Exception {
		StringReader sr = new StringReader(input);
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw, true);
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities in the response document
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// Together with the two features above, this keeps entity references in the response
			// from being fetched or expanded while it is parsed.
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(new InputSource(sr));
			PrettyPrinter.print(pw, doc);
		} finally {
			sr.close();
			pw.close();
		}
		return sw.toString();
	}

	/**
	 * Sets the text in the specified file
	 * 
	 * @param original
	 *            The input file.
	 * @param text
	 *            The text to replace the text in the file.
	 * @throws TextDocumentException
	 *             the text document exception
	 */
	private static void setText(File original, String text)
			throws TextDocumentException {
		// Carriage returns are removed so that the file is written with "\n" line endings only,
		// matching what getText produces.
		text = text.replaceAll("\\r", "");
		StringReader source = new StringReader(text);
		try {
			FileHelper.copy(original, source, "utf-8");
		} catch (Exception e) {
			String msg = "Error rewriting orginal file: " + original;
			logger.debug(msg);
			throw new TextDocumentException(msg, e);
		} finally {
			source.close();
		}
	}

	/** The console info. */
	private ConsoleInfo console = new ConsoleInfo();
	/** The Constant Usage for the texample command. */
	private final static String texample_usage = "<create|get|delete|count> <computer_system|business_system> [<count>]";
	/** The Constant Usage for the tdelete command. */
	private final static String tdelete_usage = "<guid>";
	/** The Constant Usage for the tget command. */
	private final static String tget_usage = "(<query index> | <uri>) [<params>]";
	/** The Constant Usage for the thealthchk command. */
	private final static String thealth_usage = "-info | -list | -g <group name> | ( <module name> | <module index> ) | -all";
	/** The Constant Usage for the tlink command. */
	private final static String tlink_usage = "<provider index>";
	/** The Constant Usage for the testssh command. */
	private final static String testssh_usage = "<host or ip address>";
	/** The alive flag. */
	private boolean alive;
	/** The TADDM api tracker. */
	private ServiceTracker<TaddmModelApi, TaddmModelApi> tracker;
	/** The Rest query list. */
	private ConsoleSelectionList<RestQuery> queries = new ConsoleSelectionList<RestQuery>(
			"Querys") {
		@Override
		public void load() {
			addAll(Arrays.asList(RestQuery.QUERIES));
		}
	};

	/** The Health modules list. */
	private ConsoleSelectionList<String> healthModules = new ConsoleSelectionList<String>(
			"Modules") {
		@Override
		public void load() {
			add("checkBestPractices");
			add("checkDiscFailures");
			add("checkDBPerformance");
			add("checkTaddmStatus");
			add("checkObjectsBySensor");
			add("checkDBIndexes");
			add("checkTaddmScopes");
			add("checkTADDMDuplicates");
			add("checkTADDMInfo");
			add("checkTaddmMSS");
			add("getPersobjTableInfo");
			add("checkTaddmPerformance");
			add("checkDiscIPFailures");
			add("checkTaddmDNS");
			add("checkTaddmOS");
			add("checkCompsysAging");
			add("checkOrphanedIP");
			add("checkDiscThisWeek");
			add("getCompsysTableInfo");
			add("checkOverallTaddmStatus");
			add("checkTaddmMode");
			add("checkStreamingMode");
			add("checkDBInfo");
			add("checkDBTuning");
			add("checkTaddmActivity");
			add("checkOverallTaddmPerformance");
			add("checkDBStats");
		}
	};

	/** The API Refs list */
	private ConsoleSelectionList<ServiceReference<TaddmModelApi>> apiRefs = new ConsoleSelectionList<ServiceReference<TaddmModelApi>>(
			"TADDM Api Providers") {
		@Override
		public void load() {
			ServiceReference<TaddmModelApi>[] refs = tracker
					.getServiceReferences();
			// The tracker returns null when no provider is registered
			if (refs == null) {
				return;
			}
			// Providers are sorted by rank so that tlink indexes follow a stable order each time
			// the list is rebuilt.
			Arrays.sort(refs, OsgiUtils.OrderByRank);
			addAll(Arrays.asList(refs));
		}
	};

	/** The current API. */
	private TaddmModelApi currentApi;

	/**
	 * Constructs a Console.
	 * 
	 */
	public Console() {
		console.setCaption(com.ibm.servicestation.taddm.Messages.console_service_desc);
		console.addCommand("tlink", tlink_usage,
				"Set the current TADDM link");
		console.addCommand("texample", texample_usage,
				"Create a business or computer system");
		console.addCommand("tdelete", tdelete_usage,
				"Delete the specified guid");
		console.addCommand("tget", tget_usage, "Issue TADDM get query");
		console.addCommand("tstatus", "Return TADDM component status");
		console.addCommand("thealthchk", thealth_usage,
				"Return TADDM health check");
		console.addCommand("ttestssh", testssh_usage,
				"Test ssh access to specified ip");
		console.addCommand("tmigrationreset",
				"Reset DB migration status to complete.");
	}

	/**
	 * Reset the DB migration status to complete.
	 * 
	 * @param ci
	 *            the command interpeter
	 * @throws Exception
	 *             the exception
	 */
	public void _tmigrationreset(CommandInterpreter ci) throws Exception {
		// Runs the migration script as TADDM_USER through a login shell, waits for it to finish,
		// then prints its output followed by the return code.
		String command = Activator.getTaddmBinDir()
				+ "/migration.sh -e";
		String[] cmd = new String[] { "su", "-l", "-c", command,
				TADDM_USER };
		NativeCommand nativeCommand = new NativeCommand();
		int rc = nativeCommand.execWait(cmd);
		ci.println(nativeCommand.getCommandOutput());
		ci.println("RC = " + rc);

	}

	/**
	 * Delete a system from TADDM by guid.
	 * 
	 * @param ci
	 *            the command interpeter
	 * @throws Exception
	 *             the exception
	 */
	public void _tdelete(CommandInterpreter ci) throws Exception {
		if (currentApi == null) {
			throw new IllegalArgumentException("Link not set");
		}
		String guid = ci.nextArgument();
		if (guid == null) {
			usage(ci, "tdelete", tdelete_usage);
			return;
		}
		currentApi.openConnection();
		try {
			TaddmConnection tc = TaddmModelApi.getConnection();
			TaddmRestConnection rc = tc.getRestApi();
			String s = rc.delete(NLS.bind(MODEL_OBJECT_BY_GUID_URI, guid), null, null);
			ci.println(s);
		} finally {
			currentApi.closeConnection();
		}
	}

	/**
	 * Test the example slim query
	 * 
	 * @param ci
	 *            the command interpreter
	 * @throws Exception
	 *             the general exception
	 */
	public void _tslim(CommandInterpreter ci) throws Exception {
		if (currentApi == null) {
			throw new IllegalArgumentException("Link not set");
		}
		currentApi.openConnection();
		try {
			TaddmRestConnection rc = TaddmModelApi.getConnection()
					.getRestApi();
			XMLMemento doc = ResultsDocHelper.createDoc();
			ResultsDocHelper.putComputerSystem(doc, "RestExample Slim",
					"Computer System Slim", 1);
			rc.put(MODEL_OBJECT_URI, null, doc);
		} finally {
			currentApi.closeConnection();
		}
	}

	/**
	 * Create a system.
	 * 
	 * @param ci
	 *            the command interpeter
	 */
	public void _texample(CommandInterpreter ci) throws Exception {
		if (currentApi == null) {
			throw new IllegalArgumentException("Link not set");
		}
		String op = ci.nextArgument();
		String type = ci.nextArgument();
		String count = ci.nextArgument();
		if (op == null) {
			usage(ci, "texample", texample_usage);
			return;
		}
		// valueOf throws IllegalArgumentException for an unknown operation or type name; type
		// defaults to COMPUTER_SYSTEM when omitted.
		ExampleRequest.Operation reqOp = ExampleRequest.Operation.valueOf(op.toUpperCase());
		ExampleRequest.Type reqType = ExampleRequest.Type.COMPUTER_SYSTEM;
		if (type != null) {
			reqType = ExampleRequest.Type.valueOf(type.toUpperCase());
		}
		currentApi.openConnection();
		try {
			TaddmConnection conn = TaddmModelApi.getConnection();
			ExampleRequest req = new ExampleRequest(conn);
			req.setOperation(reqOp);
			req.setType(reqType);
			if (reqOp == ExampleRequest.Operation.GET) {
				// Only GET sets a fetch size and depth; the other operations use the request
				// defaults.
				req.setFetchSize(500);
				req.setDepth(2);
			}
			if (count != null) {
				// A count that is not an integer throws NumberFormatException after the connection
				// has been opened; the finally block still closes it.
				req.setCount(Integer.parseInt(count));
			}
			req.run(null);
			String s = req.getResult();
			if (s != null) {
				// Only responses that begin with an XML declaration are reformatted; any other
				// text is printed unchanged.
				if (s.startsWith("<?xml")) {
					ci.println(prettyPrint(s, 2));
				} else {
					ci.println(s);
				}
			}
		} finally {
			currentApi.closeConnection();
		}
	}

	/**
	 * Read and rewrite a file, then compare the text before and after.
	 * 
	 * @param ci
	 *            the command interpeter
	 * @throws Exception
	 *             the exception
	 */
	public void _tfoo(CommandInterpreter ci) throws Exception {
		File file = new File("/plugins/launchlwi.sh");
		String text1 = getText(file);
		ci.println("length 1 =" + text1.length());
		setText(file, text1);
		String text2 = getText(file);
		ci.println("length 2 =" + text2.length());
		ci.println("Compare = " + text1.compareTo(text2));
	}

	/**
	 * Run a query.
	 * 
	 * @param ci
	 *            the command interpeter
	 */
	public void _tget(CommandInterpreter ci) throws Exception {
		if (currentApi == null) {
			throw new IllegalArgumentException("Link not set");
		}
		String uri = ci.nextArgument();
		if (uri == null) {
			queries.printAllOn(ci);
			usage(ci, "tget", tget_usage);
			return;
		}
		Map<String, String> uparams = getParams(ci);
		Map<String, String> params = null;
		try {
			// A numeric argument selects a predefined query, whose parameters are then overridden
			// by the user's parameters. A non-numeric argument fails in parseInt and is silently
			// used as a raw URI with only the user's parameters. An index out of range prints the
			// list and the usage, and sends nothing.
			RestQuery query = queries.select(Integer.parseInt(uri));
			queries.printCurrentOn(ci);
			uri = query.getUri();
			params = query.getParams();
		} catch (IndexOutOfBoundsException e) {
			queries.printAllOn(ci);
			usage(ci, "tget", tget_usage);
			return;
		} catch (Exception e) {
		}
		if (params == null) {
			params = uparams;
		} else if (uparams != null) {
			for (Map.Entry<String, String> uparam : uparams.entrySet()) {
				params.put(uparam.getKey(), uparam.getValue());
			}
		}
		currentApi.openConnection();
		try {
			TaddmConnection tc = TaddmModelApi.getConnection();
			TaddmRestConnection rc = tc.getRestApi();
			String s = rc.get(uri, params);
			ci.println("Request URL: " + rc.getLastRequestUrl());
			ci.println();
			if (s != null) {
				if (s.startsWith("<?xml")) {
					ci.println(prettyPrint(s, 2));
				} else {
					ci.println(s);
				}
			}
		} finally {
			currentApi.closeConnection();
		}
	}

	/**
	 * Print the GUI items and their MQL queries.
	 * 
	 * @param ci
	 *            the command interpeter
	 */
	public void _tgui(CommandInterpreter ci) throws Exception {
		BeanBuilder bb = new BeanBuilder(Activator.getDefault()
				.getBundle(), "/data/gui-items.xml");
		GuiItems bean = new GuiItems();
		bb.buildBean(bean);
		for (GuiItem item : bean.getGuiItems()) {
			// This output goes to System.out, not to the console interpreter.
			System.out.println(item);
			for (String query : item.getMqlQueries()) {
				System.out.println("\t" + query);
			}
		}
	}

	/**
	 * Check health
	 * 
	 * @param ci
	 *            the command interpeter
	 */
	public void _thealthchk(final CommandInterpreter ci) throws Exception {
		String option = ci.nextArgument();
		String optionValue = ci.nextArgument();
		String extra = ci.nextArgument();
		HealthCheck chk = new HealthCheck() {
			@Override
			protected void stderr(String line) {
				ci.println("err> " + line);
			}

			@Override
			protected void stdout(String line) {
				ci.println(line);
			}
		};
		// The csv flag may appear in any of the first three argument positions; a
		// non-short-circuit OR is fine here because the operands have no side effects.
		chk.setCsv("csv".equals(option) | "csv".equals(optionValue)
				| "csv".equals(extra));
		if (option == null) {
			healthModules.printAllOn(ci);
			usage(ci, "thealthchk", thealth_usage);
			return;
		}
		// With "-all" no help, group or module is set, so every module runs.
		if (!"-all".equals(option)) {
			if ("-info".equals(option)) {
				chk.setShowHelp(HealthCheck.Help.INFO);
			} else if ("-list".equals(option)) {
				chk.setShowHelp(HealthCheck.Help.LIST);
			} else if ("-g".equals(option)) {
				if (optionValue == null) {
					usage(ci, "thealthchk", thealth_usage);
					return;
				}
				chk.setGroupName(optionValue);
			} else {
				// A numeric option is replaced by the module name at that index; any other value,
				// or an index out of range, is passed through unchanged as a module name.
				try {
					option = healthModules.select(Integer.parseInt(option));
					healthModules.printCurrentOn(ci);
				} catch (Exception e) {
				}
				chk.setModuleName(option);
			}
		}
		int rc = chk.run();
		ci.print("RC = " + rc);
	}

	/**
	 * Set the current TADDM link.
	 * 
	 * @param ci
	 *            the command interpeter
	 */
	public void _tlink(CommandInterpreter ci) throws Exception {
		String sel = ci.nextArgument();
		ServiceReference<TaddmModelApi> apiRef = null;
		// The provider list is rebuilt on every call so that it reflects the providers registered
		// now. A missing or invalid index prints the choices and keeps the current link unchanged.
		apiRefs.clear();
		apiRefs.load();
		try {
			apiRef = apiRefs.select(Integer.parseInt(sel));
		} catch (Exception e) {
			apiRefs.printAllOn(ci);
			usage(ci, "tlink", tlink_usage);
		}
		if (apiRef != null) {
			currentApi = tracker.getService(apiRef);
		}
		ci.print("Current link: ");
		ci.println(currentApi);
	}

	/**
	 * Return the TADDM status.
	 * 
	 * @param ci
	 *            the command interpeter
	 */
	public void _tstatus(CommandInterpreter ci) throws Exception {
		ControlStatus cs = ControlStatus.create();
		ci.println("Components: " + cs.getComponentNames());
		for (String name : cs.getComponentNames()) {
			ci.println(name + ": " + cs.getStatus(name));
		}
	}

	/**
	 * Enhance TADDM model by adding simple objects.
	 * 
	 * @param ci
	 *            the command interpeter
	 */
	public void _tprime(CommandInterpreter ci) throws Exception {
		String sel = ci.nextArgument();
		// The iteration count is required; a missing or non-integer argument throws before the
		// link is checked.
		int iterations = Integer.parseInt(sel);
		Calendar now = Calendar.getInstance();
		// HOUR is the 12-hour field, so runs twelve hours apart can produce the same object names,
		// for example "RestExample Slim 3.5.0".
		int hour = now.get(Calendar.HOUR);
		int min = now.get(Calendar.MINUTE);

		if (currentApi == null) {
			throw new IllegalArgumentException("Link not set");
		}
		// Each object is written on its own connection, which is opened and closed once per
		// iteration.
		for (int i = 0; i < iterations; i++) {
			currentApi.openConnection();
			try {
				TaddmRestConnection rc = TaddmModelApi.getConnection()
						.getRestApi();
				XMLMemento doc = ResultsDocHelper.createDoc();
				ResultsDocHelper.putComputerSystem(doc, "RestExample Slim "
						+ hour + "." + min + "." + i, "Computer System Slim", 1);
				rc.put(MODEL_OBJECT_URI, null, doc);
			} finally {
				currentApi.closeConnection();
			}
		}
		ci.println(iterations + " Computer Systems added.");
	}

	/**
	 * Test ssh.
	 * 
	 * @param ci
	 *            the command interpeter
	 * @throws Exception
	 *             the exception
	 */
	public void _ttestssh(CommandInterpreter ci) throws Exception {
		String ip = ci.nextArgument();
		if (ip == null) {
			usage(ci, "ttestssh", testssh_usage);
			return;
		}
		TestSSH test = new TestSSH();
		int rc = test.run(ip);
		ci.println(test.getCommandOutput());
		ci.print("RC = " + rc);

	}

	/**
	 * DS activate
	 * 
	 * @param ctx
	 *            the component context.
	 */
	protected void activate(ComponentContext ctx) {
		// The service tracker has no customizer, so it tracks every registered TaddmModelApi
		// service. The selection lists must be loaded after the tracker is opened; the provider
		// list is loaded later, by tlink.
		alive = true;
		@SuppressWarnings("unchecked")
		Dictionary<?, ?> props = ctx.getProperties();
		tracker = new ServiceTracker<TaddmModelApi, TaddmModelApi>(
				Activator.getContext(), TaddmModelApi.class.getName(),
				null);
		tracker.open();
		queries.load();
		healthModules.load();
		if (logger.isDebugEnabled()) {
			logger.debug(NLS.bind(Messages.service_activate,
					this, props));
		}
	}

	/**
	 * Check the service is alive, throw exception if not.
	 */
	protected final void checkAlive() {
		if (!alive) {
			throw new IllegalStateException(NLS.bind(
					Messages.no_service, this
							.getClass().getSimpleName()));
		}
	}

	/**
	 * DS deactivate
	 * 
	 * @param ctx
	 *            the component context.
	 */
	protected void deactivate(ComponentContext ctx) {
		alive = false;
		if (logger.isDebugEnabled()) {
			logger.debug(NLS.bind(Messages.service_deactivate,
					this));
		}
		// The tracker is cleared after closing, so deactivating twice is harmless; tlink would
		// then fail until the component is activated again.
		if (tracker != null) {
			tracker.close();
			tracker = null;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.osgi.framework.console.CommandProvider#getHelp()
	 */
	public String getHelp() {
		return console.getHelp();
	}

	/**
	 * Adds the TADDM model api.
	 * 
	 * @param api
	 *            the model api
	 */
	protected void setApi(TaddmModelApi api) {
		if (logger.isDebugEnabled()) {
			logger.debug("Adding Taddm API: " + api);
		}
	}

	/**
	 * Removes the TADDM model api.
	 * 
	 * @param api
	 *            the model api
	 */
	protected synchronized void unsetApi(TaddmModelApi api) {
		if (logger.isDebugEnabled()) {
			logger.debug("Removing Taddm API: " + api);
		}
	}

	/**
	 * Display command usage.
	 * 
	 * @param ci
	 *            the command interpeter
	 * @param command
	 *            the command name.
	 * @param usage
	 *            the usage string for the command.
	 */
	private void usage(CommandInterpreter ci, String command, String usage) {
		ci.println("Usage is: " + command + " " + usage);
	}
}
