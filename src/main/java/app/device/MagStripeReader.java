/*
 * Forwards each call to the magnetic card reader from PosCardReaderManager and returns its result
 * unchanged. The reader is held in a static field, so every new instance replaces it for all
 * instances.
 */
package app.device;

import cardreader.MagCardReader;
import cardreader.PosCardReaderManager;
import ir.co.meldavo.pos.model.Application;

public class MagStripeReader {

    private static MagCardReader reader;

    public MagStripeReader() {
        reader = PosCardReaderManager.getInstance(Application.getAppContext()).getMagCardReader();
    }

    public int close() {
        return reader.close();
    }

    public int detect() {
        return reader.detect();
    }

    public byte[] getTrackData(int track) {
        return reader.getTraceData(track);
    }

    public int open() {
        return reader.open();
    }

}
