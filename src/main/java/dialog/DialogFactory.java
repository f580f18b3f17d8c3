/*
 * Builds the app's modal dialogs and wires their buttons, keys and list clicks to callbacks,
 * Navigator screens or stored preferences. Each create method inflates a layout from the parent
 * Activity, hands it to an AlertDialog.Builder with the shared MyAlertDialogStyle, looks up views
 * by id, and attaches listeners that capture the created dialog so they can dismiss it. Apart from
 * the Qadir dialog, the dialog is returned unshown, so the caller decides when to show it. The
 * password dialogs read and write AppPreferences for stored passwords, failure counters and block
 * flags. Their nested message dialogs live in the static currentDialog so that button handlers can
 * dismiss them later, and two nested adapters render list rows and receipt rows.
 */
package dialog;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import navigation.Navigator;

import ui.format.FormatUtils;

import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.model.Application;
import ir.co.meldavo.pos.view.base.TypeFaceActivity;
import ir.co.meldavo.pos.view.cart.CartActivity;
import ir.co.meldavo.pos.view.factor.factor.SelectedProductsActivity;
import ir.co.meldavo.pos.view.factor.product.model.FactorProduct;
import ir.co.meldavo.pos.view.factor.product.model.ProductRef;
import ir.co.meldavo.pos.view.ghadir.QadirInquiry;

import app.bankcard.CardUtils;
import date.DateFormatter;
import app.bankcard.Transaction;

import app.billing.PosChecks;

import app.prefs.AppPreferences;

import app.snackbar.SnackbarFactory;

import app.util.AppUtils;
import app.dialog.StringResultCallback;

import validation.InputValidator;

import listitem.DoubleLineItem;
import listitem.ListItem;
import listitem.SingleLineItem;

import product.ProductCallback;

import shift.ShiftCallback;

import factor.FactorKeyCallback;

import schedule.ScheduleItem;

import logging.Logger;

import ui.edittext.EditTextSetup;

import support.SupportPassChecker;

import app.holder.DoubleLineViewHolder;
import app.holder.InflatedViewHolder;
import app.holder.SingleLineViewHolder;

import java.util.ArrayList;

public class DialogFactory {
    /**
     * Holds the message dialog most recently opened by the change-password checks. The dismiss
     * lambdas and dismissBlockedDialog read this field when the button is clicked, not when the
     * dialog is built, so they close whichever dialog is stored at that moment. Opening another
     * message before the first is closed replaces the reference.
     */
    private static Dialog currentDialog;

    /**
     * Built once, when the class loads, from the asset path held in R.string.app_font, using the
     * application context. Application.getAppContext() must therefore be ready before this class
     * is first touched. ChargeTypeAdapter rows and the child-view loops in the list dialogs apply
     * it.
     */
    public static Typeface font = Typeface.createFromAsset(Application.getAppContext().getAssets(), Application.getAppContext().getString(R.string.app_font));

    /**
     * Lets the user set a price for a product. It shows the name and a quantity line, and on OK it
     * builds a new FactorProduct from the given one with the entered price. When a callback is
     * given, the product goes to the callback. Otherwise the product is placed in an Intent under
     * "data", returned to the parent's caller with result code 322, and the parent Activity
     * finishes. A positive existing unit price switches the dialog to edit mode.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static Dialog createAddFactorProductDialog(Activity parentActivity, FactorProduct data,
                                                      final ProductCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity, R.style.MyAlertDialogStyle);
        LayoutInflater inflater = parentActivity.getLayoutInflater();
        // Inflated without a parent view; builder.setView attaches it to the dialog window when
        // the dialog is created.
        final View layout = inflater.inflate(R.layout.dialog_add_factor_product, null);
        builder.setView(layout);

        final TextView label = layout.findViewById(R.id.tv_product_name);
        final TextView weightLabel = layout.findViewById(R.id.tv_product_barcode);
        final EditText priceEditText = layout.findViewById(R.id.et_2);
        final TextView b_ok = layout.findViewById(R.id.b_ok);

        // Focus goes to the price field so typing starts there as soon as the dialog shows.
        priceEditText.requestFocus();
        // The watcher rewrites the field through FormatUtils.toPersianDigits after each change.
        // Calling setText inside onTextChanged fires the watcher again, and the lastMobile
        // comparison stops the cycle once a pass leaves the text as it was before the change.
        EditTextSetup.configure(priceEditText, false, new TextWatcher() {
            String lastMobile = "";

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Records the text before the edit; null or empty text is stored as "" so the
                // comparison below never sees null.
                lastMobile = !TextUtils.isEmpty(s) ? s.toString() : "";
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Rewrites only when the new text differs from the text before the change,
                // ignoring case. Without this guard every setText would trigger another setText.
                if (!s.toString().equalsIgnoreCase(lastMobile)) {
                    priceEditText.setText(FormatUtils.toPersianDigits(s.toString()));
                    // setText moves the caret, so it is put back at the end of the new text to
                    // keep typing appending.
                    priceEditText.setSelection(s.length());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        });

        label.setText(data.getName());
        // The quantity is cast to int before formatting, so a fractional quantity loses its
        // fraction (2.75 is shown as 2). It is then passed through formatAmount, gets a currency
        // suffix, and has its digits converted for display.
        weightLabel.setText(FormatUtils.toPersianDigits(FormatUtils.formatAmount("" + (int) data.getQuantity()) + " ریال"));

        final Dialog dialog = builder.create();

        // Only a price above zero counts as an existing price. In that case the field is prefilled
        // with the number's string form and the OK button is relabelled for editing. Zero or
        // negative leaves the field empty and keeps the layout's button text.
        if (data.getUnitPrice() > 0) {
            priceEditText.setText(data.getUnitPrice() + "");
            b_ok.setText(R.string.edit);
        }

        b_ok.setOnClickListener(v -> {
            // Commas from amount formatting are stripped and the digits are turned back to ASCII
            // before validation, so a field showing "1,500" is checked as "1500".
            String weightString = priceEditText.getText().toString();
            weightString = weightString.replace(",", "");
            weightString = FormatUtils.toEnglishDigits(weightString);

            // Only an empty string or exactly "0" is rejected. Inputs such as "00" or "0.5" pass.
            // The snackbar appears on the parent's content view and the dialog stays open for
            // another try.
            if (weightString.isEmpty() || weightString.equals("0")) {
                SnackbarFactory.makeSnackbar(Application.getAppContext(), parentActivity.findViewById(android.R.id.content), parentActivity.getString(R.string.enter_weight_or_count), "", null);
                return;
            }

            // The dialog closes before the result is delivered, so a callback or a finishing
            // parent never acts with this dialog still on screen.
            dialog.dismiss();
            // A fresh FactorProduct is filled in rather than the passed one being changed. Unit
            // and category become new ProductRef objects built from their id and name, so
            // data.getUnit() and data.getCategory() must be non-null here.
            FactorProduct productBridgeData = new FactorProduct();
            productBridgeData.setId(data.getId());
            productBridgeData.setQuantity(data.getQuantity());
            productBridgeData.setName(data.getName());
            productBridgeData.setUnit(new ProductRef(data.getUnit().getId(), data.getUnit().getName()));
            productBridgeData.setCategory(new ProductRef(data.getCategory().getId(), data.getCategory().getName()));
            // The price comes from the field text with commas removed and digits converted to ASCII.
            // Double.parseDouble throws NumberFormatException for text that is not a plain decimal
            // number.
            productBridgeData.setUnitPrice(Double.parseDouble(weightString));

            // send data to calling activity
            Bundle bundle = new Bundle();
            bundle.putSerializable("data", productBridgeData);
            // A non-null callback takes precedence. Only without one is the product sent back
            // through setResult and the parent Activity finished.
            if (callback != null) {
                callback.onProductSelected(productBridgeData);
            } else {
                Intent intent = new Intent(parentActivity, SelectedProductsActivity.class);
                intent.putExtras(bundle);
                parentActivity.setResult(322, intent);
                parentActivity.finish();
            }
        });

        // Cancel only closes the dialog; neither the callback nor the parent hears about it.
        layout.findViewById(R.id.b_cancel).setOnClickListener(view -> dialog.dismiss());

        // Hardware Enter on key-down acts as OK and Back on key-down acts as Cancel; both consume
        // the event so the default handling does not also run. All other keys return false and
        // reach the field normally.
        priceEditText.setOnKeyListener((view, i, keyEvent) -> {
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                layout.findViewById(R.id.b_ok).callOnClick();
                return true;
            } else if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                layout.findViewById(R.id.b_cancel).callOnClick();
                return true;
            }
            return false;
        });

        return dialog;
    }

    /**
     * Asks for a shift name, either for a new shift or for the given existing one. On OK a new
     * ScheduleItem carries the trimmed name, plus id, start time and enabled flag copied from the
     * existing shift when one was passed, and goes to the callback. Cancel reports null to the
     * callback so the caller can tell that nothing was entered.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static Dialog createShiftDialog(Activity parentActivity, ScheduleItem shift,
                                           final ShiftCallback callback) {


        AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity, R.style.MyAlertDialogStyle);
        LayoutInflater inflater = parentActivity.getLayoutInflater();

        View layout = inflater.inflate(R.layout.dialog_add_shift, null);
        builder.setView(layout);

        EditText input = layout.findViewById(R.id.et_2);
        TextView b_ok = layout.findViewById(R.id.b_ok);

        // A non-null shift means edit mode: the field is prefilled with its name and the OK button
        // says edit.
        if (shift != null) {
            input.setText(shift.getName());
            b_ok.setText(R.string.edit);
        }

        input.requestFocus();
        final Dialog dialog = builder.create();
        b_ok.setOnClickListener(view -> {
            // Digits are converted to ASCII and then trimmed, so a name of only spaces counts as
            // empty and is rejected.
            String name = FormatUtils.toEnglishDigits(input.getText().toString()).trim();
            if (name.isEmpty()) {
                SnackbarFactory.makeSnackbar(Application.getAppContext(), parentActivity.findViewById(android.R.id.content), parentActivity.getString(R.string.should_enter_shift_name), "", null);
                return;
            }

            ScheduleItem scheduleItem = new ScheduleItem();
            scheduleItem.setName(name);
            // For a new shift, id, start time and enabled stay at whatever ScheduleItem's defaults
            // are; only an edit carries them over.
            if (shift != null) {
                scheduleItem.setId(shift.getId());
                scheduleItem.setStartTime(shift.getStartTime());
                scheduleItem.setEnabled(shift.getEnabled());
            }

            Bundle bundle = new Bundle();
            bundle.putSerializable("shift", scheduleItem);
            // The dialog is dismissed before the callback runs.
            dialog.dismiss();

            if (callback != null) {
                callback.onShiftResult(scheduleItem);
            }
        });

        // Cancel closes the dialog and, unlike Cancel in the product dialog, calls the callback
        // with null.
        layout.findViewById(R.id.b_cancel).setOnClickListener(view -> {
            dialog.dismiss();
            if (callback != null) {
                callback.onShiftResult(null);
            }
        });

        // Same key handling as the product dialog: Enter on key-down clicks OK and Back on
        // key-down clicks Cancel, and both consume the event.
        input.setOnKeyListener((view, i, keyEvent) -> {
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                layout.findViewById(R.id.b_ok).callOnClick();
                return true;
            } else if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                layout.findViewById(R.id.b_cancel).callOnClick();
                return true;
            }
            return false;
        });

        return dialog;
    }

    /**
     * Changes the password selected by currentPasswordType, with 5001 using the stored shop
     * password and 5002 the stored support password. Checks run in a fixed order and stop at the
     * first failure, which opens a message dialog and leaves this one open: old password, new
     * equal to current (shop only), InputValidator rules, repeat match, then the "0000" rule. On
     * success the new password is stored, the must-change flag is cleared and a snackbar confirms.
     * Cancel also finishes the parent Activity.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static Dialog createChangePassDialog(Activity parentActivity,
                                                int currentPasswordType) {
        AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity, R.style.MyAlertDialogStyle);
        LayoutInflater inflater = parentActivity.getLayoutInflater();

        View layout = inflater.inflate(R.layout.dialog_change_pass, null);
        builder.setView(layout);

        EditText oldPassEDT = layout.findViewById(R.id.et_1);
        EditText newPassEDT = layout.findViewById(R.id.et_2);
        EditText rePassEDT = layout.findViewById(R.id.et_3);
        // Enter on key-down in the repeat field acts as OK. This compares the key code argument i
        // rather than keyEvent.getKeyCode().
        rePassEDT.setOnKeyListener((view, i, keyEvent) -> {
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && i == KeyEvent.KEYCODE_ENTER) {
                Logger.log("", "TextView ENTER");
                layout.findViewById(R.id.b_ok).callOnClick();
                return true;
            }
            return false;
        });
        // One LengthFilter(8) array is shared by all three fields, so each field holds at most 8
        // characters and longer pasted text is cut to 8.
        InputFilter[] Filter = new InputFilter[1];
        Filter[0] = new InputFilter.LengthFilter(8);
        oldPassEDT.setFilters(Filter);
        newPassEDT.setFilters(Filter);
        rePassEDT.setFilters(Filter);

        final Dialog dialog = builder.create();
        layout.findViewById(R.id.b_ok).setOnClickListener(view -> {
            // The keyboard is hidden before any check, so the message dialogs and snackbar that
            // follow are not covered by it.
            hideKeyboard(dialog, parentActivity);
            String oldPass = oldPassEDT.getText().toString();
            String newPass = newPassEDT.getText().toString();
            String rePass = rePassEDT.getText().toString();

            // The old password is compared with equalsIgnoreCase against the stored one for the
            // chosen type.
            if (currentPasswordType == TypeFaceActivity.PASSWORD_TYPE_SHOP) {
                if (!oldPass.equalsIgnoreCase(AppPreferences.getInstance().getShopPassword())) {
                    currentDialog = DialogFactory.createMessageWithConfirmDialog(parentActivity, Application.getAppContext().getString(R.string.before_pass_not_correct), -1, Application.getAppContext().getString(R.string.back), v -> currentDialog.dismiss(), true);
                    currentDialog.show();
                    return;
                }


                // Only the shop type rejects a new password equal to the current one. The support
                // branch has no such check.
                if (newPass.equalsIgnoreCase(AppPreferences.getInstance().getShopPassword())) {
                    currentDialog = DialogFactory.createMessageWithConfirmDialog(parentActivity, Application.getAppContext().getString(R.string.passwords_are_the_same), -1, Application.getAppContext().getString(R.string.back), v -> currentDialog.dismiss(), true);
                    currentDialog.show();
                    return;
                }

            } else if (currentPasswordType == TypeFaceActivity.PASSWORD_TYPE_SUPPORT) {
                if (!oldPass.equalsIgnoreCase(AppPreferences.getInstance().getSecretValueTwo())) {
                    currentDialog = DialogFactory.createMessageWithConfirmDialog(parentActivity, Application.getAppContext().getString(R.string.before_pass_not_correct), -1, Application.getAppContext().getString(R.string.back), v -> currentDialog.dismiss(), true);
                    currentDialog.show();

                    return;
                }
            }

            // A one-element array serves as an out-parameter: validatePassword fills message[0]
            // with the reason when it returns false, and that text becomes the dialog message.
            String[] message = new String[1];
            if (!InputValidator.validatePassword(Application.getAppContext(), newPass, message)) {

                currentDialog = DialogFactory.createMessageWithConfirmDialog(parentActivity, message[0], -1, Application.getAppContext().getString(R.string.back), v -> currentDialog.dismiss(), true);
                currentDialog.show();
                return;
            }


            // The repeat must equal the new password, ignoring case.
            if (!newPass.equalsIgnoreCase(rePass)) {
                currentDialog = DialogFactory.createMessageWithConfirmDialog(parentActivity, Application.getAppContext().getString(R.string.pass_and_re_pass_not_match), -1, Application.getAppContext().getString(R.string.back), v -> currentDialog.dismiss(), true);
                currentDialog.show();
                return;
            }

            // "0000" is rejected only after it has passed validatePassword. Its message dialog
            // closes through the dismissBlockedDialog method reference, which behaves the same as
            // the lambdas above.
            if (newPass.equals("0000")) {
                currentDialog = DialogFactory.createMessageWithConfirmDialog(parentActivity, Application.getAppContext().getString(R.string.pass_should_not_be_0000), -1, Application.getAppContext().getString(R.string.back), DialogFactory::dismissBlockedDialog, true);
                currentDialog.show();
                return;
            }

            // Only types 5001 and 5002 store a new password; any other type reaches this point
            // without an old-password check and stores nothing.
            if (currentPasswordType == TypeFaceActivity.PASSWORD_TYPE_SHOP) {
                AppPreferences.getInstance().setSecretValueOne(newPass);
            } else if (currentPasswordType == TypeFaceActivity.PASSWORD_TYPE_SUPPORT) {
                AppPreferences.getInstance().setSecretValueTwo(newPass);
            }

            dialog.dismiss();
            // The must-change flag is cleared only after every check has passed and the dialog has
            // closed.
            AppPreferences.getInstance().setFirstTimeMerchantPass(false);
            // The success snackbar attaches to the parent's content view, because the dialog has
            // already been dismissed.
            SnackbarFactory.makeSnackbarWithColor(Application.getAppContext(), parentActivity.findViewById(android.R.id.content), Application.getAppContext().getString(R.string.pass_change_successfully), "", null, parentActivity.getResources().getColor(R.color.arghavani));
        });

        // Cancel closes the dialog and also finishes the parent Activity, so the screen behind it
        // does not stay open without a changed password.
        layout.findViewById(R.id.b_cancel).setOnClickListener(view -> {
            dialog.dismiss();
            parentActivity.finish();
        });

        return dialog;
    }

    /**
     * Asks for a password and acts on it by checkPassType: 5001 checks the shop password and then
     * opens a menu route or settings, 5002 checks the support password and opens settings, and
     * 5003 checks the support password and exits the app. Any other type only dismisses on OK.
     * Wrong passwords raise a stored failure counter, and reaching 5 shows the blocked message
     * (5001 also sets the app-blocked flag, while 5002 and 5003 open the blocked screen). A format
     * failure from InputValidator is not counted.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static Dialog createCheckPassDialog(Activity parentActivity, int checkPassType, int menu_way) {
        AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity, R.style.MyAlertDialogStyle);
        LayoutInflater inflater = parentActivity.getLayoutInflater();

        View layout = inflater.inflate(R.layout.dialog_check_pass, null);
        builder.setView(layout);

        // A one-element array lets the click lambda change the counter. It is seeded once, when
        // the dialog is built, from the stored count: the shop counter for 5001 and the support
        // counter for every other type.
        int[] incorrectCounter = new int[1];
        incorrectCounter[0] = 0;
        AppPreferences pref = AppPreferences.getInstance();
        if (checkPassType == TypeFaceActivity.PASSWORD_TYPE_SHOP) {
            incorrectCounter[0] = pref.getShopPassFailCount();
        } else if (checkPassType == TypeFaceActivity.PASSWORD_TYPE_SUPPORT) {
            incorrectCounter[0] = pref.getSupportPassFailCount();
        } else {
            incorrectCounter[0] = pref.getSupportPassFailCount();
        }

        EditText passEDT = layout.findViewById(R.id.et_1);
        // Enter on key-down in the password field clicks OK and consumes the event.
        passEDT.setOnKeyListener((view, i, keyEvent) -> {
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && i == KeyEvent.KEYCODE_ENTER) {
                Logger.log("", "TextView ENTER");
                layout.findViewById(R.id.b_ok).callOnClick();
                return true;
            }
            return false;
        });

        TextView title = layout.findViewById(R.id.label1);

        // The title follows the type; every type other than 5001 and 5002 gets the shop_pass_exit
        // text.
        if (checkPassType == TypeFaceActivity.PASSWORD_TYPE_SHOP) {
            title.setText(Application.getAppContext().getString(R.string.shop_pass_label));
        } else if (checkPassType == TypeFaceActivity.PASSWORD_TYPE_SUPPORT) {
            title.setText(Application.getAppContext().getString(R.string.support_pass_label));
        } else {
            title.setText(R.string.shop_pass_exit);
        }


        final Dialog dialog = builder.create();

        layout.findViewById(R.id.b_ok).setOnClickListener(view -> {
            String pass = passEDT.getText().toString();
            String[] message = new String[1];
            Bundle bundle = new Bundle();
            // Format validation comes first. Input rejected by validatePassword only shows the
            // validator's message, leaves the dialog open and does not change the failure counter.
            if (checkPassType == TypeFaceActivity.PASSWORD_TYPE_SHOP) {
                // Shop password
                if (!InputValidator.validatePassword(Application.getAppContext(), pass, message)) {
                    SnackbarFactory.makeSnackbar(Application.getAppContext(), parentActivity.findViewById(android.R.id.content), message[0], "", null);
                    return;
                }

                // Every successful shop-password path puts 4001 under "KEY_SETING_TYPE", including
                // the menu routes below, which add their own keys to the same bundle.
                bundle.putInt(TypeFaceActivity.KEY_SETTING_TYPE, 4001);
                // The entered digits are converted to ASCII and compared with the stored shop
                // password, ignoring case.
                if (FormatUtils.toEnglishDigits(pass).equalsIgnoreCase(AppPreferences.getInstance().getShopPassword())) {

                    // A correct password resets the shop failure counter to zero.
                    AppPreferences.getInstance().setSecretCounterOne(0);
                    // The class check is exact, so only a CartActivity parent (not a subclass)
                    // uses the menu routes. menu_way 15, 8, 9 and 10 each open their screen and
                    // return. Any other value falls through to settings.
                    if (parentActivity.getClass() == CartActivity.class) {
                        switch (menu_way) {
                            case 15:
                                bundle.putBoolean("FROM_HOME", true);
                                Navigator.openTashimSettingActivity(parentActivity, bundle);
                                dialog.dismiss();
                                return;
                            case 8:
                                bundle.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, TypeFaceActivity.ACTIVITY_SETTING_SHOP_ALL_TRANSACTION);
                                Navigator.openReport(parentActivity, bundle);
                                dialog.dismiss();
                                return;
                            case 9:
                                bundle.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, TypeFaceActivity.ACTIVITY_SETTING_SHOP_SUB_TRANSACTION);
                                Navigator.openReport(parentActivity, bundle);
                                dialog.dismiss();
                                return;
                            case 10:
                                bundle.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, TypeFaceActivity.ACTIVITY_SETTING_SHOP_RE_PRINT_LAST_INVOICE);
                                bundle.putInt(TypeFaceActivity.KEY_TRANSACTION_TYPE, TypeFaceActivity.TRANSACTION_KHARID);
                                Navigator.openTransaction(parentActivity, bundle);
                                dialog.dismiss();
                                return;
                        }
                    }
                    // Reached by non-Cart parents and by unmatched menu_way values.
                    Navigator.openSettings(parentActivity, bundle);

                    dialog.dismiss();

                } else {
                    // The counter is incremented and written back, so the count survives closing
                    // the dialog and restarting the app.
                    incorrectCounter[0]++;
                    AppPreferences.getInstance().setSecretCounterOne(incorrectCounter[0]);
                    // the app is blocked after five wrong attempts
                    if (AppPreferences.getInstance().getShopPassFailCount() == 5) {
                        AppPreferences.getInstance().setShopPassBlock(true);
                        hideKeyboard(dialog, parentActivity);
                        SnackbarFactory.makeSnackbar(Application.getAppContext(), parentActivity.findViewById(android.R.id.content), Application.getAppContext().getString(R.string.your_app_is_blocked), "", null);
                    } else {
                        hideKeyboard(dialog, parentActivity);

                        // The remaining tries are 5 minus the stored count. For example, a count
                        // of 2 shows " 3 " (with digits converted) between the two warning
                        // strings.
                        SnackbarFactory.makeSnackbar(Application.getAppContext(), parentActivity.findViewById(android.R.id.content), Application.getAppContext().getString(R.string.not_valid_pass_error) + "\n" + Application.getAppContext().getString(R.string.if1) + FormatUtils.toPersianDigits(" " + (5 - AppPreferences.getInstance().getShopPassFailCount()) + " ") + Application.getAppContext().getString(R.string.app_is_blocked_if_insert_pass_incorrect), "", null);
                        dialog.dismiss();
                    }
                }
            } else if (checkPassType == TypeFaceActivity.PASSWORD_TYPE_SUPPORT) {
                //Support Pass
                if (!InputValidator.validateSupportPassword(Application.getAppContext(), pass, message)) {
                    SnackbarFactory.makeSnackbar(Application.getAppContext(), parentActivity.findViewById(android.R.id.content), message[0], "", null);
                    return;
                }

                // A correct support password leads to settings with 4002 under "KEY_SETING_TYPE".
                bundle.putInt(TypeFaceActivity.KEY_SETTING_TYPE, 4002);
                // SupportPassChecker.isValid decides, on the digit-converted input; this branch
                // does not read the support password stored in AppPreferences.
                if (SupportPassChecker.isValid(FormatUtils.toEnglishDigits(pass))) {
                    AppPreferences.getInstance().setSupportPassFailCount(0);
                    Navigator.openSettings(parentActivity, bundle);
                    dialog.dismiss();

                } else {
                    // The support counter is incremented, stored, and read back for the limit test
                    // below.
                    incorrectCounter[0]++;
                    AppPreferences.getInstance().setSupportPassFailCount(incorrectCounter[0]);
                    int counter = AppPreferences.getInstance().getSupportPassFailCount();
                    hideKeyboard(dialog, parentActivity);
                    // At exactly 5 the blocked screen opens and this dialog is not dismissed.
                    // Below 5 a short error shows and the dialog closes.
                    if (counter == 5) {
                        SnackbarFactory.makeSnackbar(Application.getAppContext(), parentActivity.findViewById(android.R.id.content), Application.getAppContext().getString(R.string.your_app_is_blocked), "", null);
                        Navigator.openBlockedScreen(parentActivity, null);
                    } else {
                        SnackbarFactory.makeSnackbar(Application.getAppContext(), parentActivity.findViewById(android.R.id.content), Application.getAppContext().getString(R.string.not_valid_pass_error), "", null);
                        dialog.dismiss();
                    }
                }
            } else if (checkPassType == TypeFaceActivity.PASSWORD_TYPE_EXIT) {
                //Check Close Pass
                if (!InputValidator.validateSupportPassword(Application.getAppContext(), pass, message)) {
                    SnackbarFactory.makeSnackbar(Application.getAppContext(), parentActivity.findViewById(android.R.id.content), message[0], "", null);
                    return;
                }

                // A correct password resets the support counter, finishes every Activity in the
                // task, and then ends the process with System.exit(0), so nothing after these
                // calls runs.
                if (SupportPassChecker.isValid(FormatUtils.toEnglishDigits(pass))) {
                    AppPreferences.getInstance().setSupportPassFailCount(0);
                    parentActivity.finishAffinity();
                    System.exit(0);

                } else {
                    // Wrong entries share the support failure counter with type 5002, so failures
                    // in either dialog move toward the same limit of 5.
                    incorrectCounter[0]++;
                    AppPreferences.getInstance().setSupportPassFailCount(incorrectCounter[0]);
                    int counter = AppPreferences.getInstance().getSupportPassFailCount();
                    hideKeyboard(dialog, parentActivity);
                    if (counter == 5) {
                        SnackbarFactory.makeSnackbar(Application.getAppContext(), parentActivity.findViewById(android.R.id.content), Application.getAppContext().getString(R.string.your_app_is_blocked), "", null);
                        Navigator.openBlockedScreen(parentActivity, null);
                    } else {
                        SnackbarFactory.makeSnackbar(Application.getAppContext(), parentActivity.findViewById(android.R.id.content), Application.getAppContext().getString(R.string.not_valid_pass_error), "", null);
                        dialog.dismiss();
                    }
                }
            } else {
                // Unknown types do nothing but close the dialog.
                dialog.dismiss();
            }
        });

        layout.findViewById(R.id.b_cancel).setOnClickListener(view -> {
            dialog.dismiss();
        });

        return dialog;
    }

    /**
     * Clicks the given cancel button when Back is released. It always returns false, so the key
     * event is never consumed and default Back handling still runs. The view and i parameters are
     * unused and exist to match the OnKeyListener shape.
     */
    private static boolean handleBackKeyUp(Button b_cancel, View view, int i, KeyEvent keyEvent){
        if(keyEvent.getAction() == KeyEvent.ACTION_UP && keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK){
            b_cancel.callOnClick();
        }
        return false;

    }

    /**
     * Hides the soft keyboard using the window token of whichever view has focus in the dialog. If
     * nothing in the dialog is focused, nothing is hidden.
     */
    private static void hideKeyboard(Dialog dialog, Activity parentActivity) {
        View view = dialog.getCurrentFocus();
        if (view != null) {
            InputMethodManager manager = (InputMethodManager) parentActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Method-reference form of the dismiss lambdas: it closes whatever currentDialog holds at
     * click time and ignores v.
     */
    private static void dismissBlockedDialog(View v){
        currentDialog.dismiss();
    }

    /**
     * Single-method callback for a confirmed text value, so callers can pass a lambda; the OTP
     * dialog uses it.
     */
    public interface OnValueConfirmedListener {
        void onValueConfirmed(String value);
    }

    /**
     * Takes a one-time code and hands it to the callback once the dialog has closed. Input of any
     * length other than 6 shows an error and leaves the dialog open.
     */
    public static Dialog createOtpLogonDialog(Activity parentActivity, OnValueConfirmedListener callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity, R.style.MyAlertDialogStyle);
        LayoutInflater inflater = parentActivity.getLayoutInflater();

        View layout = inflater.inflate(R.layout.dialog_otp_logon, null);
        builder.setView(layout);

        EditText passEDT = layout.findViewById(R.id.et_1);
        passEDT.setOnKeyListener((view, i, keyEvent) -> {
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && i == KeyEvent.KEYCODE_ENTER) {
                layout.findViewById(R.id.b_ok).callOnClick();
                return true;
            }
            return false;
        });

        final Dialog dialog = builder.create();

        layout.findViewById(R.id.b_ok).setOnClickListener(view -> {
            String otp = passEDT.getText().toString();
            // Only the length is checked, not the characters, so "12ab56" is accepted as well as
            // "123456".
            if (otp.length() != 6) {
                SnackbarFactory.makeSnackbar(Application.getAppContext(), parentActivity.findViewById(android.R.id.content), parentActivity.getString(R.string.otp_logon_count_error), "", null);
                return;
            }
            hideKeyboard(dialog, parentActivity);

            // the code is delivered once the dialog has been dismissed
            dialog.setOnDismissListener(l -> callback.onValueConfirmed(otp));
            // The dismiss listener is set just before dismissing, so the callback fires on this
            // dismissal with the captured otp value.
            dialog.dismiss();
        });

        // Cancel closes the dialog without setting a dismiss listener, so the callback never runs
        // for a cancelled entry.
        layout.findViewById(R.id.b_cancel).setOnClickListener(view -> {
            dialog.dismiss();
        });

        return dialog;
    }

    /**
     * Asks for a factor key. OK converts the digits to ASCII, rejects an empty key, closes the
     * dialog and passes the key to onKeyEntered. Cancel calls callback.onCancel and does not
     * itself dismiss the dialog, leaving closing to whoever handles onCancel.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static Dialog createGetFactorKeyDialog(Activity parentActivity, final FactorKeyCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity, R.style.MyAlertDialogStyle);
        LayoutInflater inflater = parentActivity.getLayoutInflater();
        final View layout = inflater.inflate(R.layout.dialog_get_factor_key, null);
        builder.setView(layout);

        final EditText priceEditText = layout.findViewById(R.id.et_2);
        final TextView b_ok = layout.findViewById(R.id.b_ok);

        priceEditText.requestFocus();
        // Same digit-rewriting watcher as in the product dialog: the field is rewritten through
        // toPersianDigits until a pass leaves the text unchanged, with the caret kept at the end.
        EditTextSetup.configure(priceEditText, false, new TextWatcher() {
            String lastMobile = "";

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                lastMobile = !TextUtils.isEmpty(s) ? s.toString() : "";
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (!s.toString().equalsIgnoreCase(lastMobile)) {
                    priceEditText.setText(FormatUtils.toPersianDigits(s.toString()));
                    priceEditText.setSelection(s.length());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        });

        final Dialog dialog = builder.create();

        b_ok.setOnClickListener(v -> {
            String key = priceEditText.getText().toString();
            // The key is not trimmed, so only truly empty text fails the check below.
            key = FormatUtils.toEnglishDigits(key);

            if (key.isEmpty()) {
                SnackbarFactory.makeSnackbar(Application.getAppContext(), parentActivity.findViewById(android.R.id.content), parentActivity.getString(R.string.insert_factor_key_correctly), "", null);
                return;
            }

            dialog.dismiss();
            if (callback != null) {
                callback.onKeyEntered(key);
            }

        });

        layout.findViewById(R.id.b_cancel).setOnClickListener(view -> {
            callback.onCancel();
        });

        // Enter on key-down clicks OK and Back on key-down clicks Cancel, so Back also ends up in
        // callback.onCancel.
        priceEditText.setOnKeyListener((view, i, keyEvent) -> {
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                layout.findViewById(R.id.b_ok).callOnClick();
                return true;
            } else if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                layout.findViewById(R.id.b_cancel).callOnClick();
                return true;
            }
            return false;
        });

        return dialog;
    }


    /**
     * Shows a list of charge options. Each item is replaced by its entry in
     * AppUtils.getBankNames() when it is a key there, and its digits are converted for display. A
     * click reports the original item at that position, not the displayed text. The dialog is laid
     * out right-to-left and stays open after a selection.
     */
    public static Dialog createChargeTypeDialog(Activity context,
                                                ArrayList<String> items, StringResultCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyAlertDialogStyle);
        LayoutInflater inflater = context.getLayoutInflater();
        View layout = inflater.inflate(R.layout.dialog_show_charge_type, null);
        builder.setView(layout);

        ListView listView = layout.findViewById(R.id.listview);
        ImageView imageView = layout.findViewById(R.id.imageView);
        imageView.setImageResource(R.drawable.dollar);

        ArrayList<String> list = new ArrayList<>();
        // Items that are not keys in the bank-name map are shown as they are, after digit
        // conversion.
        for (String bank : items) {
            if (AppUtils.getBankNames().containsKey(bank)) {
                bank = AppUtils.getBankNames().get(bank);
            }

            bank = FormatUtils.toPersianDigits(bank);
            list.add(bank);
        }

        // The displayed list has exactly one entry per item in the same order, so a click position
        // indexes items directly.
        ArrayAdapter<String> adapter = new ChargeTypeAdapter(Application.getAppContext(), list, R.layout.list_charge_type);
        listView.setAdapter(adapter);

        // the callback gets the original item, not the displayed name
        listView.setOnItemClickListener((adapterView, view, i, l) -> {
            // Nothing here dismisses the dialog on selection.
            callback.onResult(items.get(i));
        });

        Dialog dialog = builder.create();
        Window window = dialog.getWindow();
        // The decor view is switched to right-to-left only when the window exists.
        if (window != null) {
            View v = window.getDecorView();
            v.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }

        return dialog;
    }

    /**
     * Shows a two-option list that works with the given track2. Position 0 opens the barcode
     * reader with KHARID_SHENASE_BARCODE and activity type 1004. Position 1 opens bill info with
     * activity type 1001, the KHARID_SHENASE flag and the KHARID_SHENASE_HANDY type. Other
     * positions do nothing, and no branch dismisses the dialog.
     */
    public static Dialog createKharidShenaseDialog(Activity parentActivity, ArrayList<String> items, final String track2) {
        AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity, R.style.MyAlertDialogStyle);
        LayoutInflater inflater = parentActivity.getLayoutInflater();

        View layout = inflater.inflate(R.layout.dialog_show_charge_type, null);
        builder.setView(layout);

        ListView listView = layout.findViewById(R.id.listview);
        ImageView imageView = layout.findViewById(R.id.imageView);
        imageView.setImageResource(R.drawable.ic_kharid_shenase);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(Application.getAppContext(), R.layout.list_charge_type, R.id.customTextView, items);
        // ChargeTypeAdapter is the adapter set on the list; it applies the shared font to each row
        // as the row is built.
        adapter = new ChargeTypeAdapter(Application.getAppContext(), items, R.layout.list_charge_type);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Bundle bundle = new Bundle();
                // 1004 is the default activity type; position 1 overwrites it with 1001 before
                // navigating.
                bundle.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, TypeFaceActivity.ACTIVITY_QABZ);
                if (i == 0) {
                    bundle.putInt(TypeFaceActivity.KEY_QABZ_GET_DATA_TYPE, TypeFaceActivity.KHARID_SHENASE_BARCODE);
                    bundle.putString(TypeFaceActivity.KEY_TRACK2, track2);
                    Navigator.openBarcodeReader(parentActivity, bundle);
                } else if (i == 1) {
                    bundle.putString(TypeFaceActivity.KEY_TRACK2, track2);
                    bundle.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, TypeFaceActivity.ACTIVITY_KHARID);
                    bundle.putBoolean(TypeFaceActivity.KHARID_SHENASE, true);
                    bundle.putInt(TypeFaceActivity.KHARID_SHENASE_TYPE, TypeFaceActivity.KHARID_SHENASE_HANDY);
                    Navigator.openBillInfo(parentActivity, bundle);
                }

            }
        });

        for (int i = 0; i < listView.getChildCount(); i++) {
            TextView view = listView.getChildAt(i).findViewById(R.id.customTextView);
            view.setTypeface(font);
        }

        Dialog dialog = builder.create();
        Window window = dialog.getWindow();
        // setLayoutDirection needs API 17, hence the version check. The window is used here
        // without a null check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            View v = window.getDecorView();
            v.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }

        return dialog;
    }

    /**
     * Shows up to four shop actions. Each opens the transaction screen with activity type 2001 and
     * a transaction type chosen by position: 0→2112, 1→2117, 2→2113, 3→2114. Then the dialog
     * closes.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static Dialog createShopPageDialog(final Activity parentActivity, ArrayList<String> items) {
        AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity, R.style.MyAlertDialogStyle);
        LayoutInflater inflater = parentActivity.getLayoutInflater();

        View layout = inflater.inflate(R.layout.dialog_show_charge_type, null);
        builder.setView(layout);

        ListView listView = layout.findViewById(R.id.listview);
        ImageView imageView = layout.findViewById(R.id.imageView);
        imageView.setImageResource(R.drawable.ic_shop_page);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(Application.getAppContext(), R.layout.list_charge_type, R.id.customTextView, items);
        adapter = new ChargeTypeAdapter(Application.getAppContext(), items, R.layout.list_charge_type);
        listView.setAdapter(adapter);

        for (int i = 0; i < listView.getChildCount(); i++) {
            TextView view = listView.getChildAt(i).findViewById(R.id.customTextView);
            view.setTypeface(font);
        }

        Dialog dialog = builder.create();
        Window window = dialog.getWindow();

        // The click lambda captures the dialog created above, so it can dismiss it after
        // navigating.
        listView.setOnItemClickListener((adapterView, view, i, l) -> {
            Bundle bundle = new Bundle();
            bundle.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, TypeFaceActivity.ACTIVITY_SETTING_SHOP_RE_PRINT_LAST_INVOICE);
            if (i == 0) {
                bundle.putInt(TypeFaceActivity.KEY_TRANSACTION_TYPE, TypeFaceActivity.TRANSACTION_KHARID);
            } else if (i == 1) {
                bundle.putInt(TypeFaceActivity.KEY_TRANSACTION_TYPE, TypeFaceActivity.TRANSACTION_KALABARG_KHARID);
            } else if (i == 2) {
                bundle.putInt(TypeFaceActivity.KEY_TRANSACTION_TYPE, TypeFaceActivity.TRANSACTION_CHARGE);
            } else if (i == 3) {
                bundle.putInt(TypeFaceActivity.KEY_TRANSACTION_TYPE, TypeFaceActivity.TRANSACTION_QABZ);
            }

            // Navigation happens for every position; a position above 3 opens the transaction
            // screen with only the activity type set.
            Navigator.openTransaction(parentActivity, bundle);
            dialog.dismiss();
        });

        // The decor view is set right-to-left; the window is not null-checked and the method's
        // TargetApi covers the API level.
        window.getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        return dialog;
    }

    /**
     * Shows a plain message with no buttons wired. The dialog keeps the default cancel behaviour,
     * so Back or a touch outside closes it.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static Dialog createMessageDialog(Activity parentActivity, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity, R.style.MyAlertDialogStyle);
        LayoutInflater inflater = parentActivity.getLayoutInflater();

        View layout = inflater.inflate(R.layout.dialog_message, null);
        builder.setView(layout);

        TextView label = layout.findViewById(R.id.label1);
        label.setText(message);

        final Dialog dialog = builder.create();

        return dialog;
    }

    /**
     * Shows a centred message, an optional icon, and one confirm button with the given text and
     * listener. The listener is responsible for closing the dialog, because the button does
     * nothing else. cancelable controls both Back and outside-touch dismissal.
     */
    public static Dialog createMessageWithConfirmDialog(Activity parentActivity, String message,
                                                        int imageId, String buttonText, View.OnClickListener listener, boolean cancelable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity, R.style.MyAlertDialogStyle);
        LayoutInflater inflater = parentActivity.getLayoutInflater();

        View layout = inflater.inflate(R.layout.dialog_message_with_confirm, null);
        builder.setView(layout);

        TextView label = layout.findViewById(R.id.label1);
        label.setText(message);
        label.setGravity(Gravity.CENTER);

        ImageView imageView = layout.findViewById(R.id.page_icon);
        // -1 means keep the icon defined by the layout; any other value is used as a drawable
        // resource id.
        if (imageId != -1) {
            imageView.setImageResource(imageId);
        }

        Button b_ok = layout.findViewById(R.id.confirm);
        b_ok.setText(buttonText);

        // The button only runs this listener. The change-password checks pass listeners that
        // dismiss currentDialog.
        b_ok.setOnClickListener(listener);

        final Dialog dialog = builder.create();
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelable);

        // The confirm button takes focus, so hardware key input starts on it.
        b_ok.requestFocus();

        return dialog;
    }

    /**
     * Same layout as the confirm dialog, but the icon is looked up by R.id.imageView, the button
     * keeps its layout text, and the message is not re-centred. The listener must close the dialog
     * itself.
     */
    public static Dialog createIconConfirmDialog(Activity parentActivity, String message,
                                                 int imageId, View.OnClickListener listener, boolean cancelable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity, R.style.MyAlertDialogStyle);
        LayoutInflater inflater = parentActivity.getLayoutInflater();

        View layout = inflater.inflate(R.layout.dialog_message_with_confirm, null);
        builder.setView(layout);

        TextView label = layout.findViewById(R.id.label1);
        label.setText(message);

        ImageView imageView = layout.findViewById(R.id.imageView);
        if (imageId != -1) {
            imageView.setImageResource(imageId);
        }

        Button b_ok = layout.findViewById(R.id.confirm);
        b_ok.setOnClickListener(listener);

        final Dialog dialog = builder.create();
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelable);

        return dialog;
    }

    /**
     * Two-button dialog. Confirm and cancel each run their own listener, and neither closes the
     * dialog by itself. Button texts come from the layout, and -1 for imageId keeps the layout's
     * icon.
     */
    public static Dialog createConfirmCloseDialog(Activity parentActivity, String message, int imageId, View.OnClickListener confirmListener, View.OnClickListener exitListener, boolean cancelable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity, R.style.MyAlertDialogStyle);
        LayoutInflater inflater = parentActivity.getLayoutInflater();

        View layout = inflater.inflate(R.layout.dialog_message_with_confirm_close, null);
        builder.setView(layout);

        TextView label = layout.findViewById(R.id.label1);
        label.setText(message);

        ImageView imageView = layout.findViewById(R.id.imageView);
        if (imageId != -1) {
            imageView.setImageResource(imageId);
        }

        Button b_ok = layout.findViewById(R.id.confirm);
        b_ok.setOnClickListener(confirmListener);
        Button b_cancel = layout.findViewById(R.id.cancel);
        b_cancel.setOnClickListener(exitListener);

        final Dialog dialog = builder.create();
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelable);

        b_ok.requestFocus();

        return dialog;
    }

    /**
     * Same two-button dialog as createConfirmCloseDialog, with the confirm and cancel texts set by
     * the caller.
     */
    public static Dialog createConfirmCloseWithTextDialog(Activity parentActivity, String message, String okText, String cancelText, int imageId, View.OnClickListener confirmListener, View.OnClickListener exitListener, boolean cancelable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity, R.style.MyAlertDialogStyle);
        LayoutInflater inflater = parentActivity.getLayoutInflater();

        View layout = inflater.inflate(R.layout.dialog_message_with_confirm_close, null);
        builder.setView(layout);

        TextView label = layout.findViewById(R.id.label1);
        label.setText(message);

        ImageView imageView = layout.findViewById(R.id.imageView);
        if (imageId != -1) {
            imageView.setImageResource(imageId);
        }

        Button b_ok = layout.findViewById(R.id.confirm);
        b_ok.setOnClickListener(confirmListener);
        b_ok.setText(okText);
        Button b_cancel = layout.findViewById(R.id.cancel);
        b_cancel.setOnClickListener(exitListener);
        b_cancel.setText(cancelText);

        final Dialog dialog = builder.create();
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelable);

        b_ok.requestFocus();

        return dialog;
    }

    // The card-loading screen's name for createConfirmTextDialog.
    public static Dialog createMessageDialog(Activity parentActivity, String message, int imageId, String buttonText, View.OnClickListener listener, boolean cancelable) {
        return createConfirmTextDialog(parentActivity, message, imageId, buttonText, listener, cancelable);
    }

    // The factor screens' name for the retry / back form of createConfirmCloseWithTextDialog.
    public static Dialog createRetryBackDialog(Activity parentActivity, String message, String okText, String cancelText, int imageId, View.OnClickListener confirmListener, View.OnClickListener exitListener, boolean cancelable) {
        return createConfirmCloseWithTextDialog(parentActivity, message, okText, cancelText, imageId, confirmListener, exitListener, cancelable);
    }

    /**
     * Same as createMessageWithConfirmDialog except that the message keeps the layout's gravity
     * instead of being centred.
     */
    public static Dialog createConfirmTextDialog(Activity parentActivity, String message, int imageId, String buttonText, View.OnClickListener listener, boolean cancelable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity, R.style.MyAlertDialogStyle);
        LayoutInflater inflater = parentActivity.getLayoutInflater();

        View layout = inflater.inflate(R.layout.dialog_message_with_confirm, null);
        builder.setView(layout);

        TextView label = layout.findViewById(R.id.label1);
        label.setText(message);

        ImageView imageView = layout.findViewById(R.id.page_icon);
        if (imageId != -1) {
            imageView.setImageResource(imageId);
        }

        Button b_ok = layout.findViewById(R.id.confirm);
        b_ok.setText(buttonText);

        b_ok.setOnClickListener(listener);

        final Dialog dialog = builder.create();

        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelable);
        b_ok.requestFocus();

        return dialog;
    }

    /**
     * Shows a message in the icon layout with default cancel behaviour and no buttons wired.
     */
    public static Dialog createMessageWithIconDialog(Activity parentActivity, String message, int imageId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity, R.style.MyAlertDialogStyle);
        LayoutInflater inflater = parentActivity.getLayoutInflater();

        View layout = inflater.inflate(R.layout.dialog_message_with_icon, null);
        builder.setView(layout);

        TextView label = layout.findViewById(R.id.label1);
        label.setText(message);

        ImageView imageView = layout.findViewById(R.id.imageView);

        final Dialog dialog = builder.create();

        return dialog;
    }

    /**
     * Asks whether to print, showing a receipt summary built from the transaction, bill id and
     * track2 in a RecyclerView under the message. Confirm and cancel run the caller's listeners
     * with the caller's texts. When the stored print mode is 1, the confirm button and the message
     * are hidden and cancel becomes a back button.
     */
    public static Dialog createPrintQuestionDialog(Activity parentActivity, String message,
                                                   String okText, String cancelText, int imageId, View.OnClickListener confirmListener, View.OnClickListener cancelListener, boolean cancelable, Transaction transaction, String billID, String track2) {
        AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity, R.style.MyAlertDialogStyle);
        LayoutInflater inflater = parentActivity.getLayoutInflater();

        View layout = inflater.inflate(R.layout.dialog_print_question, null);
        builder.setView(layout);

        TextView label = layout.findViewById(R.id.label1);
        label.setText(message);

        ImageView imageView = layout.findViewById(R.id.imageView);
        if (imageId != -1) {
            imageView.setImageResource(imageId);
        }

        Button b_ok = layout.findViewById(R.id.confirm);
        b_ok.setOnClickListener(confirmListener);
        b_ok.setText(okText);

        Button b_cancel = layout.findViewById(R.id.cancel);
        b_cancel.setOnClickListener(cancelListener);
        b_cancel.setText(cancelText);

        // Print mode 1 leaves only the summary and a back button visible.
        if (AppPreferences.getInstance().getPrintMode() == 1) {
            b_ok.setVisibility(View.GONE);
            b_cancel.setText(Application.getAppContext().getString(R.string.back));
            label.setVisibility(View.GONE);
        }

        RecyclerView recyclerView = layout.findViewById(R.id.recycler_view);
        // The summary is built only when the layout has the recycler view, so the transaction and
        // track2 are read only in that case.
        if (recyclerView != null) {
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(new LinearLayoutManager(parentActivity));

            // The rows use types 1 and 2, which InfoRowAdapter maps to single-line and double-line
            // holders.
            ArrayList<ListItem> data = buildPaymentInfoRows(transaction, billID, track2);
            InfoRowAdapter adapter = new InfoRowAdapter(parentActivity, data);
            recyclerView.setAdapter(adapter);
            // Releasing Back while the list has focus clicks the cancel button. The handler
            // returns false, so the key still gets its default handling.
            recyclerView.setOnKeyListener((view, i, keyEvent) -> handleBackKeyUp(b_cancel, view, i, keyEvent));
            // The list scrolls to its last row, so the result and terminal lines are in view
            // first; with 11 rows it scrolls to position 10.
            recyclerView.getLayoutManager().scrollToPosition(adapter.getItemCount()-1);
        }

        final Dialog dialog = builder.create();
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelable);

        b_ok.requestFocus();

        return dialog;
    }

    /**
     * Shows the bill options for the given track2, each with activity type 1004. Position 0 opens
     * the barcode reader with QABZ_BARCODE, and position 1 opens bill entry with QABZ_HANDY. Other
     * positions do nothing, and the dialog is not dismissed on selection.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static Dialog createQabzChargeDialog(final Activity parentActivity,
                                                ArrayList<String> items, final String track2) {
        AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity, R.style.MyAlertDialogStyle);
        LayoutInflater inflater = parentActivity.getLayoutInflater();

        View layout = inflater.inflate(R.layout.dialog_show_charge_type, null);
        builder.setView(layout);

        ListView listView = layout.findViewById(R.id.listview);
        ImageView imageView = layout.findViewById(R.id.imageView);
        imageView.setImageResource(R.drawable.ic_qabz);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(Application.getAppContext(), R.layout.list_charge_type, R.id.customTextView, items);
        adapter = new ChargeTypeAdapter(Application.getAppContext(), items, R.layout.list_charge_type);

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Bundle bundle = new Bundle();
                bundle.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, TypeFaceActivity.ACTIVITY_QABZ);
                if (i == 0) {
                    bundle.putInt(TypeFaceActivity.KEY_QABZ_GET_DATA_TYPE, TypeFaceActivity.QABZ_BARCODE);
                    bundle.putString(TypeFaceActivity.KEY_TRACK2, track2);
                    Navigator.openBarcodeReader(parentActivity, bundle);

                } else if (i == 1) {
                    bundle.putInt(TypeFaceActivity.KEY_QABZ_GET_DATA_TYPE, TypeFaceActivity.QABZ_HANDY);
                    bundle.putString(TypeFaceActivity.KEY_TRACK2, track2);
                    Navigator.openBillEntry(parentActivity, bundle);
                }

            }
        });

        for (int i = 0; i < listView.getChildCount(); i++) {
            TextView view = listView.getChildAt(i).findViewById(R.id.customTextView);
            view.setTypeface(font);
        }

        Dialog dialog = builder.create();
        Window window = dialog.getWindow();

        // The decor view is set right-to-left; the window is used without a null check.
        window.getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        return dialog;
    }

    /**
     * Shows the inquiry details from qadirInquiry, an optional icon, and confirm and cancel
     * buttons that only run the given listeners. Unlike the other factories, this one calls show()
     * itself, so the returned dialog is already on screen.
     */
    public static Dialog createQadirDialog(Activity parentActivity, int imageId, View.OnClickListener confirmListener, View.OnClickListener cancelListener, boolean cancelable, QadirInquiry qadirInquiry) {
        AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity, R.style.MyAlertDialogStyle);
        LayoutInflater inflater = parentActivity.getLayoutInflater();

        View layout = inflater.inflate(R.layout.dialog_qadir, null);
        builder.setView(layout);

        ImageView imageView = layout.findViewById(R.id.page_icon_qadir);
        if (imageId != -1) {
            imageView.setImageResource(imageId);
        }

        Button b_ok = layout.findViewById(R.id.confirm_qadir);
        b_ok.setOnClickListener(confirmListener);

        Button b_cancel = layout.findViewById(R.id.cancel_qadir);
        b_cancel.setOnClickListener(cancelListener);

        RecyclerView recyclerView = layout.findViewById(R.id.recycler_view_qadir);
        if (recyclerView != null) {
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(new LinearLayoutManager(parentActivity));

            ArrayList<ListItem> data = buildQadirInfoRows(qadirInquiry);
            InfoRowAdapter adapter = new InfoRowAdapter(parentActivity, data);
            recyclerView.setAdapter(adapter);

        }

        final Dialog dialog = builder.create();
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelable);
        // Focus is requested before showing, so the confirm button holds it when the window
        // appears.
        b_ok.requestFocus();



        Window window = dialog.getWindow();
        if(window != null) {
            // show without taking focus so the immersive flags are kept, then allow focus again
            int flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            window.setFlags(flags, flags);
            // show() runs while the window is not focusable; the system UI flags are applied after
            // that, and the flag is cleared last so the buttons can take input again.
            dialog.show();
            // Immersive sticky with fullscreen and hide-navigation keeps the status and navigation
            // bars hidden; a swipe shows them only briefly.
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            window.clearFlags(flags);

        }

        return dialog;
    }

    /**
     * Builds the receipt rows in display order: shop name, phone, receipt title, optional yekta
     * code, card bank, masked card number, reference and tracking, date and time, optional bill
     * number, the amount or failure line, and the terminal line. Type 1 rows are single-line and
     * type 2 rows are double-line. transaction and track2 must be non-null.
     */
    private static ArrayList<ListItem> buildPaymentInfoRows(Transaction transaction, String billID, String track2) {
        // Each row is built as (index, index++): Java evaluates arguments left to right, so both
        // get the same value before the increment. The first row gets (0, 0), the second (1, 1),
        // and so on.
        int index = 0;
        ArrayList<ListItem> data = new ArrayList<>();

        // The transaction counts as successful only when its response code is "00", ignoring case.
        // A null response code would throw here.
        boolean isSucceeded = transaction.getResponseCode().equalsIgnoreCase("00");
        data.add(new SingleLineItem(index, index++, AppPreferences.getInstance().getStoryName(-1), -1, 1));
        data.add(new SingleLineItem(index, index++, Application.getAppContext().getString(R.string.shop_phone) + ": " + FormatUtils.toPersianDigits(AppPreferences.getInstance().getStoryPhone(-1)), -1, 1));
        data.add(new SingleLineItem(index, index++, PosChecks.getMenuTitle(TypeFaceActivity.ACTIVITY_KHARID, null) + " / " + PosChecks.getResidenceStatus(true), -1, 1));

        String yektaCode = AppPreferences.getInstance().getUniqueCode();
        // The yekta row is added only for a non-empty code, so every later row's index moves up by
        // one when it is present.
        if(yektaCode != null && !yektaCode.isEmpty()) {
            data.add(new DoubleLineItem(index, index++, Application.getAppContext().getString(R.string.yekta_code) + ":", FormatUtils.toPersianDigits(yektaCode), -1, 2));
        }
        // the card number is the part of track 2 before '='
        String cardNumber = track2.split("=")[0];
        // The issuing bank is looked up from the first six characters of the card number. Track 2
        // with fewer than six characters before '=' would make substring throw.
        data.add(new DoubleLineItem(index, index++, Application.getAppContext().getString(R.string.bank_cart_generator), CardUtils.getBankName(cardNumber.substring(0, 6)), -1, 2));
        // Shows the first six and last four characters around "...". For example, 1234561111112222
        // becomes 123456...2222.
        data.add(new DoubleLineItem(index, index++, Application.getAppContext().getString(R.string.cart_number), FormatUtils.toPersianDigits((cardNumber.substring(0, 6) + "..." + cardNumber.substring(cardNumber.length() - 4, cardNumber.length()))), -1, 2));
        DoubleLineItem refLineItem = null;
        // With a tracking number, the row pairs reference and tracking, joined by "/". Without
        // one, it shows only the reference number under the peygiri label.
        if (transaction.getTrackingNumber() != null) {
            refLineItem = new DoubleLineItem(index, index++, Application.getAppContext().getString(R.string.refrence) + "/" + Application.getAppContext().getString(R.string.peygiri), FormatUtils.toPersianDigits(transaction.getReferenceNumber()) + "/" + FormatUtils.toPersianDigits(transaction.getTrackingNumber()), -1, 2);
            data.add(refLineItem);
        } else {
            data.add(new DoubleLineItem(index, index++, Application.getAppContext().getString(R.string.peygiri), FormatUtils.toPersianDigits(transaction.getReferenceNumber()), -1, 2));
        }
        data.add(new DoubleLineItem(index, index++, FormatUtils.toPersianDigits(DateFormatter.formatDate(transaction.getDate())), FormatUtils.toPersianDigits(FormatUtils.formatTime(transaction.getTime())), -1, 2));
        // The bill row is added only for a non-null, non-empty billID.
        if (billID != null && !billID.equals(""))
            data.add(new DoubleLineItem(index, index++, Application.getAppContext().getString(R.string.bill_no), FormatUtils.toPersianDigits(billID), -1, 2));

        if (isSucceeded) {
            // On success, a discounted-amount row comes before the amount row when the transaction
            // has a discount.
            if (transaction.hasDiscount()) {
                data.add(new DoubleLineItem(index, index++, Application.getAppContext().getString(R.string.with_discount) + ": ", FormatUtils.toPersianDigits(FormatUtils.formatAmount(transaction.getDiscountedAmount())) + Application.getAppContext().getString(R.string.rial), -1, 2));
            }

            // The amount string is parsed as a long, so non-numeric text throws
            // NumberFormatException. A space is appended before formatAmount, and the row's label
            // is the response message for the code.
            data.add(new DoubleLineItem(index, index++, CardUtils.getResponseMessage(transaction.getResponseCode()), FormatUtils.toPersianDigits(FormatUtils.formatAmount(Long.parseLong(transaction.getAmount()) + " ")) + Application.getAppContext().getString(R.string.rial), -1, 2));
        } else {
            // On failure, a single line shows the response message followed by " - " and the code
            // itself.
            data.add(new SingleLineItem(index, index++, CardUtils.getResponseMessage(transaction.getResponseCode()) + " - " + FormatUtils.toPersianDigits(transaction.getResponseCode()), -1, 1));
        }
        data.add(new SingleLineItem(index, index++, Application.getAppContext().getString(R.string.pna_name) + "/" + FormatUtils.toPersianDigits(AppPreferences.getInstance().getTerminalId(-1)), -1, 1));


        return data;
    }

    /**
     * Builds three double-line rows from the inquiry info: trimmed name, trimmed bill id, and the
     * formatted amount with the rial suffix. Indices start at 1 with the same (i, i++) pattern,
     * and getInfo() and its name and bill id must be non-null.
     */
    private static ArrayList<ListItem> buildQadirInfoRows(QadirInquiry qadirInquiry) {
        int i = 1;
        ArrayList<ListItem> data = new ArrayList<>();

        data.add(new DoubleLineItem(i, i++, Application.getAppContext().getString(R.string.family_name_qadir), qadirInquiry.getInfo().getName().trim(), -1, 2));
        data.add(new DoubleLineItem(i, i++, Application.getAppContext().getString(R.string.shenase_qabz_qadir), FormatUtils.toPersianDigits(qadirInquiry.getInfo().getShenaseGhabz().trim()), -1, 2));
        data.add(new DoubleLineItem(i, i++, Application.getAppContext().getString(R.string.amount), FormatUtils.toPersianDigits(FormatUtils.formatAmount(qadirInquiry.getInfo().getAmount() + " ")) + Application.getAppContext().getString(R.string.rial), -1, 2));

        return data;
    }

    /**
     * Shows charge options for the given track2. Position 0 opens the charge screen with charge
     * type 2001 and position 1 with 2002, both with activity type 1003 and the track2 value. Any
     * other position returns without navigating, and the dialog is not dismissed. Releasing Enter
     * on the list selects the first item.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static Dialog createChargeDialog(Activity parentActivity, ArrayList<String> items,
                                            final String track2) {
        AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity, R.style.MyAlertDialogStyle);
        LayoutInflater inflater = parentActivity.getLayoutInflater();

        View layout = inflater.inflate(R.layout.dialog_show_charge_type, null);
        builder.setView(layout);

        ListView listView = layout.findViewById(R.id.listview);
        ImageView imageView = layout.findViewById(R.id.imageView);
        imageView.setImageResource(R.drawable.ic_charge);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(Application.getAppContext(), R.layout.list_charge_type, R.id.customTextView, items);
        adapter = new ChargeTypeAdapter(Application.getAppContext(), items, R.layout.list_charge_type);

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Bundle bundle = new Bundle();
                bundle.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, TypeFaceActivity.ACTIVITY_CHARGE);
                bundle.putString(TypeFaceActivity.KEY_TRACK2, track2);

                if (i == 0) {
                    bundle.putInt(TypeFaceActivity.KEY_CHARGE_TYPE, 2001);
                } else if (i == 1) {
                    bundle.putInt(TypeFaceActivity.KEY_CHARGE_TYPE, 2002);
                } else {
                    return;
                }

                Navigator.openCharge(parentActivity, bundle);
            }
        });

        for (int i = 0; i < listView.getChildCount(); i++) {
            TextView view = listView.getChildAt(i).findViewById(R.id.customTextView);
            view.setTypeface(font);
        }

        // Routes list key events to handleListEnterKey, so releasing Enter acts like tapping
        // position 0.
        listView.setOnKeyListener((view, i, keyEvent) -> handleListEnterKey(listView, view, i, keyEvent));

        Dialog dialog = builder.create();
        Window window = dialog.getWindow();

        window.getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        return dialog;
    }

    /**
     * Lists report choices with a plain ArrayAdapter, so row text keeps the layout's typeface.
     * Clicks are handled by onReportTypeSelected, and nothing here closes the dialog.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static Dialog createShopChargeDialog(Activity parentActivity, ArrayList<String> items) {
        AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity, R.style.MyAlertDialogStyle);
        LayoutInflater inflater = parentActivity.getLayoutInflater();

        View layout = inflater.inflate(R.layout.dialog_show_charge_type, null);
        builder.setView(layout);

        ListView listView = layout.findViewById(R.id.listview);
        ImageView imageView = layout.findViewById(R.id.imageView);
        imageView.setImageResource(R.drawable.ic_shop_page);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(Application.getAppContext(), R.layout.list_charge_type, R.id.customTextView, items);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener((adapterView, view, i, l) -> onReportTypeSelected(parentActivity, adapterView, view, i, l));

        for (int i = 0; i < listView.getChildCount(); i++) {
            TextView view = listView.getChildAt(i).findViewById(R.id.customTextView);
            view.setTypeface(font);
        }

        Dialog dialog = builder.create();
        Window window = dialog.getWindow();

        window.getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        return dialog;
    }

    // ENTER on the list selects its first item
    private static boolean handleListEnterKey(ListView listView, View view, int i, KeyEvent keyEvent){
        // Acts only on key release. performItemClick uses the first child view, position 0 and
        // that position's id. The handler returns false in every case, so Enter is never consumed.
        if (keyEvent.getAction() == KeyEvent.ACTION_UP && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {

            listView.performItemClick(listView.getChildAt(0),0,listView.getItemIdAtPosition(0));
            return false;
        }
        return false;
    }

    /**
     * RecyclerView adapter for ListItem rows. The view type comes from each item's getType(): 1
     * makes a SingleLineViewHolder, 2 a DoubleLineViewHolder, and binding hands the item to the
     * holder's setModel. The rows list is kept by reference, not copied.
     */
    public static class InfoRowAdapter extends RecyclerView.Adapter<InflatedViewHolder> {

        private ArrayList<ListItem> rows;
        private Activity activity;

        public InfoRowAdapter(Activity activity, ArrayList<ListItem> data) {
            this.rows = data;
            this.activity = activity;

        }

        @Override
        public int getItemCount() {
            return rows.size();
        }

        @Override
        public int getItemViewType(final int position) {
            // The item's own type feeds onCreateViewHolder, so a row's type must be 1 or 2 for a
            // holder to be created.
            return rows.get(position).getType();
        }

        @Override
        public void onBindViewHolder(InflatedViewHolder holder, int pos) {
            ListItem model = rows.get(pos);
            holder.setModel(model);
        }

        @Override
        public InflatedViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            InflatedViewHolder holder = null;
            // Types other than 1 and 2 leave holder null; the row builders in this class produce
            // only 1 and 2.
            switch (type) {
                case 1:
                    holder = new SingleLineViewHolder(activity, parent, null);
                    break;
                case 2:
                    holder = new DoubleLineViewHolder(activity, parent, null);
                    break;
            }
            return holder;
        }

    }

    /**
     * ArrayAdapter whose row count and row text come from its own items list. super receives no
     * items, so the base adapter's storage stays empty. Each row is inflated from layoutResId and
     * gets the shared font.
     */
    public static class ChargeTypeAdapter extends ArrayAdapter<String> {

        private ArrayList<String> items;
        private int layoutResId;

        public ChargeTypeAdapter(Context context, ArrayList<String> items, int layoutResId) {
            super(context, layoutResId);

            this.items = items;
            this.layoutResId = layoutResId;
        }


        @Override
        public int getCount() {
            return items.size();
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is ignored, so nothing from a
            // recycled row carries over.
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

            View view = vi.inflate(layoutResId, null);
            TextView tv = view.findViewById(R.id.customTextView);
            tv.setText(items.get(position));
            tv.setTypeface(font);
            return view;
        }

    }

    /**
     * Opens the report screen with activity type 2004 and a transaction type chosen by position:
     * 0→2141, 1→2112, 2→2113, 3→2114. Any other position opens the report with only the activity
     * type set. adapterView, view and l are unused.
     */
    private static void onReportTypeSelected(Activity parentActivity, AdapterView<?> adapterView,
                                             View view, int i, long l) {
        Bundle bundle = new Bundle();
        bundle.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, TypeFaceActivity.ACTIVITY_SETTING_SHOP_SUB_TRANSACTION);
        if (i == 0) {
            bundle.putInt(TypeFaceActivity.KEY_TRANSACTION_TYPE, TypeFaceActivity.TRANSACTION_ALL);
        } else if (i == 1) {
            bundle.putInt(TypeFaceActivity.KEY_TRANSACTION_TYPE, TypeFaceActivity.TRANSACTION_KHARID);
        } else if (i == 2) {
            bundle.putInt(TypeFaceActivity.KEY_TRANSACTION_TYPE, TypeFaceActivity.TRANSACTION_CHARGE);
        } else if (i == 3) {
            bundle.putInt(TypeFaceActivity.KEY_TRANSACTION_TYPE, TypeFaceActivity.TRANSACTION_QABZ);
        }

        Navigator.openReport(parentActivity, bundle);
    }

}
