/*
 * Reads the user name and password, checks that both are non-blank and starts LoginTask, which
 * posts them and calls back into loadLoginDetails with the response body. When the answer is
 * non-empty, the first object's three fields are written to the preferences file named by
 * login_distributor_name, MainActivity starts and this screen finishes. Otherwise a Status dialog
 * explains the failure. isValidField is the only input check before the request.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.galvivel.sambash_distributor.webservices.LoginTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Start screen. It logs the distributor in and stores the distributor id, company branch and
 * company db that every task reads.
 */
public class LoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Same custom action bar title as the other screens, here with the login string.
        TextView titleTextView = new TextView(this);
        titleTextView.setTypeface(ResourcesCompat.getFont(this, R.font.open_sans_regular), Typeface.BOLD);
        titleTextView.setText(getString(R.string.login));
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

        Button submitButton = findViewById(R.id.submitButton);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    EditText userNameEditText = LoginActivity.this.findViewById(R.id.userNameEditText);
                    String userName = userNameEditText.getText().toString().trim();
                    EditText passwordEditText = LoginActivity.this.findViewById(R.id.passwordEditText);
                    String password = passwordEditText.getText().toString().trim();

                    // Clears errors from a previous attempt so only the current problem is marked.
                    userNameEditText.setError(null);
                    passwordEditText.setError(null);

                    // Only the first empty field is flagged and focused; the request starts only
                    // when both fields have text after trimming.
                    if (!isValidField(userName)) {
                        userNameEditText.setError("Pls enter User Name");
                        userNameEditText.requestFocus();
                    }
                    else if (!isValidField(password)) {
                        passwordEditText.setError("Pls enter Password");
                        passwordEditText.requestFocus();
                    } else {
                        // The task runs the request off the main thread and reports back through
                        // loadLoginDetails.
                        new LoginTask(LoginActivity.this).execute(userName, password);
                    }

                } catch (Exception e){
                    // Shows the exception message as a toast; no request is made in that case.
                    e.printStackTrace();
                    Toast.makeText(LoginActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Called with the login answer: an array holding one object with distributor_id,
     * company_branch and company_db, or an empty array when the user name or password is wrong.
     */
    public void loadLoginDetails(final String loginString) {
        // Used when the array is empty; replaced by the exception text when parsing or key lookup
        // fails.
        String message = "Invalid User Name or Password";
        try {
            JSONArray loginJSONArray = new JSONArray(loginString);
            if (loginJSONArray.length() > 0) {
                // The cast throws if the first element is not an object, and that exception lands
                // in the catch below.
                JSONObject loginJSONObject = (JSONObject) loginJSONArray.get(0);
                SharedPreferences pref = getSharedPreferences(getString(R.string.login_distributor_name), Context.MODE_PRIVATE);
                // Each getString runs before apply, so a missing key throws before anything is
                // written and no partial login is saved. apply updates the in-memory preferences
                // at once, so the next screen's reads see the new values.
                pref.edit()
                        .putString(getString(R.string.login_distributor_id), loginJSONObject.getString("distributor_id"))
                        .putString(getString(R.string.login_company_branch), loginJSONObject.getString("company_branch"))
                        .putString(getString(R.string.login_company_db), loginJSONObject.getString("company_db"))
                        .apply();
                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                // Finishing takes this screen off the back stack, so Back from the home screen
                // does not return here.
                finish();
                // Skips the failure dialog below.
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            message = e.getMessage();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
        builder.setTitle("Status");
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    }

    private boolean isValidField(String fieldValue) {
        boolean isValid = true;
        // A value of only spaces counts as empty: for example "  " trims to length 0 and returns
        // false.
        if (fieldValue.trim().length() <= 0){
            isValid = false;
        }

        return isValid;
    }
}
