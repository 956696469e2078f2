/*
 * Checks the line filter: the log receives every byte, while the console receives only completed
 * lines that contain '@'.
 */
package fr.m2m.tests.tools;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import static org.junit.jupiter.api.Assertions.assertEquals;

class TeeOutputStreamCondTest
{
    @Test
    void onlyLinesMarkedWithAtReachTheConsole()
    {
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        ByteArrayOutputStream logFile = new ByteArrayOutputStream();
        PrintStream out = new PrintStream(new TeeOutputStreamCond(console, logFile), true);
        // The last piece has an '@' but no newline, so only the log shows it.
        out.print("[INFO] Iteration #0\n@ END OF TEST\nFrame #1 @\nno end yet @");
        assertEquals("@ END OF TEST\nFrame #1 @\n", console.toString());
        assertEquals("[INFO] Iteration #0\n@ END OF TEST\nFrame #1 @\nno end yet @", logFile.toString());
    }
}
