/*
 * Application subclass that exposes process-wide static state: the request handler, merchant and
 * terminal ids, token, user name, the payment and web-socket servers, and a static context
 * accessor. refreshWebSocketService starts or stops WPSocketService according to the web-pay
 * preference, and remembers the last start Intent in a static field. onCreate installs the default
 * Calligraphy font configuration for text views.
 */
package ir.co.meldavo.pos.model;

import android.content.Context;
import android.content.Intent;

import androidx.appcompat.widget.AppCompatTextView;

import app.prefs.AppPreferences;

import ir.co.meldavo.pos.controller.services.web_socket.WPSocketService;
import ir.co.meldavo.pos.d300.R;

import app.server.PosWebSocketServer;

import pos.server.PosRequestHandler;

import pos.server.PosSocketServer;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class Application extends android.app.Application {

    /**
     * Set in the constructor, which the platform runs before any Application callback.
     * getAppContext dereferences it and throws NullPointerException if no instance has been
     * constructed.
     */
    private static Application instance;
    public boolean initialized = false;
    public static PosRequestHandler apiClient;
    public static String merchantId;
    public static String terminalId;
    public static String token;
    public static String userName;
    public static PosSocketServer paymentManager;
    public static PosWebSocketServer socketClient;
    public static Thread mainThread;

    /**
     * Written only through setServiceRunning; refreshWebSocketService does not update it.
     */
    private static boolean serviceRunning;

    public Application() {
        instance = this;
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    public static boolean isServiceRunning() {
        return serviceRunning;
    }

    /**
     * Last Intent used to start WPSocketService, kept so the next refresh can stop it. It is null
     * until the first start and is never cleared after a stop.
     */
    private static Intent serviceIntent;

    public static void setServiceRunning(boolean serviceRunning) {
        Application.serviceRunning = serviceRunning;
    }

    /**
     * Set while an app-to-app purchase screen is running.
     */
    private static boolean inAppMode;

    public static void setInAppMode(boolean inAppMode) {
        Application.inAppMode = inAppMode;
    }

    public static void refreshWebSocketService() {
        // When web pay is enabled, any earlier start is stopped before a new one is issued. When
        // it is disabled, the stop repeats on every call, and stopping a service that is not
        // running has no effect.
        if (AppPreferences.getInstance().isWebPayEnabled()) {
            if (serviceIntent != null) {
                getAppContext().stopService(serviceIntent);
            }
            serviceIntent = new Intent(getAppContext(), WPSocketService.class);
            // From Android O a start from the background must use startForegroundService;
            // WPSocketService.onStartCommand then calls startForeground as required.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                getAppContext().startForegroundService(serviceIntent);
            } else {
                getAppContext().startService(serviceIntent);
            }
        } else {
            if (serviceIntent != null) {
                getAppContext().stopService(serviceIntent);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath(getString(R.string.app_font))
                .addCustomStyle(AppCompatTextView.class, android.R.attr.textViewStyle)
                .setFontAttrId(R.attr.fontPath)
                .build()
        );
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }
}
