/*
 * One certification authority public key for the EMV kernel (PosEmvCoreClient.loadTerminal):
 * RID and key index, modulus, exponent, checksum and the hash and key algorithms.
 * writeToParcel writes the fields in declaration order.
 */
package app.emv.kernel;

import android.os.Parcel;
import android.os.Parcelable;

public class CapkConfig implements Parcelable {
    public byte[] rid;
    public byte index;
    public byte[] modulus;
    public byte[] exponent;
    public byte[] checksum;
    public int hashAlgorithm;
    public int keyAlgorithm;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByteArray(rid);
        dest.writeByte(index);
        dest.writeByteArray(modulus);
        dest.writeByteArray(exponent);
        dest.writeByteArray(checksum);
        dest.writeInt(hashAlgorithm);
        dest.writeInt(keyAlgorithm);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
