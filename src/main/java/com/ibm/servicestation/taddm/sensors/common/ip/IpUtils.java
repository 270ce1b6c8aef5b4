package com.ibm.servicestation.taddm.sensors.common.ip;

import com.collation.platform.logger.LogFactory;
import com.collation.platform.logger.Logger;
import com.ibm.servicestation.taddm.sensors.common.cdm.enums.IpAddressTypeEnum;

import java.lang.invoke.MethodHandles;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility for operations related to IP addresses.
 */
public class IpUtils {
	static final String COPYRIGHT = "Acme Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Acme 2011, 2022";
	private static final Class<?> MYCLASS = MethodHandles.lookup().lookupClass();
	private static final String MYCLASS_NAME = MYCLASS.getSimpleName();
	private static Logger LOG = LogFactory.getLogger(MYCLASS);
	/**
	 * Lower-case hex digits, colons and dots only, and the text must end in a hex digit or "::";
	 * input is lower-cased and trimmed before matching.
	 */
	private static final Pattern IPV6_VALID_CHARACTERS = Pattern.compile("[a-f0-9:\\.]*([a-f0-9]|::)");

	/**
	 * Check whether the specified IP address string contains a valid IPv4
	 * address. The specified IP address is converted to decimal values and
	 * checked that it contains 4 parts between 0 and 255.
	 * 
	 * @param ipAddress an IP address to be validated
	 * @return TRUE if the specified IP address string contains a valid IPv4 address
	 */
	public static boolean isValidIpv4(String ipAddress) {

		// The limit -1 keeps trailing empty parts, so "1.2.3.4." fails the part count here.
		String[] parts = ipAddress.split("\\.", -1);
		if (parts.length != 4) {
			LOG.error(MYCLASS_NAME + ".isValidIpv4() - address does not have 4 parts: " + ipAddress);
			return false;
		}

		for (String part : parts) {
			// Rejects signs, blanks and empty parts before parsing, so "+1" or "" never reach
			// parseInt.
			if (!part.matches("\\d+")) {
				LOG.error(MYCLASS_NAME + ".isValidIpv4() - part of IP address is not numeric: " + ipAddress);
				return false;
			}

			// Handle exception if part cannot be converted to integer
			int num = -1;
			// Digit-only parts can still overflow int, for example "99999999999", which makes
			// parseInt throw.
			try {
				num = Integer.parseInt(part);
			} catch (Exception e) {
				LOG.error(MYCLASS_NAME + ".isValidIpv4() - part of IP address cannot be converted to integer: "
						+ ipAddress);
				return false;
			}
			if (num < 0 || num > 255) {
				LOG.error(MYCLASS_NAME + ".isValidIpv4() - part of IP address is out of range: " + ipAddress);
				return false;
			}
		}

		return true;
	}

	/**
	 * Check whether the specified IP address string contains a valid IPv6
	 * address. Check that the specified IP address string is convertable
	 * to 16 bytes.
	 * 
	 * @param ipAddress an IP address to be validated
	 * @return TRUE if the specified IP address string contains a valid IPv6 address
	 */
	public static boolean isValidIpv6(String ipAddress) {

		// A null or wrong-length result means the text failed parsing; both count as invalid.
		byte[] address = convertV6ToByteArray(ipAddress);
		if (address != null && address.length == 16) {
			return true;
		}

		return false;
	}

	/**
	 * Conversion an IP address to a long
	 * 
	 * @param ipAddress an IP address in string format
	 * @return the long representation for the specified IP address
	 */
	public static long ipToLong(String ipAddress) {

		long result = 0;
		// Expects exactly four dotted decimal parts; fewer throws ArrayIndexOutOfBounds and
		// non-numeric parts throw NumberFormatException.
		String[] atoms = ipAddress.split("\\.");

		for (int i = 3; i >= 0; i--) {
			result |= (Long.parseLong(atoms[3 - i]) << (i * 8));
		}

		// 0xFFFFFFFF is an int literal equal to -1, which widens to all 64 bits set, so this mask
		// keeps every bit.
		return result & 0xFFFFFFFF;
	}

	/**
	 * Conversion of a long to an IP address
	 * 
	 * @param longIP the long representation of an IP address
	 * @return the IP address in string format
	 */
	public static String longToIp(long longIP) {

		StringBuffer sbIP = new StringBuffer("");
		sbIP.append(String.valueOf(longIP >>> 24));
		sbIP.append(".");
		// Each mask keeps the bits below the octet being shown, so the shift leaves one octet only
		// when longIP fits in 32 bits.
		sbIP.append(String.valueOf((longIP & 0x00FFFFFF) >>> 16));
		sbIP.append(".");
		sbIP.append(String.valueOf((longIP & 0x0000FFFF) >>> 8));
		sbIP.append(".");
		sbIP.append(String.valueOf(longIP & 0x000000FF));

		return sbIP.toString();
	}

	/**
	 * Conversion of a hex netmask to unsigned long
	 * 
	 * @param netmask a netmask in hex format
	 * @return the long representation for the specified netmask, or 0 when the netmask does not begin with 0x
	 */
	public static long hexNetmaskToLong(String netmask) {

		// validate format. Must begin with 0x
		if (!netmask.startsWith("0x")) {
			LOG.error(MYCLASS_NAME + ".hexNetmaskToLong() - invalid format: " + netmask);
			return 0;
		}
		
		// Only the lower-case "0x" prefix is accepted; the rest must be hex that fits in a long,
		// or parseLong throws.
		netmask = netmask.substring(2);
		return Long.parseLong(netmask, 16);
	}

	
	/**
	 * Compute the CIDR notation for a specified subnet and netmask.
	 * Example:subnet address = 10.1.16.0 and netMask = 255.255.255.128
	 * then the result is 10.1.16.0/25
	 * 
	 * @param subnetAddress subnet address, in IPv4 format
	 * @param netMask netmask in address format
	 * @return subnet in CIDR format (x.x.x.x/n)
	 */
	public static String generateCidrNotation(String subnetAddress, String netMask) {

		long netMaskNumber = IpUtils.ipToLong(netMask);
		String binaryNetMaskNumber = Long.toBinaryString(netMaskNumber);
		
		int hostBits = 0;
		char[] netmaskChars = binaryNetMaskNumber.toCharArray();
		
		for (int i = 0; i < netmaskChars.length; i++) {
			if (netmaskChars[i] == '1') {
				hostBits++;
			} else {
				// No longer at the beginning of stream, so stop processing.
				break;
			}
		}
		
		return subnetAddress + "/" + hostBits;
	}

	/**
	 * Get the type for the IPv4 address
	 * 
	 * @param ipAddress
	 *            - String formatted IP Address
	 * @return int value indicating the address type.
	 */
	public static int getIpv4AddressType(String ipAddress) {
		// An unparsable address gives null bytes, which getAddressType maps to 0.
		byte[] ipAddressBytes = convertV4ToByteArray(ipAddress);
		return getAddressType(ipAddressBytes);
	}

	/**
	 * Get the type for the IPv6 address
	 * 
	 * @param ipAddress
	 *            - String formatted IP Address
	 * @return int value indicating the address type.
	 */
	public static int getIpv6AddressType(String ipAddress) {
		byte[] ipAddressBytes = convertV6ToByteArray(ipAddress);
		return getAddressType(ipAddressBytes);
	}

	/**
	 * Calculate network address for an IPv6 address and prefix length
	 * @param ipAddress A valid IPv6 address of any type
	 * @param prefixLength Valid values between 0 - 128
	 * @return The string representation of the IPv6 network address in colon delimited hex
	 */
	public static String calculateV6NetworkAddress(String ipAddress, int prefixLength) {

		// An invalid address gives null, and the AND loop below then throws NullPointerException.
		byte[] address = convertV6ToByteArray(ipAddress);

		// Figure out the netmask bitmap based on prefixLength
		byte[] mask = new byte[16];

		// split the prefixLength into full bytes and a single byte.  Fill the bitmap accordingly.
		int fullBytes = prefixLength / 8;
		// For example, a prefix of 52 gives 6 full 0xFF bytes and a seventh byte of 0xF0.
		int bitsPartialByte = prefixLength % 8;
		int i;
		for (i=0; i<fullBytes; i++) {
			mask[i] = (byte)0xFF;
		}
		if (bitsPartialByte != 0) {
			// Here i equals fullBytes; a prefix of 128 leaves bitsPartialByte at 0, so this never
			// indexes past the array.
			mask[i] = (byte)(0xFF << (8 - bitsPartialByte));
		}
		
		// Now we AND the address bytes and netmask together to get the network address bytes.  The rest of the bytes will be zeroed out.
		byte[] networkAddress = new byte[16];
		for (i=0; i<16; i++) {
			networkAddress[i] = (byte)(address[i] & mask[i]);
		}
		
		try {
			return InetAddress.getByAddress(networkAddress).getHostAddress();
		} catch (UnknownHostException e) {
			return null;
		}
	}

	/**
	 * Calculate the address type for the ipAddress specified in a byte array.
	 * 
	 * @param ipAddressBytes
	 *            - byte[] representation of the IP address
	 * @return int value indicating the address type.
	 */
	private static int getAddressType(byte[] ipAddressBytes) {
		// Codes returned: 0 bad bytes, 2 loopback, 3 wildcard, 5 link-local, 6 site-local, 7
		// multicast, 4 anything else; the first test that matches wins.
		InetAddress inetAddress = null;
		try {
			inetAddress = InetAddress.getByAddress(ipAddressBytes);
		} catch (UnknownHostException e) {
			// Invalid or missing address bytes, return UNKNOWN as failover
			return IpAddressTypeEnum.UNKNOWN;
		}

		if (inetAddress.isLoopbackAddress() == true) {
			return IpAddressTypeEnum.LOOPBACK;
		}
		if (inetAddress.isAnyLocalAddress() == true) {
			return IpAddressTypeEnum.UNSPECIFIED;
		}
		if (inetAddress.isLinkLocalAddress() == true) {
			return IpAddressTypeEnum.LINK_LOCAL;
		}

		if (inetAddress.isSiteLocalAddress() == true) {
			return IpAddressTypeEnum.SITE_LOCAL;
		}

		if (inetAddress.isMulticastAddress() == true) {
			return IpAddressTypeEnum.MULTI_CAST;
		}

		return IpAddressTypeEnum.GLOBAL_UNICAST;
	}

	private static byte[] convertV6ToByteArray(String ipAddress) {
		// Two characters is the shortest accepted form, "::".
		if (ipAddress == null || ipAddress.length() < 2) {
			return null;
		}

		String lowerCaseIpAddress = ipAddress.toLowerCase().trim();
		Matcher matcher = IPV6_VALID_CHARACTERS.matcher(lowerCaseIpAddress);
		if (!matcher.matches()) {
			return null;
		}

		boolean containsDots = lowerCaseIpAddress.indexOf('.') >= 0;

		// If the address starts with "::" the first element in the string before splitting
		// will be an empty string so we can't tell where the double colons occurred. To make
		// things easier we'll replace a leading occurrence with a "#:" and otherwise any occurrences
		// with ":#:" so we have a single character string marking where the double colons occurred.
		if (lowerCaseIpAddress.startsWith("::")) {
			// A leading "::" becomes "#:", because a lone ":#:" would split into an empty first
			// part.
			lowerCaseIpAddress = lowerCaseIpAddress.replaceFirst("::", "#:");
		} else {
			lowerCaseIpAddress = lowerCaseIpAddress.replaceAll("::", ":#:");
		}
		// A remaining "::" means a run such as ":::" was present, which is never valid.
		if (lowerCaseIpAddress.indexOf("::") >= 0) {
			return null;
		}

		// Split string on ':'
		String[] parts = lowerCaseIpAddress.split(":");
		if (parts.length > 8) {
			return null;
		}

		List<Byte> v6BytesList = new ArrayList<Byte>(16);

		boolean dotsFound = false;
		boolean doubleColonsFound = false;

		// Check each part and convert it to bytes
		for (int i=0; i<parts.length; i++) {
			// Invalid format if one of the parts ends up as an empty string.
			if (parts[i].length() == 0 || parts[i].indexOf(':') >= 0) {
				return null;
			}

			if (dotsFound) {
				// If the address ends in an embedded v4 address then that should be the last element.
				// If we see any more after then it is invalid.
				return null;
			}
			
			// Valid formats are: 
			//	        x:x:x:x:x:x:x:x
			//          x:x:x:x:x:x:x:d.d.d.d
			//          x::x:x:x:x:x:x
			//          x::x:x:x:x:d.d.d.d
			//          x::x:x:x:x
			//          x::x:x:d.d.d.d
			//          x::x:x
			//          x::x:d.d.d.d
			//          x::x
			//          x::d.d.d.d
			//          x::
			//          ::x
			//          ::d.d.d.d
			//          ::x:x:x:x:x:x:d.d.d.d
			//          ::x:x:x:x:x:x:x
			//          ::
			//
			
			// On the split the double colons become "#" due to the replacement above.
			if (parts[i].equals("#")) {
				if (doubleColonsFound) {
					// This should be the only ocurrence for this to work
					return null;
				}
				doubleColonsFound = true;

				// Create byte entries for all bytes that were dropped.
				int bytesToAdd = (8 - (parts.length-1)) * 2;

				// If the string contains dots then the v4 portion is a single part but
				// takes 4 bytes instead of 2, so 2 fewer bytes need to be padded.
				if (containsDots) {
					bytesToAdd -= 2;
				}

				for (int j=0; j<bytesToAdd; j++) {
					v6BytesList.add(new Byte((byte)0x00));
				}
			} else if (parts[i].indexOf('.') >= 0) {
				// Could be the trailing 4 1-byte parts of a IPv4 address.
				// e.g. 0::0:0.0.0.0
				dotsFound = true;
				byte[] v4bytes = convertV4ToByteArray(parts[i]);
				if (v4bytes == null) {
					// Invalid v4 portion
					return null;
				}
				for (int j=0; j<v4bytes.length; j++) {
					v6BytesList.add(new Byte(v4bytes[j]));
				}
			} else {
				int value;
				try {
					value = Integer.parseInt(parts[i], 16);
				} catch (NumberFormatException e) {
					// Invalid if can't convert to integer
					return null;
				}
				// Invalid if value is outside of range
				if (value < 0 || value > 0xFFFF) {
					return null;
				}

				// We treat each element as an unsigned short and put in to 2 byte array elements
				v6BytesList.add(new Byte((byte)((value >> 8) & 0x00FF)));
				v6BytesList.add(new Byte((byte)(value & 0x00FF)));
			}
		}

		// Catches both too few parts without "::" and too many after padding.
		if (v6BytesList.size() != 16) {
			// After all that work, if there isn't exactly 16 bytes something is very wrong.
			return null;
		}

		// Convert to array of bytes
		byte[] bytes = new byte[16];
		int i = 0;
		for (Byte b : v6BytesList) {
			bytes[i++] = b.byteValue();
		}
		
		return bytes;
	}
	
	private static byte[] convertV4ToByteArray(String ipAddress) {
		if (ipAddress == null || ipAddress.length() < 7) {
			return null;
		}

		// Check the string has 4 parts before attempting to convert.
		String[] st = ipAddress.split("\\.", -1);

		if (st.length != 4) {
			return null;
		}

		byte[] result = new byte[4];
		try {
			for (int i = 0; i < 4; ++i) {
				int value = Integer.parseInt(st[i]);
				if (value < 0 || value > 255) {
					return null;
				}
				result[i] = (byte)(value & 0xff);
			}
			return result;
		} catch (NumberFormatException e) {
			return null;
		}
	}

}
