// Part of the plain stand-in for the discovery server (see DiscoveryServer): stores the objects of a results document.
package stubs.server;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import stubs.server.ModelStore.Ref;
import stubs.server.ModelStore.StoredObject;

/**
 * Creates or updates the objects of a results document ({@code <results>} with one element per object)
 * in the store.
 * <p>
 * An element stands for a model object: its {@code xsi:type} ("coll:" and the full class name) gives its
 * class, else its element name does (top level) or ModelObject (nested). Its {@code guid} attribute, when
 * it is a guid of a stored object, names the object to update; any other guid (such as "cs1") or none
 * makes a new object. An object keyed by the one it belongs to (a scope element by its scope set, in its
 * {@code keyGuid}) is named by that key too: an element whose keyGuid differs from the stored object's
 * stands for another object, made anew (so a scope element put into another set under its guid is
 * copied there, and deleting that guid afterwards completes the move). Its child elements are its
 * attributes: text is a string value, an element with a {@code guid} or {@code xsi:type} is a nested object (created as belonging to the outer object, or the
 * existing one it names), any other element with child elements is a map (keyed by each child's
 * {@code name} attribute, else its element name). Elements of one name that carry an {@code array}
 * ordinal, or that repeat, make a list, in ordinal order. An empty element removes the attribute. Given
 * attributes replace the stored ones; others are kept.
 */
final class ResultsReader {

	private ResultsReader() {
	}

	/** Stores the objects of the document; returns the top-level objects as stored. */
	static List<StoredObject> read(ModelStore store, InputStream in) throws IOException, SAXException {
		final Element root;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder db = dbf.newDocumentBuilder();
			root = db.parse(in).getDocumentElement();
		} catch (ParserConfigurationException e) {
			throw new SAXException(e);
		}
		if (root == null || !"results".equals(root.getNodeName())) {
			throw new IllegalArgumentException("Not a results document");
		}
		List<StoredObject> stored = new ArrayList<StoredObject>();
		synchronized (store) {
			List<String> guids = new ArrayList<String>();
			for (Element e : children(root)) {
				guids.add(putObject(store, e, null));
			}
			for (String guid : guids) {
				stored.add(store.get(guid));
			}
		}
		return stored;
	}

	/** Creates or updates the object of the element; returns its guid. */
	private static String putObject(ModelStore store, Element e, String owner) {
		String guid = e.hasAttribute("guid") ? e.getAttribute("guid") : null;
		StoredObject o = ModelStore.isGuid(guid) ? store.get(guid) : null;
		String key = keyGuid(e);
		if (o != null && key != null && o.get("keyGuid") != null && !key.equalsIgnoreCase(o.get("keyGuid").toString())) {
			// Named by another key: another object, made anew (as a scope element put into another set)
			o = null;
			guid = null;
		}
		if (o == null) {
			String type = e.getAttribute("xsi:type");
			String className;
			if (!type.isEmpty()) {
				className = type.substring(type.indexOf(':') + 1);
			} else if (owner == null) {
				String full = ModelClasses.fullName(e.getNodeName());
				className = full != null ? full : e.getNodeName();
			} else {
				className = ModelClasses.ROOT;
			}
			o = store.create(ModelStore.isGuid(guid) ? guid : null, className, new LinkedHashMap<String, Object>(), owner);
		}
		Map<String, Object> values = new LinkedHashMap<String, Object>();
		Map<String, List<Element>> byName = group(e);
		for (Map.Entry<String, List<Element>> g : byName.entrySet()) {
			List<Element> elements = g.getValue();
			if (elements.size() == 1 && !elements.get(0).hasAttribute("array")) {
				values.put(g.getKey(), value(store, elements.get(0), o.guid));
			} else {
				elements.sort((a, b) -> Long.compare(ordinal(a), ordinal(b)));
				List<Object> list = new ArrayList<Object>();
				for (Element item : elements) {
					Object v = value(store, item, o.guid);
					if (v != null) {
						list.add(v);
					}
				}
				values.put(g.getKey(), list);
			}
		}
		store.update(o.guid, values);
		return o.guid;
	}

	/** The text of the element's keyGuid child; null if it has none. */
	private static String keyGuid(Element e) {
		for (Element kid : children(e)) {
			if ("keyGuid".equals(kid.getNodeName())) {
				String text = kid.getTextContent().trim();
				return text.isEmpty() ? null : text;
			}
		}
		return null;
	}

	/** The value of an attribute element; null when it is empty. */
	private static Object value(ModelStore store, Element e, String owner) {
		if (e.hasAttribute("guid") || e.hasAttribute("xsi:type")) {
			return new Ref(putObject(store, e, owner));
		}
		List<Element> kids = children(e);
		if (!kids.isEmpty()) {
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			for (Element kid : kids) {
				String key = kid.hasAttribute("name") ? kid.getAttribute("name") : kid.getNodeName();
				Object v = value(store, kid, owner);
				if (v != null) {
					map.put(key, v);
				}
			}
			return map;
		}
		String text = e.getTextContent();
		return text.isEmpty() ? null : text;
	}

	private static long ordinal(Element e) {
		try {
			return Long.parseLong(e.getAttribute("array").trim());
		} catch (NumberFormatException x) {
			return Long.MAX_VALUE;
		}
	}

	/** The child elements by element name, in document order. */
	private static Map<String, List<Element>> group(Element e) {
		Map<String, List<Element>> map = new LinkedHashMap<String, List<Element>>();
		for (Element kid : children(e)) {
			map.computeIfAbsent(kid.getNodeName(), k -> new ArrayList<Element>()).add(kid);
		}
		return map;
	}

	private static List<Element> children(Element e) {
		List<Element> list = new ArrayList<Element>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				list.add((Element) n);
			}
		}
		return list;
	}
}
