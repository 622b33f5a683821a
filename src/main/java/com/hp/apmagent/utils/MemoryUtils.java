package com.hp.apmagent.utils;

import com.hp.dmapplib.utils.LogUtil;

/**
 * Provides helper methods for checks and retrieves hardware memory (RAM) amount on the device
 *
 */
public final class MemoryUtils {

    private static final String TAG = MemoryUtils.class.getSimpleName();

    /**
     * -1 means not read yet.
     */
    private static long sTotalMemorySize = -1;

    /**
     * Gets the total system memory size, read once and cached
     *
     * @return total system memory size
     */

    public static long getTotalMemorySize() {

        // Once a value of 0 or more is stored, the reader is never created again for the life of
        // the process.
        if (sTotalMemorySize < 0) {
            MemInfoReader reader = new MemInfoReader();
            reader.readMemInfo();
            sTotalMemorySize = reader.getTotalSize();
        }
        LogUtil.d(TAG, "MemoryUtils Total memory size is " + sTotalMemorySize);
        return sTotalMemorySize;
    }
}
