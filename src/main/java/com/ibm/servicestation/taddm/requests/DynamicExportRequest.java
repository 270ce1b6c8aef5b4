package com.ibm.servicestation.taddm.requests;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.taddm.Messages;
import com.ibm.servicestation.taddm.TaddmConnection;
import com.ibm.servicestation.taddm.TaddmRestConnection;
import com.ibm.servicestation.taddm.properties.CollectionProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.invoke.MethodHandles;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Exports the inventory class by class: the top-level classes of the server's model (less those
 * excluded in collection.properties) are read over REST in batches, each class into its own file
 * of the output directory, several classes at a time; index.xml lists the files.
 */
public class DynamicExportRequest extends CollationRequest {

	private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	private static final String INDEX_FILE = "index.xml";

	/** What was exported for one class. */
	public static class ClassInfo {
		private final String name;
		private final File file;
		private final List<String> guids = new ArrayList<String>();
		private int count;

		ClassInfo(String name, File file) {
			this.name = name;
			this.file = file;
		}

		public String getName() {
			return name;
		}

		public File getFile() {
			return file;
		}

		/** The guids of the exported objects; empty unless the request keeps all guids. */
		public List<String> getGuids() {
			return guids;
		}
	}

	private File outputDir_;
	private boolean fetchDetails_;
	private boolean keepAll_;
	private List<ClassInfo> classInfos_;
	private List<String> allGuids_;

	public DynamicExportRequest(TaddmConnection connection) {
		super(connection);
	}

	@Override
	protected IStatus doRun(IProgressMonitor monitor) throws Exception {
		// A directory that cannot be made shows up only when the first class file is opened.
		outputDir_.mkdirs();

		final CollectionProperties props = CollectionProperties.getInstance();
		final List<String> excluded = props.getDynamicExportCdmObjectsToExclude();
		// Both values are raised to at least 1, because a fixed pool of zero threads cannot be
		// created and each batch has to ask for some objects.
		final int batchSize = Math.max(1, props.getDynamicExportGuidBatchSize());
		final int threads = Math.max(1, props.getDynamicExportClassThreads());

		// The top-level classes of the server's model
		final GetAllMetaDataRequest meta = new GetAllMetaDataRequest(getConnection());
		meta.run(null);
		final String[] names = meta.getBaseClasses();
		// Sorting fixes the order of classInfos_, and with it the order of the progress steps, the
		// index and getAllGuids.
		Arrays.sort(names);
		for (final String name : names) {
			// A class is excluded by either its full or its simple name, e.g. a.b.ComputerSystem
			// by ComputerSystem.
			if (!excluded.contains(name) && !excluded.contains(simpleName(name))) {
				// File names use the full class name, so two classes with the same simple name do
				// not share a file.
				classInfos_.add(new ClassInfo(name, new File(outputDir_, name + ".xml")));
			}
		}

		// One unit of work per class, given once that class's export has finished.
		final SubMonitor progress = SubMonitor.convert(monitor, classInfos_.size());
		final TaddmRestConnection rc = getConnection().getRestApi();
		// Up to threads classes are exported at once, and each task writes only its own ClassInfo
		// and file.
		final ExecutorService pool = Executors.newFixedThreadPool(threads);
		try {
			final List<Future<?>> futures = new ArrayList<Future<?>>();
			for (final ClassInfo info : classInfos_) {
				futures.add(pool.submit(() -> {
					export(rc, info, batchSize, progress);
					return null;
				}));
			}
			// Results are awaited in submit order, so the first failing class in that order ends
			// the run with its exception, even if a later class failed sooner.
			for (int i = 0; i < futures.size(); i++) {
				progress.subTask(NLS.bind(Messages.index_class, classInfos_.get(i).getName()));
				try {
					futures.get(i).get();
				} catch (ExecutionException e) {
					if (e.getCause() instanceof Exception) {
						// The cause is unwrapped, so the caller sees the export's own exception
						// rather than the ExecutionException.
						throw (Exception) e.getCause();
					}
					throw e;
				}
				progress.worked(1);
			}
		} finally {
			// shutdownNow interrupts exports still running after a failure; on success all of them
			// have already finished.
			pool.shutdownNow();
		}
		// On cancel, the exports stop at a batch boundary and no index is written, so the class
		// files are left partial.
		if (progress.isCanceled()) {
			return Status.CANCEL_STATUS;
		}

		// The index of the exported files
		final IndexFile index = new IndexFile(new File(outputDir_, INDEX_FILE));
		index.open();
		// The totals are long because a sum of file sizes can exceed an int.
		long objects = 0;
		long bytes = 0;
		for (final ClassInfo info : classInfos_) {
			index.println("<class name=\"{0}\" file=\"{1}\" count=\"{2}\"/>", info.name, info.file.getName(), info.count);
			// Filled on this thread after every export has finished, so the guids appear in class
			// order.
			allGuids_.addAll(info.guids);
			objects += info.count;
			bytes += info.file.length();
		}
		index.close();
		logger.info(NLS.bind(Messages.index_totals, new Object[] { classInfos_.size(), objects, outputDir_ }));
		logger.debug(NLS.bind(Messages.index_space, bytes, outputDir_));
		return Status.OK_STATUS;
	}

	/**
	 * Writes the objects of one class to its file, reading them in batches until the server marks
	 * the query complete or returns a short batch.
	 */
	private void export(TaddmRestConnection rc, ClassInfo info, int batchSize, IProgressMonitor monitor) throws Exception {
		final long start = System.currentTimeMillis();
		// The class is named by its simple name, e.g. "select * from ComputerSystem" when details
		// are fetched.
		final String query = "select " + (fetchDetails_ ? "*" : GUID) + " from " + simpleName(info.name);
		final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Namespace aware, so each object is written with the prefixes it uses declared
		dbf.setNamespaceAware(true);
		// Do not resolve external entities in the response documents
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setExpandEntityReferences(false);
		// Each class export gets its own factory and transformer, so none of them is shared
		// between the pool's threads.
		final Transformer transformer = TransformerFactory.newInstance().newTransformer();
		// Objects are appended to one file, so a per-object XML declaration would break the
		// document.
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");

		// An existing file of that name is replaced.
		final Writer out = new OutputStreamWriter(new FileOutputStream(info.file), StandardCharsets.UTF_8);
		try {
			out.write(Messages.xml_preamble + "\n");
			out.write("<" + RESULTS + " " + XMLNS + "=\"" + NS_COLLATION_COM + "\" " + XMLNS_COLL + "=\"" + NS_COLLATION_COM
					+ "\" " + XMLNS_XSI + "=\"" + NS_SCHEMA_INSTANCE + "\">\n");
			// Positions count from 1, and each batch moves on by the objects it returned, e.g.
			// batches of 100 ask for 1, 101, 201 and so on.
			int position = 1;
			boolean complete = false;
			// Cancel is checked once per batch, so a request already running completes first.
			while (!complete && !monitor.isCanceled()) {
				final Map<String, Object> params = getParams();
				params.put(QUERY, query);
				params.put(FETCH_SIZE, batchSize);
				params.put(POSITION, position);
				final Document page;
				final String flag;
				final HttpURLConnection conn = rc.open(MQL_QUERY_URI, params, null, GET_METHOD);
				try (InputStream in = conn.getInputStream()) {
					page = dbf.newDocumentBuilder().parse(in);
					// The flag is read from this response before the connection is dropped.
					flag = rc.getQueryCompleteFlag(conn);
				} finally {
					conn.disconnect();
				}

				int n = 0;
				// Only element children count as objects; whitespace text between them is skipped.
				for (Node node = page.getDocumentElement().getFirstChild(); node != null; node = node.getNextSibling()) {
					if (node.getNodeType() == Node.ELEMENT_NODE) {
						n++;
						final String guid = ((Element) node).getAttribute(GUID);
						// A missing guid attribute reads as an empty string, so such objects are
						// written but not listed.
						if (keepAll_ && guid.length() > 0) {
							info.guids.add(guid);
						}
						transformer.transform(new DOMSource(node), new StreamResult(out));
						out.write("\n");
					}
				}
				// info.count is changed only by this class's own task.
				info.count += n;
				position += n;
				// A batch of another size than asked for is the last one
				complete = "true".equalsIgnoreCase(flag) || n != batchSize;
			}
			out.write("</" + RESULTS + ">\n");
		} finally {
			// The file is also closed on failure, and is then left without its closing element.
			out.close();
		}
		if (logger.isDebugEnabled()) {
			logger.debug(NLS.bind(Messages.index_performance,
					new Object[] { info.name, info.count, System.currentTimeMillis() - start }));
		}
	}

	private static String simpleName(String className) {
		// A name without a dot is returned whole, since lastIndexOf gives -1.
		return className.substring(className.lastIndexOf('.') + 1);
	}

	/** All exported guids, in class order; empty unless the request keeps all guids. */
	public List<String> getAllGuids() {
		// The live list; it is filled at the end of a run.
		return allGuids_;
	}

	/** What was exported for each class. */
	public List<ClassInfo> getClassInfos() {
		return classInfos_;
	}

	@Override
	protected void prepare() {
		// New lists replace the results of any earlier run.
		classInfos_ = new ArrayList<ClassInfo>();
		allGuids_ = new ArrayList<String>();
	}

	/** Export every attribute of the objects rather than their guids only. */
	public void setFetchDetails(boolean fetchDetails) {
		fetchDetails_ = fetchDetails;
	}

	/** Keep the guids of all exported objects, for getAllGuids and ClassInfo.getGuids. */
	public void setKeepAll(boolean keepAll) {
		keepAll_ = keepAll;
	}

	public void setOutputDir(File outputDir) {
		outputDir_ = outputDir;
	}
}
