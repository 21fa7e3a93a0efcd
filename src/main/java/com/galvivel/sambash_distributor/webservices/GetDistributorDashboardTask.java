/*
 * Fetches a distributor's dashboard data and purchase data for one date range and hands both to
 * DashboardActivity. onPreExecute shows a blocking spinner on the UI thread. doInBackground posts
 * one form to the dashboard endpoint and then to the purchase endpoint. onPostExecute dismisses
 * the spinner and calls loadDistributorDashboard, or shows an error alert. The login
 * SharedPreferences supply the branch that selects the endpoints and the company_db field, so they
 * must be filled before execution.
 */
package com.galvivel.sambash_distributor.webservices;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.galvivel.sambash_distributor.DashboardActivity;
import com.galvivel.sambash_distributor.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;

/**
 * execute takes distributor id, start date and end date as Strings, in that order. The result
 * array keeps the dashboard body in slot 0 and the purchase body in slot 1.
 */
public class GetDistributorDashboardTask extends AsyncTask<Object, Void, String[]> {
    private ProgressDialog progressDialog;
    private Activity activity;
    private Context context;
    /**
     * Written into both slots when anything fails. A server reply that is literally this text
     * cannot be told apart from a failure.
     */
    private String ERROR_MESSAGE = "Error Message";

    public GetDistributorDashboardTask(Activity activity) {
        this.activity = activity;
        this.context = activity;
    }

    @Override
    protected void onPreExecute() {
        // The dialog is built here because onPreExecute runs on the UI thread ahead of
        // doInBackground. onPostExecute relies on this field being set.
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle("Submitting....");
        progressDialog.setMessage("Please wait..");
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
    }

    @Override
    protected String[] doInBackground(Object... params) {
        String[] results = new String[2];
        try {
            HttpClient httpClient = new DefaultHttpClient();
            // This is a connect timeout in milliseconds: 100000 ms is 100 seconds. Slow reading
            // after connecting is not bounded by it.
            HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 100000);

            String url = context.getResources().getString(R.string.get_distributor_dashboard_url);
            SharedPreferences sharedPreferences = activity.getSharedPreferences(activity.getString(R.string.login_distributor_name), Context.MODE_PRIVATE);
            // A stored branch matching the madurai resource switches to the branch-specific
            // dashboard endpoint. Any other value, or none, keeps the default.
            if(sharedPreferences.getString(activity.getString(R.string.login_company_branch), "")
                    .equals(activity.getString(R.string.madurai))){
                url = context.getResources().getString(R.string.mdu_get_distributor_dashboard_url);
            }

            // An absent preference yields an empty company_db field rather than an error.
            String company_db = sharedPreferences.getString(activity.getString(R.string.login_company_db), "");

            // Missing arguments or non-String values throw here and are reported through the error
            // result.
            String distributor_id = (String) params[0];
            String start_date = (String) params[1];
            String end_date = (String) params[2];

            List<NameValuePair> nameValuePairs = new ArrayList<>();
            nameValuePairs.add(new BasicNameValuePair("company_db", company_db));
            nameValuePairs.add(new BasicNameValuePair("distributor_id", distributor_id));
            nameValuePairs.add(new BasicNameValuePair("start_date", start_date));
            nameValuePairs.add(new BasicNameValuePair("end_date", end_date));

            HttpPost httpPost = new HttpPost(url);
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            HttpResponse httpResponse = httpClient.execute(httpPost);

            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
            StringBuffer stringBuffer = new StringBuffer();
            String line = "";
            try {
                // Lines are joined without their terminators; for example, a body of {"a":1}\n is
                // kept as {"a":1}.
                while ((line = bufferedReader.readLine()) != null) {
                    stringBuffer.append(line);
                }
            } finally {
                // Closing in finally frees the connection even if reading throws.
                bufferedReader.close();
                httpClient.getConnectionManager().shutdown();
            }

            results[0] = stringBuffer.toString();


            // The first client is already shut down, so a new one is built for the purchase
            // request.
            HttpClient httpClient2 = new DefaultHttpClient();
            HttpConnectionParams.setConnectionTimeout(httpClient2.getParams(), 100000);
            String url2 = context.getResources().getString(R.string.get_distributor_purchase_url);
            if(sharedPreferences.getString(activity.getString(R.string.login_company_branch), "")
                    .equals(activity.getString(R.string.madurai))){
                url2 = context.getResources().getString(R.string.mdu_get_distributor_purchase_url);
            }
            HttpPost httpPost2 = new HttpPost(url2);
            // UrlEncodedFormEntity encodes the pairs when it is constructed, so reusing the list
            // sends the same four fields a second time.
            httpPost2.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
            httpPost2.setHeader("Accept", "application/json");
            httpPost2.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            HttpResponse httpResponse2 = httpClient2.execute(httpPost2);

            BufferedReader bufferedReader2 = new BufferedReader(new InputStreamReader(httpResponse2.getEntity().getContent()));
            StringBuffer stringBuffer2 = new StringBuffer();
            String line2 = "";
            try {
                while ((line2 = bufferedReader2.readLine()) != null) {
                    stringBuffer2.append(line2);
                }
            } finally {
                bufferedReader2.close();
                httpClient2.getConnectionManager().shutdown();
            }

            results[1] = stringBuffer2.toString();

        } catch (Exception e) {
            e.printStackTrace();
            // Both slots are overwritten even if the dashboard body was already read, so callers
            // see all or nothing.
            results[0] = ERROR_MESSAGE;
            results[1] = ERROR_MESSAGE;
        }
        return results;
    }


    @Override
    protected void onPostExecute(String[] results) {
        try {
            if (progressDialog.isShowing())
                progressDialog.dismiss();
            // A sentinel in either slot shows the alert and skips the screen update.
            if (results[0].equals(ERROR_MESSAGE) || results[1].equals(ERROR_MESSAGE)) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                dialog.setTitle("Status");
                dialog.setMessage(R.string.error_message);
                dialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                dialog.show();
            } else {
                // Results from a task started by any other activity are discarded silently.
                if (activity instanceof DashboardActivity) {
                    ((DashboardActivity) activity).loadDistributorDashboard(results);
                }
            }
        } catch (Exception e) {
            // This also catches exceptions from loadDistributorDashboard, so problems inside the
            // activity end in the same alert.
            e.printStackTrace();
            AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
            dialog.setTitle("Status");
            dialog.setMessage(R.string.error_message);
            dialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            dialog.show();
        }
    }


}
