/*
 * Maps card levels 1 to 4 to and from their numeric codes and constant names. BdDevice40 reads a
 * one-byte card type through getFromVal. Both lookups return null rather than throwing when
 * nothing matches.
 */
package com.valledex.constant;

public enum CardType {
    LEVEL_1           (1, ""),
    LEVEL_2           (2, ""),
    LEVEL_3           (3, ""),
    LEVEL_4           (4, ""),;

    private CardType(int value, String str) {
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
     * Matches against toString, which for these constants is the declared name, so "LEVEL_2" gives
     * LEVEL_2, while "2" or "level_2" give null.
     */
    public static CardType getFromString(String str) {
        if(str == null) return null;
        if(str.equals(LEVEL_1.toString()))
            return LEVEL_1;
        if(str.equals(LEVEL_2.toString()))
            return LEVEL_2;
        if(str.equals(LEVEL_3.toString()))
            return LEVEL_3;
        if(str.equals(LEVEL_4.toString()))
            return LEVEL_4;
        return null;
    }


    public static CardType getFromVal(Integer value) {
        if(value == null) return null;
        if(value == LEVEL_1.value())
            return LEVEL_1;
        if(value == LEVEL_2.value())
            return LEVEL_2;
        if(value == LEVEL_3.value())
            return LEVEL_3;
        if(value == LEVEL_4.value())
            return LEVEL_4;
        return null;
    }

}
