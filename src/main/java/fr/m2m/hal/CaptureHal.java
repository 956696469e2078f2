/*
 * Holds the HAL root, a Platform and the selected firmware image, and forwards each lifecycle call
 * to that platform. initialize must run first, because every other method uses the root or the
 * platform it sets. selectFirmware must come before openFirmware, which hands the stored image to
 * the session. loadSettings keeps only framePeriodMs, and configure sends it on.
 * getAcquisitionEngine builds a new engine over the current platform on each call.
 */
package fr.m2m.hal;

import fr.m2m.hal.fw.EnumFirmwareCategory;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.EnumPlatform;
import fr.m2m.hal.platform.Platform;
import fr.m2m.hal.platform.portable.salamander.PlatformSalamander;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;

class CaptureHal implements IHAL
{
    private File halRootFile;
    private Platform platform;
    /**
     * Image read by selectFirmware; null before any selection and after unselectFirmware.
     */
    private byte[] firmwareImage;

    @Override
    public void initialize(File halRootFile, File halConfigFile, File halDataFile, EnumPlatform enumPlatform, EnumMuxUS enumMuxUs)
    {
        // Only the two Salamander values get PlatformSalamander, and every other value gets the
        // base Platform. Each call replaces the platform, so engines obtained earlier keep the old
        // one.
        this.halRootFile = halRootFile;
        // The _EMU values drive the same platforms.
        if(enumPlatform == EnumPlatform.SALAMANDER || enumPlatform == EnumPlatform.SALAMANDER_EMU)
            platform = new PlatformSalamander();
        else
            platform = new Platform();
    }

    @Override
    public void selectFirmware(EnumFirmwareCategory enumFirmwareCategory) throws IOException
    {
        // The enum constant's name forms the path: with root /hal and ATFM this reads
        // /hal/firmware/ATFM.bin. A missing file throws an IOException that names the path.
        firmwareImage = Files.readAllBytes(new File(halRootFile, "firmware/" + enumFirmwareCategory + ".bin").toPath());
    }

    @Override
    public void unselectFirmware()
    {
        firmwareImage = null;
    }

    @Override
    public void powerOnFirmware() throws IOException
    {
        platform.powerOn();
    }

    @Override
    public void powerOffFirmware() throws IOException
    {
        platform.powerOff();
    }

    @Override
    public void openFirmware() throws IOException
    {
        // The instrument refuses the session when the image is empty or the power is off.
        platform.openSession(firmwareImage);
    }

    @Override
    public void closeFirmware() throws IOException
    {
        platform.closeSession();
    }

    @Override
    public IFullSettingsData loadSettings(File settingsFile) throws IOException
    {
        Properties properties = new Properties();
        try(InputStream in = new FileInputStream(settingsFile))
        {
            properties.loadFromXML(in);
        }
        // A missing key makes getProperty return null, and parseInt then throws
        // NumberFormatException rather than IOException. A value of 200 gives settings with a 200
        // ms period.
        int framePeriodMs = Integer.parseInt(properties.getProperty("framePeriodMs"));
        // The lambda captures the parsed int, so the settings no longer depend on the file.
        return () -> framePeriodMs;
    }

    @Override
    public void configure(IFullSettingsData data) throws IOException
    {
        platform.configure(data.getFramePeriodMs());
    }

    @Override
    public IAcquisitionEngine getAcquisitionEngine()
    {
        // Each engine keeps its own last-locked frame counter, but all of them share the platform.
        return new AcquisitionEngine(platform);
    }
}
