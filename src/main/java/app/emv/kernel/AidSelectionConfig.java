/*
 * One revoked issuer certificate for the EMV kernel (PosEmvCoreClient.loadKeys): RID,
 * certificate serial number and CA key index. writeToParcel writes the fields in declaration
 * order.
 */
package app.emv.kernel;

import android.os.Parcel;
import android.os.Parcelable;

public class AidSelectionConfig implements Parcelable {
    public byte[] rid;
    public byte[] certSerial;
    public byte keyIndex;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByteArray(rid);
        dest.writeByteArray(certSerial);
        dest.writeByte(keyIndex);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
