package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.IntentFilter;
import android.location.LocationManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import app.prefs.AppPreferences;
import device.DeviceStandIns;
import device.MagCardReaderStandIn;
import ir.co.meldavo.pos.MainActivity;
import ir.co.meldavo.pos.view.cart.CartActivity;
import ir.co.meldavo.pos.view.launcher.LauncherActivity;
import ir.co.meldavo.pos.view.mainmenu.MainMenuActivity;
import server.BankSwitchStandIn;
import server.TmsStandIn;

/**
 * The app's start as the launcher makes it, on a terminal whose firmware has registered the device
 * stand-ins and whose switch and TMS settings point at the stand-ins on this machine. start()
 * follows MainActivity to the screen it opens, prints that screen and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    public final BankSwitchStandIn bankSwitch = new BankSwitchStandIn();
    public final TmsStandIn tms = new TmsStandIn();
    public final server.RestStandIn rest = new server.RestStandIn();

    @Before
    public void terminal() throws Exception {
        terminal(0);
    }

    /** The terminal of the given switch type (0 S2M, 1 SIPA), the job tests' start as well. */
    public void terminal(int switchType) throws Exception {
        newProcess();
        int switchPort = bankSwitch.start(0);
        int tmsPort = tms.start(0);
        int restPort = rest.start(0);
        // The switch's configuration names the TMS port the terminal is set to (PosChecks keeps
        // the account shares only when it does), and the terminal is the app's own model
        bankSwitch.setTmsPort(tmsPort);
        org.robolectric.shadows.ShadowBuild.setModel("D300");
        System.setProperty("pos.switch.ip", "127.0.0.1");
        System.setProperty("pos.switch.port", String.valueOf(switchPort));
        DeviceStandIns.register();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tehran"));
        Context context = RuntimeEnvironment.getApplication();
        Shadows.shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION",
                "android.permission.READ_PHONE_STATE", "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA");
        AppPreferences settings = AppPreferences.getInstance();
        settings.setSwitchType(switchType);
        settings.setIpAddress("127.0.0.1");
        settings.setIpPort(switchPort);
        settings.setConfigurationIpAddress("127.0.0.1");
        settings.setConfigurationIpPort(switchPort);
        settings.setTmsIpAddress("127.0.0.1");
        settings.setTmsIpPort(tmsPort);
        settings.setRestBaseUrl("http://127.0.0.1:" + restPort);
        settings.setTerminalId(BankSwitchStandIn.TERMINAL_ID);
        settings.setMerchantId(BankSwitchStandIn.MERCHANT_ID);
        settings.setStoryName("نام ثبت شده");
        settings.setStoryPhone("02100000000");
        settings.setPostalCode("1234567890");
    }

    /** A new process on the terminal: the app's singletons start empty, no earlier reader is left. */
    public static void newProcess() throws Exception {
        closeLeftoverReaders();
        for (Class<?> type : new Class<?>[]{AppPreferences.class, app.db.DatabaseHelper.class, alarm.AlarmScheduler.class,
                app.print.ReceiptPrinter.class, app.ui.ProgressDialogManager.class, cardreader.PosCardReaderManager.class}) {
            java.lang.reflect.Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        ir.co.meldavo.pos.model.Application.paymentManager = null; // no cash register listener yet
        ir.co.meldavo.pos.model.Application.mainThread = null;
    }

    /**
     * The terminal just behind the logon, whose key install needs the app's hidden general key:
     * this version's check done, the keys in, and the PIN pad holding the switch's keys.
     */
    public void behindTheLogon() throws Exception {
        AppPreferences.getInstance().setVersionWasChecked(true);
        AppPreferences.getInstance().setGkeyInserted(true);
        AppPreferences.getInstance().setPinMac(true);
        keysAsTheLogonLeavesThem(bankSwitch);
    }

    /**
     * The terminal just behind the logon: a logon at the switch, then the PIN pad holding the keys
     * the switch issued, as the logon's key install would put them (that install needs the app's
     * hidden general key).
     */
    public static void keysAsTheLogonLeavesThem(BankSwitchStandIn bankSwitch) throws Exception {
        BankSwitchStandIn.Terminal before = bankSwitch.getTerminal(BankSwitchStandIn.TERMINAL_ID);
        String oldKey = before == null ? null : before.getPinKey();  // an earlier logon's, which this one replaces
        new app.handshake.LogOnSession("127.0.0.1", bankSwitch.getPort(), new callback.TransactionCallback() {
            public void onGetData(app.bankcard.Transaction transaction) { }
            public void onGetError(Exception e, String message) { }
        });
        for (int i = 0; i < 100 && (bankSwitch.getTerminal(BankSwitchStandIn.TERMINAL_ID) == null
                || java.util.Objects.equals(oldKey, bankSwitch.getTerminal(BankSwitchStandIn.TERMINAL_ID).getPinKey())); i++) settle(100);
        String master = BankSwitchStandIn.DEFAULT_MASTER_KEY;
        javax.crypto.Cipher des3 = javax.crypto.Cipher.getInstance("DESede/ECB/NoPadding");
        des3.init(javax.crypto.Cipher.ENCRYPT_MODE, new javax.crypto.spec.SecretKeySpec(
                app.bankcard.FormatUtils.hexToBytes(master + master.substring(0, 16)), "DESede"));
        byte[] pinKey = des3.doFinal(app.bankcard.FormatUtils.hexToBytes(bankSwitch.getTerminal(BankSwitchStandIn.TERMINAL_ID).getPinKey()));
        app.device.PinPad pad = new app.device.PinPad();
        pad.updateMasterKey(master);
        pad.updatePinKey(app.bankcard.FormatUtils.bytesToHex(pinKey), null, null);
    }

    /** Reader threads of earlier tests' screens would otherwise take this test's swipes. */
    public static void closeLeftoverReaders() {
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread instanceof cardreader.CardReaderThread) ((cardreader.CardReaderThread) thread).close();
    }

    @After
    public void stop() throws Exception {
        // The home screen's reader thread would otherwise outlive this test and take the next swipe.
        java.lang.reflect.Field reader = CartActivity.class.getDeclaredField("cardReader");
        reader.setAccessible(true);
        if (reader.get(null) != null) ((cardreader.CardReader) reader.get(null)).stop();
        closeLeftoverReaders();
        bankSwitch.stop();
        tms.stop();
        rest.stop();
    }

    public static Activity follow(Activity from) throws Exception {
        Intent next = Shadows.shadowOf(from).getNextStartedActivity();
        assertNotNull(from.getClass().getSimpleName() + " opened nothing", next);
        return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                .setup().visible().get();
    }

    /** Lets the background exchanges answer and the main thread handle their results. */
    public static void settle(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 100) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
    }

    /** The card holder enters the PIN on the PIN pad the screen opened; the screen that follows. */
    public static Intent pinEntered(Activity screen, String pin) throws InterruptedException {
        device.HsmStandIn.pressKeys(pin);
        device.HsmStandIn.pressEnter();
        Intent next = await(() -> Shadows.shadowOf(screen).getNextStartedActivity());
        assertNotNull(screen.getClass().getSimpleName() + " opened nothing", next);
        return next;
    }

    /** The value once the other threads have made it (polled each 50 ms, main looper idled): up to 15 s. */
    public static <T> T await(Supplier<T> value) throws InterruptedException {
        return await(value, 0);
    }

    /** As await(value), the main looper's clock also moved on by tick ms at each poll (tick 0: not moved). */
    public static <T> T await(Supplier<T> value, long tick) throws InterruptedException {
        T got = value.get();
        for (int i = 0; i < 300 && got == null; i++) {
            Thread.sleep(50);
            if (tick > 0) ShadowLooper.idleMainLooper(tick, TimeUnit.MILLISECONDS); else ShadowLooper.idleMainLooper();
            got = value.get();
        }
        return got;
    }

    public static String visibleText(View v) {
        if (v.getVisibility() != View.VISIBLE) return "";
        StringBuilder text = new StringBuilder();
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) text.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) text.append(visibleText(((ViewGroup) v).getChildAt(i)));
        return text.toString();
    }

    /** The screen laid out as on the terminal's display (480 wide, 1600 high). */
    public static View layOut(Activity screen) {
        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 1600);
        return root;
    }

    public static String visibleText(Activity screen) {
        return visibleText(layOut(screen));
    }

    static Activity home() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        settle(500);
        Activity home = follow(main);
        settle(3000);
        return home;
    }

    @Test
    public void start() throws Exception {
        Activity screen = home();
        // The logon that a new version's first start runs stops at the app's hidden general key
        // (README, Start); the run goes on from where a successful logon hands over.
        java.lang.reflect.Method configuration = CartActivity.class.getDeclaredMethod("fetchConfiguration");
        configuration.setAccessible(true);
        configuration.invoke(screen);
        settle(3000);
        System.out.println("SCREEN " + screen.getClass().getName() + "\n" + visibleText(screen.getWindow().getDecorView()));
        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap shot = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertEquals(CartActivity.class, screen.getClass());
        assertEquals(true, visibleText(screen.getWindow().getDecorView()).contains("فروشگاه نمونه"));
        // The account shares the configuration brought stay, its TMS port being the terminal's
        assertEquals(2, sheba.AccountRepository.listForOwner(screen, 0).size());
    }

    @Test
    public void swipeAtHomeOpensTheMainMenu() throws Exception {
        // Begins just behind the logon, whose key install needs the app's hidden general key: the
        // terminal as the logon leaves it, with its keys in and this version's check done.
        AppPreferences.getInstance().setVersionWasChecked(true);
        AppPreferences.getInstance().setGkeyInserted(true);
        AppPreferences.getInstance().setPinMac(true);
        Activity home = home();
        MagCardReaderStandIn.swipe(BankSwitchStandIn.DEFAULT_CARD + "=2512101123456789012");
        Intent next = null;
        for (int i = 0; i < 50 && next == null; i++) {
            settle(100);
            next = Shadows.shadowOf(home).getNextStartedActivity();
        }
        assertNotNull("no screen opened after the swipe", next);
        assertEquals(MainMenuActivity.class.getName(), next.getComponent().getClassName());
        Activity menu = Robolectric.buildActivity(MainMenuActivity.class, next).setup().visible().get();
        GridView tiles = null;
        for (View v : menu.getWindow().getDecorView().getTouchables()) if (v.getParent() instanceof GridView) tiles = (GridView) v.getParent();
        assertNotNull(tiles);
        assertEquals(5, tiles.getAdapter().getCount());
    }

    @Test
    public void appsButtonListsLaunchableAppsAndStartsTheOneTapped() throws Exception {
        ActivityInfo other = new ActivityInfo();
        other.packageName = "org.example.notes";
        other.name = "org.example.notes.NotesActivity";
        ComponentName notes = new ComponentName(other.packageName, other.name);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateActivity(other);
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(notes, launcher);
        Activity home = home();
        home.findViewById(ir.co.meldavo.pos.d300.R.id.b_apps).performClick();
        Activity apps = follow(home);
        assertEquals(LauncherActivity.class, apps.getClass());
        RecyclerView grid = apps.findViewById(ir.co.meldavo.pos.d300.R.id.rv_apps);
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 800);
        View tapped = null;
        for (int i = 0; i < grid.getChildCount(); i++)
            if (visibleText(grid.getChildAt(i)).contains("NotesActivity") || grid.getAdapter().getItemCount() == 1) tapped = grid.getChildAt(i);
        assertNotNull("the other app is not listed", tapped);
        tapped.performClick();
        assertEquals(notes, Shadows.shadowOf(apps).getNextStartedActivity().getComponent());
    }

    @Test
    public void alarmsTheStartSchedulesFireAndReportToTheTms() throws Exception {
        home();
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        int fired = 0;
        for (ShadowAlarmManager.ScheduledAlarm alarm : Shadows.shadowOf(alarms).getScheduledAlarms()) {
            Intent sent = Shadows.shadowOf(alarm.operation).getSavedIntent();
            BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(sent.getComponent().getClassName()).getDeclaredConstructor().newInstance();
            receiver.onReceive(RuntimeEnvironment.getApplication(), sent);
            fired++;
        }
        assertEquals(true, fired >= 2);
        for (int i = 0; i < 50 && tms.getLastRequest() == null; i++) settle(100);
        assertNotNull("no status report reached the TMS", tms.getLastRequest());
    }
}
