/*
 * Runs the login request as an AsyncTask in three steps. onPreExecute shows a spinner that cannot
 * be cancelled. doInBackground posts user_name and password as a UTF-8 form to login_url and reads
 * the whole body. onPostExecute dismisses the spinner, then passes the body to
 * LoginActivity.loadLoginDetails or shows an error dialog. Background failures come back as the
 * ERROR_MESSAGE string, and no shared preferences are read.
 */
package com.galvivel.sambash_distributor.webservices;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.galvivel.sambash_distributor.LoginActivity;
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
 * Posts the user name and password to the login endpoint of the main server (the branch is not
 * known before log in) and hands the raw response body to LoginActivity.
 */
public class LoginTask extends AsyncTask<Object, Void, String> {
    /**
     * Created in onPreExecute and dismissed in onPostExecute, both on the UI thread.
     */
    private ProgressDialog progressDialog;
    private Activity activity;
    private Context context;
    /**
     * Returned on any background failure; a server body with exactly this text is handled the same
     * way.
     */
    private String ERROR_MESSAGE = "Error Message";

    public LoginTask(Activity activity) {
        this.activity = activity;
        this.context = activity;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle("Submitting....");
        progressDialog.setMessage("Please wait..");
        progressDialog.setIndeterminate(false);
        // Back presses do not close the dialog, so it stays until onPostExecute.
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
    }

    @Override
    protected String doInBackground(Object... params) {
        try {
            HttpClient httpClient = new DefaultHttpClient();
            // The timeout is in milliseconds: 100000 gives 100 seconds to connect.
            HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 100000);

            String url = context.getResources().getString(R.string.login_url);
            // Pass execute the user name first and the password second; a missing or non-string
            // argument throws and yields ERROR_MESSAGE.
            String user_name = (String) params[0];
            String password = (String) params[1];

            List<NameValuePair> nameValuePairs = new ArrayList<>();
            nameValuePairs.add(new BasicNameValuePair("user_name", user_name));
            nameValuePairs.add(new BasicNameValuePair("password", password));

            HttpPost httpPost = new HttpPost(url);
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            HttpResponse httpResponse = httpClient.execute(httpPost);

            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
            StringBuffer stringBuffer = new StringBuffer();
            String line = "";
            try {
                // Lines are appended without their breaks, so the body arrives as one string.
                while ((line = bufferedReader.readLine()) != null) {
                    stringBuffer.append(line);
                }
            } finally {
                // Runs even if reading fails, closing the stream and the client's connections.
                bufferedReader.close();
                httpClient.getConnectionManager().shutdown();
            }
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
            // A network or read failure shows the generic error string; an empty JSON array is not
            // an error here and goes on to LoginActivity, which reports the bad login.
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
                // Only LoginActivity receives the body; with any other activity the result is
                // dropped.
                if (activity instanceof LoginActivity) {
                    ((LoginActivity) activity).loadLoginDetails(result);
                }
            }
        } catch (Exception e) {
            // Also catches exceptions thrown from loadLoginDetails.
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
