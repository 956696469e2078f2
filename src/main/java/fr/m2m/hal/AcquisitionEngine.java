package fr.m2m.hal;

import fr.m2m.hal.platform.Platform;

import java.io.IOException;
import java.nio.ByteBuffer;

class AcquisitionEngine implements IAcquisitionEngine
{
    private final Platform platform;
    private int lastLockedFrameNumber;

    AcquisitionEngine(Platform platform)
    {
        this.platform = platform;
    }

    @Override
    public void start(EAcquisitionMode mode) throws IOException
    {
        // The instrument numbers its frames anew from each start.
        lastLockedFrameNumber = 0;
        platform.startAcquisition();
    }

    @Override
    public void stop() throws IOException
    {
        platform.stopAcquisition();
    }

    @Override
    public boolean hasDataReady()
    {
        return platform.getNewestFrameNumber() > lastLockedFrameNumber;
    }

    @Override
    public IFrame lockVisualizationData()
    {
        if(!hasDataReady())
            return null;
        lastLockedFrameNumber = platform.getNewestFrameNumber();
        ByteBuffer frame = platform.readFrame(lastLockedFrameNumber);
        return (offset, length) -> frame.slice(offset, length);
    }

    @Override
    public void unlockVisualizationData()
    {
        // Each locked frame has a buffer of its own, which the instrument never writes again.
    }
}
