package fr.m2m.tests;

import fr.m2m.hal.fw.EnumFirmwareCategory;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.EnumPlatform;

/** The names of the command line's PLATFORM and FIRMWARE properties, mapped by TestFPGA's helpers. */
public class TestHALSettings
{
    /** A platform without emulation. */
    public static EnumPlatform getPlatform(String platformName)
    {
        return TestFPGA.getPlatform(platformName, false);
    }

    public static EnumMuxUS getMuxUs(String platformName)
    {
        return TestFPGA.getMuxUs(platformName);
    }

    public static EnumFirmwareCategory getFirmwareCategory(String firmwareCategoryName)
    {
        return TestFPGA.getFirmwareCategory(firmwareCategoryName);
    }
}
