/*
 * Stand-in for the terminal's magnetic-stripe reader, the reader binder that the card reader
 * service ("com.pos.service.cardreader") hands out for card type 128. A swipe is
 * MagCardReaderStandIn.swipe(track2): the card's track 2 text (e.g. "6037991234567890=2512101")
 * waits in the reader until the app, with the reader open, sees getStatus() 0 and reads it with
 * getTrackData; after that the reader waits for the next swipe.
 */
package device;

import android.os.IBinder;

import cardreader.PosMagCardReaderImpl;

public class MagCardReaderStandIn extends PosMagCardReaderImpl.PosMagCardReaderImplStub {
    static final MagCardReaderStandIn INSTANCE = new MagCardReaderStandIn();

    private static final int CARD_SWIPED = 0;
    private static final int NO_CARD = 1;

    private volatile String swipedTrack2;
    private IBinder owner;

    private MagCardReaderStandIn() {
        attachInterface(this, "com.pos.sdk.cardreader.IPosMagCardReaderImpl");
    }

    public static void swipe(String track2) {
        INSTANCE.swipedTrack2 = track2;
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public synchronized int readMagCard(int waitTime, int trackNo, int domain, int encryptFlag, byte tag, byte[] displayContent, IBinder callback) {
        owner = callback;
        return 0;
    }

    @Override
    public synchronized int removeCallback(IBinder callback) {
        if (owner == callback) {
            owner = null;
        }
        return 0;
    }

    @Override
    public int getStatus() {
        return swipedTrack2 != null ? CARD_SWIPED : NO_CARD;
    }

    @Override
    public synchronized byte[] getTrackData(int trackNo) {
        String track = swipedTrack2;
        swipedTrack2 = null;
        return track == null || trackNo != 2 ? null : track.getBytes();
    }
}
