/*
 * Lists feedback result codes 0 to 8, each with an optional text, and converts a code or a
 * constant name back to its constant. BdDevice40 turns the feedback type byte of a frame into one
 * of these through getFromVal. An unrecognised code yields null, and that null is stored in the
 * DTO unchanged.
 */
package com.valledex.constant;

/**
 * 返回信息类别
 */
public enum FkxxType {
	
	SUCCESS        (0, ""),
	
	FAIL           (1, ""),
	
	SIGNLOCK      (2, ""),
	
	SENDRETAIN     (3, ""),
	
	/**
	 * FREQ and ZDRETAIN are the only constants given a Chinese text for str.
	 */
	FREQ           (4, "发送频度未到"),
	
	FAIL_SECURITY  (5, ""),
	
	CRC            (6, ""),
	
	ZDRETAIN       (7, "用户机被抑制"),
	
	RETAINPASS     (8, "");
	
	private FkxxType(int value, String str) {
        this._value = value;
        this._str = str;
    }

    private int _value;
    private String _str;

    public int value() {
        return _value;
    }

    public String str() {
        return _str;
    }

    /**
     * Compares with the constant name returned by toString, case-sensitively; for example "CRC"
     * gives CRC, while "6" gives null.
     */
    public static FkxxType getFromString(String str) {
        if(str == null) return null;
        if(str.equals(SUCCESS.toString()))
            return SUCCESS;
        if(str.equals(FAIL.toString()))
            return FAIL;
        if(str.equals(SIGNLOCK.toString()))
            return SIGNLOCK;
        if(str.equals(SENDRETAIN.toString()))
            return SENDRETAIN;
        if(str.equals(FREQ.toString()))
            return FREQ;
        if(str.equals(FAIL_SECURITY.toString()))
            return FAIL_SECURITY;
        if(str.equals(CRC.toString()))
            return CRC;
        if(str.equals(ZDRETAIN.toString()))
            return ZDRETAIN;
        if(str.equals(RETAINPASS.toString()))
            return RETAINPASS;
        return null;
    }


    /**
     * Unboxes value before each comparison, so getFromVal(7) returns ZDRETAIN, and any value
     * outside 0 to 8 returns null.
     */
    public static FkxxType getFromVal(Integer value) {
        if(value == null) return null;
        if(value == SUCCESS.value())
        	return SUCCESS;
        if(value == FAIL.value())
        	return FAIL;
        if(value == SIGNLOCK.value())
        	return SIGNLOCK;
        if(value == SENDRETAIN.value())
        	return SENDRETAIN;
        if(value == FREQ.value())
        	return FREQ;
        if(value == FAIL_SECURITY.value())
        	return FAIL_SECURITY;
        if(value == CRC.value())
        	return CRC;
        if(value == ZDRETAIN.value())
        	return ZDRETAIN;
        if(value == RETAINPASS.value())
        	return RETAINPASS;
        return null;
    }
}
