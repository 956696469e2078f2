/*
 * Exercises CaptureHal on the Gekko platform with a temporary HAL root that holds a non-empty
 * STANDARD image and an empty TFM image. A fresh HAL is initialized before each test. The frame
 * test reads its settings from the relative home folder.
 */
package fr.m2m.hal;

import fr.m2m.hal.fw.EnumFirmwareCategory;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.EnumPlatform;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CaptureHalTest
{
    @TempDir
    Path halRoot;
    /**
     * A field initializer, so JUnit's new instance for each test gives every test its own HAL and
     * instrument.
     */
    private final IHAL hal = CaptureHalApiProvider.getHAL();

    @BeforeEach
    void initialize() throws IOException
    {
        Files.createDirectories(halRoot.resolve("firmware"));
        Files.writeString(halRoot.resolve("firmware/STANDARD.bin"), "image");
        Files.writeString(halRoot.resolve("firmware/TFM.bin"), "");
        File root = halRoot.toFile();
        hal.initialize(root, root, root, EnumPlatform.GEKKO, EnumMuxUS.MUX_64x64);
    }

    @Test
    void missingFilesAreNamed()
    {
        // No ATFM.bin exists, so the message ends with the path built from the category name.
        assertTrue(assertThrows(IOException.class, () -> hal.selectFirmware(EnumFirmwareCategory.ATFM))
                .getMessage().endsWith("firmware/ATFM.bin"));
        assertTrue(assertThrows(IOException.class, () -> hal.loadSettings(new File(halRoot.toFile(), "none.xml")))
                .getMessage().contains("none.xml"));
    }

    @Test
    void refusedRequestsThrowTheirStatus() throws IOException
    {
        // Closing before any open is refused with the generic status, since no session exists.
        assertTrue(assertThrows(IOException.class, hal::closeFirmware).getMessage().endsWith("DPC_Session_GenericError"));
        hal.selectFirmware(EnumFirmwareCategory.TFM);
        // TFM.bin is empty, so the open fails even though the instrument is powered.
        assertTrue(assertThrows(IOException.class, hal::openFirmware).getMessage().endsWith("DPC_Session_FPGAError"));
        hal.selectFirmware(EnumFirmwareCategory.STANDARD);
        hal.powerOffFirmware();
        // Power off alone makes the valid image fail, and powering on again lets the same image
        // open and close.
        assertTrue(assertThrows(IOException.class, hal::openFirmware).getMessage().endsWith("DPC_Session_FPGAError"));
        hal.powerOnFirmware();
        hal.openFirmware();
        hal.closeFirmware();
    }

    @Test
    void eachFrameIsLockedOnceAtMost() throws Exception
    {
        hal.selectFirmware(EnumFirmwareCategory.STANDARD);
        hal.openFirmware();
        hal.configure(hal.loadSettings(new File("home/settings_200ms/HAL_fullSettingsData.xml")));
        IAcquisitionEngine engine = hal.getAcquisitionEngine();
        engine.start(EAcquisitionMode.VISUALIZATION);
        // Until the first 200 ms period passes, the newest frame number is 0, so there is nothing
        // to lock.
        assertNull(engine.lockVisualizationData());
        // Busy-waits about one period until frame 1 exists.
        while(!engine.hasDataReady())
            Thread.sleep(1);
        IFrame frame = engine.lockVisualizationData();
        // Frame 1 holds the magic at byte 0, the number 1 at byte 16 and the time 1 × 200 = 200 at
        // byte 32. Each view starts at its offset, so index 0 reads that field.
        assertEquals(0xFFCEACEA, frame.getBufferView(0, 4).getInt());
        assertEquals(1, frame.getBufferView(16, 4).getInt(0));
        assertEquals(200, frame.getBufferView(32, 4).getInt());
        engine.unlockVisualizationData();
        // Relies on the next 200 ms not having passed: frame 2 is not made yet, so nothing is
        // ready and a second lock returns null.
        assertFalse(engine.hasDataReady());
        assertNull(engine.lockVisualizationData());
        engine.stop();
    }
}
