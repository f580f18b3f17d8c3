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

    public String getData(int index) {
        return ped.readKey(index);
    }

    public void storeKey(String hexKey) {
        ped.writeKey(HexCodec.decode(hexKey));
    }
}
