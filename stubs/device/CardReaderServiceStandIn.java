/*
 * Stand-in for the card reader service registered as "com.pos.service.cardreader": hands out the
 * chip reader for card type 2 and the magnetic-stripe reader for card type 128.
 */
package device;

import android.os.IBinder;

import cardreader.PosCardReaderService;

public class CardReaderServiceStandIn extends PosCardReaderService.PosCardReaderServiceStub {
    static final CardReaderServiceStandIn INSTANCE = new CardReaderServiceStandIn();

    private CardReaderServiceStandIn() {
        attachInterface(this, "com.pos.sdk.cardreader.IPosCardReaderService");
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public IBinder getCardReaderBinder(int cardType) {
        if (cardType == 2) {
            return IccCardReaderStandIn.INSTANCE;
        }
        return cardType == 128 ? MagCardReaderStandIn.INSTANCE : null;
    }
}
