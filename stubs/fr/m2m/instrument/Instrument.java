package fr.m2m.instrument;

import java.nio.ByteBuffer;

/**
 * Stand-in for the ultrasonic acquisition instrument, a device that no machine here has. It holds only
 * the calls that the platform makes and answers each with a session status name. It starts powered;
 * once configured and started it makes one frame per frame period.
 */
public class Instrument
{
    private static final String NO_ERROR = "DPC_Session_NoError";

    private boolean powered = true;
    private boolean sessionOpen;
    private boolean started;
    private int framePeriodMs;
    private long startMs;

    public String powerOn()
    {
        powered = true;
        return NO_ERROR;
    }

    public String powerOff()
    {
        powered = false;
        return NO_ERROR;
    }

    public String openSession(byte[] firmwareImage)
    {
        if(firmwareImage.length == 0 || !powered)
            return "DPC_Session_FPGAError";
        sessionOpen = true;
        return NO_ERROR;
    }

    public String closeSession()
    {
        return inSession(() -> { sessionOpen = false; started = false; });
    }

    public String configure(int framePeriodMs)
    {
        return inSession(() -> this.framePeriodMs = framePeriodMs);
    }

    public String start()
    {
        return inSession(() -> { started = true; startMs = System.currentTimeMillis(); });
    }

    public String stop()
    {
        return inSession(() -> started = false);
    }

    private String inSession(Runnable request)
    {
        if(!sessionOpen)
            return "DPC_Session_GenericError";
        request.run();
        return NO_ERROR;
    }

    /** The number of the newest frame made since start, 0 when there is none yet. */
    public int getNewestFrameNumber()
    {
        if(!started || framePeriodMs <= 0)
            return 0;
        return (int) ((System.currentTimeMillis() - startMs) / framePeriodMs);
    }

    /** Frame n, made n frame periods after start: magic at byte 0, number at 16, time in ms at 32. */
    public ByteBuffer readFrame(int frameNumber)
    {
        return ByteBuffer.allocate(36)
                .putInt(0, 0xFFCEACEA)
                .putInt(16, frameNumber)
                .putInt(32, frameNumber * framePeriodMs);
    }
}
