/*
 * Derives a compact, repeatable identifier from one or more strings by hashing their joined text
 * into a name-based UUID. The same inputs always give the same result, so the value can key
 * records across runs.
 */
package com.ibm.servicestation.taddm.sensors.common.slim;

import com.collation.platform.logger.LogFactory;
import com.collation.platform.logger.Logger;

import java.io.UnsupportedEncodingException;
import java.lang.invoke.MethodHandles;
import java.util.UUID;

public class DigestHelper
{
  final static String COPYRIGHT = "Example Confidential\n" + 
                                  "Technical Support Appliance Version 2 Release 11 Modification 0\n" + 
                                  "(C) Copyright Example Ltd. 2011, 2022";

  private final static Class<?> MYCLASS = MethodHandles.lookup().lookupClass();
  private static final String MYCLASS_NAME = MYCLASS.getSimpleName();
  private static Logger LOG = LogFactory.getLogger(MYCLASS);

  /**
   * Arguments are joined with no separator, so ("ab", "c") and ("a", "bc") produce the same id,
   * and calling with no arguments hashes an empty byte array.
   */
  public static String createUuid(String... identifier)
  {
    StringBuffer s = new StringBuffer();
    for (String id : identifier)
    {
      s.append(id);
    }

    byte[] bytes;
    try
    {
      bytes = s.toString().getBytes("UTF-8");
    }
    catch (UnsupportedEncodingException e)
    {
      LOG.error(MYCLASS_NAME + ".createUuid() - Unsupported encoding", e);
      return null;
    }

    // nameUUIDFromBytes builds an MD5-based UUID. Removing the four hyphens leaves 32 hex
    // characters.
    UUID uuid = UUID.nameUUIDFromBytes(bytes);
    return uuid.toString().replace("-", "");
  }
}
