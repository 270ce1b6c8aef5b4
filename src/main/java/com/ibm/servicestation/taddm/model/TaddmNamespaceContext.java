/*
 * Supplies XPath objects for namespaced queries. getXPath takes an XPath from XPathHelper and
 * installs this context, which maps every prefix to one fixed namespace URI and every URI back to
 * "taddm".
 */
package com.ibm.servicestation.taddm.model;

import com.ibm.servicestation.utils.XPathHelper;

import java.util.Iterator;

import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;

public class TaddmNamespaceContext implements NamespaceContext {

   static final String COPYRIGHT =
      "IBM Confidential\n" + //$NON-NLS-1$
      "Technical Support Appliance Version 2 Release 11 Modification 0\n" +  //$NON-NLS-1$
      "(C) Copyright IBM Corp. 2011, 2022"; //$NON-NLS-1$

   public static XPath getXPath(){
      final XPath xpath = XPathHelper.getXPath();
      xpath.setNamespaceContext( new TaddmNamespaceContext() );
      return xpath;
   }

   @Override
   public String getNamespaceURI( final String prefix ) {
      // The prefix argument is ignored, so "taddm:x" and "y:x" resolve to the same namespace.
      return "urn:www-collation-com:1.0"; //$NON-NLS-1$
   }

   @Override
   public String getPrefix( final String nsuri ) {
      return "taddm"; //$NON-NLS-1$
   }

   @Override
   public Iterator<String> getPrefixes( final String nsuri ) {
      return null;
   }

}
