/*
 * Maps power status codes to constants and back, by constant name or by numeric code, giving null
 * for null or unknown input.
 */
package com.valledex.constant;

public enum PowerStatusType {
	
	/**
	 * Declaration order differs from the codes, with DISCHARGE first at 2, so ordinal() does not
	 * equal value() and lookups must go through value().
	 */
	DISCHARGE  (2, ""),
	NORMAL    (0, ""),
	CHARGING  (1, ""),
	/**
	 * getFromVal(255) gives ERROR, while 3 to 254 give null.
	 */
	ERROR     (255, "");
   
    private int _value;
    private String _str;
    
    private PowerStatusType(int value, String str) {
        this._value = value;
        this._str = str;
    }

    public int value() {
        return _value;
    }

    public String str() {
        return _str;
    }

    public static PowerStatusType getFromString(String str) {
        if(str == null) return null;
        if(str.equals(DISCHARGE.toString()))
            return DISCHARGE;
        if(str.equals(NORMAL.toString()))
            return NORMAL;
        if(str.equals(CHARGING.toString()))
        	return CHARGING;
        if(str.equals(ERROR.toString()))
        	return ERROR;
        return null;
       
    }


    public static PowerStatusType getFromVal(Integer value) {
        if(value == null) return null;
        if(value == DISCHARGE.value())
        	return DISCHARGE;
        if(value == NORMAL.value())
        	return NORMAL;
        if(value == CHARGING.value())
        	return CHARGING;
        if(value == ERROR.value())
        	return ERROR;
        return null;
    }




}
