/*
 * Logger of the symbol tool: info goes to standard output, warnings and errors to standard error,
 * so that a tool's own results on standard output stay clean. Messages with arguments are
 * String.format patterns.
 */
package com.tencent.bugly.symtabtool;

public class ELog {

    public static void info(String msg) {
        System.out.println("[info] " + msg);
    }

    public static void info(String format, String arg) {
        info(String.format(format, arg));
    }

    public static void info(String format, long arg) {
        info(String.format(format, arg));
    }

    public static void info(String format, String arg1, String arg2) {
        info(String.format(format, arg1, arg2));
    }

    public static void warn(String msg) {
        System.err.println("[warn] " + msg);
    }

    /**
     * Returns true once the message is logged.
     */
    public static boolean error(String msg) {
        System.err.println("[error] " + msg);
        return true;
    }

    public static boolean error(String format, String arg) {
        return error(String.format(format, arg));
    }

    public static boolean error(Throwable thr) {
        return error(String.valueOf(thr));
    }
}
