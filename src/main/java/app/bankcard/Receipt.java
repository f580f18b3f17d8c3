/*
 * Holds a receipt's content as one public, mutable string field.
 */
package app.bankcard;

public class Receipt {
    public String text;
}
