/*
 * Shows the shift settings screen: a switch that turns shift mode on or off, and a list of actions
 * that depends on that mode and on whether a shift is open. The enabled flag is read from and
 * saved to AppPreferences. The open shift is the current shift id stored there, and loadShiftItems
 * rebuilds the list from both values whenever either one changes. Tapping an item either starts a
 * child activity through the shared result launcher or runs the open and close flows in this
 * class. Closing a shift clears the stored id and then offers to print a summary if transactions
 * were made since the shift started.
 */
package ir.co.meldavo.pos.view.setting.shift;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.transactions.TransactionQueries;

import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.model.Application;
import ir.co.meldavo.pos.view.base.ASettingActivity;
import ir.co.meldavo.pos.view.base.ResultListener;

import dialog.DialogFactory;
import app.snackbar.SnackbarFactory;
import app.prefs.AppPreferences;
import app.print.ReceiptPrinter;
import app.shifts.ShiftQueries;
import ui.format.FormatUtils;
import ui.setting.item.SettingImageHolder;
import ui.viewholder.BaseViewHolder;
import schedule.ScheduleItem;
import listitem.ListItem;
import listitem.MenuItem;

import java.util.ArrayList;
import java.util.List;

public class ShiftSettingActivity extends ASettingActivity
        implements ResultListener {

    private SwitchCompat shiftSwitch;
    /**
     * Mirrors the switch and the saved preference; loadShiftItems uses it to decide whether any
     * items are shown at all.
     */
    private boolean shiftEnabled;
    private RecyclerView recyclerView;
    private Button confirmButton;
    /**
     * loadShiftItems replaces this with a new list on every call; the adapter reads the field
     * through the outer instance, so it always sees the latest list.
     */
    private ArrayList<ListItem> items = new ArrayList<>();
    private ShiftItemAdapter adapter;
    private ActivityResultLauncher<Intent> activityLauncher;
    /**
     * Only one dialog is tracked at a time; each dismiss callback dismisses whatever this field
     * refers to when the callback runs.
     */
    private Dialog dialog;

    @Override
    public void onResult(ListItem listItem) {
        // Dispatches on the type code that loadShiftItems gave the item. The list and
        // current-shift entries set an intent for the launcher, the open and close entries run
        // local flows and return early, and any other type returns, so launch is reached only with
        // a non-null intent.
        Intent intent = null;
        if (listItem.getType() == 22043)
            intent = new Intent(this, ShiftListActivity.class);
        else if (listItem.getType() == 22044) {
            intent = new Intent(this, ShiftCurrentActivity.class);
        } else if (listItem.getType() == 22045) {
            openNewShift();
            return;
        } else if (listItem.getType() == 22046) {
           closeShift();
           return;
        } else {
            return;
        }
        activityLauncher.launch(intent);
    }

    public class ShiftItemAdapter
            extends RecyclerView.Adapter<BaseViewHolder> {


        /**
         * The count and the type code come from the outer items field at call time, so a new list
         * takes effect once notifyDataSetChanged is called.
         */
        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            return items.get(position).getType();
        }

        @Override
        public void onBindViewHolder(BaseViewHolder viewHolder, int position) {
            viewHolder.setModel(items.get(position));
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // Every row gets the same holder class whatever its view type; the activity is passed
            // twice, once as context and once as the ResultListener.
            return new SettingImageHolder(ShiftSettingActivity.this, viewGroup, ShiftSettingActivity.this, 0);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent kEvent) {
        // Releasing Enter clicks the confirm button so a hardware keypad can confirm; the event is
        // still passed to super for default handling.
        if(kEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER
                && kEvent.getAction() == KeyEvent.ACTION_UP)
            confirmButton.callOnClick();

        return super.dispatchKeyEvent( kEvent);
    }
    @Override
    protected void initBackButton(Toolbar toolbar) {
        mBackButton = toolbar.findViewById(R.id.toolbar_iv_back);
        mBackButton.setOnClickListener(this::onBackClicked);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shift_setting);
        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        shiftSwitch = findViewById(R.id.shiftSwitch);
        recyclerView = findViewById(R.id.recyclerView);
        confirmButton = findViewById(R.id.confirm_btn);

        // The switch is set before its listener is attached, so this first setChecked does not
        // call handleShiftChanged.
        shiftEnabled = AppPreferences.getInstance().isShiftEnabled();
        shiftSwitch.setChecked( shiftEnabled);

        shiftSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onShiftSwitchChanged(buttonView, isChecked));

        // Registered in onCreate, before the activity starts, as the result API requires. Only a
        // RESULT_OK carrying a non-null "shift" extra shows the success message and reloads; other
        // results leave the list unchanged.
        activityLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent data = result.getData();
                        if (data != null) {
                            Object shift = data.getSerializableExtra("shift");
                            if(shift != null) {
                                SnackbarFactory.makeSnackbarWithColor(  Application.getAppContext(),
                                        findViewById( android.R.id.content),
                                        getString(R.string.shift_opened_successfully),
                                        "",
                                        null,
                                        getResources().getColor(R.color.arghavani) );
                                loadShiftItems();
                            }
                        }
                    }
                });

        // Runs after recyclerView has been found, so the adapter is attached on this first load.
        loadShiftItems();
        initToolbar();
    }


    private void   onBackClicked(View view){
        finish();
    }

    /**
     *   user can select shift enabled or disabled.
     *
     */
    private void onShiftSwitchChanged(CompoundButton buttonView, boolean isChecked) {
        handleShiftChanged( isChecked);
    }

    private void handleShiftChanged(boolean isChecked){
        // Turning the switch off is refused while a non-empty current shift id is stored.
        // setChecked(true) fires the listener again with true, so the method runs a second time,
        // saves true and reloads, and this call then returns without saving.
        if( !isChecked) {
            String currentShiftId =  AppPreferences.getInstance().getCurrentShiftId();
            if( currentShiftId != null && !currentShiftId.isEmpty()) {
                shiftSwitch.setChecked(true);
                SnackbarFactory.makeSnackbar(  Application.getAppContext(),
                        findViewById( android.R.id.content),
                        getString(R.string.you_have_open_shift),
                        "",
                        null );

                return;
            }
        }
        shiftEnabled = isChecked;
        AppPreferences.getInstance().setShiftEnabled( shiftEnabled);
        loadShiftItems();
    }

    private void initToolbar() {
        setToolbarIcon(mToolbar, R.drawable.ic_settings_white_48dp);
        setToolBarTitle(getString(R.string.shift_setting));
        initBackButton( mToolbar);
    }

    /**
     * The public (View) signature is the one a layout onClick attribute needs; it saves the same
     * value handleShiftChanged already stored, then closes the screen.
     */
    public void OnConfirm(View view) {
        AppPreferences.getInstance().setShiftEnabled( shiftEnabled);
        finish();
    }

    /**
     *  show shift created activity to create new shift
     */
    private void openNewShift(){
        // Opening a shift needs at least one enabled schedule; with none, an icon dialog explains
        // this instead of starting ShiftOpenActivity.
        List<ScheduleItem> schedules = ShiftQueries.getAllEnabledShifts( this);
        if( schedules.size() > 0) {
            Intent intent = new Intent(this, ShiftOpenActivity.class);
            activityLauncher.launch( intent);
        } else{
            dialog = DialogFactory.createIconConfirmDialog(this, getString(R.string.you_have_not_shift), -1,
                    this::onNoShiftDismissed,false);
            dialog.show();
        }
    }

    private void onNoShiftDismissed(View view){
        dialog.dismiss();
    }

    /**
     *  close current shift
     */
    private void closeShift(){
        // Nothing is shown when getCurrentShift returns null. The shift name goes into the confirm
        // text, and the digits are converted for display.
        ScheduleItem item = getCurrentShift();
        if( item != null) {
            dialog = DialogFactory.createConfirmCloseDialog(this,
                    FormatUtils.toPersianDigits( getString(R.string.confirm_shift_close, item.getName())), -1,
                    view -> onCloseShiftConfirmed(item, view),
                    this::onCloseShiftCancelled, false);
            dialog.show();
        }
    }


    private void onCloseShiftConfirmed(ScheduleItem shift, View view){
        // Clearing the id first makes the reload below show the open entry again; the captured
        // shift object is still used afterwards to look up its transactions.
        AppPreferences.getInstance().setCurrentShiftId( null);
        dialog.dismiss();

        SnackbarFactory.makeSnackbarWithColor(  Application.getAppContext(),
                findViewById( android.R.id.content),
                getString(R.string.shift_closed_successfully),
                "",
                null,
                getResources().getColor(R.color.arghavani) );

        loadShiftItems();

        checkShiftTransactions(shift);
    }


    private void checkShiftTransactions(ScheduleItem shift){
        // The summary is offered only for a non-empty start time, which is parsed as milliseconds
        // and compared with System.currentTimeMillis; a non-numeric value throws
        // NumberFormatException. For example, start "5000" queries from 5000 up to now, filtered
        // by the saved switch type, an empty account and the shift id as text.
        String startTime = shift.getStartTime();
        if( startTime != null && !startTime.isEmpty()) {
            //check for transactions made during the closed shift

            Cursor cursor = TransactionQueries.queryBySwitch( Application.getAppContext(), TRANSACTION_ALL,
                    Long.parseLong( startTime), System.currentTimeMillis(),
                    AppPreferences.getInstance().getSwitchType(),
                    "",
                    "" + shift.getId());
            int count = cursor.getCount();
            cursor.close();
            if( count > 0){
                // The close dialog was already dismissed, so the field can now hold this summary
                // dialog.
                dialog = DialogFactory.createConfirmCloseDialog(this,
                        FormatUtils.toPersianDigits(getString(R.string.confirm_shift_summarize)), -1,
                        view -> onSummarizeConfirmed(startTime, shift, view),
                        this::onSummarizeCancelled, false);
                dialog.show();
            }
        }
    }

    private void onSummarizeConfirmed(String beginTime, ScheduleItem shift, View view) {
        dialog.dismiss();
        runOnUiThread(() -> {
            // Prints over the same start time, but the end time is taken again when the user
            // confirms, so it can be later than the end used by the query.
            ReceiptPrinter.getInstance().printAsync(
                    ACTIVITY_SETTING_SHOP_ALL_TRANSACTION,
                    TRANSACTION_ALL,
                    Long.parseLong(beginTime),
                    System.currentTimeMillis(),
                    AppPreferences.getInstance().getSwitchType(),
                    "",
                    "" + shift.getId());

        });
    }

    private void onCloseShiftCancelled(View view){
        dialog.dismiss();
    }

    private void onSummarizeCancelled(View view){
        dialog.dismiss();
    }
    /**
     *  update  menu items
     */
    private void loadShiftItems(){
        // The layout manager and adapter are recreated on every call, and only once the
        // RecyclerView has been found.
        if( recyclerView!= null) {
            recyclerView.setHasFixedSize(true);

            LinearLayoutManager layoutManager = new LinearLayoutManager( getApplicationContext());
            recyclerView.setLayoutManager(layoutManager);

            adapter = new ShiftItemAdapter();
            recyclerView.setAdapter( adapter);
        }

        // When shift mode is off, the list stays empty. When it is on, shift management is always
        // first; an open shift adds current-shift and close-shift, for three rows, and otherwise
        // only open-shift is added, for two rows. These type codes are the ones onResult
        // checks.
        items = new ArrayList<>();
        if( shiftEnabled) {
            items.add(new MenuItem(0, 0,
                    getString(R.string.shift_management), R.drawable.list, -1, 22043));
            ScheduleItem currentShift = getCurrentShift();
            if( currentShift != null) {
                items.add(new MenuItem(1, 1,
                        getString(R.string.current_shift), R.drawable.factor, -1, 22044));

                items.add(new MenuItem(2, 2,
                        getString(R.string.close_shift), R.drawable.close, -1, 22046));
            } else {
                items.add(new MenuItem(1, 1,
                        getString(R.string.open_shift), R.drawable.file_move, -1, 22045));
            }
        }
        // Needed because the adapter reads the replaced field, not a copy of the list.
        if( adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     *  get shift object for current shift id.
     * @return the current shift, or null if no shift is open
     */
    ScheduleItem getCurrentShift(){
        ScheduleItem item = null;

        // An empty id is treated the same as null, so no query is run and null is returned.
        String shiftId =  AppPreferences.getInstance().getCurrentShiftId();
        if( shiftId != null && !shiftId.isEmpty())
            item = ShiftQueries.getShiftById( this, shiftId);

        return item;
    }
}
