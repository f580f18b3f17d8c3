/*
 * Lets the user pick the switch type from a two-entry spinner and stores the chosen position in
 * AppPreferences as that type. Position 0 is s2m and 1 is sipa, the same 0 and 1 values the form
 * screen reads to choose its defaults. The spinner starts at the stored value, and confirm (button
 * or Enter) writes the selection and leaves through onBackPressed.
 */
package ir.co.meldavo.pos.view.setting;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;

import app.prefs.AppPreferences;
import logging.Logger;

import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.view.base.ASettingActivity;

import java.util.ArrayList;
import java.util.List;

public class SettingSwichActivity extends ASettingActivity {
    private Spinner spinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_swich);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        this.initUi();
    }

    private void initUi() {
        // The order of these entries defines the stored value: index 0 for s2m, 1 for sipa.
        List<String> items = new ArrayList<>();
        items.add(getString(R.string.s2m));
        items.add(getString(R.string.sipa));
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, R.layout.custom_spinner_layout,items);
        dataAdapter.setDropDownViewResource(R.layout.custom_spinner_layout);
        // attaching data adapter to spinner
        spinner = (Spinner) findViewById(R.id.type_spinner);
        spinner.setAdapter(dataAdapter);
        // The stored switch type is used directly as the position, so it must be 0 or 1.
        spinner.setSelection(AppPreferences.getInstance().getSwitchType());
        // Both callbacks are empty, so changing the selection saves nothing until OnConfirm runs.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        initToolbar();
    }

    private void initToolbar() {
        setToolBarTitle(getString(R.string.select_switch));
        setToolbarIcon(mToolbar, R.drawable.ic_shop_page);
        initBackButton(mToolbar);
    }

    public void OnConfirm(View v) {
        int currentSwitch=AppPreferences.getInstance().getSwitchType();
        // The selected position becomes the new switch type as it is, with no mapping.
        int selectItemId=spinner.getSelectedItemPosition();
        Logger.debug(this, "Spinner Selected Item : " +selectItemId);
        AppPreferences.getInstance().setSwitchType(selectItemId);
        onBackPressed();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Logger.debug(this, "dispatchKeyEvent");
        // Enter calls OnConfirm once, on key-up; both events are consumed here.
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                OnConfirm(null);
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
