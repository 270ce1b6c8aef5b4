/*
 * Holds a keystore file path and its password, and converts them to and from a two-element string
 * list in the order path, then password.
 */
package com.ibm.servicestation.taddm.sensors.common.certificates;

import java.util.ArrayList;
import java.util.List;

public class KeyStoreInfo
{
     static final String COPYRIGHT =
       "IBM Confidential\n" +
       "Technical Support Appliance Version 2 Release 11 " +
       "Modification 0\n" +
       "(C) Copyright IBM Corp. 2011, 2022";

    private String keyStoreFile;
    private String keyStorePassword;

    public KeyStoreInfo(String keyStoreFile, String keyStorePassword)
    {
        this.keyStoreFile = keyStoreFile;
        this.keyStorePassword = keyStorePassword;
    }

    public String getKeyStoreFile()
    {
        return keyStoreFile;
    }
    
    public String getKeyStorePassword()
    {
        return keyStorePassword;        
    }
    
    public void setKeyStoreFile(String keyStoreFile) {
        this.keyStoreFile = keyStoreFile;
    }

    public void setKeyStorePassword(String keyStorePassword) {
        this.keyStorePassword = keyStorePassword;
    }
    
    public List<String> getKeyStoreInfoValues()
    {
        List<String> values = new ArrayList<String>();
       
       values.add(keyStoreFile);
       values.add(keyStorePassword);
     
       return values;
    }
   
    /**
     * Reads index 0 as the path and index 1 as the password, the order getKeyStoreInfoValues
     * writes. A null list gives null, and a list with fewer than two entries throws
     * IndexOutOfBoundsException.
     */
    public static KeyStoreInfo getKeyStoreInfo(List<String>values)
    {
       if(values == null)
          return null;
          
       return new KeyStoreInfo(values.get(0), values.get(1));
    }
       
    /**
     * Only the path is included; the password is left out of the text.
     */
    public String toString()
    {
        return "KeyStoreInfo[" +
                "    keyStoreFile: " + keyStoreFile +
                " ]";
    }
}
