/*
 * Holds one card-reader result (three integer codes plus a serial-number and an attribute byte
 * array) and carries it across Android process boundaries as a Parcelable. writeToParcel and
 * CREATOR.createFromParcel must use the same field order: the three ints, then serialNumber, then
 * attribute. If one side changes without the other, every later field is misread. toString renders
 * both arrays as hex through HexUtils.bytesToHex for logging.
 */
package cardreader;

import android.os.Parcel;
import android.os.Parcelable;

import app.emv.tlv.HexUtils;

public class CardReaderInfo implements Parcelable {
    public int category;
    public int cardType;
    public int cardChannel;
    public byte[] serialNumber;                      // 卡序列号
    public byte[] attribute;                         // 卡片属性信息

    /**
     * All codes start at zero and both arrays start as null. A null array still survives
     * parcelling, because writeByteArray writes a null marker that createByteArray reads back as
     * null.
     */
    public CardReaderInfo() {
        category = 0;
        cardType = 0;
        cardChannel = 0;
        serialNumber = null;
        attribute = null;
    }

    public CardReaderInfo(int category, int cardType, int cardChannel, byte[] serialNumber, byte[] attribute) {
        this.category = category;
        this.cardType = cardType;
        this.cardChannel = cardChannel;
        // The arrays are stored by reference, so later changes the caller makes to them show
        // through in this object.
        this.serialNumber = serialNumber;
        this.attribute = attribute;
    }

    public static final Parcelable.Creator<CardReaderInfo> CREATOR =
            new Parcelable.Creator<CardReaderInfo>() {
                @Override
                public CardReaderInfo createFromParcel(Parcel source) {
                    int category = source.readInt();
                    int cardType = source.readInt();
                    int cardChannel = source.readInt();
                    // The arrays are read back in the order writeToParcel wrote them.
                    byte[] serialNumber = source.createByteArray();
                    byte[] attribute = source.createByteArray();
                    return new CardReaderInfo(category, cardType, cardChannel, serialNumber, attribute);
                }

                @Override
                public CardReaderInfo[] newArray(int size) {
                    return new CardReaderInfo[size];
                }
            };

    @Override
    public int describeContents() {
        // Returns 0 because the parcel carries only ints and byte arrays, with no file
        // descriptors.
        return 0;
    }

    @Override
    public String toString() {
        String mCategory = "mCategory= " + category + ", ";
        String mCardType = "mCardType= " + cardType + ", ";
        String mCardChannel = "mCardChannel= " + cardChannel + ", ";
        String mSerialNum = "mSerialNum= " + HexUtils.bytesToHex(serialNumber) + ", ";
        String mAttribute = "mAttribute= " + HexUtils.bytesToHex(attribute);
        // Each part before the last ends with ", ", so the pieces join into one comma-separated
        // line.
        return "PosCardReaderInfo:" + mCategory + mCardType + mCardChannel + mSerialNum + mAttribute;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(category);
        dest.writeInt(cardType);
        dest.writeInt(cardChannel);
        dest.writeByteArray(serialNumber);
        dest.writeByteArray(attribute);
    }
}
