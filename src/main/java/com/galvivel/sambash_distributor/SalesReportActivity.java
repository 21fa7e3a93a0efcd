/*
 * Lets a distributor pick a start and end date and shows the sales recorded in that range as a
 * list of rows with a total. onCreate puts a custom title in the action bar and then wires up the
 * date fields and the submit button. Dates are kept in the fields as day-month-year text. The
 * submit handler reorders them to year-month-day and passes them, with the stored distributor id,
 * to GetSalesReportTask. loadSalesReport takes a JSON array string of sales records and rebuilds
 * the list; it is public and is not called from within this class.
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
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.galvivel.sambash_distributor.webservices.GetSalesReportTask;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class SalesReportActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sales_report);

        // The heading is a TextView built here in the bundled font, set bold and sized in raw
        // pixels from the heading dimension. It is placed in the action bar as a custom view, and
        // the default title is turned off so the two do not show together.
        TextView titleTextView = new TextView(this);
        titleTextView.setTypeface(ResourcesCompat.getFont(this, R.font.open_sans_regular), Typeface.BOLD);
        titleTextView.setText(getString(R.string.sales_report));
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

        // Listeners are installed only after setContentView, because they look up their views by
        // id in that layout.
        initializeListener();
    }

    private void initializeListener() {
        final EditText startDateEditText = findViewById(R.id.startDateEditText);
        // The field is not focusable but is clickable, so it cannot be typed into and a tap goes
        // to the click listener, which opens the date dialog. Its text therefore comes only from
        // the code below.
        startDateEditText.setFocusable(false);
        startDateEditText.setClickable(true);
        final EditText endDateEditText = findViewById(R.id.endDateEditText);
        endDateEditText.setFocusable(false);
        endDateEditText.setClickable(true);

        // Both fields start at today's date. Calendar.MONTH is zero-based, hence the +1: day 7
        // with month index 8 is shown as 7-9-YYYY, with no zero padding.
        Calendar calendar = Calendar.getInstance();
        final int currentYear = calendar.get(Calendar.YEAR);
        final int currentMonth = calendar.get(Calendar.MONTH);
        final int currentDay = calendar.get(Calendar.DAY_OF_MONTH);

        startDateEditText.setText(currentDay + "-" + (currentMonth + 1) + "-" + currentYear);
        startDateEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(SalesReportActivity.this);
                final DatePicker datePicker = (DatePicker) LayoutInflater.from(SalesReportActivity.this).inflate(R.layout.date_picker_spinner, null);
                // Dates later than the moment the dialog opens cannot be picked.
                datePicker.setMaxDate(System.currentTimeMillis());
                String currentText = ((EditText)view).getText().toString();
                // The picker opens on the date already in the field. The text is split on '-' into
                // day, month and year, and the month is turned back into DatePicker's zero-based
                // index, so 7-9-YYYY opens on month 8.
                if(currentText.length() > 0) {
                    String[] dateValue = currentText.split("-");
                    datePicker.updateDate(Integer.parseInt(dateValue[2]), Integer.parseInt(dateValue[1]) - 1, Integer.parseInt(dateValue[0]));
                }
                builder.setView(datePicker);
                // Only Set writes the field, using the same d-M-yyyy form so that the parsing
                // above and the submit handler can read it back.
                builder.setPositiveButton("Set", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        startDateEditText.setText("" + datePicker.getDayOfMonth() + "-" + (datePicker.getMonth() + 1) + "-" + datePicker.getYear());
                    }
                });
                // Cancel only closes the dialog and leaves the field unchanged.
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });

                builder.show();
            }
        });

        // This works the same way as the start-date field but writes to endDateEditText instead.
        endDateEditText.setText(currentDay + "-" + (currentMonth + 1) + "-" + currentYear);
        endDateEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(SalesReportActivity.this);
                final DatePicker datePicker = (DatePicker) LayoutInflater.from(SalesReportActivity.this).inflate(R.layout.date_picker_spinner, null);
                datePicker.setMaxDate(System.currentTimeMillis());
                String currentText = ((EditText)view).getText().toString();
                if(currentText.length() > 0) {
                    String[] dateValue = currentText.split("-");
                    datePicker.updateDate(Integer.parseInt(dateValue[2]), Integer.parseInt(dateValue[1]) - 1, Integer.parseInt(dateValue[0]));
                }
                builder.setView(datePicker);
                builder.setPositiveButton("Set", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        endDateEditText.setText("" + datePicker.getDayOfMonth() + "-" + (datePicker.getMonth() + 1) + "-" + datePicker.getYear());
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });

                builder.show();
            }
        });

        Button submitButton = findViewById(R.id.submitButton);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    EditText startDateEditText = SalesReportActivity.this.findViewById(R.id.startDateEditText);
                    String startDate = startDateEditText.getText().toString().trim();
                    EditText endDateEditText = SalesReportActivity.this.findViewById(R.id.endDateEditText);
                    String endDate = endDateEditText.getText().toString().trim();

                    // Errors from an earlier press are cleared first, so only the first empty
                    // field found below is marked.
                    startDateEditText.setError(null);
                    endDateEditText.setError(null);

                    if (!isValidField(startDate)) {
                        startDateEditText.setError("Pls select Start Date");
                        startDateEditText.requestFocus();
                    }
                    else if (!isValidField(endDate)) {
                        endDateEditText.setError("Pls select End Date");
                        endDateEditText.requestFocus();
                    } else {
                        // The distributor id comes from the preferences file named by
                        // login_distributor_name; if no id is stored, "0" is sent.
                        SharedPreferences pref = SalesReportActivity.this.getSharedPreferences(SalesReportActivity.this.getString(R.string.login_distributor_name), Context.MODE_PRIVATE);
                        String distributorId = pref.getString(SalesReportActivity.this.getString(R.string.login_distributor_id), "0");

                        // Reorders d-M-yyyy to yyyy-M-d for the request, without padding: 7-9-YYYY
                        // becomes YYYY-9-7.
                        String[] startDateArray = startDate.split("-");
                        String startDateText = startDateArray[2] + "-" + startDateArray[1] + "-" + startDateArray[0];
                        String[] endDateArray = endDate.split("-");
                        String endDateText = endDateArray[2] + "-" + endDateArray[1] + "-" + endDateArray[0];
                        // The task receives its arguments in this order: distributor id, start
                        // date, end date.
                        new GetSalesReportTask(SalesReportActivity.this).execute(distributorId, startDateText, endDateText);
                    }

                } catch (Exception e){
                    e.printStackTrace();
                    Toast.makeText(SalesReportActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Expects a JSON array whose objects carry product_name, sales_date in year-month-day form and
     * sale_qty, and adds one row per object plus a final total row.
     */
    public void loadSalesReport(final String salesReportString) {
        try {
            LinearLayout salesReportLinearLayout = findViewById(R.id.salesReportLinearLayout);
            // The text is parsed before the old rows are removed, so malformed input leaves the
            // previous report on screen.
            JSONArray salesReportJSONArray = new JSONArray(salesReportString);
            salesReportLinearLayout.removeAllViews();
            double totalSales = 0.0;
            for (int i = 0; i < salesReportJSONArray.length(); i++){
                JSONObject salesReportJSONObject = (JSONObject) salesReportJSONArray.get(i);

                LinearLayout rowLinearLayout = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.sales_report_list_item, null);

                TextView productNameTextView = rowLinearLayout.findViewById(R.id.productNameTextView);
                productNameTextView.setText(salesReportJSONObject.getString("product_name"));

                TextView salesDateTextView = rowLinearLayout.findViewById(R.id.salesDateTextView);
                String[] salesDateArray = salesReportJSONObject.getString("sales_date").split("-");
                // The date is flipped from year-month-day to day-month-year to match the date
                // fields.
                salesDateTextView.setText(salesDateArray[2] + "-" + salesDateArray[1] + "-" + salesDateArray[0]);

                TextView salesQtyTextView = rowLinearLayout.findViewById(R.id.salesQtyTextView);
                salesQtyTextView.setText(salesReportJSONObject.getString("sale_qty") + " kg");

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(15, 5, 15, 5);
                salesReportLinearLayout.addView(rowLinearLayout, layoutParams);

                // sale_qty is read as a string and parsed as a double. A value that does not parse
                // throws, which leaves the rows added so far and no total row. Example: quantities
                // "2.5" and "3" give 5.5.
                totalSales = totalSales + Double.valueOf(salesReportJSONObject.getString("sale_qty"));
            }

            // The total row reuses the item layout, with the label in its date column and the sum
            // in its quantity column; the product column keeps whatever the layout defines.
            // String.valueOf on a double always shows a decimal, so a whole total of 5 appears as
            // 5.0 kg, and an empty array yields only this row with 0.0 kg.
            LinearLayout totalRowLinearLayout = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.sales_report_list_item, null);
            TextView totalLabelTextView = totalRowLinearLayout.findViewById(R.id.salesDateTextView);
            totalLabelTextView.setText("Total ");
            TextView salesQtyTextView = totalRowLinearLayout.findViewById(R.id.salesQtyTextView);
            salesQtyTextView.setText(String.valueOf(totalSales) + " kg");

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(15, 5, 15, 5);
            salesReportLinearLayout.addView(totalRowLinearLayout, layoutParams);

        } catch (Exception e) {
            e.printStackTrace();
            AlertDialog.Builder builder = new AlertDialog.Builder(SalesReportActivity.this);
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
     * The value is trimmed before its length is checked, so a field holding only spaces counts as
     * empty.
     */
    private boolean isValidField(String fieldValue) {
        boolean isValid = true;
        if (fieldValue.trim().length() <= 0){
            isValid = false;
        }

        return isValid;
    }
}
