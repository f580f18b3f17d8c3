/*
 * Shows the result screen reached from the balance flow. It reads the activity type from the
 * intent extras, writes the amount in Persian digits followed by the rial label, and tints the
 * money-bag icon black. Only type 1002 gets the balance title and icon in the toolbar; any other
 * type gets just the back button.
 */
package ir.co.meldavo.pos.view.mande;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;

import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.model.Application;
import ir.co.meldavo.pos.view.base.TypeFaceActivity;
import ui.format.FormatUtils;

public class ResultActivity extends TypeFaceActivity {


    private TextView amountView;
    private AppCompatImageView iconView;
    private int activityType = ACTIVITY_MANDE;

    private void initToolbar() {
        initBackButton(mToolbar);
        if (activityType == ACTIVITY_MANDE) {
            setToolBarTitle(getString(R.string.main_menu_mande));
            setToolbarIcon(mToolbar, R.drawable.ic_mande);
        }
    }

    private void initUi() {
        // The default 1002 matches the field's initial value, so a missing extra keeps the balance
        // toolbar.
        if (getIntent() != null && getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey(KEY_ACTIVITY_TYPE)) {
                activityType = getIntent().getIntExtra(KEY_ACTIVITY_TYPE, ACTIVITY_MANDE);
            }
        }
        amountView = (TextView) findViewById(R.id.tv_amount);
        String mablagh = FormatUtils.toPersianDigits("3,000,000");
        amountView.setText(mablagh + " " + getString(R.string.rial));

        iconView = (AppCompatImageView) findViewById(R.id.icon);
        iconView.setImageDrawable(FormatUtils.tintDrawable(Application.getAppContext(), R.drawable.ic_ic_money_bag, R.color.textBlack));


        // Called last because it reads activityType, which is set at the start of this method.
        initToolbar();
    }

    public void OnConfirm(View view) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        initUi();
    }
}
