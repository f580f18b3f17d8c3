package app.bankcard;

public class TmsMessages implements java.io.Serializable {
}
