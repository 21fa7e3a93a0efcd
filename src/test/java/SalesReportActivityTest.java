/*
 * Runs the sales report for a range of just the first of this month, where every seeded Chennai
 * sale falls. It checks the rows, the date format and the total.
 */
import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvivel.sambash_distributor.R;
import com.galvivel.sambash_distributor.SalesReportActivity;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SalesReportActivityTest extends ServerTest {

    @Test
    public void reportListsTheSalesInTheRangeAndTheirTotal() throws Exception {
        logInChennai();
        SalesReportActivity activity = Robolectric.buildActivity(SalesReportActivity.class).setup().get();
        Calendar calendar = Calendar.getInstance();
        ((EditText) activity.findViewById(R.id.startDateEditText)).setText(firstOfMonth());
        ((EditText) activity.findViewById(R.id.endDateEditText)).setText(firstOfMonth());

        activity.findViewById(R.id.submitButton).performClick();
        waitForTasks();

        LinearLayout rows = activity.findViewById(R.id.salesReportLinearLayout);
        // Three rows: Rice 10 and Wheat 5, in seed order since both share a date, then their total
        // of 15.
        assertEquals(3, rows.getChildCount());
        assertEquals("Rice", ((TextView) rows.getChildAt(0).findViewById(R.id.productNameTextView)).getText().toString());
        // The server sends ISO dates, and the screen is expected to show them as dd-MM-yyyy; the
        // expected text is built from the same calendar's month and year.
        assertEquals(String.format("01-%02d-%d", calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.YEAR)),
                ((TextView) rows.getChildAt(0).findViewById(R.id.salesDateTextView)).getText().toString());
        assertEquals("15.0 kg", ((TextView) rows.getChildAt(2).findViewById(R.id.salesQtyTextView)).getText().toString());
    }
}
