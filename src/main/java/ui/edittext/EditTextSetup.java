/*
 * Sets a field to plain text input and attaches a NumericInputWatcher, then the caller's watcher;
 * each call adds another pair, so configuring one field twice runs both twice.
 */
package ui.edittext;

import android.text.InputType;
import android.text.TextWatcher;
import android.widget.EditText;

import ui.format.NumericInputWatcher;

public class EditTextSetup {

    public static void configure(EditText editText, boolean separatorsEnabled, TextWatcher extraWatcher) {
        editText.setInputType(InputType.TYPE_CLASS_TEXT);

        editText.addTextChangedListener(new NumericInputWatcher(editText, separatorsEnabled));
        editText.addTextChangedListener(extraWatcher);
    }
}
