package app.bankcard;

public class Transaction implements java.io.Serializable {
}
