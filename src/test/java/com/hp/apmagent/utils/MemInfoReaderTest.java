package com.hp.apmagent.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class MemInfoReaderTest {

    /**
     * The total RAM that sizes the app icon cache (AppIconManagerImpl) is in bytes.
     */
    @Test
    public void totalMemoryIsMemTotalInBytes() throws Exception {
        long memTotalKb = -1;
        for (String line : Files.readAllLines(Paths.get("/proc/meminfo"), StandardCharsets.US_ASCII)) {
            if (line.startsWith("MemTotal:")) {
                memTotalKb = Long.parseLong(line.replaceAll("\\D", ""));
            }
        }
        assertEquals(memTotalKb * 1024, MemoryUtils.getTotalMemorySize());
    }
}
