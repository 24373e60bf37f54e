/*
 * Gates log calls by level. Each of i, w, v and d first checks its own flag, while e checks none.
 * A call that passes builds a caller tag with getTag and calls nolog.isLoggingEnabled(). With the
 * defaults, i and w run and v does not, while d runs only once the public DEBUG_D flag is set to
 * true.
 */
package com.garteto.obmelio.recommend;

import unnamed.nolog;

public class LOG {

    public static boolean DEBUG_D;
    private static boolean DEBUG_I = true;
    private static boolean DEBUG_W = true;
    private static boolean DEBUG_V = false;

    public static void i(String message) {
        if (DEBUG_I) {
            getTag();
            nolog.isLoggingEnabled();
        }
    }

    public static void w(String message) {
        if (DEBUG_W) {
            getTag();
            nolog.isLoggingEnabled();
        }
    }

    public static void e(String message) {
        getTag();
        nolog.isLoggingEnabled();
    }

    public static void v(String message) {
        if (DEBUG_V) {
            getTag();
            nolog.isLoggingEnabled();
        }
    }

    public static void d(String message) {
        if (DEBUG_D) {
            getTag();
            nolog.isLoggingEnabled();
        }
    }

    private static String getTag() {

        // Frame 0 is getTag, frame 1 the LOG method and frame 2 its caller, so this names the
        // caller only when getTag is reached through exactly one LOG method.
        StackTraceElement[] stackTrace = new Throwable().getStackTrace();
        StringBuilder sb = new StringBuilder();

        try {
            String className = stackTrace[2].getClassName();
            className = className.substring(className.lastIndexOf(".") + 1);

            String methodName = stackTrace[2].getMethodName();

            sb.append("Recommend")
                    .append(" ")
                    .append(className)
                    .append(" ")
                    .append("Line:")
                    .append(String.format("%4s", Integer.toString(stackTrace[2].getLineNumber())))
                    .append("(").append(methodName).append(")");



        } catch (Exception e) {

            // On failure, such as a shorter stack, the tag falls back to the prefix alone.
            String simpleMessage = "Log error = " + e;
            nolog.isLoggingEnabled();
            sb.append("Recommend ");
        }

        return sb.toString();
    }
}
