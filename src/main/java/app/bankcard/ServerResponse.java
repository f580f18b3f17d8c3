package app.bankcard;

public class ServerResponse implements java.io.Serializable {
}
