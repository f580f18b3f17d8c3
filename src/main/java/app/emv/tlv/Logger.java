/*
 * Logging contract that takes a message with parameters, plus an enabled check.
 */
package app.emv.tlv;

public interface Logger {
    void log(String message, Object... params);

    boolean isEnabled();
}
