package ir.co.meldavo.pos.view.factor;

import static start.StartApp.await;
import static start.StartApp.layOut;
import static start.StartApp.visibleText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.view.factor.factor.FactorDetailsActivity;
import ir.co.meldavo.pos.view.factor.home.FactorHomeActivity;
import server.RestStandIn;
import start.StartApp;
import ui.format.FormatUtils;

/**
 * The e-invoice job from its home screen as the merchant does it, against the REST stand-in: the key
 * the screen asks for, a product, a customer, an invoice sent, printed and shown; a wrong key refused.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InvoiceJobTest {
    /**
     * Each test gets a fresh folder; terminal() points the printer there, and receipts counts the
     * PNG files in it.
     */
    @Rule public TemporaryFolder printed = new TemporaryFolder();
    private final StartApp terminal = new StartApp();
    private final RestStandIn rest = terminal.rest;
    /**
     * Set by openHome to the first key dialog and kept, so the wrong-key test can check that a
     * different dialog came back.
     */
    private Dialog keyDialog;

    @Before
    public void terminal() throws Exception {
        System.setProperty("pos.printer.dir", printed.getRoot().getPath());
        terminal.terminal(1); // the switch type a new terminal stores
    }

    @After
    public void stop() throws Exception { terminal.stop(); }

    @Test
    public void productCustomerAndInvoiceReachTheServerThePrinterAndTheScreen() throws Exception {
        Activity home = openHome(RestStandIn.DEFAULT_FACTOR_KEY);
        // A product, from the commodity list's add button
        Activity products = tapRow(home, R.string.commodity_list);
        products.findViewById(R.id.fab).performClick();
        Activity form = follow(products);
        type(form, R.id.et_name, "چای", R.id.et_amount, "15000", R.id.et_tax_id, "2710000000001");
        button(form, "Confirm").performClick();
        // Confirming this dialog is what makes the form send the product and finish.
        dialogWith(R.id.confirm).findViewById(R.id.confirm).performClick();
        giveBack(products, form);
        assertEquals(1, rest.getProducts().size());
        // The amount typed as 15000 reaches the server as the product's quantity field.
        assertEquals(15000, rest.getProducts().get(0).get("quantity").getAsInt());
        assertTrue(visibleText(products).contains("چای"));
        // A customer, from the customer list's add button
        Activity customers = tapRow(home, R.string.customer_list);
        customers.findViewById(R.id.fabAddContact).performClick();
        Activity customerForm = follow(customers);
        type(customerForm, R.id.etName, "سارا", R.id.etLastName, "احمدی");
        customerForm.findViewById(R.id.btnConfirm).performClick();
        giveBack(customers, customerForm);
        assertEquals("سارا", await(() -> rest.getBuyers().isEmpty() ? null : rest.getBuyers().get(0)).get("firstName").getAsString());
        assertEquals("21008456", rest.getBuyers().get(0).get("terminalId").getAsString());
        // The invoice: its customer, date and time, then its products, then send
        Activity addFactor = tapRow(home, R.string.add_factor);
        addFactor.findViewById(R.id.etCustomer).performClick();
        Activity picker = follow(addFactor);
        rowOf(picker, R.id.rvMain, "سارا").performClick();
        giveBack(addFactor, picker);
        addFactor.findViewById(R.id.etDate).performClick();
        // The date and time pickers are closed with their dismiss view; the test picks no date or
        // time of its own.
        dialogWith(R.id.year_picker).findViewById(R.id.dismis).performClick();
        addFactor.findViewById(R.id.etTime).performClick();
        dialogWith(R.id.exp_year).findViewById(R.id.dismis).performClick();
        button(addFactor, "Confirm").performClick();
        Activity selected = follow(addFactor);
        button(selected, "Show Products").performClick();
        Activity catalogue = follow(selected);
        rowOf(catalogue, R.id.rv_products, "چای").performClick();
        Dialog count = dialogWith(R.id.b_ok);
        ((TextView) count.findViewById(R.id.et_2)).setText("2");
        count.findViewById(R.id.b_ok).performClick();
        giveBack(selected, catalogue);
        button(selected, "Confirm").performClick();
        dialogWith(R.id.cancel).findViewById(R.id.confirm).performClick();
        JsonObject invoice = await(() -> rest.getInvoices().isEmpty() ? null : rest.getInvoices().get(0));
        // 2 × 15,000 = 30,000: the count typed in the dialog times the product's amount.
        assertEquals(30000, invoice.get("totalPrice").getAsInt());
        assertEquals("احمدی", invoice.getAsJsonObject("buyer").get("lastName").getAsString());
        assertEquals("چای", invoice.getAsJsonArray("products").get(0).getAsJsonObject().get("name").getAsString());
        // The receipt, then the invoice as the app shows it
        assertNotNull("no receipt printed", await(() -> receipts() > 0 ? true : null));
        dialogWith(R.id.confirm).findViewById(R.id.confirm).performClick();
        // After the print dialog is confirmed, the invoice screen starts the details screen, built
        // here from its intent.
        Activity details = follow(selected);
        assertEquals(FactorDetailsActivity.class, details.getClass());
        String shown = visibleText(details);
        assertTrue(shown, shown.contains(FormatUtils.toPersianDigits(invoice.get("serialNumber").getAsString())));
        assertTrue(shown, shown.contains("سارا احمدی"));
        assertTrue(shown, shown.contains(FormatUtils.toPersianDigits("30,000")));
    }

    @Test
    public void aWrongKeyIsRefusedAndTheKeyIsAskedForAgain() throws Exception {
        openHome("1111");
        assertEquals(1, rest.getRefusals());
        // ProductListCallback answers the 401 with the key dialog again
        assertNotSame(keyDialog, dialogWith(R.id.et_2));
    }

    @Test
    public void aCustomerAddedWhileSearchingIsListed() throws Exception {
        Activity customers = tapRow(openHome(RestStandIn.DEFAULT_FACTOR_KEY), R.string.customer_list);
        type(customers, R.id.etSearch, "سارا");
        customers.findViewById(R.id.fabAddContact).performClick();
        Activity customerForm = follow(customers);
        type(customerForm, R.id.etName, "سارا", R.id.etLastName, "احمدی");
        customerForm.findViewById(R.id.btnConfirm).performClick();
        giveBack(customers, customerForm);
        await(() -> rest.getBuyers().isEmpty() ? null : true);
        settle();
        // rowOf throws an AssertionError if no row holds the name, and that is the check here.
        rowOf(customers, R.id.rvMain, "سارا");
    }

    @Test
    public void aProductIsRefusedWhileTheUnitsAreNotLoaded() throws Exception {
        // Opened without openHome, so no key was given and the loads that bring units and
        // categories have not run.
        Activity home = Robolectric.buildActivity(FactorHomeActivity.class).setup().visible().get();
        Activity products = tapRow(home, R.string.commodity_list); // before the key: no units, no categories
        products.findViewById(R.id.fab).performClick();
        Activity form = follow(products);
        type(form, R.id.et_name, "چای", R.id.et_amount, "15000", R.id.et_tax_id, "2710000000001");
        button(form, "Confirm").performClick();
        settle();
        // The form shows the choose-unit-and-category message instead of sending.
        assertTrue(visibleText(form).contains(form.getString(R.string.please_choose_unit_and_category)));
    }

    /** The e-invoice home screen; an empty stored key makes it ask for one, typed in its dialog. */
    private Activity openHome(String key) throws Exception {
        Activity home = Robolectric.buildActivity(FactorHomeActivity.class).setup().visible().get();
        // The home screen asks for the key at once; dialogWith waits for the dialog that holds the
        // key field.
        keyDialog = dialogWith(R.id.et_2);
        ((TextView) keyDialog.findViewById(R.id.et_2)).setText(key);
        keyDialog.findViewById(R.id.b_ok).performClick();
        settle();
        return home;
    }

    private Activity tapRow(Activity home, int title) throws Exception {
        // The click goes to the row's inner layout, not to the row view itself.
        rowOf(home, R.id.recyclerView, home.getString(title)).findViewById(R.id.root_linear_layout).performClick();
        return follow(home);
    }

    private static View rowOf(Activity activity, int list, String text) {
        layOut(activity);
        RecyclerView rows = activity.findViewById(list);
        // Only the RecyclerView's attached children are searched, so a row scrolled off screen is
        // not found; layOut first makes sure children exist.
        for (int i = 0; i < rows.getChildCount(); i++) if (start.StartApp.visibleText(rows.getChildAt(i)).contains(text)) return rows.getChildAt(i);
        throw new AssertionError("no row with " + text + " in " + visibleText(activity));
    }

    private static Button button(Activity activity, String text) {
        for (View v : activity.getWindow().getDecorView().getTouchables())
            if (v instanceof Button && text.contentEquals(((Button) v).getText())) return (Button) v;
        throw new AssertionError("no button " + text);
    }

    /** The latest dialog on screen that holds the view, once the app has shown it. */
    private static Dialog dialogWith(int id) throws InterruptedException {
        Dialog found = await(() -> {
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            // Walks from the newest dialog back and skips dismissed ones, so an older dialog with
            // the same view is taken only if no newer showing one has it.
            for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).isShowing() && shown.get(i).findViewById(id) != null) return shown.get(i);
            return null;
        });
        assertNotNull("no dialog on screen with that view", found);
        return found;
    }

    /** The screen the activity started, opened as the system would, after its loads answered. */
    private static Activity follow(Activity from) throws Exception {
        Intent next = Shadows.shadowOf(from).getNextStartedActivity();
        assertNotNull(from.getClass().getSimpleName() + " opened nothing", next);
        // Loading the started class by name lets one helper follow any screen; the activity is
        // created, started, resumed and made visible.
        Activity opened = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().visible().get();
        settle();
        return opened;
    }

    /** The finished child's result goes to the screen that launched it. */
    private static void giveBack(Activity parent, Activity child) throws Exception {
        // The child must be finishing so its result code and intent are set. The parent's pending
        // for-result request is then answered with them, and settle runs what the answer posts.
        assertTrue(child.getClass().getSimpleName() + " did not finish", await(() -> child.isFinishing() ? true : null));
        Intent request = Shadows.shadowOf(parent).getNextStartedActivityForResult().intent;
        Shadows.shadowOf(parent).receiveResult(request, Shadows.shadowOf(child).getResultCode(), Shadows.shadowOf(child).getResultIntent());
        settle();
    }

    /** Types into the screen's fields: id, text, id, text ... */
    private static void type(Activity screen, Object... fields) {
        // Arguments come in id, text pairs. An odd count throws ArrayIndexOutOfBoundsException,
        // and a wrong type throws ClassCastException.
        for (int i = 0; i < fields.length; i += 2) ((TextView) screen.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
    }

    private int receipts() { return printed.getRoot().listFiles((dir, name) -> name.endsWith(".png")).length; }

    /** The REST calls run on worker threads and post to the main looper. */
    private static void settle() throws InterruptedException {
        // Ten rounds of a 50 ms sleep and a main-looper idle, about half a second in all; a REST
        // call slower than that is not seen by the caller.
        for (int i = 0; i < 10; i++) { Thread.sleep(50); ShadowLooper.idleMainLooper(); }
    }
}
