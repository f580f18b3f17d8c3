package app.emv.tlv;

public class TlvParser implements java.io.Serializable {
}
