package ir.co.meldavo.pos.view.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import app.prefs.AppPreferences;
import app.util.AppUtils;
import config.AmountLimits;
import ir.co.meldavo.pos.controller.receiver.SendStatusReceiver;
import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.view.setting.ShopSettingActivity;
import server.TmsStandIn;
import start.StartApp;

/**
 * The app update from the TMS: the stand-in offers a newer version, the status alarm learns it and
 * stores the download link and window, the shop settings' update item opens UpdateAppActivity, whose
 * update button downloads App.apk from the stand-in into the download folder and starts the installer.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class UpdateJobTest {
    private final StartApp terminal = new StartApp();
    private final TmsStandIn tms = terminal.tms;

    @Before
    public void terminal() throws Exception {
        // The app's folder is fixed when the process first needs it; a run's later tests get other
        // storage roots, so the storage root is put back where that folder lives.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(
                java.nio.file.Paths.get(AmountLimits.appDirectory).getParent());
        terminal.terminal();
    }

    @After
    public void stop() throws Exception {
        terminal.stop();
    }

    private static void settleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        StartApp.await(() -> done.getAsBoolean() ? true : null);
    }

    @Test
    public void offeredApkIsDownloadedAndHandedToTheInstaller() throws Exception {
        byte[] apk = new byte[50000];
        new Random(7).nextBytes(apk);
        Path offered = Files.createTempFile("offered", ".apk");
        Files.write(offered, apk);
        tms.setApk(offered);
        int newer = AppUtils.getVersionNumber() + 1;
        tms.setVersion(newer);

        // The status alarm: STATUS tells the new version, UPDATE gives the link and window.
        new SendStatusReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent());
        settleUntil(() -> AppPreferences.getInstance().getAppDownloadEndTime() != -1);
        assertEquals(tms.getDownloadUrl(), AppPreferences.getInstance().getAppDownloadLink());
        assertEquals(newer, AppPreferences.getInstance().getTmsAppVersion());

        // The shop settings' update item opens the update screen from what was stored.
        ShopSettingActivity settings = Robolectric.buildActivity(ShopSettingActivity.class).get();
        settings.checkAppUpdateAvailability(RuntimeEnvironment.getApplication());
        Intent open = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("the update screen was not opened", open);
        assertEquals(UpdateAppActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(6001, open.getIntExtra("UPDATE_TYPE", 0));

        UpdateAppActivity update = Robolectric.buildActivity(UpdateAppActivity.class, open).setup().visible().get();
        update.findViewById(R.id.b_update_do).performClick();
        settleUntil(() -> Shadows.shadowOf(update).peekNextStartedActivity() != null);

        File saved = new File(AmountLimits.downloadDir, "App.apk");
        assertEquals(1, tms.getDownloads());
        assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
        assertEquals(newer, AppPreferences.getInstance().getDownloadedAppVersion());
        Intent install = Shadows.shadowOf(update).getNextStartedActivity();
        assertNotNull("the installer was not started", install);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        Uri uri = install.getData();
        assertEquals("content", uri.getScheme());
        assertEquals("ir.co.meldavo.pos.provider", uri.getAuthority());
        assertEquals(true, uri.getPath().endsWith("/App.apk"));
        assertEquals(true, (install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void apkTheTmsCannotServeIsNeitherSavedNorInstalled() throws Exception {
        File saved = new File(AmountLimits.downloadDir, "App.apk");
        saved.delete();
        // The update screen as the shop settings open it, on a link where the TMS has no APK (404)
        Intent open = new Intent(RuntimeEnvironment.getApplication(), UpdateAppActivity.class)
                .putExtra("UPDATE_TYPE", 6001).putExtra("DOWNLOAD_LINK", tms.getDownloadUrl())
                .putExtra("TMS_APP_VERSION", AppUtils.getVersionNumber() + 1);
        UpdateAppActivity update = Robolectric.buildActivity(UpdateAppActivity.class, open).setup().visible().get();
        update.findViewById(R.id.b_update_do).performClick();
        settleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertFalse("the error page was saved as App.apk", saved.exists());
        assertNull("the installer was started", Shadows.shadowOf(update).getNextStartedActivity());
        assertNotNull("no error dialog", ShadowDialog.getLatestDialog());
        String shown = StartApp.visibleText(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(shown, shown.contains(update.getString(R.string.problem_in_download_app)));
    }
}
