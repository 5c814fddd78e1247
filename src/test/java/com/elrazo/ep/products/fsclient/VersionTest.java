/*
 * Captures System.out while Version.main runs and restores it in finally, even if main throws. The
 * test then checks the first printed line exactly and the second against a yyyy-MM-dd HH:mm build
 * date.
 */
package com.elrazo.ep.products.fsclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class VersionTest {

    @Test
    void printsVersionAndBuildDate() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            Version.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // \R matches any line break, so the split works with both LF and CRLF separators.
        String[] lines = printed.toString().split("\\R");
        assertEquals("FileServer Client Version: 1.1.0", lines[0]);
        assertTrue(lines[1].matches("FileServer Client Build Date: \\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}"), lines[1]);
    }
}
