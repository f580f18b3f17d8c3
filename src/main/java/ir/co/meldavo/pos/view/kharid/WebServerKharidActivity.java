/*
 * Runs a card purchase for an amount and card track passed in by the caller, and hands a JSON
 * verdict back as the activity result. Pressing Enter or clicking the PIN field validates the
 * amount and asks PinController for the PIN, whose callback runs OnConfirm, which checks network,
 * printer, amount and PIN before sending the purchase request in the background. The reply reaches
 * onGetData and takes one of three paths: approval leads to an advice and then a receipt, a code
 * that needs reversal leads to a reversal and its receipt, and any other code leads to a failure
 * receipt. Every path ends in finishWithSuccess or sendErrorResult. PersistenceFlags record which
 * reversal, advice or print steps are still pending while these calls are in flight.
 */
package ir.co.meldavo.pos.view.kharid;

import app.device.PinController;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import validation.InputValidator;
import network.NetworkUtils;

import app.handshake.AdviceRequest;
import app.handshake.ExtendedPurchaseRequest;
import app.handshake.ReversalClient;

import app.bankcard.Transaction;
import app.bankcard.CardUtils;

import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.model.Application;
import ir.co.meldavo.pos.view.base.ExtActivity;
import ir.co.meldavo.pos.view.base.TypeFaceActivity;

import dialog.DialogFactory;

import app.persistence.PersistenceFlags;
import app.prefs.AppPreferences;
import app.print.ReceiptPrinter;
import app.transactions.TransactionQueries;
import app.util.CounterUtils;
import app.ui.ProgressDialogManager;
import ui.edittext.EditTextSetup;
import ui.format.FormatUtils;
import logging.Logger;
import sound.SoundPlayer;
import callback.TransactionCallback;
import calendar.CalendarUtils;
import exceptions.ResponseTimeoutException;
import exceptions.InvalidMessageException;

import java.net.ConnectException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the purchase reply through its own TransactionCallback methods, while reversal and
 * advice replies go to the separate reversalCallback and adviceCallback fields. The field response
 * is null until the first purchase reply arrives.
 */
public class WebServerKharidActivity extends ExtActivity implements TransactionCallback {

	/**
	 * Holds the last formatted amount text; onCreate replaces the initial value with the "amount"
	 * extra before the field is first filled.
	 */
	private String formattedAmount = "*";


	/**
	 * Delay in milliseconds used both by postDelay and by resetTimeout before timeoutRunnable
	 * reports code 201.
	 */
	private final long timeoutMillis = 30000;


	private EditText amountEditText, pinEditText;
	/**
	 * The one dialog currently shown; the print-question, check-printer and reversal-not-printed
	 * dialogs all overwrite it, so dismissing it only closes the latest one.
	 */
	private android.app.Dialog dialog;
	Runnable timeoutRunnable;

	private String track2;
	private Handler timeoutHandler;

	private Transaction response;

	/**
	 * Created only on the small-amount print path, so the listeners that cancel it run only after
	 * afterAdviceAmountCheck has set it.
	 */
	private Handler printDialogTimeoutHandler;
	private String pin, amountValue;

	private final TextWatcher amountWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		// Rewrites the field with grouping and Persian digits. Because setText fires this watcher
		// again, the second pass yields the same formatted text, the comparison is equal, and the
		// recursion stops there.
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			String temp = formattedAmount;

			// Empty text leaves formattedAmount unchanged, so clearing the field does not cause a
			// rewrite.
			if (!TextUtils.isEmpty(s))
				formattedAmount = FormatUtils.formatAmount(FormatUtils.toEnglishDigits(s.toString())
						.replace(",", ""));

			if (!formattedAmount.equalsIgnoreCase(temp)) {
				amountEditText.setText(FormatUtils
						.toPersianDigits(formattedAmount));
				// Puts the caret at the end of the rewritten text, so typing continues after the
				// last digit.
				amountEditText.setSelection(formattedAmount.length());
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};
	private final View.OnClickListener checkPrinterListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Arms the 30-second timeout before reprinting; if the reprint never finishes the
			// activity, onTimeout reports code 201.
			postDelay();
			runOnUiThread(this::dismissCheckPrinter);
			doPrintWhenSuccess();
		}

		private void dismissCheckPrinter() {
			if (dialog != null) {
				dialog.dismiss();
			}
			ProgressDialogManager.getInstance().dismiss();
		}
	};
	private final View.OnClickListener doPrintListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Logger.record(WebServerKharidActivity.this, "doPrintListener", "webServerKharidActivity");
			// Cancels the pending automatic print so the receipt is not printed a second time by
			// dismissDialogAndPrint.
			printDialogTimeoutHandler.removeCallbacksAndMessages(null);

			if (dialog != null) {
				dialog.dismiss();
			}
			ProgressDialogManager.getInstance().dismiss();
			doPrintWhenSuccess();
		}
	};
	private final View.OnClickListener dontPrintListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Logger.record(WebServerKharidActivity.this, "dontPrintListener", "webServerKharidActivity");
			printDialogTimeoutHandler.removeCallbacksAndMessages(null);

			if (dialog != null) {
				dialog.dismiss();
			}
			ProgressDialogManager.getInstance().dismiss();
			// The customer declined the receipt, so no print stays pending. The result is still
			// reported as a success.
			PersistenceFlags.setTransactionPrintNeeded(false);
			finishWithoutPrint();
		}
	};
	View.OnClickListener pinClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			Logger.record(WebServerKharidActivity.this, "pinClickListener", "webServerKharidActivity");
			// Enter arrives through three handlers that all use callOnClick. Removing the listener
			// makes later calls do nothing, so only one PIN request is ever started.
			pinEditText.setClickable(false);
			pinEditText.setEnabled(false);
			pinEditText.setOnClickListener(null);
			hideKeyBoard();
			resetTimeout();
			amountValue = FormatUtils.toEnglishDigits(
					amountEditText
							.getText()
							.toString())
					.replace(",", "");

			// The amount is checked here, before the PIN pad opens, and checked again in
			// OnConfirm.
			if (!InputValidator.isValidAmount(amountValue)) {
				sendErrorResult(getString(R.string.amount_value_error), "107", "01");
				return;
			}
			// the card number itself is not written to the log
			Logger.debug(this, "PAN iS = ****");
			resetTimeout();
			PinController paymentApp = new PinController(WebServerKharidActivity.this);
			// Closes any pad that is still open before a new PIN request starts.
			paymentApp.closePad();
			SoundPlayer.play(Application.getAppContext(), R.raw.s_pass);
			paymentApp.requestPin(track2,
					ptCalback -> onPinReceived(ptCalback), amountValue);
		}

		// A null PIN means no PIN was entered, so nothing is sent and the activity waits, with the
		// PIN field already disabled. A PIN that arrives after the screen has ended sends nothing.
		private void onPinReceived(String ptCalback) {
			WebServerKharidActivity.this.pin = ptCalback;

			WebServerKharidActivity.this.OnHideKeyboard(pinEditText);

			if (pin != null && !isFinishing()) {
				OnConfirm(null);
			}
		}
	};

	/**
	 * Builds timeoutRunnable once, so removeCallbacks in removeTimeout and resetTimeout always
	 * refers to the same instance that was posted.
	 */
	public WebServerKharidActivity() {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				onTimeout();
			}
		};
		this.timeoutRunnable = runnable;
	}

	/**
	 * Chooses whether to ask about the receipt. For an amount at or below getAmountNotPrint a
	 * yes/no dialog appears, and if nobody answers it prints by itself after getTimeout()
	 * milliseconds. Larger amounts print right away.
	 */
	private void afterAdviceAmountCheck() {
		if (Long.parseLong(response.getAmount()) <= AppPreferences.getInstance().getAmountNotPrint()) {
			// Stops the 30-second timeout so it cannot end the activity while the customer
			// decides.
			removeTimeout();
			Logger.record(this, "advice onGetData amount less than 500000", "webServerKharidActivity");
			printDialogTimeoutHandler = new Handler(Looper.getMainLooper());
			Logger.record(this, "advice onGetData PrintDiaogTimeOutHandler", "webServerKharidActivity");
			printDialogTimeoutHandler.postDelayed(this::dismissDialogAndPrint, AppPreferences.getInstance().getTimeout());
			runOnUiThread(this::showPrintBillDialog);

		} else {
			doPrintWhenSuccess();
		}
	}

	private void doPrintWhenSuccess() {
		Logger.record(this, "doPrintWhenSuccess ", "webServerKharidActivity");
		// On success printing, onPrintResult either finishes the activity or shows the
		// check-printer dialog.
		runOnUiThread(this::showPrintingProgress);
		ReceiptPrinter.getInstance().printTransactionAmount(true, true, response, ACTIVITY_KHARID, track2,
				null, null, null, null, null, null, null, -1, true, WebServerKharidActivity.this::onPrintResult);
	}

	private void doReversal() {
		Logger.record(this, "doReversal", "webServerKharidActivity");
		runOnUiThread(this::showReversalProgress);
		// The network call runs off the UI thread, and reversalCallback receives its result.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				new ReversalClient(AppPreferences.getInstance().getIpAddress(-1), AppPreferences.getInstance()
						.getIpPort(-1), WebServerKharidActivity.this.reversalCallback);
				return null;
			}
		}.execute(new Void[0]);
	}

	private void doWhenNotSuccessAndNotReversal() {
		Logger.record(this, "doWhenNotSuccessAndNotReversal", "webServerKharidActivity");
		// No reversal is needed for this code, so both reversal flags are cleared before the row
		// is marked "S".
		PersistenceFlags.setReversalPrintNeeded(false);
		PersistenceFlags.setReversalNeeded(false);
		TransactionQueries.applyRevAdv(this, AppPreferences.getInstance().getLastTransactionId(),
				"S", response.getResponseCode(), response.getDate(), response.getTime());
		runOnUiThread(WebServerKharidActivity.this::showNotSuccessPrintingProgress);
		ReceiptPrinter
				.getInstance()
				.printTransactionAmount(false, true, response, ACTIVITY_KHARID,
						track2, null, null, null, null, null, null, null, -1, true,
						WebServerKharidActivity.this::onReversalPrintResult);
	}

	private void doWhenNotSuccessAndReversal() {
		Logger.record(this, "doWhenNotSuccessAndReversal", "webServerKharidActivity");
		// Both flags stay raised until the reversal reply or its receipt clears them.
		PersistenceFlags.setReversalPrintNeeded(true);
		PersistenceFlags.setReversalNeeded(true);
		TransactionQueries.applyRevAdv(this, AppPreferences.getInstance().getLastTransactionId(), "R",
				response.getResponseCode(), response.getDate(), response.getTime());
		doReversal();
	}

	private void doWhenSuccess() {
		Logger.record(this, "doWhenSuccess", "webServerKharidActivity");
		// The counter goes up before the advice is sent, so it counts approvals whatever the
		// advice result.
		long transactionCount = AppPreferences.getInstance().getTransactionCount();
		transactionCount++;
		AppPreferences.getInstance().setTransactionCount(transactionCount);

		runOnUiThread(this::showAdviceProgress);
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				new AdviceRequest(AppPreferences.getInstance().getIpAddress(-1), AppPreferences.getInstance()
						.getIpPort(-1), WebServerKharidActivity.this.response.getAmount(), WebServerKharidActivity.this.response
						.getRrn(), WebServerKharidActivity.this.response.getOriginalData(), TRANSACTION_KHARID, WebServerKharidActivity.this.adviceCallback);
				return null;
			}
		}.execute(new Void[0]);
	}

	/**
	 * Print state 0 means the printer is ready. Any other state shows the not-printed dialog in
	 * place of the receipt.
	 */
	private void printReversalIfReady() {
		if (ReceiptPrinter.getInstance().getPrintState() == 0) {
			ReceiptPrinter.getInstance().printReversal(true,
					WebServerKharidActivity.this::onReversalResult);
		} else {
			runOnUiThread(WebServerKharidActivity.this::dismissProgressAndShowReversalNotPrinted);
		}
	}

	private void finishWithSuccess() {
		Logger.record(this, "finished", "webServerKharidActivity");
		Intent data = new Intent();
		JSONObject jsonResult = new JSONObject();
		try {

			jsonResult.put("Status", "OK");
			jsonResult.put("AndroidPosMessageHeader", "@@PNA@@");
			jsonResult.put("TerminalID", FormatUtils.toEnglishDigits(AppPreferences.getInstance().getTerminalId(-1)));
			jsonResult.put("STAN", FormatUtils.toEnglishDigits(response.getStan()));
			jsonResult.put("RRN", FormatUtils.toEnglishDigits(response.getRrn()));
			jsonResult.put("ResponseType", "02");
			jsonResult.put("ResponseCode", response.getResponseCode());
			// Masks the card number taken before the '=' of track2: with 1234567890123456 it keeps
			// the first six and last four digits, giving 123456***3456.
			String cardNumber4Display = track2.split("=")[0];
			cardNumber4Display = cardNumber4Display.substring(0, 6) + "***" + cardNumber4Display.substring(cardNumber4Display.length() - 4);
			jsonResult.put("CustomerCardNO", cardNumber4Display);

			// Formats the time as hh:mm:ss and adds the year with two-digit parts of the date:
			// time 134502 and date 0315 become "13:45:02 <year>/03/15".
			jsonResult.put("TransactionDateTime",
					response.getTime().substring(0, 2) + ":" + response.getTime()
							.substring(2, 4) + ":" + response.getTime().substring(4, 6) + " " + CalendarUtils
							.currentYear() + "/" + response.getDate().substring(0, 2) + "/" + response.getDate()
							.substring(2, 4));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		data.putExtra("Result", jsonResult.toString());
		// Success and error both return result code 2006; the caller tells them apart only by the
		// Status field inside the JSON.
		setResult(2006, data);

		removeTimeout();
		finish();

	}

	private void dismissDialogAndPrint() {

		if (dialog != null) {
			dialog.dismiss();
		}
		doPrintWhenSuccess();
	}

	/**
	 * Enter clicks the confirm button once, and the key listener is removed so that a repeated
	 * Enter cannot click again. It returns false so the dialog still handles the key itself.
	 */
	private boolean onPrintDialogKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		Logger.trace(this, "onKey=" + keyCode);
		if (this.dialog != null) {
			if (this.dialog.findViewById(R.id.confirm) != null) {
				if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					this.dialog.findViewById(R.id.confirm).callOnClick();
					this.dialog.setOnKeyListener(null);
				}
			}
		}
		return false;
	}

	private void showPrintBillDialog() {

		dialog = DialogFactory
				.createPrintQuestionDialog(this,
						getString(R.string.do_you_want_print_bill),
						getString(R.string.yes), getString(R.string.no),
						-1, doPrintListener, dontPrintListener,
						false, response, null, track2);
		dialog.show();
		dialog.findViewById(R.id.confirm).requestFocus();
		// Focus is put on confirm first so that Enter and onPrintDialogKey both act on "yes".
		dialog.setOnKeyListener(
				(dialog, keyCode, event) -> WebServerKharidActivity.this.onPrintDialogKey(dialog, keyCode, event));

	}

	private void initToolbar() {
		setToolbarIcon(mToolbar, R.drawable.ic_kharid);

		setToolBarTitle(getString(R.string.main_menu_purchase));

		initBackButton(mToolbar);
	}

	private void initUi() {

		View rootView = findViewById(R.id.wp_root);
		amountEditText = findViewById(R.id.et_amount);

		// Registering the watcher before setText means the first amount shown is already
		// formatted.
		EditTextSetup.configure(amountEditText, true, amountWatcher);

		amountEditText.setText(formattedAmount);

		pinEditText = this.<EditText>findViewById(R.id.et_pin);
		pinEditText.setOnClickListener(pinClickListener);
		// The PIN field can't take focus; it works only as a button that starts the PIN request.
		pinEditText.setFocusable(false);
		pinEditText.setFocusableInTouchMode(false);
		initToolbar();
		amountEditText.requestFocus();


		// Enter on the amount field triggers the PIN click on key down; the root view does the
		// same on key up. Both return true so the key is not handled further.
		amountEditText.setOnKeyListener((v, keyCode, event) -> {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				switch (keyCode) {
					case KeyEvent.KEYCODE_ENTER:

						pinEditText.callOnClick();
						return true;
					default:
						break;
				}
			}
			return false;
		});

		rootView.setOnKeyListener((v, keyCode, event) -> {
			if (event.getAction() == KeyEvent.ACTION_UP) {
				switch (keyCode) {
					case KeyEvent.KEYCODE_ENTER:
						pinEditText.callOnClick();
						return true;
					default:
						break;
				}
			}
			return false;
		});

		resetTimeout();

	}

	private static void dismissProgressForPrint() {
		ProgressDialogManager.getInstance().dismiss();
	}

	/**
	 * Called when the reversal receipt finishes. When no purchase response exists, as on the
	 * no-reply path, it reports code 207 with type "01"; otherwise it reports the host code with
	 * type "02".
	 */
	private void onReversalResult(int resultCode) {
		runOnUiThread(WebServerKharidActivity::dismissProgressForPrint);
		if (resultCode == 0) {
			CounterUtils.incrementReversePrintCount();
			PersistenceFlags.setReversalPrintNeeded(false);
			String resultMessage;
			String responseCode;
			String responseType;

			if (response != null && response.getResponseCode() != null) {
				resultMessage = CardUtils.getResponseMessage(response.getResponseCode());
				responseCode = response.getResponseCode();
				responseType = "02";
			} else {
				resultMessage = getString(R.string.reversal_resid_message);
				responseCode = "207";
				responseType = "01";

			}

			sendErrorResult(resultMessage, responseCode, responseType);
		} else {
			// A failed reversal print leaves ReversalPrintNeeded set and waits for the user to
			// confirm the dialog.
			showReversalNotPrintedDialog();
		}
	}

	private void dismissProgressAndShowReversalNotPrinted() {
		ProgressDialogManager.getInstance().dismiss();
		showReversalNotPrintedDialog();
	}

	private void showPrintingProgress() {
		ProgressDialogManager.getInstance().show(this,
				getString(R.string.in_print_resid), false);
	}

	/**
	 * On a successful print it waits 1500 ms before finishing the activity, so the receipt sound
	 * can play first.
	 */
	private void onPrintResult(int resultCode) {
		if (resultCode == 0) {
			PersistenceFlags.setTransactionPrintNeeded(false);
			SoundPlayer.play(Application.getAppContext(), R.raw.s_resid);
			CounterUtils.incrementPurchasePrintCount();
			new Handler(Looper.getMainLooper()).postDelayed(
					() -> finishWithoutPrint(), 1500);
		} else {

			showCheckPrinterDialog();
		}
	}

	private void showReversalProgress() {
		ProgressDialogManager.getInstance().dismiss();
		ProgressDialogManager.getInstance().show(this,
				getString(R.string.reversal_transaction_message), false);

	}

	private void showNotSuccessPrintingProgress() {
		ProgressDialogManager.getInstance().dismiss();
		ProgressDialogManager.getInstance().show(this,
				getString(R.string.in_print_resid), false);

	}

	/**
	 * This is the only place timeoutHandler is created; until it has run, resetTimeout and
	 * removeTimeout do nothing.
	 */
	private void postDelay() {

		timeoutHandler = new Handler();
		timeoutHandler.postDelayed(timeoutRunnable, timeoutMillis);
	}

	private static void dismissProgressForReversal() {
		ProgressDialogManager.getInstance().dismiss();
	}

	/**
	 * The error result is sent whether or not the failure receipt printed; only the counter and
	 * the sound depend on print success.
	 */
	private void onReversalPrintResult(int resultCode) {
		runOnUiThread(WebServerKharidActivity::dismissProgressForReversal);

		if (resultCode == 0) {
			SoundPlayer.play(Application.getAppContext(), R.raw.s_resid);
			CounterUtils.incrementErrorWithBodyPrintCount();
		}

		// Type "02" is safe here, because this path starts from onGetData, which sets response, so
		// the date and time in sendErrorResult exist.
		sendErrorResult(CardUtils.getResponseMessage(response.getResponseCode()), response.getResponseCode(), "02");
	}

	private void showAdviceProgress() {
		ProgressDialogManager.getInstance().dismiss();
		ProgressDialogManager.getInstance().show(this,
				getString(R.string.advice_message_request), false);
	}

	private void showCheckPrinterDialog() {
		Logger.record(this, "showCheckPrinterDialog ", "webServerKharidActivity");
		runOnUiThread(this::showCheckPrinterDialogUi);
	}

	private void showReversalNotPrintedDialog() {
		runOnUiThread(this::showReversalNotPrintedDialogUi);
	}

	private void onTimeout() {
		sendErrorResult(getString(R.string.iap_timeout), "201", "01");

	}

	private static void dismissProgressOnError() {
		ProgressDialogManager.getInstance().dismiss();
	}

	/**
	 * The check skips the dialog when the activity is already finishing, for example after an
	 * earlier error result.
	 */
	private void showReversalProgressIfActive() {
		if (!isFinishing())
			ProgressDialogManager.getInstance().show(this,
					getString(R.string.reversal_transaction_message), false);
	}

	private void showCheckPrinterDialogUi() {
		ProgressDialogManager.getInstance().dismiss();
		if (!isFinishing()) {
			dialog = DialogFactory.createIconConfirmDialog(
					this, getString(R.string.please_check_printer),
					-1, checkPrinterListener, false);
			dialog.show();
		}
	}

	/**
	 * Picks the reported code the same way as onReversalResult: the host code with "02" when a
	 * response exists, otherwise 207 with "01".
	 */
	private void onCheckPrinterConfirmed(View v) {
		dialog.dismiss();
		String resultMessage;
		String responseCode;
		String responseType;

		if (response != null && response.getResponseCode() != null) {
			resultMessage = CardUtils.getResponseMessage(response.getResponseCode());
			responseCode = response.getResponseCode();
			responseType = "02";
		} else {
			resultMessage = getString(R.string.reversal_resid_message);
			responseCode = "207";
			responseType = "01";
		}

		sendErrorResult(resultMessage, responseCode, responseType);
	}

	private void showReversalNotPrintedDialogUi() {
		if (!isFinishing()) {
			dialog = DialogFactory.createConfirmTextDialog(this,
					getString(R.string.please_check_printer),
					-1, getString(R.string.confirm),
					WebServerKharidActivity.this::onCheckPrinterConfirmed, false);
			dialog.show();
		}
	}

	/**
	 * Forwards to finishWithSuccess, so the declined-receipt and printed-receipt paths return the
	 * same success JSON.
	 */
	private void finishWithoutPrint() {
		finishWithSuccess();
	}

	/**
	 * Builds the ERROR JSON, stores it as the result and finishes the activity. Type "01" is used
	 * for local or transport failures and "02" for host replies.
	 */
	public void sendErrorResult(String des, String code, String type) {
		Logger.record(this, "send error - des="+des + " code="+code+" type="+type, "webServerKharidActivity");
		Intent data = new Intent();
		JSONObject jsonResult = new JSONObject();
		try {

			jsonResult.put("Status", "ERROR");
			jsonResult.put("AndroidPosMessageHeader", "@@PNA@@");
			jsonResult.put("TerminalID", FormatUtils.toEnglishDigits(AppPreferences.getInstance().getTerminalId(-1)));
			jsonResult.put("ResponseCode", code);
			jsonResult.put("ResponseType", type);
			jsonResult.put("Description", des);
			String cardNumber4Display = track2.split("=")[0];
			cardNumber4Display = cardNumber4Display.substring(0, 6) + "***" + cardNumber4Display.substring(cardNumber4Display.length() - 4);
			jsonResult.put("CustomerCardNO", cardNumber4Display);
			// Date and time are added only for type "02", because "01" errors can happen before
			// any response exists, while response is still null.
			if (type.equalsIgnoreCase("02"))
				jsonResult.put("TransactionDateTime",
						response.getTime().substring(0, 2) + ":" + response.getTime()
								.substring(2, 4) + ":" + response.getTime().substring(4, 6) + " " + CalendarUtils
								.currentYear() + "/" + response.getDate().substring(0, 2) + "/" + response.getDate()
								.substring(2, 4));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		data.putExtra("Result", jsonResult.toString());
		setResult(2006, data);
		removeTimeout();
		finish();
	}

	/**
	 * Runs the local checks in order: network (118), printer state (102), amount (107), then PIN
	 * (119). The first failure ends the activity before anything is sent.
	 */
	public void OnConfirm(View v) {
		Logger.record(this, "OnConfirm", "webServerKharidActivity");
		if (!NetworkUtils.isConnected(Application.getAppContext())) {
			sendErrorResult(getString(R.string.not_connected_message), "118", "01");
			return;
		}
		// The 30-second timeout is cancelled before the request, so a slow host reply is not cut
		// off by onTimeout.
		removeTimeout();
		int printResult = ReceiptPrinter
				.getInstance().getPrintState();
		Logger.debug(this, "Print Res is : " + printResult);
		if (ReceiptPrinter.getInstance().getPrintState() != 0) {
			sendErrorResult(ReceiptPrinter.getInstance().getStatusMessage(printResult), "102", "01");
			return;
		}
		amountValue = FormatUtils.toEnglishDigits(
				amountEditText
						.getText()
						.toString())
				.replace(",", "");

		if (!InputValidator.isValidAmount(amountValue)) {
			sendErrorResult(getString(R.string.amount_value_error), "107", "01");
			return;
		}

		if (!InputValidator.isValidPin(pin)) {
			sendErrorResult(getString(R.string.pin_input_message), "119", "01");
			return;
		}

		ProgressDialogManager.getInstance().show(this,
				getString(R.string.purchase_transaction_message), false);

		// ExtendedPurchaseRequest is given this activity as its callback, so its reply comes back
		// to onGetData or onGetError.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				new ExtendedPurchaseRequest(AppPreferences.getInstance().getIpAddress(-1),
						AppPreferences.getInstance().getIpPort(-1),
						amountValue,
						pin, track2,
						WebServerKharidActivity.this, true, null, true, null);
				return null;
			}
		}.execute(new Void[0]);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Leaving with Back is always reported to the caller as error 116.
		sendErrorResult(getString(R.string.not_connect_to_server), "116", "01");

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wp);

		Logger.record(this, "****************************************IAPActivity************************", "webServerKharidActivity");

		// Marks the service as running for the rest of the app while the purchase is in progress.
		Application.setServiceRunning(true);
		mToolbar = findViewById(R.id.toolbar);

		setSupportActionBar(mToolbar);
		if (getIntent() != null
				&& getIntent().getExtras() != null) {
			if (getIntent().getExtras().containsKey(
					TypeFaceActivity.KEY_TRACK2)) {

				track2 = (String) getIntent().getExtras().get(
						TypeFaceActivity.KEY_TRACK2);

				// the card data itself is not written to the log
				Logger.debug("*********", "TRuck2 is= ****");
			}

		}
		// The caller's amount becomes the initial text, and the watcher formats it once initUi
		// sets it.
		formattedAmount = getIntent().getStringExtra("amount");

		initUi();
	}

	/**
	 * Cancels both timers so that none of their callbacks run after the activity is gone.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (timeoutHandler != null) {
			removeTimeout();
		}
		if (printDialogTimeoutHandler != null) {
			printDialogTimeoutHandler.removeCallbacksAndMessages(null);
		}
	}


	/**
	 * Handles the purchase reply. Both reversal flags are raised before the code is examined, and
	 * only the branches that settle the transaction clear them.
	 */
	@Override
	public void onGetData(Transaction response) {
		Logger.record(this, "purchase onGetData", "webServerKharidActivity");
		Logger.debug(this, "code is :" + Integer.parseInt(response.getResponseCode()) + " pna rrn is:"
				+ response.getRrn());

		PersistenceFlags.setReversalNeeded(true);
		PersistenceFlags.setReversalPrintNeeded(true);
		ProgressDialogManager.getInstance().dismiss();
		this.response = response;
		// Approval: a print becomes pending and an advice is required, the reversal flags are
		// dropped, the row is marked "S", and the advice is sent.
		if (response.getResponseCode().equalsIgnoreCase("00")) {
			// success

			PersistenceFlags.setTransactionPrintNeeded(true);
			PersistenceFlags.setReversalNeeded(false);
			PersistenceFlags.setReversalPrintNeeded(false);
			PersistenceFlags.setAdviceNeeded(true);
			TransactionQueries.applyRevAdv(this,
					AppPreferences.getInstance().getLastTransactionId(), "S", this.response.getResponseCode(),
					this.response.getDate(),
					this.response.getTime());
			doWhenSuccess();
		} else {

			// CardUtils.isRetryResponse decides between reversing the purchase and only printing a
			// failure receipt.
			if (CardUtils.isRetryResponse(this.response.getResponseCode())) {
				// reversal
				doWhenNotSuccessAndReversal();
			} else {
				// not reversal
				PersistenceFlags.setReversalNeeded(false);
				PersistenceFlags.setReversalPrintNeeded(false);
				doWhenNotSuccessAndNotReversal();
			}

		}
	}


	/**
	 * Handles a purchase that got no usable reply. A plain connection failure reports 116, and any
	 * other exception except the two below reports 117, without any reversal.
	 */
	@Override
	public void onGetError(Exception e, String message) {

		Logger.record(this, "purchase onGetError "+message, "webServerKharidActivity");
		runOnUiThread(WebServerKharidActivity::dismissProgressOnError);

		// With ResponseTimeoutException or InvalidMessageException the code treats the purchase as
		// possibly processed. It marks the row "R" with code 199 and sends a reversal; response
		// stays null, so the reversal result later reports 207.
		if (!(e instanceof ResponseTimeoutException) && !(e instanceof InvalidMessageException)) {
			String error = "";
			String responseCode = "";
			if (e instanceof ConnectException) {

				error = getString(R.string.not_connect_to_server);
				responseCode = "116";

			} else {
				error = getString(R.string.not_response_from_server);
				responseCode = "117";
			}
			sendErrorResult(error, responseCode, "01");

		} else {
			PersistenceFlags.setReversalNeeded(true);
			PersistenceFlags.setReversalPrintNeeded(true);
			TransactionQueries.applyRevAdv(this,
					AppPreferences.getInstance().getLastTransactionId(), "R",
					"199", null, null);
			runOnUiThread(this::showReversalProgressIfActive);

			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					new ReversalClient(AppPreferences.getInstance().getIpAddress(-1), AppPreferences.getInstance()
							.getIpPort(-1), WebServerKharidActivity.this.reversalCallback);
					return null;
				}
			}.execute(new Void[0]);
		}
	}

	/**
	 * Enter anywhere in the activity also starts the PIN request, through the same guarded click
	 * as the two key listeners.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		switch (keyCode) {
			case KeyEvent.KEYCODE_ENTER:

				pinEditText.callOnClick();
				break;
			default:
				break;
		}
		return super.onKeyUp(keyCode, event);
	}


	@Override
	protected void onStop() {
		super.onStop();
	}

	public void removeTimeout() {

		if (timeoutHandler != null) {
			timeoutHandler.removeCallbacks(timeoutRunnable);
		}
	}

	/**
	 * Restarts the 30-second countdown from now, but only when postDelay has already created the
	 * handler.
	 */
	public void resetTimeout() {

		if (timeoutHandler != null) {
			timeoutHandler.removeCallbacks(timeoutRunnable);
			timeoutHandler.postDelayed(timeoutRunnable, timeoutMillis);
		}
	}

	/**
	 * Receives the reversal reply. Success and error both go on to print the reversal receipt, so
	 * the caller always gets a result.
	 */
	private final TransactionCallback reversalCallback = new TransactionCallback() {

		@Override
		public void onGetData(Transaction response) {

			Logger.debug(this, "reversal response code is:"+response.getResponseCode());
			runOnUiThread(this::showReversalPrinting);

			Logger.record(WebServerKharidActivity.this, "reversal onGetData", "webServerKharidActivity");
			// ReversalNeeded is cleared unless CardUtils.isPendingResponse asks for another try; on
			// onGetError it stays set.
			if (!CardUtils.isPendingResponse(response.getResponseCode())) {
				PersistenceFlags.setReversalNeeded(false);
			}

			printReversalIfReady();
		}

		private void showReversalPrintingOnError() {

			ProgressDialogManager.getInstance().dismiss();
			ProgressDialogManager.getInstance().show(
					WebServerKharidActivity.this,
					getString(R.string.in_print_resid), false);
		}

		private void showReversalPrinting() {
			ProgressDialogManager.getInstance().dismiss();
			ProgressDialogManager.getInstance().show(
					WebServerKharidActivity.this,
					getString(R.string.in_print_resid), false);
		}

		@Override
		public void onGetError(Exception e, String message) {
			Logger.record(WebServerKharidActivity.this, "reversal onGetError "+message, "webServerKharidActivity");
			runOnUiThread(this::showReversalPrintingOnError);
			printReversalIfReady();

		}
	};
	/**
	 * Receives the advice reply. Both outcomes continue to afterAdviceAmountCheck, so a failed
	 * advice never blocks the receipt of an approved purchase.
	 */
	private final TransactionCallback adviceCallback = new TransactionCallback() {


		@Override
		public void onGetData(Transaction response) {
			Logger.debug(this, "advice response code is:"+response.getResponseCode());
			Logger.record(WebServerKharidActivity.this, "advice onGetData", "webServerKharidActivity");
			// AdviceNeeded stays set when a retry is called for, and also on every onGetError.
			if (!CardUtils.isPendingResponse(response.getResponseCode())) {
				PersistenceFlags.setAdviceNeeded(false);
			}
			runOnUiThread(this::dismissAdviceProgress);

			Logger.record(WebServerKharidActivity.this, "advice onGetData pnamessage amount = "+WebServerKharidActivity.this.response.getAmount(), "webServerKharidActivity");
			afterAdviceAmountCheck();

		}

		private void dismissAdviceProgress() {
			ProgressDialogManager.getInstance().dismiss();

		}

		@Override
		public void onGetError(Exception e, String message) {
			Logger.record(WebServerKharidActivity.this, "advice onGetError "+message, "webServerKharidActivity");
			runOnUiThread(this::dismissAdviceProgressOnError);
			Logger.record(WebServerKharidActivity.this, "advice onGetData pnamessage amount = "+WebServerKharidActivity.this.response.getAmount(), "webServerKharidActivity");
			afterAdviceAmountCheck();
		}

		private void dismissAdviceProgressOnError() {
			ProgressDialogManager.getInstance().dismiss();
		}

	};



}
