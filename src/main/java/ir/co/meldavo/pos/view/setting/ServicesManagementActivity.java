/*
 * Manages service settings: a switch for the kalabarg flag and a list of two service rows that
 * open further screens. The switch only updates kalabargEnabled in memory. OnConfirm, reached by
 * the confirm button or an Enter key-up, saves that value to preferences and finishes. Row taps go
 * through onResult to the launcher registered in initUi. When the opened screen returns code 2006,
 * the list is rebuilt so the toggle row shows the current fixed-amount state.
 */
package ir.co.meldavo.pos.view.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.view.base.ASettingActivity;
import ir.co.meldavo.pos.view.base.ResultListener;
import ir.co.meldavo.pos.view.factor.home.FactorHomeActivity;

import listitem.ListItem;
import app.prefs.AppPreferences;
import ui.setting.item.SettingImageHolder;
import ui.setting.item.SettingImageToggleHolder;
import listitem.MenuItem;
import ui.viewholder.BaseViewHolder;

import java.util.ArrayList;

public class ServicesManagementActivity extends ASettingActivity implements ResultListener {

    private ServiceAdapter adapter;
    private RecyclerView recyclerView;
    private ArrayList<ListItem> items = new ArrayList<>();
    private SwitchCompat kalabargSwitch;
    private Button confirmButton;
    private boolean kalabargEnabled;
    private ActivityResultLauncher<Intent> resultLauncher;

    /**
     * The back arrow finishes without writing the switch state, so unsaved toggles are dropped.
     */
    @Override
    protected void initBackButton(Toolbar toolbar) {

        mBackButton = toolbar.findViewById(R.id.toolbar_iv_back);
        mBackButton.setOnClickListener(this::onBackClicked);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_services_management);
        initUi();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        int keyCode = event.getKeyCode();
        // Only key-up triggers the confirm, so one press of Enter confirms once.
        if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
            confirmButton.callOnClick();
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onResult(ListItem listItem) {

        // The bundle is empty, so neither target screen receives extras.
        Bundle bundle = new Bundle();
        Intent intent;
        // These type codes match the ones given to the rows in loadServices. Any other type is
        // ignored.
        if (listItem.getType() == 22041) {
            intent = new Intent(this, FactorHomeActivity.class);
        } else if (listItem.getType() == 22040) {
            intent = new Intent(this, SettingFixedAmountActivity.class);
        } else {
            return;
        }
        intent.putExtras(bundle);
        // Launched through the launcher so that onLauncherResult sees the code the opened screen
        // returns.
        resultLauncher.launch(intent);
    }

    private void initUi() {
        setSupportActionBar(mToolbar = findViewById(R.id.toolbar));
        kalabargSwitch = findViewById(R.id.kalabargSwitch);
        recyclerView = findViewById(R.id.recyclerView);
        confirmButton = findViewById(R.id.confirm_btn);
        // The switch starts from the stored value. Later changes are held in kalabargEnabled until
        // OnConfirm saves them.
        kalabargEnabled = AppPreferences.getInstance().isKalabargEnabled();
        kalabargSwitch.setChecked(kalabargEnabled);

        kalabargSwitch.setOnCheckedChangeListener(this::onKalabargToggled);

        // Registered from onCreate, before the activity is started, as registerForActivityResult
        // requires.
        resultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onLauncherResult);
        loadServices();
        initToolbar();
    }

    private void initToolbar() {
        setToolbarIcon(mToolbar, R.drawable.ic_settings_white_48dp);
        setToolBarTitle(getString(R.string.services_management));
        initBackButton(mToolbar);
    }

    private void onBackClicked(View view) {
        finish();
    }

    private void onKalabargToggled(CompoundButton buttonView, boolean isChecked) {
        // Only the in-memory flag changes here. Nothing is written to preferences until OnConfirm.
        kalabargEnabled = isChecked;
    }

    private void onLauncherResult(ActivityResult activityResult) {
        // Any other result code, including a cancel, leaves the list as it is.
        if (activityResult.getResultCode() == 2006) {
            loadServices();
        }
    }

    private void loadServices() {
        int index = 0;
        // A new adapter is created on every reload, so fresh holders are built and the toggle row
        // re-reads the fixed-amount type.
        if (recyclerView != null) {

            recyclerView.setHasFixedSize(true);
            LinearLayoutManager linLayout = new LinearLayoutManager(getApplicationContext());
            recyclerView.setLayoutManager(linLayout);
            adapter = new ServiceAdapter();
            recyclerView.setAdapter(adapter);
        }
        items = new ArrayList<>();
        // Arguments are evaluated left to right, so the first row gets (0, 0) and the second row
        // gets (1, 1).
        items.add(new MenuItem(index, index++, getString(R.string.factor),
                R.drawable.factor, -1, 22041));
        items.add(new MenuItem(index, index++, getString(R.string.fixed_amount_setting),
                -1, 22040));

        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    public void OnConfirm(View view) {

        AppPreferences.getInstance().setKalabargEnabled(kalabargEnabled);
        finish();
    }

    public class ServiceAdapter extends RecyclerView.Adapter<BaseViewHolder> {

        public ServiceAdapter() {

        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(final BaseViewHolder holder, int position) {
            holder.setModel(items.get(position));
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int type) {

            // The toggle shows as on when the fixed-amount type is greater than 0. The value is
            // read each time a holder is created.
            boolean enabled = AppPreferences.getInstance().getFixedAmountType() > 0;
            // Type 22041 gets a plain image holder. Every other type, here 22040, gets the toggle
            // holder.
            if (type != 22041)
                return new SettingImageToggleHolder(ServicesManagementActivity.this, parent, enabled, ServicesManagementActivity.this);
            else
                return new SettingImageHolder(ServicesManagementActivity.this, parent, ServicesManagementActivity.this, 0);
        }

        @Override
        public int getItemViewType(int position) {
            return items.get(position).getType();
        }
    }
}
