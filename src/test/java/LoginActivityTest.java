/*
 * Drives the login screen through ServerTest.logIn and checks what each outcome leaves behind. On
 * success that is the stored account fields and the next screen. A bad password gives a dialog and
 * stores nothing, blank input gives field errors, and a Madurai user is routed to the Madurai
 * branch.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.Spinner;

import com.galvivel.sambash_distributor.LoginActivity;
import com.galvivel.sambash_distributor.MainActivity;
import com.galvivel.sambash_distributor.R;
import com.galvivel.sambash_distributor.SalesUpdateActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginActivityTest extends ServerTest {

    /**
     * Opens the preferences file the app names with the login_distributor_name string, where the
     * login fields are expected.
     */
    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(context.getString(R.string.login_distributor_name), Context.MODE_PRIVATE);
    }

    @Test
    public void seedUserIsStoredAndTakenHome() throws Exception {
        LoginActivity activity = logIn("kumar", "kumar123");

        SharedPreferences pref = preferences(activity);
        // These are the Chennai seed account's values: distributor 1, branch Chennai, database
        // sambash_chennai.
        assertEquals("1", pref.getString(activity.getString(R.string.login_distributor_id), null));
        assertEquals("Chennai", pref.getString(activity.getString(R.string.login_company_branch), null));
        assertEquals("sambash_chennai", pref.getString(activity.getString(R.string.login_company_db), null));
        // Success starts MainActivity and finishes the login screen.
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wrongPasswordShowsStatusAndStoresNothing() throws Exception {
        LoginActivity activity = logIn("kumar", "wrong");

        assertEquals("Invalid User Name or Password", latestDialogMessage());
        assertTrue(preferences(activity).getAll().isEmpty());
        // A null next intent means no screen was started.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void emptyFieldsAreFlagged() throws Exception {
        LoginActivity activity = logIn("", "kumar123");
        assertEquals("Pls enter User Name", ((EditText) activity.findViewById(R.id.userNameEditText)).getError().toString());

        // A password of a single space is expected to count as empty too.
        activity = logIn("kumar", " ");
        assertEquals("Pls enter Password", ((EditText) activity.findViewById(R.id.passwordEditText)).getError().toString());
    }

    @Test
    public void maduraiUserGetsProductsFromTheMaduraiServer() throws Exception {
        logIn("murugan", "murugan123");
        SalesUpdateActivity activity = Robolectric.buildActivity(SalesUpdateActivity.class).setup().get();
        waitForTasks();

        Spinner productSpinner = activity.findViewById(R.id.productSpinner);
        assertEquals(3, productSpinner.getCount());
        assertEquals("Jaggery", productSpinner.getItemAtPosition(1).toString());
    }
}
