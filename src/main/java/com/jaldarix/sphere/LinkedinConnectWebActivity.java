/*
 * Runs the OAuth authorization-code flow inside a WebView: onCreate loads the authorization page
 * with a random state, the WebViewClient catches the redirect, manageRedirect checks the error,
 * code and state, and LinkedinTokenTask makes the two network calls off the main thread. Each
 * outcome ends the activity through setResult and finish, either with the profile JSON or through
 * returnError. The redirect handler and the task share the mLinkedinTokenTask field, so only one
 * exchange runs at a time.
 */
package com.jaldarix.sphere;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.jaldarix.models.v2.Linkedin;
import com.jaldarix.sphere.vars.GlobalVars;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.UUID;

/**
 * LinkedIn sign-in without the LinkedIn app: the OAuth authorization page in a WebView, then the
 * code exchanged for a token and the profile fetched with it. Returns 111 with "linkedin_infos"
 * (the Linkedin as JSON, with its accessToken) or 222 with "error" to RegisterActivity.
 */
public class LinkedinConnectWebActivity extends AppCompatActivity {

    /**
     * Made once per activity instance; the redirect must bring this same value back or it is
     * rejected.
     */
    private String state = UUID.randomUUID().toString();
    private LinkedinTokenTask mLinkedinTokenTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_linkedin_connect_web);

        WebView wvLinkedin = (WebView) findViewById(R.id.wvLinkedin);
        wvLinkedin.getSettings().setJavaScriptEnabled(true);
        wvLinkedin.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only the redirect back to us is caught, the login pages load in the WebView
                if (!url.startsWith(GlobalVars.LINKEDIN_REDIRECT_URI))
                    return false;
                manageRedirect(Uri.parse(url));
                return true;
            }
        });

        // The space between the two scopes is already written as %20, while the redirect URI goes
        // through Uri.encode so its own colon and slashes stay inside one query value.
        wvLinkedin.loadUrl(GlobalVars.LINKEDIN_WWW_URL + "/oauth/v2/authorization?response_type=code"
                + "&client_id=" + GlobalVars.LINKEDIN_CLIENT_ID
                + "&redirect_uri=" + Uri.encode(GlobalVars.LINKEDIN_REDIRECT_URI)
                + "&state=" + state
                + "&scope=r_basicprofile%20r_emailaddress");
    }

    private void manageRedirect(Uri uri) {
        String error = uri.getQueryParameter("error");
        String code = uri.getQueryParameter("code");

        // An error from the provider takes precedence over everything else; its description is
        // shown when present, otherwise the bare error code.
        if (error != null) {
            String description = uri.getQueryParameter("error_description");
            returnError(description != null ? description : error);
        } else if (code == null || !state.equals(uri.getQueryParameter("state"))) {
            // A foreign state means the answer is not for this request
            returnError(getString(R.string.linkedin_connect_error));
        } else if (mLinkedinTokenTask == null) {
            // A repeated redirect while a task is running is ignored, so the code is exchanged
            // only once.
            mLinkedinTokenTask = new LinkedinTokenTask(code);
            mLinkedinTokenTask.execute((Void) null);
        }
    }

    private void returnError(String error) {
        Intent intent = new Intent();
        intent.putExtra("error", error);
        // The canceled result code is used for every failure, with the text in the error extra for
        // the caller to show.
        setResult(RegisterActivity.RESULT_CODE_WEB_AUTH_LINKEDIN_CANCELED, intent);
        finish();
    }

    /**
     * Any 4xx or 5xx status throws, so an error body is never parsed as data. The \\A delimiter
     * makes Scanner return the whole stream as one token, and an empty body gives an empty string.
     */
    private static String readAll(HttpURLConnection connection) throws IOException {
        int status = connection.getResponseCode();
        if (status >= 400)
            throw new IOException("LinkedIn HTTP " + status);
        InputStream in = connection.getInputStream();
        try {
            Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
            return scanner.hasNext() ? scanner.next() : "";
        } finally {
            in.close();
        }
    }

    /**
     * Exchanges the code for an access token, then fetches the profile with it. Gives the
     * Linkedin as JSON, or null with the message in mError.
     */
    public class LinkedinTokenTask extends AsyncTask<Void, Void, String> {
        private final String mCode;
        private String mError = null;

        LinkedinTokenTask(String code) {
            mCode = code;
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                // The code against an access token
                HttpURLConnection post = (HttpURLConnection) new URL(GlobalVars.LINKEDIN_WWW_URL + "/oauth/v2/accessToken").openConnection();
                post.setRequestMethod("POST");
                post.setDoOutput(true);
                post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                String form = "grant_type=authorization_code"
                        + "&code=" + Uri.encode(mCode)
                        + "&redirect_uri=" + Uri.encode(GlobalVars.LINKEDIN_REDIRECT_URI)
                        + "&client_id=" + Uri.encode(GlobalVars.LINKEDIN_CLIENT_ID)
                        + "&client_secret=" + Uri.encode(GlobalVars.LINKEDIN_CLIENT_SECRET);
                OutputStream out = post.getOutputStream();
                out.write(form.getBytes("UTF-8"));
                out.close();
                // If access_token is missing, get returns null and the call on it throws; the
                // catch below turns that into the error result.
                String accessToken = new JsonParser().parse(readAll(post)).getAsJsonObject().get("access_token").getAsString();

                // The profile, with the same fields as the LinkedIn app path
                HttpURLConnection get = (HttpURLConnection) new URL(GlobalVars.LINKEDIN_API_URL + RegisterActivity.LINKEDIN_PROFILE_PATH).openConnection();
                // The profile call is a plain GET authorized by the new token as a bearer header.
                get.setRequestProperty("Authorization", "Bearer " + accessToken);
                Gson gson = new Gson();
                Linkedin linkedin = gson.fromJson(readAll(get), Linkedin.class);
                // The profile JSON has no token, so it is set here and travels with the profile in
                // the result.
                linkedin.setAccessToken(accessToken);

                return gson.toJson(linkedin);

            } catch (Exception e) {
                // An exception whose message is null falls back to the resource text, so the
                // caller always gets some text.
                mError = e.getMessage() != null ? e.getMessage() : getString(R.string.linkedin_connect_error);
                return null;
            }
        }

        @Override
        protected void onPostExecute(String linkedinInfos) {
            // Cleared before the result is handled, so the field never points at a finished task.
            mLinkedinTokenTask = null;
            if (linkedinInfos == null) {
                returnError(mError);
            } else {
                Intent intent = new Intent();
                intent.putExtra("linkedin_infos", linkedinInfos);
                setResult(RegisterActivity.RESULT_CODE_WEB_AUTH_LINKEDIN_OK, intent);
                finish();
            }
        }

        @Override
        protected void onCancelled() {
            // A cancelled task sets no result; clearing the field lets a later redirect start a
            // new exchange.
            mLinkedinTokenTask = null;
        }
    }

}
