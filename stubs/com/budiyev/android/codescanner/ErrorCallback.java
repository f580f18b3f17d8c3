/*
 * Stand-in for com.budiyev.android:code-scanner's ErrorCallback (not served by any registry
 * here): told when the camera or the decoder fails.
 */
package com.budiyev.android.codescanner;

public interface ErrorCallback {
    void onError(Throwable thrown);
}
