package fr.m2m.hal;

import fr.m2m.hal.fw.EnumFirmwareCategory;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.EnumPlatform;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;

import java.io.File;
import java.io.IOException;

public interface IHAL
{
    /** Only the first folder, the HAL root, is read here; both programs pass the same folder three times. */
    void initialize(File halRootFile, File halConfigFile, File halDataFile, EnumPlatform enumPlatform, EnumMuxUS enumMuxUs);

    /** Reads the image of the category from firmware/&lt;CATEGORY&gt;.bin under the HAL root. */
    void selectFirmware(EnumFirmwareCategory enumFirmwareCategory) throws IOException;

    void unselectFirmware();

    void powerOnFirmware() throws IOException;

    void powerOffFirmware() throws IOException;

    /** Opens a session on the instrument with the selected image. */
    void openFirmware() throws IOException;

    void closeFirmware() throws IOException;

    /** Reads a settings file in java.util.Properties XML form. */
    IFullSettingsData loadSettings(File settingsFile) throws IOException;

    void configure(IFullSettingsData data) throws IOException;

    IAcquisitionEngine getAcquisitionEngine();
}
