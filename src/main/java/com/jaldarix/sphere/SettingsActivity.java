/*
 * Shows the settings screen, whose Cgu, Contactus and Logout rows respond only after the settings
 * have been fetched from the server. onCreate either hands off to the not-connected screen or
 * shows the loading dialog and starts GetSettingsTask. That task's success callback dismisses the
 * dialog and passes the result to initSettingsActions, which wires the rows to the Cgu URL, an
 * email draft and Helper.disconnect. The back button is wired in either case.
 */
package com.jaldarix.sphere;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jaldarix.API.ApiServiceProvider;
import com.jaldarix.API.ApiServicesInterface;
import com.jaldarix.API.RestCallback;
import com.jaldarix.API.RestError;
import com.jaldarix.models.v2.Settings;
import com.jaldarix.tools.Helper;

import retrofit.RetrofitError;

public class SettingsActivity extends AppCompatActivity {

    private Context ctx = this;
    private Activity thisActivity = this;
    private GetSettingsTask mGetSettingsTask;
    private ProgressDialog progress;

    private ImageView ivBack;
    private LinearLayout llCgu;
    private LinearLayout llContactus;
    private LinearLayout llLogout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ctx.getResources().getColor(R.color.fc_color_topbar));
        }

        ivBack = (ImageView) findViewById(R.id.ivBack);
        llCgu = (LinearLayout) findViewById(R.id.llCgu);
        llContactus = (LinearLayout) findViewById(R.id.llContactus);
        llLogout = (LinearLayout) findViewById(R.id.llLogout);

        progress = new ProgressDialog(ctx, R.style.ProgressBarKY);

        // When Helper.isOnline answers false, Helper.launchNotConnectedScreen takes over with
        // MainActivity.TAB_PROFILE_ID and no fetch is made.
        if (!Helper.isOnline(ctx))
        {
            Helper.launchNotConnectedScreen(thisActivity, MainActivity.TAB_PROFILE_ID);

        } else {
            Helper.startLoadingDialog(ctx, progress);

            mGetSettingsTask = new GetSettingsTask();
            mGetSettingsTask.execute((Void) null);

        }

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * The fetched settings are captured by the listeners and checked at click time: a null Cgu or
     * email makes that row's tap do nothing, while Logout always calls Helper.disconnect.
     */
    private void initSettingsActions(final Settings settings)
    {
        llCgu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (settings.getCgu() != null)
                {
                    Intent intentAction = new Intent(Intent.ACTION_VIEW);
                    // ACTION_VIEW with the parsed Cgu value lets whichever installed app handles
                    // that URI open it.
                    intentAction.setData(Uri.parse(settings.getCgu()));
                    startActivity(intentAction);
                }
            }
        });

        llContactus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (settings.getEmail() != null)
                {
                    Intent intentAction = new Intent(Intent.ACTION_SENDTO);
                    // ACTION_SENDTO with a mailto: URI is handled only by email apps and opens a
                    // draft addressed to the given email.
                    intentAction.setData(Uri.parse("mailto:" + settings.getEmail()));
                    startActivity(intentAction);
                }
            }
        });
        
        llLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Helper.disconnect(ctx);
            }
        });
        
    }

    /**
     * Like the city list fetch, doInBackground only issues the call with a callback and answers
     * true once the call is handed off; the settings arrive through success or failure.
     */
    public class GetSettingsTask extends AsyncTask<Void, Void, Boolean>
    {

        @Override
        protected Boolean doInBackground(Void... params)
        {
            ApiServicesInterface apiService = ApiServiceProvider.getInstance(ctx).getApiService();

            try {

                RestCallback<Settings> callbackSettings = new RestCallback<Settings>() {
                    // On failure the rows keep no listeners, so only the back button responds.
                    @Override public void failure(RestError restError) {
                        Helper.stopLoadingDialog(ctx, progress);
                        String error = restError.getMessage();

                        mGetSettingsTask = null;
                        Helper.messageToaster(ctx, error);
                    }
                    @Override public void success(Settings settings, retrofit.client.Response response)
                    {
                        Helper.stopLoadingDialog(ctx, progress);

                        initSettingsActions(settings);

                    }
                };

                // The request carries the user access token kept by ApiServiceProvider.
                apiService.getSettings(ApiServiceProvider.getAccessTokenUser(ctx), callbackSettings);

            } catch(RetrofitError re) {
                return false;
            } catch(Exception ex) {
                return false;
            }

            return true;
        }

        /**
         * Clears the field so that a cancelled task is no longer referenced from the activity.
         */
        @Override
        protected void onCancelled()
        {
            mGetSettingsTask = null;
        }
    }

}
