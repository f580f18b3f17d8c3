/*
 * Receives the factor key typed in the key dialog, or its cancellation.
 */
package factor;

public interface FactorKeyCallback {
    void onKeyEntered(String key);

    void onCancel();
}
