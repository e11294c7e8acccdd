/*
 * Header of a symbol file: one "name: value" line per field, then an empty line before the
 * records. linux_format ends the lines with \n, otherwise \r\n.
 */
package com.tencent.bugly.symtabtool;

public class SymtabFileHeader {
    public String fileName = null;
    public String format = null;
    public String appID = null;
    public String appVersion = null;
    public String arch = null;
    public String symbolNumber = null;

    public String getString(boolean linux_format) {
        String end = linux_format ? "\n" : "\r\n";
        return "File: " + fileName + end
                + "Format: " + format + end
                + "AppID: " + appID + end
                + "AppVersion: " + appVersion + end
                + "Arch: " + arch + end
                + "SymbolNumber: " + symbolNumber + end
                + end;
    }
}
