import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.galvivel.sambash_distributor.R;
import com.galvivel.sambash_distributor.SalesUpdateActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SalesUpdateActivityTest extends ServerTest {

    /**
     * Logs in as the Chennai distributor and opens the screen, waiting until its product request
     * has filled the spinner.
     */
    private SalesUpdateActivity openWithProducts() throws Exception {
        logInChennai();
        SalesUpdateActivity activity = Robolectric.buildActivity(SalesUpdateActivity.class).setup().get();
        waitForTasks();
        return activity;
    }

    private static String pickProduct(SalesUpdateActivity activity, int position) throws Exception {
        ((Spinner) activity.findViewById(R.id.productSpinner)).setSelection(position);
        // Two waits are needed: the looper idle ending the first wait can queue a new task, such
        // as the stock request of the selection, which the second wait then waits for.
        waitForTasks();
        waitForTasks();
        return ((TextView) activity.findViewById(R.id.stockTextView)).getText().toString();
    }

    @Test
    public void productsFillTheSpinnerAfterThePlaceholder() throws Exception {
        Spinner productSpinner = openWithProducts().findViewById(R.id.productSpinner);

        assertEquals(4, productSpinner.getCount());
        assertEquals("Pls select Product", productSpinner.getItemAtPosition(0).toString());
        assertEquals("Rice", productSpinner.getItemAtPosition(1).toString());
    }

    @Test
    public void pickingAProductShowsItsStock() throws Exception {
        // Rice stock is 100 bought less 10 sold, which gives 90.
        assertEquals("90", pickProduct(openWithProducts(), 1));
    }

    @Test
    public void postedSaleIsStoredAndLowersTheStock() throws Exception {
        SalesUpdateActivity activity = openWithProducts();
        pickProduct(activity, 1);

        ((EditText) activity.findViewById(R.id.salesQtyEditText)).setText("2.5");
        activity.findViewById(R.id.submitButton).performClick();
        waitForTasks();

        assertEquals("Sales updated", latestDialogMessage());
        // Switching to another product first makes picking Rice again a real change of selection,
        // since re-selecting the same position does not notify the listener. 90 less the 2.5
        // posted gives 87.5.
        pickProduct(activity, 2);
        assertEquals("87.5", pickProduct(activity, 1));
    }

    @Test
    public void submitWithoutQuantityOrProductPostsNothing() throws Exception {
        SalesUpdateActivity activity = openWithProducts();
        EditText salesQtyEditText = activity.findViewById(R.id.salesQtyEditText);
        // Kept so the end of the test can prove that neither submit showed a new dialog, so
        // nothing was posted.
        Object dialogBefore = ShadowAlertDialog.getLatestAlertDialog();

        activity.findViewById(R.id.submitButton).performClick();
        assertEquals("Pls enter Sales Quantity", salesQtyEditText.getError().toString());

        salesQtyEditText.setText("3");
        activity.findViewById(R.id.submitButton).performClick();
        waitForTasks();
        assertEquals("Pls select valid Product", ShadowToast.getTextOfLatestToast());
        assertSame(dialogBefore, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void unreachableServerShowsTheErrorMessage() throws Exception {
        // With the server down, the log-in and product requests both fail to connect, so the
        // latest dialog must be the error_message one.
        server.stop();
        SalesUpdateActivity activity = openWithProducts();

        assertEquals(activity.getString(R.string.error_message), latestDialogMessage());
    }
}
