package com.ibm.servicestation.taddm.sensors.common.utils;

import com.collation.platform.logger.LogFactory;
import com.collation.platform.logger.Logger;

import java.lang.invoke.MethodHandles;
import java.net.URI;
import java.net.URISyntaxException;

public class UriGenerator
{
  final static String COPYRIGHT = "Example Confidential\n" + 
                                  "Technical Support Appliance Version 2 Release 11 Modification 0\n" + 
                                  "(C) Copyright Example Ltd. 2011, 2022";

  private final static Class<?> MYCLASS = MethodHandles.lookup().lookupClass();
  private static final String MYCLASS_NAME = MYCLASS.getSimpleName();
  private static Logger LOG = LogFactory.getLogger(MYCLASS);

  private static final String COMMON_DATA_MODEL_OBJECT_PREFIX = "com.collation.platform.model";

  /**
   * Generates a URI for object identified by the input Class, path and attributeName
   * 
   * @param cls - the Class of the data model object
   * @param path - the path of the data model object
   * @param attributeName - the attribute name of the data model object
   * @return Returns the URI used to store data model object
   */

  public static String generateUri(Class<?> cls, String path, String attributeName)
  {
    String className = cls.getCanonicalName();
    if (!className.startsWith(COMMON_DATA_MODEL_OBJECT_PREFIX))
    {
      LOG.error(MYCLASS_NAME + ".generateUri() - incorrect class name: " + className);
      return null;
    }

    // The extra 1 also removes the dot after the prefix. For example,
    // com.collation.platform.model.sys.ComputerSystem becomes sys.ComputerSystem.
    String trimmedClassName = className.substring(COMMON_DATA_MODEL_OBJECT_PREFIX.length() + 1);

    URI uri = null;
    try
    {
      // The trimmed class name becomes the URI authority and path/attributeName become the path.
      // The multi-argument constructor percent-quotes characters that are illegal in a URI.
      uri = new URI("collation", trimmedClassName, "/" + path + "/" + attributeName, null);
      return uri.toString();
    }

    catch (URISyntaxException e)
    {
      LOG.error(MYCLASS_NAME + ".generateUri() - unable able to generate URI", e);
    }

    return null;
  }
}
