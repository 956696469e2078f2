package fr.cea.impact.core;

/**
 * Stand-in for the outside logging library class of the same name, which no package registry
 * serves: only the members that this project calls.
 */
public class LogSettings
{
    /** Writes the line to System.out as it is at the call. */
    public static void printLn(String line)
    {
        System.out.println(line);
    }

    /** Measures the real time between start() and stop(). */
    public static class Chrono
    {
        private long startNs;
        private long stopNs;

        public void start()
        {
            startNs = System.nanoTime();
        }

        public void stop()
        {
            stopNs = System.nanoTime();
        }

        public double getDeltaMs()
        {
            return (stopNs - startNs) / 1e6;
        }

        public String getDeltaMsStr(String prefix)
        {
            return prefix + String.format(" %.3f ms", getDeltaMs());
        }
    }
}
