/*
 * One record of a symbol file: the address range [startAddress, endAddress), the function, and
 * the source file and line(s) when known. getString writes it as one tab-separated line.
 */
package com.tencent.bugly.symtabtool;

public class SymtabEntry {
    public long startAddress = 0;
    public long endAddress = 0;
    public String function = null;
    public String sourceFile = null;
    public long lineNumber = 0;
    public long endLineNumber = 0;

    /**
     * Example: "100\t120\tmain\tmain.c:3\n". Addresses are hex; file and line are left out when no
     * file is known, and a line range is written as 3-5. linux_format ends the line with \n,
     * otherwise \r\n.
     */
    public String getString(boolean linux_format) {
        StringBuilder sb = new StringBuilder();
        sb.append(Long.toHexString(startAddress)).append('\t');
        sb.append(Long.toHexString(endAddress)).append('\t');
        sb.append(function);
        if (sourceFile != null) {
            sb.append('\t').append(sourceFile).append(':').append(lineNumber);
            if (endLineNumber > lineNumber) {
                sb.append('-').append(endLineNumber);
            }
        }
        sb.append(linux_format ? "\n" : "\r\n");
        return sb.toString();
    }
}
