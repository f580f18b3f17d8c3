package r5;

public class PointCodec implements java.io.Serializable {
}
