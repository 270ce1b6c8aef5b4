package com.ibm.servicestation.taddm.sensors.common.helpers;

/**
 * See com.collation.commons.util.StringHelper for the TADDM provided helper class.
 * This helper class is for helper methods that are missing from TADDM's StringHelper.java.
 */
public class StringHelper {
	
	static final String COPYRIGHT   = "IBM Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright IBM Corp. 2011, 2022";
	
	/**
	 * This field is public and not final, so any caller can reassign it and change concat's
	 * default separator.
	 */
	public static String EMPTY = "";
	
	/**
	 * Concatenates the specified objects using a null String as the separator
	 * 
	 * @param objs Objects
	 * @return Concatenated string
	 */
	public static String concat(Object[] objs) {
		return concat(objs, null);
	}
	
	/**
	 * Concatenates the specified objects using the specified separator
	 * 
	 * @param objs Objects
	 * @param separator Separator
	 * @return Concatenated string
	 */
	public static String concat(Object[] objs, String separator) {
		if ( objs == null ) {
			return null;
		}
		
		if ( separator == null ) {
			separator = EMPTY;
		}
		
		int i = 0;
        StringBuilder sb = new StringBuilder();
    	for ( Object obj : objs ) {
    		if ( i > 0 ) {
    			sb.append(separator);
    		}
    		if ( obj != null ) {
    			sb.append(obj);
    		}
    		i++;
    	}
    	return sb.toString();
	}
	
	/**
	 * Determines whether a String is null or empty (trimmed)
	 * 
	 * @param value String
	 * @return true if the String is null or empty (trimmed), false otherwise
	 */
	public static boolean isEmpty(String value) {
		return value == null || "".equals(value.trim());
	}
	
	/**
	 * Returns a mask of the same length as pw, so the length is still revealed: "abc" gives "***".
	 */
	public static String password(String pw) {
		if (pw != null) {
			int sz = pw.length();
			StringBuffer s = new StringBuffer();
			for (int i = 0; i < sz; i++) {
				s.append("*");
			}
			return s.toString();
		}
		return null;
	}
	
    public static final boolean equalsWithNulls(Object a, Object b) {
        if (a == b) {
			return true;
		}
		if ((a == null) || (b == null)) {
			return false;
		}
		return a.equals(b);
    }
    
    
    /**
     * Handles null strings: true only for a non-null, non-empty string
     */
    public static final boolean isNotBlank(String a) {
        // Unlike isEmpty, this does not trim, so "  " counts as not blank.
        if (a == null || a.length() <= 0) return false;
		return true;
    }
    
    /**
     * Accepts anything Double.parseDouble accepts, including "NaN", "1e3" and surrounding spaces;
     * null throws NullPointerException, which is not caught.
     */
    public static boolean isNumber(String strNum) {
        try {
            Double.parseDouble(strNum);
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }
	
}
