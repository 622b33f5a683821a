package com.hp.apmagent.utils;

import com.hp.dmapplib.utils.LogUtil;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Reads the device's total RAM from /proc/meminfo.
 */
public class MemInfoReader {

    private static final String TAG = MemInfoReader.class.getSimpleName();
    private static final String MEMINFO_FILE = "/proc/meminfo";
    private static final String MEM_TOTAL = "MemTotal:";

    /**
     * Bytes; 0 until read, and when the file can not be read.
     */
    private long mTotalSize;

    public MemInfoReader() {
    }

    /**
     * Reads the "MemTotal: 1882344 kB" line.
     */
    public void readMemInfo() {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(MEMINFO_FILE));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith(MEM_TOTAL)) {
                    String value = line.substring(MEM_TOTAL.length()).trim();
                    int space = value.indexOf(' ');
                    if (space > 0) {
                        value = value.substring(0, space);
                    }
                    // The kernel reports kB
                    mTotalSize = Long.parseLong(value) * 1024L;
                    break;
                }
            }
        } catch (IOException | NumberFormatException e) {
            LogUtil.e(TAG, "Can not read " + MEMINFO_FILE, e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    LogUtil.e(TAG, "Can not close " + MEMINFO_FILE, e);
                }
            }
        }
    }

    /**
     * @return total RAM in bytes
     */
    public long getTotalSize() {
        return mTotalSize;
    }
}
