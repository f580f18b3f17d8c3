/*
 * Parcelable holder for three byte arrays passed to HsmService.getRsaPinBlock. The constructor
 * stores the arrays by reference, so changes the caller makes afterwards show in this object until
 * it is parcelled.
 */
package pos.hsm;

import android.os.Parcel;
import android.os.Parcelable;

import app.emv.tlv.HexUtils;

public class RsaPinKey implements Parcelable {

    public static final Creator<RsaPinKey> CREATOR = new Creator<RsaPinKey>() {
        @Override
        public RsaPinKey createFromParcel(Parcel in) {
            // The read order must match writeToParcel: modData, expData, then iccRandomData. A
            // null array written on one side comes back as null.
            byte[] _modData = in.createByteArray();
            byte[] _expData = in.createByteArray();
            byte[] _iccRandomData = in.createByteArray();
            return new RsaPinKey(_modData, _expData, _iccRandomData);
        }

        @Override
        public RsaPinKey[] newArray(int size) {
            return new RsaPinKey[size];
        }
    };

    public byte[] modData;
    public byte[] expData;
    public byte[] iccRandomData;

    public RsaPinKey(byte[] modData, byte[] expData, byte[] iccRandomData) {
        this.modData = modData;
        this.expData = expData;
        this.iccRandomData = iccRandomData;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByteArray(modData);
        dest.writeByteArray(expData);
        dest.writeByteArray(iccRandomData);
    }

    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        // Each array is rendered through HexUtils.bytesToHex. toString plays no part in
        // parcelling.
        StringBuilder b = new StringBuilder();
        b.append("PedRsaPinKey:");
        b.append("modData= ");
        b.append(HexUtils.bytesToHex(modData));
        b.append(", ");
        b.append("expData= ");
        b.append(HexUtils.bytesToHex(expData));
        b.append(", ");
        b.append("iccRandomData= ");
        b.append(HexUtils.bytesToHex(iccRandomData));
        return b.toString();
    }
}
