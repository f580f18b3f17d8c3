/*
 * Parcelable pair of a check mode and a check buffer, sent with a KeyInfo to HsmService.writeKey.
 * writeToParcel and CREATOR must use the same field order, int first and then the byte array.
 */
package pos.hsm;

import android.os.Parcel;
import android.os.Parcelable;

import app.emv.tlv.HexUtils;

public class KcvInfo implements Parcelable {

    public static final Creator<KcvInfo> CREATOR = new Creator<KcvInfo>() {
        @Override
        public KcvInfo createFromParcel(Parcel in) {
            int _checkMode = in.readInt();
            // createByteArray returns null when writeByteArray was given null, so a null checkBuf
            // survives the round trip.
            byte[] _checkBuf = in.createByteArray();
            return new KcvInfo(_checkMode,_checkBuf);
        }

        @Override
        public KcvInfo[] newArray(int size) {
            return new KcvInfo[size];
        }
    };

    public int checkMode;
    public byte[] checkBuf;

    public KcvInfo(int kcvMode, byte[] kcvBuf) {
        this.checkMode = kcvMode;
        this.checkBuf = kcvBuf;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(checkMode);
        dest.writeByteArray(checkBuf);
    }

    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("PedKcvInfo:");
        b.append("checkMode= ");
        b.append(checkMode);
        b.append(", ");
        b.append("checkBuf= ");
        b.append(HexUtils.bytesToHex(checkBuf));
        return b.toString();
    }
}
