/*
 * Asks a signed-in user for job, company and a resume before entering the main screen. onCreate
 * fills the form from the stored user data. submit, reached from the Done button and the back key,
 * requires job and company to be non-empty and, when online, shows a progress dialog and starts
 * PostProfileTask. The task sends the profile through the API with a callback: success stores the
 * returned user and opens MainActivity, while failure closes the dialog and shows an error,
 * leaving the form in place.
 */
package com.jaldarix.sphere;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jaldarix.API.ApiServiceProvider;
import com.jaldarix.API.ApiServicesInterface;
import com.jaldarix.API.RestCallback;
import com.jaldarix.API.RestError;
import com.jaldarix.models.v2.User;
import com.jaldarix.tools.AppDatasManager;
import com.jaldarix.tools.Helper;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class NeedMoreUserInfosActivity extends AppCompatActivity {

    private Context ctx = this;

    private TextView tvActivityTitle;
    private EditText etJob, etSociety, etResume;
    private Button bDone;

    private PostProfileTask mPostProfileTask;
    private ProgressDialog progress;
    private User user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_need_more_user_infos);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ctx.getResources().getColor(R.color.fc_color_topbar));
        }
        tvActivityTitle = (TextView) findViewById(R.id.tvActivityTitle);
        etJob = (EditText) findViewById(R.id.etJob);
        etSociety = (EditText) findViewById(R.id.etSociety);
        etResume = (EditText) findViewById(R.id.etResume);
        bDone = (Button) findViewById(R.id.bDone);

        progress = new ProgressDialog(ctx, R.style.ProgressBarKY);

        // The screen expects stored user data: the title and all three fields below are filled
        // from it.
        user = AppDatasManager.getUserAppDatas(ctx);

        // welcome_name is a format string that receives the user's first name.
        String formattedTitle = String.format(getString(R.string.welcome_name), user.getUserInfos().getFirstname());

        tvActivityTitle.setText(formattedTitle);
        etJob.setText(user.getUserInfos().getJob());
        etSociety.setText(user.getUserInfos().getJobSociety());
        etResume.setText(user.getUserInfos().getResume());

        bDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit();
            }
        });
    }

    /**
     * Back does not leave the screen; it runs the same validation and submission as Done, so
     * within this class the screen closes only after a successful post.
     */
    @Override
    public void onBackPressed() {
        submit();
    }

    private void submit() {
        Boolean formIsValid = true;
        String job = etJob.getText().toString();
        String society = etSociety.getText().toString();
        String resume = etResume.getText().toString();
        // An empty job and an empty company each get their own field error, both shown in one
        // pass; the resume may be empty.
        if (job.equals("")) {
            formIsValid = false;
            etJob.setError(ctx.getResources().getString(R.string.can_not_be_null));
        }
        if (society.equals("")) {
            formIsValid = false;
            etSociety.setError(ctx.getResources().getString(R.string.can_not_be_null));
        }
        if (formIsValid) {
            // When offline only a toast is shown, with no dialog and no task.
            if (Helper.isOnlineTest(ctx)) {
                Helper.startLoadingDialog(ctx, progress);
                mPostProfileTask = new PostProfileTask(job, society, resume);
                mPostProfileTask.execute((Void) null);
            } else {
                Helper.messageToaster(ctx, ctx.getResources().getString(R.string.no_network));
            }
        }
    }

    public class PostProfileTask extends AsyncTask<Void, Void, Boolean> {

        private final String mJob;
        private final String mSociety;
        private final String mResume;

        PostProfileTask(String job, String society, String resume) {
            mJob = job;
            mSociety = society;
            mResume = resume;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            ApiServicesInterface fcService = ApiServiceProvider.getInstance(ctx).getApiService();
            Boolean b;
            try {
                // What the user sees is decided by this callback, not by the value returned from
                // doInBackground; b only records whether the call was issued without throwing.
                RestCallback<User> callbackPostProfile = new RestCallback<User>() {
                    @Override
                    public void failure(RestError restError) {
                        if (progress.isShowing()) {
                            Helper.stopLoadingDialog(ctx, progress);
                        }
                        // Clearing the task reference leaves the form ready for another submit.
                        mPostProfileTask = null;
                        Helper.messageToaster(ctx, ctx.getResources().getString(R.string.generic_error));
                    }

                    @Override
                    public void success(User user, Response response) {
                        if (progress.isShowing()) {
                            Helper.stopLoadingDialog(ctx, progress);
                        }
                        // The returned user replaces the stored copy under the "user" key before
                        // MainActivity opens.
                        AppDatasManager.setAppDatas(ctx, user, "user");
                        Intent mainActivity = new Intent(ctx, MainActivity.class);
                        startActivity(mainActivity);
                        finish();
                    }
                };
                // Only job, company and resume are sent; the other profile arguments are passed as
                // null.
                fcService.postProfile(ApiServiceProvider.getAccessTokenUser(ctx), null, null, mJob, mSociety, null, mResume, null, callbackPostProfile);
                b = true;
            } catch (RetrofitError re) {
                Log.e("App", "Register failed");
                Log.e("App", "/" + re.getMessage());
                b = false;
            } catch (Exception e) {
                Log.e("App", "" + e.getMessage());
                b = false;
            }
            return b;
        }

        @Override
        protected void onCancelled() {
            mPostProfileTask = null;
        }
    }
}
