/*
 * Lists the enabled shifts and lets the user add, rename or remove them. refreshList reloads the
 * shifts field from ShiftQueries, and the inner adapter reads that field directly. Row taps open
 * the shift dialog with that shift, the add button opens it empty, and the dialog reports back
 * through onShiftResult. Removing a shift goes through a confirm dialog held in the shared
 * dialog field. It sets the shift's enabled flag to 0 rather than deleting the record, which drops
 * the shift from the enabled list.
 */
package ir.co.meldavo.pos.view.setting.shift;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import calendar.CalendarUtils;
import calendar.JalaliDate;
import dialog.DialogFactory;
import ui.format.FormatUtils;
import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.model.Application;
import ir.co.meldavo.pos.view.base.ASettingActivity;
import ir.co.meldavo.pos.view.base.ResultListener;
import shift.ShiftCallback;
import listitem.ListItem;
import app.prefs.AppPreferences;
import schedule.ScheduleItem;
import app.shifts.ShiftQueries;
import app.snackbar.SnackbarFactory;
import time.CurrentTime;

import java.util.ArrayList;
import java.util.Calendar;

public class ShiftListActivity extends ASettingActivity implements ResultListener, ShiftCallback {
    private RecyclerView recyclerView;
    private TextView emptyView;
    private ShiftListAdapter adapter;

    /**
     * Enabled shifts currently shown. The list is replaced on every refresh and read by the
     * adapter and by the duplicate-name check.
     */
    private ArrayList<ScheduleItem> shifts = new ArrayList<>();

    /**
     * Confirm dialog for the pending removal. It is set in onDeleteClicked and dismissed by either
     * button handler.
     */
    Dialog dialog = null;

    private void initToolbar() {
        setToolbarIcon(mToolbar, R.drawable.list);
        setToolBarTitle(getString(R.string.shift_management));

        initBackButton(mToolbar);
    }

    private void refreshList() {
        shifts = ShiftQueries.getAllEnabledShifts(this);

        // With no shifts, the empty view is shown and an existing adapter is notified so stale
        // rows disappear. No new adapter is created in this case.
        if(shifts.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            if(adapter != null) adapter.notifyDataSetChanged();
            return;
        }else emptyView.setVisibility(View.GONE);

        // A new layout manager and adapter are attached on each non-empty refresh.
        if(recyclerView != null) {
            recyclerView.setHasFixedSize(true);
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
            recyclerView.setLayoutManager(layoutManager);
            adapter = new ShiftListAdapter();
            recyclerView.setAdapter(adapter);
        }

        adapter.notifyDataSetChanged();
    }


    private void onBackClick(View view) {
        finish();
    }

    public void addShift(View view) {
        DialogFactory.createShiftDialog(this, null, this).show();
    }

    @Override
    public void onShiftResult(ScheduleItem scheduleItem) {

        if(scheduleItem != null) {

            // A name already in the list is rejected with a snackbar and nothing is saved. The
            // comparison is exact and case-sensitive.
            if(containsShiftName(shifts, scheduleItem.getName())) {
                SnackbarFactory.makeSnackbar(Application.getAppContext(), findViewById(android.R.id.content), Application.getAppContext().getString(R.string.shift_is_duplicate), "", null);
                return;
            }

            // A positive id marks an existing shift, which is updated with its name, its start
            // time and its enabled flag passed as a string.
            if(scheduleItem.getId() > 0) {
                ShiftQueries.updateShift(this,
                        scheduleItem.getId(),
                        scheduleItem.getName(),
                        scheduleItem.getStartTime(),
                        scheduleItem.getEnabled() + "");

            }else {

                CurrentTime currentTime = new CurrentTime();
                Calendar calendar = Calendar.getInstance();
                currentTime.setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));

                // A new shift gets the current date as its start time, written as a Jalali
                // date-time string with English digits.
                JalaliDate jalaliDate = CalendarUtils.createJalaliDate(Application.getAppContext(), calendar);

                ShiftQueries.insertShift(this,
                        scheduleItem.getName(),
                        FormatUtils.toEnglishDigits(jalaliDate.toDateTimeString()));

            }

            refreshList();
        }
    }

    @Override
    public void onResult(ListItem data) {

    }

    @Override
    protected void initBackButton(@NonNull Toolbar toolbar) {
        mBackButton = (ImageView) toolbar.findViewById(R.id.toolbar_iv_back);

        mBackButton.setOnClickListener((v) -> ShiftListActivity.this.onBackClick( v));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shift_list);

        mToolbar = (Toolbar) this.findViewById(R.id.toolbar);
        emptyView = (TextView) this.findViewById(R.id.empty_view);
        setSupportActionBar(mToolbar);

        recyclerView = (RecyclerView) this.findViewById(R.id.recyclerView);

        refreshList();
        initToolbar();
    }

    public boolean containsShiftName(ArrayList<ScheduleItem> shifts, String name) {

        // A null name or a null list counts as no match.
        if(name == null || shifts == null) return false;
        for(ScheduleItem shift : shifts) {
            if(shift.getName().equals(name)) return true;
        }

        return false;
    }


    public static class ShiftViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        ImageView deleteIcon;


        ShiftViewHolder(View v) {
            super(v);
            nameText = (TextView)v.findViewById(R.id.tv_name);
            deleteIcon = (ImageView)v.findViewById(R.id.iv_delete);
        }
    }

    public class ShiftListAdapter extends RecyclerView.Adapter<ShiftViewHolder> {

        @NonNull
        @Override
        public ShiftViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            View itemView = LayoutInflater.from(ShiftListActivity.this)
                    .inflate(R.layout.shift_list_item, viewGroup, false);

            return new ShiftViewHolder(itemView);
        }

        private void onDeleteConfirmed(ScheduleItem shift, View view) {
            // The dialog is dismissed first, whatever the outcome.
            dialog.dismiss();

            String shiftId = AppPreferences.getInstance().getCurrentShiftId();
            // The open shift's id is stored as a string, so this shift's id is turned into a
            // string before comparing. The open shift cannot be removed.
            if(shiftId != null && shiftId.equals(shift.getId() + "")) {
                SnackbarFactory.makeSnackbar(Application.getAppContext(), findViewById(android.R.id.content), getString(R.string.shift_is_open), "", null);
            }else {
                // Removal only writes enabled as "0" and keeps the record. The refresh that
                // follows drops the shift from the list.
                ShiftQueries.updateShift(
                        ShiftListActivity.this,
                        shift.getId(),
                        shift.getName(),
                        shift.getStartTime(),
                        "0");

                refreshList();
            }
        }

        private void onDeleteCancelled(View view) {
            dialog.dismiss();
        }

        private void onDeleteClicked(ScheduleItem shift, View view) {
            // The dialog is kept in the field so the confirm and cancel handlers can dismiss it.
            // The message shows the shift name in Persian digits.
            dialog = DialogFactory.createConfirmCloseDialog(ShiftListActivity.this,
                    FormatUtils.toPersianDigits(getString(R.string.confirm_shift_delete, shift.getName())),
                    -1,
                    (View confirm) -> {
                        onDeleteConfirmed(shift, confirm);
                    },
                    (View cancel) -> {
                        onDeleteCancelled(cancel);
                    },
                    false);

            dialog.show();
        }

        private void onEditClicked(ScheduleItem shift, View view) {
            DialogFactory.createShiftDialog(ShiftListActivity.this, shift, ShiftListActivity.this).show();
        }

        @Override
        public void onBindViewHolder(@NonNull ShiftViewHolder holder, int position) {
            ScheduleItem shift = shifts.get(position);
            holder.nameText.setText(FormatUtils.toPersianDigits(shift.getName()));
            // Both listeners capture the ScheduleItem bound at this position, so they act on that
            // shift until the row is bound again.
            holder.deleteIcon.setOnClickListener(view -> ShiftListAdapter.this.onDeleteClicked(shift, view));
            holder.itemView.setOnClickListener(view1 -> ShiftListAdapter.this.onEditClicked(shift, view1));
        }

        @Override
        public int getItemCount() {
            return shifts.size();
        }
    }
}
