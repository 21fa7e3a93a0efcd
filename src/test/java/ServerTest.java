import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import org.robolectric.RuntimeEnvironment;

import com.galvivel.sambash_distributor.R;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Runs each test against a freshly seeded stand-in server on this machine. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
    protected DistributorServer server;

    @Before
    public void startServer() throws Exception {
        server = new DistributorServer();
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Stores what log in stores for a seeded distributor. */
    protected static void logIn(String distributorId, String branch, String companyDb) {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences(context.getString(R.string.login_distributor_name), Context.MODE_PRIVATE).edit()
                .putString(context.getString(R.string.login_distributor_id), distributorId)
                .putString(context.getString(R.string.login_company_branch), branch)
                .putString(context.getString(R.string.login_company_db), companyDb)
                .commit();
    }

    protected static void logInChennai() {
        logIn("1", "Chennai", "sambash_chennai");
    }

    /** The first of this month as the date fields show it (d-M-yyyy). */
    protected static String firstOfMonth() {
        Calendar calendar = Calendar.getInstance();
        return "1-" + (calendar.get(Calendar.MONTH) + 1) + "-" + calendar.get(Calendar.YEAR);
    }

    /** Waits for the tasks queued so far on AsyncTask's serial executor, then runs their results on the main thread. */
    protected static void waitForTasks() throws Exception {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }
        }.execute().get(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String latestDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }
}
