/*
 * Lets the user pick a start and end date in the Jalali calendar, then fetches the invoices issued
 * in that range from a REST endpoint and shows them in a list. onCreate sets the Calendar fields
 * fromDate and toDate to the start and end of today. The picker dialog later overwrites only their
 * year, month and day, so those times of day are kept. OnConfirm checks that both date labels have
 * text; then fetchFactors shows a progress dialog and runs requestFactors on a new thread. The
 * reply goes to HistoryCallback, which refills the shared factors list the adapter was built on
 * and switches between the list and the empty view.
 */
package ir.co.meldavo.pos.view.factor.factor;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import calendar.CalendarUtils;
import calendar.DateParts;
import calendar.InvalidDayException;
import calendar.JalaliDate;

import ir.co.meldavo.pos.controller.restws.model.factor.factor.InvoiceDateRange;
import ir.co.meldavo.pos.controller.restws.model.factor.factor.InvoiceListResponse;
import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.model.Application;
import ir.co.meldavo.pos.view.base.TypeFaceActivity;
import ir.co.meldavo.pos.view.factor.factor.model.Factor;

import dialog.DialogFactory;
import app.prefs.AppPreferences;
import app.snackbar.SnackbarFactory;
import app.ui.ProgressDialogManager;

import network.ApiClient;

import adapter.FactorAdapter;

import time.CurrentTime;

import ui.format.FormatUtils;

import java.util.ArrayList;
import java.util.Calendar;

public class FactorHistoryActivity extends TypeFaceActivity {

    private TextView fromDateView;
    private TextView toDateView;
    /**
     * Lower bound of the query, sent as its epoch milliseconds. The picker mutates this same
     * instance rather than replacing it, so the midnight time set in onCreate survives date
     * changes.
     */
    private Calendar fromDate;
    private Calendar toDate;
    /**
     * Error dialog for an invalid picked date, kept in a field so that its own confirm listener
     * can dismiss it.
     */
    private Dialog dialog;

    TextView emptyView;
    RecyclerView recyclerView;
    FactorAdapter adapter;
    /**
     * Same instance the FactorAdapter was built on, and HistoryCallback fills it in place. It must
     * be cleared and refilled, never reassigned, or the adapter keeps showing the old list.
     */
    ArrayList<Factor> factors = new ArrayList<>();


    private void fetchFactors() {
        // The progress dialog is dismissed by HistoryCallback on both success and failure, and the
        // network call runs on a separate thread.
        ProgressDialogManager.getInstance().show(this,getString(R.string.getting_data) ,false);
        new Thread(this::requestFactors).start();
    }

    private void requestFactors() {
        // Sends the range as two epoch-millisecond strings: for an unchanged range, today's
        // 00:00:00.000 and 23:59:59.999. It also passes the stored terminal id, with -1 given to
        // getTerminalId, and the factor key.
        new ApiClient<>(InvoiceDateRange.class, InvoiceListResponse.class, new HistoryCallback(this))
                .execute(
                        "https://invoices.example/invoice/getInvoices",
                        new InvoiceDateRange(
                                fromDate.getTimeInMillis() + "",
                                toDate.getTimeInMillis() + ""
                        ),
                        AppPreferences.getInstance().getTerminalId(-1),
                        AppPreferences.getInstance().getFactorKey());
    }

    private void goBack(View v) {
        finish();
    }


    private void openFromDatePicker(View v) {
        showDatePicker(0, FactorHistoryActivity.this);
    }

    private void openToDatePicker(View v) {
        showDatePicker(1, FactorHistoryActivity.this);
    }

    private void initToolbar() {
        mToolbar = findViewById(R.id.toolbar);
        setToolbarIcon(mToolbar, R.drawable.history);
        setToolBarTitle(getString(R.string.factor_history));
        setSupportActionBar(mToolbar);
        initBackButton(mToolbar);
    }

    // type 0 edits the start date, any other value edits the end date
    private void showDatePicker(int type, Activity activity) {
        // Builds a title-less dialog with year, month and day NumberPickers. They are seeded from
        // the Calendar being edited, converted to Jalali, or from the current time if that
        // Calendar is null.
        final Dialog d = new Dialog(activity);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(R.layout.dialog_date_picker);
        NumberPicker yearPicker = d.findViewById(R.id.year_picker);
        Calendar calendar = type == 0 ? (fromDate == null ? Calendar.getInstance() : fromDate) : (toDate == null ? Calendar.getInstance() : toDate);
        JalaliDate date = CalendarUtils.createJalaliDate(activity, calendar);

        // Years are limited to 1350..1450 in the Jalali calendar.
        yearPicker.setMaxValue(1450);
        yearPicker.setMinValue(1350);
        yearPicker.setValue(date.getYear());

        final NumberPicker monthPicker = d.findViewById(R.id.month_picker);
        // The month picker is zero-based so that it can index the persianMonths array. One is
        // subtracted when seeding and added back when reading; for example, Jalali month 7 shows
        // entry 6.
        monthPicker.setMaxValue(11);
        monthPicker.setMinValue(0);
        monthPicker.setDisplayedValues(getResources().getStringArray(R.array.persianMonths));
        monthPicker.setValue(date.getMonth() - 1);

        final NumberPicker dayPicker = d.findViewById(R.id.day_picker);
        // Every month offers days 1..31; a combination that does not exist is caught when
        // JalaliDate throws InvalidDayException on confirm.
        dayPicker.setMaxValue(31);
        dayPicker.setMinValue(1);
        dayPicker.setValue(date.getDay());

        Button dismis = d.findViewById(R.id.dismis);
        // The dismis button applies the picked date before closing, not just closes the dialog.
        dismis.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                JalaliDate newJalaliDate = null;
                if (type == 0) {
                    // If JalaliDate rejects the picked day, an error dialog is shown and the
                    // picker is closed without changing fromDate or its label.
                    try {
                        newJalaliDate = new JalaliDate(activity,
                                yearPicker.getValue(), monthPicker.getValue() + 1, dayPicker.getValue());
                    } catch (InvalidDayException e) {
                        dialog = DialogFactory.createConfirmTextDialog(FactorHistoryActivity.this, "لطفا تاریخ را به صورت صحیح انتخاب نمایید", -1, getString(R.string.confirm), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        }, true);
                        dialog.show();
                        d.dismiss();
                        return;
                    }
                    // Converts back to Gregorian and writes only the date fields, so the range
                    // still starts at midnight. The -1 maps the 1-based month to Calendar's
                    // 0-based MONTH.
                    DateParts dateParts = CalendarUtils.toGregorianDate(activity, newJalaliDate);
                    Calendar calendar = fromDate;
                    fromDate.set(Calendar.YEAR, dateParts.getYear());
                    fromDate.set(Calendar.MONTH, dateParts.getMonth() - 1);
                    fromDate.set(Calendar.DAY_OF_MONTH, dateParts.getDay());
                    // The label shows the Jalali date; OnConfirm checks only that it is non-empty.
                    fromDateView.setText(newJalaliDate.toSlashString());
                } else {
                    try {
                        newJalaliDate = new JalaliDate(activity,
                                yearPicker.getValue(), monthPicker.getValue() + 1, dayPicker.getValue());
                    } catch (InvalidDayException e) {
                        dialog = DialogFactory.createConfirmTextDialog(FactorHistoryActivity.this, "لطفا تاریخ را به صورت صحیح انتخاب نمایید", -1, getString(R.string.confirm), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        }, true);
                        dialog.show();
                        d.dismiss();
                        return;
                    }
                    DateParts dateParts = CalendarUtils.toGregorianDate(activity, newJalaliDate);
                    Calendar calendar = toDate;
                    // Same date-only update for the end of the range, keeping 23:59:59 so the
                    // whole chosen day is included.
                    toDate.set(Calendar.YEAR, dateParts.getYear());
                    toDate.set(Calendar.MONTH, dateParts.getMonth() - 1);
                    toDate.set(Calendar.DAY_OF_MONTH, dateParts.getDay());
                    toDateView.setText(newJalaliDate.toSlashString());
                }

                // Reached only after a successful update, because the invalid paths dismiss the
                // picker and return earlier.
                d.dismiss();
            }
        });
        d.show();
    }



    public void OnConfirm(View v){
        // Checks the labels rather than the Calendar fields, because onCreate always sets the
        // Calendar fields.
        if(fromDateView.getText().toString().isEmpty()){
            SnackbarFactory.makeSnackbar(Application.getAppContext(), findViewById(android.R.id.content), Application.getAppContext().getString(R.string.insert_from_date), "", null);
        }else if(toDateView.getText().toString().isEmpty()){
            SnackbarFactory.makeSnackbar(Application.getAppContext(), findViewById(android.R.id.content), Application.getAppContext().getString(R.string.insert_to_date), "", null);
        }else {
            fetchFactors();
        }
    }

    @Override
    protected void initBackButton(Toolbar toolbar) {
        mBackButton = (ImageView) toolbar.findViewById(R.id.toolbar_iv_back);
        // The toolbar back icon finishes the activity, just like the system back button below.
        mBackButton.setOnClickListener(this::goBack);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_factor_history);

        fromDateView = (TextView) findViewById(R.id.etFromDate);
        toDateView = (TextView) findViewById(R.id.etDate);
        emptyView = (TextView) findViewById(R.id.emptyList);

        // The adapter is bound to the same factors list that HistoryCallback refills.
        adapter = new FactorAdapter(factors);
        recyclerView = findViewById(R.id.rvFactors);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        // start of the current day
        fromDate = Calendar.getInstance();
        fromDate =  Calendar.getInstance();
        // Clears the time fields down to milliseconds, so the lower bound is exactly local
        // midnight.
        fromDate.set(Calendar.MILLISECOND,0);
        fromDate.set(Calendar.SECOND,0);
        fromDate.set(Calendar.MINUTE,0);
        fromDate.set(Calendar.HOUR_OF_DAY,0);

        // end of the current day
        toDate = Calendar.getInstance();
        toDate.set(Calendar.MILLISECOND,999);
        // Milliseconds are set to 999, so the upper bound is 23:59:59.999 of the current day.
        toDate.set(Calendar.SECOND,59);
        toDate.set(Calendar.MINUTE,59);
        toDate.set(Calendar.HOUR_OF_DAY,23);

        fromDateView.setOnClickListener(this::openFromDatePicker);
        toDateView.setOnClickListener(this::openToDatePicker);

        CurrentTime currentTime = new CurrentTime();
        // Both labels start at today's date from CurrentTime, which matches the initial range,
        // with the digits converted to Persian.
        fromDateView.setText(FormatUtils.toPersianDigits(currentTime.getDateText()));
        toDateView.setText(FormatUtils.toPersianDigits(currentTime.getDateText()));

        // Runs after setContentView, because initToolbar looks up the toolbar view in the inflated
        // layout.
        initToolbar();

    }


}
