/*
 * Receives the printer's result code once a print job ends (0 = printed).
 */
package app.print;

public interface IntCallback {
    void onResult(int result);
}
