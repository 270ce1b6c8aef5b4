/*
 * Fingerprints an object by Java-serializing it into memory and hashing the bytes, returning
 * Base64 text. Objects with identical serialized forms get identical checksums, which lets callers
 * tell whether serialized state has changed.
 */
package com.ibm.servicestation.taddm.sensors.common.utils;

import com.collation.platform.logger.LogFactory;
import com.collation.platform.logger.Logger;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.lang.invoke.MethodHandles;
import java.security.MessageDigest;
import java.util.Base64;

public class ChecksumGenerator
{
  final static String COPYRIGHT = "Example Confidential\n" + 
                                  "Technical Support Appliance Version 2 Release 11 Modification 0\n" + 
                                  "(C) Copyright Example Ltd. 2011, 2022";

  private final static Class<?> MYCLASS = MethodHandles.lookup().lookupClass();
  private static final String MYCLASS_NAME = MYCLASS.getSimpleName();
  private static Logger LOG = LogFactory.getLogger(MYCLASS);

  /**
   * Generates an MD5 checksum on the serialization of an object.
   * 
   * @param o - the object to perform the checksum on
   * @return - the checksum, as Base64 encoded String
   */

  public static String generateMd5Checksum(Object o)
  {
    try
    {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      // The object and everything reachable from it must be Serializable. Otherwise writeObject
      // throws, and the catch returns "".
      ObjectOutputStream oo = new ObjectOutputStream(new BufferedOutputStream(baos));
      oo.writeObject(o);
      // flush pushes data out of the BufferedOutputStream into baos. Without it, the byte array
      // could miss the tail of the serialized data.
      oo.flush();
      byte[] resultBytes = baos.toByteArray();

    	LOG.debug(MYCLASS_NAME + "generateMd5Checksum() - number of bytes to checksum: " + resultBytes.length);

      MessageDigest messageDigest = MessageDigest.getInstance("MD5");
      byte[] digest = messageDigest.digest(resultBytes);
      // An MD5 digest is 16 bytes, which Base64 encodes as 24 characters ending in "==".
      return Base64.getEncoder().encodeToString(digest);
    }
    catch (Exception e)
    {
      LOG.error(MYCLASS_NAME + ".generateMd5Checksum() - unable to generate checksum", e);
      // An empty string signals failure and can never match a real 24-character checksum.
      return "";
    }
  }
}
