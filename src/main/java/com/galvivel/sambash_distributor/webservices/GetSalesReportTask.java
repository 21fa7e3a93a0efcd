/*
 * Runs one sales report request as an AsyncTask. onPreExecute shows a spinner on the UI thread.
 * doInBackground picks the endpoint from the stored company branch, posts a form and reads the
 * whole body. onPostExecute closes the spinner and either shows an error dialog or passes the body
 * to SalesReportActivity.loadSalesReport. Failures in the background step come back as the
 * ERROR_MESSAGE string rather than as an exception, and onPostExecute checks for that string. Pass
 * execute the distributor id, start date and end date, in that order.
 */
package com.galvivel.sambash_distributor.webservices;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.galvivel.sambash_distributor.R;
import com.galvivel.sambash_distributor.SalesReportActivity;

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
 * Posts the distributor id and date range to the sales report endpoint and hands the raw
 * response body to SalesReportActivity.
 */
public class GetSalesReportTask extends AsyncTask<Object, Void, String> {
    /**
     * Created in onPreExecute and dismissed in onPostExecute, both on the UI thread.
     */
    private ProgressDialog progressDialog;
    private Activity activity;
    /**
     * Holds the same object as activity; it is used for resource lookups and the progress dialog.
     */
    private Context context;
    /**
     * Returned by doInBackground on any failure; a response body reading exactly this text is also
     * taken as a failure.
     */
    private String ERROR_MESSAGE = "Error Message";

    public GetSalesReportTask(Activity activity) {
        this.activity = activity;
        this.context = activity;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle("Submitting....");
        progressDialog.setMessage("Please wait..");
        progressDialog.setIndeterminate(false);
        // Back presses do not close the dialog, so it stays until onPostExecute dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
    }

    @Override
    protected String doInBackground(Object... params) {
        try {
            HttpClient httpClient = new DefaultHttpClient();
            // The connection timeout is in milliseconds, so 100000 allows 100 seconds to connect;
            // no read timeout is set here.
            HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 100000);

            String url = context.getResources().getString(R.string.get_sales_report_url);
            SharedPreferences sharedPreferences = activity.getSharedPreferences(activity.getString(R.string.login_distributor_name), Context.MODE_PRIVATE);
            // A stored branch equal to the madurai string resource switches to the mdu endpoint;
            // any other value, including the empty default, keeps the first URL.
            if(sharedPreferences.getString(activity.getString(R.string.login_company_branch), "")
                    .equals(activity.getString(R.string.madurai))){
                url = context.getResources().getString(R.string.mdu_get_sales_report_url);
            }
            String company_db = sharedPreferences.getString(activity.getString(R.string.login_company_db), "");

            // Fewer than three arguments or non-string values throw here, and the catch turns that
            // into the ERROR_MESSAGE result.
            String distributor_id = (String) params[0];
            String start_date = (String) params[1];
            String end_date = (String) params[2];

            List<NameValuePair> nameValuePairs = new ArrayList<>();
            nameValuePairs.add(new BasicNameValuePair("company_db", company_db));
            nameValuePairs.add(new BasicNameValuePair("distributor_id", distributor_id));
            nameValuePairs.add(new BasicNameValuePair("start_date", start_date));
            nameValuePairs.add(new BasicNameValuePair("end_date", end_date));

            HttpPost httpPost = new HttpPost(url);
            // Fields are URL-encoded as UTF-8, matching the Content-Type header set below.
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            HttpResponse httpResponse = httpClient.execute(httpPost);

            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
            StringBuffer stringBuffer = new StringBuffer();
            String line = "";
            try {
                // readLine drops line breaks, so a multi-line body is joined into one line, which
                // still parses as JSON.
                while ((line = bufferedReader.readLine()) != null) {
                    stringBuffer.append(line);
                }
            } finally {
                // Runs even when reading fails, closing the stream and shutting down the client's
                // connections; the client is not used again after this.
                bufferedReader.close();
                httpClient.getConnectionManager().shutdown();
            }
            System.out.println("response " + stringBuffer.toString());
            return stringBuffer.toString();

        } catch (Exception e) {
            e.printStackTrace();
            return ERROR_MESSAGE;
        }
    }


    @Override
    protected void onPostExecute(String result) {
        try {
            // The spinner is dismissed before either outcome, so it never stays over the result
            // dialog.
            if (progressDialog.isShowing())
                progressDialog.dismiss();
            if (result.equals(ERROR_MESSAGE)) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                dialog.setTitle("Status");
                dialog.setMessage(R.string.error_message);
                dialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                dialog.show();
            } else {
                // Only SalesReportActivity receives the body; with any other activity the result
                // is dropped.
                if (activity instanceof SalesReportActivity) {
                    ((SalesReportActivity) activity).loadSalesReport(result);
                }
            }
        } catch (Exception e) {
            // Also catches exceptions thrown from inside loadSalesReport and shows the generic
            // error dialog.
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
