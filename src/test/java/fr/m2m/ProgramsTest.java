/*
 * Runs both programs end to end in child JVMs and checks their console output. The java helper
 * uses the current JVM's launcher, merges stderr into stdout, sets GEK_APP_HOME to the relative
 * home folder, feeds the given stdin text and requires exit code 0. The classpath points under
 * target, so these tests need the built classes and the copied dependencies to be there.
 */
package fr.m2m;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.tools.ToolProvider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Starts each program in a new JVM, as README.md does, on the sample application home. */
class ProgramsTest
{
    private static final String CLASSPATH = "target/classes:target/lib/*";
    /**
     * Passed only to the TestFPGA runs.
     */
    private static final String OPENS = "--add-opens=java.base/java.lang=ALL-UNNAMED";

    @Test
    void halApplicationShowsThirtyFramesOfRisingNumberAndTime() throws Exception
    {
        String output = java("", "-cp", CLASSPATH, "-DPLATFORM=Salamander_64x128", "-DFIRMWARE=ATFM",
                "-DSETTINGS_REF=settings_100ms", "fr.m2m.hal.HALApplication");
        // The three timing lines must come first and in this order, each with a decimal
        // millisecond value; (?s) lets .* span the rest of the output.
        assertTrue(output.matches("(?s)SelectFirmware [\\d.]+ ms\nOpenFirmware [\\d.]+ ms\nConfigure [\\d.]+ ms\n.*"), output);
        Matcher frame = Pattern.compile("Frame #(\\d+)  time=(\\d+)").matcher(output);
        // Frame numbers and times must both rise strictly and start above 0, and exactly 30 frames
        // must appear.
        int count = 0, lastNumber = 0, lastTime = 0;
        while(frame.find())
        {
            assertTrue(Integer.parseInt(frame.group(1)) > lastNumber && Integer.parseInt(frame.group(2)) > lastTime, output);
            lastNumber = Integer.parseInt(frame.group(1));
            lastTime = Integer.parseInt(frame.group(2));
            count++;
        }
        assertEquals(30, count, output);
    }

    @Test
    void testFpgaAlternatesFirmwareAndSettingsThenPrintsStatistics() throws Exception
    {
        String output = java("", OPENS, "-cp", CLASSPATH, "-DPLATFORM=Salamander_64x64", "-DFIRMWARE1=Standard",
                "-DFIRMWARE2=TFM", "-DITERATION_COUNT=2", "-DUSE_SETTINGS=true",
                "-DSETTINGS_FILE1=home/settings_100ms/HAL_fullSettingsData.xml",
                "-DSETTINGS_FILE2=home/settings_200ms/HAL_fullSettingsData.xml", "fr.m2m.tests.TestFPGA");
        // This pins the settings switch: iteration 0 ends on frame #5 at 500 ms, which is 5 × 100,
        // and iteration 1 restarts at frame #1 at 200 ms, a 200 ms period.
        assertTrue(output.contains("Frame #5  time=500\n[INFO] Iteration #1\nFrame #1  time=200\n"), output);
        assertTrue(output.contains("@ END OF TEST\n@\n@----------"), output);
        assertTrue(output.contains("@ # 2 iterations\n"), output);
        // Both status counts must be zero, and no fatal error may be printed.
        assertTrue(output.contains("@ # 0 (0.00%) {DPC_BadFrame}\n"), output);
        assertTrue(output.contains("@ # 0 (0.00%) {DPC_Session_FPGAError}\n"), output);
        assertFalse(output.contains("FATAL ERROR"), output);
    }

    /**
     * An empty image makes the Salamander instrument refuse the open of iteration 1. The decorated
     * class is compiled as plain javac does by default, without parameter names.
     */
    @Test
    void testFpgaCountsDecoratedSessionErrorBreaksAndReports(@TempDir Path halRoot) throws Exception
    {
        // Compiles PlatformSalamander into the temporary root without -parameters. That folder
        // comes first on the child classpath, so this copy is loaded instead of the one in
        // target/classes.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", "target/classes", "-d",
                halRoot.toString(), "src/main/java/fr/m2m/hal/platform/portable/salamander/PlatformSalamander.java"));
        Files.createDirectories(halRoot.resolve("firmware"));
        Files.writeString(halRoot.resolve("firmware/STANDARD.bin"), "image");
        Files.writeString(halRoot.resolve("firmware/TFM.bin"), "");
        // A newline goes to stdin, and HAL_ROOT points at the temporary folder, so both images are
        // read from there.
        String output = java("\n", OPENS, "-cp", halRoot + ":" + CLASSPATH, "-DPLATFORM=Salamander_32x128", "-DFIRMWARE1=Standard",
                "-DFIRMWARE2=TFM", "-DITERATION_COUNT=20", "-DHAL_ROOT=" + halRoot,
                "-DBREAK_ON=DPC_Session_FPGAError", "fr.m2m.tests.TestFPGA");
        assertTrue(output.contains("@ DPC_Session_FPGAError occured !\n"), output);
        // Expects a count of 1 shown as 100.00%, although ITERATION_COUNT is 20.
        assertTrue(output.contains("@ # 1 (100.00%) {DPC_Session_FPGAError}\n"), output);
        assertTrue(output.contains("@ Fail to communicate with firmware !\n@ java.io.IOException: Session error: DPC_Session_FPGAError\n"), output);
    }

    private static String java(String input, String... arguments) throws IOException, InterruptedException
    {
        // Uses the Java installation that runs the tests, not whichever java is on the PATH.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        command.addAll(List.of(arguments));
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        builder.environment().put("GEK_APP_HOME", "home");
        Process process = builder.start();
        // Closing stdin after writing gives the child end of input, so a read does not wait
        // forever.
        try(OutputStream stdin = process.getOutputStream())
        {
            stdin.write(input.getBytes());
        }
        // All output is read before waitFor, so a full pipe cannot stall the child; the default
        // charset decodes it.
        String output = new String(process.getInputStream().readAllBytes());
        assertEquals(0, process.waitFor(), output);
        return output;
    }
}
