/*
 * Holds the card number, expiry and service read from track 2, plus the raw bytes. It has no
 * holder name or format code.
 */
package app.emv.tlv;

import java.util.Date;

public class Track2Data {
    private byte[] raw;
    private String cardNumber;
    private Date expireDate;
    private String service;

    public String getCardNumber() {
        return cardNumber;
    }

    public Date getExpireDate() {
        return expireDate;
    }

    public String getService() {
        return service;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public void setExpireDate(Date expireDate) {
        this.expireDate = expireDate;
    }

    public void setRaw(byte[] raw) {
        this.raw = raw;
    }

    public void setService(String service) {
        this.service = service;
    }

    /**
     * Renders raw through HexUtils.bytesToHex, so setRaw must have been given a non-null array
     * first. The label is EmvTrack2.
     */
    @Override
    public String toString() {
        return "EmvTrack2{" +
                "raw=" + HexUtils.bytesToHex(raw) +
                ", cardNumber='" + cardNumber + '\'' +
                ", expireDate=" + expireDate +
                ", service='" + service + '\'' +
                '}';
    }
}
