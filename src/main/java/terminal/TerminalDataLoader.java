/*
 * Answers the EMV kernel's request for the terminal's data (kernel event 32, from the Kahroba
 * screens): loads the terminal parameters, AIDs, CA keys, exception file, default AIDs, per-kernel
 * settings and combination profiles into the kernel again, through config/TerminalConfigurator,
 * whose loaders hand them over with PosEmvCoreClient's calls. The request's data is logged.
 */
package terminal;

import app.emv.tlv.HexUtils;
import config.TerminalConfigurator;
import logging.Logger;

public class TerminalDataLoader {

    public static void loadData(byte[] data) {
        Logger.logDebug("TerminalDataLoader", "load terminal data:" + HexUtils.bytesToHex(data));
        TerminalConfigurator.loadTerminalParams();
        TerminalConfigurator.loadAidConfigs();
        TerminalConfigurator.loadCapkConfig();
        TerminalConfigurator.loadExceptionFile();
        TerminalConfigurator.loadDefaultAids();
        TerminalConfigurator.loadKernel3Config();
        TerminalConfigurator.loadKernel4Config();
        TerminalConfigurator.loadKernel5Config();
        TerminalConfigurator.loadKernel6Config();
        TerminalConfigurator.loadKernel7Config();
        TerminalConfigurator.loadKernel8Config();
        TerminalConfigurator.loadKernel1Config();
        TerminalConfigurator.loadKernel2Config();
        TerminalConfigurator.loadCombinationProfiles();
        TerminalConfigurator.loadKernel25Config();
    }
}
