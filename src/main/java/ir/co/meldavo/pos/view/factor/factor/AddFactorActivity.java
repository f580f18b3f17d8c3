/*
 * Collects the three inputs a new factor needs (a customer, a date and a time) and hands them to
 * SelectedProductsActivity. The customer comes back from FactorCustomerListActivity through an
 * activity-result launcher registered in onCreate. The date and time come from two number-picker
 * dialogs that both read and write one shared Calendar. That Calendar is created in onCreate
 * before any picker can open. OnConfirm will not continue until a customer is set and the date and
 * time labels are non-empty, then passes on the buyer and the Calendar's epoch millis as text.
 */
package ir.co.meldavo.pos.view.factor.factor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.Toolbar;

import calendar.CalendarUtils;
import calendar.DateParts;
import calendar.InvalidDayException;
import calendar.JalaliDate;

import dialog.DialogFactory;
import app.snackbar.SnackbarFactory;
import ui.format.FormatUtils;

import ir.co.meldavo.pos.controller.restws.model.factor.customer.Buyer;
import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.model.Application;
import ir.co.meldavo.pos.view.base.TypeFaceActivity;
import ir.co.meldavo.pos.view.factor.customer.customer_list.FactorCustomerListActivity;

import java.util.Calendar;

public class AddFactorActivity extends TypeFaceActivity {

    private TextView dateText;
    private TextView timeText;

    /**
     * Shared by both pickers: the date dialog sets year, month and day, the time dialog sets hour
     * and minute, and OnConfirm reads its millis. Seconds and milliseconds keep whatever
     * Calendar.getInstance() gave in onCreate.
     */
    private Calendar calendar;

    /**
     * Stays null until a non-null Buyer comes back from the customer list, and OnConfirm refuses
     * to continue while it is null.
     */
    private Buyer selectedCustomer;
    private EditText customerInput;

    /**
     * Registered in onCreate, since registerForActivityResult must be called before the activity
     * starts; openCustomerList launches through it.
     */
    ActivityResultLauncher<Intent> customerPickerLauncher;

    private void openCustomerList(View v) {

        // Both extras tell the customer list how it was opened; its reply is handled in
        // onCustomerPicked.
        Intent intent = new Intent(this, FactorCustomerListActivity.class);
        intent.putExtra("show_fab_key", true);
        intent.putExtra("fromAddFactor", true);

        customerPickerLauncher.launch(intent);
    }

    /**
     * Despite its name this picks the time of day: an hour picker over 0 to 23 and a minute picker
     * over twelve five-minute slots, both seeded from calendar.
     */
    private void showExpiryPicker(Activity activity) {

        Dialog dialogDate = new Dialog(activity);
        dialogDate.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogDate.setContentView(R.layout.dialog_exp_picker);

        final NumberPicker h = dialogDate.findViewById(R.id.exp_year);

        // The 24 labels match values 0 to 23 one-to-one; setDisplayedValues needs at least max -
        // min + 1 entries, so the range set below must not outgrow this array.
        h.setDisplayedValues(new String[]{
                "۰۰", "۰۱", "۰۲", "۰۳", "۰۴",
                "۰۵", "۰۶", "۰۷", "۰۸", "۰۹",
                "۱۰", "۱۱", "۱۲", "۱۳", "۱۴",
                "۱۵", "۱۶", "۱۷", "۱۸", "۱۹",
                "۲۰", "۲۱", "۲۲", "۲۳"
        });

        h.setMaxValue(23);
        h.setMinValue(0);

        final NumberPicker m = dialogDate.findViewById(R.id.exp_month);

        // minutes are picked in steps of five
        m.setDisplayedValues(new String[]{
                "۰۰", "۰۵", "۱۰", "۱۵",
                "۲۰", "۲۵", "۳۰", "۳۵",
                "۴۰", "۴۵", "۵۰", "۵۵"
        });

        // Slot index 0 to 11, multiplied by 5 on confirm, so index 7 means minute 35.
        m.setMaxValue(11);
        m.setMinValue(0);

        h.setValue(calendar.get(Calendar.HOUR_OF_DAY));
        // Integer division rounds the current minute down to its slot, e.g. a current time of
        // 14:38 opens the picker at hour 14, slot 7, which is minute 35.
        m.setValue(calendar.get(Calendar.MINUTE) / 5);

        Button mClose = dialogDate.findViewById(R.id.dismis);

        mClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Only this close button writes back, so dismissing the dialog any other way
                // leaves calendar and the label as they were.
                calendar.set(Calendar.MINUTE, m.getValue() * 5);
                calendar.set(Calendar.HOUR_OF_DAY, h.getValue());

                // OnConfirm treats a non-empty time label as a chosen time, so time only counts as
                // picked once this runs.
                timeText.setText(
                        FormatUtils.toPersianPadded(h.getValue())
                                + ":"
                                + FormatUtils.toPersianPadded(m.getValue() * 5)
                );

                dialogDate.dismiss();
            }
        });

        dialogDate.show();
    }

    private void initToolbar() {

        setToolBarTitle(getString(R.string.add_factor));
        setToolbarIcon(mToolbar, R.drawable.add_factor);

        initBackButton(mToolbar);
    }

    private void showDatePicker(Activity activity) {

        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_date_picker);

        NumberPicker year = dialog.findViewById(R.id.year_picker);

        // Converts the shared Calendar to Jalali to seed the pickers; the fallback to the current
        // time applies only if calendar is still null.
        JalaliDate jalaliDate = CalendarUtils.createJalaliDate(
                activity,
                calendar != null ? calendar : Calendar.getInstance()
        );

        // The year picker offers Jalali years 1350 to 1450 only.
        year.setMaxValue(1450);
        year.setMinValue(1350);
        year.setValue(jalaliDate.getYear());

        NumberPicker month = dialog.findViewById(R.id.month_picker);

        month.setMaxValue(11);
        month.setMinValue(0);
        month.setDisplayedValues(
                getResources().getStringArray(R.array.persianMonths)
        );
        // The picker index is zero-based while JalaliDate months are one-based, hence the -1 here
        // and the +1 in onDatePicked.
        month.setValue(jalaliDate.getMonth() - 1);

        NumberPicker day = dialog.findViewById(R.id.day_picker);

        // Days 1 to 31 are offered for every month; combinations that JalaliDate rejects are
        // caught in onDatePicked.
        day.setMaxValue(31);
        day.setMinValue(1);
        day.setValue(jalaliDate.getDay());

        Button mClose = dialog.findViewById(R.id.dismis);

        mClose.setOnClickListener(view ->
                onDatePicked(activity, year, month, day, dialog, view)
        );

        dialog.show();
    }

    /**
     * Kept as a field so DismissClickListener can close it; each invalid pick replaces it with a
     * new dialog.
     */
    Dialog errorDialog;

    /**
     * Builds a JalaliDate from the three pickers, converts it to Gregorian and writes it into
     * calendar. If JalaliDate throws InvalidDayException, it shows an error dialog and closes the
     * picker without touching calendar or the date label.
     */
    private void onDatePicked(
            Activity activity,
            NumberPicker year,
            NumberPicker month,
            NumberPicker day,
            Dialog dialog,
            View view
    ) {

        JalaliDate jalaliDate;

        try {

            jalaliDate = new JalaliDate(
                    activity,
                    year.getValue(),
                    month.getValue() + 1,
                    day.getValue()
            );

        } catch (InvalidDayException e) {

            errorDialog = DialogFactory.createConfirmTextDialog(
                    AddFactorActivity.this,
                    "لطفا تاریخ را به صورت صحیح انتخاب نمایید",
                    -1,
                    getString(R.string.confirm),
                    new DismissClickListener(this),
                    true
            );

            errorDialog.show();
            // The picker closes as well, so the user must tap the date field again to retry.
            dialog.dismiss();
            return;
        }

        DateParts gregorian =
                CalendarUtils.toGregorianDate(activity, jalaliDate);

        // The code treats DateParts months as one-based and subtracts 1 for the zero-based
        // Calendar.MONTH, e.g. month 3 becomes index 2.
        calendar.set(Calendar.YEAR, gregorian.getYear());
        calendar.set(Calendar.MONTH, gregorian.getMonth() - 1);
        calendar.set(Calendar.DATE, gregorian.getDay());

        // OnConfirm treats this label being non-empty as a date having been chosen.
        dateText.setText(jalaliDate.toSlashString());

        dialog.dismiss();
    }

    /**
     * Overrides the base wiring so the toolbar back icon just finishes this screen.
     */
    @Override
    protected void initBackButton(Toolbar toolbar) {

        mBackButton = toolbar.findViewById(R.id.toolbar_iv_back);

        mBackButton.setOnClickListener(this::onBackClicked);
    }

    private void onBackClicked(View v) {
        finish();
    }

    /**
     * Finishes straight away and drops any customer, date or time already picked.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.add_factor_activity);

        customerPickerLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::onCustomerPicked
        );

        mToolbar = findViewById(R.id.toolbar);
        customerInput = findViewById(R.id.etCustomer);

        setSupportActionBar(mToolbar);
        initToolbar();

        // Must be set before the date and time fields become clickable, because both dialogs read
        // and change it.
        calendar = Calendar.getInstance();

        timeText = findViewById(R.id.etTime);
        timeText.setOnClickListener(this::onTimeClicked);

        dateText = findViewById(R.id.etDate);
        dateText.setOnClickListener(this::onDateClicked);

        customerInput.setOnClickListener(this::openCustomerList);
    }

    /**
     * Any other result code, or a result without data, is ignored and keeps the earlier selection.
     */
    private void onCustomerPicked(ActivityResult result) {

        // the customer list answers with result code 321 when a customer was chosen
        if (
                result.getResultCode() == 321
                        &&
                        result.getData() != null
        ) {

            selectedCustomer =
                    (Buyer) result.getData()
                            .getSerializableExtra("key_selected_customer");

            if (selectedCustomer != null) {

                String fullName =
                        selectedCustomer.getName()
                                + " "
                                + selectedCustomer.getLastName();

                customerInput.setText(fullName);
            }
        }
    }

    private void onTimeClicked(View v) {
        showExpiryPicker(this);
    }

    private void onDateClicked(View v) {
        showDatePicker(this);
    }

    /**
     * Enter runs the same checks as the confirm button, and the key still goes on to the default
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            // Passing null is fine because OnConfirm never reads its View argument.
            OnConfirm(null);
        }

        return super.onKeyDown(keyCode, event);
    }

    public void OnConfirm(View v) {

        if (selectedCustomer == null) {

            SnackbarFactory.makeSnackbar(
                    Application.getAppContext(),
                    findViewById(android.R.id.content),
                    getString(R.string.please_choose_customer),
                    "",
                    null
            );

            return;
        }

        // Date and time are judged only by their labels, which only the picker dialogs fill in.
        if (dateText.getText().toString().isEmpty()) {

            SnackbarFactory.makeSnackbar(
                    Application.getAppContext(),
                    findViewById(android.R.id.content),
                    getString(R.string.please_choose_date),
                    "",
                    null
            );

            return;
        }

        if (timeText.getText().toString().isEmpty()) {

            SnackbarFactory.makeSnackbar(
                    Application.getAppContext(),
                    findViewById(android.R.id.content),
                    getString(R.string.please_choose_time),
                    "",
                    null
            );

            return;
        }

        Bundle bundle = new Bundle();

        bundle.putSerializable("buyer", selectedCustomer);
        // The issue date is sent as epoch milliseconds in decimal text, e.g. "1700000000000", not
        // as a formatted date.
        bundle.putString("issueDate", calendar.getTimeInMillis() + "");

        // Gives the bundle Buyer's class loader for reading the serialized buyer back.
        bundle.setClassLoader(Buyer.class.getClassLoader());

        Intent intent = new Intent(this, SelectedProductsActivity.class);

        intent.putExtras(bundle);

        startActivity(intent);
    }
}
