/*
 * Writes a simple XML index file: open writes the preamble and an opening index tag, each println
 * appends one line, and close writes the closing tag and releases the writer.
 */
package com.ibm.servicestation.taddm.requests;

import com.ibm.servicestation.taddm.Messages;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.eclipse.osgi.util.NLS;

@SuppressWarnings("nls")
public class IndexFile {

	private final File file;

	private FileWriter fw;

	public IndexFile(File file) {
		this.file = file;
	}

	/**
	 * Fills NLS placeholders such as {0} from the bindings before writing the line.
	 */
	public void println(String msg,Object... bindings) {
		println(NLS.bind(msg, bindings));
	}

	public void close(){
		// The null check makes close do nothing before open and on a second call.
		if(fw!=null){
			println("</index>");
			try {
				fw.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			fw = null;
		}
	}

	/**
	 * If the file cannot be opened, the IOException is thrown to the caller.
	 */
	public void open() throws IOException {
		// FileWriter truncates any existing file at this path.
		fw = new FileWriter(file);
		println(Messages.xml_preamble);
		println("<index>");
	}

	public void println(String msg) {
		// Lines written before open or after close are dropped; write errors are printed, not
		// thrown.
		if (fw != null) {
			try {
				fw.write(msg);
				fw.write("\n");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
