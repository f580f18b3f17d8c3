/*
 * Checks screens as Navigator opens them from a plain caller activity: the intent Navigator
 * started is checked for its target and then used to build that screen. Each test gets a terminal
 * set up first, with device classes registered, the time zone set, permissions granted and
 * terminal and merchant ids stored. The idle timeout is tested by moving the main looper's clock
 * forward, not by waiting, and probing one second either side of the deadline.
 */
package navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import androidx.appcompat.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.time.Duration;
import java.util.TimeZone;

import app.prefs.AppPreferences;
import device.DeviceStandIns;
import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.view.base.BaseActivity;
import ir.co.meldavo.pos.view.base.TypeFaceActivity;
import ir.co.meldavo.pos.view.cart.CartActivity;
import ir.co.meldavo.pos.view.mande.MandeActivity;
import ir.co.meldavo.pos.view.setting.ServicesManagementActivity;

/**
 * Screens as the Navigator opens them on a terminal with its device stand-ins: the balance screen
 * (an AMainTimeoutActivity) with the swiped card's track 2, and the services management screen
 * (an ASettingActivity). Each shows its toolbar, leaves by the toolbar's back button, and goes home
 * (CartActivity, CLEAR_TOP) after BaseActivity.TOUCH_TIMEOUT (30 s) without a touch.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigatorTest {
    private static final Duration TOUCH_TIMEOUT = Duration.ofSeconds(30);
    /**
     * Steps one second either side of the timeout.
     */
    private static final Duration SECOND = Duration.ofSeconds(1);
    private static final String TRACK2 = "6037991234567890=2512101123456789012";

    /**
     * A bare activity whose started intents record what Navigator opened; it is built fresh before
     * each test.
     */
    private Activity caller;

    @Before
    public void terminal() {
        DeviceStandIns.register();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tehran"));
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.READ_PHONE_STATE", "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE");
        AppPreferences.getInstance().setTerminalId("12345678");
        AppPreferences.getInstance().setMerchantId("123456789012345");
        caller = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Follows the intent the Navigator sent from the caller to the screen it names. */
    private <T extends BaseActivity> T open(Class<T> screen) {
        // getNextStartedActivity takes the intent off the queue, so each call sees the next start
        // not yet read.
        Intent intent = Shadows.shadowOf(caller).getNextStartedActivity();
        assertNotNull("the Navigator opened nothing", intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().visible().get();
    }

    private MandeActivity balance() {
        Bundle bundle = new Bundle();
        bundle.putString(TypeFaceActivity.KEY_TRACK2, TRACK2);
        Navigator.startBalance(caller, bundle);
        return open(MandeActivity.class);
    }

    private ServicesManagementActivity settingScreen() {
        // Opened with no bundle, unlike the balance screen.
        Navigator.openServicesManagementActivity(caller, null);
        return open(ServicesManagementActivity.class);
    }

    private static void idle(Duration time) {
        // Advances Robolectric's clock on the main looper and runs every task that falls due in
        // that time.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /** The screen goes home once at the timeout, and not a second earlier. */
    private static void goesHomeAfterTimeout(BaseActivity screen) {
        // At 29 s nothing has started and the screen is still open.
        idle(TOUCH_TIMEOUT.minus(SECOND));
        assertNull("went home before the timeout", Shadows.shadowOf(screen).getNextStartedActivity());
        assertFalse(screen.isFinishing());
        idle(SECOND);
        Intent home = Shadows.shadowOf(screen).getNextStartedActivity();
        assertNotNull("did not go home after the timeout", home);
        assertEquals(CartActivity.class.getName(), home.getComponent().getClassName());
        // The home intent must carry CLEAR_TOP, and the screen must finish too.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
        // A further 30 s with no start shows the timer does not fire again after going home.
        idle(TOUCH_TIMEOUT);
        assertNull("went home twice", Shadows.shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void balanceScreenOpensWithTrack2AndToolbar() {
        MandeActivity screen = balance();
        assertEquals(TRACK2, screen.getIntent().getStringExtra(TypeFaceActivity.KEY_TRACK2));
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        assertNotNull(toolbar);
        // getmToolbar must return the very view in the layout, not a copy.
        assertSame(toolbar, screen.getmToolbar());
        assertNotNull(screen.getSupportActionBar());
        assertEquals(screen.getString(R.string.main_menu_mande), toolbar.getTitle().toString());
    }

    @Test
    public void toolbarBackButtonClosesTheScreen() {
        MandeActivity balance = balance();
        // performClick returns true only when a click listener ran.
        assertTrue(balance.findViewById(R.id.toolbar_iv_back).performClick());
        assertTrue(balance.isFinishing());
        ServicesManagementActivity setting = settingScreen();
        assertTrue(setting.findViewById(R.id.toolbar_iv_back).performClick());
        assertTrue(setting.isFinishing());
    }

    @Test
    public void untouchedBalanceScreenGoesHome() {
        goesHomeAfterTimeout(balance());
    }

    @Test
    public void aTouchRestartsTheIdleTimer() {
        MandeActivity screen = balance();
        idle(TOUCH_TIMEOUT.minus(SECOND));
        // The touch comes at 29 s; goesHomeAfterTimeout then sees nothing at 58 s, which proves
        // the first deadline at 30 s was dropped, and going home at 59 s is 30 s after the touch.
        screen.onUserInteraction();
        goesHomeAfterTimeout(screen);
    }

    @Test
    public void untouchedSettingScreenGoesHome() {
        ServicesManagementActivity screen = settingScreen();
        assertEquals(screen.getString(R.string.services_management), screen.getmToolbar().getTitle().toString());
        goesHomeAfterTimeout(screen);
    }
}
