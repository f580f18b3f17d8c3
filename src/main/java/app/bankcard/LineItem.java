package app.bankcard;

public class LineItem implements java.io.Serializable {
}
