/*
 * Shows one invoice's reference, amount, dates, buyer and products, taken either from a Factor in
 * the intent or fetched by id. Fetching and resending run ApiClient on a new thread behind the
 * shared progress dialog. InvoiceDetailsCallback and InvoiceSendCallback close that dialog,
 * replace the invoice field and call showInvoice again. The retry button shows only while the
 * invoice is not marked sent, and a successful resend also prints it. Leaving goes home when the
 * invoice came in the intent and simply finishes otherwise.
 */
package ir.co.meldavo.pos.view.factor.factor;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Space;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.print.ReceiptPrinter;
import app.prefs.AppPreferences;
import app.ui.ProgressDialogManager;
import ui.format.FormatUtils;

import navigation.Navigator;

import ir.co.meldavo.pos.controller.restws.model.factor.factor.Invoice;
import ir.co.meldavo.pos.controller.restws.model.factor.factor.InvoiceResponse;
import ir.co.meldavo.pos.controller.restws.model.factor.product.ProductIdRequest;
import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.view.base.TypeFaceActivity;
import ir.co.meldavo.pos.view.factor.factor.model.Factor;

import network.ApiClient;

import adapter.ProductsAdapter;

public class FactorDetailsActivity extends TypeFaceActivity {

    private TextView referenceText;
    private TextView amountText;
    private TextView createDateText;
    private TextView dateText;
    private TextView customerText;
    private Button printButton;
    private Button retryButton;
    private RecyclerView productsView;
    private ProductsAdapter productsAdapter;
    private Space spacer;

    /**
     * Read by showInvoice, sendInvoice and printFactor; both callbacks replace it with the
     * server's copy.
     */
    Factor invoice;
    /**
     * True only when the invoice arrived in the intent, and it decides whether leaving goes home
     * or just finishes.
     */
    private boolean hasInvoice = false;

    private void initToolbar() {
        setToolBarTitle(getString(R.string.factor_details));
        setToolbarIcon(mToolbar, R.drawable.factor);
        initBackButton(mToolbar);
    }

    private void handleBack() {

        if (hasInvoice) {
            Navigator.navigateHome(this, null);
        } else {
            finish();
        }
    }

    private void loadInvoice(int id) {

        ProgressDialogManager.getInstance().show(
                this,
                getString(R.string.getting_data),
                false
        );

        // The request runs off the main thread; the progress dialog stays up until a callback
        // dismisses it.
        new Thread(() -> fetchInvoice(id)).start();
    }

    /**
     * Fills every field from invoice, so invoice and its buyer must be non-null. It rebuilds the
     * adapter each time, so calling it again after a callback replaces the product list.
     */
    final void showInvoice() {

        // A null or empty serial number falls back to the unknown-value string.
        if (
                invoice.getSerialNumber() != null
                        &&
                        !invoice.getSerialNumber().isEmpty()
        ) {

            referenceText.setText(
                    FormatUtils.toPersianDigits(invoice.getSerialNumber())
            );

        } else {

            referenceText.setText(
                    getString(R.string.unknow)
            );
        }

        // Unsent invoices show the retry button so reTry can submit them again.
        retryButton.setVisibility(
                invoice.isSent() ? View.GONE : View.VISIBLE
        );

        // The total is formatted as an amount, converted to Persian digits and followed by the
        // rial label.
        amountText.setText(
                FormatUtils.toPersianDigits(
                        FormatUtils.formatAmount("" + invoice.getTotalPrice())
                ) + " " + getString(R.string.rial)
        );

        createDateText.setText(
                FormatUtils.toPersianDigits(invoice.getCreateDate())
        );

        dateText.setText(
                FormatUtils.toPersianDigits(invoice.getIssueDate())
        );

        customerText.setText(
                invoice.getBuyer().getName()
                        + " "
                        + invoice.getBuyer().getLastName()
        );

        productsAdapter = new ProductsAdapter(
                FactorDetailsActivity.this,
                invoice.getProducts()
        );

        productsView = findViewById(R.id.rv_products);

        productsView.setLayoutManager(
                new LinearLayoutManager(FactorDetailsActivity.this)
        );

        productsView.setAdapter(productsAdapter);
    }

    private void fetchInvoice(int id) {

        // The reply goes to InvoiceDetailsCallback, which shows the invoice or sends the user
        // home.
        ApiClient<ProductIdRequest, InvoiceResponse> apiClient =
                new ApiClient<>(
                        ProductIdRequest.class,
                        InvoiceResponse.class,
                        new InvoiceDetailsCallback(this)
                );

        // The -1 is the fallback terminal id given to AppPreferences; the factor key is sent along
        // with it.
        apiClient.execute(
                "https://api.invoicing.example/invoice/getInvoiceDetail",
                new ProductIdRequest(id),
                AppPreferences.getInstance().getTerminalId(-1),
                AppPreferences.getInstance().getFactorKey()
        );
    }

    private void onBackClicked(View v) {
        handleBack();
    }

    private void sendInvoice() {

        ApiClient<Invoice, InvoiceResponse> apiClient =
                new ApiClient<>(
                        Invoice.class,
                        InvoiceResponse.class,
                        new InvoiceSendCallback(this)
                );

        // Sends a new Invoice built from the current buyer, products, issue date and id, not the
        // Factor object itself.
        apiClient.execute(
                "https://api.invoicing.example/invoice/sendInvoice",
                new Invoice(
                        invoice.getBuyer(),
                        invoice.getProducts(),
                        invoice.getIssueDate(),
                        invoice.getId()
                ),
                AppPreferences.getInstance().getTerminalId(-1),
                AppPreferences.getInstance().getFactorKey()
        );
    }

    public void OnConfirm(View v) {
        handleBack();
    }

    @Override
    protected void initBackButton(Toolbar toolbar) {

        mBackButton =
                toolbar.findViewById(R.id.toolbar_iv_back);

        mBackButton.setOnClickListener(this::onBackClicked);
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_factor_details);

        mToolbar = findViewById(R.id.toolbar);

        referenceText = findViewById(R.id.referenceValue);
        amountText = findViewById(R.id.amountValue);
        createDateText = findViewById(R.id.createDateValue);
        dateText = findViewById(R.id.dateValue);
        customerText = findViewById(R.id.customerValue);

        printButton = findViewById(R.id.print_btn);
        retryButton = findViewById(R.id.retry_btn);

        spacer = findViewById(R.id.spacer);

        setSupportActionBar(mToolbar);

        // an invoice passed in is shown directly; otherwise it is loaded by id
        if (getIntent().getSerializableExtra("invoice") != null) {

            hasInvoice = true;

            invoice = (Factor)
                    getIntent().getSerializableExtra("invoice");

            showInvoice();

            // Invoices passed in the intent get no print button, and the spacer is hidden with it.
            printButton.setVisibility(View.GONE);
            spacer.setVisibility(View.GONE);

        } else if (
                getIntent().getIntExtra("id", -1) > -1
        ) {

            loadInvoice(
                    getIntent().getIntExtra("id", -1)
            );
        }

        initToolbar();
    }

    /**
     * Prints whatever invoice holds right now; InvoiceSendCallback calls this with a null view
     * after a successful resend.
     */
    public void printFactor(View v) {

        ReceiptPrinter.getInstance().printFactor(
                invoice,
                null,
                null
        );
    }

    /**
     * Shows a sending dialog and resubmits on a background thread; InvoiceSendCallback closes the
     * dialog.
     */
    public void reTry(View v) {

        ProgressDialogManager.getInstance().show(
                this,
                getString(R.string.sending),
                false
        );

        new Thread(this::sendInvoice).start();
    }
}
