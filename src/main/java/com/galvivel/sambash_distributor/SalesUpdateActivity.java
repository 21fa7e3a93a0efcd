/*
 * Lets a distributor record one day's sales quantity for a product and shows a stock value.
 * onCreate styles the action bar, keeps the soft keyboard hidden and starts GetProductsTask.
 * loadProducts turns a JSON array string of products into spinner entries and only then installs
 * the listeners. Picking a real product starts GetDistributorSalesTask, and loadDistributorInfo
 * shows the stock field from a JSON array string. The submit button packs distributor, product,
 * date and quantity into a JSON object for UpdateDailySalesTask. loadProducts and
 * loadDistributorInfo are public and are not called from within this class.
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
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.galvivel.sambash_distributor.webservices.GetDistributorSalesTask;
import com.galvivel.sambash_distributor.webservices.GetProductsTask;
import com.galvivel.sambash_distributor.webservices.UpdateDailySalesTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SalesUpdateActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sales_update);

        TextView titleTextView = new TextView(this);
        titleTextView.setTypeface(ResourcesCompat.getFont(this, R.font.open_sans_regular), Typeface.BOLD);
        titleTextView.setText(getString(R.string.sales_update));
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

        hideKeyboard();

        // The spinner, date field and submit button get no listeners until loadProducts completes
        // without error.
        new GetProductsTask(this).execute();
    }

    /**
     * Expects a JSON array of objects that each have an integer product_id and a string
     * product_name.
     */
    public void loadProducts(final String productsString) {
        try {
            JSONArray productJSONArray = new JSONArray(productsString);
            List<ProductWithIdValue> productList = new ArrayList<ProductWithIdValue>();
            // A placeholder with id 0 heads the list. Both the selection listener and the submit
            // check treat id 0 as "no product", so only positive product ids lead to a request.
            productList.add(new ProductWithIdValue(0, "Pls select Product"));
            for (int i = 0; i < productJSONArray.length(); i++){
                JSONObject productJSONObject = (JSONObject) productJSONArray.get(i);
                productList.add(new ProductWithIdValue(productJSONObject.getInt("product_id"), productJSONObject.getString("product_name")));
            }

            Spinner productSpinner = findViewById(R.id.productSpinner);
            // ArrayAdapter shows each entry through its toString, which returns the product name.
            ArrayAdapter<ProductWithIdValue> productListAdapter = new ArrayAdapter<ProductWithIdValue>(this, android.R.layout.simple_spinner_item, productList);
            productListAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            productSpinner.setAdapter(productListAdapter);

            // Listeners are installed after the adapter is set. A parse error skips this call and
            // leaves the form without handlers.
            initializeListener();

        } catch (Exception e) {
            e.printStackTrace();
            AlertDialog.Builder builder = new AlertDialog.Builder(SalesUpdateActivity.this);
            builder.setTitle("Status");
            builder.setMessage(e.getMessage());
            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            builder.show();
        }
    }

    private void initializeListener() {
        SharedPreferences pref = SalesUpdateActivity.this.getSharedPreferences(SalesUpdateActivity.this.getString(R.string.login_distributor_name), Context.MODE_PRIVATE);
        // The id is read once here and captured by the listeners; if none is stored, it becomes an
        // empty string.
        final String distributorId = pref.getString(SalesUpdateActivity.this.getString(R.string.login_distributor_id), "");

        Spinner productSpinner = findViewById(R.id.productSpinner);
        productSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView adapterView, View view, int i, long l) {
                int productId = ((ProductWithIdValue)adapterView.getItemAtPosition(i)).id;
                // Selecting the placeholder, whose id is 0, starts no request.
                if (productId > 0) {
                    // Both the distributor id and the product id are passed as strings.
                    new GetDistributorSalesTask(SalesUpdateActivity.this).execute(distributorId, String.valueOf(productId));
                }
            }

            @Override
            public void onNothingSelected(AdapterView adapterView) {

            }
        });
        final EditText saleDateEditText = findViewById(R.id.saleDateEditText);
        // The field cannot be typed into; a tap opens the date dialog. It starts at today's date
        // in d-M-yyyy form, with the zero-based Calendar month raised by 1 and no padding.
        saleDateEditText.setFocusable(false);
        saleDateEditText.setClickable(true);

        Calendar calendar = Calendar.getInstance();
        final int currentYear = calendar.get(Calendar.YEAR);
        final int currentMonth = calendar.get(Calendar.MONTH);
        final int currentDay = calendar.get(Calendar.DAY_OF_MONTH);

        saleDateEditText.setText(currentDay + "-" + (currentMonth + 1) + "-" + currentYear);
        saleDateEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(SalesUpdateActivity.this);
                final DatePicker datePicker = (DatePicker) LayoutInflater.from(SalesUpdateActivity.this).inflate(R.layout.date_picker_spinner, null);
                // Future dates are blocked. The picker opens on the field's current date, with the
                // month text turned back into DatePicker's zero-based index, so 9 becomes 8.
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
                        saleDateEditText.setText("" + datePicker.getDayOfMonth() + "-" + (datePicker.getMonth() + 1) + "-" + datePicker.getYear());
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
                    EditText salesDateEditText = SalesUpdateActivity.this.findViewById(R.id.saleDateEditText);
                    String salesDate = salesDateEditText.getText().toString().trim();
                    EditText salesQtyEditText = SalesUpdateActivity.this.findViewById(R.id.salesQtyEditText);
                    String salesQty = salesQtyEditText.getText().toString().trim();

                    // Earlier errors are cleared so that only the first failing check below is
                    // flagged.
                    salesDateEditText.setError(null);
                    salesQtyEditText.setError(null);

                    if (!isValidField(salesDate)) {
                        salesDateEditText.setError("Pls select Sales Date");
                        salesDateEditText.requestFocus();
                    }
                    else if (!isValidField(salesQty)) {
                        salesQtyEditText.setError("Pls enter Sales Quantity");
                        salesQtyEditText.requestFocus();
                    } else {
                        Spinner productSpinner = findViewById(R.id.productSpinner);
                        // The product is checked only after the date and quantity; the
                        // placeholder's id 0 shows a toast instead of sending a request.
                        int productId = ((ProductWithIdValue)productSpinner.getSelectedItem()).id;
                        if (productId > 0) {
                            // Reorders d-M-yyyy to yyyy-M-d without padding: 7-9-YYYY becomes
                            // YYYY-9-7.
                            String[] salesDateArray = salesDate.split("-");
                            String salesDateText = salesDateArray[2] + "-" + salesDateArray[1] + "-" + salesDateArray[0];
                            JSONObject distributorJsonObject = new JSONObject();
                            distributorJsonObject.put("distributor_id", distributorId);
                            distributorJsonObject.put("product_id", productId);
                            distributorJsonObject.put("sales_date", salesDateText);
                            // The quantity is stored as the trimmed text the user typed, not as a
                            // number. distributor_id is likewise a string, while product_id is an
                            // int.
                            distributorJsonObject.put("sale_qty", salesQty);
                            new UpdateDailySalesTask(SalesUpdateActivity.this).execute(distributorJsonObject);
                        } else {
                            Toast.makeText(SalesUpdateActivity.this, "Pls select valid Product", Toast.LENGTH_SHORT).show();
                        }
                    }

                } catch (Exception e){
                    // JSON errors, or a date text without three parts, land here and are shown as
                    // a short toast.
                    e.printStackTrace();
                    Toast.makeText(SalesUpdateActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Only the first element's stock string is shown. An empty array leaves the stock text as it
     * was, and errors open a Status dialog.
     */
    public void loadDistributorInfo(final String distributorInfo) {
        try {
            JSONArray distributorJSONArray = new JSONArray(distributorInfo);
            if (distributorJSONArray.length() > 0) {
                JSONObject distributorJSONObject = (JSONObject) distributorJSONArray.get(0);
                String stockText = distributorJSONObject.getString("stock");
                TextView stockTextView = findViewById(R.id.stockTextView);
                stockTextView.setText(stockText);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AlertDialog.Builder builder = new AlertDialog.Builder(SalesUpdateActivity.this);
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
     * Input that is only whitespace counts as empty.
     */
    private boolean isValidField(String fieldValue) {
        boolean isValid = true;
        if (fieldValue.trim().length() <= 0){
            isValid = false;
        }

        return isValid;
    }

    private void hideKeyboard() {
        // Asks the window to hide the soft keyboard whenever the window gains focus, so it does
        // not appear when the screen opens.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Pairs a product id with its display name for the spinner. toString returns the name for the
     * adapter to display, and the enclosing class reads id directly through its access to private
     * members.
     */
    private static class ProductWithIdValue {
        private int id;
        private String name;

        private ProductWithIdValue(int id, String name) {
            this.id = id;
            this.name = name;
        }

        @Override
        public String toString() { return name; }
    }
}
