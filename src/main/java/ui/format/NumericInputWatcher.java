/*
 * Restricts an EditText to digits and commas and rewrites its content in Persian digits,
 * optionally grouped by thousands. onTextChanged normalizes accepted text through FormatUtils and
 * writes it back with setText. That write re-enters this watcher, and previousText holds the last
 * written value, so the second pass sees no change and stops. afterTextChanged removes rejected
 * characters, the last one first.
 */
package ui.format;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * منطق مربوط به فرمت
 */

public class NumericInputWatcher implements TextWatcher {

    /**
     * When true, commas are stripped and the number is regrouped by FormatUtils.formatAmount; when
     * false, the Latin-digit text is kept with its commas as typed.
     */
    private boolean formatWithSeparators;
    private EditText editText;
    /**
     * Last normalized value in Latin digits; it starts empty and is reset to empty when the field
     * becomes empty.
     */
    private String previousText = "";


    /**
     * سازنده کلاس
     *
     * @param editText           ادیت تکست
     * @param formatWithSeparators  فرمت با جدا کننده
     */
    public NumericInputWatcher(EditText editText, boolean formatWithSeparators) {
        this.editText = editText;
        this.formatWithSeparators = formatWithSeparators;
    }

    private boolean isPersianDigit(char c) {
        return c >= 0x6F0 && c <= 0x6F9;
    }

    @Override
    public void afterTextChanged(Editable editable) {
        char chars[] = editable.toString().toCharArray();
        boolean validate = false;
        for (char c1 : chars) {
            if (!Character.isDigit(c1) && !isPersianDigit(c1) && c1 != ',') {
                validate = true;
            }
        }

        // Any character other than a digit or comma is removed, the last such one first; the delete
        // re-enters the watcher, so removal repeats one character per pass until only accepted
        // characters remain.
        if (validate) {
            for (int i = editable.length() - 1; i >= 0; i--) {
                char c1 = editable.charAt(i);
                if (!Character.isDigit(c1) && !isPersianDigit(c1) && c1 != ',') {
                    editable.delete(i, i + 1);
                    break;
                }
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        char chars[] = s.toString().toCharArray();
        boolean validate = false;
        for (char c1 : chars) {
            if (!Character.isDigit(c1) && !isPersianDigit(c1) && c1 != ',') {
                validate = true;
            }
        }
        // Example: typing 1234 with separators gives "1,234", shown as "۱,۲۳۴" with the cursor at
        // 5.
        if (!validate) {
            String orig = this.previousText;

            if (!TextUtils.isEmpty(s)) {
                boolean format = this.formatWithSeparators;
                String t1 = FormatUtils.toEnglishDigits(s.toString());
                this.previousText = format ? FormatUtils
                        .formatAmount(t1.replace(",", "")) : t1;
            } else {
                this.previousText = "";
            }
            if (!this.previousText.equals(orig)) {
                this.editText.setText(FormatUtils
                        .toPersianDigits(this.previousText));
                // toPersianDigits swaps characters one for one, so the Latin length is a valid
                // cursor position at the end of the displayed text.
                this.editText.setSelection(this.previousText.length());
            }
        }
    }
}
