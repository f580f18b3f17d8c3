/*
 * Forwards each call to the magnetic card reader from PosCardReaderManager and returns its result
 * unchanged. The reader is held in a static field, so every new instance replaces it for all
 * instances.
 */
package app.device;

import cardreader.MagCardReader;
import cardreader.PosCardReaderManager;
import ir.co.meldavo.pos.model.Application;

public class PedService {

    private static MagCardReader securityService;

    public PedService() {
        securityService = PosCardReaderManager.getInstance(Application.getAppContext()).getMagCardReader();
    }

    public int getState() {
        return securityService.close();
    }

    public int getCapability() {
        return securityService.detect();
    }

    public byte[] getKey(int mode) {
        return securityService.getTraceData(mode);
    }

    public int getSlotCount() {
        return securityService.open();
    }

}
