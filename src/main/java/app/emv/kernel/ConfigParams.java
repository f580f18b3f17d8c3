/*
 * One exception-file entry for the EMV kernel (PosEmvCoreClient.applyConfig): a card PAN and its
 * PAN sequence number. writeToParcel writes the fields in declaration order.
 */
package app.emv.kernel;

import android.os.Parcel;
import android.os.Parcelable;

public class ConfigParams implements Parcelable {
    public byte[] pan;
    public byte[] panSequence;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByteArray(pan);
        dest.writeByteArray(panSequence);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
