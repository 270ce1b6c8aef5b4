package com.ibm.servicestation.taddm.credentials;

import com.collation.platform.session.PortScanner;
import com.collation.platform.util.PortScannerException;
import com.collation.platform.util.Props;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.taddm.sensors.common.SensorProperties;

import java.lang.invoke.MethodHandles;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class PortScanUtils {
    static final String COPYRIGHT =
            "IBM Confidential\n" +
            "Technical Support Appliance Version 2 Release 11 Modification 0\n" +
            "(C) Copyright IBM Corp. 2011, 2022";

    private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

    /**
     * Read once when the class loads, so later changes to these platform settings do not reach
     * scans already configured here.
     */
    private static int portScannerTimeout_ = Props.getPortScannerTimeout();
    private static int portScannerNumAttempts_ = Props.getPortScannerNumAttempts();

    // Constants for building the storage ports properties
    public static final String STORAGE_TYPE_PLACEHOLDER = "#SENSOR_TYPE#";
    /**
     * The placeholder is replaced with a storage type such as "xiv" to form the property key,
     * giving com.ibm.servicestation.taddm.sensors.storage.xiv.ports.
     */
    public static final String PORT_PROPERTY_TEMPLATE = "com.ibm.servicestation.taddm.sensors.storage.#SENSOR_TYPE#.ports";
    
    // Constants used in getOpenPorts
    public static final String TELNET_PORT = "com.ibm.servicestation.taddm.sensors.telnetPort";
    public static final String DSXK_PORT = "com.ibm.servicestation.taddm.sensors.dsPort";
    public static final String HTTP_PORT = "com.ibm.servicestation.taddm.sensors.httpPort";
    public static final String SMB_PORT = "com.ibm.servicestation.taddm.sensors.smbPort";

    /**
     * Run port scanner on any address
     * @param ipAddress any IP address
     * @return list of open ports, or null if the scan failed
     */
    public static List<Integer> getOpenPorts(String ipAddress) {
        // Port 22 is appended after the scan whether or not it answered, so callers always see it
        // in the list; if the scan fails the null result is returned as it is.
        List<Integer> openPorts = getOpenPorts(ipAddress, getAllPorts());
        if (openPorts != null)
            openPorts.add(22);
        return openPorts;
    }

    
    /**
     * Run port scanner on any address to test for open port 22
     * @param ipAddress any IP address
     * @return true if port 22 is open or false if it is not
     */
    public static boolean testOpenPortSsh(String ipAddress) {
        int[] ports = new int[1];
        ports[0] = 22;
        List<Integer> openPorts = getOpenPorts(ipAddress, ports);
        // A null result means the scan itself failed and is treated the same as a closed port.
        if (openPorts != null && openPorts.size() > 0)
            return true;
        else
            return false;
    }

    /**
     * Run port scanner on any address to test for open port for windows
     * @param ipAddress any IP address
     * @return true if port tested are open or false if it is not
     */
    public static boolean testOpenPortWindows(String ipAddress) {
        int[] ports = new int[2];
        ports[0] = 5986; // WinRM (WS-MAN over Https) port
        ports[1] = 445; // SMB port
        // True if either port is open; the two are not both required.
        List<Integer> openPorts = getOpenPorts(ipAddress, ports);
        if (openPorts != null && openPorts.size() > 0)
            return true;
        else
            return false;
    }

    /**
     * Run port scanner on any address to test for open port 443 for https
     * @param ipAddress any IP address
     * @return true if port 443 is open or false if it is not
     */
     
    public static boolean testOpenPortHttps(String ipAddress) {
        int[] ports = new int[1];
        ports[0] = 443; 
        List<Integer> openPorts = getOpenPorts(ipAddress, ports);
        if (openPorts != null && openPorts.size() > 0)
            return true;
        else
            return false;
    }

    /**
     * Run port scanner on any address
     * @param ipAddress any IP address
     * @param portsToTest the ports to be scanned
     * @return list of open ports, or null if the scan failed
     */
    private static List<Integer> getOpenPorts(String ipAddress, int[] portsToTest) {
        // Using platforms port scanner utility to test for open port
        try {
            // A new scanner is built per call with the timeout and attempt count read at class
            // load.
            PortScanner p = new PortScanner(ipAddress, portScannerTimeout_, portScannerNumAttempts_);
            // send ports to check 
            List<Integer> openPorts = p.scanPorts(portsToTest, null);
            return openPorts;
        } catch (PortScannerException e) {
            logger.error("getOpenPorts() - error finding open ports", e);
            // Callers must handle null; it marks a scan error, distinct from an empty list of open
            // ports.
            return null;
        }
     }

    /**
     * @return a list of all interesting ports that need to be scanned
     */
    private static int[] getAllPorts() {
        // Check properties to see if one or more ports are disabled
        SensorProperties props = new SensorProperties();
        String telnetPortProp = props.getProperty(TELNET_PORT);
        String dsxkPortProp = props.getProperty(DSXK_PORT);
        String httpPortProp = props.getProperty(HTTP_PORT);
        String smbPortProp = props.getProperty(SMB_PORT);
        
        boolean enabledTelnetPort = true;
        // Only the exact, case-sensitive value "disabled" turns a port off; a missing or any other
        // value leaves it enabled.
        if (telnetPortProp != null && telnetPortProp.equals("disabled"))
            enabledTelnetPort = false;
        boolean enabledDSXKPort = true;
        if (dsxkPortProp != null && dsxkPortProp.equals("disabled"))
            enabledDSXKPort = false;
        boolean enabledHttpPort = true;
        if (httpPortProp != null && httpPortProp.equals("disabled"))
            enabledHttpPort = false;
        boolean enabledSMBPort = true;
        if (smbPortProp != null && smbPortProp.equals("disabled"))
            enabledSMBPort = false;        
        
        // Use a hash set to avoid duplicate entries
        HashSet<Integer> portSet = new HashSet<Integer>();
        
        // Add the static ports
        if (enabledTelnetPort)
            addPorts(23, portSet); // telnet port
        if (enabledHttpPort)
            addPorts(80, portSet); // http port
        // Ports 443 and 5986 have no disable property and are always scanned.
        addPorts(443, portSet); // https port
        if (enabledSMBPort)
            addPorts(445, portSet); // SMB port
        addPorts(5986, portSet); // WinRM (WS-MAN over Https) port
        // The "ds" ports come from the storage property template, not a fixed number, and are
        // skipped when the dsPort property is "disabled".
        if (enabledDSXKPort)
            addPorts("ds", portSet);
        
        // Add the storage device port numbers from the appropriate properties
        addPorts("dsNist", portSet);
        addPorts("sm", portSet);
        addPorts("xiv", portSet);
        addPorts("ts4300", portSet);
              
        // Unbox the port set into an array
        int[] ports = new int[portSet.size()];
        // HashSet order is unspecified, so the resulting array has no fixed port order.
        Iterator<Integer> it = portSet.iterator();
        for (int i = 0 ; i < ports.length ; i++)
            ports[i] = it.next();
        return ports;
    }

    /**
     * Add ports defined for a given storage device type in the sensor properties file to the set.
     * If no ports are defined, this code will not make any changes to the set.
     * 
     * @param storageType the type of storage device; used to build the property name
     * @param portSet the set to which ports will be added
     */
    private static void addPorts(String storageType, HashSet<Integer> portSet) {
        // Grab the string of port #s from the properties file
        SensorProperties props = new SensorProperties();
        // replaceFirst treats the placeholder as a regular expression; it holds no special
        // characters, so it matches literally.
        String propertyName = PORT_PROPERTY_TEMPLATE.replaceFirst(STORAGE_TYPE_PLACEHOLDER, storageType);
        String portsValue = props.getProperty(propertyName);
        // If a property value could not be found for the given storage device type, output an error and exit
        if (portsValue.length() == 0) {
            logger.error("CredentialsSSHTest.addPorts() - Unable to find value for property: " + propertyName);
            return;
        }
        // Parse out the port numbers using a comma as the delimiter and add them
        String[] portArray = portsValue.split(",");
        // Each entry must be a plain integer; spaces such as "80, 443" or an empty item throw
        // NumberFormatException and abort the whole port list.
        for (String port : portArray)
            portSet.add(new Integer(port));
    }

    /**
     * Add a port to the set.
     * 
     * @param port port to add
     * @param portSet set to add to
     */
    private static void addPorts(int port, HashSet<Integer> portSet) {
        portSet.add(new Integer(port));
    }
}
