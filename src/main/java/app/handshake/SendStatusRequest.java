package app.handshake;

public class SendStatusRequest implements java.io.Serializable {
}
