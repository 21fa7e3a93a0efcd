import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.os.AsyncTask;
import android.os.Looper;

import com.galvivel.sambash_distributor.LoginActivity;
import com.galvivel.sambash_distributor.R;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Runs each test against a freshly seeded stand-in server on this machine. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
    protected DistributorServer server;

    @Before
    public void startServer() throws Exception {
        // A new server for each test, so sales posted by one test never show up in another test's
        // stock or totals.
        server = new DistributorServer();
        server.start();
    }

    @After
    public void stopServer() {
        // The port is fixed, so the previous server must be stopped or the next start cannot bind
        // to it.
        server.stop();
    }

    /** Logs in through the start screen, as a user does. */
    protected static LoginActivity logIn(String userName, String password) throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.userNameEditText)).setText(userName);
        ((EditText) activity.findViewById(R.id.passwordEditText)).setText(password);
        activity.findViewById(R.id.submitButton).performClick();
        waitForTasks();
        return activity;
    }

    protected static void logInChennai() throws Exception {
        logIn("kumar", "kumar123");
    }

    /** The first of this month as the date fields show it (d-M-yyyy). */
    protected static String firstOfMonth() {
        Calendar calendar = Calendar.getInstance();
        // Calendar months count from 0, hence the +1. There is no zero padding, so the third month
        // gives 1-3-<year>.
        return "1-" + (calendar.get(Calendar.MONTH) + 1) + "-" + calendar.get(Calendar.YEAR);
    }

    /** Waits for the tasks queued so far on AsyncTask's serial executor, then runs their results on the main thread. */
    protected static void waitForTasks() throws Exception {
        // AsyncTask.execute runs on one serial executor, so this empty task ends only after every
        // earlier task has ended. get fails with a TimeoutException after 30 seconds instead of
        // hanging.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }
        }.execute().get(30, TimeUnit.SECONDS);
        // Runs the results posted to the main thread. Tasks that those results start are not
        // awaited, so chained work needs another call.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String latestDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Gives null when no dialog has been shown.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }
}
