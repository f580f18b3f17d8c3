/*
 * A single-method callback that delivers one String result.
 */
package app.dialog;

public interface StringResultCallback {
    void onResult(String result);
}
