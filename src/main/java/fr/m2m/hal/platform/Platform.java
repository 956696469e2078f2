/*
 * Turns each instrument request into a method that either returns or throws, with frame queries
 * passed through without any status check. Calls must keep the instrument's order: configure,
 * start, stop and close succeed only while a session is open. Frames appear only after a start
 * that follows a configure with a positive period.
 */
package fr.m2m.hal.platform;

import fr.m2m.instrument.Instrument;

import java.io.IOException;
import java.nio.ByteBuffer;

/** Drives the instrument: each of its answers is a session status, handed to dispatchSessionErrorCode. */
public class Platform
{
    /**
     * Created with the platform, so each initialize call starts from a powered instrument with no
     * session.
     */
    private final Instrument instrument = new Instrument();

    public void powerOn() throws IOException
    {
        dispatchSessionErrorCode(instrument.powerOn());
    }

    public void powerOff() throws IOException
    {
        dispatchSessionErrorCode(instrument.powerOff());
    }

    public void openSession(byte[] firmwareImage) throws IOException
    {
        dispatchSessionErrorCode(instrument.openSession(firmwareImage));
    }

    public void closeSession() throws IOException
    {
        dispatchSessionErrorCode(instrument.closeSession());
    }

    public void configure(int framePeriodMs) throws IOException
    {
        dispatchSessionErrorCode(instrument.configure(framePeriodMs));
    }

    public void startAcquisition() throws IOException
    {
        dispatchSessionErrorCode(instrument.start());
    }

    public void stopAcquisition() throws IOException
    {
        dispatchSessionErrorCode(instrument.stop());
    }

    public int getNewestFrameNumber()
    {
        // Unchecked; this is 0 until the instrument is started with a positive frame period.
        return instrument.getNewestFrameNumber();
    }

    public ByteBuffer readFrame(int frameNumber)
    {
        return instrument.readFrame(frameNumber);
    }

    /** DPC_Session_NoError passes; any other status throws an IOException that names it. */
    public void dispatchSessionErrorCode(String statusName) throws IOException
    {
        // An exact, case-sensitive match of the status name.
        if(!statusName.equals("DPC_Session_NoError"))
            throw new IOException("Session error: " + statusName);
    }
}
