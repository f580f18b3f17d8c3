/*
 * Receives the PIN block (hex) that PinController read from the PIN pad.
 */
package callbacks;

public interface PinCallback {
    void onResult(String pinBlock);
}
