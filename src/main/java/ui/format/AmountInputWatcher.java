/*
 * Always regroups an EditText's number by thousands and shows it in Persian digits; the setText
 * this triggers re-enters onTextChanged, which yields the same string and stops.
 */
package ui.format;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;

import java.text.DecimalFormatSymbols;

public class AmountInputWatcher implements TextWatcher {

	/**
	 * "*" starts both fields on a value that no formatted amount equals, so the first non-empty
	 * change is always written back.
	 */
	private String currentText = "*";
	private String previousText = "*";
	private EditText editText;

	public AmountInputWatcher(EditText editText) {
		this.editText = editText;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		this.previousText = this.currentText;
		// Empty text leaves currentText as it is, so after the shift above both fields match and
		// nothing is written; non-numeric text makes formatAmount throw NumberFormatException.
		if (!TextUtils.isEmpty(s)) {
			String t = FormatUtils.toEnglishDigits(s.toString());
			String grouping = String.valueOf(DecimalFormatSymbols.getInstance().getGroupingSeparator());
			this.currentText = FormatUtils.formatAmount(t.replace(",", "").replace(grouping, ""));
		}

		if (!this.currentText.equalsIgnoreCase(this.previousText)) {
			this.editText.setText(FormatUtils.toPersianDigits(this.currentText));
			this.editText.setSelection(this.currentText.length());
		}
	}

}
