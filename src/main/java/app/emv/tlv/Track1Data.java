/*
 * Plain holder for the values read from track 1: the raw bytes, format code, card number, expiry,
 * holder name and service. All are filled through setters; card number, expiry, holder name and
 * service are read back through getters.
 */
package app.emv.tlv;

import java.util.Date;

/**
 * 磁道1数据
 */
public class Track1Data {
    /**
     * Raw track bytes. Like formatCode, raw has no getter and is only seen through toString.
     */
    private byte[] raw;
    private String formatCode;
    private String cardNumber;
    private Date expireDate;
    private String cardHolderName;
    private String service;

    public String getCardHolderName() {
        return cardHolderName;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public Date getExpireDate() {
        return expireDate;
    }

    public String getService() {
        return service;
    }

    public void setCardHolderName(String cardHolderName) {
        this.cardHolderName = cardHolderName;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public void setExpireDate(Date expireDate) {
        this.expireDate = expireDate;
    }

    public void setFormatCode(String formatCode) {
        this.formatCode = formatCode;
    }

    public void setRaw(byte[] raw) {
        this.raw = raw;
    }

    public void setService(String service) {
        this.service = service;
    }

    /**
     * Prints raw as hex through HexUtils.bytesToHex, which reads raw.length, so setRaw must have
     * been called with an array first. The label reads EmvTrack1.
     */
    @Override
    public String toString() {
        return "EmvTrack1{" +
                "raw=" + HexUtils.bytesToHex(raw) +
                ", formatCode='" + formatCode + '\'' +
                ", cardNumber='" + cardNumber + '\'' +
                ", expireDate=" + expireDate +
                ", cardHolderName='" + cardHolderName + '\'' +
                ", service='" + service + '\'' +
                '}';
    }
}
