/*
 * Lets the user pick one of the enabled shifts and open it. initUi loads the shifts and shows
 * their names in a spinner whose positions match the list, and the spinner listener keeps
 * selectedShift in step. OnConfirm records the chosen shift as the current one, stamps its start
 * time with the current time and returns it to the caller as the result.
 */
package ir.co.meldavo.pos.view.setting.shift;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import ui.format.FormatUtils;
import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.model.Application;
import ir.co.meldavo.pos.view.base.ASettingActivity;
import app.prefs.AppPreferences;
import schedule.ScheduleItem;
import app.shifts.ShiftQueries;
import app.snackbar.SnackbarFactory;

import java.util.ArrayList;
import java.util.List;

public class ShiftOpenActivity extends ASettingActivity {
    private Spinner spinner;
    private ArrayList<ScheduleItem> shifts = new ArrayList<>();
    /**
     * Shift chosen in the spinner. It is null until a selection is reported, for example when
     * there are no enabled shifts.
     */
    private ScheduleItem selectedShift;

    private void initToolbar() {
        setToolBarTitle(getString(R.string.open_shift));
        setToolbarIcon(mToolbar, R.drawable.file_move);
        initBackButton(mToolbar);

    }

    private void initUi() {

        shifts = ShiftQueries.getAllEnabledShifts(this);

        List<String> spinnerArray = new ArrayList<>();

        for (ScheduleItem shift : shifts) {
            // Names are added in list order, so a spinner position is also an index into shifts.
            spinnerArray.add(FormatUtils.toPersianDigits(shift.getName()));
        }

        ArrayAdapter<String> adapter = new ArrayAdapter(this, R.layout.custom_spinner_layout, spinnerArray);
        adapter.setDropDownViewResource(R.layout.custom_spinner_layout);
        spinner = (Spinner) findViewById(R.id.customer_print_spinner);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                selectedShift = shifts.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void onBackClick(View view) {
        finish();
    }

    public void OnConfirm(View view) {
        // Without a selection, a snackbar asks for a shift and the screen stays open.
        if (selectedShift != null) {
            // The id is stored as a string, the same form the shift list and current shift screens
            // compare and read.
            AppPreferences.getInstance().setCurrentShiftId(selectedShift.getId() + "");
            // The start time becomes the current time in epoch milliseconds as a string, which is
            // the value the current shift screen parses. The name and enabled flag are kept
            // unchanged.
            ShiftQueries.updateShift(this, selectedShift.getId(), selectedShift.getName(), System.currentTimeMillis() + "", selectedShift.getEnabled() + "");
            Intent resultIntent = new Intent();
            // The caller receives the chosen shift under the key "shift" with RESULT_OK.
            resultIntent.putExtra("shift", selectedShift);
            setResult(RESULT_OK, resultIntent);
            finish();
        }else SnackbarFactory.makeSnackbar(Application.getAppContext(), view, getString(R.string.shift_is_necessary), "", null);
    }

    @Override
    protected void initBackButton(@NonNull Toolbar toolbar) {
        mBackButton = (ImageView) toolbar.findViewById(R.id.toolbar_iv_back);
        mBackButton.setOnClickListener((v) -> ShiftOpenActivity.this.onBackClick(v));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_shift);

        mToolbar = (Toolbar) this.findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        initUi();
        initToolbar();

    }
}
