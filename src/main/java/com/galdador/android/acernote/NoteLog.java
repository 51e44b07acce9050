/*
 * Thin wrappers over android.util.Log that take the log tag from the calling class, found by
 * reading the current stack trace. The single-argument methods log at a fixed level. debug(int,
 * String) picks the level from a type constant and prefixes the message with the caller's method
 * name.
 */
package com.galdador.android.acernote;

import android.util.Log;

public class NoteLog {

    public static final boolean DEBUG_ON = true;
    public static final boolean DEBUG_TOUCH = false;
    public static final boolean DEBUG_RICH_TEXT = false;
    public static final boolean DEBUG_UNDO_REDO_MRG = false;

    public static final int LOG_TYPE_INFO = 1;
    public static final int LOG_TYPE_ERROR = 2;
    public static final int LOG_TYPE_WARN = 3;
    public static final int LOG_TYPE_DEBUG = 4;
    public static final int LOG_TYPE_VERBOSE = 5;

    private static String[] getOutString(String msg) {
        String[] outString = new String[2];
        // Index 0 is this method and 1 is debug(int, String), so 2 is the code that called debug;
        // a call from any other method would pick the wrong frame.
        StackTraceElement st = new RuntimeException().getStackTrace()[2];
        outString[0] = st.getClassName();
        // A call from a method named save with "done" produces "(save) done".
        outString[1] = "(" + st.getMethodName() + ") " + msg;
        return outString;
    }

    public static void debug(String msg) {
        // Index 1 is the method that called debug, and its class name becomes the tag.
        StackTraceElement st = new RuntimeException().getStackTrace()[1];
        String tag = st.getClassName();
        Log.d(tag, msg);
    }

    public static void error(String msg) {
        StackTraceElement st = new RuntimeException().getStackTrace()[1];
        String tag = st.getClassName();
        Log.e(tag, msg);
    }

    public static void warn(String msg) {
        StackTraceElement st = new RuntimeException().getStackTrace()[1];
        String tag = st.getClassName();
        Log.w(tag, msg);
    }

    public static void info(String msg) {
        StackTraceElement st = new RuntimeException().getStackTrace()[1];
        String tag = st.getClassName();
        Log.i(tag, msg);
    }

    public static void debug(int debugType, String msg) {
        String[] s = getOutString(msg);
        // Type values outside the five constants log nothing.
        switch (debugType) {
        case LOG_TYPE_INFO:
            Log.i(s[0], s[1]);
            break;
        case LOG_TYPE_ERROR:
            Log.d(s[0], s[1]);
            break;
        case LOG_TYPE_WARN:
            Log.w(s[0], s[1]);
            break;
        case LOG_TYPE_DEBUG:
            Log.d(s[0], s[1]);
            break;
        case LOG_TYPE_VERBOSE:
            Log.d(s[0], s[1]);
            break;
        default:
            break;
        }
    }

}
