import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvivel.sambash_distributor.DashboardActivity;
import com.galvivel.sambash_distributor.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class DashboardActivityTest extends ServerTest {

    /**
     * Joins a row's three text views with " | " so that one string comparison checks a whole row.
     */
    private static String row(View row) {
        return ((TextView) row.findViewById(R.id.productNameTextView)).getText() + " | "
                + ((TextView) row.findViewById(R.id.salesDateTextView)).getText() + " | "
                + ((TextView) row.findViewById(R.id.salesQtyTextView)).getText();
    }

    @Test
    public void dashboardListsSalesAndStockThenPurchasesPerProduct() throws Exception {
        logInChennai();
        DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.startDateEditText)).setText(firstOfMonth());

        activity.findViewById(R.id.submitButton).performClick();
        waitForTasks();

        LinearLayout rows = activity.findViewById(R.id.salesReportLinearLayout);
        // Six rows fit the seed: three products with a sales-and-stock row each, then three
        // purchase rows. Row 1 is Wheat: 50 bought, 5 sold, so 45 left.
        assertEquals(6, rows.getChildCount());
        assertEquals("Wheat | Sold 5 kg | Stock 45 kg", row(rows.getChildAt(1)));
        assertEquals("Sugar | Purchased | 40 kg", row(rows.getChildAt(5)));
    }
}
