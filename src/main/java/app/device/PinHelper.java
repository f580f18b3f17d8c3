/*
 * Reads keys by index from PinDeviceWrapper and stores keys given as hex strings after decoding
 * them to bytes.
 */
package app.device;

import util.codec.HexCodec;

public class PinHelper {

    PinDeviceWrapper ped;

    public PinHelper() {
        ped = new PinDeviceWrapper();
    }

    public String getData(int i) {
        return ped.readKey(i);
    }

    public void storeKey(String str) {
        ped.writeKey(HexCodec.decode(str));
    }
}
