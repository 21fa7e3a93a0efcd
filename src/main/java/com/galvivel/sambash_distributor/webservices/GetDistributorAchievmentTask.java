/*
 * Fetches two server responses for one distributor and date range and passes them to MainActivity.
 * onPreExecute shows a blocking spinner on the UI thread. doInBackground posts the same form first
 * to the achievement endpoint and then to the purchase endpoint. onPostExecute removes the spinner
 * and either shows an error alert or calls updateAchievmentDetails with both bodies. Endpoint
 * choice and company_db come from the login SharedPreferences, so a login must have stored them
 * before the task runs.
 */
package com.galvivel.sambash_distributor.webservices;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.galvivel.sambash_distributor.MainActivity;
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
 * Callers pass distributor id, start date and end date to execute, in that order and all as
 * Strings. The result array holds the achievement body in slot 0 and the purchase body in slot 1.
 */
public class GetDistributorAchievmentTask extends AsyncTask<Object, Void, String[]> {
    private ProgressDialog progressDialog;
    private Activity activity;
    private Context context;
    /**
     * On any failure this sentinel is placed in both result slots. onPostExecute compares against
     * it, so a server body equal to exactly this text is also handled as a failure.
     */
    private String ERROR_MESSAGE = "Error Message";

    public GetDistributorAchievmentTask(Activity activity) {
        this.activity = activity;
        this.context = activity;
    }

    @Override
    protected void onPreExecute() {
        // AsyncTask runs onPreExecute on the UI thread before doInBackground, so the dialog exists
        // when onPostExecute reads it. Making it non-cancelable keeps the spinner up while the
        // requests run.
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
            // The value is in milliseconds, so 100000 means 100 seconds. It limits only how long
            // connecting may take, not how long the response takes to read.
            HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 100000);

            String url = context.getResources().getString(R.string.get_distributor_achievement_url);
            SharedPreferences sharedPreferences = activity.getSharedPreferences(activity.getString(R.string.login_distributor_name), Context.MODE_PRIVATE);
            // When the stored branch equals the madurai resource string, the branch-specific
            // endpoint replaces the default one. The same test picks the purchase URL further
            // down.
            if(sharedPreferences.getString(activity.getString(R.string.login_company_branch), "")
                    .equals(activity.getString(R.string.madurai))){
                url = context.getResources().getString(R.string.mdu_get_distributor_achievement_url);
            }

            // If the preference is missing, an empty value is still sent as company_db.
            String company_db = sharedPreferences.getString(activity.getString(R.string.login_company_db), "");

            // If fewer than three arguments are passed, or one is not a String, this throws. The
            // catch below then turns that into the error result.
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
                // readLine drops line terminators, so a body of [1,\n2] is stored as [1,2].
                while ((line = bufferedReader.readLine()) != null) {
                    stringBuffer.append(line);
                }
            } finally {
                // Doing this in finally releases the connection even when reading fails partway.
                // Each client serves exactly one request and cannot be reused afterwards.
                bufferedReader.close();
                httpClient.getConnectionManager().shutdown();
            }

            results[0] = stringBuffer.toString();


            HttpClient httpClient2 = new DefaultHttpClient();
            HttpConnectionParams.setConnectionTimeout(httpClient2.getParams(), 100000);
            String url2 = context.getResources().getString(R.string.get_distributor_purchase_url);
            if(sharedPreferences.getString(activity.getString(R.string.login_company_branch), "")
                    .equals(activity.getString(R.string.madurai))){
                url2 = context.getResources().getString(R.string.mdu_get_distributor_purchase_url);
            }
            HttpPost httpPost2 = new HttpPost(url2);
            // The first client has been shut down, so the purchase request uses a fresh client. It
            // sends the same pairs list, so both endpoints receive identical fields.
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
            // A failure in either request overwrites both slots, even when the first body was
            // already stored. The activity therefore never receives a partial pair.
            e.printStackTrace();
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
            // The alert is shown if either slot holds the sentinel.
            if (results[0].equals(ERROR_MESSAGE) || results[1].equals(ERROR_MESSAGE)) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                dialog.setTitle("Status");
                dialog.setMessage(R.string.error_message);
                // The empty listener only gives the alert a button; clicking it closes the dialog.
                dialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                dialog.show();
            } else {
                // If the task was started from any other activity, a successful result is dropped
                // without notice.
                if (activity instanceof MainActivity) {
                    ((MainActivity) activity).updateAchievmentDetails(results);
                }
            }
        } catch (Exception e) {
            // This catch also covers exceptions thrown inside updateAchievmentDetails, so a
            // failure while the activity handles the data ends in the same error alert.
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
