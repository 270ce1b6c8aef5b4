package com.ibm.servicestation.utils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.osgi.framework.Bundle;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Fills a bean from an XML entry of a bundle. The root element stands for the bean itself. Each
 * attribute "a-b" is passed to setA_b(String). Each child element "a-b" becomes a new bean from
 * createA_b(), filled the same way and handed to addA_b; without a createA_b() its trimmed text is
 * handed to addA_b(String).
 */
public class BeanBuilder {

	private final Bundle bundle;
	private final String path;

	public BeanBuilder(Bundle bundle, String path) {
		this.bundle = bundle;
		this.path = path;
	}

	/** Reads the XML entry and fills the bean from its root element. */
	public void buildBean(Object bean) throws IOException, SAXException {
		final URL url = bundle.getEntry(path);
		if (url == null)
			throw new FileNotFoundException(bundle.getSymbolicName() + ":" + path);
		final Document doc;
		try (InputStream in = url.openStream()) {
			// The URL string is the system id, so relative references resolve against the entry
			// and parse errors name it.
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in, url.toString());
		} catch (ParserConfigurationException e) {
			throw new SAXException(e);
		}
		fill(bean, doc.getDocumentElement());
	}

	private void fill(Object bean, Element element) throws SAXException {
		final NamedNodeMap attrs = element.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			final Attr attr = (Attr) attrs.item(i);
			final String name = attr.getName();
			// Namespace declarations are not bean properties and have no setter.
			if (name.startsWith("xmlns"))
				continue;
			// A missing setter ends the whole build with a SAXException naming the attribute and
			// the path.
			invoke(bean, name, find(bean, "set" + property(name), String.class), attr.getValue());
		}
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() != Node.ELEMENT_NODE)
				continue;
			final Element child = (Element) n;
			final String prop = property(child.getNodeName());
			final Method create = find(bean, "create" + prop, null);
			if (create != null) {
				// The child bean is filled before it is handed to the adder, so the adder gets a
				// complete bean.
				final Object childBean = invoke(bean, child.getNodeName(), create);
				fill(childBean, child);
				// The adder is looked up by the child bean's runtime class; it may take that class
				// or any supertype of it.
				invoke(bean, child.getNodeName(), find(bean, "add" + prop, childBean.getClass()), childBean);
			} else {
				invoke(bean, child.getNodeName(), find(bean, "add" + prop, String.class), child.getTextContent().trim());
			}
		}
	}

	/** Turns an XML name such as "gui-item" into a method suffix such as "Gui_item". */
	private static String property(String xmlName) {
		final String name = xmlName.replace('-', '_');
		return Character.toUpperCase(name.charAt(0)) + name.substring(1);
	}

	/**
	 * Finds a public method with no parameter (type null) or one parameter that takes the type.
	 */
	private static Method find(Object bean, String name, Class<?> type) {
		// Only public methods are found, inherited ones included. Among overloads the first match
		// in getMethods order wins, and that order is unspecified.
		for (final Method m : bean.getClass().getMethods()) {
			if (!m.getName().equals(name))
				continue;
			final Class<?>[] params = m.getParameterTypes();
			if (type == null ? params.length == 0 : params.length == 1 && params[0].isAssignableFrom(type))
				return m;
		}
		return null;
	}

	private Object invoke(Object bean, String xmlName, Method m, Object... args) throws SAXException {
		if (m == null)
			throw new SAXException("No method of " + bean.getClass().getName() + " for \"" + xmlName + "\" in " + path);
		try {
			return m.invoke(bean, args);
		} catch (InvocationTargetException e) {
			final Throwable cause = e.getCause();
			// The cause thrown by the bean method is kept when it is an Exception; an Error stays
			// wrapped in the InvocationTargetException.
			throw new SAXException("\"" + xmlName + "\" in " + path + ": " + cause,
					cause instanceof Exception ? (Exception) cause : e);
		} catch (IllegalAccessException e) {
			throw new SAXException(e);
		}
	}
}
