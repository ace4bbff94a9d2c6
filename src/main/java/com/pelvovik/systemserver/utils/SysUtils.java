/*
 * Small system helpers: reading a system property by running getprop, formatting a Unix timestamp
 * string as yyyyMMddHHmm, lenient string-to-number parsing, and reading total RAM from
 * /proc/meminfo as a human-readable size.
 */
package com.pelvovik.systemserver.utils;

import android.content.Context;
import android.text.format.Formatter;
import android.util.Log;

import com.pelvovik.utils.LogUtil;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SysUtils {
    private static final String TAG = "SysUtils";

    /**
     * Read the sysProp value through the getprop command.
     *
     * @param prop sysprop name
     * @return value of the given sysProp
     */
    public static String getSystemProperty(final String prop) {
        BufferedReader reader = null;
        try {
            // Runs getprop as a child process; only the first line of its output is returned, and
            // an IOException from starting it or reading gives null.
            Process process = Runtime.getRuntime().exec("getprop " + prop);
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()), 1024);
            return reader.readLine();
        } catch (final IOException e) {
            Log.e(TAG, "Unable to read sysprop " + prop, e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (final IOException e) {
                    Log.e(TAG, "Exception while closing InputStream", e);
                }
            }
        }
        return null;
    }

    public static String timestamp2Date(String timestamp)
    {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmm");

            // Length decides the unit: 13 characters are taken as milliseconds, anything else as
            // seconds, e.g. "1234567890" becomes 1234567890 * 1000L ms. A null timestamp throws at
            // length().
            if(timestamp.length() == 13)
            {
                String time = simpleDateFormat.format(new Date(toLong(timestamp)));
                LogUtil.d("SysUtilstimestamp13:" + timestamp + " change to date", time);
                return time;
            }else {
                // Seconds go through toInt, so a value above 2147483647 or non-numeric text parses
                // as 0 and formats time 0.
                String time = simpleDateFormat.format(new Date(toInt(timestamp) * 1000L));
                LogUtil.d("SysUtilstimestamp10:" + timestamp + " change to date", time);
                return time;
            }

    }

    /**
     * Returns 0 for null or unparsable input instead of throwing, so callers can't tell that apart
     * from a real 0.
     */
    public static long toLong(String obj) {
        try {
            return Long.parseLong(obj);
        } catch (Exception e) {
        }
        return 0;
    }

    public static int toInt(String obj) {
        try {
            return Integer.parseInt(obj);
        } catch (Exception e) {
        }
        return 0;
    }

    public static String getTotalMemory(Context context) {
        String memInfoPath = "/proc/meminfo";// System memory information file location
        long totalMemorySize = 0;
        String firstLine;

        try {
            FileReader fileReader = new FileReader(memInfoPath);
            BufferedReader reader = new BufferedReader(
                    fileReader, 8192);
            firstLine = reader.readLine();// Read the memory size information file for the first line, which is the total memory size

            // A line such as "MemTotal:   3891268 kB" splits into "MemTotal:", "3891268", "kB", so
            // parts[1] is the kB count.
            String[] parts = firstLine.split("\\s+");
            for (String num : parts) {
                LogUtil.i(firstLine, num + "\t");
            }

            int totalMemoryKb = Integer.valueOf(parts[1]);// Total memory size in kB
            // The 1024L forces long arithmetic: 3891268 * 1024 would overflow an int.
            totalMemorySize = totalMemoryKb * 1024L;// Convert into bytes
            reader.close();

        } catch (IOException e) {
            // On a read error totalMemorySize stays 0, so the result is the formatted size of zero
            // bytes.
            e.printStackTrace();
        }
        return Formatter.formatFileSize(context, totalMemorySize);// Byte转换为KB或者MB,内存大小规格化
    }

}
