/*
 * The main settings menu, built as a list of icon rows whose content depends on how far the device
 * has been set up. Taps are routed by each row's type code. The shop and support rows request a
 * password dialog through showDl, which this class builds in createDialog as the AlertFragment
 * provider. The user row navigates directly, and the print row prints supervisor info. The list is
 * rebuilt in onResume, so the extra rows appear once the setup checks pass.
 */
package ir.co.meldavo.pos.view.setting;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.model.Application;
import ir.co.meldavo.pos.view.base.ASettingActivity;
import ir.co.meldavo.pos.view.base.TypeFaceActivity;
import ir.co.meldavo.pos.view.base.ResultListener;
import ir.co.meldavo.pos.view.base.LineDividerDecoration;

import app.bankcard.CardUtils;
import app.billing.PosChecks;
import app.dialog.AlertFragment;
import dialog.DialogFactory;
import ui.format.FormatUtils;
import listitem.ListItem;
import navigation.Navigator;
import app.prefs.AppPreferences;
import app.print.ReceiptPrinter;
import ui.setting.item.SettingImageHolder;
import ui.setting.item.SettingOneLineHolder;
import listitem.MenuItem;
import ui.viewholder.BaseViewHolder;
import ui.viewholder.LabelViewHolder;

import java.util.ArrayList;

public class SettingActivity extends ASettingActivity implements ResultListener, AlertFragment.DialogProvider {

    private SettingAdapter adapter;
    private RecyclerView recyclerView;
    private ArrayList<ListItem> items = new ArrayList<>();
    private int viewMode;
    /**
     * Shared by createDialog and the blocked-shop message. checkDialogState closes it before a
     * replacement and nowhere else.
     */
    private Dialog dialog;

    @Override
    public Dialog createDialog(final Bundle args) {
        // This local shadows the field and is copied into it just before returning.
        Dialog dialog = null;
        // onResult puts the id into args before calling showDl.
        switch (args.getInt(TypeFaceActivity.KEY_DIALOG_ID)) {
            case 1001:
                // password check before shop settings
                checkDialogState();
                dialog = DialogFactory.createCheckPassDialog(this, PASSWORD_TYPE_SHOP, 0);
                break;
            case 1002:
                checkDialogState();
                dialog = DialogFactory.createMessageDialog(this, getString(R.string.under_constructure));
                break;
            case 1003:
                // password check before support settings
                checkDialogState();
                dialog = DialogFactory.createCheckPassDialog(this, PASSWORD_TYPE_SUPPORT, 0);
                break;
            default:
                // Unknown ids return null and leave the dialog field untouched.
                return null;
        }
        this.dialog = dialog;
        return dialog;
    }

    @Override
    public void onResult(ListItem item) {
        Bundle args = new Bundle();
        if (item.getType() == 21001) {
            Navigator.openUserSettings(this);
        } else if (item.getType() == 21002) {
            // While the shop password is blocked, an info dialog is shown instead, and no password
            // dialog is requested.
            if (AppPreferences.getInstance().isShopPassBlocked()) {
                dialog = DialogFactory.createConfirmTextDialog(SettingActivity.this, getString(R.string.shop_pass_is_blocked)
                        , -1, getString(R.string.confirm), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        }, true);
                dialog.show();
                return;
            }
            args.putInt(TypeFaceActivity.KEY_DIALOG_ID, 1001);
            showDl(args, this);
        } else if (item.getType() == 21003) {
            args.putInt(TypeFaceActivity.KEY_DIALOG_ID, 1003);
            showDl(args, this);
        } else if (item.getType() == 21004) {
            // Prints straight away, with no dialog or navigation.
            ReceiptPrinter.getInstance().printSupervisorInfo();
        }
    }

    @Override
    public void onBackPressed() {
        Navigator.goBack(this, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        setSupportActionBar(mToolbar = findViewById(R.id.toolbar));
        setupRecyclerView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadItems();
        // Immersive mode is applied only in test mode.
        if (CardUtils.isTestMode())
            FormatUtils.setImmersiveMode(this);
    }

    private void checkDialogState() {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }

    private void initToolbar() {
        setToolBarTitle(getString(R.string.setting));
        setToolbarIcon(mToolbar, R.drawable.ic_setting);

        mBackButton = mToolbar.findViewById(R.id.toolbar_iv_back);
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Navigator.goBack(SettingActivity.this, null);
            }
        });
    }

    private void loadItems() {

        items = new ArrayList<>();
        int index = 0;
        // The user and shop rows appear only when all three checks pass; the support and print
        // rows always appear. On a device that is not yet activated, the list has two rows,
        // indexed 0 and 1.
        if (PosChecks.hasBasicSettings() && PosChecks.hasAllCredentials() && PosChecks.isActivated()) {
            items.add(new MenuItem(index, index++, getString(R.string.setting_user), R.drawable.ic_setting_user, -1, 21001));
            items.add(new MenuItem(index, index++, getString(R.string.setting_shop), R.drawable.ic_setting_shop, -1, 21002));
        }
        items.add(new MenuItem(index, index++, getString(R.string.setting_support), R.drawable.ic_setting_support, -1, 21003));
        items.add(new MenuItem(index, index++, getString(R.string.print_device_serial), R.drawable.ic_print, -1, 21004));
        // adapter is null only when the layout has no RecyclerView.
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    private void setupRecyclerView() {
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        if (recyclerView != null) {
            recyclerView.setHasFixedSize(true);
            LinearLayoutManager linLayout = new LinearLayoutManager(getApplicationContext());
            new LineDividerDecoration(Application.getAppContext());
            recyclerView.setLayoutManager(linLayout);
            adapter = new SettingAdapter();
            recyclerView.setAdapter(adapter);
        }
        initToolbar();
    }

    public class SettingAdapter extends RecyclerView.Adapter<BaseViewHolder> {

        public SettingAdapter() {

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

            // Type ranges are exclusive, so the bounds 10000, 20000 and 30000 themselves fall
            // through to null. The row types 21001 to 21004 all fall between 20000 and 30000, so
            // every row here uses SettingImageHolder.
            if (type > 10000 && type < 20000)
                return new SettingOneLineHolder(SettingActivity.this, parent, SettingActivity.this, viewMode);
            else if (type > 20000 && type < 30000)
                return new SettingImageHolder(SettingActivity.this, parent, SettingActivity.this, viewMode);
            else if (type == 20)
                return new LabelViewHolder(SettingActivity.this, parent, SettingActivity.this, viewMode);
            else
                return null;
        }

        @Override
        public int getItemViewType(int position) {
            return items.get(position).getType();
        }
    }
}
