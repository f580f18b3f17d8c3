package app.bankcard;

public class MerchantData implements java.io.Serializable {
}
