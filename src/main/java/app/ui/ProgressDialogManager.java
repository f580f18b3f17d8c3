/*
 * Keeps one app-wide spinner dialog. show builds a new dialog on the given activity and records
 * that activity, dismiss closes a showing dialog and clears the record, and getActivity reports
 * what is recorded. When CardUtils reports test mode, the dialog is shown in a way that keeps the
 * system bars hidden.
 */
package app.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.bankcard.CardUtils;

import ir.co.meldavo.pos.d300.R;

public class ProgressDialogManager {
    private ProgressDialog progressDialog;
    private Activity activity;
    private static ProgressDialogManager instance;

    private ProgressDialogManager() {
    }

    /**
     * Creates the only instance on the first call and returns the same object afterwards, so every
     * caller shares the dialog and activity fields.
     */
    public static ProgressDialogManager getInstance() {
        if (instance == null) {
            instance = new ProgressDialogManager();
        }
        return instance;
    }

    /**
     * Does nothing unless the last dialog is on screen, and only this path clears the activity, so
     * a dialog closed by the user leaves getActivity returning the old activity.
     */
    public void dismiss() {
        if (progressDialog != null && progressDialog.isShowing()) {
            activity = null;
            progressDialog.dismiss();
        }
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * Each call builds a fresh dialog, so only this call's message and flags apply. isCancelable
     * also decides whether the back key or a touch outside closes it.
     */
    public void show(Activity activity, String message, boolean isCancelable) {
        dismiss();
        this.activity = activity;
        progressDialog = new ProgressDialog(this.activity, R.style.ProgreesDialogStyle);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(message);
        final TextView msg = new TextView(this.activity);
        msg.setText(message);
        msg.setTextColor(this.activity.getResources().getColor(R.color.colorAccent));
        msg.setGravity(Gravity.CENTER_VERTICAL);
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        params.gravity = Gravity.CENTER;
        msg.setLayoutParams(params);
        progressDialog.setIndeterminate(isCancelable);
        progressDialog.setCanceledOnTouchOutside(isCancelable);
        progressDialog.setCancelable(isCancelable);
        progressDialog.setInverseBackgroundForced(true);

        Window window = progressDialog.getWindow();
        if (window != null && CardUtils.isTestMode()) {
            // Show without focus so the system bars stay hidden, then restore focus
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            progressDialog.show();
            // Sticky immersive mode hides both bars, and a swipe shows them only briefly.
            int flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                    | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

            window.getDecorView().setSystemUiVisibility(flags);
            // Focus is given back only after show, so the dialog can take input once the flags are
            // in place.
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        } else {
            progressDialog.show();
        }
    }
}
