package app.emv.tlv;

public class TlvEntry implements java.io.Serializable {
}
