/*
 * Root of every screen. Holds the toolbar with its back button (toolbar_iv_back) and the
 * reverse icon, sets the toolbar title and icon, hides the keyboard, and runs the idle timer:
 * while timeoutEnabled is set, resetTimeout arms a timer that returns to the home screen when
 * the user has not touched the screen for the given time. A touch restarts an armed timer,
 * removeTimeout disarms it, and it is held while the screen is in the background. Screens with
 * their own timer override resetTimeout and removeTimeout.
 */
package ir.co.meldavo.pos.view.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import ir.co.meldavo.pos.d300.R;

import navigation.Navigator;

public class BaseActivity extends AppCompatActivity {
    protected static final long TOUCH_TIMEOUT = 30000L;

    protected Toolbar mToolbar;
    protected ImageView mBackButton;
    protected ImageView mReverseIcon;
    protected boolean timeoutEnabled = false;

    private final Handler timeoutHandler = new Handler(Looper.getMainLooper());
    private final Runnable timeoutRunnable = () -> Navigator.goHome(this);
    private boolean timeoutArmed = false;
    private long timeoutDelay = TOUCH_TIMEOUT;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (timeoutEnabled) {
            resetTimeout();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (timeoutArmed) {
            timeoutHandler.removeCallbacks(timeoutRunnable);
            timeoutHandler.postDelayed(timeoutRunnable, timeoutDelay);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        timeoutHandler.removeCallbacks(timeoutRunnable);
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        if (timeoutArmed) {
            resetTimeout(timeoutDelay);
        }
    }

    public void resetTimeout() {
        resetTimeout(TOUCH_TIMEOUT);
    }

    public void resetTimeout(long timeout) {
        timeoutHandler.removeCallbacks(timeoutRunnable);
        if (timeoutEnabled) {
            timeoutArmed = true;
            timeoutDelay = timeout;
            timeoutHandler.postDelayed(timeoutRunnable, timeout);
        }
    }

    public void removeTimeout() {
        timeoutArmed = false;
        timeoutHandler.removeCallbacks(timeoutRunnable);
    }

    protected void initBackButton(Toolbar toolbar) {
        mBackButton = toolbar.findViewById(R.id.toolbar_iv_back);
        mBackButton.setOnClickListener(v -> onBackPressed());
    }

    public void setToolBarTitle(String title) {
        setTitle(title);
        mToolbar.setTitle(title);
    }

    public void setToolbarIcon(Toolbar toolbar, int iconRes) {
        toolbar.setLogo(iconRes);
    }

    public void hiddenToolbar() {
        mToolbar.setVisibility(View.GONE);
    }

    public Toolbar getmToolbar() {
        return mToolbar;
    }

    public Activity getActivity() {
        return this;
    }

    protected void hideKeyBoard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
