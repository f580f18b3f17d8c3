/*
 * Formats the device serial for the barcode that SMARTPIC terminals print on the supervisor slip:
 * the serial without surrounding blanks, letters in upper case.
 */
package device;

import java.util.Locale;

public class SerialFormatter {

    public static String format(String serial) {
        return serial.trim().toUpperCase(Locale.ROOT);
    }
}
