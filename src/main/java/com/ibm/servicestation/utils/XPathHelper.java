package com.ibm.servicestation.utils;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

/**
 * XPath access.
 */
public final class XPathHelper {

	private XPathHelper() {
	}

	/** Returns a new XPath object. */
	public static XPath getXPath() {
		// A new object on each call, since XPath objects are not thread-safe.
		return XPathFactory.newInstance().newXPath();
	}
}
