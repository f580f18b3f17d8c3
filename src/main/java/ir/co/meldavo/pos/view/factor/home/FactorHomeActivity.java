/*
 * Home screen of the invoice feature. onCreate fills a fixed menu shown through the inner adapter,
 * then checks the stored invoice key. An empty key opens a key dialog; otherwise product reference
 * data is fetched on a background thread. ProductListCallback receives the reply and writes
 * categories, products and units back into this activity, or reopens the key dialog on a 401.
 * Tapping a menu row reaches onResult, which opens the screen matching the row's code and hands
 * the current units and categories to the product list.
 */
package ir.co.meldavo.pos.view.factor.home;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dialog.DialogFactory;
import app.prefs.AppPreferences;
import app.ui.ProgressDialogManager;

import ir.co.meldavo.pos.controller.restws.model.VersionInfo;
import ir.co.meldavo.pos.controller.restws.model.factor.ProductListResponse;
import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.view.base.ResultListener;
import ir.co.meldavo.pos.view.base.TypeFaceActivity;
import ir.co.meldavo.pos.view.factor.customer.customer_list.FactorCustomerListActivity;
import ir.co.meldavo.pos.view.factor.factor.AddFactorActivity;
import ir.co.meldavo.pos.view.factor.factor.FactorHistoryActivity;
import ir.co.meldavo.pos.view.factor.product.model.ProductRef;
import ir.co.meldavo.pos.view.factor.product.product_list.FactorProductListActivity;
import ir.co.meldavo.pos.view.factor.settings.FactorSettingsActivity;

import network.ApiClient;

import factor.FactorKeyCallback;
import listitem.MenuItem;

import listitem.ListItem;

import ui.setting.item.SettingImageHolder;
import ui.viewholder.BaseViewHolder;
import ui.viewholder.LabelViewHolder;

import java.util.ArrayList;

public class FactorHomeActivity extends TypeFaceActivity implements ResultListener
{
    private RecyclerView recyclerView;
    private FactorMenuAdapter adapter;
    /**
     * Read by FactorMenuAdapter by position, so the order in which rows are added is the display
     * order.
     */
    private ArrayList<ListItem> menuItems = new ArrayList<>();
    /**
     * These three lists are package-private so ProductListCallback can replace them. They stay
     * empty until a successful load, so opening the product list earlier passes empty lists.
     */
    ArrayList<ProductRef> categories = new ArrayList<>();
    ArrayList<ProductRef> productList = new ArrayList<>();
    ArrayList<ProductRef> units=new ArrayList<>();
    private Dialog dialog;

    public FactorHomeActivity()
    {
    }

    private void initToolbar()
    {
        setToolBarTitle(getString(R.string.factor));
        setToolbarIcon(mToolbar, R.drawable.factor);
        initBackButton(mToolbar);
    }

    private void addMenuItems()
    {
        // The last argument (26000 to 26006) serves both as the adapter's view type and as the key
        // onResult switches on. A new row needs a matching branch there, or tapping it does
        // nothing.
        menuItems.add(new MenuItem(0, 0, getString(R.string.add_factor), R.drawable.add_factor, -1, 26000));
        menuItems.add(new MenuItem(1, 1, getString(R.string.factor_history), R.drawable.history, -1, 26005));
        menuItems.add(new MenuItem(2, 2, getString(R.string.commodity_list), R.drawable.product, -1, 26003));
        menuItems.add(new MenuItem(3, 3, getString(R.string.customer_list), R.drawable.customer, -1, 26004));
        menuItems.add(new MenuItem(4, 4, getString(R.string.factor_settings), R.drawable.ic_settings_white_48dp, -1, 26006));
    }

    private void loadProducts()
    {
        // Shown before the thread starts; ProductListCallback dismisses it in both its failure and
        // response paths.
        ProgressDialogManager.getInstance().show(this, getString(R.string.getting_data), false);
        // The request runs off the main thread; its outcome arrives through ProductListCallback.
        new Thread(this::requestProductHome).start();
    }

    private void requestProductHome()
    {
        // Sends no body, only the terminal id and the stored key. The key is read at call time, so
        // a key just saved by the dialog is the one used.
        new ApiClient<>(VersionInfo.class, ProductListResponse.class,
                new ProductListCallback(FactorHomeActivity.this)).execute("https://tax.vendor.example/product/productHome", null, AppPreferences.getInstance().getTerminalId(-1),
                AppPreferences.getInstance().getFactorKey());
    }

    private void goBack(View view)
    {
        finish();
    }

    /**
     * Package-private so ProductListCallback can call it when the server answers 401. The dialog
     * is kept in a field so onCancel can dismiss it.
     */
    final void showLoginDialog()
    {
        dialog = DialogFactory.createGetFactorKeyDialog(FactorHomeActivity.this, new FactorKeyCallback()
        {
            @Override
            public void onCancel()
            {
                dialog.dismiss();
                // Closing the dialog without a key leaves the feature entirely.
                finish();
            }

            @Override
            public void onKeyEntered(String key)
            {
                // The key must be saved before loadProducts, because requestProductHome reads it
                // from preferences.
                AppPreferences.getInstance().setFactorKey(key);
                loadProducts();
            }
        });
        dialog.show();
    }

    @Override
    public void onResult(ListItem item)
    {
        // Stays null for any code not listed below, and then nothing is started.
        Intent intent = null;

        if (item.getType() == 26000)
        {
            intent = new Intent(this, AddFactorActivity.class);
        }
        else if (item.getType() == 26005)
        {
            intent = new Intent(this, FactorHistoryActivity.class);
        }
        else if (item.getType() == 26003)
        {
            intent = new Intent(this, FactorProductListActivity.class);
            // Passes the lists as they are at tap time, which may still be the empty initial lists
            // if loading has not finished.
            intent.putExtra("units",units);
            intent.putExtra("categories",categories);
        }
        else if (item.getType() == 26004)
        {
            intent = new Intent(this, FactorCustomerListActivity.class);
            // Sends the boolean false under the key show_fab_key.
            intent.putExtra("show_fab_key", false);
        }
        else if (item.getType() == 26006)
        {
            intent = new Intent(this, FactorSettingsActivity.class);
        }

        if(null!=intent){
            startActivity(intent);
        }
    }

    @Override
    protected void initBackButton(Toolbar toolbar)
    {
        mBackButton = toolbar.findViewById(R.id.toolbar_iv_back);
        mBackButton.setOnClickListener(this::goBack);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_factor);
        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        recyclerView = findViewById(R.id.recyclerView);
        // If the layout has no recyclerView, no menu rows are added at all.
        if (recyclerView != null)
        {
            recyclerView.setHasFixedSize(true);
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
            recyclerView.setLayoutManager(mLayoutManager);
            adapter = new FactorMenuAdapter();
            recyclerView.setAdapter(adapter);
            // Rows are added after the adapter is attached. This works because the adapter reads
            // menuItems when the list is laid out.
            addMenuItems();
        }

        initToolbar();

        // An empty stored key means the user must enter one before any data is requested.
        if (AppPreferences.getInstance().getFactorKey().isEmpty())
        {
            showLoginDialog();
        }
        else
        {
            loadProducts();
        }
    }

    /**
     * A non-static inner class, so it reads the activity's menuItems directly and passes the
     * activity to its holders.
     */
    public class FactorMenuAdapter extends RecyclerView.Adapter<BaseViewHolder>
    {
        public FactorMenuAdapter()
        {
        }

        @Override
        public int getItemViewType(int position)
        {
            // The item code doubles as the view type, so each menu row gets its own type number.
            return menuItems.get(position).getType();
        }

        // Menu entries carry codes from 26000 upward as their view type
        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            BaseViewHolder viewHolder = null;

            if (viewType >= 26000)
            {
                // Every current menu code is at least 26000, so all rows use this holder. The
                // activity, which implements ResultListener, is passed in.
                viewHolder = new SettingImageHolder(FactorHomeActivity.this, parent, FactorHomeActivity.this, 0);
            }
            else
            {
                // Only reached for items whose code is below 26000; addMenuItems adds no such
                // item.
                viewHolder = new LabelViewHolder(FactorHomeActivity.this, parent, null, 0);
            }

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position)
        {
            holder.setModel(menuItems.get(position));
        }

        @Override
        public int getItemCount()
        {
            return menuItems.size();
        }
    }
}
