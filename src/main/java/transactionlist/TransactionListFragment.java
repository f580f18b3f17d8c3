/*
 * One tab of the sub-transaction report: lists the transactions of one type code in the date
 * range, narrowed by account and shift, through a TransactionQueries loader. State 0 keeps the
 * successful ones, 1 the unsuccessful ones and 2 all (the order of DateFormActivity's spinner).
 */
package transactionlist;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.transactions.TransactionQueries;
import listitem.ListItem;
import records.CardTransaction;
import reportholder.TransactionSummaryViewHolder;
import ui.viewholder.BaseViewHolder;

import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.model.Application;
import ir.co.meldavo.pos.view.base.BaseFragment;

import java.util.ArrayList;

public class TransactionListFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * All six filter fields are filled in onCreate from the arguments bundle and then read by
     * onCreateLoader and the adapter.
     */
    private int transactionType;
    private long beginDate, endDate;
    private int transactionState;
    private String selectedAccount;
    private String selectedShift;

    /**
     * onLoadFinished replaces this list instead of clearing it, and the adapter reads the field on
     * each call, so it always sees the newest list.
     */
    private ArrayList<ListItem> items = new ArrayList<>();
    private ItemAdapter adapter;

    /** For the system, which recreates the fragment with its arguments; onCreate reads them. */
    public TransactionListFragment() {
    }

    /**
     * The values go into the arguments rather than fields, so they survive when the system
     * recreates the fragment through the empty constructor; null account or shift is stored as
     * null.
     */
    public TransactionListFragment(int transactionType, long beginDate, long endDate, int transactionState,
                                   String selectedAccount, String selectedShift) {
        Bundle args = new Bundle();
        args.putInt("transactionType", transactionType);
        args.putLong("beginDate", beginDate);
        args.putLong("endDate", endDate);
        args.putInt("transactionState", transactionState);
        args.putString("selectedAccount", selectedAccount);
        args.putString("selectedShift", selectedShift);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Expects the arguments that the six-argument constructor sets; getArguments returns null
        // for a fragment built only with the empty constructor.
        Bundle args = getArguments();
        this.transactionType = args.getInt("transactionType");
        this.beginDate = args.getLong("beginDate");
        this.endDate = args.getLong("endDate");
        this.transactionState = args.getInt("transactionState");
        this.selectedAccount = args.getString("selectedAccount");
        this.selectedShift = args.getString("selectedShift");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_transaction_list, container, false);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter must exist before initLoader, which can deliver an already loaded cursor
        // straight to onLoadFinished.
        adapter = new ItemAdapter();
        recyclerView.setAdapter(adapter);

        // The loader id is the type code, and args is null because onCreateLoader reads the
        // fields; when the view is recreated, initLoader returns the existing loader instead of
        // starting a new query.
        LoaderManager.getInstance(this).initLoader(transactionType, null, this);
        return view;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // State 2 uses the filtered loader, which takes no success flag; any other state uses the
        // response loader with success = (state == 0), so state 1, and any other value, passes
        // false.
        if (transactionState == 2)
            return TransactionQueries.createFilteredLoader(Application.getAppContext(), transactionType,
                    beginDate, endDate, selectedAccount, selectedShift);
        return TransactionQueries.createResponseLoader(Application.getAppContext(), transactionType,
                beginDate, endDate, transactionState == 0, selectedAccount, selectedShift);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // An empty cursor fails moveToFirst, leaving the list empty; the notify below still runs,
        // so the tab shows no rows.
        items = new ArrayList<>();
        int rowIndex = 0;
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                // rowIndex counts from 0 in cursor order, and 23001 is the view type that
                // TransactionSummaryViewHolder serves.
                items.add(new CardTransaction(rowIndex, TransactionQueries.readRecord(cursor), -1, 23001));
                cursor.moveToNext();
                rowIndex++;
            }
        }
        // The whole list was replaced, so a full refresh is needed rather than a per-row one.
        adapter.notifyDataSetChanged();
    }

    /**
     * items is not cleared on reset, so the rows from the last load stay on screen.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    private class ItemAdapter extends RecyclerView.Adapter<BaseViewHolder> {

        @Override
        public int getItemCount() {
            // Counts whichever list onLoadFinished last assigned, which is empty until the first
            // load.
            return items.size();
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            holder.setModel(items.get(position));
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // Every view type gets the same summary holder, with no listener, color 0 and this
            // tab's type code.
            return new TransactionSummaryViewHolder(getActivity(), viewGroup, null, 0, transactionType);
        }
    }
}
