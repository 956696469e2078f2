/*
 * Runs one end-to-end acquisition against a capture HAL and prints the first words of thirty
 * visualization frames. It takes the platform, multiplexer and firmware from system properties,
 * and the base directory from GEK_APP_HOME. The HAL calls run in a fixed order: initialize,
 * selectFirmware, openFirmware, configure, then acquisition start and stop. closeFirmware and
 * unselectFirmware then undo the firmware steps in reverse.
 */
package fr.m2m.hal;

import fr.cea.impact.core.LogSettings;
import fr.m2m.hal.fw.EnumFirmwareCategory;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.EnumPlatform;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;
import fr.m2m.tests.TestHALSettings;

import java.io.File;
import java.io.IOException;

public class HALApplication
{
   
   public static void main(String args[]) throws IOException
   {    
        IHAL hal = CaptureHalApiProvider.getHAL();

        File gekAppHomeFile = new File(System.getenv("GEK_APP_HOME"));

        EnumPlatform enumPlatform = TestHALSettings.getPlatform(System.getProperty("PLATFORM"));
        EnumMuxUS enumMuxUs = TestHALSettings.getMuxUs(System.getProperty("PLATFORM"));
        EnumFirmwareCategory enumFirmwareCategory = TestHALSettings.getFirmwareCategory(System.getProperty("FIRMWARE"));
        String settingsRef = System.getProperty("SETTINGS_REF");
        // SETTINGS_REF names a directory under GEK_APP_HOME, and the settings are read from
        // HAL_fullSettingsData.xml inside it.
        File settingsRefFile = new File(gekAppHomeFile, settingsRef);
        File settingsRefFSDataFile = new File(settingsRefFile, "HAL_fullSettingsData.xml");
        
        File halRootFile = new File(gekAppHomeFile, "HAL");
        // The HAL directory under GEK_APP_HOME is passed as all three directory arguments.
        hal.initialize(halRootFile, halRootFile, halRootFile, enumPlatform, enumMuxUs);
        
        LogSettings.Chrono chrono = new LogSettings.Chrono();
        
        chrono.start();
        hal.selectFirmware(enumFirmwareCategory);
        chrono.stop();
        LogSettings.printLn("SelectFirmware" + chrono.getDeltaMsStr(""));
        
        chrono.start();
        hal.openFirmware();
        chrono.stop();
        LogSettings.printLn("OpenFirmware" + chrono.getDeltaMsStr(""));
        
        // Loading the settings sits outside the timed spans, so only selection, opening and
        // configuration are measured.
        IFullSettingsData data = hal.loadSettings(settingsRefFSDataFile);
        chrono.start();
        hal.configure(data);
        chrono.stop();
        LogSettings.printLn("Configure" + chrono.getDeltaMsStr(""));
        
        final IAcquisitionEngine acquisitionEngine = hal.getAcquisitionEngine();
        
        acquisitionEngine.start(EAcquisitionMode.VISUALIZATION);
        
        // Runs thirty times: cptIt counts down from 30 and the loop ends when the pre-decrement
        // reaches 0. Setting it to 0 on a bad frame makes the test see -1 and end the loop early.
        int cptIt = 30;
        do
        {
            // Polls every 50 ms for at most 5000 ms, then locks a frame whether or not data became
            // ready.
            long t0 = System.currentTimeMillis();
            while(!acquisitionEngine.hasDataReady() && (System.currentTimeMillis() - t0) < 5000)
                sleep(50);
            IFrame frame = acquisitionEngine.lockVisualizationData();
            // First 4 bytes hold a magic number identifying a valid frame
            if(frame.getBufferView(0, 4).getInt() != 0xFFCEACEA)
            {
                LogSettings.printLn("[FAIL] Bad frame !");
                cptIt = 0;
            }
            else
            {
                LogSettings.printLn("Frame #" + frame.getBufferView(16, 4).getInt() + "  time=" + frame.getBufferView(32, 4).getInt());
            }
            acquisitionEngine.unlockVisualizationData();
            sleep(500);
        }
        while(--cptIt > 0);
        
        acquisitionEngine.stop();
        
        hal.closeFirmware();
        
        hal.unselectFirmware();
   }
   
   private static void sleep(int millis)
   {
       try {
           Thread.sleep(millis);
       } catch (InterruptedException e) {
           throw new RuntimeException(e);
       }
   }
}
