/*
 * Sends one sale record built by the caller. execute takes a single JSONObject, which
 * doInBackground extends with the stored company db and posts as a JSON body to the branch's daily
 * sales endpoint. The spinner from onPreExecute stays up until onPostExecute, which always shows a
 * Status dialog. That dialog holds either the raw server text or the generic error string. No
 * activity method is called back.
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

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

/**
 * Posts one day's sale as a JSON body, with the company db added, to the daily sales endpoint and
 * shows the server's answer in a Status dialog.
 */
public class UpdateDailySalesTask extends AsyncTask<Object, Void, String> {
    private ProgressDialog progressDialog;
    private Activity activity;
    private Context context;
    /**
     * Returned on any background failure; onPostExecute swaps it for the error_message string
     * resource.
     */
    private String ERROR_MESSAGE = "Error Message";

    public UpdateDailySalesTask(Activity activity) {
        this.activity = activity;
        this.context = activity;
    }

    @Override
    protected void onPreExecute() {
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
            // 100000 milliseconds, so 100 seconds to connect.
            HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 100000);

            String url = context.getResources().getString(R.string.update_daily_sales_url);
            SharedPreferences sharedPreferences = activity.getSharedPreferences(activity.getString(R.string.login_distributor_name), Context.MODE_PRIVATE);
            // The madurai branch value selects the mdu endpoint; any other value, including the
            // empty default, keeps the first URL.
            if(sharedPreferences.getString(activity.getString(R.string.login_company_branch), "")
                    .equals(activity.getString(R.string.madurai))){
                url = context.getResources().getString(R.string.mdu_update_daily_sales_url);
            }
            String company_db = sharedPreferences.getString(activity.getString(R.string.login_company_db), "");

            // The cast keeps the caller's own object, so that object gains the company_db key. A
            // non-JSONObject argument throws and yields ERROR_MESSAGE.
            JSONObject salesJSONObject = (JSONObject) params[0];
            salesJSONObject.put("company_db", company_db);

            HttpPost httpPost = new HttpPost(url);
            // The body is the JSON text itself rather than a form, which is why the Content-Type
            // below is application/json.
            httpPost.setEntity(new StringEntity(salesJSONObject.toString(), HTTP.UTF_8));
            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-Type", "application/json;charset=UTF-8");
            HttpResponse httpResponse = httpClient.execute(httpPost);

            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
            StringBuffer stringBuffer = new StringBuffer();
            String line = "";
            try {
                while ((line = bufferedReader.readLine()) != null) {
                    stringBuffer.append(line);
                }
            } finally {
                // Runs even if reading fails, closing the stream and the client's connections.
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
        // The spinner is dismissed first, so the Status dialog is the only thing left on screen.
        if (progressDialog.isShowing())
            progressDialog.dismiss();
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setTitle("Status");
        if (result.equals(ERROR_MESSAGE)) {
            dialog.setMessage(R.string.error_message);
        } else {
            // The server's body is shown verbatim as the message, whether it reports success or an
            // error.
            dialog.setMessage(result);
        }
        dialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        dialog.show();
    }


}
