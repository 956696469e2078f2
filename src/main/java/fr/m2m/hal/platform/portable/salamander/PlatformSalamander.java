package fr.m2m.hal.platform.portable.salamander;

import fr.m2m.hal.platform.Platform;

import java.io.IOException;

public class PlatformSalamander extends Platform
{
    /**
     * Declared here because TestFPGA decorates this very method, before anything loads the class.
     */
    @Override
    public void dispatchSessionErrorCode(String statusName) throws IOException
    {
        super.dispatchSessionErrorCode(statusName);
    }
}
