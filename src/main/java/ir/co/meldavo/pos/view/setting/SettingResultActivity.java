/*
 * Shows one of several read-only lists, built from a saved transaction, a transaction report, the
 * connection settings or the device's build info, and lets the user print or reprint what is
 * shown. onCreate reads the activity type and its lookup keys from the intent. initUi either fills
 * the list directly through a build method or starts a cursor loader whose callback fills it.
 * Every builder replaces the shared items list and then notifies ItemAdapter, which turns each
 * item's view type into a matching holder. OnConfirm branches on the same activity type to drive
 * the ReceiptPrinter singleton, using the transaction, date range and account or shift selections
 * that the build step stored in fields.
 */
package ir.co.meldavo.pos.view.setting;

import android.app.Dialog;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.AppUtils;
import app.util.CounterUtils;
import app.bankcard.CardUtils;
import app.billing.PosChecks;
import app.device.DeviceSerial;
import dialog.DialogFactory;
import reportholder.CardTransactionViewHolder;
import reportholder.ReceiptInfoViewHolder;
import reportholder.TradeResultViewHolder;
import reportholder.TransactionSummaryViewHolder;
import app.holder.DoubleLineViewHolder;
import app.holder.FourLineViewHolder;
import app.holder.SingleLineViewHolder;
import app.prefs.AppPreferences;
import app.print.IntCallback;
import app.print.ReceiptPrinter;
import app.shifts.ShiftQueries;
import app.transactions.TransactionQueries;
import app.transactions.TransactionRecord;
import app.ui.ProgressDialogManager;
import logging.Logger;
import network.NetworkUtils;

import com.balysv.materialripple.MaterialRippleLayout;

import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.model.Application;
import ir.co.meldavo.pos.view.base.ASettingActivity;
import ir.co.meldavo.pos.view.base.TypeFaceActivity;

import java.util.ArrayList;

import ui.format.FormatUtils;
import util.codec.HexUtils;
import listitem.DashLineItem;
import listitem.LineItem;
import listitem.ListItem;
import listitem.DoubleLineItem;
import listitem.FourLineItem;
import listitem.SingleLineItem;
import ui.viewholder.BaseViewHolder;
import ui.viewholder.DashLineViewHolder;
import ui.viewholder.LineViewHolder;

import records.CardTransaction;
import records.ReceiptInfo;
import records.TradeResult;

/**
 * Setting Result - Display transaction, print data, or device info in a list format
 * 
 * <p>This activity displays:
 * <ul>
 *   <li>Transaction details (receipts, reports, summaries)</li>
 *   <li>Device configuration information</li>
 *   <li>Hardware/software characteristics</li>
 * </ul>
 * 
 * <p>Supports reprint and view actions with confirm/cancel buttons.
 * 
 * @see ir.co.meldavo.pos.view.base.ASettingActivity
 */
public class SettingResultActivity extends ASettingActivity {

	/**
	 * Shared by OnConfirm, the Enter-key handler and the report loaders. Its enabled and visible
	 * state decides whether the hardware Enter key can start a print.
	 */
	private Button                  confirmButton;
	private Button                  cancelButton;
	private MaterialRippleLayout    confirmBtnLayout;
	private RecyclerView            recyclerView;
	/**
	 * Stays null when the layout has no recycleView, which is why the direct build methods check
	 * it before notifying. The loader callbacks call it without that check.
	 */
	private ItemAdapter             adapter;
	/**
	 * Each builder assigns a fresh list instead of clearing this one. ItemAdapter reads the field
	 * on every call, so assigning a new list and then calling notifyDataSetChanged is enough to
	 * show it.
	 */
	private ArrayList<ListItem>     items = new ArrayList<>();
	private int                     colorRes;
	private String                  cachedText     = null;
	private boolean                 flag           = false;
	/**
	 * Read from the intent with a default of -1. It picks the intent extras, the toolbar title,
	 * the list builder and the print branch, so all four must stay in step when a type is added.
	 */
	private int                     activityType;
	/**
	 * Comes from the intent for types 2001, 2004, 2005 and 2016 and is fixed to 2141 for 2015.
	 * OnConfirm overwrites it from the stored transaction's process code before printing a
	 * receipt.
	 */
	private int                     transactionType;
	/**
	 * Set only for the period report types (2005, 2015, 2016), and -1 when the extra is missing.
	 * It is passed unchanged to both the loaders and the printer.
	 */
	private long                    beginDate;
	private long                    endDate;
	private ImageView               pageIcon;
	/**
	 * True only when the found transaction's response code equals "00", ignoring case. It decides
	 * whether the last detail row shows the amount or the failure message.
	 */
	private boolean                 success;
	/**
	 * Stays null until buildTransactionDetail finds a match. The receipt print branches and
	 * handlePrinterStatus read it afterwards.
	 */
	private TransactionRecord       transaction    = null;
	private String                  referenceNum;
	private String                  peygiriNum;
	private String                  transactionId;
	/**
	 * Defaults to an empty string when the extra is absent. It filters the 2005 and 2015 queries
	 * and prints, while the 2016 path passes null instead.
	 */
	private String                  selectedAccount;
	private String                  selectedShift;
	/**
	 * A single slot shared by every dialog this screen opens. Its click listeners dismiss whatever
	 * this field holds at click time, so the printer-error paths dismiss the old dialog before
	 * storing a new one.
	 */
	private Dialog                  dialog;

	/**
	 * Reads the extras before initUi runs, because initUi and the build methods branch on the
	 * fields filled in here.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_kharid_result);
		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);

		// An unknown or missing type leaves every key field at its default, and initUi then falls
		// through to buildTransactionDetail, which shows the no-transaction row.
		activityType =   getIntent().getIntExtra(TypeFaceActivity.KEY_ACTIVITY_TYPE, -1);
		if (activityType == ACTIVITY_SETTING_SHOP_RE_PRINT_LAST_INVOICE){
			// Unlike the other branches, this uses Bundle.getInt without a default, so a missing
			// extra gives 0 rather than -1.
			transactionType = getIntent().getExtras().getInt(TypeFaceActivity.KEY_TRANSACTION_TYPE);
		}else if (activityType == ACTIVITY_SETTING_SHOP_RE_PRINT_WITH_REFRENCE_NUM){
			referenceNum = getIntent().getStringExtra(KEY_REFRENCE_NUM);
		}else if (activityType == ACTIVITY_SETTING_SHOP_RE_PRINT_WITH_PEYGIRI_NUM){
			peygiriNum = getIntent().getStringExtra(KEY_PEYGIRI_NUM);
		}else if (activityType == ACTIVITY_SETTING_SHOP_SUB_TRANSACTION){
			transactionId = getIntent().getStringExtra(TypeFaceActivity.KEY_TRANSACTION_ID);
			transactionType = getIntent().getIntExtra(TypeFaceActivity.KEY_TRANSACTION_TYPE, -1);
		}else if(activityType == ACTIVITY_SETTING_SHOP_SUB_TRANSACTION_ALL){
			beginDate = getIntent().getLongExtra(TypeFaceActivity.KEY_BEGIN_DATE, -1);
			endDate = getIntent().getLongExtra(TypeFaceActivity.KEY_END_DATE, -1);
			transactionType = getIntent().getIntExtra(TypeFaceActivity.KEY_TRANSACTION_TYPE, -1);
		}else if(activityType == ACTIVITY_SETTING_SHOP_ALL_TRANSACTION){
			beginDate = getIntent().getLongExtra(TypeFaceActivity.KEY_BEGIN_DATE, -1);
			endDate = getIntent().getLongExtra(TypeFaceActivity.KEY_END_DATE, -1);
			// The sum report always uses type 2141, whatever the caller sent. OnConfirm's 2015
			// branch also passes TRANSACTION_ALL, so the two stay equal.
			transactionType = TRANSACTION_ALL;
		}else if(activityType == ACTIVITY_SETTING_SHOP_DAILY_REPORT){
			beginDate = getIntent().getLongExtra(TypeFaceActivity.KEY_BEGIN_DATE, -1);
			endDate = getIntent().getLongExtra(TypeFaceActivity.KEY_END_DATE, -1);
			transactionType = getIntent().getIntExtra(TypeFaceActivity.KEY_TRANSACTION_TYPE, -1);
		}
		// Bundle.getString with a default returns "" when the key is absent, so later checks treat
		// "not given" and "empty" the same way.
		selectedAccount = getIntent().getExtras().getString(TypeFaceActivity.KEY_TRANSACTION_SELECTED_ACCOUNT, "");
		selectedShift = getIntent().getExtras().getString(TypeFaceActivity.KEY_TRANSACTION_SELECTED_SHIFT, "");
		// Must come after the fields above are set, since the branch choice in initUi depends on
		// them.
		initUi();
	}

	/**
	 * Looks up the views, attaches the adapter and then starts exactly one data source for the
	 * activity type: a loader for the period reports, or a direct build call for every other type.
	 */
	private void initUi() {
		recyclerView = (RecyclerView) findViewById(R.id.recycleView);
		confirmButton = (Button) findViewById(R.id.confirm_btn);
		confirmBtnLayout = (MaterialRippleLayout) findViewById(R.id.confirm_btn_lay);

		cancelButton = (Button) findViewById(R.id.cancel_btn);

		// The adapter is created only when the RecyclerView exists. The build methods tolerate its
		// absence, but the loader callbacks call adapter without checking.
		if (recyclerView != null) {
			recyclerView.setHasFixedSize(true);
			LinearLayoutManager layoutmanager = new LinearLayoutManager(getApplicationContext());
			recyclerView.setLayoutManager(layoutmanager);
			adapter = new ItemAdapter();
			recyclerView.setAdapter(adapter);
		}

		pageIcon = (ImageView) findViewById(R.id.page_icon);

		// Runs before the build calls. For 2007 and 2008 the button text is then set to print
		// here, while 2015 and 2016 get their print text inside initToolbar.
		initToolbar();

		// Types 2005 and 2015 both use loader id 1001. That causes no clash, because one activity
		// instance takes only one of these branches.
		if (activityType == ACTIVITY_SETTING_SHOP_SUB_TRANSACTION_ALL){
			getSupportLoaderManager().initLoader(1001, null, subTransactionLoader);
		}else if (activityType == ACTIVITY_SETTING_SUPPORT_CONNECTION_CONFIGURATION_VIEW){
			confirmButton.setVisibility(View.VISIBLE);
			confirmButton.setText(R.string.print);
			buildConnectionConfig();
		}else if (activityType == ACTIVITY_SETTING_SUPPORT_REPORT_HARD_WARE) {
			confirmButton.setVisibility(View.VISIBLE);
			confirmButton.setText(R.string.print);
			buildDeviceInfo();
		}else if (activityType == ACTIVITY_SETTING_SUPPORT_REPORT_SOFT_WARE) {
			// The software-info view offers no print action. With the button hidden, the Enter-key
			// handler also ignores key presses.
			confirmButton.setVisibility(View.GONE);
			buildDeviceInfo();
		}else if(activityType == ACTIVITY_SETTING_SHOP_DAILY_REPORT){
			getSupportLoaderManager().initLoader(1003, null, dailyReportLoader);
		}else if(activityType == ACTIVITY_SETTING_SHOP_ALL_TRANSACTION){
			getSupportLoaderManager().initLoader(1001, null, sumReportLoader);
		}else {
			// Covers 2001 to 2004 and any other type. Only 2001 to 2004 run a lookup, so any other
			// type ends on the no-transaction row with both buttons hidden.
			buildTransactionDetail();
		}

	}

	/**
	 * Sets a default reprint title and icon, then replaces the title, and for some types the
	 * confirm text, by activity type. Types with no branch, such as 2005 and 2009, keep the
	 * default title.
	 */
	private void initToolbar() {
		setToolbarIcon(mToolbar, R.drawable.ic_shop_page);
		setToolBarTitle(getString(R.string.re_print_last_invoice));

		if (activityType == ACTIVITY_SETTING_SHOP_SUB_TRANSACTION){
			setToolBarTitle(getString(R.string.sub_transaction));
		}else if (activityType == ACTIVITY_SETTING_SHOP_RE_PRINT_WITH_PEYGIRI_NUM ||
				  activityType == ACTIVITY_SETTING_SHOP_RE_PRINT_WITH_REFRENCE_NUM || 
					activityType == ACTIVITY_SETTING_SHOP_RE_PRINT_LAST_INVOICE){
			
			setToolBarTitle(getString(R.string.re_print));
			// All three lookup-based reprint modes share the same title and button text. Only the
			// way the transaction is found differs between them.
			confirmButton.setText(R.string.reprint_bill);
		}else if (activityType == ACTIVITY_SETTING_SUPPORT_CONNECTION_CONFIGURATION_VIEW){
			setToolBarTitle(getString(R.string.setting_view));
		}else if (activityType == ACTIVITY_SETTING_SUPPORT_REPORT_HARD_WARE){
			setToolBarTitle(getString(R.string.hardware_config));
		}else if (activityType == ACTIVITY_SETTING_SHOP_ALL_TRANSACTION){
			setToolBarTitle(getString(R.string.sum_transaction_report));
			confirmButton.setText(R.string.print);
		}else if (activityType == ACTIVITY_SETTING_SHOP_DAILY_REPORT){
			setToolBarTitle(getString(R.string.daily_report));
			confirmButton.setText(R.string.print);
		}
		// Called last so the back navigation is attached to the toolbar after its title and icon
		// are set.
		initBackButton(mToolbar);
	}

	/**
	 * Public with a View argument so it can serve as a click handler. It goes through the normal
	 * back handling rather than calling finish directly.
	 */
	public void OnCancel(View v) {
		onBackPressed();
	}

	/**
	 * Runs the print action for the current activity type. It disables the confirm button first so
	 * repeated taps or Enter presses cannot start a second print while one is running. Most
	 * branches finish the activity at the end; 2007 and 2008 return early and keep the screen
	 * open.
	 */
	public void OnConfirm(View v) {

		confirmButton.setEnabled(false);
		confirmButton.setClickable(false);
		confirmButton.setFocusableInTouchMode(false);
		// Only a print state of 0 calls the printer here, and a state of 3 shows the no-paper
		// dialog instead. Any other state does nothing in this branch.
		if(activityType == ACTIVITY_SETTING_SUPPORT_REPORT_HARD_WARE){
			if (ReceiptPrinter.getInstance().getPrintState() == 0) {
				ReceiptPrinter.getInstance().printDeviceInfo();
			}else if (ReceiptPrinter.getInstance().getPrintState() == 3) {
				dialog = DialogFactory.createConfirmTextDialog(this, getString(R.string.printer_dont_have_paper),
						-1, getString(R.string.confirm), new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						}, true);
				dialog.show();
			}
			// Sleeps two seconds on the calling thread and only then re-enables the button, so
			// presses made during the pause reach a disabled button.
			try {
				Thread.sleep(2000);
				confirmButton.setEnabled(true);
				confirmButton.setClickable(true);
				confirmButton.setFocusableInTouchMode(true);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Returns before the common re-enable and finish at the end, so the hardware info
			// screen stays open after printing.
			return;

		}else if(activityType == ACTIVITY_SETTING_SUPPORT_CONNECTION_CONFIGURATION_VIEW){
			if (ReceiptPrinter.getInstance().getPrintState() == 0) {
				ReceiptPrinter.getInstance().printSettingsReport();
			}else if (ReceiptPrinter.getInstance().getPrintState() == 3) {
				// Records the no-paper state so that the next successful report print, in the
				// 2005, 2015 or 2016 branches, counts one new roll and clears the flag.
				AppPreferences.getInstance().setPrinterNoPaper(true);
				dialog = DialogFactory.createConfirmTextDialog(this, getString(R.string.printer_dont_have_paper),
						-1, getString(R.string.confirm), new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						}, true);
				dialog.show();
			}
			// v is null when this method is called from the Enter key or from the retry dialog, so
			// the passed view is touched only when a real button was clicked.
			if (v != null) {
				v.setEnabled(true);
				v.setClickable(true);
				v.setFocusableInTouchMode(true);
			}

			try {
				Thread.sleep(2000);
				confirmButton.setEnabled(true);
				confirmButton.setClickable(true);
				confirmButton.setFocusableInTouchMode(true);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return;

		}
		else if(activityType == ACTIVITY_SETTING_SHOP_RE_PRINT_WITH_REFRENCE_NUM || activityType == ACTIVITY_SETTING_SHOP_RE_PRINT_WITH_PEYGIRI_NUM || activityType == ACTIVITY_SETTING_SHOP_SUB_TRANSACTION){
			// The stored process code determines the transaction type again, because the 2002 and
			// 2003 paths never read a type extra. The transaction is normally non-null here: a
			// failed lookup hides the confirm button, and the Enter key needs it visible.
			transactionType = CardUtils.getTransactionMenuId(this.transaction.getProcessCode());

			// The callback may run after finish at the end of this method. On result 0 it
			// increments the general print counter. On any other result it swaps in a
			// confirm-or-close dialog, where confirm retries the print through OnConfirm(null) and
			// close finishes the activity.
			ReceiptPrinter.getInstance().printTransaction(transaction, transactionType, new IntCallback() {
				@Override
				public void onResult(int result) {
					if (result == 0) {
						CounterUtils.incrementReprintPurchaseCount();
					}else{
						// has error
						if (dialog != null)
							dialog.dismiss();

						dialog = DialogFactory.createConfirmCloseDialog(SettingResultActivity.this,
								getString(R.string.please_check_printer), -1, onConfirmClick, onCancelClick, false);
						dialog.show();

						ProgressDialogManager.getInstance().dismiss();
					}
				}
			});
		} else if(activityType == ACTIVITY_SETTING_SHOP_ALL_TRANSACTION){

			// Prints up to two reports, one for switch 0 and one for switch 1, each gated by its
			// own readiness check. A terminal that is ready for both gets two printouts in that
			// order.
			if (PosChecks.isReadyForBasicTransaction()) {
				if (ReceiptPrinter.getInstance().getPrintState() == 0) {
					ReceiptPrinter.getInstance().printReport(activityType, TRANSACTION_ALL, beginDate, endDate, 0,
							selectedAccount, selectedShift);
					// Roll counting happens after a successful start: if a no-paper state was
					// stored earlier, new paper is assumed. For example, a stored flag with
					// rollCount 5 becomes rollCount 6 and the flag is cleared, so the next print
					// does not count again.
					if (AppPreferences.getInstance().isPrinterNoPaper()){
						long rollCount = AppPreferences.getInstance().getRollCount();
						rollCount++;
						AppPreferences.getInstance().setRollCount(rollCount);
						AppPreferences.getInstance().setPrinterNoPaper(false);
					}
				}
				else if (ReceiptPrinter.getInstance().getPrintState() == 3) {
					AppPreferences.getInstance().setPrinterNoPaper(true);
					dialog = DialogFactory.createConfirmTextDialog(this, getString(R.string.printer_dont_have_paper),
							-1, getString(R.string.confirm), new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dialog.dismiss();
								}
							}, true);
					dialog.show();
				}
			}
			// This check is independent of the switch-0 block above, so a failure or a no-paper
			// dialog there does not stop the switch-1 print.
			if (PosChecks.isReadyForFullTransaction()) {
				if (ReceiptPrinter.getInstance().getPrintState() == 0) {
					ReceiptPrinter.getInstance().printReport(activityType, TRANSACTION_ALL, beginDate, endDate, 1,
							selectedAccount, selectedShift);
					if (AppPreferences.getInstance().isPrinterNoPaper()){
						long rollCount = AppPreferences.getInstance().getRollCount();
						rollCount++;
						AppPreferences.getInstance().setRollCount(rollCount);
						AppPreferences.getInstance().setPrinterNoPaper(false);
					}
				}
				else if (ReceiptPrinter.getInstance().getPrintState() == 3) {
					AppPreferences.getInstance().setPrinterNoPaper(true);
					dialog = DialogFactory.createConfirmTextDialog(this, getString(R.string.printer_dont_have_paper),
							-1, getString(R.string.confirm), new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dialog.dismiss();
								}
							}, true);
					dialog.show();
				}
			}
		}else if(activityType == ACTIVITY_SETTING_SHOP_DAILY_REPORT){
			// Same two-pass pattern as 2015, but it uses the transaction type from the intent and
			// passes null for account and shift, so the daily report is never filtered by those
			// selections.
			if (PosChecks.isReadyForBasicTransaction()) {
				if (ReceiptPrinter.getInstance().getPrintState() == 0) {
					ReceiptPrinter.getInstance().printReport(activityType, transactionType, beginDate, endDate, 0,
							null, null);
					if (AppPreferences.getInstance().isPrinterNoPaper()){
						long rollCount = AppPreferences.getInstance().getRollCount();
						rollCount++;
						AppPreferences.getInstance().setRollCount(rollCount);
						AppPreferences.getInstance().setPrinterNoPaper(false);
					}
				}
				else if (ReceiptPrinter.getInstance().getPrintState() == 3) {
					AppPreferences.getInstance().setPrinterNoPaper(true);
					dialog = DialogFactory.createConfirmTextDialog(this, getString(R.string.printer_dont_have_paper),
							-1, getString(R.string.confirm), new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dialog.dismiss();
								}
							}, true);
					dialog.show();
				}
			}
			if (PosChecks.isReadyForFullTransaction()) {
				if (ReceiptPrinter.getInstance().getPrintState() == 0) {
					ReceiptPrinter.getInstance().printReport(activityType, transactionType, beginDate, endDate, 1,
							null, null);
					if (AppPreferences.getInstance().isPrinterNoPaper()){
						long rollCount = AppPreferences.getInstance().getRollCount();
						rollCount++;
						AppPreferences.getInstance().setRollCount(rollCount);
						AppPreferences.getInstance().setPrinterNoPaper(false);
					}
				}
				else if (ReceiptPrinter.getInstance().getPrintState() == 3) {
					AppPreferences.getInstance().setPrinterNoPaper(true);
					dialog = DialogFactory.createConfirmTextDialog(this, getString(R.string.printer_dont_have_paper),
							-1, getString(R.string.confirm), new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dialog.dismiss();
								}
							}, true);
					dialog.show();
				}
			}
		}else if(activityType == ACTIVITY_SETTING_SHOP_SUB_TRANSACTION_ALL){
			if (ReceiptPrinter.getInstance().getPrintState() == 0) {
				ReceiptPrinter.getInstance().printReport(activityType, transactionType, beginDate, endDate,
						AppPreferences.getInstance().getSwitchType(), selectedAccount, selectedShift);
				if (AppPreferences.getInstance().isPrinterNoPaper()){
					long rollCount = AppPreferences.getInstance().getRollCount();
					rollCount++;
					AppPreferences.getInstance().setRollCount(rollCount);
					AppPreferences.getInstance().setPrinterNoPaper(false);
				}
			}
			else if (ReceiptPrinter.getInstance().getPrintState() == 3) {
				AppPreferences.getInstance().setPrinterNoPaper(true);
				dialog = DialogFactory.createConfirmTextDialog(this, getString(R.string.printer_dont_have_paper),
						-1, getString(R.string.confirm), new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						}, true);
				dialog.show();
			}
		}
		else{
			// The fallback receipt reprint, used for 2001 and any other type. Unlike the 2002 to
			// 2004 branch, its result goes to handlePrinterStatus, which counts prints by
			// transaction type.
			transactionType = CardUtils.getTransactionMenuId(this.transaction.getProcessCode());

			ReceiptPrinter.getInstance().printTransaction(transaction, transactionType,
					result -> handlePrinterStatus(result));
		}


		// Re-enables the button and closes the screen right after the print has been started.
		// Success or failure is then reported only through the print callbacks.
		confirmButton.setEnabled(true);
		confirmButton.setClickable(true);
		confirmButton.setFocusableInTouchMode(true);
		this.finish();
	}

	/******************************************************************* Click Listeneres */

	View.OnClickListener onConfirmClick = new View.OnClickListener() {
		// Retry action of the printer-error dialog. It dismisses the dialog first, then runs
		// OnConfirm again with a null view and the unchanged activity type and transaction.
		@Override
		public void onClick(View v) {
			dialog.dismiss();
			SettingResultActivity.this.OnConfirm(null);
		}
	};

	View.OnClickListener onCancelClick = new View.OnClickListener() {
		// Close action of the printer-error dialog. It gives up on printing and finishes the
		// activity.
		@Override
		public void onClick(View v) {
			dialog.dismiss();
			SettingResultActivity.this.finish();
		}
	};


	/**
	 * Maps a hardware Enter key release to the confirm action. It fires only when the button is
	 * visible and enabled, so a hidden, disabled or print-locked button blocks it. The event is
	 * always passed on to the superclass.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		Logger.debug(this, "dispatchKeyEvent");

		if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
			if (event.getAction() == KeyEvent.ACTION_UP) {
				if (confirmButton != null && confirmButton.getVisibility() == View.VISIBLE && confirmButton.isEnabled()) {
					OnConfirm(null);
				}
			}
		}
		return super.dispatchKeyEvent(event);
	}

	/******************************************************************* Build Items */

	private void buildDeviceInfo() {
		items = new ArrayList<>();
		if (activityType == ACTIVITY_SETTING_SUPPORT_REPORT_HARD_WARE) {

			SingleLineItem singleLineItem = new SingleLineItem(1, 1, getString(R.string.hardware_charectritics),
					-1, 1);
			items.add(singleLineItem);

			DoubleLineItem modelItem = new DoubleLineItem(2, 2, getString(R.string.model) + ":",
					Build.MODEL, -1, 2);
			items.add(modelItem);

			// The serial number comes from the DeviceSerial singleton, while model and OS version
			// come from android.os.Build.
			DoubleLineItem serialItem = new DoubleLineItem(3, 3, getString(R.string.serial) + ":",
					DeviceSerial.getInstance().getSerialNumber(), -1, 2);
			items.add(serialItem);

			DoubleLineItem osItem = new DoubleLineItem(4, 4, getString(R.string.os_version) + ":",
					Build.VERSION.RELEASE, -1, 2);
			items.add(osItem);

			// SDK_INT is an int, so an empty string is appended to turn it into the text the row
			// needs.
			DoubleLineItem sdkItem = new DoubleLineItem(5, 5, getString(R.string.sdk_version) + ":",
					Build.VERSION.SDK_INT + "", -1, 2);
			items.add(sdkItem);

			DoubleLineItem appItem = new DoubleLineItem(6, 6, getString(R.string.app_version) + ":",
					AppUtils.getAppVersionName(this), -1, 2);
			items.add(appItem);

		}else if(activityType == ACTIVITY_SETTING_SUPPORT_REPORT_SOFT_WARE) {

			SingleLineItem singleLineItem = new SingleLineItem(1, 1, getString(R.string.software_charectritics),
					-1, 1);
			items.add(singleLineItem);

			DoubleLineItem osItem = new DoubleLineItem(2, 2, Build.VERSION.RELEASE,
					getString(R.string.os_version) + ":", -1, 2);
			items.add(osItem);

			DoubleLineItem sdkItem = new DoubleLineItem(3, 3, Build.VERSION.SDK_INT + "",
					getString(R.string.sdk_version) + ":", -1, 2);
			items.add(sdkItem);

			// Uses the application context for the version name, where the hardware branch uses
			// this activity. Both give the same package version.
			DoubleLineItem appItem = new DoubleLineItem(4, 4, AppUtils.getAppVersionName(Application.getAppContext()),
					getString(R.string.app_version) + ":", -1, 2);
			items.add(appItem);

		}
		// Guards against a missing RecyclerView, in which case the list is built but never shown.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
	/**
	 * Builds the connection settings rows: a heading, terminal and merchant ids, the optional
	 * unique code, store details, server address and port, the device's network info and the
	 * function type. A missing stored value shows the dash string instead of leaving the row out.
	 */
	private void buildConnectionConfig() {
		items = new ArrayList<>();

		SingleLineItem singleLineItem = new SingleLineItem(1, 1, getString(R.string.connection_configuration),
				-1, 1);
		items.add(singleLineItem);

		DoubleLineItem terminalItem;
		// Each preference getter here is called with -1. A null result selects the dash row, and a
		// present value is converted to Persian digits before display.
		if(AppPreferences.getInstance().getTerminalId(-1) != null){
			terminalItem = new DoubleLineItem(2, 2, getString(R.string.terminal_number) + ":",
					FormatUtils.toPersianDigits(AppPreferences.getInstance().getTerminalId(-1)), -1, 2);
		}else {
			terminalItem = new DoubleLineItem(2, 2, getString(R.string.terminal_number) + ":",
					getString(R.string.dash), -1, 2);
		}
		items.add(terminalItem);

		DoubleLineItem merchantItem;
		if (AppPreferences.getInstance().getMerchantId(-1) != null) {
			merchantItem = new DoubleLineItem(3, 3, getString(R.string.merchant_label) + ":",
					FormatUtils.toPersianDigits(AppPreferences.getInstance().getMerchantId(-1)), -1, 2);
		}else {
			merchantItem = new DoubleLineItem(3, 3, getString(R.string.merchant_label) + ":",
					getString(R.string.dash), -1, 2);
		}
		items.add(merchantItem);

		// The heading, terminal and merchant rows take order values 1 to 3, so the numbering
		// continues at 4. Optional rows advance it only when they are added, keeping the order
		// contiguous. For example, with no unique code the store name row gets 4 instead of 5.
		int orderIndex = 4;
		String yektaCode = AppPreferences.getInstance().getUniqueCode();
		if(yektaCode != null && ! yektaCode.isEmpty()){
			DoubleLineItem yektaCodeItem = new DoubleLineItem(orderIndex, orderIndex, getString(R.string.yekta_code) + ":",
					FormatUtils.toPersianDigits(yektaCode), -1, 2);
			items.add(yektaCodeItem);
			orderIndex++;
		}

		DoubleLineItem storyNameItem;
		if(AppPreferences.getInstance().getStoryName(-1) != null){
			storyNameItem = new DoubleLineItem(orderIndex, orderIndex, getString(R.string.story_name) + ":",
					FormatUtils.toPersianDigits(AppPreferences.getInstance().getStoryName(-1)), -1, 2);
		}else {
			storyNameItem = new DoubleLineItem(orderIndex, orderIndex, getString(R.string.story_name) + ":",
					getString(R.string.dash), -1, 2);
		}
		items.add(storyNameItem);
		orderIndex++;

		DoubleLineItem shopPhoneItem;
		if(AppPreferences.getInstance().getStoryPhone(-1) != null){
			shopPhoneItem = new DoubleLineItem(orderIndex, orderIndex, getString(R.string.shop_phone) + ":",
					FormatUtils.toPersianDigits(AppPreferences.getInstance().getStoryPhone(-1)), -1, 2);

		}else {
			shopPhoneItem = new DoubleLineItem(orderIndex, orderIndex, getString(R.string.shop_phone) + ":",
					getString(R.string.dash), -1, 2);

		}
		items.add(shopPhoneItem);
		orderIndex++;

		DoubleLineItem shopCodeItem;
		if(AppPreferences.getInstance().getPostalCode(-1) != null){
			shopCodeItem = new DoubleLineItem(orderIndex, orderIndex, getString(R.string.shop_postal_code) + ":",
					FormatUtils.toPersianDigits(AppPreferences.getInstance().getPostalCode(-1)), -1, 2);

		}else {
			shopCodeItem = new DoubleLineItem(orderIndex, orderIndex, getString(R.string.shop_postal_code) + ":",
					getString(R.string.dash), -1, 2);
		}
		items.add(shopCodeItem);
		orderIndex++;

		DoubleLineItem ipAddressItem;
		if(AppPreferences.getInstance().getIpAddress(-1) != null){
			// The server IP is shown as stored, without the Persian-digit conversion that the
			// other numeric rows get.
			ipAddressItem = new DoubleLineItem(orderIndex, orderIndex, getString(R.string.ip_address) + ":",
					AppPreferences.getInstance().getIpAddress(-1), -1, 2);

		}else {
			ipAddressItem = new DoubleLineItem(orderIndex, orderIndex, getString(R.string.ip_address) + ":",
					getString(R.string.dash), -1, 2);

		}
		items.add(ipAddressItem);
		orderIndex++;

		DoubleLineItem ipPortItem;
		// The port getter returns an int, so -1 rather than null marks it as unset.
		if(AppPreferences.getInstance().getIpPort(-1) != -1){
			ipPortItem = new DoubleLineItem(orderIndex, orderIndex, getString(R.string.port_address) + ":",
					"" + AppPreferences.getInstance().getIpPort(-1), -1, 2);

		}else {
			ipPortItem = new DoubleLineItem(orderIndex, orderIndex, getString(R.string.port_address) + ":",
					"" + getString(R.string.dash), -1, 2);

		}
		items.add(ipPortItem);
		orderIndex++;

		String deviceIPAddress = NetworkUtils.getDeviceIp(SettingResultActivity.this);
		// The device IP row is left out when the lookup returns an empty string. The gateway check
		// below also handles null, but this one and the subnet check do not.
		if(!deviceIPAddress.isEmpty()){
			DoubleLineItem ipDeviceItem = new DoubleLineItem(orderIndex, orderIndex, getString(R.string.ip_device) + ":",
					deviceIPAddress, -1, 2);
			items.add(ipDeviceItem);
			orderIndex++;
		}

		String gateway = NetworkUtils.getGateway(SettingResultActivity.this);
		if(gateway != null && !gateway.isEmpty()){
			DoubleLineItem gatewayItem = new DoubleLineItem(orderIndex, orderIndex, getString(R.string.gateway) + ":",
					gateway, -1, 2);
			items.add(gatewayItem);
			orderIndex++;
		}

		String subnetMask = NetworkUtils.getSubnetMask(SettingResultActivity.this);
		if(! subnetMask.isEmpty()){
			DoubleLineItem subnetMaskItem = new DoubleLineItem(orderIndex, orderIndex, getString(R.string.subnetmask) + ":",
					subnetMask, -1, 2);
			items.add(subnetMaskItem);
			orderIndex++;
		}

        //func type
        DoubleLineItem funcTypeItem = new DoubleLineItem(orderIndex, orderIndex, getString(R.string.func_type) + ":",
                (AppPreferences.getInstance().getFuncType() == 1 ? getString(R.string.normal) : getString(R.string.in_app_payment)), -1, 2);
        // A stored function type of 1 shows the normal label; any other value shows the in-app
        // payment label.
        items.add(funcTypeItem);


		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}


	/**
	 * Finds one saved transaction by the lookup key for the activity type, then builds a
	 * receipt-style list: store heading, transaction title, terminal, card, reference numbers,
	 * optional bill and account fields, and finally either the amount or the failure message.
	 */
	private void buildTransactionDetail() {
		items = new ArrayList<>();
		// Only 2001 to 2004 perform a lookup. For any other type transaction keeps its current
		// value, which is null for a newly created activity.
		if(activityType == ACTIVITY_SETTING_SHOP_RE_PRINT_LAST_INVOICE){
			transaction = TransactionQueries.
					findLatestByCode(Application.getAppContext(), transactionType);
		}else if(activityType == ACTIVITY_SETTING_SHOP_RE_PRINT_WITH_REFRENCE_NUM){
			transaction = TransactionQueries.
					findByMp(Application.getAppContext(), referenceNum);
		}else if(activityType == ACTIVITY_SETTING_SHOP_RE_PRINT_WITH_PEYGIRI_NUM){
			transaction = TransactionQueries.
					findByPaymentId(Application.getAppContext(), peygiriNum);
		}else if(activityType == ACTIVITY_SETTING_SHOP_SUB_TRANSACTION){
			transaction = TransactionQueries.
					findFirstByProcessCode(Application.getAppContext(), transactionId);
		}

		// With no transaction there is nothing to print, so both buttons are hidden. That also
		// blocks the Enter key, which needs a visible confirm button.
		if(transaction==null){
			SingleLineItem noTransaction = new SingleLineItem(0, 0, getString(R.string.no_exist_transaction),
					-1, 1);
			items.add(noTransaction);
			confirmButton.setVisibility(View.GONE);
			cancelButton.setVisibility(View.GONE);
		}else{
			int rowIndex = 0;
			if (transaction.getResponseCode().equalsIgnoreCase("00")) {
				success = true;
			} else {
				success = false;
			}

			// rowIndex goes up only when a row is actually added, so row positions stay
			// consecutive however many optional fields are missing.
			SingleLineItem titleItem = new SingleLineItem(rowIndex, rowIndex, AppPreferences.getInstance().getStoryName(-1),
					-1, 1);
			items.add(titleItem);
			rowIndex++;

			SingleLineItem phoneItem = new SingleLineItem(rowIndex, rowIndex, getString(R.string.shop_phone)  + ": " +
					FormatUtils.toPersianDigits(AppPreferences.getInstance().getStoryPhone(-1)),
					-1, 1);
			items.add(phoneItem);
			rowIndex++;

			if(transaction != null){
				// The title comes from the process code, with the again_invoice string appended to
				// mark the row as a reprint.
				String title = CardUtils.getTransactionTitle(transaction.getProcessCode());
					title += " / " + getString(R.string.again_invoice);
				SingleLineItem cardItem = new SingleLineItem(rowIndex, rowIndex, title, -1, 1);
				items.add(cardItem);
				rowIndex ++;
			}

			DoubleLineItem terminalItem = new DoubleLineItem(rowIndex, rowIndex, getString(R.string.terminal),
					FormatUtils.toPersianDigits(AppPreferences.getInstance().getTerminalId(Integer.parseInt(transaction.getSwitchType()))).trim(),-1, 2);
			items.add(terminalItem);
			rowIndex ++;

			String yektaCode = AppPreferences.getInstance().getUniqueCode();
			if(yektaCode != null && ! yektaCode.isEmpty()){
				DoubleLineItem yektaCodeItem = new DoubleLineItem(rowIndex, rowIndex, getString(R.string.yekta_code) + ":",
						FormatUtils.toPersianDigits(yektaCode), -1, 2);
				items.add(yektaCodeItem);
				rowIndex++;
			}


			// The first six characters of the card number select the bank name, so a stored card
			// number must have at least six characters. The number itself is shown masked.
			if (transaction.getCardNumber() != null && !transaction.getCardNumber().isEmpty()) {
				DoubleLineItem cardFaItem = new DoubleLineItem(rowIndex, rowIndex, getString(R.string.bank_cart_generator) + ":",
						CardUtils.getBankName(transaction.getCardNumber().substring(0, 6)), -1, 2);
				items.add(cardFaItem);
				rowIndex ++;

				DoubleLineItem cardItem = new DoubleLineItem(rowIndex, rowIndex, getString(R.string.cart_number) + ":",
						CardUtils.maskCardNumber(transaction.getCardNumber()), -1, 2);
				items.add(cardItem);
				rowIndex ++;
			}

			if (transaction.getTrackingNumber() != null) {
				DoubleLineItem peygiriItem = new DoubleLineItem(rowIndex, rowIndex, getString(R.string.peygiri_num) + ":",
						FormatUtils.toPersianDigits(transaction.getTrackingNumber()), -1, 2);
				items.add(peygiriItem);
				rowIndex++;
			}

			if (transaction.getFamilyName() != null) {
				DoubleLineItem farsiMelliItem = new DoubleLineItem(rowIndex, rowIndex, getString(R.string.family_name_qadir) + ":",
						FormatUtils.toPersianDigits(transaction.getFamilyName()), -1, 2);
				items.add(farsiMelliItem);
				rowIndex++;
			}

			if (transaction.getBillId() != null) {
				DoubleLineItem qabzItem = new DoubleLineItem(rowIndex, rowIndex, getString(R.string.shenase_qabz_qadir) + ":",
						FormatUtils.toPersianDigits(transaction.getBillId()), -1, 2);
				items.add(qabzItem);
				rowIndex++;
			}

			if (transaction.getFundTrackingNumber() != null) {
				DoubleLineItem sandoghItem = new DoubleLineItem(rowIndex, rowIndex, getString(R.string.peygiri_sandogh_num) + ":",
						FormatUtils.toPersianDigits(transaction.getFundTrackingNumber()), -1, 2);
				items.add(sandoghItem);
				rowIndex++;
			}


			// The trace row needs both values. The RRN forms its title and the STAN its value,
			// both zero-padded to their ISO 8583 widths (12 and 6) by HexUtils.padLeft.
			if (transaction.getRrn() != null && transaction.getStan() != null){
				DoubleLineItem traceStanItem = new DoubleLineItem(rowIndex, rowIndex, FormatUtils.toPersianDigits(HexUtils.padLeft(transaction.getRrn(), 12)),
						FormatUtils.toPersianDigits(HexUtils.padLeft(transaction.getStan(), 6)), -1, 2);
				items.add(traceStanItem);
				rowIndex++;
			}

			if (transaction.getReferenceNumber() != null) {
				DoubleLineItem refrenceNumItem = new DoubleLineItem(rowIndex, rowIndex, getString(R.string.refrence_num) + ":",
						FormatUtils.toPersianDigits(transaction.getReferenceNumber()), -1, 2);
				items.add(refrenceNumItem);
				rowIndex++;
			}

			// The account is looked up in the bank-name map. When no name is found, or it is
			// empty, the generic IBAN label is used as the row title.
			if (transaction.getAccount() != null && !transaction.getAccount().isEmpty()) {
				String title = AppUtils.getBankNames().get(transaction.getAccount());
				if(title == null || title.isEmpty()){
					title = Application.getAppContext().getString(R.string.iban);
				}
				DoubleLineItem ibanItem = new DoubleLineItem(rowIndex, rowIndex, title + ":",
						FormatUtils.toPersianDigits(transaction.getAccount()), -1, 2);
				items.add(ibanItem);
				rowIndex ++;
			}


			if (transaction.getPhoneNumber() != null) {
				DoubleLineItem phoneNumberItem = new DoubleLineItem(rowIndex, rowIndex, getString(R.string.phone_number) + ":",
						FormatUtils.toPersianDigits(transaction.getPhoneNumber()), -1, 2);
				items.add(phoneNumberItem);
				rowIndex ++;
			}
			// Empty strings count as absent here and for the discount, while the phone and
			// tracking rows check only for null.
			if (transaction.getPurchaseId() != null && !transaction.getPurchaseId().equals("")) {
				DoubleLineItem billItem = new DoubleLineItem(rowIndex, rowIndex, getString(R.string.bill_no) + ":",
						FormatUtils.toPersianDigits(getShowablePurchaseId(transaction.getPurchaseId())), -1, 2);
				items.add(billItem);
				rowIndex++;
			}

			if (transaction.getDiscountAmount() != null && !transaction.getDiscountAmount().equals("")) {
				DoubleLineItem discountItem = new DoubleLineItem(rowIndex, rowIndex, getString(R.string.with_discount) + ":",
						FormatUtils.toPersianDigits(FormatUtils.formatAmount(transaction.getDiscountAmount())) +  getString(R.string.rial), -1, 2);
				items.add(discountItem);
				rowIndex++;
			}

			// A successful transaction ends with an amount row whose label is the response
			// message. The stored amount is parsed as a long, then formatted and given the rial
			// suffix.
			if(success){
				if(transaction.getAmount() != null && (success || transactionType == TRANSACTION_KHARID) ){
					DoubleLineItem priceItem = new DoubleLineItem(rowIndex, rowIndex, CardUtils.getResponseMessage(transaction.getResponseCode()),
							FormatUtils.toPersianDigits(FormatUtils.formatAmount(Long.parseLong(transaction.getAmount()) + " ")) +
									getString(R.string.rial), -1, 2);
					items.add(priceItem);
				}

			}else {
				// A failed transaction ends with a single row holding the response message and the
				// raw response code in Persian digits, and no amount row.
				SingleLineItem returnReason = new SingleLineItem(rowIndex, rowIndex,
						CardUtils.getResponseMessage(transaction.getResponseCode()) + " - " + FormatUtils.toPersianDigits(transaction.getResponseCode()), -1, 1);
				items.add(returnReason);
			}
		}

		// Scrolls to the last position, getItemCount() minus 1, so the result row is in view. For
		// example, 12 rows scroll to position 11.
		if (adapter != null){
			adapter.notifyDataSetChanged();
			recyclerView.getLayoutManager().scrollToPosition(adapter.getItemCount()-1);
		}
	}

	/**
	 * Returns the purchase id unchanged. The display formatting for the bill row happens only in
	 * toPersianDigits.
	 */
	private String getShowablePurchaseId(String purchaseId) {
		return purchaseId;
	}

	private LoaderManager.LoaderCallbacks<Cursor> subTransactionLoader = new LoaderManager.LoaderCallbacks<Cursor>(){
		
		// Nothing is kept from the loader's cursor after onLoadFinished, so a reset has nothing to
		// release.
		@Override
		public void onLoaderReset(Loader<Cursor> loader) { }

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			return TransactionQueries.createPeriodLoader(Application.getAppContext(),
					transactionType, beginDate, endDate);
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
			int rowIndex = 0;
			items = new ArrayList<>();

			SingleLineItem titleItem = new SingleLineItem(rowIndex, rowIndex, AppPreferences.getInstance().getStoryName(-1),
					-1, 1);
			items.add(titleItem);

			SingleLineItem subTitle = new SingleLineItem(rowIndex, rowIndex, getString(R.string.sub_transaction_report),
					-1, 1);
			items.add(subTitle);
			rowIndex++;

			SingleLineItem trCodeItem = new SingleLineItem(rowIndex, rowIndex, PosChecks.getMenuTitle(transactionType, null),
					-1, 1);
			items.add(trCodeItem);
			rowIndex++;
			
			SingleLineItem dateItem = new SingleLineItem(rowIndex, rowIndex, FormatUtils.formatDateTimeHeader(Application.getAppContext()),
	 				-1, 1);
			items.add(dateItem);
			rowIndex++;
			
			DoubleLineItem terminalItem = new DoubleLineItem(rowIndex, rowIndex, getString(R.string.terminal_number)+ ":", FormatUtils.toPersianDigits(AppPreferences.getInstance().getTerminalId(-1)), -1, 2);
			items.add(terminalItem);
			rowIndex++;

			DoubleLineItem transactionItem = new DoubleLineItem(rowIndex, rowIndex, getString(R.string.merchant_label)+ ":", FormatUtils.toPersianDigits(AppPreferences.getInstance().getMerchantId(-1)), -1, 2);
			items.add(transactionItem);
			rowIndex++;

			String yektaCode = AppPreferences.getInstance().getUniqueCode();
			if(yektaCode != null && ! yektaCode.isEmpty()){
				DoubleLineItem yektaCodeItem = new DoubleLineItem(rowIndex, rowIndex, getString(R.string.yekta_code) + ":",
						FormatUtils.toPersianDigits(yektaCode), -1, 2);
				items.add(yektaCodeItem);
				rowIndex++;
			}

			DoubleLineItem fromDateItem = new DoubleLineItem(rowIndex, rowIndex, getString(R.string.from_date) + ":",
					FormatUtils.toPersianDigits(FormatUtils.formatDate(Application.getAppContext(),beginDate)), -1, 2);
			items.add(fromDateItem);
			rowIndex++;
			
			DoubleLineItem toDateItem = new DoubleLineItem(rowIndex, rowIndex, getString(R.string.to_date) + ":",
					FormatUtils.toPersianDigits(FormatUtils.formatDate(Application.getAppContext(),endDate)), -1, 2);
			items.add(toDateItem);

			rowIndex++;
			SingleLineItem subTransactionheader = new SingleLineItem(rowIndex, rowIndex, getString(R.string.sub_transaction_header),
					-1, 1);
			items.add(subTransactionheader);
			rowIndex++;

			
		    // A TradeResult header is added each time a record's RRN differs from the previous
		    // record's. For example, the RRN sequence A, A, B gives header A, two records, header
		    // B, one record. Records with the same RRN therefore share a header only when the
		    // cursor returns them next to each other.
		    if (cursor.moveToFirst()) {
		    	String rrn = "";
		        while (!cursor.isAfterLast()) {
		        	TransactionRecord trans = TransactionQueries.readRecord(cursor);
		        	// a new group header is added whenever the RRN changes
		        	if(!trans.getRrn().equalsIgnoreCase(rrn)){
		        	rrn = trans.getRrn();
		        		TradeResult tradeResult = new TradeResult(rowIndex, rrn, -1, 25001);
		        		items.add(tradeResult);
			        	rowIndex++;
		        	}
		        	// The record is wrapped as a CardTransaction row with view type 24001, which
		        	// ItemAdapter binds to CardTransactionViewHolder.
		        	CardTransaction cardTransaction = new CardTransaction(rowIndex, trans, -1, 24001);
		        	items.add(cardTransaction);
		        	cursor.moveToNext();
		        	rowIndex++;
		        }
		        
		        adapter.notifyDataSetChanged();
		        cursor.close();
		        
		    }
		    
		    // The summary is a separate query over the same range and type. Its count and
		    // totalAmount columns are read by name, and getColumnIndexOrThrow throws if either
		    // column is missing.
		    Cursor summaryCursor = TransactionQueries.querySummary(Application.getAppContext(),beginDate, endDate, transactionType);

		    if (summaryCursor.moveToFirst()) {
		        while (!summaryCursor.isAfterLast()) {
		        	TransactionQueries.readRecord(summaryCursor);
		        	String count = summaryCursor.getString(summaryCursor.getColumnIndexOrThrow("count"));
		        	String amount = summaryCursor.getString(summaryCursor.getColumnIndexOrThrow("totalAmount"));
		        	Logger.info(this, "Count is:" + count + " Amount is:" + amount);
		        	
		        	FourLineItem summaryItem = new FourLineItem(rowIndex, rowIndex, getString(R.string.count) + PosChecks.getMenuTitle(transactionType, null) + ":", FormatUtils.toPersianDigits(count),
		        			getString(R.string.majmo) + ":", FormatUtils.toPersianDigits(FormatUtils.formatAmount(amount)), -1, 4);
		        	items.add(summaryItem);
		        	summaryCursor.moveToNext();
		        	rowIndex ++;
		        }
		        
		        adapter.notifyDataSetChanged();
		        summaryCursor.close();
		        
		    }else{
		    	FourLineItem summaryItem = new FourLineItem(rowIndex, rowIndex, getString(R.string.count) + PosChecks.getMenuTitle(transactionType, null) + ":",
	    				FormatUtils.toPersianDigits(0 + ""),
	    				getString(R.string.majmo) + ":", FormatUtils.toPersianDigits(FormatUtils.formatAmount(0+"")),-1, 4);
	        	items.add(summaryItem);
	        	
	        }
			
			adapter.notifyDataSetChanged();
			
			items.size();
		}
	}; 

	/**********************************************************************************************************/
	private LoaderManager.LoaderCallbacks<Cursor> sumReportLoader = new LoaderManager.LoaderCallbacks<Cursor>(){

		// onLoadFinished never reads the loader's cursor, so there is nothing to release on reset.
		@Override
		public void onLoaderReset(Loader<Cursor> loader) { }

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			return TransactionQueries.createPeriodLoader(Application.getAppContext(),
					transactionType, beginDate,
					endDate);
		}

		// Builds up to two sum sections, one for switch 0 and one for switch 1, each filtered by
		// the selected account and shift. A section is built only when its readiness check passes
		// and its query returned rows.
		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
			int rowIndex = 0;
			items = new ArrayList<>();
			Cursor cursor2 = TransactionQueries.queryBySwitch(Application.getAppContext(),
					transactionType, beginDate,
					endDate, 0, selectedAccount, selectedShift);

			// The row counts are kept outside the sections, because the final no-transaction check
			// needs both of them.
			int cursor2Size = cursor2.getCount();


			if (PosChecks.isReadyForBasicTransaction() && cursor2Size > 0) {
				SingleLineItem titleItem = new SingleLineItem(rowIndex, rowIndex, AppPreferences.getInstance().getStoryName(0),
						-1, 1);
				items.add(titleItem);

				SingleLineItem subTitle = new SingleLineItem(rowIndex, rowIndex, getString(R.string.sum_transaction_report),
						-1, 1);
				items.add(subTitle);
				rowIndex++;

				DoubleLineItem terminalItem = new DoubleLineItem(rowIndex, rowIndex, getString(R.string.terminal_number)+ ":", FormatUtils.toPersianDigits(AppPreferences.getInstance().getTerminalId(0)), -1, 2);
				items.add(terminalItem);
				rowIndex++;

				DoubleLineItem transactionItem = new DoubleLineItem(rowIndex, rowIndex, getString(R.string.merchant_label)+ ":", FormatUtils.toPersianDigits(AppPreferences.getInstance().getMerchantId(0)), -1, 2);
				items.add(transactionItem);
				rowIndex ++;

				String yektaCode = AppPreferences.getInstance().getUniqueCode();
				if(yektaCode != null && ! yektaCode.isEmpty()){
					DoubleLineItem yektaCodeItem = new DoubleLineItem(rowIndex, rowIndex, getString(R.string.yekta_code) + ":",
							FormatUtils.toPersianDigits(yektaCode), -1, 2);
					items.add(yektaCodeItem);
					rowIndex++;
				}

				DoubleLineItem fromDateItem = new DoubleLineItem(rowIndex, rowIndex, getString(R.string.from_date) + ":",
						FormatUtils.toPersianDigits(FormatUtils.formatDate(Application.getAppContext(),beginDate)), -1, 2);
				items.add(fromDateItem);
				rowIndex++;

				DoubleLineItem toDateItem = new DoubleLineItem(rowIndex, rowIndex, getString(R.string.to_date) + ":",
						FormatUtils.toPersianDigits(FormatUtils.formatDate(Application.getAppContext(),endDate)), -1, 2);
				items.add(toDateItem);
				rowIndex++;

				items.add(new ReceiptInfo(rowIndex, getString(R.string.type), getString(R.string.count),
						getString(R.string.amount_rial), -1, 24002));

				// Counts and amount totals per category for switch 0. Amounts are added as longs,
				// and a non-numeric stored amount throws NumberFormatException.
				int kharidCount = 0;
				int chargeCount = 0;
				int qabzCount = 0;

				long kharidAmount = 0;
				long chargeAmount = 0;
				long qabzAmount = 0;
				if (cursor2.moveToFirst()) {
					while (!cursor2.isAfterLast()) {
						TransactionRecord trans = TransactionQueries.readRecord(cursor2);
						// Only records whose switch type is the string "0" are counted, in
						// addition to the switch filter already passed to the query.
						if (trans.getSwitchType().equals(String.valueOf(0))) {
							// process codes are grouped into purchase, charge and bill totals
							switch (trans.getProcessCode()) {
								// For example, records 000000 for 1000, 690002 for 500 and 170000
								// for 200 give a purchase count of 2 with 1500, a bill count of 1
								// with 200, and a charge count of 0 with 0. Unlisted process codes
								// are skipped.
								case "000000":
								case "690002":
									kharidCount++;
									kharidAmount += Long.parseLong(trans.getAmount());
									break;

								case "170000":
									qabzCount++;
									qabzAmount += Long.parseLong(trans.getAmount());
									break;

								case "180000":
								case "220000":
								case "999000":
									chargeCount++;
									chargeAmount += Long.parseLong(trans.getAmount());
									break;

								default:
									break;
							}

						}
						cursor2.moveToNext();
					}
					cursor2.close();


				}

				// The three category rows use the ReceiptInfo view type 24002, like the table
				// header above them, and all share the same rowIndex value.
				items.add(new ReceiptInfo(rowIndex, Application.getAppContext().getString(R.string.kharid),
						FormatUtils.toPersianDigits(String.valueOf(kharidCount)), FormatUtils.toPersianDigits(FormatUtils.formatAmount("" + (kharidAmount))), -1, 24002));

				items.add(new ReceiptInfo(rowIndex, Application.getAppContext().getString(R.string.charge),
						FormatUtils.toPersianDigits(String.valueOf(chargeCount)), FormatUtils.toPersianDigits(FormatUtils.formatAmount("" + (chargeAmount))), -1, 24002));

				items.add(new ReceiptInfo(rowIndex, Application.getAppContext().getString(R.string.qabz),
						FormatUtils.toPersianDigits(String.valueOf(qabzCount)), FormatUtils.toPersianDigits(FormatUtils.formatAmount("" + (qabzAmount))), -1, 24002));

				// The summary's count and totalAmount are only logged and shown as a
				// count-and-total row. A zero row is shown when the query returns nothing.
				Cursor summaryCursor = TransactionQueries.querySummaryBySwitch(Application.getAppContext(), beginDate, endDate,
						transactionType, 0, selectedAccount, selectedShift);

				if (summaryCursor.moveToFirst()) {
					while (!summaryCursor.isAfterLast()) {
						TransactionQueries.readRecord(summaryCursor);
						String count = summaryCursor.getString(summaryCursor.getColumnIndexOrThrow("count"));
						String amount = summaryCursor.getString(summaryCursor.getColumnIndexOrThrow("totalAmount"));
						Logger.info(this, "Count is:" + count + " Amount is:" + amount);

						FourLineItem summaryItem = new FourLineItem(rowIndex, rowIndex, getString(R.string.count) + PosChecks.getMenuTitle(transactionType, null) + ":", FormatUtils.toPersianDigits(count),
								getString(R.string.total_amount) + ":", FormatUtils.toPersianDigits(FormatUtils.formatAmount(amount)), -1, 4);
						items.add(summaryItem);
						summaryCursor.moveToNext();
						rowIndex++;
					}
					adapter.notifyDataSetChanged();
					summaryCursor.close();
				} else {
					FourLineItem summaryItem = new FourLineItem(rowIndex, rowIndex, getString(R.string.count) + PosChecks.getMenuTitle(transactionType, null) + ":",
							FormatUtils.toPersianDigits(0 + ""),
							getString(R.string.total_amount) + ":", FormatUtils.toPersianDigits(FormatUtils.formatAmount(0 + "")), -1, 4);
					items.add(summaryItem);
					rowIndex++;
				}
			} else {
				cursor2.close();
			}

			// The switch-1 query runs even when the switch-0 section was shown, so both sections
			// can appear one after the other in the same list.
			Cursor cursor3 = TransactionQueries.queryBySwitch(Application.getAppContext(),
					transactionType, beginDate,
					endDate, 1, selectedAccount, selectedShift);

			int cursor3Size = cursor3.getCount();

			if ((PosChecks.isReadyForFullTransaction()) && (cursor3Size > 0)) {
				SingleLineItem titleItem2 = new SingleLineItem(0, 0, AppPreferences.getInstance().getStoryName(1),
						-1, 1);
				items.add(titleItem2);

				SingleLineItem subTitle2 = new SingleLineItem(rowIndex, rowIndex, getString(R.string.sum_transaction_report),
						-1, 1);
				items.add(subTitle2);
				rowIndex++;

				DoubleLineItem terminalItem2 = new DoubleLineItem(rowIndex, rowIndex, getString(R.string.terminal_number)+ ":", FormatUtils.toPersianDigits(AppPreferences.getInstance().getTerminalId(-1)), -1, 2);
				items.add(terminalItem2);
				rowIndex++;

				DoubleLineItem transactionItem2 = new DoubleLineItem(rowIndex, rowIndex, getString(R.string.merchant_label)+ ":", FormatUtils.toPersianDigits(AppPreferences.getInstance().getMerchantId(-1)), -1, 2);
				items.add(transactionItem2);
				rowIndex++;

				String yektaCode2 = AppPreferences.getInstance().getUniqueCode();
				if(yektaCode2 != null && ! yektaCode2.isEmpty()){
					DoubleLineItem yektaCodeItem2 = new DoubleLineItem(rowIndex, rowIndex, getString(R.string.yekta_code) + ":",
							FormatUtils.toPersianDigits(yektaCode2), -1, 2);
					items.add(yektaCodeItem2);
					rowIndex++;
				}

				// The account and shift rows appear only in this section, and only when a
				// selection was passed in.
				if(selectedAccount != null && !selectedAccount.isEmpty()){
					String title = AppUtils.getBankNames().get(selectedAccount);
					if(title == null || title.isEmpty()){
						title = getString(R.string.iban);
					}
					DoubleLineItem ibanItem = new DoubleLineItem(rowIndex, rowIndex, title,
							FormatUtils.toPersianDigits(selectedAccount), -1, 2);
					items.add(ibanItem);
					rowIndex++;
				}

				if(selectedShift!= null && !selectedShift.isEmpty()){
					// The shift title is looked up by the selected id, and that title is shown
					// instead of the raw id.
					String title = ShiftQueries.getShiftById(SettingResultActivity.this, selectedShift).getName();
					DoubleLineItem shiftItem = new DoubleLineItem(rowIndex, rowIndex, getString(R.string.shift) + ":",
							FormatUtils.toPersianDigits(title), -1, 2);
					items.add(shiftItem);
					rowIndex++;
				}

				DoubleLineItem fromDateItem2 = new DoubleLineItem(rowIndex, rowIndex, getString(R.string.from_date) + ":",
						FormatUtils.toPersianDigits(FormatUtils.formatDate(Application.getAppContext(),beginDate)), -1, 2);
				items.add(fromDateItem2);
				rowIndex++;

				DoubleLineItem toDateItem2 = new DoubleLineItem(rowIndex, rowIndex, getString(R.string.to_date) + ":",
						FormatUtils.toPersianDigits(FormatUtils.formatDate(Application.getAppContext(),endDate)), -1, 2);
				items.add(toDateItem2);
				rowIndex++;

				items.add(new ReceiptInfo(rowIndex, getString(R.string.type), getString(R.string.count),
						getString(R.string.amount_rial), -1, 24002));

				int kharidCountFull = 0;
				int chargeCountFull = 0;
				int qabzCountFull = 0;

				long chargeAmount_f = 0;
				long kharidAmount_f  = 0;
				long kharidFaraPayAmount = 0;
				int kharidFaraPayCount = 0;

				long kharidAmount_f_DarbazFara  = 0;
				long qabzAmountFull = 0;


				// Unlike the switch-0 pass, 690002 records are counted separately here, and their
				// credit amounts are added to kharidFaraPayAmount. A record with a missing or
				// non-numeric credit amount makes Long.parseLong throw.
				if (cursor3.moveToFirst()) {
					while (!cursor3.isAfterLast()) {
						TransactionRecord trans = TransactionQueries.readRecord(cursor3);
						if (trans.getSwitchType().equals(String.valueOf(1))) {
							// process codes are grouped into purchase, charge, bill and credit-purchase totals
							switch (trans.getProcessCode()) {
								case "000000":
									kharidCountFull++;
									kharidAmount_f += Long.parseLong(trans.getAmount());
									break;

								case "170000":
									qabzCountFull++;
									qabzAmountFull += Long.parseLong(trans.getAmount());
									break;

								case "180000":
								case "220000":
								case "999000":
									chargeCountFull++;
									chargeAmount_f += Long.parseLong(trans.getAmount());
									break;

								case "690002":
									kharidFaraPayCount++;
									kharidAmount_f_DarbazFara += Long.parseLong(trans.getAmount());
									kharidFaraPayAmount += Long.parseLong(trans.getCreditAmount());
									break;

								default:
									break;
							}

						}
						cursor3.moveToNext();
					}
					cursor3.close();
				}

				// The purchase row merges both purchase kinds. For example, 3 plain purchases
				// totalling 3000 and 2 credit purchases totalling 1500 show as a count of 5 with
				// 4500.
				items.add(new ReceiptInfo(rowIndex, Application.getAppContext().getString(R.string.kharid),
						FormatUtils.toPersianDigits(String.valueOf(kharidCountFull + kharidFaraPayCount)), FormatUtils.toPersianDigits(FormatUtils.formatAmount("" + (kharidAmount_f + kharidAmount_f_DarbazFara))), -1, 24002));

				items.add(new ReceiptInfo(rowIndex, Application.getAppContext().getString(R.string.charge),
						FormatUtils.toPersianDigits(String.valueOf(chargeCountFull)), FormatUtils.toPersianDigits(FormatUtils.formatAmount("" + (chargeAmount_f))), -1, 24002));

				items.add(new ReceiptInfo(rowIndex, Application.getAppContext().getString(R.string.qabz),
						FormatUtils.toPersianDigits(String.valueOf(qabzCountFull)), FormatUtils.toPersianDigits(FormatUtils.formatAmount("" + (qabzAmountFull))), -1, 24002));

				Cursor summaryCursor2 = TransactionQueries.querySummaryBySwitch(Application.getAppContext(), beginDate, endDate,
						transactionType, 1, selectedAccount, selectedShift);

				// Each summary row adds the credit-purchase count and credit total computed in the
				// loop above, so the summary's own count and amount are only logged.
				if (summaryCursor2.moveToFirst()) {
					while (!summaryCursor2.isAfterLast()) {
						TransactionQueries.readRecord(summaryCursor2);
						String count = summaryCursor2.getString(summaryCursor2.getColumnIndexOrThrow("count"));
						String amount = summaryCursor2.getString(summaryCursor2.getColumnIndexOrThrow("totalAmount"));
						Logger.info(this, "Count is:" + count + " Amount is:" + amount);

						DoubleLineItem summaryItem2 = new DoubleLineItem(rowIndex, rowIndex, getString(R.string.fara_count) + ":",
								FormatUtils.toPersianDigits("" + kharidFaraPayCount), -1, 2);
						items.add(summaryItem2);
						rowIndex ++;

						DoubleLineItem summaryItem3 = new DoubleLineItem(rowIndex, rowIndex, getString(R.string.fara_total_amount) + ":",
								FormatUtils.toPersianDigits(FormatUtils.formatAmount("" + kharidFaraPayAmount)), -1, 2);
						items.add(summaryItem3);
						rowIndex ++;

						summaryCursor2.moveToNext();
					}
					adapter.notifyDataSetChanged();
					summaryCursor2.close();
				} else {
					FourLineItem summaryItem2 = new FourLineItem(rowIndex, rowIndex, getString(R.string.count) + PosChecks.getMenuTitle(transactionType, null) + ":",
							FormatUtils.toPersianDigits(0 + ""),
							getString(R.string.total_amount) + ":", FormatUtils.toPersianDigits(FormatUtils.formatAmount(0 + "")), -1, 4);
					items.add(summaryItem2);
					rowIndex++;
				}
				// Scrolls to the end so the switch-1 totals, the last rows added, are in view.
				adapter.notifyDataSetChanged();
				recyclerView.getLayoutManager().scrollToPosition(adapter.getItemCount()-1);
			} else {
				cursor3.close();
			}

			// When neither switch returned rows, the only row is the no-transaction message, and
			// the confirm button is disabled and restyled. The Enter key, which checks isEnabled,
			// cannot print either.
			if(cursor2Size <= 0 && cursor3Size <= 0){
				SingleLineItem noTransaction = new SingleLineItem(rowIndex, rowIndex, Application.getAppContext().getString(R.string.no_exist_transaction),
						-1, 1);
				items.add(noTransaction);
				adapter.notifyDataSetChanged();
				confirmButton.setEnabled(false);
				confirmButton.setBackgroundResource(R.drawable.bg_btn4);
			}

		}
	};
		private LoaderManager.LoaderCallbacks<Cursor> dailyReportLoader = new LoaderManager.LoaderCallbacks<Cursor>(){
			// Like the other loaders, it keeps nothing from the cursor.
			@Override
			public void onLoaderReset(Loader<Cursor> loader) { }

			@Override
			public Loader<Cursor> onCreateLoader(int id, Bundle args) {
				return TransactionQueries.createPeriodLoader(Application.getAppContext(),transactionType, beginDate, endDate);
			}

			@Override
			public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
				int rowIndex = 0;
				items = new ArrayList<>();
				Cursor cursor2 = TransactionQueries.queryBySwitch(Application.getAppContext(),transactionType, beginDate, endDate, 0, null, null);

				int cursor2Size = cursor2.getCount();

				if(PosChecks.isReadyForBasicTransaction() && cursor2Size > 0){
					SingleLineItem titleItem = new SingleLineItem(rowIndex, rowIndex,getString(R.string.dayli_report),-1, 1);
					items.add(titleItem);
					rowIndex++;

					DoubleLineItem dateItem = new DoubleLineItem(rowIndex, rowIndex, getString(R.string.date)+ ":", FormatUtils.formatDateTimeHeader(Application.getAppContext()), -1, 2);
					items.add(dateItem);
					rowIndex++;

					// the last header row is added once more after the dash line
					DoubleLineItem lastHeaderItem = new DoubleLineItem(rowIndex, rowIndex, getString(R.string.terminal_number)+ ":", FormatUtils.toPersianDigits(AppPreferences.getInstance().getTerminalId(0)), -1, 2);
					items.add(lastHeaderItem);
					rowIndex++;

					String yektaCode = AppPreferences.getInstance().getUniqueCode();
					if(yektaCode != null && ! yektaCode.isEmpty()){
						lastHeaderItem = new DoubleLineItem(rowIndex, rowIndex, getString(R.string.yekta_code) + ":",
								FormatUtils.toPersianDigits(yektaCode), -1, 2);
						items.add(lastHeaderItem);
						rowIndex++;
					}

					items.add(new DashLineItem(rowIndex, rowIndex, -1, 2));
					rowIndex++;
					items.add(lastHeaderItem);

					if (cursor2.moveToFirst()) {
						while (!cursor2.isAfterLast()) {
							TransactionRecord trans = TransactionQueries.readRecord(cursor2);

							// Each transaction block lists the process code title, the date and
							// time, the masked card with its bank name when a card number exists,
							// the tracking and reference numbers, the optional fields, the amount
							// and a closing dash line.
							items.add(new SingleLineItem(rowIndex, rowIndex, CardUtils.getTransactionTitle(trans.getProcessCode()), -1, 1));
							rowIndex++;

							items.add(new DoubleLineItem(rowIndex, rowIndex, getString(R.string.date) + ":", FormatUtils.toPersianDigits(FormatUtils.formatDateTime(Application.getAppContext(),
									Long.parseLong(trans.getDateTime()))), -1, 2));
							rowIndex++;

							if(trans.getCardNumber() != null && !trans.getCardNumber().isEmpty()){
								items.add(new DoubleLineItem(rowIndex, rowIndex, CardUtils.getBankName(trans.getCardNumber().substring(0,6)) + ":", CardUtils.maskCardNumber(trans.getCardNumber()), -1, 2));
								rowIndex++;
							}

							items.add(new DoubleLineItem(rowIndex, rowIndex, getString(R.string.peygiri_num) + ":", FormatUtils.toPersianDigits(trans.getTrackingNumber()), -1, 2));
							rowIndex++;


							items.add(new DoubleLineItem(rowIndex, rowIndex, getString(R.string.refrence_num) + ":", FormatUtils.toPersianDigits(trans.getReferenceNumber()), -1, 2));
							rowIndex++;


							if (trans.getFamilyName() != null) {
								items.add(new DoubleLineItem(rowIndex, rowIndex, getString(R.string.family_name_qadir) + ":",
										FormatUtils.toPersianDigits(trans.getFamilyName()), -1, 2));
								rowIndex++;
							}

							if (trans.getBillId() != null) {
								items.add(new DoubleLineItem(rowIndex, rowIndex, getString(R.string.shenase_qabz_qadir) + ":",
										FormatUtils.toPersianDigits(trans.getBillId()), -1, 2));
								rowIndex++;
							}

							if (trans.getFundTrackingNumber() != null) {
								items.add(new DoubleLineItem(rowIndex, rowIndex, getString(R.string.peygiri_sandogh_num) + ":",
										FormatUtils.toPersianDigits(trans.getFundTrackingNumber()), -1, 2));
								rowIndex++;
							}

							// The amount is parsed as an int here, where other paths use long, so
							// a value above 2147483647 throws NumberFormatException.
							items.add(new DoubleLineItem(rowIndex, rowIndex, getString(R.string.amount) + ":",
									FormatUtils.toPersianDigits(FormatUtils.formatAmount((Integer.parseInt(trans.getAmount()) + ""))) +
											getString(R.string.rial), -1, 2));
							rowIndex++;

							items.add(new DashLineItem(rowIndex,rowIndex, -1, 2));
							rowIndex++;

							cursor2.moveToNext();
						}
						adapter.notifyDataSetChanged();
						cursor2.close();

					}

					Cursor summaryCursor = TransactionQueries.querySummaryBySwitch(Application.getAppContext(), beginDate, endDate,transactionType, 0,
							null, null);
					if (summaryCursor.moveToFirst()) {
						while (!summaryCursor.isAfterLast()) {
							TransactionQueries.readRecord(summaryCursor);
							String count = summaryCursor.getString(summaryCursor.getColumnIndexOrThrow("count"));
							String amount = summaryCursor.getString(summaryCursor.getColumnIndexOrThrow("totalAmount"));
							Logger.info(this, "Count is:" + count + " Amount is:" + amount);

							items.add(new FourLineItem(rowIndex, rowIndex, getString(R.string.count) + PosChecks.getMenuTitle(transactionType, null) + ":", FormatUtils.toPersianDigits(count),
									getString(R.string.majmo) + ":", FormatUtils.toPersianDigits(FormatUtils.formatAmount(amount)), -1, 4));
							summaryCursor.moveToNext();
							rowIndex ++;
						}
						adapter.notifyDataSetChanged();
						summaryCursor.close();
					}else{
						items.add(new FourLineItem(rowIndex, rowIndex, getString(R.string.count) + PosChecks.getMenuTitle(transactionType, null) + ":",
								FormatUtils.toPersianDigits(0 + ""),
								getString(R.string.majmo) + ":", FormatUtils.toPersianDigits(FormatUtils.formatAmount(0+"")),-1, 4));
						rowIndex++;
					}

					// A solid line marks the end of the switch-0 section, before any switch-1
					// section is added.
					items.add(new LineItem(rowIndex, rowIndex, -1, 4));
					rowIndex ++;
				} else {
					cursor2.close();
				}

				Cursor cursor3 = TransactionQueries.queryBySwitch(Application.getAppContext(),transactionType, beginDate, endDate, 1, null, null);

				int cursor3Size = cursor3.getCount();

				// Switch 1 gets its own header, using the terminal id for switch 1, and per-record
				// blocks that can also show credit and discount amounts.
				if((PosChecks.isReadyForFullTransaction() ) && cursor3Size > 0){

					SingleLineItem titleItem1 = new SingleLineItem(rowIndex, rowIndex, getString(R.string.dayli_report),-1, 1);
					items.add(titleItem1);
					rowIndex++;

					DoubleLineItem dateItem1 = new DoubleLineItem(rowIndex, rowIndex, getString(R.string.date)+ ":", FormatUtils.formatDateTimeHeader(Application.getAppContext()), -1, 2);
					items.add(dateItem1);
					rowIndex++;

					DoubleLineItem terminalItem1 = new DoubleLineItem(rowIndex, rowIndex, getString(R.string.terminal_number)+ ":", FormatUtils.toPersianDigits(AppPreferences.getInstance().getTerminalId(1)), -1, 2);
					items.add(terminalItem1);
					rowIndex++;

					String yektaCode1 = AppPreferences.getInstance().getUniqueCode();
					if(yektaCode1 != null && ! yektaCode1.isEmpty()){
						DoubleLineItem yektaCodeItem1 = new DoubleLineItem(rowIndex, rowIndex, getString(R.string.yekta_code) + ":",
								FormatUtils.toPersianDigits(yektaCode1), -1, 2);
						items.add(yektaCodeItem1);
						rowIndex++;
					}

					items.add(new DashLineItem(rowIndex,rowIndex, -1, 2));
					rowIndex++;

					// These totals cover only the records of this pass that have a credit amount.
					// They feed the credit rows added after the summary query.
					int kharidAmount_f_DarbazFara = 0;
					int kharidCountFara = 0;


					if (cursor3.moveToFirst()) {
						while (!cursor3.isAfterLast()) {

							TransactionRecord trans = TransactionQueries.readRecord(cursor3);
							items.add(new SingleLineItem(rowIndex, rowIndex, CardUtils.getTransactionTitle(trans.getProcessCode()), -1, 1));
							rowIndex++;

							items.add(new DoubleLineItem(rowIndex, rowIndex, getString(R.string.date) + ":", FormatUtils.toPersianDigits(FormatUtils.formatDateTime(Application.getAppContext(),
									Long.parseLong(trans.getDateTime()))), -1, 2));
							rowIndex++;


							if(trans.getCardNumber() != null && !trans.getCardNumber().isEmpty()){
								items.add(new DoubleLineItem(rowIndex, rowIndex, CardUtils.getBankName(trans.getCardNumber().substring(0,6)) + ":", CardUtils.maskCardNumber(trans.getCardNumber()), -1, 2));
								rowIndex++;
							}


							items.add(new DoubleLineItem(rowIndex, rowIndex, getString(R.string.peygiri_num) + ":", FormatUtils.toPersianDigits(trans.getTrackingNumber()), -1, 2));
							rowIndex++;


							items.add(new DoubleLineItem(rowIndex, rowIndex, getString(R.string.refrence_num) + ":", FormatUtils.toPersianDigits(trans.getReferenceNumber()), -1, 2));
							rowIndex++;


							if (trans.getFamilyName() != null) {
								items.add(new DoubleLineItem(rowIndex, rowIndex, getString(R.string.family_name_qadir) + ":",
										FormatUtils.toPersianDigits(trans.getFamilyName()), -1, 2));
								rowIndex++;
							}

							if (trans.getBillId() != null) {
								items.add(new DoubleLineItem(rowIndex, rowIndex, getString(R.string.shenase_qabz_qadir) + ":",
										FormatUtils.toPersianDigits(trans.getBillId()), -1, 2));
								rowIndex++;
							}

							if (trans.getFundTrackingNumber() != null) {
								items.add(new DoubleLineItem(rowIndex, rowIndex, getString(R.string.peygiri_sandogh_num) + ":",
										FormatUtils.toPersianDigits(trans.getFundTrackingNumber()), -1, 2));
								rowIndex++;
							}


							// A non-empty credit amount adds a credit row and updates the credit
							// totals. For example, credits of 100 and 250 give a count of 2 and a
							// total of 350.
							if(trans.getCreditAmount() != null && !trans.getCreditAmount().isEmpty()){
								kharidCountFara ++;
								kharidAmount_f_DarbazFara += Integer.parseInt(trans.getCreditAmount());
								items.add(new DoubleLineItem(rowIndex, rowIndex, getString(R.string.kalabarg_credit)+ ":",
										FormatUtils.toPersianDigits(FormatUtils.formatAmount((Integer.parseInt(trans.getCreditAmount()) + "")))
												+ getString(R.string.rial), -1, 2));

								rowIndex++;
							}

							if(trans.getDiscountAmount() != null && !trans.getDiscountAmount().isEmpty()){
								items.add(new DoubleLineItem(rowIndex, rowIndex, getString(R.string.with_discount)+ ":",
										FormatUtils.toPersianDigits(FormatUtils.formatAmount((trans.getDiscountAmount()))) +
												getString(R.string.rial), -1, 2));
								rowIndex++;
							}

							items.add(new DoubleLineItem(rowIndex, rowIndex, getString(R.string.amount) + ":",
									FormatUtils.toPersianDigits(FormatUtils.formatAmount((Integer.parseInt(trans.getAmount()) + "")))
											+ getString(R.string.rial), -1, 2));
							rowIndex++;
							items.add(new DashLineItem(rowIndex,rowIndex, -1, 2));
							rowIndex++;

							cursor3.moveToNext();
						}

						adapter.notifyDataSetChanged();
						cursor3.close();
					}

					Cursor summaryCursor2 = TransactionQueries.querySummaryBySwitch(Application.getAppContext(), beginDate, endDate,
							transactionType, 1, null, null);

					// As in the sum report, each summary row adds the locally computed credit
					// count and total, and the summary's own values are only logged.
					if (summaryCursor2.moveToFirst()) {
						while (!summaryCursor2.isAfterLast()) {
							TransactionQueries.readRecord(summaryCursor2);
							String count = summaryCursor2.getString(summaryCursor2.getColumnIndexOrThrow("count"));
							String amount = summaryCursor2.getString(summaryCursor2.getColumnIndexOrThrow("totalAmount"));
							Logger.info(this, "Count is:" + count + " Amount is:" + amount);

							items.add(new DoubleLineItem(rowIndex, rowIndex, getString(R.string.fara_count) + ":", FormatUtils.toPersianDigits(kharidCountFara + ""), -1, 2));
							rowIndex ++;

							items.add(new DoubleLineItem(rowIndex, rowIndex, getString(R.string.fara_total_amount) + ":", FormatUtils.toPersianDigits(FormatUtils.formatAmount(kharidAmount_f_DarbazFara+"")), -1, 2));
							rowIndex ++;

							summaryCursor2.moveToNext();
						}
						adapter.notifyDataSetChanged();
						summaryCursor2.close();
					}
					else{
						items.add(new FourLineItem(rowIndex, rowIndex, getString(R.string.count) + PosChecks.getMenuTitle(transactionType, null) + ":",
								FormatUtils.toPersianDigits(0 + ""),
								getString(R.string.majmo) + ":", FormatUtils.toPersianDigits(FormatUtils.formatAmount(0+"")), -1, 4));
						rowIndex++;
					}
				} else {
					cursor3.close();
				}

				// With no rows for either switch, the report shows only the no-transaction
				// message, and the confirm button is disabled so that neither a tap nor Enter can
				// print.
				if(cursor2Size <= 0 && cursor3Size <= 0){
					SingleLineItem noTransaction = new SingleLineItem(rowIndex, rowIndex, Application.getAppContext().getString(R.string.no_exist_transaction),
							-1, 1);
					items.add(noTransaction);
					confirmButton.setEnabled(false);
					confirmButton.setBackgroundResource(R.drawable.bg_btn4);
				}

				// Runs in every case, including when no section was built, and scrolls to the last
				// row added.
				adapter.notifyDataSetChanged();
				recyclerView.getLayoutManager().scrollToPosition(adapter.getItemCount() - 1);
				items.size();
			}
		};


		/**
		 * Handles the receipt print result from OnConfirm's fallback branch. Status 0 means the
		 * print succeeded; any other status opens the printer-check dialog.
		 */
		private void handlePrinterStatus(int status) {
			// On success the counter depends on the type: 1004 has its own counter, and 1003 is
			// split by whether the stored transaction has a phone number. Every other type uses
			// the general print counter.
			if (status == 0) {
				//if print runs correctly increase bill print-count
				if (transactionType == ACTIVITY_QABZ)
					CounterUtils.incrementReprintBillCount();
				else if (transactionType == ACTIVITY_CHARGE){
					if (this.transaction.getPhoneNumber() != null)
						CounterUtils.incrementReprintDirectChargeCount();
					else
						CounterUtils.incrementReprintPinChargeCount();
				}else {
					CounterUtils.incrementReprintPurchaseCount();
				}
			} else {
				// Closes any open dialog before storing a new one in the shared field, so that the
				// confirm and close listeners act on the dialog that is on screen.
				if (this.dialog != null)
					this.dialog.dismiss();

				this.dialog = DialogFactory.createConfirmCloseDialog(this, this.getString(R.string.please_check_printer), -1,
						this.onConfirmClick, this.onCancelClick, false);
				this.dialog.show();

				// The progress dialog is closed even though the print failed, so the error dialog
				// is not hidden behind it.
				ProgressDialogManager.getInstance().dismiss();
			}
		}
	

	/**********************************************************************************************************/

	public class ItemAdapter extends RecyclerView.Adapter<BaseViewHolder> {

		 /**
		  * Reads the items field on every call, so a builder that assigns a new list and then
		  * notifies is shown without any adapter state being reset.
		  */
		 @Override
		 public int getItemCount() {
			 return items.size();
		 }

		 @Override
		 public int getItemViewType(int position) {
			 // Each item reports its own view type, which onCreateViewHolder then maps to a holder
			 // class.
			 return items.get(position).getViewType();
		 }

		 @Override
		 public void onBindViewHolder(BaseViewHolder holder, int position) {
			 // Binding only hands the item to the holder, and each holder class does its own
			 // layout.
			 holder.setModel(items.get(position));
		 }

		 @Override
		 public BaseViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
			 // Every view type reported by an item needs a case here, and any other value reaches
			 // the default. The loaders create CardTransaction rows with 24001, TradeResult RRN
			 // headers with 25001 and ReceiptInfo table rows with 24002.
			 switch (viewType) {
				 case 1: {
					 return new SingleLineViewHolder(SettingResultActivity.this, viewGroup, null);
				 }

				 case 2: {
					 return new DoubleLineViewHolder(SettingResultActivity.this, viewGroup, null);
				 }

				 case 4: {
					 return new FourLineViewHolder(SettingResultActivity.this, viewGroup, null, colorRes);
				 }

				 case 10: {
					 return new LineViewHolder(SettingResultActivity.this, viewGroup);
				 }

				 case 30: {
					 return new DashLineViewHolder(SettingResultActivity.this, viewGroup);
				 }
				 case 24001: {
					 return new CardTransactionViewHolder(SettingResultActivity.this, viewGroup, null, colorRes);
				 }
				 case 23001: {
					 return new TransactionSummaryViewHolder(SettingResultActivity.this, viewGroup, null, colorRes, transactionType);
				 }
				 case 25001: {
					 return new TradeResultViewHolder(SettingResultActivity.this, viewGroup, null, colorRes);
				 }

				 case 24002: {
					 return new ReceiptInfoViewHolder(SettingResultActivity.this, viewGroup, null, colorRes);
				 }

				 default: {
					 return null;
				 }
			 }
		 }
	}

}
