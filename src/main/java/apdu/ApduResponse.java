/*
 * An out-parameter of the card reader and accessory services: the bytes a card or accessory
 * answered (the status word, or the response body). The service fills it; across processes it
 * arrives through readFromParcel.
 */
package apdu;

import android.os.Parcel;

public class ApduResponse {
    public byte[] data;

    public void readFromParcel(Parcel in) {
        data = in.createByteArray();
    }
}
