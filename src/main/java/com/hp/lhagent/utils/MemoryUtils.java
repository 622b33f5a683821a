/*
 * Reports total memory size through a lazily filled static cache.
 */
package com.hp.lhagent.utils;

import com.hp.dmapplib.utils.LogUtil;

public final class MemoryUtils {

    private static final String TAG = MemoryUtils.class.getSimpleName() ; 

    /**
     * -1 marks not yet read; if the reader returns a negative size, the cache stays empty and the
     * next call reads again.
     */
    private static long sTotalMemorySize = -1;

    /**
     * Returns the total memory size, read once through MemInfoReader and cached.
     */
    public static long getTotalMemorySize() {
        if (sTotalMemorySize < 0) {
            MemInfoReader reader= new MemInfoReader();
            reader.readMemInfo();
            sTotalMemorySize = reader.getTotalSize();
        }  
        LogUtil.d(TAG , "MemoryUtils Total memory size is " + sTotalMemorySize) ;
        return sTotalMemorySize;
    }

}
