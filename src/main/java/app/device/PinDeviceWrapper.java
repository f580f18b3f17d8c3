/*
 * Passes key reads and raw key writes straight to the AccessoryClient instance and returns its
 * results unchanged.
 */
package app.device;

import accessory.AccessoryClient;

public class PinDeviceWrapper {

    private AccessoryClient device;

    public PinDeviceWrapper() {
        device = AccessoryClient.getInstance();
    }

    public String readKey(int index) {
        return device.readData(index);
    }

    public void writeKey(byte[] data) {
        device.sendRaw(data);
    }
}
