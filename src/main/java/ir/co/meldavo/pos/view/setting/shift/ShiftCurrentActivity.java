/*
 * Shows the currently open shift as a read-only list: its name and start time, or a single message
 * line when none is open. The open shift is found from the shift id kept in AppPreferences and
 * loaded through ShiftQueries. populateList turns it into row items, which the inner adapter reads
 * straight from the activity's items field. onCreate must set recyclerView before calling
 * populateList, because that call is what attaches the adapter.
 */
package ir.co.meldavo.pos.view.setting.shift;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import calendar.CalendarUtils;
import ui.format.FormatUtils;
import app.holder.DoubleLineViewHolder;
import app.holder.InflatedViewHolder;
import app.holder.SingleLargeViewHolder;
import app.holder.SingleLineViewHolder;
import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.view.base.ASettingActivity;
import app.prefs.AppPreferences;
import listitem.DoubleLineItem;
import listitem.ListItem;
import listitem.SingleLineItem;
import schedule.ScheduleItem;
import app.shifts.ShiftQueries;
import ui.viewholder.BaseViewHolder;

import java.util.ArrayList;

public class ShiftCurrentActivity extends ASettingActivity {

    private RecyclerView recyclerView;

    /**
     * Row models shown by the adapter. populateList replaces this list, and the adapter reads the
     * field on every call rather than holding a copy.
     */
    private ArrayList<ListItem> items;
    private ShiftItemAdapter adapter;

    public ShiftCurrentActivity() {
        this.items = new ArrayList<>();
    }

    private void initToolbar() {
        setToolbarIcon(mToolbar, R.drawable.factor);
        setToolBarTitle(getString(R.string.current_shift));

        initBackButton(mToolbar);

    }

    private void populateList()
    {
        ScheduleItem shift = findOpenShift();

        items = new ArrayList<>();

        if(shift != null) {

            // The last argument, 2, matches the double-line case in the adapter. The name's digits
            // are converted to Persian digits for display.
            DoubleLineItem item =  new DoubleLineItem(1, 1,
                    getString(R.string.shift_name) + ":",
                    FormatUtils.toPersianDigits(shift.getName()), -1, 2);
            items.add(item);
            // The stored start time is parsed as epoch milliseconds, which is the form
            // ShiftOpenActivity writes when a shift is opened. It is then shown as a Jalali date.
            item =  new DoubleLineItem(2, 2,
                    getString(R.string.start_time) + ":",
                    FormatUtils.toPersianDigits(CalendarUtils.formatJalaliFromMillis(this, Long.parseLong(shift.getStartTime()))), -1, 2);
            items.add(item);

        }else {
            // With no open shift a single row is shown. Its last argument, 1, matches the
            // single-line case.
            SingleLineItem item =  new SingleLineItem(0, 0, this.getString(R.string.you_have_not_open_shift), -1, 1);
            items.add(item);
        }


        // A fresh layout manager and adapter are attached on each call. If recyclerView is still
        // null, only an existing adapter is notified.
        if(recyclerView != null) {
            recyclerView.setHasFixedSize(true);
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
            recyclerView.setLayoutManager(layoutManager);
            adapter = new ShiftItemAdapter();
            recyclerView.setAdapter(adapter);
        }

        if(adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void onBackClick(View view) {
        finish();
    }

    @Override
    protected void initBackButton(@NonNull Toolbar toolbar) {
        mBackButton = (ImageView) toolbar.findViewById(R.id.toolbar_iv_back);
        mBackButton.setOnClickListener((v) -> ShiftCurrentActivity.this.onBackClick(v));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_current_shift);

        mToolbar = (Toolbar) this.findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        recyclerView = (RecyclerView) this.findViewById(R.id.recycleView);
        populateList();


        initToolbar();
    }

    ScheduleItem findOpenShift() {
        String shiftId = AppPreferences.getInstance().getCurrentShiftId();
        // A missing or empty stored id means no shift is open, so no query is made.
        if (shiftId == null || shiftId.isEmpty()) return null;
        return ShiftQueries.getShiftById(this, shiftId);
    }

    public class ShiftItemAdapter extends RecyclerView.Adapter<BaseViewHolder> {

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Each row's own view type picks the holder that onCreateViewHolder creates.
            return items.get(position).getViewType();
        }


        @Override
        public void onBindViewHolder(@NonNull BaseViewHolder holder, int i) {
            holder.setModel(items.get(i));
        }

        @NonNull
        @Override
        public InflatedViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            InflatedViewHolder viewHolder = null;

            // view types: 1 single line, 2 double line, 3 single large
            switch (viewType) {
                case 1:
                    viewHolder = new SingleLineViewHolder(ShiftCurrentActivity.this,
                            parent, null);
                    break;
                case 2:
                    viewHolder = new DoubleLineViewHolder(ShiftCurrentActivity.this,
                            parent, null);
                    break;
                case 3:
                    viewHolder = new SingleLargeViewHolder(ShiftCurrentActivity.this,
                            parent, null);
                    break;
                default:
                    break;
            }

            return viewHolder;
        }

    }
}
