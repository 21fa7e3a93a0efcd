/*
 * Posts a distributor id and a product id to the sales endpoint and gives the raw response body to
 * SalesUpdateActivity. The spinner shown in onPreExecute blocks the screen until onPostExecute
 * dismisses it. onPostExecute then either shows an error alert or calls loadDistributorInfo. The
 * endpoint and company_db depend on values a login stored in SharedPreferences.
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
import com.galvivel.sambash_distributor.SalesUpdateActivity;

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
 * execute expects the distributor id and the product id as two Strings, in that order.
 */
public class GetDistributorSalesTask extends AsyncTask<Object, Void, String> {
    private ProgressDialog progressDialog;
    private Activity activity;
    private Context context;
    /**
     * Returned by doInBackground on any failure; a server body equal to this exact text is treated
     * as a failure as well.
     */
    private String ERROR_MESSAGE = "Error Message";

    public GetDistributorSalesTask(Activity activity) {
        this.activity = activity;
        this.context = activity;
    }

    @Override
    protected void onPreExecute() {
        // Built on the UI thread before the background work starts; it cannot be cancelled while
        // the request runs.
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle("Submitting....");
        progressDialog.setMessage("Please wait..");
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
    }

    @Override
    protected String doInBackground(Object... params) {
        try {
            HttpClient httpClient = new DefaultHttpClient();
            // The value is in milliseconds, so the connect attempt gives up after 100 seconds.
            // Reading the response has no limit set here.
            HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 100000);

            String url = context.getResources().getString(R.string.get_distributor_sales_url);
            SharedPreferences sharedPreferences = activity.getSharedPreferences(activity.getString(R.string.login_distributor_name), Context.MODE_PRIVATE);
            // Only a stored branch equal to the madurai resource switches to the branch-specific
            // sales endpoint.
            if(sharedPreferences.getString(activity.getString(R.string.login_company_branch), "")
                    .equals(activity.getString(R.string.madurai))){
                url = context.getResources().getString(R.string.mdu_get_distributor_sales_url);
            }
            // If no database name was stored, an empty value is sent.
            String company_db = sharedPreferences.getString(activity.getString(R.string.login_company_db), "");

            // Too few arguments, or non-String ones, throw here and produce the error result.
            String distributor_id = (String) params[0];
            String product_id = (String) params[1];


            List<NameValuePair> nameValuePairs = new ArrayList<>();
            nameValuePairs.add(new BasicNameValuePair("company_db", company_db));
            nameValuePairs.add(new BasicNameValuePair("distributor_id", distributor_id));
            nameValuePairs.add(new BasicNameValuePair("product_id", product_id));

            HttpPost httpPost = new HttpPost(url);
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            HttpResponse httpResponse = httpClient.execute(httpPost);

            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
            StringBuffer stringBuffer = new StringBuffer();
            String line = "";
            try {
                // Line terminators are dropped, so a body of [1,\n2] arrives as [1,2].
                while ((line = bufferedReader.readLine()) != null) {
                    stringBuffer.append(line);
                }
            } finally {
                // Runs even if reading throws, releasing the reader and the connection.
                bufferedReader.close();
                httpClient.getConnectionManager().shutdown();
            }
            // Prints the full response body to standard output before returning it.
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
            if (progressDialog.isShowing())
                progressDialog.dismiss();
            // An error alert replaces the screen update when the background step returned the
            // sentinel.
            if (result.equals(ERROR_MESSAGE)) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                dialog.setTitle("Status");
                dialog.setMessage(R.string.error_message);
                // The empty listener only provides a button; clicking it closes the alert.
                dialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                dialog.show();
            } else {
                // Only SalesUpdateActivity receives the data; from any other activity the result
                // is ignored.
                if (activity instanceof SalesUpdateActivity) {
                    ((SalesUpdateActivity) activity).loadDistributorInfo(result);
                }
            }
        } catch (Exception e) {
            // This also catches exceptions raised inside loadDistributorInfo, so they end in the
            // same alert.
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
