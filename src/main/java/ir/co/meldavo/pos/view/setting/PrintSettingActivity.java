/*
 * Lets the user choose between with-voice and without-voice for customer bill printing, and stores
 * the choice as a 1-based preference. initUi preloads the spinner from the stored value.
 * OnConfirm, reached from a click or the Enter key, writes the choice back and closes the screen.
 */
package ir.co.meldavo.pos.view.setting;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.view.base.ASettingActivity;

import logging.Logger;
import app.prefs.AppPreferences;

import java.util.ArrayList;
import java.util.List;

public class PrintSettingActivity extends ASettingActivity {

    private Spinner spinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_print);
        setSupportActionBar(mToolbar = findViewById(R.id.toolbar));
        initUi();
    }

    private void initToolbar() {
        setToolBarTitle(getString(R.string.print_voice_setting));
        setToolbarIcon(mToolbar, R.drawable.ic_shop_page);
        initBackButton(mToolbar);
    }

    private void initUi() {

        List<String> list = new ArrayList<>();
        list.add(getString(R.string.active));
        list.add(getString(R.string.in_active));
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, R.layout.custom_spinner_layout, list);
        dataAdapter.setDropDownViewResource(R.layout.custom_spinner_layout);

        List<String> voiceOptions = new ArrayList<>();
        voiceOptions.add(getString(R.string.with_voice));
        voiceOptions.add(getString(R.string.without_voice));
        ArrayAdapter<String> voiceAdapter = new ArrayAdapter<>(this, R.layout.custom_spinner_layout, voiceOptions);
        voiceAdapter.setDropDownViewResource(R.layout.custom_spinner_layout);

        spinner = findViewById(R.id.customer_print_spinner);
        spinner.setAdapter(voiceAdapter);

        // The preference is 1-based and the spinner is 0-based. A stored 1 selects position 0 and
        // a stored 2 selects position 1. Any value above 2 falls back to position 0.
        int selectedIndex = AppPreferences.getInstance().getCustomerPrintBillActive() - 1;
        if (selectedIndex > 1)
            selectedIndex = 0;
        spinner.setSelection(selectedIndex);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        initToolbar();
    }

    public void OnConfirm(View view) {
        // This is the reverse mapping: position 0 saves 1 and position 1 saves 2.
        AppPreferences.getInstance().setCustomerPrintBillActive(spinner.getSelectedItemPosition() + 1);
        finish();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        Logger.log(this, "dispatchKeyEvent");
        // Enter saves and finishes through OnConfirm, which ignores its view argument, so null is
        // passed. The event still goes on to super afterwards.
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            OnConfirm(null);
        }
        return super.dispatchKeyEvent(event);
    }
}
