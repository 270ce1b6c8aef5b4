// Stand-in for the appliance's collection proxy service (ICollectionProxy), which sends the inventory files the
// plug-in collects on. This one keeps them on this machine: each export is copied into a new folder, where a
// person can read the files.
package stubs.host;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;

import com.ibm.servicestation.collection.ICollectionProxy;

/** Copies the files of each export into a new folder {@code <folder>/export-<time>}. */
public class CollectionProxy implements ICollectionProxy {

	private final File folder_;

	/** @param folder the folder that receives the exports */
	public CollectionProxy(File folder) {
		folder_ = folder;
	}

	@Override
	public synchronized void export(File[] files) {
		String time = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new Date());
		File to = new File(folder_, "export-" + time);
		for (int i = 2; to.exists(); i++) {
			to = new File(folder_, "export-" + time + "-" + i);
		}
		to.mkdirs();
		int n = 0;
		for (File f : files) {
			try {
				n += copy(f, new File(to, f.getName()));
			} catch (IOException e) {
				System.err.println("Collection proxy: cannot copy " + f + ": " + e);
			}
		}
		System.out.println("Collection proxy: " + n + " files put in " + to);
	}

	/** Copies a file, or a folder with all it holds; returns how many files were copied. */
	private static int copy(File from, File to) throws IOException {
		if (from.isDirectory()) {
			to.mkdirs();
			int n = 0;
			File[] kids = from.listFiles();
			for (File kid : kids == null ? new File[0] : kids) {
				n += copy(kid, new File(to, kid.getName()));
			}
			return n;
		}
		Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return 1;
	}

	@Override
	public String toString() {
		return "CollectionProxy[" + folder_ + "]";
	}
}
