package com.ibm.servicestation.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Reads and changes single properties of a properties file (ISO-8859-1) in place, keeping all its
 * other lines, comments included, as they are.
 */
public class PropertiesFileHelper {

	private final File file_;

	public PropertiesFileHelper(String path) {
		file_ = new File(path);
	}

	/** Returns the value of a property, or null when the file does not set it. */
	public String getPropertyValue(String name) throws IOException {
		Properties props = new Properties();
		try (InputStream in = Files.newInputStream(file_.toPath())) {
			props.load(in);
		}
		return props.getProperty(name);
	}

	/** Appends a property at the end of the file, after a comment line when the comment is not empty. */
	public void appendProperty(String name, String value, String comment) throws IOException {
		List<String> lines = readLines();
		if (comment != null && !comment.isEmpty()) {
			lines.add("# " + comment);
		}
		lines.add(format(name, value));
		writeLines(lines);
	}

	/**
	 * Sets the property to newValue in every entry of the file that gives it oldValue (every entry
	 * of the property when oldValue is null).
	 */
	public void updatePropertyValue(String name, String oldValue, String newValue) throws IOException {
		List<String> lines = readLines();
		List<String> result = new ArrayList<>();
		int i = 0;
		while (i < lines.size()) {
			// an entry spans the lines that end with an odd number of backslashes, and the next one
			int end = i;
			// A comment line never continues, even when it ends in a backslash, just as the
			// properties format reads it.
			if (!isComment(lines.get(i))) {
				// The file's last line ends the entry even when it ends in a backslash.
				while (end < lines.size() - 1 && isContinued(lines.get(end))) {
					end++;
				}
			}
			List<String> entry = lines.subList(i, end + 1);
			Map.Entry<Object, Object> parsed = parse(entry);
			if (parsed != null && name.equals(parsed.getKey())
					&& (oldValue == null || oldValue.equals(parsed.getValue()))) {
				// Every matching entry is replaced, continuation lines included, by a single line.
				// Lines outside the entry, such as its comments, stay. A null newValue throws
				// NullPointerException in format.
				result.add(format(name, newValue));
			} else {
				result.addAll(entry);
			}
			i = end + 1;
		}
		writeLines(result);
	}

	private List<String> readLines() throws IOException {
		return new ArrayList<>(Files.readAllLines(file_.toPath(), StandardCharsets.ISO_8859_1));
	}

	private void writeLines(List<String> lines) throws IOException {
		// The whole file is rewritten. A character outside ISO-8859-1, which can only come from an
		// appendProperty comment, makes the write throw.
		Files.write(file_.toPath(), lines, StandardCharsets.ISO_8859_1);
	}

	private static boolean isComment(String line) {
		String s = line.stripLeading();
		return s.isEmpty() || s.charAt(0) == '#' || s.charAt(0) == '!';
	}

	private static boolean isContinued(String line) {
		int n = 0;
		// Counts the trailing backslashes. For example, "x=a\" continues onto the next line, while
		// "x=a\\" ends with an escaped backslash and does not.
		for (int i = line.length() - 1; i >= 0 && line.charAt(i) == '\\'; i--) {
			n++;
		}
		return n % 2 == 1;
	}

	/** Returns the key and value of an entry, or null for a comment or blank line. */
	private static Map.Entry<Object, Object> parse(List<String> entry) throws IOException {
		if (isComment(entry.get(0))) {
			return null;
		}
		Properties props = new Properties();
		// Loading the joined lines lets Properties handle the escapes, separators and
		// continuations. Only the first key is taken.
		props.load(new StringReader(String.join("\n", entry)));
		return props.entrySet().isEmpty() ? null : props.entrySet().iterator().next();
	}

	/** Returns the line "name=value" with the escapes of the properties format. */
	private static String format(String name, String value) throws IOException {
		Properties props = new Properties();
		// Properties refuses a null value with NullPointerException.
		props.setProperty(name, value);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// store writes a timestamp comment line first, which is why lines starting with "#" are
		// skipped.
		props.store(out, null);
		for (String line : out.toString(StandardCharsets.ISO_8859_1).split("\\R")) {
			if (!line.isEmpty() && !line.startsWith("#")) {
				return line;
			}
		}
		throw new IOException("Cannot format property " + name);
	}
}
