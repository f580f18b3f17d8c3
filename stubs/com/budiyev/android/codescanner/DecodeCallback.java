/*
 * Stand-in for com.budiyev.android:code-scanner's DecodeCallback (not served by any registry
 * here): told each code decoded from the camera.
 */
package com.budiyev.android.codescanner;

import com.google.zxing.Result;

public interface DecodeCallback {
    void onDecoded(Result result);
}
