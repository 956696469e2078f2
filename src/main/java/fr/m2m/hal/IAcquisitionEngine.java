package fr.m2m.hal;

import java.io.IOException;

public interface IAcquisitionEngine
{
    void start(EAcquisitionMode mode) throws IOException;

    void stop() throws IOException;

    /** True once the instrument holds a frame newer than the last one locked. */
    boolean hasDataReady();

    /** The newest frame, or null when none is newer than the last one locked. */
    IFrame lockVisualizationData();

    void unlockVisualizationData();
}
