/*
 * Stand-in for the accessory service registered as "com.pos.service.accessory", which the app
 * uses as a small data store (app.device.PinHelper): sendRaw keeps the bytes as the next record,
 * readData(i) gives record i as hex (null when there is none), queryState answers 0 with the
 * record count in the response. transmitCommand knows no command and answers -1.
 */
package device;

import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

import accessory.IPosAccessory;
import apdu.ApduResponse;

public class AccessoryStandIn extends IPosAccessory.Stub {
    static final AccessoryStandIn INSTANCE = new AccessoryStandIn();

    private final List<byte[]> records = new ArrayList<>();

    private AccessoryStandIn() {
        attachInterface(this, "com.pos.sdk.accessory.IPosAccessory");
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public synchronized int queryState(ApduResponse response) {
        response.data = new byte[] { (byte) records.size() };
        return 0;
    }

    @Override
    public synchronized String readData(int i) {
        return i >= 0 && i < records.size() ? IccCardReaderStandIn.toHex(records.get(i)) : null;
    }

    @Override
    public synchronized void sendRaw(byte[] data) {
        records.add(data.clone());
    }

    @Override
    public int transmitCommand(String command, String argument) {
        return -1;
    }
}
