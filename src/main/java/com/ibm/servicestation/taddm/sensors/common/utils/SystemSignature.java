/*
 * Builds a string that correlates a ComputerSystem with other systems, using its lowest usable
 * IPv4 address and that interface's hardware address. getSignature walks the interfaces and drops
 * those without a layer-2 interface, non-IPv4 addresses, 127.x addresses and hardware addresses
 * that are null or made only of zeros and colons. The remaining interfaces go into a map sorted by
 * numeric address, and the first entry forms the result. Any exception is logged and turned into
 * null.
 */
package com.ibm.servicestation.taddm.sensors.common.utils;

import com.collation.platform.logger.LogFactory;
import com.collation.platform.logger.Logger;
import com.collation.platform.model.topology.net.IpInterface;
import com.collation.platform.model.topology.sys.ComputerSystem;
import com.ibm.servicestation.taddm.sensors.common.ip.IpUtils;

import java.lang.invoke.MethodHandles;
import java.util.TreeMap;
import java.util.regex.Pattern;

public class SystemSignature
{
  final static String COPYRIGHT = "Example Confidential\n" + 
                                  "Technical Support Appliance Version 2 Release 11 Modification 0\n" + 
                                  "(C) Copyright Example Ltd. 2011, 2022";

  private final static Class<?> MYCLASS = MethodHandles.lookup().lookupClass();
  private static final String MYCLASS_NAME = MYCLASS.getSimpleName();
  private static Logger LOG = LogFactory.getLogger(MYCLASS);

  /**
   * Matches values such as "00:00:00:00:00:00", which are treated as virtual hardware.
   */
  private static final Pattern VIRTUAL_HARDWARE_PATTERN = Pattern.compile("^[0:]+$");

  /**
   * Returns a system signature String.
   * The system signature is used to correlate different systems, typically in scope.
   * If the computer system passed in has at least one non-loopback IPv4 address with a non-virtual hardware address,
   * we return the formatted signature string, which is either:
   *   <lowest such ip address>(<hardware address of that interface>)
   * or
   *   null
   */

  public static String getSignature(ComputerSystem computerSystem)
  {
    try
    {
      IpInterface[] ipInterfaceArray = computerSystem.getIpInterfaces();

      TreeMap<Long, String> ipAddressToHardwareAddressMap = new TreeMap<Long, String>();

      for (IpInterface ipInterface : ipInterfaceArray)
      {
        if (ipInterface.hasL2Interface())
        {
          String ipAddressString = ipInterface.getIpAddress().getStringNotation();
          if (!IpUtils.isValidIpv4(ipAddressString))
          {
            LOG.debug(MYCLASS_NAME + ".getSignature() - not an IPv4 address: " + ipAddressString);
            continue;
          }

          if (ipAddressString.startsWith("127."))
          {
            LOG.debug(MYCLASS_NAME + ".getSignature() - skipping loopback address: " + ipAddressString);
            continue;
          }

          String hardwareAddress = ipInterface.getL2Interface().getHwAddress();

          if (hardwareAddress == null || VIRTUAL_HARDWARE_PATTERN.matcher(hardwareAddress).matches())
          {
            LOG.debug(MYCLASS_NAME + ".getSignature() - skipping IP address based on virtual hardware: " + ipAddressString);
            continue;
          }

          LOG.debug(MYCLASS_NAME + ".getSignature() - adding: " + ipAddressString + "    " + hardwareAddress);
          ipAddressToHardwareAddressMap.put(IpUtils.ipToLong(ipAddressString), hardwareAddress);
        }
      }

      if (ipAddressToHardwareAddressMap.size() == 0)
      {
        LOG.debug(MYCLASS_NAME + ".getSignature() - No IP interface with a hardware address");
        return null;
      }

      Long longIpAddressForSignature = ipAddressToHardwareAddressMap.firstKey();
      String hardwareAddressForSignature = ipAddressToHardwareAddressMap.get(longIpAddressForSignature);
      String ipAddressForSignature = IpUtils.longToIp(longIpAddressForSignature);

      return ipAddressForSignature + "(" + hardwareAddressForSignature + ")";
    }
    catch (Throwable t)
    {
      LOG.error(MYCLASS_NAME + ".getSignature()", t);
    }
    return null;
  }

}
