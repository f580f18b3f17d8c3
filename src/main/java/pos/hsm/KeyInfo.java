/*
 * Parcelable description of a key write, sent to HsmService.writeKey: a source key slot, a
 * destination key with its algorithm, length and bytes, plus a write time and the calling package.
 * The order in writeToParcel is the wire format that CREATOR reads back: six ints, the key bytes,
 * a long, then a string. Adding or reordering a field means changing both methods in step.
 */
package pos.hsm;

import android.os.Parcel;
import android.os.Parcelable;

import app.emv.tlv.HexUtils;

public class KeyInfo implements Parcelable {

    public static final Creator<KeyInfo> CREATOR = new Creator<KeyInfo>() {
        @Override
        public KeyInfo createFromParcel(Parcel in) {
            int _srcKeyType = in.readInt();
            int _srcKeyIdx = in.readInt();
            int _dstKeyType = in.readInt();
            int _dstKeyIdx = in.readInt();
            int dstAlgorithm = in.readInt();
            int _dstKeyLen = in.readInt();
            // Fields are read in exactly the write order. A mismatch would shift every field that
            // follows.
            byte[] _dstKeyData = in.createByteArray();
            long _writeKeyTimeMs = in.readLong();
            String _callingPkgName = in.readString();
            // The nine-argument constructor is used so that writeKeyTimeMs and callingPkgName
            // survive the round trip.
            return new KeyInfo(_srcKeyType, _srcKeyIdx, _dstKeyType, _dstKeyIdx,dstAlgorithm, _dstKeyLen, _dstKeyData,_writeKeyTimeMs,_callingPkgName);
        }

        @Override
        public KeyInfo[] newArray(int size) {
            return new KeyInfo[size];
        }
    };

    public int srcKeyType;
    public int srcKeyIdx;
    public int dstKeyType;
    public int dstKeyIdx;
    public int dstAlgorithm;
    public int dstKeyLen;
    public byte[] dstKeyData;
    /**
     * scratch is allocated as ten bytes by both constructors but is not parcelled. A received
     * KeyInfo gets a fresh zero-filled array, not the sender's contents.
     */
    public byte[] scratch;
    public long writeKeyTimeMs;
    public String callingPkgName;


    /**
     * This constructor leaves writeKeyTimeMs at 0 and callingPkgName null. Both are still written
     * to the parcel, since writeString accepts null.
     */
    public KeyInfo(int srcKeyType, int srcKeyIdx, int dstKeyType, int dstKeyIdx,int dstAlgorithm, int dstKeyLen,
                   byte[] dstKeyData) {
        this.srcKeyType = srcKeyType;
        this.srcKeyIdx = srcKeyIdx;
        this.dstKeyType = dstKeyType;
        this.dstKeyIdx = dstKeyIdx;
        this.dstAlgorithm = dstAlgorithm;
        this.dstKeyLen = dstKeyLen;
        this.dstKeyData = dstKeyData;
        scratch = new byte[10];
    }

    /**
     * A null dstKeyData is written and read back as null. dstKeyLen is carried independently and
     * is not checked against the array length.
     */
    public KeyInfo(int srcKeyType, int srcKeyIdx, int dstKeyType, int dstKeyIdx,int dstAlgorithm, int dstKeyLen,
                   byte[] dstKeyData, long writeKeyTimeMs, String callingPkgName) {
        this.srcKeyType = srcKeyType;
        this.srcKeyIdx = srcKeyIdx;
        this.dstKeyType = dstKeyType;
        this.dstKeyIdx = dstKeyIdx;
        this.dstAlgorithm = dstAlgorithm;
        this.dstKeyLen = dstKeyLen;
        this.dstKeyData = dstKeyData;
        scratch = new byte[10];
        this.writeKeyTimeMs = writeKeyTimeMs;
        this.callingPkgName = callingPkgName;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(srcKeyType);
        dest.writeInt(srcKeyIdx);
        dest.writeInt(dstKeyType);
        dest.writeInt(dstKeyIdx);
        dest.writeInt(dstAlgorithm);
        dest.writeInt(dstKeyLen);
        dest.writeByteArray(dstKeyData);
        dest.writeLong(writeKeyTimeMs);
        dest.writeString(callingPkgName);
    }

    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("PedKeyInfo:");
        b.append("srcKeyType= ");
        b.append(srcKeyType);
        b.append(", ");
        b.append("srcKeyIdx= ");
        b.append(srcKeyIdx);
        b.append(", ");
        b.append("dstKeyType= ");
        b.append(dstKeyType);
        b.append(", ");
        b.append("dstKeyIdx= ");
        b.append(dstKeyIdx);
        b.append(", ");
        b.append("dstAlgorithm= ");
        b.append(dstAlgorithm);
        b.append(", ");
        b.append("dstKeyLen= ");
        b.append(dstKeyLen);
        b.append(", ");
        b.append("dstKeyData= ");
        b.append(dstKeyData == null ? "null" : "<" + dstKeyData.length + " bytes hidden>");
        b.append(", ");
        b.append("writeKeyTimeMs= ");
        b.append(writeKeyTimeMs);
        b.append(", ");
        b.append("callingPkgName= ");
        b.append(callingPkgName);
        return b.toString();
    }
}
