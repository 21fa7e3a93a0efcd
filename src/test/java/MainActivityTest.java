/*
 * Checks the home screen's monthly totals for the Chennai seed data, and that each of its three
 * buttons starts the matching screen.
 */
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.galvivel.sambash_distributor.DashboardActivity;
import com.galvivel.sambash_distributor.MainActivity;
import com.galvivel.sambash_distributor.R;
import com.galvivel.sambash_distributor.SalesReportActivity;
import com.galvivel.sambash_distributor.SalesUpdateActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends ServerTest {

    @Test
    public void homeShowsThisMonthsTotalsAndOpensTheScreens() throws Exception {
        logInChennai();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForTasks();

        // 15 is this month's Chennai sales, Rice 10 plus Wheat 5. 190 is the purchases, 100 plus
        // 50 plus 40.
        assertEquals("Achievement: 15.0 kg", ((TextView) activity.findViewById(R.id.achievementTextView)).getText().toString());
        assertEquals("Purchase: 190.0 kg", ((TextView) activity.findViewById(R.id.purchaseTextView)).getText().toString());
        int[] buttons = {R.id.salesUpdateButton, R.id.salesReportButton, R.id.dashboardButton};
        Class<?>[] screens = {SalesUpdateActivity.class, SalesReportActivity.class, DashboardActivity.class};
        // buttons and screens pair by index. Each getNextStartedActivity call takes the intent the
        // click just started, so a click that starts nothing fails on null.
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
