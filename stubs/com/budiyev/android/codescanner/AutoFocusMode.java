/*
 * Stand-in for com.budiyev.android:code-scanner's AutoFocusMode (not served by any registry here).
 */
package com.budiyev.android.codescanner;

public enum AutoFocusMode {
    SAFE,
    CONTINUOUS
}
