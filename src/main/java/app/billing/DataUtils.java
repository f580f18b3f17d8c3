/*
 * Turns the number a pending advice keeps as text (AdviceData) into the int that AdviceRequest
 * sends in the advice message.
 */
package app.billing;

public class DataUtils {

    public static int encode(String value) {
        return Integer.parseInt(value);
    }
}
