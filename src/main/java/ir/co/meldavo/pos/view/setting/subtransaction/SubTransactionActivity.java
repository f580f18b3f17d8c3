/*
 * Lists transactions for a date range, state, account and shift in five tabs, each a
 * TransactionListFragment with a different type code, and prints the list for the visible tab. The
 * range and filters come from intent extras stored under TypeFaceActivity keys. onPageSelected
 * keeps transactionType in step with the selected tab, and OnConfirm, reached by the button or the
 * Enter key, prints that type. The print button is hidden when the state is not 0 or when neither
 * count query returns rows.
 */
package ir.co.meldavo.pos.view.setting.subtransaction;

import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.transactions.TransactionQueries;

import com.google.android.material.tabs.TabLayout;

import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.model.Application;
import ir.co.meldavo.pos.view.base.ASettingActivity;
import ir.co.meldavo.pos.view.base.TypeFaceActivity;

import app.billing.PosChecks;
import app.print.ReceiptPrinter;
import transactionlist.TransactionListFragment;
import logging.Logger;

import java.util.ArrayList;
import java.util.List;

public class SubTransactionActivity
        extends ASettingActivity
        implements ViewPager.OnPageChangeListener {

    /**
     * Passed unchanged to the count queries, to every fragment and to the printer.
     */
    private long beginDate, endDate;
    private int transactionState, transactionType;
    private Button confirmButton;
    private String selectedAccount;
    private String selectedShift;

    private ViewPager   viewPager;
    private TabLayout   tabLayout;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sub_transaction);

        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        // getExtras() is null when the intent has no extras, so this screen must be started with
        // them. A missing long or int key reads as 0, and a missing account or shift reads as an
        // empty string.
        beginDate = getIntent().getExtras().getLong(TypeFaceActivity.KEY_BEGIN_DATE);
        endDate = getIntent().getExtras().getLong(TypeFaceActivity.KEY_END_DATE);
        transactionState = getIntent().getExtras().getInt(TypeFaceActivity.KEY_TRANSACTION_STATE);
        selectedAccount = getIntent().getExtras().getString(TypeFaceActivity.KEY_TRANSACTION_SELECTED_ACCOUNT,
                "");
        selectedShift = getIntent().getExtras().getString(TypeFaceActivity.KEY_TRANSACTION_SELECTED_SHIFT,
                "");
        Logger.info( this, "BeginTime is:" + beginDate + " EndTime is:" + endDate + " state: " + transactionState);
        // Starts at the first tab's code, matching page 0 before any page is selected.
        transactionType = TRANSACTION_ALL;

        initUi();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent kEvent) {
        Logger.debug( this, "dispatchKeyEvent");
        if(kEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && kEvent.getAction() == KeyEvent.ACTION_UP){
            // Printing by key happens only while the button is visible, so every case that hides
            // it in initUi also blocks Enter; the null view is never used by OnConfirm.
            if( confirmButton != null && confirmButton.getVisibility()== View.VISIBLE) {
                OnConfirm(null);
            }
        }
        return super.dispatchKeyEvent(kEvent);
    }

    private void initToolbar() {
        setToolBarTitle(getString(R.string.sub_transactions));
        setToolbarIcon(mToolbar, R.drawable.ic_shop_page);
        initBackButton(mToolbar);
    }

    private void initUi() {

        viewPager = findViewById(R.id.viewpager);
        viewPager.addOnPageChangeListener(this);
        setupPager( viewPager);

        tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager( viewPager);

        confirmButton = findViewById(R.id.confirm_btn);
        confirmButton.setText( R.string.print_sub_transactions);
        // Any state other than 0 hides the button.
        if( transactionState != 0)
            confirmButton.setVisibility(View.GONE);

        // Counts the rows for the first tab's code, which onCreate set before initUi, once with 0
        // and once with 1 as the fifth argument. The button is hidden only when both counts are
        // zero, which matches the two print calls in OnConfirm.
        Cursor cursorFree = TransactionQueries. queryBySwitch(Application.getAppContext(),
                transactionType,
                beginDate,
                endDate,
                0,
                selectedAccount,
                selectedShift);

        Cursor cursorReceive = TransactionQueries. queryBySwitch(Application.getAppContext(),
                transactionType,
                beginDate,
                endDate,
                1,
                selectedAccount,
                selectedShift);

        if( cursorFree.getCount() == 0
                && cursorReceive.getCount() == 0)
            confirmButton.setVisibility(View.GONE);
        cursorFree.close();
        cursorReceive.close();


        applyTabFont();

        initToolbar();
    }

    private void applyTabFont() {
        // Walks the TabLayout's first child as one ViewGroup per tab and sets the app font from
        // assets and size 12 on each TextView it finds. This works only after setupWithViewPager
        // has created the tabs.
        ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
        int tabsCount = vg.getChildCount();
        for (int j = 0; j < tabsCount; j++) {
            ViewGroup vgTab = (ViewGroup) vg.getChildAt(j);
            int tabChildsCount = vgTab.getChildCount();
            for (int i = 0; i < tabChildsCount; i++) {
                View tabViewChild = vgTab.getChildAt(i);
                if (tabViewChild instanceof TextView) {

                    TextView textView = (TextView)tabViewChild;
                    Typeface tf = Typeface.createFromAsset(this.getAssets(),
                            getString( R.string.app_font));
                    textView.setTypeface( tf, 0);
                    textView.setTextSize( 12);
                }
            }
        }
    }

    private void setupPager(ViewPager viewPager) {
        // The order of addFragment calls fixes the tab positions, and it must match
        // onPageSelected: 0 is 2141, 1 is 2112, 2 is 2117, 3 is 2113 and 4 is 2114.
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new TransactionListFragment( TRANSACTION_ALL, beginDate, endDate, transactionState, selectedAccount, selectedShift),
                getString(R.string.all));
        adapter.addFragment(new TransactionListFragment(TRANSACTION_KHARID, beginDate, endDate, transactionState, selectedAccount, selectedShift),
                getString(R.string.main_menu_purchase));
        adapter.addFragment(new TransactionListFragment(TRANSACTION_KALABARG_KHARID, beginDate, endDate, transactionState, selectedAccount, selectedShift),
                getString(R.string.kala_barg));
        adapter.addFragment(new TransactionListFragment(TRANSACTION_CHARGE, beginDate, endDate, transactionState, selectedAccount, selectedShift),
                getString(R.string.charge));
        adapter.addFragment(new TransactionListFragment(TRANSACTION_QABZ, beginDate, endDate, transactionState, selectedAccount, selectedShift),
                getString(R.string.qabz));
        viewPager.setAdapter(adapter);
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    @Override
    public void onPageSelected(int pos) {
        Logger.debug( this, "position:" + pos);
        // Positions outside 0 to 4 leave transactionType unchanged.
        if( pos == 0)
            transactionType = TRANSACTION_ALL;
        else if( pos == 1)
            transactionType = TRANSACTION_KHARID;
        else if( pos == 2)
            transactionType = TRANSACTION_KALABARG_KHARID;
        else if( pos == 3)
            transactionType = TRANSACTION_CHARGE;
        else if( pos == 4)
            transactionType = TRANSACTION_QABZ;
    }

    /**
     *  print transaction list
     */
    public void OnConfirm(View view) {
        // The two checks are independent. When both pass, two print jobs are queued for the same
        // type and range, one with 0 and one with 1 as the fifth argument; when neither passes,
        // nothing is printed.
        if( PosChecks.isReadyForBasicTransaction())
            ReceiptPrinter.getInstance().printAsync(
                    ACTIVITY_SETTING_SHOP_SUB_TRANSACTION,
                    transactionType,
                    beginDate,
                    endDate,
                    0,
                    selectedAccount,
                    selectedShift);

        if( PosChecks.isReadyForFullTransaction())
            ReceiptPrinter.getInstance().printAsync(
                    ACTIVITY_SETTING_SHOP_SUB_TRANSACTION,
                    transactionType,
                    beginDate,
                    endDate,
                    1,
                    selectedAccount,
                    selectedShift);
    }

    /**
     *  view pager adapter for transaction tabs.
     */
    private class TabPagerAdapter extends FragmentPagerAdapter {
        /**
         * Parallel lists that addFragment keeps the same length, so index i gives tab i's page and
         * title.
         */
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Returns the number of fragments added so far.
         */
        @Override
        public int getCount() {
            return fragments.size();
        }

        /**
         * Returns the title added at that index; an index out of range throws
         * IndexOutOfBoundsException.
         */
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

    }
}
