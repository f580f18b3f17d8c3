/*
 * Stand-in for com.budiyev.android:code-scanner's ScanMode (not served by any registry here):
 * SINGLE stops the preview after the first decoded code, CONTINUOUS keeps decoding, PREVIEW only
 * shows the camera.
 */
package com.budiyev.android.codescanner;

public enum ScanMode {
    SINGLE,
    CONTINUOUS,
    PREVIEW
}
