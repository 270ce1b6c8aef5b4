/*
 * Writes a DOM document to a PrintWriter as indented XML. The public print emits the declaration
 * and walks the top-level nodes, each dispatched by the private print, which recurses through
 * printElement with the indent growing by INDENT per level. Text and attribute values pass through
 * escape, and node types not handled there, such as a document type, are dropped. The writer is
 * flushed but not closed.
 */
package com.ibm.servicestation.taddm;

import java.io.PrintWriter;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Prints an XML document with one element per line, indented two spaces per level.
 */
public class PrettyPrinter {

	private static final String INDENT = "  ";

	/**
	 * Prints the document, preceded by an XML declaration.
	 */
	public static void print(PrintWriter pw, Document doc) {
		pw.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		for (Node n = doc.getFirstChild(); n != null; n = n.getNextSibling()) {
			print(pw, n, "");
		}
		pw.flush();
	}

	private static void print(PrintWriter pw, Node node, String indent) {
		switch (node.getNodeType()) {
		case Node.ELEMENT_NODE:
			printElement(pw, node, indent);
			break;
		case Node.TEXT_NODE:
		case Node.CDATA_SECTION_NODE:
			// Whitespace-only text, such as the line breaks between elements in the input, trims
			// to nothing and is skipped, so the input's own layout never mixes with the new
			// indentation.
			final String text = node.getNodeValue().trim();
			if (text.length() > 0) {
				pw.println(indent + escape(text, false));
			}
			break;
		case Node.COMMENT_NODE:
			// Comment and processing-instruction text is written as is, without escaping.
			pw.println(indent + "<!--" + node.getNodeValue() + "-->");
			break;
		case Node.PROCESSING_INSTRUCTION_NODE:
			pw.println(indent + "<?" + node.getNodeName() + " " + node.getNodeValue() + "?>");
			break;
		default:
			break;
		}
	}

	private static void printElement(PrintWriter pw, Node element, String indent) {
		final StringBuilder tag = new StringBuilder(indent).append('<').append(element.getNodeName());
		final NamedNodeMap attrs = element.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			final Node attr = attrs.item(i);
			tag.append(' ').append(attr.getNodeName()).append("=\"").append(escape(attr.getNodeValue(), true)).append('"');
		}

		// An element holding only text is printed on one line
		Node child = element.getFirstChild();
		if (child == null) {
			pw.println(tag.append("/>"));
		} else if (child.getNextSibling() == null && child.getNodeType() == Node.TEXT_NODE) {
			pw.println(tag.append('>').append(escape(child.getNodeValue().trim(), false))
					.append("</").append(element.getNodeName()).append('>'));
		} else {
			pw.println(tag.append('>'));
			for (; child != null; child = child.getNextSibling()) {
				print(pw, child, indent + INDENT);
			}
			pw.println(indent + "</" + element.getNodeName() + ">");
		}
	}

	private static String escape(String s, boolean attribute) {
		final StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			final char c = s.charAt(i);
			switch (c) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			// Double quotes are escaped only in attribute values, which this printer delimits with
			// double quotes; apostrophes always pass through.
			case '"': sb.append(attribute ? "&quot;" : "\""); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
