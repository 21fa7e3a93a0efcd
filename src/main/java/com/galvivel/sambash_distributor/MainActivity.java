/*
 * Builds the home screen and wires three buttons to the sales update, sales report and dashboard
 * screens. Each time the screen is created it starts GetDistributorAchievmentTask for the current
 * month. The task calls back into updateAchievmentDetails with two JSON array bodies. sum adds one
 * numeric field across each array, and the two totals go into two text views. The distributor id
 * comes from the preferences LoginActivity writes.
 */
package com.galvivel.sambash_distributor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.galvivel.sambash_distributor.webservices.GetDistributorAchievmentTask;

import java.util.Calendar;

import org.json.JSONArray;

/**
 * Home screen. It shows the distributor's sales and purchases of this month and opens the other
 * screens.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        TextView titleTextView = new TextView(this);
        titleTextView.setTypeface(ResourcesCompat.getFont(this, R.font.open_sans_regular), Typeface.BOLD);
        titleTextView.setText(getString(R.string.app_name));
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.heading_text_size));
        titleTextView.setTextColor(getResources().getColor(R.color.colorWhite));
        titleTextView.setGravity(Gravity.LEFT);

        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.addView(titleTextView);
        getSupportActionBar().setCustomView(linearLayout);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorBlue)));

        // Each button opens its screen on top of this one, which stays on the back stack.
        openOnClick(R.id.salesUpdateButton, SalesUpdateActivity.class);
        openOnClick(R.id.salesReportButton, SalesReportActivity.class);
        openOnClick(R.id.dashboardButton, DashboardActivity.class);

        SharedPreferences pref = getSharedPreferences(getString(R.string.login_distributor_name), Context.MODE_PRIVATE);
        // An empty id is sent when no login was stored.
        String distributorId = pref.getString(getString(R.string.login_distributor_id), "");

        // From the first of this month to today, in the unpadded yyyy-M-d form the other screens
        // send.
        Calendar calendar = Calendar.getInstance();
        // Example: zero-based month 2 on day 15 makes the prefix yyyy-3-, so the range runs from
        // yyyy-3-1 to yyyy-3-15.
        String month = calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH) + 1) + "-";
        // Runs on every onCreate, so each time the activity is recreated the totals are fetched
        // again.
        new GetDistributorAchievmentTask(this).execute(distributorId, month + "1", month + calendar.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * activityClass is final so the anonymous listener can capture it.
     */
    private void openOnClick(int buttonId, final Class<?> activityClass) {
        findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, activityClass));
            }
        });
    }

    /**
     * Called with the achievement body (product_name, sale_qty) and the purchase body
     * (product_name, purchase_qty) of this month. It shows the total of each.
     */
    public void updateAchievmentDetails(String[] results) {
        try {
            TextView achievementTextView = findViewById(R.id.achievementTextView);
            // The achievement total is set before the purchase body is read, so a bad purchase
            // body leaves the achievement line updated and the purchase line unchanged.
            achievementTextView.setText("Achievement: " + sum(results[0], "sale_qty") + " kg");
            TextView purchaseTextView = findViewById(R.id.purchaseTextView);
            purchaseTextView.setText("Purchase: " + sum(results[1], "purchase_qty") + " kg");
        } catch (Exception e) {
            e.printStackTrace();
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setTitle("Status");
            builder.setMessage(e.getMessage());
            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            builder.show();
        }
    }

    /**
     * Parses the body as a JSON array and adds each object's value for the key, read as a string
     * and converted with Double.valueOf. For example, [{"sale_qty":"2.5"},{"sale_qty":"4"}] gives
     * 6.5. An empty array gives 0.0, which shows as "0.0 kg"; a missing key or non-numeric text
     * throws to the caller.
     */
    private double sum(String jsonArrayString, String key) throws Exception {
        JSONArray jsonArray = new JSONArray(jsonArrayString);
        double total = 0.0;
        for (int i = 0; i < jsonArray.length(); i++) {
            total = total + Double.valueOf(jsonArray.getJSONObject(i).getString(key));
        }
        return total;
    }
}
