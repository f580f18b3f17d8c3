/*
 * One application (AID) with its terminal parameters, handed to the EMV kernel by
 * PosEmvCoreClient.configureKernel: AID and version, default TDOL and DDOL, the three terminal
 * action codes, selection flags, partial selection, floor limit and random-selection values, and
 * the contactless limits. writeToParcel writes the fields in declaration order.
 */
package app.emv.kernel;

import android.os.Parcel;
import android.os.Parcelable;

public class AidConfig implements Parcelable {
    public byte[] aid;
    public byte[] appVersion;
    public byte[] tdol;
    public byte[] ddol;
    public byte[] tacDenial;
    public byte[] tacOnline;
    public byte[] tacDefault;
    public byte[] selectionFlags;
    public boolean partialSelect;
    public int floorLimit;
    public int threshold;
    public int maxTargetPercent;
    public int targetPercent;
    public int contactlessTransLimit;
    public int contactlessCvmLimit;
    public int contactlessFlags;
    public int contactlessFloorLimit;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByteArray(aid);
        dest.writeByteArray(appVersion);
        dest.writeByteArray(tdol);
        dest.writeByteArray(ddol);
        dest.writeByteArray(tacDenial);
        dest.writeByteArray(tacOnline);
        dest.writeByteArray(tacDefault);
        dest.writeByteArray(selectionFlags);
        dest.writeInt(partialSelect ? 1 : 0);
        dest.writeInt(floorLimit);
        dest.writeInt(threshold);
        dest.writeInt(maxTargetPercent);
        dest.writeInt(targetPercent);
        dest.writeInt(contactlessTransLimit);
        dest.writeInt(contactlessCvmLimit);
        dest.writeInt(contactlessFlags);
        dest.writeInt(contactlessFloorLimit);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
