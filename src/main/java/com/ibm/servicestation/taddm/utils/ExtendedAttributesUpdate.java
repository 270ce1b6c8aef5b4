/*
 * Registers extended-attribute metadata with the CMDB API from an XML definitions file, but only
 * when the file's modification time has changed. update compares that time with one kept in a
 * properties file in the plug-in state location, then obtains the API from the connection. It
 * streams the XML through the inner SAX handler, whose endElement defines one metadata entry per
 * OBJECT element through the shared api_ field. The new timestamp is stored only when parsing
 * finishes and every define call succeeded. rebuildDatabase deletes the properties file, so the
 * next update redefines everything.
 */
package com.ibm.servicestation.taddm.utils;

import com.collation.platform.model.topology.meta.UserDataAttributeMeta;
import com.collation.platform.model.topology.meta.UserDataMeta;
import com.collation.platform.util.ModelFactory;
import com.collation.proxy.api.client.ApiException;
import com.collation.proxy.api.client.CMDBApi;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.taddm.Activator;
import com.ibm.servicestation.taddm.TaddmConnection;
import com.ibm.servicestation.utils.FileAccessControlList;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.Properties;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.eclipse.core.runtime.IPath;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class ExtendedAttributesUpdate {
   final static String COPYRIGHT =
      "Example Corp Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";
   private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());
   
   /**
    * Assigned by update before parsing; the non-static XmlParser reads it in endElement, so it
    * must be set before parse is called.
    */
   private CMDBApi api_;
   
   private static final String EXTENDED_ATTRIBUTES_UPDATE_PROPERTIES_FILE = "/ExtendedAttributesUpdate.properties";
   private static final String LAST_EXTENDED_ATTRIBUTES_UPDATE = "LAST_EXTENDED_ATTRIBUTES_UPDATE";
   
   // Semi-Immutable Location
   private static final String EXTENDED_ATTRIBUTES_DEFINITIONS_FILE = "/opt/ibm/taddm/dist/osgi/plugins/tsa_extended_attributes.xml";
   
   public ExtendedAttributesUpdate()
   {
   }
   
   /**
    * Skips all work when the stored time equals the file's modification time; any other
    * difference, older or newer, triggers a full redefinition. With no stored time the value read
    * is 0, so a first run parses the file.
    */
   public void update(TaddmConnection connection)
   {
     // Check for the extended attributes xml file
      FileAccessControlList.set(EXTENDED_ATTRIBUTES_DEFINITIONS_FILE, "tsa", "r");
      File extendedAttributesDefinitionFile =new File(EXTENDED_ATTRIBUTES_DEFINITIONS_FILE);
      
      if (!extendedAttributesDefinitionFile.exists())
      {
         logger.error("Extended attributes definition file missing");
         return;
      }
      
      // Check the time stamp on the file. See if we have more recent data
      // available
      long definitionFileTimestamp = extendedAttributesDefinitionFile.lastModified();
      long lastUpdateTime = getLastExtendedAttributesUpdateTime();
      if (definitionFileTimestamp == lastUpdateTime)
      {
         logger.debug("Extended attributes up to date");
         return;
      }
      
      // Get a hold on the connection to the TADDM server, needed while parsing.
      try {
         api_ = connection.getCmdbApi();
      } catch (ApiException e) {
         logger.error("Unable to connect to TAPPM API", e);
         return;
      }

      
      // Parse the definition file
      try
      {
         SAXParserFactory factory = SAXParserFactory.newInstance();
         // External general and parameter entities are switched off, so the parser does not pull
         // in outside content referenced by the definitions file.
         factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
         factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
         SAXParser saxParser = factory.newSAXParser();
         XmlParser xmlParser = new XmlParser();
         saxParser.parse(extendedAttributesDefinitionFile, xmlParser);
         // The outer class reads the inner handler's private flag directly, which Java allows
         // within one top-level class.
         if (xmlParser.defineFailed_)
            return; // not stored, so the next update defines them again
      }
      catch (Throwable t)
      {
         logger.error("Error parsing XML file", t);
         return;
      }

      // Store time processed for this file
      storeLastExtendedAttributesUpdateTime(definitionFileTimestamp);
      logger.info("Extended attributes metadata updated");
   }
   
   /**
    * Deleting the properties file makes getLastExtendedAttributesUpdateTime return 0, so the next
    * update defines all metadata again.
    */
   public static void rebuildDatabase()
   {
      IPath path = Activator.getDefault().getStateLocation();
      File propFile = new File(path + EXTENDED_ATTRIBUTES_UPDATE_PROPERTIES_FILE);
      if(propFile.exists())
         propFile.delete();
   }

   /**
    * Loads the existing properties before setting the key, so other entries in the file are kept,
    * then rewrites the whole file. The close calls in the try are repeated in finally for the
    * error path; closing an already closed stream has no effect.
    */
   private void storeLastExtendedAttributesUpdateTime(long time)
   {
      Properties props = new Properties();
      IPath path = Activator.getDefault().getStateLocation();

      File propFile = new File(path + EXTENDED_ATTRIBUTES_UPDATE_PROPERTIES_FILE);
      if (!propFile.exists())
      {
         try
         {
            propFile.createNewFile();
            logger.debug("Created file: " + propFile);
         }
         catch (IOException e)
         {
            logger.error("Error creating file: " + e);
            return;
         }
      }

      FileInputStream in = null;
      FileOutputStream out = null;
      try
      {
         in = new FileInputStream(propFile);
         props.load(in);
         in.close();

         props.setProperty(LAST_EXTENDED_ATTRIBUTES_UPDATE, Long.toString(time));

         out = new FileOutputStream(propFile);
         props.store(out, null);
         out.close();

         logger.debug("Stored time: " + time);
      }
      catch (IOException e)
      {
         logger.error("Error storing time: " + e);
      }
      finally
      {
         if (in != null)
            try
            {
               in.close();
            }
            catch (IOException e)
            {
            }
         if (out != null)
            try
            {
               out.close();
            }
            catch (IOException e)
            {
            }
      }

   }

   /**
    * Returns 0 when the file or the key is absent or reading fails, and update treats that value
    * like any other stored time.
    */
   private long getLastExtendedAttributesUpdateTime()
   {
      long time = 0;
      IPath path = Activator.getDefault().getStateLocation();

      File propFile = new File(path + EXTENDED_ATTRIBUTES_UPDATE_PROPERTIES_FILE);
      if (propFile.exists())
      {
         Properties properties = new Properties();
         FileInputStream in = null;
         try
         {
            in = new FileInputStream(propFile);
            properties.load(in);
            String stime = properties.getProperty(LAST_EXTENDED_ATTRIBUTES_UPDATE, "0");
            time = Long.parseLong(stime);

         }
         catch (IOException e)
         {
            logger.error("Error loading ExtendedAttributesUpdate.properties: " + e);
         }
         finally
         {
            if (in != null)
               try
               {
                  in.close();
               }
               catch (IOException e)
               {
               }
         }
      }
      logger.debug("Last extended attributes update time (ms): " + time);
      return time;
   }

   // ========================================================================
   // SAX Parser Helper class
   // ========================================================================
   protected class XmlParser extends DefaultHandler
   {
      /**
       * Parser state: the enclosing CATEGORY name, the current OBJECT class and the ATTRIBUTE
       * names collected inside it. defineFailed_ records any failed define so update can skip
       * storing the timestamp.
       */
      private String currentCategory_ = null;
      private String currentObject_ = null;
      private ArrayList<String> attributeList_ = new ArrayList<String>();
      private boolean defineFailed_ = false;

      @Override
      public void startElement(String uri, String localName, String qName, Attributes attributes)
      {
         if (qName.equals("CATEGORY"))
            currentCategory_ = attributes.getValue("name");
         else if (qName.equals("OBJECT"))
         {
            // A new OBJECT clears the list, so attributes of the previous object are not carried
            // over.
            currentObject_ = attributes.getValue("class");
            attributeList_.clear();
         }

         // Checked apart from CATEGORY and OBJECT; names are appended in document order, which
         // becomes the order of the attribute array.
         if (qName.equals("ATTRIBUTE"))
            attributeList_.add(attributes.getValue("name"));
      }

      /**
       * At the end of each OBJECT one metadata definition is sent. For example, CATEGORY name X
       * holding OBJECT class Y with ATTRIBUTE a and b gives category X, name Y and two attributes
       * a and b. Every attribute is typed String and linked to its parent through setParent.
       */
      @Override
      public void endElement(String uri, String localName, String qName)
      {
         if (qName.equals("CATEGORY"))
            currentCategory_ = null;
         else if (qName.equals("OBJECT"))
         {
            int numberOfAttributes = attributeList_.size();
            // An object without attributes is logged and skipped. It does not set defineFailed_,
            // so it does not stop the timestamp from being stored.
            if (numberOfAttributes == 0)
            {
               logger.error("empty attribute list for category: " + currentCategory_ + "    object: " + currentObject_);
               return;
            }

            UserDataMeta udm = (UserDataMeta) ModelFactory.newInstance(UserDataMeta.class);
            udm.setCategory(currentCategory_);
            udm.setName(currentObject_);

            UserDataAttributeMeta[] udam = new UserDataAttributeMeta[numberOfAttributes];
            for (int i = 0; i < numberOfAttributes; i++)
            {
               udam[i] = (UserDataAttributeMeta) ModelFactory.newInstance(UserDataAttributeMeta.class);
               udam[i].setParent(udm);
               udam[i].setAttrName(attributeList_.get(i));
               udam[i].setAttrType("String");
            }
            udm.setAttrMeta(udam);

            try
            {
               api_.defineExtendedAttributeMeta(udm);
            }
            catch (ApiException e)
            {
               // The failure is recorded but parsing continues, so later objects are still defined
               // and the whole file is processed again on the next update.
               logger.error("Unable to define extended attributes metadata", e);
               defineFailed_ = true;
            }
            currentObject_ = null;
         }
      }
   }
}
