/*
 * Shows and saves the terminal's device settings: the screen-off timeout, how the first and second
 * receipts are printed, and the media volume. onCreate reads whether the screen was opened from
 * the shop flow, then initUi fills three spinners from AppPreferences and PrintSettings enums and
 * wires the volume seek bar straight to AudioManager. getScreenTimeout and setScreenTimeout map
 * the timeout spinner's position to milliseconds and back, so both must keep the same order as the
 * label list. OnConfirm, also fired by the Enter key, checks the amount field, writes the
 * preferences and the system timeout, and closes the activity.
 */
package ir.co.meldavo.pos.view.setting;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import app.prefs.AppPreferences;
import app.snackbar.SnackbarFactory;
import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.model.Application;
import ir.co.meldavo.pos.view.base.ASettingActivity;

import java.util.ArrayList;
import java.util.List;

import logging.Logger;
import app.billing.PrintSettings;

public class DeviceSettingActivity extends ASettingActivity {

    /**
     * Lists the screen timeout choices; its position is the key that getScreenTimeout and
     * setScreenTimeout translate, so positions 0 to 6 must match the labels built in initUi.
     */
    Spinner typeSpinner;
    Spinner firstReceiptSpinner;
    Spinner secondReceiptSpinner;
    /**
     * Shows the music stream volume; its range comes from AudioManager in initUi and every move is
     * applied at once, not on confirm.
     */
    SeekBar volumeSeekBar;
    AudioManager audioManager;
    TextView firstReceiptAmountTitle;
    EditText amountEditText;
    RelativeLayout amountContainer;

    /**
     * True only when the launching intent carries extra_from_shop; it must be read in onCreate
     * before initUi, because initUi uses it to lock or hide the receipt controls.
     */
    boolean fromShop = false;


    private void initToolbar() {
        setToolBarTitle(getString(R.string.device_setting));
        setToolbarIcon(this.mToolbar, R.drawable.ic_setting_support_page);
        initBackButton(this.mToolbar);
    }

    @SuppressLint("SetTextI18n")
    private void initUi() {
        initToolbar();
        // Labels in this order stand for 15 s, 30 s, 1, 2, 5 and 10 minutes and never;
        // getScreenTimeout relies on these indexes, e.g. index 3 gives 120000 ms.
        List<String> types = new ArrayList<>();
        types.add(getString(R.string.second) + " " + 15);
        types.add(getString(R.string.second) + " " + 30);
        types.add(getString(R.string.minute) + " " + 1);
        types.add(getString(R.string.minute) + " " + 2);
        types.add(getString(R.string.minute) + " " + 5);
        types.add(getString(R.string.minute) + " " + 10);
        types.add(getString(R.string.never));

        ArrayAdapter<String> typesAdapter = new ArrayAdapter<>(this,
                R.layout.custom_spinner_layout, types);
        typesAdapter.setDropDownViewResource(R.layout.custom_spinner_layout);

        typeSpinner = findViewById(R.id.type_spinner);
        typeSpinner.setAdapter(typesAdapter);

        // Selects the stored timeout in the spinner and also writes it to the system setting
        // straight away, which on API 23 and above may open the write-settings permission screen
        // as soon as this activity opens.
        int timeout = AppPreferences.getInstance().getDimScreen();
        setScreenTimeout(timeout);

        List<String> secondReceiptTypes = new ArrayList<>();
        secondReceiptTypes.add(getString(R.string.active));
        secondReceiptTypes.add(getString(R.string.in_active));
        ArrayAdapter<String> secondReceiptAdapter = new ArrayAdapter<>(this,
                R.layout.custom_spinner_layout, secondReceiptTypes);

        // First Receipt Setting
        firstReceiptAmountTitle = findViewById(R.id.first_receipt_amount_title);
        amountEditText = findViewById(R.id.amount_et);
        amountContainer = findViewById(R.id.amount_container);
        firstReceiptSpinner = findViewById(R.id.first_receipt_spinner);
        // Spinner position equals the PrintMode ordinal because labels are built in values()
        // order; the stored first receipt type is that ordinal, so reordering the enum changes
        // what saved values mean.
        PrintSettings.PrintMode[] printModes = PrintSettings.PrintMode.values();
        String[] modeLabels = new String[printModes.length];
        for (int i = 0; i < printModes.length; i++)
            modeLabels[i] = printModes[i].getLabel();
        ArrayAdapter<String> firstReceiptAdapter = new ArrayAdapter<>(this,
                R.layout.custom_spinner_layout, modeLabels);
        firstReceiptSpinner.setAdapter(firstReceiptAdapter);
        firstReceiptSpinner.setSelection(AppPreferences.getInstance().getFirstReceiptType());
        // Shows the threshold amount row only when the saved mode is amount based, filling the
        // field with the stored amount as plain digits.
        if (AppPreferences.getInstance().getFirstReceiptType() == PrintSettings.PrintMode.AMOUNT_BASED
                .ordinal()) {
            firstReceiptAmountTitle.setVisibility(View.VISIBLE);
            amountContainer.setVisibility(View.VISIBLE);
            amountEditText.setText(AppPreferences.getInstance().getAmountNotPrint() + "");
        }
        // Toggles the amount row as the user changes mode; the field's text is kept while hidden
        // and OnConfirm reads it only while amount based is selected.
        firstReceiptSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                int visibility = position == PrintSettings.PrintMode.AMOUNT_BASED.ordinal()
                        ? View.VISIBLE
                        : View.GONE;
                firstReceiptAmountTitle.setVisibility(visibility);
                amountContainer.setVisibility(visibility);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Both receipt spinners are locked unless the screen was opened from the shop and printing
        // is enabled; a locked spinner still shows its preset value and OnConfirm still saves it.
        if (!fromShop || !PrintSettings.isPrintEnabled()) {
            firstReceiptSpinner.setEnabled(false);
            firstReceiptSpinner.setClickable(false);
        }

        // Second Receipt Setting
        secondReceiptSpinner = findViewById(R.id.second_receipt_spinner);
        // As with the first spinner, position equals the PrintRequirement ordinal, and OnConfirm
        // stores that position as the second receipt type.
        PrintSettings.PrintRequirement[] printRequirements = PrintSettings.PrintRequirement.values();
        String[] requirementLabels = new String[printRequirements.length];
        for (int i = 0; i < printRequirements.length; i++)
            requirementLabels[i] = printRequirements[i].getLabel();
        ArrayAdapter<String> secondReceiptTypesAdapter = new ArrayAdapter<>(this,
                R.layout.custom_spinner_layout, requirementLabels);
        secondReceiptSpinner.setAdapter(secondReceiptTypesAdapter);
        secondReceiptSpinner.setSelection(AppPreferences.getInstance().getSecondReceiptType());
        if (!fromShop || !PrintSettings.isPrintEnabled()) {
            secondReceiptSpinner.setEnabled(false);
            secondReceiptSpinner.setClickable(false);
        }

        // Hide print option if print is not supported
        if (!fromShop && !PrintSettings.isPrintable())
            hideReceiptViews();

        volumeSeekBar = findViewById(R.id.seekBar1);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The seek bar runs from 0 to the stream's maximum index, so progress values can be passed
        // to setStreamVolume unchanged; flag 0 asks for no volume panel or sound.
        volumeSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volumeSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Runs on every change, not only when the user lets go, so the volume follows the
                // drag and stays changed even if the user leaves without confirming.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * Hides both receipt sections, including the amount row that the saved mode may have shown;
     * the spinners still exist and OnConfirm still saves their positions.
     */
    private void hideReceiptViews() {
        firstReceiptAmountTitle.setVisibility(View.GONE);
        amountContainer.setVisibility(View.GONE);
        findViewById(R.id.first_receipt_title).setVisibility(View.GONE);
        findViewById(R.id.first_receipt_box).setVisibility(View.GONE);

        findViewById(R.id.second_receipt_title).setVisibility(View.GONE);
        findViewById(R.id.second_receipt_box).setVisibility(View.GONE);
    }

    /**
     * Timeout in milliseconds for the selected spinner item, -1 for never
     */
    private int getScreenTimeout() {
        // Example: position 4 returns 300000 ms; position 6 and any other position, such as -1
        // when nothing is selected, return -1, meaning never.
        switch (typeSpinner.getSelectedItemPosition()) {
            case 0:
                return 15000;
            case 1:
                return 30000;
            case 2:
                return 60000;
            case 3:
                return 120000;
            case 4:
                return 300000;
            case 5:
                return 600000;
            case 6:
                return -1;
            default:
                return -1;
        }
    }

    private void setScreenTimeout(int timeout) {
        // Values not in the list, such as 45000, keep position 0, so the spinner then shows 15
        // seconds.
        int position = 0;
        switch (timeout) {
            case 15000:
                position = 0;
                break;
            case 30000:
                position = 1;
                break;
            case 60000:
                position = 2;
                break;
            case 120000:
                position = 3;
                break;
            case 300000:
                position = 4;
                break;
            case 600000:
                position = 5;
                break;
            case -1:
                position = 6;
                break;
        }
        typeSpinner.setSelection(position);

        // From API 23, writing system settings needs the user's grant; without it the system
        // permission screen for this package opens and nothing is written, so the timeout only
        // takes effect on a later call.
        if (Build.VERSION.SDK_INT >= 23) {
            if (!Settings.System.canWrite(Application.getAppContext())) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + DeviceSettingActivity.this.getActivity().getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                DeviceSettingActivity.this.startActivity(intent);
            } else {
                // The -1 never marker is written as Integer.MAX_VALUE milliseconds; other values,
                // e.g. 60000, are written unchanged.
                Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT,
                        timeout == -1 ? Integer.MAX_VALUE : timeout);
            }
        } else {
            // Below API 23 there is no runtime grant to check, so the value is written directly.
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT,
                    timeout == -1 ? Integer.MAX_VALUE : timeout);
        }
    }

    /**
     * OnClick confirm
     *
     * @param view view
     */
    public void OnConfirm(View view) {
        Logger.log(this, "DeviceSettingActivity OnConfirm");
        // The timeout preference is saved before the amount check, so it is kept even when an
        // empty amount makes this method return early.
        AppPreferences.getInstance().setDimScreen(getScreenTimeout());

        // Default threshold stored whenever the mode is not amount based, overwriting any earlier
        // amount.
        int amountNotPrint = 500000;
        if (firstReceiptSpinner.getSelectedItemPosition() == PrintSettings.PrintMode.AMOUNT_BASED
                .ordinal()) {
            // Grouping commas are stripped first, so 1,200,000 parses to 1200000.
            String amountStr = amountEditText.getText().toString().replace(",", "");
            // An empty amount shows a message and leaves the screen open; no receipt setting is
            // saved in that case.
            if (amountStr.isEmpty()) {
                SnackbarFactory.makeSnackbar(this, view, getString(R.string.amount_input_message),
                        null, null);
                return;
            }

            try {
                amountNotPrint = Integer.parseInt(amountStr);
            } catch (NumberFormatException e) {
                SnackbarFactory.makeSnackbar(this, view, getString(R.string.amount_input_message),
                        null, null);
                return;
            }
        }
        AppPreferences.getInstance().setAmountNotPrint(amountNotPrint);
        // Positions are stored directly and match the enum ordinals used to select them when the
        // screen is filled.
        AppPreferences.getInstance().setFirstReceiptType(firstReceiptSpinner.getSelectedItemPosition());
        AppPreferences.getInstance().setSecondReceiptType(secondReceiptSpinner.getSelectedItemPosition());
        // Applies the chosen timeout to the system, or opens the permission screen again on API 23
        // and above if it has not been granted.
        setScreenTimeout(getScreenTimeout());
        finish();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Logger.log(this, "dispatchKeyEvent");
        // Only the key release triggers confirm, so one Enter press saves once; the view passed on
        // is null.
        if ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP)) {
            OnConfirm(null);
        }
        // The event still goes to super, so focused views also receive Enter.
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log("", "onCreate");
        setContentView(R.layout.activity_device_setting);
        // mToolbar must be set before initUi, because initToolbar inside it sets this toolbar's
        // title, icon and back button.
        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        fromShop = this.getIntent().getBooleanExtra("extra_from_shop", false);
        initUi();
    }
}
