/*
 * Wraps one DOM element as a Memento. createReadRoot parses a document and createWriteRoot builds
 * a new one with a root element. Every child accessor returns a new wrapper over the same Document
 * and indent flag. Attribute reads go through getString and getLong, and text reads go through
 * getText and the getChild overloads. Numeric reads fall back to the given default when the value
 * is missing or cannot be parsed. write serializes the tree with a JAXP Transformer, and printOn
 * turns its IOException into an unchecked one.
 */
package com.ibm.servicestation.utils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * A memento backed by a DOM element.
 */
public final class XMLMemento implements Memento {

	/**
	 * Shared by every memento of one tree, because new nodes must be created by the document that
	 * owns the element they are appended to.
	 */
	private final Document document;
	private final Element element;
	/** Whether write() indents; only for built documents, as parsed ones keep their own layout. */
	private final boolean indent;

	private XMLMemento(Document document, Element element, boolean indent) {
		this.document = document;
		this.element = element;
		this.indent = indent;
	}

	private static DocumentBuilder newBuilder() throws ParserConfigurationException {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder();
	}

	/**
	 * Parses a document and returns its root, or null when the document has no root element.
	 */
	public static XMLMemento createReadRoot(InputSource source) throws IOException, SAXException {
		final Document doc;
		try {
			doc = newBuilder().parse(source);
		} catch (ParserConfigurationException e) {
			// Wrapped so that callers only have to handle the two exceptions the method declares.
			throw new SAXException(e);
		}
		final Element root = doc.getDocumentElement();
		// Roots read from input are never indented on write, so their own whitespace is kept.
		return root == null ? null : new XMLMemento(doc, root, false);
	}

	/**
	 * Creates a new document whose root element has the given type.
	 */
	public static XMLMemento createWriteRoot(String type) {
		final Document doc;
		try {
			doc = newBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
		final Element root = doc.createElement(type);
		// Without this append, getDocumentElement would stay null and write would serialize the
		// bare element instead of the document.
		doc.appendChild(root);
		return new XMLMemento(doc, root, true);
	}

	@Override
	public Memento createChild(String type) {
		final Element child = document.createElement(type);
		element.appendChild(child);
		// The child inherits indent, so a subtree is written with the same layout as its root.
		return new XMLMemento(document, child, indent);
	}

	@Override
	public Memento createChild(String type, Object value) {
		final XMLMemento child = (XMLMemento) createChild(type);
		// With a null value no text node is added, so getText returns null and getChild(type,
		// default) yields the default.
		if (value != null)
			child.element.appendChild(document.createTextNode(value.toString()));
		return child;
	}

	@Override
	public Memento getChild(String type) {
		// Only direct children are searched, in document order, and the first matching element
		// wins; text and comment nodes are skipped.
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(type))
				return new XMLMemento(document, (Element) n, indent);
		return null;
	}

	@Override
	public String getChild(String type, String defaultValue) {
		final Memento child = getChild(type);
		final String text = child == null ? null : child.getText();
		// A missing child and a child without text both give the default.
		return text == null ? defaultValue : text;
	}

	@Override
	public int getChild(String type, int defaultValue) {
		final String text = getChild(type, (String) null);
		if (text != null)
			try {
				// Trimming accepts " 42 " as 42, while "4x" or a value beyond int range throws
				// NumberFormatException and falls through to the default.
				return Integer.parseInt(text.trim());
			} catch (NumberFormatException e) {
			}
		return defaultValue;
	}

	@Override
	public long getChild(String type, long defaultValue) {
		final String text = getChild(type, (String) null);
		if (text != null)
			try {
				return Long.parseLong(text.trim());
			} catch (NumberFormatException e) {
			}
		return defaultValue;
	}

	@Override
	public Memento[] getChildren() {
		return getChildren(null);
	}

	@Override
	public Memento[] getChildren(String type) {
		final List<Memento> list = new ArrayList<Memento>();
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE && (type == null || n.getNodeName().equals(type)))
				list.add(new XMLMemento(document, (Element) n, indent));
		return list.toArray(new Memento[list.size()]);
	}

	@Override
	public String getName() {
		return element.getNodeName();
	}

	@Override
	public String getString(String key) {
		// getAttribute returns "" for an absent attribute, so hasAttribute is what separates
		// "absent" (null) from "empty".
		return element.hasAttribute(key) ? element.getAttribute(key) : null;
	}

	@Override
	public String getString(String key, String defaultValue) {
		final String value = getString(key);
		return value == null ? defaultValue : value;
	}

	@Override
	public long getLong(String key, long defaultValue) {
		final String value = getString(key);
		if (value != null)
			try {
				return Long.parseLong(value.trim());
			} catch (NumberFormatException e) {
			}
		return defaultValue;
	}

	/**
	 * Returns the text directly inside this element. Whitespace between child elements does not
	 * count as text.
	 */
	@Override
	public String getText() {
		StringBuilder sb = null;
		boolean hasElements = false;
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			final short t = n.getNodeType();
			if (t == Node.TEXT_NODE || t == Node.CDATA_SECTION_NODE) {
				if (sb == null)
					sb = new StringBuilder();
				sb.append(n.getNodeValue());
			} else if (t == Node.ELEMENT_NODE)
				hasElements = true;
		}
		// For <a>, newline, <b/>, newline, </a> the text is only whitespace beside an element, so
		// the result is null; <a>  </a> with no child elements returns the two spaces.
		if (sb == null || (hasElements && sb.toString().trim().isEmpty()))
			return null;
		return sb.toString();
	}

	@Override
	public void setString(String key, String value) {
		// Removing on null keeps getString returning null instead of an empty attribute.
		if (value == null)
			element.removeAttribute(key);
		else
			element.setAttribute(key, value);
	}

	@Override
	public void setInt(String key, int value) {
		element.setAttribute(key, Integer.toString(value));
	}

	/**
	 * Writes this element (the whole document for a root) as UTF-8 XML.
	 */
	public void write(Writer writer) throws IOException {
		try {
			final Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			if (indent) {
				t.setOutputProperty(OutputKeys.INDENT, "yes");
				// This amount key is read by the JDK's built-in transformer; other transformers
				// may ignore it.
				t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			}
			// For the root, the Document node is written; for any other element, only its subtree
			// is written.
			final Node node = element == document.getDocumentElement() ? document : element;
			t.transform(new DOMSource(node), new StreamResult(writer));
		} catch (TransformerException e) {
			throw new IOException(e);
		}
		// Flushed so buffered output reaches the target even if the caller never closes the
		// writer.
		writer.flush();
	}

	/**
	 * Prints the XML on a print writer.
	 */
	public void printOn(PrintWriter pw) {
		try {
			write(pw);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
