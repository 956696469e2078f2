/*
 * Stress-tests opening a HAL firmware session in a loop, switching between two firmware categories
 * and two settings files, and reports session errors and open-session delays. Before the HAL is
 * created, javassist inserts a call into the Salamander platform's dispatchSessionErrorCode, so
 * each status string it receives lands in onDispatchSessionErrorCode. The frame checks in the loop
 * report their own codes there too. Those codes update the static counters in sessionErrorMap and
 * can pause the run on stdin when listed in sessionErrorBreakSet. printStats reads the counters
 * every ten iterations and once at the end, even after a fatal error.
 */
package fr.m2m.tests;

import fr.cea.impact.core.LogSettings;
import fr.m2m.hal.CaptureHalApiProvider;
import fr.m2m.hal.EAcquisitionMode;
import fr.m2m.hal.IAcquisitionEngine;
import fr.m2m.hal.IFrame;
import fr.m2m.hal.IHAL;
import fr.m2m.hal.fw.EnumFirmwareCategory;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.EnumPlatform;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;
import fr.m2m.tests.tools.TeeOutputStreamCond;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;

public class TestFPGA
{
    public static void main(String args[]) throws IOException
    {       
        testFPGA();
    }
    
    /**
     * Routes both stdout and stderr through one autoflushing PrintStream built on a
     * TeeOutputStreamCond over the console stream (captured before the swap) and the log file. The
     * log directory is created relative to the working directory, but logFile is opened as given,
     * so a missing parent directory raises FileNotFoundException, rethrown unchecked.
     */
    private static void intializeStdStreamToLogFile(String logFile)
    {
        try
        {
            File logDir = new File("log");
            if(!logDir.exists())
                logDir.mkdirs();
        
            PrintStream psLog = new PrintStream(
                new TeeOutputStreamCond(
                    System.out,
                    new FileOutputStream(logFile)
                ),
                true);
            System.setOut(psLog);
            System.setErr(psLog);
            
        }
        catch (FileNotFoundException e)
        {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Status strings are turned into these constants by valueOf, so they must match a name
     * exactly; DPC_NoDisplayFrame and DPC_BadFrame are also raised directly by the frame checks in
     * testFPGA.
     */
    private static enum EDPCSessionError
    {
        DPC_Session_NoError,
        DPC_Session_FPGAError,
        DPC_Session_FPGA_DDRError,
        DPC_Session_GenericError,
        DPC_NoDisplayFrame,
        DPC_BadFrame
    }
    
    /**
     * Per-code error counts printed by printStats; testFPGA seeds the expected codes with 0 so
     * they print even when never hit.
     */
    private static Map<EDPCSessionError,Integer> sessionErrorMap = new HashMap<EDPCSessionError, Integer>();
    /**
     * Codes that pause the run until a line is read, filled from BREAK_ON.
     */
    private static Set<EDPCSessionError> sessionErrorBreakSet = new HashSet<EDPCSessionError>();
    
    /**
     * Entry point for the injected call. An unknown name makes valueOf throw
     * IllegalArgumentException and a null name NullPointerException, and either one then leaves
     * the instrumented platform method.
     */
    public static void onDispatchSessionErrorCode(String statusName)
    {
        onDispatchSessionErrorCode(EDPCSessionError.valueOf(statusName));
    }

    public static void onDispatchSessionErrorCode(EDPCSessionError code)
    {
        // DPC_Session_NoError returns before the breakpoint check, so it is never counted and
        // never pauses, even under ALL_ERROR. DPC_Session_GenericError falls to default: it is not
        // counted here but can still pause.
        switch (code)
        {
            case DPC_Session_NoError:
                return;

            case DPC_Session_FPGAError:
            case DPC_Session_FPGA_DDRError:
            case DPC_NoDisplayFrame:
            case DPC_BadFrame:
                 {
                    // getOrDefault starts an unseeded code at 0, so its first report stores 1.
                    Integer counter = sessionErrorMap.getOrDefault(code, 0);
                    sessionErrorMap.put(code, counter + 1);
                }
                break;
                
            default:
                ;
        }
        
        if(sessionErrorBreakSet.contains(code))
        {
            LogSettings.printLn("@ ######################### BREAKPOINT #######################");
            LogSettings.printLn("@ " + code.name() + " occured !");
            LogSettings.printLn("@ ############################################################");
            LogSettings.printLn("@ Press a key to continue ...");
            try {
                // Blocks the thread that reported the code until a line arrives on stdin. The whole
                // line is read, so its line terminator does not release the next breakpoint.
                int c = System.in.read();
                while(c != '\n' && c != -1)
                    c = System.in.read();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private static void testFPGA() throws IOException
    {
        // GEK_APP_HOME is read unconditionally, so it must be set even when HAL_ROOT is given,
        // because a null value makes new File throw NullPointerException. EMULATION defaults to
        // false and selects the _EMU platform variant.
        File gekAppHomeFile = new File(System.getenv("GEK_APP_HOME"));
        boolean emulation = Boolean.parseBoolean(System.getProperty("EMULATION", "false"));
        EnumPlatform enumPlatform = getPlatform(System.getProperty("PLATFORM"), emulation);
        EnumMuxUS enumMuxUs = getMuxUs(System.getProperty("PLATFORM"));
        EnumFirmwareCategory enumFirmwareCategory1 = getFirmwareCategory(System.getProperty("FIRMWARE1"));
        EnumFirmwareCategory enumFirmwareCategory2 = getFirmwareCategory(System.getProperty("FIRMWARE2"));
        // ITERATION_COUNT is required, since parseInt(null) throws NumberFormatException. A
        // negative value never satisfies the loop's exit test, so only a thrown failure ends the
        // run.
        int iterationCount = Integer.parseInt(System.getProperty("ITERATION_COUNT"));
        boolean usePowerManagement = Boolean.parseBoolean(System.getProperty("USE_POWER_MANAGEMENT"));
        boolean useSettings = Boolean.parseBoolean(System.getProperty("USE_SETTINGS"));
        String settings1 = System.getProperty("SETTINGS_FILE1");
        String settings2 = System.getProperty("SETTINGS_FILE2");
        String logFile = System.getProperty("LOGFILE");
        String breakOn = System.getProperty("BREAK_ON", "");
        String halRoot = System.getProperty("HAL_ROOT", "");

        if(logFile != null)
        {
            intializeStdStreamToLogFile(logFile);
            System.out.println("@");
        }
        
        // Inserts a call at the start of PlatformSalamander.dispatchSessionErrorCode(String), so
        // every status it receives reaches the counters here. The inserted source refers to the
        // target's parameter as $1: javassist knows parameter names only in a class compiled with -g.
        decorateClass(
                "fr.m2m.hal.platform.portable.salamander.PlatformSalamander",
                "dispatchSessionErrorCode",
                new String[]{"java.lang.String"},
                "fr.m2m.tests.TestFPGA.onDispatchSessionErrorCode($1);");
        
        // Committing defines the modified class before CaptureHalApiProvider.getHAL() runs, so the
        // instrumented bytes exist before HAL code can load PlatformSalamander.
        commitAllClassDecoration();

        // BREAK_ON is a comma-separated list whose entries are trimmed. ALL_ERROR matches in any
        // case and adds every code; other entries must be exact constant names. For example,
        // "DPC_BadFrame, DPC_Session_FPGAError" adds just those two codes.
        if(!breakOn.isEmpty())
        {
            String breakOnName[] = breakOn.split(",");
            for(String name: breakOnName)
            {
                name = name.trim();
                if(name.equalsIgnoreCase("ALL_ERROR"))
                {
                    for(EDPCSessionError value : EDPCSessionError.values())
                        sessionErrorBreakSet.add(value);
                }
                else
                    sessionErrorBreakSet.add(EDPCSessionError.valueOf(name));
            }
        }
        
        // Seeds every code except DPC_Session_NoError, but adds the two frame codes only when
        // USE_SETTINGS is true, since only then does the frame loop that raises them run. With
        // useSettings false, the seeded codes are DPC_Session_FPGAError, DPC_Session_FPGA_DDRError
        // and DPC_Session_GenericError.
        for(EDPCSessionError value : EDPCSessionError.values())
        {
            if(value != EDPCSessionError.DPC_Session_NoError && (useSettings || (value != EDPCSessionError.DPC_BadFrame && value != EDPCSessionError.DPC_NoDisplayFrame)))
                sessionErrorMap.put(value, 0);
        }
        
        LogSettings.printLn("@Test on " + enumPlatform + "  " + enumMuxUs + "   Fw1=" + enumFirmwareCategory1 + "  Fw2=" + enumFirmwareCategory2 + " usePowerManagement=" + usePowerManagement);
        
        // A non-empty HAL_ROOT replaces the default GEK_APP_HOME/HAL directory.
        File halRootFile = halRoot.isEmpty() ? new File(gekAppHomeFile, "HAL") : new File(halRoot);
        
        IHAL hal = CaptureHalApiProvider.getHAL();
        
        hal.initialize(halRootFile, halRootFile, halRootFile, enumPlatform, enumMuxUs);
        
        hal.selectFirmware(enumFirmwareCategory1);
        
        // Without power management, the firmware is powered on once here and off once after the
        // loop. With it, every iteration powers on before opening and off after closing.
        if(!usePowerManagement)
            hal.powerOnFirmware();

        int i = 0;
        // Min and max start at opposite infinities so the first sample sets both; avg holds the
        // running sum in milliseconds, which printStats divides by the iteration count.
        double openSessionTimeMin = Double.POSITIVE_INFINITY;
        double openSessionTimeMax = Double.NEGATIVE_INFINITY;
        double openSessionTimeAvg = 0.;
        
        int groupIterationSize = 10;
        LogSettings.Chrono chronoOpenSession = new LogSettings.Chrono();
        String errorMsg = null;
        
        try
        {
            while(iterationCount < 0 || i < iterationCount)
            {
                // Every tenth iteration, starting at 0, announces the next group; for example, i =
                // 20 prints "20 to 30".
                if((i % groupIterationSize) == 0)
                {
                    System.err.println("@");
                    LogSettings.printLn("[INFO] @Iteration #" + i + " to " + (i + groupIterationSize) + " (of " + iterationCount + ") in progress...");
                }
                
                LogSettings.printLn("[INFO] Iteration #" + i);
                
                // With power management on, power-up falls inside the timed span, so the
                // open-session delay includes it.
                chronoOpenSession.start();
                if(usePowerManagement)
                    hal.powerOnFirmware();
                hal.openFirmware();
                chronoOpenSession.stop();
                if(openSessionTimeMin > chronoOpenSession.getDeltaMs())
                    openSessionTimeMin = chronoOpenSession.getDeltaMs();
                if(openSessionTimeMax < chronoOpenSession.getDeltaMs())
                    openSessionTimeMax = chronoOpenSession.getDeltaMs();
                openSessionTimeAvg += chronoOpenSession.getDeltaMs();
                
                if(useSettings)
                {
                    
                    // Even iterations load SETTINGS_FILE1 and odd ones SETTINGS_FILE2. Because of
                    // the reselection at the end of each iteration, firmware 1 always runs with
                    // settings 1 and firmware 2 with settings 2: iteration 0 uses FIRMWARE1
                    // selected before the loop, then switches to FIRMWARE2 for iteration 1.
                    IFullSettingsData data = hal.loadSettings(new File(i % 2 == 0 ? settings1 : settings2));
                    hal.configure(data);
                    
                    final IAcquisitionEngine acquisitionEngine = hal.getAcquisitionEngine();
                    
                    acquisitionEngine.start(EAcquisitionMode.VISUALIZATION);
                    
                    // Reads up to five frames per iteration, each after polling every 5 ms for at
                    // most 5000 ms. A missing or bad frame sets cptIt to 0 so the pre-decrement
                    // ends the loop; the iteration still goes on to stop acquisition and close the
                    // firmware.
                    int cptIt = 5;
                    do
                    {
                        long t0 = System.currentTimeMillis();
                        while(!acquisitionEngine.hasDataReady() && (System.currentTimeMillis() - t0) < 5000)
                            sleep(5);
                        IFrame frame = acquisitionEngine.lockVisualizationData();
                        if(frame == null)
                        {
                        	LogSettings.printLn("##############################################");
                            LogSettings.printLn("No display frame (Timeout 5s)!");
                            LogSettings.printLn("##############################################");
                        	cptIt = 0;
                            onDispatchSessionErrorCode(EDPCSessionError.DPC_NoDisplayFrame);
                        }
                        else if(frame.getBufferView(0, 4).getInt() != 0xFFCEACEA)
                        {
                        	LogSettings.printLn("##############################################");
                            LogSettings.printLn("[FAIL] Bad frame !");
                            LogSettings.printLn("##############################################");
                            cptIt = 0;
                            onDispatchSessionErrorCode(EDPCSessionError.DPC_BadFrame);
                        }
                        else
                        {
                            LogSettings.printLn("Frame #" + frame.getBufferView(16, 4).getInt(0) + "  time=" + frame.getBufferView(32, 4).getInt(0));
                        }
                        if(frame != null)
                        	acquisitionEngine.unlockVisualizationData();
                    }
                    while(--cptIt > 0);
                    
                    acquisitionEngine.stop();
                }
                
                hal.closeFirmware();
                
                if(usePowerManagement)
                    hal.powerOffFirmware();
                
                hal.unselectFirmware();
                
                // Selects the firmware the next iteration uses: even i switches to FIRMWARE2, odd
                // i back to FIRMWARE1.
                hal.selectFirmware(i % 2 == 0 ? enumFirmwareCategory2 : enumFirmwareCategory1);
                i++;
                // i is incremented first, so stats print after iterations 10, 20 and so on,
                // counting completed iterations.
                if((i % groupIterationSize) == 0)
                {
                    printStats(i, openSessionTimeMin, openSessionTimeMax, openSessionTimeAvg);
                }
            }
            
            // Reached only when the loop finishes normally; a failure jumps to the catch and skips
            // this power-off.
            if(!usePowerManagement)
                hal.powerOffFirmware();
        }
        catch(Throwable t)
        {
        	// Any Throwable, including one from the HAL or from a breakpoint's stdin read, ends
        	// the loop. The report is kept in errorMsg and printed after the statistics.
        	StringBuilder sb = new StringBuilder();
        	sb.append("@--------------------------------------------------------------------------------\n");
            sb.append("@------------------------------- FATAL ERROR ------------------------------------\n");
            sb.append("@--------------------------------------------------------------------------------\n");
            sb.append("@ Fail to communicate with firmware !\n");
        	// Prefixes every stack-trace line with @, like the rest of the report; the trace's last
        	// newline is left as it is, so the closing line follows.
        	sb.append("@ " + generateStackTrace(t).replaceAll("\n(?=.)", "\n@"));
            sb.append("@--------------------------------------------------------------------------------");
            errorMsg = sb.toString();
        }
        System.out.println("@");
        System.out.println("@");
        System.out.println("@ END OF TEST");
        System.out.println("@");
        // Stats use i, the number of completed iterations, so a failing iteration's open time can
        // be in the sum but not in the count.
        printStats(i, openSessionTimeMin, openSessionTimeMax, openSessionTimeAvg);
        if(errorMsg != null)
        {
        	System.out.println(errorMsg);
        }
        System.out.flush();
        System.err.flush();
    }

    /**
     * printStackTrace writes the trace and its causes into the PrintWriter; closing it flushes
     * everything into the StringWriter before it is read.
     */
    private static String generateStackTrace(Throwable e)
    {
        StringWriter writer = new StringWriter();
        PrintWriter pw = new PrintWriter(writer);
        e.printStackTrace(pw);
        pw.close();
        return writer.toString();
    }

    /**
     * Percentages divide each count by i as a double, so 3 errors in 10 iterations print 30.00%.
     * Times are kept in milliseconds and shown in seconds: a 25000 ms sum over 10 iterations gives
     * an average of 2.50s. With i = 0 the divisions give NaN or Infinity instead of throwing, and
     * untouched min and max print as Infinity and -Infinity.
     */
    private static void printStats(final int i, double openSessionTimeMin, double openSessionTimeMax, double openSessionTimeAvg) {
        System.out.println("@--------------------------------------------------------------------------------");
        System.out.println("@ # " + i + " iterations");
        sessionErrorMap.forEach((code, nCount) -> System.out.println("@ # " + nCount + " (" + String.format("%.2f", (nCount * 100.) / i) + "%) {" +  code.name() + "}"));
        System.out.println("@--------------------------------------------------------------------------------");
        System.out.println("@ OpenSession delay:");
        System.out.println(String.format("@  # Min: %.2fs", openSessionTimeMin / 1000));
        System.out.println(String.format("@  # Max: %.2fs", openSessionTimeMax / 1000));
        System.out.println(String.format("@  # Avg: %.2fs", (openSessionTimeAvg / 1000) / i));
        System.out.println("@--------------------------------------------------------------------------------");
    }

    /**
     * An interrupt ends the test by rethrowing it unchecked; inside the loop it is caught and
     * reported as a fatal error.
     */
    private static void sleep(int millis)
    {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The three Salamander sizes share one platform and differ only in getMuxUs. An unknown name
     * throws UnsupportedOperationException, and a null name throws NullPointerException from the
     * string switch.
     */
    static EnumPlatform getPlatform(String platformName, boolean emulation)
    {
        switch (platformName)
        {
            case "Gekko":
                return emulation ? EnumPlatform.GEKKO_EMU : EnumPlatform.GEKKO;

            case "Mantis":
                return emulation ? EnumPlatform.MANTIS_EMU : EnumPlatform.MANTIS;

            case "Salamander_64x128":
            case "Salamander_64x64":
            case "Salamander_32x128":
                return emulation ? EnumPlatform.SALAMANDER_EMU : EnumPlatform.SALAMANDER;

            case "Panther":
                return emulation ? EnumPlatform.PANTHER_EMU : EnumPlatform.PANTHER;
            
            default:
                throw new UnsupportedOperationException();
        }
    }

    /**
     * Accepts the same PLATFORM names as getPlatform and fails the same way for unknown or null
     * names.
     */
    static EnumMuxUS getMuxUs(String platformName)
    {
        switch (platformName)
        {
            case "Gekko":
                return EnumMuxUS.MUX_64x64;

            case "Mantis":
                return EnumMuxUS.MUX_16x64;

            case "Salamander_64x128":
                return EnumMuxUS.MUX_64x128;

            case "Salamander_64x64":
                return EnumMuxUS.MUX_64x64;

            case "Salamander_32x128":
                return EnumMuxUS.MUX_32x128;

            case "Panther":
                return EnumMuxUS.MUX_128x128;
            
            default:
                throw new UnsupportedOperationException();
        }
    }

    /**
     * Maps the FIRMWARE1 and FIRMWARE2 values case-sensitively; any other name throws
     * UnsupportedOperationException.
     */
    static EnumFirmwareCategory getFirmwareCategory(String firmwareCategoryName)
    {
        switch (firmwareCategoryName)
        {
            case "Standard":
                return EnumFirmwareCategory.STANDARD;

            case "TFM":
                return EnumFirmwareCategory.TFM;

            case "ATFM":
                return EnumFirmwareCategory.ATFM;

            default:
                throw new UnsupportedOperationException();
        }
    }

    /**
     * The default pool searches the system class path. decorateClasses keeps one CtClass per class
     * name, so several insertions into one class accumulate until commitAllClassDecoration.
     */
    private static final ClassPool CLASS_POOL = ClassPool.getDefault();    
    private static final Map<String,CtClass> decorateClasses = new HashMap<>();

    /**
     * Resolves each parameter type name through the pool to pick the overload, then compiles
     * insertBefore as Java source at the start of that method, where $1 is javassist's notation
     * for the first argument. Any failure, such as an unknown class or method or a compile error,
     * is rethrown as RuntimeException.
     */
    private static void decorateClass(String className, String methodName, String[] params, String insertBefore)
    {
        try
        {
            CtClass[] ctParams = null;
            if(params != null)
            {
                ctParams = new CtClass[params.length];
                for(int i = 0; i < params.length; i++)
                    ctParams[i] = CLASS_POOL.get(params[i]);
            }
            CtClass classToChange = decorateClasses.get(className);
            if(classToChange == null)
            {
                classToChange = CLASS_POOL.get(className);
                decorateClasses.put(className, classToChange);
            }
            CtMethod m = classToChange.getDeclaredMethod(methodName, ctParams);
            m.insertBefore(insertBefore);
        }
        catch(Throwable t)
        {
            throw new RuntimeException(t);
        }
    }

    /**
     * Detaches each pending class from the pool, then turns it into a loaded class with toClass. A
     * failure on one class stops the loop, leaving the remaining classes uncommitted and the map
     * uncleared, and is rethrown unchecked.
     */
    private static void commitAllClassDecoration()
    {
        try
        {
            for(CtClass ctc: decorateClasses.values())
            {
                ctc.detach();
                ctc.toClass();
            }
            decorateClasses.clear();
        }
        catch(Throwable t)
        {
            throw new RuntimeException(t);
        }
    }
}
