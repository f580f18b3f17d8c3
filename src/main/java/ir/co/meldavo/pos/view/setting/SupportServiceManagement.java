/*
 * Lets the operator pick a shop type and turn the in-app web pay, nano web server and pc2pos
 * services on or off, with a port and timeout for pc2pos. onCreate inflates the layout, and initUi
 * loads every control from AppPreferences. The switch listeners only update the boolean fields,
 * and nothing is written back until OnConfirm runs. OnConfirm saves the flags, checks and stores
 * the pc2pos timeout and port, and on a port change stops the payment manager before closing the
 * screen.
 */
package ir.co.meldavo.pos.view.setting;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import app.billing.ProductCatalog;
import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.model.Application;
import ir.co.meldavo.pos.view.base.ASettingActivity;
import network.NetworkUtils;
import app.prefs.AppPreferences;
import app.snackbar.SnackbarFactory;

import java.util.ArrayList;
import java.util.List;

public class SupportServiceManagement extends ASettingActivity {

    private Spinner typeSpinner;
    /**
     * Title of the shop type last picked in the spinner. It stays null until the listener fires,
     * and in that case OnConfirm leaves the stored guild unchanged.
     */
    private String selectedType;
    private SwitchCompat inAppWebPaySwitch;
    private SwitchCompat nanoWebServerSwitch;
    private SwitchCompat pc2posSwitch;
    /**
     * Pending switch states, copied from preferences in initUi and changed only by the switch
     * listeners. They are saved only by OnConfirm, so leaving with back discards them.
     */
    private boolean inAppWebPayEnabled;
    private boolean nanoWebServerEnabled;
    private boolean pc2posEnabled;

    private RelativeLayout portBox;
    private RelativeLayout timeoutBox;
    private EditText portEditText;
    private EditText timeoutEditText;

    private void initToolbar() {

        setToolbarIcon(mToolbar, R.drawable.ic_settings_white_48dp);
        setToolBarTitle(getString(R.string.services_management));
        initBackButton(mToolbar);
    }

    @SuppressLint("SetTextI18n")
    private void initUi() {
        typeSpinner = (Spinner) findViewById(R.id.type_spinner);
        mToolbar = (Toolbar) this.findViewById(R.id.toolbar);
        inAppWebPaySwitch = (SwitchCompat) findViewById(R.id.inAppWebPaySwitch);
        nanoWebServerSwitch = (SwitchCompat) findViewById(R.id.nanoWebServerSwitch);
        pc2posSwitch = (SwitchCompat) findViewById(R.id.pc2posSwitch);

        portBox = (RelativeLayout) findViewById(R.id.port_box);
        portEditText = (EditText) findViewById(R.id.port_et);

        timeoutBox = (RelativeLayout) findViewById(R.id.timeout_box);
        timeoutEditText = (EditText) findViewById(R.id.timeout_et);

        setSupportActionBar(mToolbar);

        // Spinner rows are the ShopType titles in values() order, so a row position is also an
        // index into values(). The item listener below relies on this.
        List<String> spinnerArray = new ArrayList<>();

        for (ProductCatalog.ShopType shopType : ProductCatalog.ShopType.values()) {
            spinnerArray.add(shopType.getTitle());
        }

        ArrayAdapter<String> adapter = new ArrayAdapter(
                this, R.layout.custom_spinner_layout, spinnerArray);
        adapter.setDropDownViewResource(R.layout.custom_spinner_layout);
        typeSpinner.setAdapter(adapter);

        AppPreferences preferences = AppPreferences.getInstance();

        // The stored shop title is mapped back to its ShopType, and that type's code is used as
        // the row position. Each code must therefore equal its type's index in values(), or a
        // different row is preselected.
        typeSpinner.setSelection(ProductCatalog.ShopType.fromTitle(preferences.getShopTitle()).getCode());

        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedType = ProductCatalog.ShopType.values()[position].getTitle();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        inAppWebPayEnabled = preferences.isWebPayEnabled();
        // setChecked runs before the listener is attached, so restoring the saved state does not
        // pass through the change handler; the same order is kept for the other two switches.
        inAppWebPaySwitch.setChecked(inAppWebPayEnabled);
        inAppWebPaySwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onInAppWebPayChanged(buttonView, isChecked));

        nanoWebServerEnabled = preferences.isNanoWebServerEnabled();
        nanoWebServerSwitch.setChecked(nanoWebServerEnabled);
        nanoWebServerSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onNanoWebServerChanged(buttonView, isChecked));

        pc2posEnabled = preferences.isPc2posEnabled();

        pc2posSwitch.setChecked(pc2posEnabled);

        // The port and timeout boxes are shown, and filled with the saved values, only while
        // pc2pos is on.
        if (pc2posEnabled) {
            portBox.setVisibility(View.VISIBLE);
            timeoutBox.setVisibility(View.VISIBLE);

            portEditText.setText("" + AppPreferences.getInstance().getPc2posPort());
            timeoutEditText.setText("" + AppPreferences.getInstance().getPc2posTimeout());

        } else {
            portBox.setVisibility(View.GONE);
            timeoutBox.setVisibility(View.GONE);
        }
        pc2posSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onPc2posChanged(buttonView, isChecked));

        initToolbar();
    }

    private void onBackClick(View view) {
        finish();
    }

    private void onInAppWebPayChanged(CompoundButton button, boolean isChecked) {
        inAppWebPayEnabled = isChecked;
    }

    private void onNanoWebServerChanged(CompoundButton button, boolean isChecked) {
        nanoWebServerEnabled = isChecked;
    }

    private void onPc2posChanged(CompoundButton button, boolean isChecked) {

        pc2posEnabled = isChecked;

        // Each time pc2pos is switched on, both fields are refilled from preferences, so anything
        // typed before switching it off is replaced.
        if (isChecked) {
            portBox.setVisibility(View.VISIBLE);
            timeoutBox.setVisibility(View.VISIBLE);

            portEditText.setText("" + AppPreferences.getInstance().getPc2posPort());
            timeoutEditText.setText("" + AppPreferences.getInstance().getPc2posTimeout());

        } else {
            portBox.setVisibility(View.GONE);
            timeoutBox.setVisibility(View.GONE);
        }
    }

    public void OnConfirm(View view) {

        hideKeyBoard();
        if (selectedType != null && !selectedType.isEmpty()) {
            AppPreferences.getInstance().setKalabargGuild(selectedType);
        }
        // These flags are saved before any pc2pos field is checked, so they persist even when the
        // checks below return early and the screen stays open.
        AppPreferences.getInstance().setWebPayEnabled(inAppWebPayEnabled);
        // Whenever web pay is on, the Shaparak position is also set to 2. Turning web pay off
        // leaves the stored position as it was.
        if (inAppWebPayEnabled) AppPreferences.getInstance().setShaparakPosition(2);
        AppPreferences.getInstance().setNanoWebServerEnabled(nanoWebServerEnabled);
        AppPreferences.getInstance().setPc2posEnabled(pc2posEnabled);

        if (pc2posEnabled) {
            String timeout = timeoutEditText.getText().toString().trim();
            if (timeout.isEmpty()) {
                SnackbarFactory.makeSnackbar(Application.getAppContext(), findViewById(android.R.id.content), getString(R.string.enter_timeout), "", null);
                return;
            }
            int timeoutInt;
            try {
                timeoutInt = Integer.parseInt(timeout);
            } catch (NumberFormatException e) {
                timeoutInt = 0;
            }
            // The timeout must be between 15 and 90 inclusive. For example, 15 and 90 pass, while
            // 14 or 91 show the range message and stop before the port is read.
            if (timeoutInt < 15 || timeoutInt > 90) {
                SnackbarFactory.makeSnackbar(Application.getAppContext(), findViewById(android.R.id.content), getString(R.string.enter_timeout_range), "", null);
                return;
            }
            // The timeout is stored before the port is read, so an empty port field still leaves
            // the new timeout saved.
            AppPreferences.getInstance().setPc2posTimeout(timeoutInt);


            String port = portEditText.getText().toString().trim();
            if (port.isEmpty()) {
                SnackbarFactory.makeSnackbar(Application.getAppContext(), findViewById(android.R.id.content), getString(R.string.enter_port), "", null);
                return;
            }
            int portInt;
            try {
                portInt = Integer.parseInt(port);
            } catch (NumberFormatException e) {
                portInt = 0;
            }
            if (portInt < 1 || portInt > 65535) {
                SnackbarFactory.makeSnackbar(Application.getAppContext(), findViewById(android.R.id.content), getString(R.string.enter_port), "", null);
                return;
            }

            // Only a changed port touches the server side. The stored port is replaced, the
            // mainThread reference is cleared if that thread is alive, and the payment manager is
            // stopped and set to null. An unchanged port leaves both as they are.
            if(AppPreferences.getInstance().getPc2posPort() != portInt) {
                AppPreferences.getInstance().setPc2posPort(portInt);
                if (Application.mainThread != null && Application.mainThread.isAlive()) {
                    Application.mainThread = null;
                }
                if (Application.paymentManager != null) {
                    Application.paymentManager.stop();
                    Application.paymentManager = null;
                }
            }

                // The device's local IP is saved as the pc2pos address on every confirm with
                // pc2pos on. An empty result keeps the previous address.
                String address = NetworkUtils.getDeviceIp(this);
                if (!address.isEmpty()) {
                    AppPreferences.getInstance().setPc2posIp(address);
                }

        } else {
            // With pc2pos off, port and timeout go back to 1362 and 30, so these are the values
            // shown the next time pc2pos is switched on.
            AppPreferences.getInstance().setPc2posPort(1362);
            AppPreferences.getInstance().setPc2posTimeout(30);
        }

        finish();
    }

    @Override
    protected void initBackButton(@NonNull Toolbar toolbar) {
        mBackButton = (ImageView) toolbar.findViewById(R.id.toolbar_iv_back);
        // The toolbar back icon only finishes the activity, so pending switch changes are dropped.
        mBackButton.setOnClickListener((v) -> SupportServiceManagement.this.onBackClick(v));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support_service_management);
        initUi();
    }
}
