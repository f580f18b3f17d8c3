/*
 * Lets the user view and change a stored factor key. The screen pre-fills a text field from app
 * preferences. Confirming writes the field back and closes, or shows a snackbar if the field is
 * empty. The toolbar back arrow and the system back key both just finish the screen without
 * saving.
 */
package ir.co.meldavo.pos.view.factor.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import app.prefs.AppPreferences;
import app.snackbar.SnackbarFactory;
import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.model.Application;
import ir.co.meldavo.pos.view.base.TypeFaceActivity;

public class FactorSettingsActivity extends TypeFaceActivity {

    private EditText keyEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_factor_settings);
        initUi();
    }

    private void initUi() {
        mToolbar = findViewById(R.id.toolbar);
        keyEditText = findViewById(R.id.etKey);
        // The field is only filled when a key is already stored, so a blank field means none is
        // saved.
        if(!AppPreferences.getInstance().getFactorKey().isEmpty()){
            keyEditText.setText(AppPreferences.getInstance().getFactorKey());
        }
        // This must run after mToolbar is assigned, since the toolbar setup reads it.
        initToolbar();
    }
    private void initToolbar() {
        setToolbarIcon(mToolbar, R.drawable.ic_settings_white_48dp);
        setToolBarTitle(getString(R.string.factor_settings));
        initBackButton(mToolbar);
    }

    private void onBackButtonClick(View v)
    {
        this.finish();
    }

    @Override
    public void onBackPressed() {
        this.finish();
    }

    @Override
    protected void initBackButton(Toolbar toolbar) {
        mBackButton = (ImageView) toolbar.findViewById(R.id.toolbar_iv_back);

        mBackButton.setOnClickListener(v ->
                onBackButtonClick(v)
        );
    }

    public void OnConfirm(View view) {
        //empty check
        if (keyEditText.getText().toString().isEmpty()){
            // The snackbar's action text is empty and its action is null, so it only shows the
            // prompt.
            SnackbarFactory.makeSnackbar(
                    Application.getAppContext(), findViewById(android.R.id.content),
                    Application.getAppContext().getString(R.string.insert_send_factor_key),
                    "", null);
        }else {
            //store info
            AppPreferences.getInstance().setFactorKey(keyEditText.getText().toString());
            // Only reached after the key is stored, and text that is only whitespace is saved
            // unchanged.
            this.finish();
        }
    }
}
