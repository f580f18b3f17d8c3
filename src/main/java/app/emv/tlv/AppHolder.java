/*
 * Keeps one static Application reference for code that has no Context. getApplication returns it,
 * or null while it is unset.
 */
package app.emv.tlv;

import android.annotation.SuppressLint;
import android.app.Application;

/**
 * 用于获取Application上下文的工具
 */
public final class AppHolder {
    @SuppressLint("StaticFieldLeak")
    private static Application application;

    public static Application getApplication() {
        if (application != null) {
            return application;
        }
        return null;
    }
}
