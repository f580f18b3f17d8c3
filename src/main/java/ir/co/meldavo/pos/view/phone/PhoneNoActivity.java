/*
 * Shows the phone-number entry layout with a toolbar that has the charge icon and a back button.
 * mToolbar must be assigned in onCreate before setUpToolbar runs, because initToolbar reads it.
 */
package ir.co.meldavo.pos.view.phone;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.view.base.TypeFaceActivity;

public class PhoneNoActivity extends TypeFaceActivity {

    private void initToolbar() {
        setToolbarIcon(mToolbar, R.drawable.ic_charge);
        initBackButton(mToolbar);
    }

    private void setUpToolbar() {
        initToolbar();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_no);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        setUpToolbar();
    }
}
