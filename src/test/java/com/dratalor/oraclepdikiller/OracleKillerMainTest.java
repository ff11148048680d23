/*
 * Checks that starting with no arguments prints a message beginning with Falta o argumento, by
 * capturing System.out around main.
 */
package com.dratalor.oraclepdikiller;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class OracleKillerMainTest {

    @Test
    public void startWithoutArgumentAsksForTheInstallDirectory() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            OracleKillerMain.main(new String[0]);
        } finally {
            // Restored in finally, so a throwing main does not leave output captured.
            System.setOut(out);
        }
        assertTrue(printed.toString().startsWith("Falta o argumento"));
    }
}
