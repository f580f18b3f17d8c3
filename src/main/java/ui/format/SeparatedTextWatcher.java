/*
 * Rewrites an EditText's Latin digits as Persian digits without other formatting, writing back
 * only when the text differs from what the previous pass saw.
 */
package ui.format;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class SeparatedTextWatcher implements TextWatcher {

	private String previousText = "*";
	private String currentText = "*";
	private EditText editText;

	public SeparatedTextWatcher(EditText editText) {
		this.editText = editText;
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	public void afterTextChanged(Editable s) {
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
		this.previousText = this.currentText;
		this.currentText = s.toString();

		// Typing "12" writes "۱۲"; that pass sees "۱۲" against "12" and writes again, and the
		// third pass finds equal text and stops.
		if (!this.currentText.equalsIgnoreCase(this.previousText)) {
			this.editText.setText(FormatUtils.toPersianDigits(this.currentText));
			this.editText.setSelection(this.currentText.length());
		}
	}

}
