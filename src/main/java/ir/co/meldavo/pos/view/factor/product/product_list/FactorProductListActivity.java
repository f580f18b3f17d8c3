/*
 * Shows the merchant's products and keeps one shared list, products, in step with several sources.
 * loadProducts fetches on a background thread, and ProductListCallback appends the reply to
 * products and notifies the adapter. Results from the add/edit screen come back through
 * activityLauncher and replace or append an entry. Delete outcomes arrive through DeleteCallback
 * and remove one. Search only re-filters products locally. The field dialog is shared by the retry
 * and delete dialogs. onCreate must build the adapter and register the launcher before
 * loadProducts or any launch runs.
 */
package ir.co.meldavo.pos.view.factor.product.product_list;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import dialog.DialogFactory;
import network.ApiClient;
import network.Callback;
import app.prefs.AppPreferences;
import app.ui.ProgressDialogManager;
import ir.co.meldavo.pos.controller.restws.model.factor.MerchantInfo;
import ir.co.meldavo.pos.controller.restws.model.factor.product.FactorProductList;
import ir.co.meldavo.pos.controller.restws.model.factor.product.ProductCategoryRequest;
import ir.co.meldavo.pos.controller.restws.model.factor.product.ProductIdEntry;
import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.view.base.TypeFaceActivity;
import ir.co.meldavo.pos.view.factor.product.add_product.AddFactorProductActivity;
import ir.co.meldavo.pos.view.factor.product.model.FactorProduct;
import ir.co.meldavo.pos.view.factor.product.model.ProductRef;
import ui.factor.product.FactorProductAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays the product list with local search. The "fromAddFactor" intent
 * extra selects the mode:
 * - fromAddFactor = false: tapping a product opens the add/edit screen; the
 * "units" and "categories" intent extras are passed on to it.
 * - fromAddFactor = true: tapping a product shows the product dialog and the
 * add button is hidden.
 */

public class FactorProductListActivity extends TypeFaceActivity {
	/**
	 * Package-private so ProductListCallback can notify it after appending fetched products.
	 */
	FactorProductAdapter adapter;
	/**
	 * Also toggled by ProductListCallback, filterProducts and the delete path, always from the
	 * current state of products.
	 */
	TextView emptyView;
	private RecyclerView recyclerView;
	// True = picker mode, false = standalone management mode
	private boolean fromAddFactor = false;
	private TextView searchInput;
	private ActivityResultLauncher<Intent> activityLauncher;

	/**
	 * Master list that the adapter is built on; every update, delete and fetch writes here, while
	 * search only hands the adapter a filtered copy.
	 */
	ArrayList<FactorProduct> products = new ArrayList<FactorProduct>();
	/**
	 * Replaced from intent extras in standalone mode; in picker mode it stays this empty list.
	 */
	ArrayList<ProductRef> categories = new ArrayList<ProductRef>();
	ArrayList<ProductRef> units = new ArrayList<ProductRef>();

	/**
	 * Each newly shown dialog overwrites this reference, so the dismiss handlers always close the
	 * most recently created one.
	 */
	Dialog dialog = null;

	// Opens the product dialog in picker mode
	private void showProductDetail(FactorProduct pro) {
		// The local variable shadows the field, so this picker dialog is never stored in or
		// dismissed through dialog.
		Dialog dialog = DialogFactory.createAddFactorProductDialog(this, pro, null);
		dialog.show();
	}

	// Launches AddFactorProductActivity for an existing product in standalone mode
	private void openEditProduct(FactorProduct product) {
		// Clearing the search fires the TextWatcher, which calls filterProducts(""), so the
		// adapter shows the full list again. This lets the index used in onProductResult line up
		// with adapter positions.
		searchInput.setText("");
		// Pass product + units + categories via bundle so the edit screen is
		// pre-filled
		Bundle bundle = new Bundle();
		bundle.putSerializable("product", product);
		bundle.putSerializable("units", units);
		bundle.putSerializable("categories", categories);
		Intent intent = new Intent(this, AddFactorProductActivity.class);
		intent.putExtras(bundle);
		activityLauncher.launch(intent);
	}

	// Launches AddFactorProductActivity with units + categories
	// but no existing product — creates a new one
	private void openAddProduct(View v) {
		Intent intent = new Intent(this, AddFactorProductActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("units", units);
		bundle.putSerializable("categories", categories);
		intent.putExtras(bundle);
		activityLauncher.launch(intent);
	}

	// Receives the result from AddFactorProductActivity
	private void onProductResult(ActivityResult result) {

		// Only result code 323 is handled; any other code, including a plain back press, leaves
		// the list unchanged.
		if (result.getResultCode() == 323) {
			// A 323 result without a "product" extra is ignored.
			if (result.getData().getSerializableExtra("product") != null) {

				FactorProduct product = (FactorProduct) result.getData().getSerializableExtra("product");
				// Determine whether the returned product is an update to an existing
				// item (matching id) or a newly created one
				Integer index = null;
				// The loop does not stop at the first hit, so with duplicate ids the last match
				// wins: ids [5, 7, 5] and a returned id 5 give index 2.
				for (int i = 0; i < products.size(); i++) {
					FactorProduct temp = products.get(i);
					if (temp.getId() == product.getId())
						index = i;
				}
				// Update in place or append to the end of the list
				if (index != null) {
					// Replacing the entry keeps its position, so only that one row is redrawn.
					products.set(index, product);
					adapter.notifyItemChanged(index);
				} else {
					// Clearing the search gives the adapter the full list, so the inserted
					// position matches the master list.
					searchInput.setText("");
					products.add(product);
					adapter.notifyItemInserted(products.size() - 1);
				}

				// Hide the empty-state message as soon as any product exists
				if (!products.isEmpty())
					emptyView.setVisibility(View.GONE);
			}
		}
	}

	// Re-triggers the product fetch then dismisses the error dialog
	private void onRetryClick(View v) {
		// Retry reloads before closing the error dialog; loadProducts shows its own progress
		// dialog, and a failed or non-200 load added nothing to products.
		loadProducts();
		dialog.dismiss();
	}

	// Dismisses the error dialog and closes the entire activity (no retry)
	private void onCancelClick(View v) {
		dialog.dismiss();
		// Cancel leaves the screen entirely instead of showing an empty list.
		finish();
	}

	/**
	 * Matches a case-insensitive substring of each name using the default locale, so "EA" against
	 * "Tea" and "Milk" keeps only "Tea".
	 */
	private void filterProducts(String query) {
		// Filter by name
		List<FactorProduct> filtered = new ArrayList<>();
		for (FactorProduct item : products) {
			if (item.getName().toLowerCase().contains(query.toLowerCase())) {
				filtered.add(item);
			}
		}

		// Show the empty-state message when nothing matches
		if (filtered.isEmpty())
			emptyView.setVisibility(View.VISIBLE);
		else
			emptyView.setVisibility(View.GONE);

		// Every name contains "", so an empty query would match everything anyway; the master list
		// itself is passed instead of a copy.
		if (query.isEmpty())
			adapter.setProducts(products);
		else
			adapter.setProducts(filtered);
	}

	private void initToolbar() {
		setToolBarTitle(getString(R.string.commodity_list));
		setToolbarIcon(mToolbar, R.drawable.product);
		initBackButton(mToolbar);
	}

	// Shows the loading spinner and kicks off the product fetch on a
	// background thread
	private void loadProducts() {
		// The progress dialog is dismissed by ProductListCallback on both success and failure.
		ProgressDialogManager.getInstance().show(this, getString(R.string.getting_products), false);

		// The network request runs off the main thread.
		Thread thread = new Thread(() -> {
			fetchProducts();
		});
		thread.start();
	}

	// Calls the getProductsByCategory endpoint; the response is handled by
	// ProductListCallback
	private void fetchProducts() {
		final AppPreferences pref = AppPreferences.getInstance();

		final ApiClient<ProductCategoryRequest, FactorProductList> connector = new ApiClient<>(
				ProductCategoryRequest.class, FactorProductList.class, new ProductListCallback(this));

		// The terminal serial is sent twice: inside the MerchantInfo body and as an execute
		// argument, together with the factor key from preferences.
		final String serial = pref.getTerminalId(-1);
		final MerchantInfo merchant = new MerchantInfo(serial);
		final ProductCategoryRequest request = new ProductCategoryRequest(merchant, 0);

		final String apiAddress = "https://tax-service.example/product/getProductsByCategory";
		connector.execute(apiAddress, request, serial, pref.getFactorKey());
	}

	private void onBackClick(View v) {
		finish();
	}

	/**
	 * Package-private so ProductListCallback can report errors. The dialog is stored in the field
	 * so that onRetryClick and onCancelClick can dismiss it.
	 */
	void showError(String description) {
		dialog = DialogFactory.createConfirmCloseWithTextDialog(getActivity(), description, getString(R.string.retry),
				getString(R.string.back), -1, (View.OnClickListener) (view -> {
					onRetryClick(view);
				}), (View.OnClickListener) (v -> {
					onCancelClick(v);
				}), false);

		dialog.show();

	}

	@Override
	protected void initBackButton(final Toolbar toolBar) {
		// Routes the toolbar back icon to finish, the same as onCancelClick.
		mBackButton = toolBar.findViewById(R.id.toolbar_iv_back);
		mBackButton.setOnClickListener(v -> {
			onBackClick(v);
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_factor_product_list);

		mToolbar = findViewById(R.id.toolbar);
		emptyView = findViewById(R.id.emptyList);
		searchInput = findViewById(R.id.etSearch);
		final FloatingActionButton addFab = findViewById(R.id.fab);

		setSupportActionBar(mToolbar);

		// A missing extra defaults to standalone management mode.
		fromAddFactor = getIntent().getBooleanExtra("fromAddFactor", false);

		// The DeleteCallback given to the adapter is where delete outcomes come back to this
		// activity's list.
		adapter = new FactorProductAdapter(this, products, new DeleteCallback(), fromAddFactor);

		recyclerView = findViewById(R.id.rv_products);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		recyclerView.setAdapter(adapter);

		if (fromAddFactor) {
			adapter.setOnProductClickListener(pro -> {
				showProductDetail(pro);
			});
			addFab.setVisibility(View.GONE);
		} else {
			// getSerializableExtra returns null for an absent extra, so units and categories can
			// become null here and are then forwarded as null to the add/edit screen.
			units = (ArrayList<ProductRef>) getIntent().getSerializableExtra("units");
			categories = (ArrayList<ProductRef>) getIntent().getSerializableExtra("categories");
			adapter.setOnProductClickListener(product -> {
				openEditProduct(product);
			});
		}
		// The listener is set in both modes, but in picker mode the button was hidden just above.
		addFab.setOnClickListener(v -> {
			openAddProduct(v);
		});

		// registerForActivityResult has to run before the activity is started, so it stays in
		// onCreate rather than in a click handler.
		activityLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
				result -> onProductResult(result));

		initToolbar();
		// The fetch starts only after the adapter is attached, because ProductListCallback
		// notifies owner.adapter.
		loadProducts();

		// Prevents keyboard from auto-opening when the activity starts
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		// Local search only no additional network call fires on each keystroke
		searchInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				// Each change re-filters the whole master list, which also re-evaluates the
				// empty-state message.
				filterProducts(charSequence.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}

		});
	}

	// Handles the result of a product delete request
	class DeleteCallback implements Callback {

		/**
		 * Removal is deferred until the user taps OK on the success dialog. The response code is
		 * checked only then, in onDeleteConfirmed.
		 */
		@Override
		public void onSuccess(final Object resObj) {

			// Both outcomes first dismiss the shared progress dialog.
			ProgressDialogManager.getInstance().dismiss();

			// Show a success confirm dialog; on OK remove the item from the list
			dialog = DialogFactory.createConfirmTextDialog(FactorProductListActivity.this,
					getString(R.string.product_deleted_successfully), R.drawable.ic_sucsses, getString(R.string.ok_btn),
					(View.OnClickListener) (view -> {
						onDeleteConfirmed(resObj, view);
					}), true);
			dialog.show();
		}

		@Override
		public void onError(final Exception ex) {

			ProgressDialogManager.getInstance().dismiss();
			// A failed request leaves products and the search text untouched.
			dialog = DialogFactory.createIconConfirmDialog(FactorProductListActivity.this,
					getString(R.string.error_in_delete_product), -1, (View.OnClickListener) (view -> {
						onDeleteErrorOkClick(view);
					}), false);
			dialog.show();
		}

		/**
		 * Guards on null and isShowing, because the field may already hold a dismissed or newer
		 * dialog.
		 */
		private void onDeleteErrorOkClick(View v) {
			if (dialog != null && dialog.isShowing())
				dialog.dismiss();
		}

		private void onDeleteErrorRetryClick(View v) {
			if (dialog != null && dialog.isShowing())
				dialog.dismiss();
		}

		private void onDeleteConfirmed(Object resObj, View v) {
			// The confirmation dialog is closed before any follow-up dialog replaces the field.
			dialog.dismiss();
			// A response of any other type closes the dialog and changes nothing.
			if (resObj instanceof ProductIdEntry) {
				ProductIdEntry result = (ProductIdEntry) resObj;
				// A non-200 code shows the server's description even though a success dialog was
				// already shown.
				if (result.getResponseCode() != 200) {
					dialog = DialogFactory.createIconConfirmDialog(FactorProductListActivity.this,
							result.getDescription(), -1, (View.OnClickListener) (view -> {
								onDeleteErrorRetryClick(view);
							}), false);
					dialog.show();
				} else {
					int pos = -1;
					// As in onProductResult, the last matching id wins. With no match, pos stays
					// -1 and nothing is removed, but the search is still cleared below.
					for (int i = 0; i < products.size(); i++) {
						FactorProduct pro = products.get(i);
						if (pro.getId() == result.getId())
							pos = i;
					}
					if (pos > -1) {
						adapter.notifyItemRemoved(pos);
						products.remove(pos);
					}
					if (products.isEmpty())
						emptyView.setVisibility(View.VISIBLE);
					// Clearing the search runs filterProducts(""), which gives the adapter the
					// full list and recomputes the empty-state message.
					searchInput.setText("");
				}
			}
		}

	}

}
