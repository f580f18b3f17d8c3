package app.bankcard;

public class SipaMessageBuilder implements java.io.Serializable {
}
