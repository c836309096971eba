/*
 * Checks which debug levels print to System.out and in what form, capturing standard output in a
 * buffer for each test. capture swaps in the buffer before each test, takePrinted hands over and
 * clears what was written, and restore puts the real stream back. Only the KDC level is on from
 * the start, and set and unset change the AS level at run time.
 */
package com.ibm.security.krb5;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Surefire sets com.ibm.security.krb5.Krb5Debug before the class loads; its
 * level words are hidden strings, so no word matches and KDC is the level.
 */
class Krb5DebugTest {

    private final PrintStream stdout = System.out;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final Krb5Debug debug = new Krb5Debug();

    @BeforeEach
    void capture() {
        // Autoflush pushes each println into printed before takePrinted reads it.
        System.setOut(new PrintStream(printed, true));
    }

    @AfterEach
    void restore() {
        System.setOut(stdout);
        // AfterEach runs even when an assertion fails, so the AS level turned on in
        // setAndUnsetChangeWhatPrints is always cleared again.
        debug.unset(Krb5Debug.AS);
    }

    private String takePrinted() {
        String text = printed.toString();
        // Resetting means each assertion sees only what the most recent out call printed.
        printed.reset();
        return text;
    }

    @Test
    void propertyTurnsOnTheKdcLevelOnly() {
        debug.out(Krb5Debug.KDC, "ticket from the KDC");
        String line = takePrinted();
        assertTrue(line.contains("ticket from the KDC"), line);
        // Each line also carries the calling thread's name.
        assertTrue(line.contains(Thread.currentThread().getName()), line);

        debug.out(Krb5Debug.AS, "an AS message");
        assertEquals("", takePrinted());
    }

    @Test
    void setAndUnsetChangeWhatPrints() {
        debug.set(Krb5Debug.AS);
        debug.out(Krb5Debug.AS, "an AS message");
        assertTrue(takePrinted().contains("an AS message"));

        debug.unset(Krb5Debug.AS);
        debug.out(Krb5Debug.AS, "an AS message");
        assertEquals("", takePrinted());
    }

    @Test
    void bytesPrintAsHexDumpAndNullTakesItsOwnBranch() {
        debug.out(Krb5Debug.KDC, new byte[] { 'K', 'r', 'b', 5 });
        String dump = takePrinted();
        // 'K', 'r', 'b' and 5 dump as 4B 72 62 05 at offset 0000, and the text column shows the
        // unprintable 5 as a dot.
        assertTrue(dump.contains("0000: 4B 72 62 05"), dump);
        assertTrue(dump.contains("Krb."), dump);

        debug.out(Krb5Debug.KDC, (byte[]) null);
        // A null array prints only an empty line.
        assertEquals(System.lineSeparator(), takePrinted());
    }
}
