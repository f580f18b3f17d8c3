/*
 * Starts a LogOnSession with the stored IP and port on the AsyncTask thread and hands
 * LogonKeyCallback this task, through which it reaches the activity.
 */
package ir.co.meldavo.pos.view.cart;

import android.os.AsyncTask;

import app.handshake.LogOnSession;

import app.prefs.AppPreferences;

class LogonKeyTask extends AsyncTask<Void, Void, Void> {

    final CartActivity cartActivity;

    LogonKeyTask(CartActivity activity) {
        this.cartActivity = activity;
    }

    @Override
    protected Void doInBackground(final Void... params) {
        new LogOnSession(AppPreferences.getInstance().getIpAddress(-1), AppPreferences.getInstance().getIpPort(-1), new LogonKeyCallback(this));
        return null;
    }
}
