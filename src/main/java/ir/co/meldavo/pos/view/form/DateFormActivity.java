/*
 * Collects a report date range (and, for some report types, a transaction type, account and shift
 * filter) and opens the matching report screen. onCreate reads the report kind from the launching
 * intent, builds the form in initUi, then seeds two calendars with today's start and end. The date
 * and time picker dialogs write straight into those two shared calendars, and OnConfirm validates
 * them and packs them into a Bundle for Navigator. The value of activityType decides which widgets
 * are shown, which spinner entries exist and which report is opened.
 */
package ir.co.meldavo.pos.view.form;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import dialog.DialogFactory;
import app.prefs.AppPreferences;
import app.shifts.ShiftQueries;
import app.util.AppUtils;

import calendar.CalendarUtils;
import calendar.DateParts;
import calendar.InvalidDayException;
import calendar.JalaliDate;

import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.model.Application;
import ir.co.meldavo.pos.view.base.ASettingActivity;
import ir.co.meldavo.pos.view.base.TypeFaceActivity;

import time.CurrentTime;

import listener.TimeSetListener;

import schedule.ScheduleItem;

import sheba.AccountRepository;
import sheba.Account;

import ui.format.FormatUtils;

import logging.Logger;

import navigation.Navigator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;

/**
 * Implements TimeSetListener so the hour/minute dialog built in showTimePicker can report the
 * chosen time back to this activity's onTimeSet.
 */
public class DateFormActivity extends ASettingActivity implements TimeSetListener {
    private RelativeLayout beginBox;
    private RelativeLayout endBox;
    private TextView beginLabel;
    private TextView endLabel;
    /**
     * Start of the range. It is mutated in place by the date picker, the time picker and the 2016
     * branch of OnConfirm, and its millis are sent as the report's begin date.
     */
    private Calendar beginCalendar;
    /**
     * End of the range. It starts at 23:59:59 and the time picker only changes hour and minute, so
     * the seconds stay at 59 and the chosen minute is covered in full.
     */
    private Calendar endCalendar;
    private TextView beginDateText;
    private TextView endDateText;
    private TextView thirdText;
    private TextView beginTimeText;
    private TextView endTimeText;
    private ImageView beginIcon;
    private ImageView endIcon;
    private View beginTimeBox;
    private View endTimeBox;

    private Button confirmButton;
    /**
     * Single shared reference for message dialogs. Each dismiss listener reads this field when
     * clicked, so it closes whichever dialog was assigned last.
     */
    private Dialog dialog;

    /**
     * Report kind taken from the intent extras. It stays 0 when the extra is absent, and then no
     * report branch, spinner list or toolbar title matches.
     */
    private int activityType;
    /**
     * Kept at this default unless the activity type is 1004 and the intent carries a data type.
     */
    private int dataType = TypeFaceActivity.QABZ_BARCODE;
    private int chargeType = 2001;

    private String barcodeData;
    private String barcodePrefix;
    private long barcodeNumber;

    /**
     * Accounts in the same order as the account spinner entries. The spinner has one extra
     * trailing "all" entry, so a valid spinner position can equal accounts.size().
     */
    private ArrayList<Account> accounts;
    /**
     * Shifts in spinner order, with the same extra trailing "all shifts" entry as the account
     * list.
     */
    private ArrayList<ScheduleItem> shifts;

    Spinner typeSpinner;
    Spinner accountSpinner;
    Spinner shiftSpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form_date);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        // Every extra is optional; without extras the defaults above stay in force.
        if (getIntent() != null && getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey(TypeFaceActivity.KEY_ACTIVITY_TYPE)) {
                activityType = getIntent().getExtras().getInt(TypeFaceActivity.KEY_ACTIVITY_TYPE);
            }

            // Barcode data is read only for activity type 1004 and only when the data type extra
            // is present.
            if (activityType == ACTIVITY_QABZ &&
                    getIntent().getExtras().containsKey(TypeFaceActivity.KEY_QABZ_GET_DATA_TYPE)) {
                dataType = getIntent().getExtras().getInt(TypeFaceActivity.KEY_QABZ_GET_DATA_TYPE);
                if (dataType == TypeFaceActivity.QABZ_BARCODE) {
                    barcodeData = getIntent().getExtras().getString(TypeFaceActivity.KEY_BARCODE_DATA);
                    // 26 characters: a 13-character prefix followed by a 13-digit number
                    if (barcodeData != null && barcodeData.length() == 26) {
                        barcodePrefix = barcodeData.substring(0, 13);
                        // Long.parseLong throws NumberFormatException if the last 13 characters
                        // are not all digits.
                        barcodeNumber = Long.parseLong(barcodeData.substring(13, 26));
                    }
                }
            }
            // The charge type extra is honoured only for activity type 1003; otherwise chargeType
            // keeps 2001.
            if (activityType == ACTIVITY_CHARGE &&
                    getIntent().getExtras().containsKey(TypeFaceActivity.KEY_CHARGE_TYPE)) {
                chargeType = getIntent().getExtras().getInt(TypeFaceActivity.KEY_CHARGE_TYPE);
            }
        }

        // initUi must run after activityType is read, because it picks spinner entries and
        // visibility from it. The calendars are created afterwards, which is fine because initUi
        // only reads them later from click listeners.
        initUi();
        // Today at 00:00:00.000, so an untouched form covers exactly the current day.
        beginCalendar = Calendar.getInstance();
        beginCalendar.set(Calendar.MILLISECOND, 0);
        beginCalendar.set(Calendar.SECOND, 0);
        beginCalendar.set(Calendar.MINUTE, 0);
        beginCalendar.set(Calendar.HOUR_OF_DAY, 0);

        // Today at 23:59:59.000. Together with the begin value, an untouched form passes the
        // end-before-begin check.
        endCalendar = Calendar.getInstance();
        endCalendar.set(Calendar.MILLISECOND, 0);
        endCalendar.set(Calendar.SECOND, 59);
        endCalendar.set(Calendar.MINUTE, 59);
        endCalendar.set(Calendar.HOUR_OF_DAY, 23);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Logger.log(this, "dispatchKeyEvent");
        // Enter key-up acts like pressing the visible confirm button.
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
            if (confirmButton != null && confirmButton.getVisibility() == View.VISIBLE) {
                OnConfirm(null);
            }
            // Enter key-up is not passed to super, so views never receive it. Every other event
            // goes through the normal dispatch.
            return false;
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onTimeSet(int type, int hourOfDay, int minute) {
        // Type 0 is the begin time and type 1 the end time, matching the type passed to
        // showTimePicker. Only hour and minute change: begin keeps second 0 and end keeps second
        // 59, so choosing 14:30 for the end gives 14:30:59.
        if (type == 0) {
            beginCalendar.set(Calendar.MINUTE, minute);
            beginCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            beginTimeText.setText(FormatUtils.toPersianPadded(hourOfDay) + ":" + FormatUtils.toPersianPadded(minute));
        } else if (type == 1) {
            endCalendar.set(Calendar.MINUTE, minute);
            endCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            endTimeText.setText(FormatUtils.toPersianPadded(hourOfDay) + ":" + FormatUtils.toPersianPadded(minute));
        }
    }

    /**
     * Checks the range in order (begin missing, end missing, end before begin) and shows a message
     * dialog on the first failure. Otherwise it builds a Bundle for the current activityType and
     * navigates. Any other activityType does nothing on a valid range.
     */
    public void OnConfirm(View v) {
        if (beginCalendar == null) {
            checkDialogState();
            dialog = DialogFactory.createConfirmTextDialog(this, getString(R.string.please_select_begin_date),
                    -1, getString(R.string.confirm), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    }, true);
            dialog.show();
        } else if (endCalendar == null) {
            checkDialogState();
            dialog = DialogFactory.createConfirmTextDialog(this, getString(R.string.please_select_end_time),
                    -1, getString(R.string.confirm), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    }, true);
            dialog.show();
        } else if (beginCalendar != null && endCalendar != null && endCalendar.before(beginCalendar)) {
            dialog = DialogFactory.createConfirmTextDialog(this, getString(R.string.date_error_1),
                    -1, getString(R.string.confirm), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    }, true);
            dialog.show();
        } else {
            // Transaction report: full begin/end timestamps plus the chosen state index (0, 1 or
            // 2, following the list order built in initUi).
            if (activityType == ACTIVITY_SETTING_SHOP_SUB_TRANSACTION) {
                Bundle bundle = new Bundle();
                bundle.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, activityType);
                bundle.putLong(TypeFaceActivity.KEY_BEGIN_DATE, this.beginCalendar.getTimeInMillis());
                bundle.putLong(TypeFaceActivity.KEY_END_DATE, this.endCalendar.getTimeInMillis());

                // The spinner position itself is sent as the state, so reordering the list in
                // initUi changes its meaning.
                bundle.putInt(TypeFaceActivity.KEY_TRANSACTION_STATE, typeSpinner.getSelectedItemPosition());
                // This matches the account part of isAccountFilterVisible, so accountSpinner and
                // accounts are set here. The "all" entry yields an empty string.
                if (!AppPreferences.getInstance().getSelectedAccount().isEmpty()) {
                    bundle.putString(TypeFaceActivity.KEY_TRANSACTION_SELECTED_ACCOUNT, getSelectedAccountId());
                }
                // Added whenever shifts are enabled, even when the shift spinner stayed hidden
                // because no shifts exist; then position 0 is the "all shifts" entry and an empty
                // id is sent.
                if (isShiftFilterVisible()) {
                    bundle.putString(TypeFaceActivity.KEY_TRANSACTION_SELECTED_SHIFT, getSelectedShiftId());
                }

                Navigator.showTransactionReport(this, bundle);
            } else if (activityType == ACTIVITY_SETTING_SHOP_ALL_TRANSACTION) {
                Bundle bundle = new Bundle();
                bundle.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, activityType);
                bundle.putLong(TypeFaceActivity.KEY_BEGIN_DATE, this.beginCalendar.getTimeInMillis());
                bundle.putLong(TypeFaceActivity.KEY_END_DATE, this.endCalendar.getTimeInMillis());

                bundle.putInt(TypeFaceActivity.KEY_TRANSACTION_STATE, typeSpinner.getSelectedItemPosition());
                if (!AppPreferences.getInstance().getSelectedAccount().isEmpty()) {
                    bundle.putString(TypeFaceActivity.KEY_TRANSACTION_SELECTED_ACCOUNT, getSelectedAccountId());
                }
                if (isShiftFilterVisible()) {
                    bundle.putString(TypeFaceActivity.KEY_TRANSACTION_SELECTED_SHIFT, getSelectedShiftId());
                }

                Navigator.showSummaryReport(getActivity(), bundle);
            } else if (activityType == ACTIVITY_SETTING_SHOP_DAILY_REPORT) {
                // Daily report: only the begin date is used, and its time of day is replaced by
                // fixed start and end times.
                Bundle bundle = new Bundle();
                bundle.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, activityType);

                // These sets change beginCalendar itself: the begin millis are taken at 00:00:00
                // on the chosen day.
                beginCalendar.set(Calendar.HOUR_OF_DAY, 0);
                beginCalendar.set(Calendar.MINUTE, 0);
                beginCalendar.set(Calendar.SECOND, 0);
                bundle.putLong(TypeFaceActivity.KEY_BEGIN_DATE, this.beginCalendar.getTimeInMillis());

                // The end millis come from the same calendar moved to 23:59:59. After this branch
                // beginCalendar keeps that late time, and endCalendar is ignored.
                beginCalendar.set(Calendar.HOUR_OF_DAY, 23);
                beginCalendar.set(Calendar.MINUTE, 59);
                beginCalendar.set(Calendar.SECOND, 59);
                bundle.putLong(TypeFaceActivity.KEY_END_DATE, this.beginCalendar.getTimeInMillis());

                // Sends a transaction type code derived from the spinner position, not the raw
                // position.
                bundle.putInt(TypeFaceActivity.KEY_TRANSACTION_TYPE, getTransactionType(typeSpinner.getSelectedItemPosition()));

                Navigator.showSummaryReport(getActivity(), bundle);
            }
        }
    }

    // Maps the type spinner position to a transaction type code
    private int getTransactionType(int position) {
        // Positions follow the 2016 list order in initUi (all, purchase, charge, bill payment,
        // kala barg), so position 2 returns 2113.
        if (position == 0) {
            return TRANSACTION_ALL;
        } else if (position == 1) {
            return TRANSACTION_KHARID;
        } else if (position == 2) {
            return TRANSACTION_CHARGE;
        } else if (position == 3) {
            return TRANSACTION_QABZ;
        } else if (position == 4) {
            return TRANSACTION_KALABARG_KHARID;
        }
        // Any other position, including -1 from an empty spinner, falls back to the same code as
        // position 0.
        return TRANSACTION_ALL;
    }

    /**
     * Returns the account number at the spinner position, or an empty string for the trailing
     * "all" entry.
     */
    private String getSelectedAccountId() {
        int selected = accountSpinner.getSelectedItemPosition();
        // With 3 accounts, positions 0..2 map to accounts and position 3 is "all", so 3 >= 3
        // returns "".
        if (selected >= accounts.size()) {
            return "";
        }

        return accounts.get(selected).getSheba();
    }

    /**
     * Returns the shift id as text, or an empty string for the trailing "all shifts" entry, using
     * the same position rule as accounts.
     */
    private String getSelectedShiftId() {
        int selected = shiftSpinner.getSelectedItemPosition();
        if (selected >= shifts.size()) {
            return "";
        }
        return shifts.get(selected).getId() + "";
    }

    /**
     * Title depends on activityType, so this runs only after onCreate has read the extras; unknown
     * types keep the default title.
     */
    private void initToolbar() {
        if (activityType == ACTIVITY_SETTING_SHOP_SUB_TRANSACTION) {
            setToolBarTitle(getString(R.string.sub_transaction_report));
        } else if (activityType == ACTIVITY_SETTING_SHOP_ALL_TRANSACTION) {
            setToolBarTitle(getString(R.string.sum_transaction_report));
        } else if (activityType == ACTIVITY_SETTING_SHOP_DAILY_REPORT) {
            setToolBarTitle(getString(R.string.daily_report));
        }
        setToolbarIcon(mToolbar, R.drawable.ic_calendar);
        initBackButton(mToolbar);
    }

    private void initUi() {
        beginBox = (RelativeLayout) findViewById(R.id.box1);
        endBox = (RelativeLayout) findViewById(R.id.box2);
        beginLabel = (TextView) findViewById(R.id.label1);
        endLabel = (TextView) findViewById(R.id.label2);

        beginDateText = (TextView) findViewById(R.id.et_1);
        // The field is not focusable, so tapping it never opens a keyboard and only opens the date
        // picker.
        beginDateText.setText("");
        beginDateText.setFocusable(false);
        beginDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(0, DateFormActivity.this);
            }
        });
        endDateText = (TextView) findViewById(R.id.et_2);
        endDateText.setText("");

        // Both date fields start with today's date from CurrentTime in Persian digits. Later picks
        // replace this with the Jalali slash string.
        CurrentTime time = new CurrentTime();
        beginDateText.setText(FormatUtils.toPersianDigits(time.getDateText()));
        endDateText.setFocusable(false);
        endDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(1, DateFormActivity.this);
            }
        });
        endDateText.setText(FormatUtils.toPersianDigits(time.getDateText()));

        List<String> list = new ArrayList<>();

        // Type spinner entries exist only for 2004 and 2016. Every other type, including 2015,
        // gets an empty adapter.
        if (activityType == ACTIVITY_SETTING_SHOP_SUB_TRANSACTION) {
            list.add(getString(R.string.successfull_transactions));
            list.add(getString(R.string.unsuccessfull_transactions));
            list.add(getString(R.string.all_transactions));
        } else if (activityType == ACTIVITY_SETTING_SHOP_DAILY_REPORT) {
            list.add(getString(R.string.all));
            list.add(getString(R.string.purchase));
            list.add(getString(R.string.charge));
            list.add(getString(R.string.bill_payment));
            list.add(getString(R.string.kala_barg));
        }

        ArrayAdapter<String> incredibleAdapter = new ArrayAdapter<>(this, R.layout.custom_spinner_layout, list);
        incredibleAdapter.setDropDownViewResource(R.layout.custom_spinner_layout);
        typeSpinner = (Spinner) findViewById(R.id.type_spinner);
        typeSpinner.setAdapter(incredibleAdapter);

        // The account block runs only for 2004/2015 when a selected account is stored; otherwise
        // accounts and accountSpinner stay null.
        if (isAccountFilterVisible()) {
            final String selectedAccount = AppPreferences.getInstance().getSelectedAccount();
            accounts = AccountRepository.listForOwner(Application.getAppContext(),
                    AppPreferences.getInstance().getSwitchType());
            List<String> accountSpinnerList = new ArrayList<>();
            int selectedAccountPos = -1;
            // Each entry shows the account number followed by its bank name from
            // AppUtils.getBankNames, or an empty name when unknown. The stored preference account
            // is remembered as the initial selection.
            for (int i = 0; i < accounts.size(); i++) {
                final String account = accounts.get(i).getSheba();
                String bankName = AppUtils.getBankNames().get(account);
                if (bankName == null) {
                    bankName = "";
                }
                accountSpinnerList.add(FormatUtils.toPersianDigits(account + " " + bankName));

                if (Objects.equals(account, selectedAccount)) {
                    selectedAccountPos = i;
                }
            }
            // The "all" entry goes last so account indexes line up with spinner positions.
            accountSpinnerList.add(getString(R.string.all));

            ArrayAdapter<String> accountAdapter = new ArrayAdapter<>
                    (this, R.layout.custom_spinner_layout, accountSpinnerList);
            accountAdapter.setDropDownViewResource(R.layout.account_spinner_layout);
            accountSpinner = (Spinner) findViewById(R.id.account_spinner);
            accountSpinner.setAdapter(accountAdapter);
            // If no account matches the preference, the spinner keeps its default first position.
            if (selectedAccountPos > -1) {
                accountSpinner.setSelection(selectedAccountPos);
            }
            ((TextView) findViewById(R.id.account_spinner_title)).setVisibility(View.VISIBLE);
            ((RelativeLayout) findViewById(R.id.spinner_lay_account)).setVisibility(View.VISIBLE);
        }

        // Shifts come from ShiftQueries; the entry matching the current shift id in preferences is
        // preselected.
        if (isShiftFilterVisible()) {
            shifts = ShiftQueries.getAllEnabledShifts(this);

            final String selectedShiftId = AppPreferences.getInstance().getCurrentShiftId();
            List<String> shiftSpinnerList = new ArrayList<>();
            int selectedShiftPos = -1;
            for (int i = 0; i < shifts.size(); i++) {
                final String shiftId = shifts.get(i).getId() + "";
                shiftSpinnerList.add(FormatUtils.toPersianDigits(shifts.get(i).getName()));

                if (Objects.equals(shiftId, selectedShiftId)) {
                    selectedShiftPos = i;
                }
            }
            // Appended last for the same index alignment as the accounts list.
            shiftSpinnerList.add(getString(R.string.all_shifts));

            ArrayAdapter<String> shiftAdapter = new ArrayAdapter<>
                    (this, R.layout.custom_spinner_layout, shiftSpinnerList);
            shiftAdapter.setDropDownViewResource(R.layout.account_spinner_layout);
            shiftSpinner = (Spinner) findViewById(R.id.shift_spinner);
            shiftSpinner.setAdapter(shiftAdapter);
            if (selectedShiftPos > -1) {
                shiftSpinner.setSelection(selectedShiftPos);
            }
            // The shift controls appear only when at least one enabled shift exists, although the
            // spinner is always filled.
            if (shifts.size() > 0) {
                ((TextView) findViewById(R.id.shift_spinner_title)).setVisibility(View.VISIBLE);
                ((RelativeLayout) findViewById(R.id.spinner_lay_shift)).setVisibility(View.VISIBLE);
            }
        }

        thirdText = (TextView) findViewById(R.id.et_3);
        beginIcon = (ImageView) findViewById(R.id.icon1);
        beginIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(0, DateFormActivity.this);
            }
        });
        endIcon = (ImageView) findViewById(R.id.icon2);
        endIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(1, DateFormActivity.this);
            }
        });

        beginTimeText = (TextView) findViewById(R.id.et_1_time);
        endTimeText = (TextView) findViewById(R.id.et_2_time);

        confirmButton = (Button) findViewById(R.id.confirm_btn);
        confirmButton.setText(R.string.preview);

        // The summary report has no type filter, so its spinner, title and container are hidden.
        if (activityType == ACTIVITY_SETTING_SHOP_ALL_TRANSACTION) {
            typeSpinner.setVisibility(View.GONE);
            findViewById(R.id.type_title).setVisibility(View.GONE);
            findViewById(R.id.spinner_lay).setVisibility(View.GONE);
        }

        beginTimeBox = findViewById(R.id.box1_time);
        beginTimeBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePicker(0, DateFormActivity.this, DateFormActivity.this);
            }
        });

        endTimeBox = findViewById(R.id.box2_time);
        endTimeBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePicker(1, DateFormActivity.this, DateFormActivity.this);
            }
        });

        // The daily report uses a single date: the end box and both time boxes are hidden, and the
        // begin label becomes a plain date label.
        if (activityType == ACTIVITY_SETTING_SHOP_DAILY_REPORT) {
            endBox.setVisibility(View.GONE);
            beginTimeBox.setVisibility(View.GONE);
            endTimeBox.setVisibility(View.GONE);

            beginLabel.setText(R.string.date);
            endLabel.setVisibility(View.GONE);

        }

        // Called last because it depends only on activityType and the toolbar set in onCreate.
        initToolbar();
    }


    /**
     * Builds an hour/minute dialog preset from the begin (type 0) or end (type 1) calendar. It
     * reports back through listener.onTimeSet only when the dialog button is pressed; closing it
     * any other way leaves the calendars unchanged.
     */
    private void showTimePicker(final int type, final Activity context, final TimeSetListener listener) {
        final Dialog picker = new Dialog(context);
        picker.requestWindowFeature(Window.FEATURE_NO_TITLE);
        picker.setContentView(R.layout.dialog_exp_picker);

        // The picker reuses the exp_year/exp_month pickers of its layout for hours and minutes.
        final NumberPicker hour = (NumberPicker) picker.findViewById(R.id.exp_year);
        final String[] numbers = new String[]{
                "۰۰", "۰۱", "۰۲", "۰۳", "۰۴", "۰۵", "۰۶", "۰۷", "۰۸", "۰۹", "۱۰", "۱۱", "۱۲", "۱۳", "۱۴", "۱۵",
                "۱۶", "۱۷", "۱۸", "۱۹", "۲۰", "۲۱", "۲۲", "۲۳"
        };
        // One display label per value: 24 labels for 0–23 here and 60 for 0–59 below, indexed by
        // value minus the minimum.
        hour.setDisplayedValues(numbers);
        hour.setMaxValue(23);
        hour.setMinValue(0);

        final NumberPicker min = (NumberPicker) picker.findViewById(R.id.exp_month);
        final String[] numbers2 = new String[]{
                "۰۰", "۰۱", "۰۲", "۰۳", "۰۴", "۰۵", "۰۶", "۰۷", "۰۸", "۰۹", "۱۰", "۱۱", "۱۲", "۱۳", "۱۴", "۱۵",
                "۱۶", "۱۷", "۱۸", "۱۹", "۲۰", "۲۱", "۲۲", "۲۳", "۲۴", "۲۵", "۲۶", "۲۷", "۲۸", "۲۹",
                "۳۰", "۳۱", "۳۲", "۳۳", "۳۴", "۳۵", "۳۶", "۳۷", "۳۸", "۳۹", "۴۰", "۴۱", "۴۲", "۴۳",
                "۴۴", "۴۵", "۴۶", "۴۷", "۴۸", "۴۹", "۵۰", "۵۱", "۵۲", "۵۳", "۵۴", "۵۵", "۵۶", "۵۷", "۵۸", "۵۹"
        };
        min.setDisplayedValues(numbers2);
        min.setMaxValue(59);
        min.setMinValue(0);

        // Reads the calendars directly, so this must only run after onCreate has created them; the
        // click listeners guarantee that.
        if (type == 0) {
            hour.setValue(beginCalendar.get(Calendar.HOUR_OF_DAY));
            min.setValue(beginCalendar.get(Calendar.MINUTE));
        } else if (type == 1) {
            hour.setValue(endCalendar.get(Calendar.HOUR_OF_DAY));
            min.setValue(endCalendar.get(Calendar.MINUTE));
        }

        final Button dismis = (Button) picker.findViewById(R.id.dismis);
        dismis.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the raw integer values; onTimeSet formats them back into Persian-padded
                // text.
                listener.onTimeSet(type, hour.getValue(), min.getValue());
                picker.dismiss();
            }
        });

        picker.show();

    }


    /**
     * Builds a Jalali year/month/day dialog preset from the relevant calendar. On confirm it
     * converts the pick to Gregorian and writes year, month and day into that same calendar,
     * leaving its time of day untouched.
     */
    private void showDatePicker(final int type, final Activity context) {
        final Dialog picker = new Dialog(context);
        picker.requestWindowFeature(Window.FEATURE_NO_TITLE);
        picker.setContentView(R.layout.dialog_date_picker);

        // The fallback to a fresh Calendar only matters when the field is null. Otherwise c is the
        // live shared calendar, not a copy.
        final Calendar c;
        if (type == 0) {
            c = (beginCalendar == null ? Calendar.getInstance() : beginCalendar);
        } else {
            c = (endCalendar == null ? Calendar.getInstance() : endCalendar);
        }

        // The presets come from the Jalali form of c, e.g. a Jalali month of 7 shows at month
        // index 6.
        final JalaliDate j = CalendarUtils.createJalaliDate(context, c);

        final NumberPicker year = (NumberPicker) picker.findViewById(R.id.year_picker);
        // Years are limited to 1350–1450 on the Jalali scale.
        year.setMaxValue(1450);
        year.setMinValue(1350);
        year.setValue(j.getYear());

        final NumberPicker month = (NumberPicker) picker.findViewById(R.id.month_picker);
        // Month values are 0-based indexes into R.array.persianMonths, hence the minus one here
        // and the plus one when building the JalaliDate.
        month.setMaxValue(11);
        month.setMinValue(0);
        month.setDisplayedValues(getResources().getStringArray(R.array.persianMonths));
        month.setValue(j.getMonth() - 1);

        final NumberPicker day = (NumberPicker) picker.findViewById(R.id.day_picker);
        // Day allows 1–31 for every month. The JalaliDate constructor rejects impossible days by
        // throwing InvalidDayException.
        day.setMaxValue(31);
        day.setMinValue(1);
        day.setValue(j.getDay());

        final Button dismis = (Button) picker.findViewById(R.id.dismis);
        dismis.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (type == 0) {
                    try {
                        // Converts the 0-based month index back to a 1-based Jalali month.
                        JalaliDate ret = new JalaliDate(context, year.getValue(), month.getValue() + 1, day.getValue());
                        DateParts g = CalendarUtils.toGregorianDate(context, ret);
                        Calendar i = beginCalendar;
                        beginCalendar.set(Calendar.YEAR, g.getYear());
                        // DateParts months are 1-based while Calendar.MONTH is 0-based, so a
                        // Gregorian month 3 becomes Calendar.MONTH 2.
                        beginCalendar.set(Calendar.MONTH, g.getMonth() - 1);
                        beginCalendar.set(Calendar.DAY_OF_MONTH, g.getDay());
                        // The text shows the Jalali slash form, not the Persian-digit text set in
                        // initUi.
                        beginDateText.setText(ret.toSlashString());
                    } catch (InvalidDayException e) {
                        // On an invalid day the calendar and text stay as they were: a fixed
                        // message is shown, the picker closes and the method returns before the
                        // shared dismiss below.
                        dialog = DialogFactory.createConfirmTextDialog(DateFormActivity.this,
                                "لطفا تاریخ را به صورت صحیح انتخاب نمایید",
                                -1, getString(R.string.confirm), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        dialog.dismiss();
                                    }
                                }, true);
                        dialog.show();
                        picker.dismiss();
                        return;
                    }
                } else {
                    try {
                        JalaliDate ret = new JalaliDate(context, year.getValue(), month.getValue() + 1, day.getValue());
                        DateParts g = CalendarUtils.toGregorianDate(context, ret);
                        Calendar i = endCalendar;
                        endCalendar.set(Calendar.YEAR, g.getYear());
                        endCalendar.set(Calendar.MONTH, g.getMonth() - 1);
                        endCalendar.set(Calendar.DAY_OF_MONTH, g.getDay());
                        endDateText.setText(ret.toSlashString());
                    } catch (InvalidDayException e) {
                        dialog = DialogFactory.createConfirmTextDialog(DateFormActivity.this,
                                "لطفا تاریخ را به صورت صحیح انتخاب نمایید",
                                -1, getString(R.string.confirm), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        dialog.dismiss();
                                    }
                                }, true);
                        dialog.show();
                        picker.dismiss();
                        return;
                    }
                }
                // Reached only after a successful conversion; both catch branches dismiss and
                // return on their own.
                picker.dismiss();
            }
        });

        picker.show();

    }

    /**
     * True only for report types 2004 and 2015, and only when a selected account is stored in
     * preferences.
     */
    private boolean isAccountFilterVisible() {
        if (AppPreferences.getInstance().getSelectedAccount().isEmpty()) {
            return false;
        }

        return activityType == ACTIVITY_SETTING_SHOP_SUB_TRANSACTION ||
                activityType == ACTIVITY_SETTING_SHOP_ALL_TRANSACTION;
    }

    /**
     * True only for report types 2004 and 2015, and only when shifts are enabled in preferences;
     * OnConfirm uses the same check to decide whether to send a shift id.
     */
    private boolean isShiftFilterVisible() {
        if (!AppPreferences.getInstance().isShiftEnabled()) {
            return false;
        }

        return activityType == ACTIVITY_SETTING_SHOP_SUB_TRANSACTION ||
                activityType == ACTIVITY_SETTING_SHOP_ALL_TRANSACTION;
    }

    /**
     * Closes a still-showing dialog before the shared dialog field is reassigned, so the earlier
     * one does not stay on screen without a reference.
     */
    private void checkDialogState() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
