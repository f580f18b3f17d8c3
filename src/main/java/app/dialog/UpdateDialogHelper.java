/*
 * Shows an app update prompt and, once the user accepts, downloads the new package and hands it to
 * the installer. showUpdateDialog builds the prompt and stores the cancelable flag. The positive
 * button's handler is attached on show, and it calls onUpdateClicked, which starts startDownload
 * only for an approved https URL. startDownload checks storage permission, shows a progress dialog
 * and runs a FileDownloadTask whose listener updates progress, installs the file on completion and
 * reports errors.
 */
package app.dialog;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ProgressBar;

import java.net.URI;
import java.net.URISyntaxException;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import network.NetworkUtils;

import ir.co.meldavo.pos.d300.R;
import dialog.DialogFactory;

import net.zendezo.DownloadListener;
import net.zendezo.FileDownloadTask;
import config.AmountLimits;
import app.util.AppUtils;

public class UpdateDialogHelper {
    private final Context context;
    private final String downloadUrl;
    /**
     * Kept so the download callbacks and the error dialog can close the prompt later.
     */
    private AlertDialog updateDialog;
    /**
     * Holds whichever error or no-connection dialog is current; the click listeners read this
     * field, so it is assigned before show.
     */
    private Dialog downloadDialog;
    /**
     * Set by showUpdateDialog and read by the download listener's onComplete; when true, the
     * prompt cannot be cancelled.
     */
    private boolean cancelable;
    /**
     * Created fresh on each startDownload call and dismissed in onComplete.
     */
    AlertDialog progressDialog;

    public UpdateDialogHelper(Context context, String downloadUrl) {
        this.context = context;
        this.downloadUrl = downloadUrl;
    }

    /**
     * اگر دکمه بروزرسانی کلیک شود.
     *
     * @param cancelable آیا بروزرسانی اجباری است یا خیر
     * @param dialog     دیالوگی که روی آن کلیک انجام شده
     * @param v          ویوی دکمه
     */
    private void onUpdateClicked(boolean cancelable, DialogInterface dialog, View v) {
        // The download starts only for an https URL whose host matches the fixed update host;
        // otherwise the click does nothing beyond the dismiss below.
        if (isUpdateHostUrl(downloadUrl)) {
            startDownload();
        }
        // A cancellable prompt closes here, while a non-cancellable one stays open during the
        // download and is closed in onComplete.
        if (!cancelable) dialog.dismiss();
    }

    /**
     * Returns false for null, a malformed URI, a non-https scheme or any other host; scheme and
     * host are compared ignoring case.
     */
    private static boolean isUpdateHostUrl(String url) {
        if (url == null) return false;
        try {
            URI uri = new URI(url);
            return "https".equalsIgnoreCase(uri.getScheme())
                    && "mobileapp.updates.example".equalsIgnoreCase(uri.getHost());
        } catch (URISyntaxException e) {
            return false;
        }
    }

    /**
     * تنظیم دکمه مثبت.
     * این متد سبب می‌شود دکمه مثبت برای بسته شدن خودکار غیرفعال شود.
     *
     * @param cancelable آیا بروزرسانی اجباری است یا خیر
     * @param dialog     دیالوگی که دکمه مورد نظر روی آن است.
     */
    private void setupPositiveButton(boolean cancelable, DialogInterface dialog) {
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(v -> onUpdateClicked(cancelable, dialog, v));
    }

    public boolean isUpdateDialogShowing() {
        // This is false before the first showUpdateDialog call.
        return updateDialog != null && updateDialog.isShowing();
    }

    /**
     * نمایش دیالوگ بروزرسانی.
     *
     * @param cancelable آیا بروزرسانی اجباری است یا خیر.
     */
    public void showUpdateDialog(boolean cancelable) {
        this.cancelable = cancelable;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(context.getString(R.string.update));
        builder.setMessage(context.getString(R.string.update_app_message));
        // A true cancelable blocks back and outside-touch dismissal and also leaves out the cancel
        // button below.
        builder.setCancelable(!cancelable);
        // The real click handler is attached after showing, in setupPositiveButton.
        builder.setPositiveButton(context.getString(R.string.update), null);

        if (!cancelable)
            builder.setNegativeButton(context.getString(R.string.cancel1),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

        updateDialog = builder.create();
        // getButton returns the button only once the dialog is shown, so the handler is attached
        // in the show listener.
        updateDialog.setOnShowListener(dialog -> setupPositiveButton(cancelable, dialog));
        updateDialog.show();
    }

    /**
     * شروع فرایند دریافت آخرین نسخه.
     */
    void startDownload() {
        // Without write permission it asks for it through the context, which must be an Activity,
        // and returns without downloading.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1001);
            return;
        }
        // onUpdateClicked never gets here with a null URL, but startDownload is package-visible;
        // the confirm button of this error closes both dialogs.
        if (downloadUrl == null) {
            downloadDialog = DialogFactory.createConfirmTextDialog((Activity) context, context.getString(R.string.problem_in_download_app), -1, context.getString(R.string.confirm),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            downloadDialog.dismiss();
                            updateDialog.dismiss();
                        }
                    }, true);
            downloadDialog.show();
            return;
        }
        if (!NetworkUtils.isConnected(context)) {
            downloadDialog = DialogFactory.createMessageWithIconDialog((Activity) context, context.getString(R.string.not_connected_message), R.drawable.ic_no_internet_connection);
            downloadDialog.show();
            return;
        }
        // This is a determinate bar on a 0 to 100 scale, and onProgress values are set on it
        // directly.
        final ProgressBar progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setIndeterminate(false);
        progressBar.setMax(100);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.downloading_update));
        builder.setMessage(context.getString(R.string.wait_until_download));
        builder.setView(progressBar);
        // The progress dialog is not cancellable, so it closes only from onComplete or onError.
        builder.setCancelable(false);
        progressDialog = builder.create();
        progressDialog.show();

        // The file is saved to AmountLimits.downloadDir as App.apk, and onComplete installs from
        // that same path, so the two names must change together.
        new FileDownloadTask(downloadUrl, AmountLimits.downloadDir, "App.apk", new DownloadListener() {
            @Override
            public void onProgress(int progress) {
                // Progress is applied through runOnUiThread, and a context that is not an Activity
                // gets no updates.
                if (context instanceof Activity) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setProgress(progress);
                        }
                    });
                }
            }

            @Override
            public void onComplete() {
                // Closes the non-cancellable prompt that onUpdateClicked left open.
                if (cancelable) updateDialog.dismiss();
                progressDialog.dismiss();
                AppUtils.installApk((Activity) context, AmountLimits.downloadDir + "/App.apk");
            }

            @Override
            public void onError(Exception e) {
                // As with progress, the error dialog is posted to the UI thread and only for an
                // Activity context.
                if (context instanceof Activity) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                            downloadDialog = DialogFactory.createConfirmTextDialog((Activity) context, context.getString(R.string.problem_in_download_app), -1, context.getString(R.string.confirm),
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            downloadDialog.dismiss();
                                        }
                                    }, true);
                            downloadDialog.show();
                        }
                    });
                }
            }
        }).execute();
    }
}
