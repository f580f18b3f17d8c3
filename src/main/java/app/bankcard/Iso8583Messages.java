package app.bankcard;

public class Iso8583Messages implements java.io.Serializable {
}
