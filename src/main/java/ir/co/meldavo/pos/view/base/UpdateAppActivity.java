/*
 * Screen that offers an app update and either downloads the APK or installs one already
 * downloaded. onCreate reads UPDATE_TYPE, UPDATE_IS_FORCED and DOWNLOAD_LINK from the Intent. Once
 * write-storage permission is held, the update button downloads App.apk into
 * AmountLimits.downloadDir with live progress, records the TMS_APP_VERSION extra, launches the
 * installer and closes. A forced update hides the cancel button; otherwise cancel shows a note and
 * then calls Navigator. As a ResultListener, it also takes a server response that can replace the
 * download URL or close the screen on failure.
 */
package ir.co.meldavo.pos.view.base;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.daimajia.numberprogressbar.NumberProgressBar;

import app.bankcard.ServerResponse;
import dialog.DialogFactory;
import app.prefs.AppPreferences;
import app.ui.ProgressDialogManager;
import app.util.AppUtils;

import navigation.Navigator;
import network.NetworkUtils;

import transaction.ResultListener;

import ir.co.meldavo.pos.d300.R;

import net.zendezo.DownloadListener;
import net.zendezo.FileDownloadTask;

import config.AmountLimits;

import logging.Logger;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class UpdateAppActivity extends AMainActivity implements ResultListener {

    /**
     * The most recent dialog. It is shared by the click handlers, so each confirm callback can
     * dismiss the dialog that its handler created.
     */
    Dialog dialog;
    /**
     * Hides the cancel button when true. The toolbar back icon still finishes the activity.
     */
    private boolean forced;
    /**
     * Either UPDATE_TYPE_WITH_DOWNLOAD or UPDATE_TYPE_WITHOUT_DOWNLOAD, read once in onCreate.
     */
    int updateType;
    private Button updateButton;
    private Button cancelButton;
    /**
     * Version taken from the TMS_APP_VERSION extra, read only when a download completes.
     */
    int tmsVersion;
    /**
     * Starts as the fixed default. The DOWNLOAD_LINK extra may replace it, and later a successful
     * server response may replace it again.
     */
    String downloadUrl;

    /**
     * Sets the update icon on the toolbar and makes its back icon finish the activity. It needs
     * mToolbar to be assigned first, which is why onCreate calls it last.
     */
    private void initToolbar() {
        ImageView ivBack = findViewById(R.id.toolbar_iv_back);
        setToolbarIcon(mToolbar, R.drawable.ic_m_update);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }


    @Override
    public void onError(Exception e, String errorMessage) {
        // Any failed request dismisses the progress dialog and shows an error whose button closes
        // the screen.
        ProgressDialogManager.getInstance().dismiss();
        DialogFactory.createIconConfirmDialog(UpdateAppActivity.this, getString(R.string.app_update_error), -1, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        }, false);
    }

    @Override
    public void onResponse(ServerResponse serverResponse) {
        ProgressDialogManager.getInstance().dismiss();
        // Only result code 00, compared ignoring case, counts as success. The new URL is only
        // stored, and no download starts until the user taps update.
        if (serverResponse.getResultCode().equalsIgnoreCase("00")) {
            downloadUrl = serverResponse.getDownloadUrl();
        } else {
            DialogFactory.createIconConfirmDialog(UpdateAppActivity.this, getString(R.string.app_update_error), -1, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            }, false);
        }
    }

    @Override
    public void initBackButton(Toolbar toolbar) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_app);

        mToolbar = findViewById(R.id.toolbar);
        this.updateButton = findViewById(R.id.b_update_do);
        this.cancelButton = findViewById(R.id.b_update_cancel);
        // Missing extras default to a download-type update that is not forced.
        this.updateType = getIntent().getIntExtra("UPDATE_TYPE", TypeFaceActivity.UPDATE_TYPE_WITH_DOWNLOAD);
        this.forced = getIntent().getBooleanExtra("UPDATE_IS_FORCED", false);

        downloadUrl = "https://mobileapp.example/updatemanager/sun.apk";
        // the starters pass the link the TMS gave (AppPreferences download link) as DOWNLOAD_LINK
        if (getIntent().hasExtra("DOWNLOAD_LINK")) downloadUrl = getIntent().getStringExtra("DOWNLOAD_LINK");

        if (forced) {
            cancelButton.setVisibility(View.GONE);
        }

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping cancel shows a note with a confirm button. That button dismisses the
                // note and calls Navigator.open with a null argument.
                dialog = DialogFactory.createConfirmTextDialog(UpdateAppActivity.this, getString(R.string.update_from_shop_setting_is_possible), -1, getString(R.string.confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        Navigator.open(UpdateAppActivity.this,null);
                    }
                }, true);
                dialog.show();
            }
        });

        NumberProgressBar progressBar = findViewById(R.id.pb_update);
        final TextView progressState = findViewById(R.id.tv_progress_state);

        // An install-only update has no progress to show, so the bar is hidden and the label asks
        // the user to install.
        if (updateType == TypeFaceActivity.UPDATE_TYPE_WITHOUT_DOWNLOAD) {
            progressBar.setVisibility(View.GONE);
            progressState.setText(R.string.app_is_downloaded_please_install);
        }


        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without storage permission, the request is made with code 1001 and this handler
                // stops. onRequestPermissionsResult replays the click once permission is granted.
                if (ContextCompat.checkSelfPermission(UpdateAppActivity.this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                        PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(UpdateAppActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1001);
                } else {
                    if (updateType == TypeFaceActivity.UPDATE_TYPE_WITH_DOWNLOAD) {
                        // downloadUrl is null only if DOWNLOAD_LINK held null or a response stored
                        // a null URL. The user is then told, and confirming closes the screen.
                        if (downloadUrl == null) {
                            dialog = DialogFactory.createConfirmTextDialog(UpdateAppActivity.this, getString(R.string.problem_in_download_app), -1, getString(R.string.confirm), new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialog.dismiss();
                                    finish();
                                }
                            }, true);
                            dialog.show();
                            return;
                        }

                        // With no network, no download is tried and the screen stays open, so the
                        // user can tap update again later.
                        if (!NetworkUtils.isConnected(UpdateAppActivity.this)) {
                            dialog = DialogFactory.createMessageWithIconDialog(UpdateAppActivity.this, getString(R.string.not_connected_message), R.drawable.ic_no_internet_connection);
                            dialog.show();
                            return;
                        }

                        // Downloads into a file named App.apk. The install-only branch below
                        // expects a file at that same path.
                        new FileDownloadTask(downloadUrl, AmountLimits.downloadDir, "App.apk", new DownloadListener() {

                            @Override
                            public void onProgress(final int progress) {
                                // runOnUiThread keeps the view updates on the main thread,
                                // whichever thread the task reports from. Progress shows both as
                                // the bar value and as a formatted label.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar.setProgress(progress);
                                        progressState.setText(getString(R.string.downloaded_app_progress, progress));
                                    }
                                });
                            }

                            @Override
                            public void onComplete() {

                                // Defaults to 1 if the starter sent no TMS_APP_VERSION. The stored
                                // value records which version the downloaded file holds.
                                tmsVersion = getIntent().getIntExtra("TMS_APP_VERSION", 1);
                                Logger.debug("", "tms version is : " + tmsVersion);
                                AppPreferences.getInstance().setDownloadedAppVersion(tmsVersion);

                                // The installer is launched and the screen closed in the same
                                // step, so nothing here waits for the installation to finish.
                                AppUtils.installApk(UpdateAppActivity.this, AmountLimits.downloadDir + "/App.apk");
                                finish();
                            }

                            @Override
                            public void onError(Exception e) {
                                // A failed download leaves the activity open, and dismissing the
                                // error lets the user tap update again.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialog = DialogFactory.createConfirmTextDialog(UpdateAppActivity.this, getString(R.string.problem_in_download_app), -1, getString(R.string.confirm), new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                dialog.dismiss();
                                            }
                                        }, true);
                                        dialog.show();
                                    }
                                });
                            }
                        }).execute();

                    } else {
                        // Installs the App.apk already in the download directory, the same path
                        // that the download branch writes to.
                        AppUtils.installApk(UpdateAppActivity.this, AmountLimits.downloadDir + "/App.apk");
                        finish();
                    }
                }
            }
        });
        initToolbar();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a grant for request code 1001 retries. callOnClick runs the update handler again,
        // and this time the permission check passes. A denial leaves the screen as it is.
        if (requestCode == 1001 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            updateButton.callOnClick();
        }
    }
}
