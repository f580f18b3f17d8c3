package r5;

public class EcPoint implements java.io.Serializable {
}
