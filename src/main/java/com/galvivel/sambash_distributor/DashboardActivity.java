/*
 * Lets the distributor choose a start and end date and sends them, with the stored distributor id,
 * through GetDistributorDashboardTask. It then draws the rows that come back. onCreate builds the
 * action bar title, sets up both date fields through initializeDateField and wires the submit
 * button. The task later calls loadDistributorDashboard on this activity, which parses both
 * response bodies and fills the list through addRow. The date fields hold d-M-yyyy text:
 * initializeDateField and the picker dialog write that form, and the submit handler and the picker
 * split on "-" to read it back.
 */
package com.galvivel.sambash_distributor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.galvivel.sambash_distributor.webservices.GetDistributorDashboardTask;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen that picks a date range and lists, per product, the distributor's sales and stock, then
 * the purchases in that range. It shares the date fields and list of the sales report screen.
 */
public class DashboardActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sales_report);

        // The title is built in code and shown as the action bar's custom view, so the default
        // title is turned off below and only this one shows.
        TextView titleTextView = new TextView(this);
        titleTextView.setTypeface(ResourcesCompat.getFont(this, R.font.open_sans_regular), Typeface.BOLD);
        titleTextView.setText(getString(R.string.dashboard));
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

        // Both fields start at today, so a submit without touching them asks for a single day's
        // range.
        final EditText startDateEditText = initializeDateField(R.id.startDateEditText);
        final EditText endDateEditText = initializeDateField(R.id.endDateEditText);

        findViewById(R.id.submitButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The distributor id is written by LoginActivity at login; "0" is sent when
                    // none was stored.
                    SharedPreferences pref = getSharedPreferences(getString(R.string.login_distributor_name), Context.MODE_PRIVATE);
                    String distributorId = pref.getString(getString(R.string.login_distributor_id), "0");
                    // Reorders d-M-yyyy into yyyy-M-d for the request.
                    String[] startDateArray = startDateEditText.getText().toString().trim().split("-");
                    String[] endDateArray = endDateEditText.getText().toString().trim().split("-");
                    // For example, field text 5-3-yyyy splits into [5, 3, yyyy] and is sent as
                    // yyyy-3-5. Text with fewer than three parts throws an index error, which the
                    // catch below shows as a toast.
                    new GetDistributorDashboardTask(DashboardActivity.this).execute(distributorId,
                            startDateArray[2] + "-" + startDateArray[1] + "-" + startDateArray[0],
                            endDateArray[2] + "-" + endDateArray[1] + "-" + endDateArray[0]);
                } catch (Exception e) {
                    // Covers malformed date text and failures while starting the task; the
                    // exception message appears as a short toast and no request is sent.
                    e.printStackTrace();
                    Toast.makeText(DashboardActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Sets the field to today's date in d-M-yyyy and lets it change only through the date picker.
     */
    private EditText initializeDateField(int editTextId) {
        final EditText dateEditText = findViewById(editTextId);
        // Not focusable, so the keyboard never opens and a tap goes to the click listener instead.
        // The text can then only hold the d-M-yyyy form the rest of the screen parses.
        dateEditText.setFocusable(false);
        dateEditText.setClickable(true);
        Calendar calendar = Calendar.getInstance();
        // Calendar.MONTH counts from zero, hence the +1. For example, zero-based month 2 on day 5
        // gives 5-3-yyyy, with no zero padding.
        dateEditText.setText(calendar.get(Calendar.DAY_OF_MONTH) + "-" + (calendar.get(Calendar.MONTH) + 1) + "-" + calendar.get(Calendar.YEAR));
        dateEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(DashboardActivity.this);
                final DatePicker datePicker = (DatePicker) LayoutInflater.from(DashboardActivity.this).inflate(R.layout.date_picker_spinner, null);
                // Days after today cannot be picked.
                datePicker.setMaxDate(System.currentTimeMillis());
                String[] dateValue = dateEditText.getText().toString().split("-");
                // Seeds the picker with the field's current date, turning the one-based month back
                // into the zero-based month DatePicker expects.
                datePicker.updateDate(Integer.parseInt(dateValue[2]), Integer.parseInt(dateValue[1]) - 1, Integer.parseInt(dateValue[0]));
                builder.setView(datePicker);
                builder.setPositiveButton("Set", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Writes the pick back in the same d-M-yyyy form; Cancel leaves the field
                        // as it was.
                        dateEditText.setText("" + datePicker.getDayOfMonth() + "-" + (datePicker.getMonth() + 1) + "-" + datePicker.getYear());
                    }
                });
                builder.setNegativeButton("Cancel", null);
                builder.show();
            }
        });
        return dateEditText;
    }

    /**
     * Called with the dashboard body (product_name, sale_qty, stock) and the purchase body
     * (product_name, purchase_qty). It replaces the list with a row for each.
     */
    public void loadDistributorDashboard(String[] results) {
        try {
            // The list container comes from the shared sales report layout.
            LinearLayout dashboardLinearLayout = findViewById(R.id.salesReportLinearLayout);
            // Both bodies are parsed before the old rows are removed, so a body that is not a JSON
            // array keeps the previous list on screen. A missing key inside the loops below leaves
            // only the rows added up to that point.
            JSONArray dashboardJSONArray = new JSONArray(results[0]);
            JSONArray purchaseJSONArray = new JSONArray(results[1]);
            dashboardLinearLayout.removeAllViews();
            // Dashboard rows come first, then purchase rows, each in response order; an empty
            // array adds no rows.
            for (int i = 0; i < dashboardJSONArray.length(); i++) {
                JSONObject dashboardJSONObject = dashboardJSONArray.getJSONObject(i);
                addRow(dashboardLinearLayout, dashboardJSONObject.getString("product_name"),
                        "Sold " + dashboardJSONObject.getString("sale_qty") + " kg",
                        "Stock " + dashboardJSONObject.getString("stock") + " kg");
            }
            for (int i = 0; i < purchaseJSONArray.length(); i++) {
                JSONObject purchaseJSONObject = purchaseJSONArray.getJSONObject(i);
                // Purchase rows put the fixed label "Purchased" in the middle column and the
                // quantity in the last.
                addRow(dashboardLinearLayout, purchaseJSONObject.getString("product_name"),
                        "Purchased", purchaseJSONObject.getString("purchase_qty") + " kg");
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any parse or missing-key error is shown in a Status dialog with the exception text.
            AlertDialog.Builder builder = new AlertDialog.Builder(DashboardActivity.this);
            builder.setTitle("Status");
            builder.setMessage(e.getMessage());
            builder.setPositiveButton(android.R.string.yes, null);
            builder.show();
        }
    }

    /**
     * Inflates one sales report list item and fills its three text views. The middle text goes
     * into the view the sales report screen uses for dates.
     */
    private void addRow(LinearLayout listLinearLayout, String name, String middle, String end) {
        LinearLayout rowLinearLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.sales_report_list_item, null);
        ((TextView) rowLinearLayout.findViewById(R.id.productNameTextView)).setText(name);
        ((TextView) rowLinearLayout.findViewById(R.id.salesDateTextView)).setText(middle);
        ((TextView) rowLinearLayout.findViewById(R.id.salesQtyTextView)).setText(end);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // These margins are raw pixels and are not scaled for screen density.
        layoutParams.setMargins(15, 5, 15, 5);
        listLinearLayout.addView(rowLinearLayout, layoutParams);
    }
}
