package app.bankcard;

public class FormatUtils implements java.io.Serializable {
}
