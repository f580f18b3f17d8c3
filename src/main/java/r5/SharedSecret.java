package r5;

public class SharedSecret implements java.io.Serializable {
}
