package app.bankcard;

public class ResponseData implements java.io.Serializable {
}
