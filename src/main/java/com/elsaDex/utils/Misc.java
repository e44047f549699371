/*
 * Static logging helpers that forward to android.util.Log only while the shared DEBUG flag is
 * true, plus a routine that writes raw bytes to a fixed file. Each log level has a plain overload
 * and an exception-carrying overload.
 */
package com.elsaDex.utils;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Misc {
    /**
     * Debug flag.
     */
    public static boolean DEBUG = false;

    /**
     * When DEBUG is false, the message is dropped entirely and nothing is buffered; because DEBUG
     * is a public mutable static, any caller can switch logging on or off.
     */
    public static void i(String TAG, String Info) {
        if (DEBUG) {
            Log.i(TAG, Info);
        }
    }

    public static void i(String TAG, String Info, Exception e) {
        if (DEBUG) {
            Log.i(TAG, Info, e);
        }
    }

    public static void d(String TAG, String Info) {
        if (DEBUG) {
            Log.d(TAG, Info);
        }
    }

    public static void d(String TAG, String Info, Exception e) {
        if (DEBUG) {
            Log.d(TAG, Info, e);
        }
    }

    public static void v(String TAG, String Info) {
        if (DEBUG) {
            Log.v(TAG, Info);
        }
    }

    public static void v(String TAG, String Info, Exception e) {
        if (DEBUG) {
            Log.v(TAG, Info, e);
        }
    }

    public static void w(String TAG, String Info) {
        if (DEBUG) {
            Log.w(TAG, Info);
        }
    }

    public static void w(String TAG, String Info, Exception e) {
        if (DEBUG) {
            Log.w(TAG, Info, e);
        }
    }

    public static void e(String TAG, String info) {
        if (DEBUG) {
            Log.e(TAG, info);
        }
    }

    public static void e(String TAG, String info, Exception e) {
        if (DEBUG) {
            Log.e(TAG, info, e);
        }
    }

    /**
     * Runs regardless of DEBUG. The stream opens without append, so each call replaces the whole
     * file with just info. Any failure, such as a missing write permission or a null array, is
     * printed to standard output instead of being thrown.
     */
    public static void logToFile(String tag, byte[] info) {
        File file = new File("/data/trace.txt");
        FileOutputStream fos = null;
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            fos = new FileOutputStream(file);
            fos.write(info);
        } catch (Exception e) {
            System.out.println(e.toString());
        } finally {
            // Close is attempted only if the stream was opened, since the constructor can fail
            // before fos is set.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
