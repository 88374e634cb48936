/*
 * Collects a user's job, company and summary, plus one label choice when the sphere offers labels,
 * before entering a sphere that arrives as JSON in the launching intent. The submit button and the
 * back key both run submit, which validates the form and starts PostProfileTask. That task's
 * success callback saves the returned user and then either starts PostUserSphereLabel or goes
 * straight to gotoSwipe. The label task's success also ends in gotoSwipe. The loading dialog
 * opened in submit is closed by whichever callback ends the chain, and failures show a toast. The
 * steps share mSphere, mUserLabelChoiceId, sphereHasLabels and progress.
 */
package com.jaldarix.sphere;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaldarix.API.ApiServiceProvider;
import com.jaldarix.API.ApiServicesInterface;
import com.jaldarix.API.RestCallback;
import com.jaldarix.API.RestError;
import com.jaldarix.models.v2.Sphere;
import com.jaldarix.models.v2.SphereLabel;
import com.jaldarix.models.v2.User;
import com.jaldarix.models.v2.UserSphere;
import com.jaldarix.tools.AppDatasManager;
import com.jaldarix.tools.Helper;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class SphereEnterActivity extends AppCompatActivity {

    private static final String SPHERE_TYPE_EVENT_PRO = "event_pro";

    private Context ctx = this;
    private Activity thisActivity = this;

    private EditText etJob;
    private EditText etSociety;
    private EditText etResume;

    private TextView tvLabelsTitle;
    private Button bSubmit;

    private RadioGroup rgLabels;

    private Sphere mSphere = null;
    private String mJob = null;
    private String mJobSociety = null;

    private Boolean bTagMustupdate = false;

    private ProgressDialog progress;
    private PostProfileTask mPostProfileTask;
    private PostUserSphereLabel mPostUserSphereLabelTask;

    /**
     * Cleared in onCreate when the sphere has no labels. PostProfileTask's success callback reads
     * it to decide whether a label must be posted before moving on.
     */
    private Boolean sphereHasLabels = true;
    /**
     * Set in submit from the checked radio button and passed to PostUserSphereLabel. It stays null
     * if no button was ever checked.
     */
    private Integer mUserLabelChoiceId = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sphere_enter);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ctx.getResources().getColor(R.color.fc_color_topbar));
        }

        //Get serialized Sphere and restore mSphere
        Bundle extras = getIntent().getExtras();
        // If the intent has no extras, getString throws NullPointerException, and malformed JSON
        // throws JsonSyntaxException. Either way the activity toasts and finishes before any view
        // is set up.
        try {

            String sphereSerialized = extras.getString("sphere");
            Gson gson = new Gson();
            mSphere = gson.fromJson(sphereSerialized, new TypeToken<Sphere>() {
            }.getType());

        }catch(NullPointerException|JsonSyntaxException e1){

            Helper.messageToaster(ctx, ctx.getString(R.string.generic_error));
            this.finish();
            return;

        }

        // The return after finish matters: without it, onCreate would go on to read user data that
        // may not exist.
        if(!Helper.checkIfAuth(ctx)){
            Helper.messageToaster(ctx, ctx.getString(R.string.generic_error));
            this.finish();
            return;
        }

        etJob = (EditText) findViewById(R.id.etJob);
        etSociety = (EditText) findViewById(R.id.etSociety);
        etResume = (EditText) findViewById(R.id.etResume);
        tvLabelsTitle = (TextView) findViewById(R.id.tvLabelsTitle);

        bSubmit = (Button) findViewById(R.id.bSubmit);

        rgLabels= (RadioGroup) findViewById(R.id.rgLabels);

        progress = new ProgressDialog(ctx, R.style.ProgressBarKY);

        // The stored user's earlier answers prefill the fields, so a returning user only has to
        // confirm them.
        User user = AppDatasManager.getUserAppDatas(ctx);

        //UI Radio Buttons generator
        LayoutInflater inflater = LayoutInflater.from(thisActivity);

        //We populate the inputs with the previous user's datas (if they have been entered before)
        if(user.getUserInfos().getJob() != null){
            etJob.setText(user.getUserInfos().getJob());
        }

        if(user.getUserInfos().getJobSociety() != null) {
            etSociety.setText(user.getUserInfos().getJobSociety());
        }

        if(user.getUserInfos().getResume() != null) {
            etResume.setText(user.getUserInfos().getResume());
        }

        bSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        // One radio button is added per label, in list order. submit relies on that order when it
        // maps a child index back to getSphereLabels().get(index). The height is 50dp converted to
        // pixels, while the bottom margin of 5 is raw pixels.
        if(mSphere.getSphereLabels().size() > 0) {

            for (SphereLabel label : mSphere.getSphereLabels()) {

                RadioButton rbTmp = (RadioButton) inflater.inflate(R.layout.radio_labels, null, true);
                rbTmp.setText(label.getLabel());
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) Helper.pxFromDp(ctx, 50.0F));
                params.bottomMargin = 5;

                rgLabels.addView(rbTmp, params);

            }
        }else{
            // With no labels, the title is hidden and no choice is required at submit time.
            tvLabelsTitle.setVisibility(View.GONE);
            sphereHasLabels = false;

        }

    }

    /**
     * Back does not simply close the screen; it runs the same validation and posting as the submit
     * button.
     */
    @Override
    public void onBackPressed() {
        submit();
    }

    private void submit() {

        // getCheckedRadioButtonId gives -1 when nothing is checked, so no child is found and index
        // is -1. For example, if the third button is checked, index is 2 and the id of the third
        // SphereLabel is chosen.
        int index = rgLabels.indexOfChild(findViewById(rgLabels.getCheckedRadioButtonId()));

        if(index != -1) {
            mUserLabelChoiceId = mSphere.getSphereLabels().get(index).getId();
        }
        Boolean formIsValid = true;

        String job = etJob.getText().toString();
        String society = etSociety.getText().toString();
        String resume = etResume.getText().toString();

        // Job and company are required. The summary may be left empty.
        if (job.equals("")) {
            formIsValid = false;
            etJob.setError(ctx.getResources().getString(R.string.can_not_be_null));
        }

        if(society.equals("")){
            formIsValid = false;
            etSociety.setError(ctx.getResources().getString(R.string.can_not_be_null));

        }

        // A missing choice only blocks submission when the sphere has labels. The hint goes on the
        // first button; with an empty group, getChildAt(0) is null and the resulting
        // NullPointerException is swallowed.
        if(index == -1){

            if(mSphere.getSphereLabels().size() > 0 ) {
                formIsValid = false;
            }
            try {
                RadioButton rbTmp = (RadioButton) rgLabels.getChildAt(0);
                rbTmp.setError(ctx.getResources().getString(R.string.make_a_choice));

            } catch (ClassCastException | NullPointerException exception) {
            }

        }
        // The profile task is only started when the device is online; otherwise the dialog is
        // never opened and only a toast is shown.
        if (formIsValid) {
            if (Helper.isOnlineTest(ctx)) {
                Helper.startLoadingDialog(ctx, progress);

                mPostProfileTask = new PostProfileTask(job, society, resume);
                mPostProfileTask.execute((Void) null);
            } else {
                Helper.messageToaster(ctx, ctx.getResources().getString(R.string.no_network));
            }
        }


    }

    /**
     * The sphere is re-serialized under the same "sphere" key that onCreate reads. This carries
     * any UserSphere set by the label call to the swipe screen, and force_reload_home is passed as
     * true.
     */
    private void gotoSwipe(Sphere sphere) {

        Gson gson = new Gson();
        String serialized = gson.toJson(sphere);

        Intent intentSwipe = new Intent(ctx, SwipeCardActivity.class);
        intentSwipe.putExtra("sphere", serialized);
        intentSwipe.putExtra("force_reload_home", true);

        startActivity(intentSwipe);

    }


    /**
     * Second step of the chain; it runs only after the profile was saved and the sphere has
     * labels. doInBackground just issues the call with a callback, and the returned Boolean only
     * records whether issuing it threw.
     */
    public class PostUserSphereLabel extends AsyncTask<Void, Void, Boolean> {

        private final Integer mSphereId;
        private final Integer mUserLabelId;

        PostUserSphereLabel(Integer sphereId, Integer userLabelId) {
            mSphereId = sphereId;
            mUserLabelId = userLabelId;

        }

        @Override
        protected Boolean doInBackground(Void... params) {

            ApiServicesInterface apiService = ApiServiceProvider.getInstance(ctx).getApiService();

            // Post the chosen sphere label
            Boolean b = true;

            try {

                // The failure callback closes the dialog, drops the task reference and toasts,
                // which leaves the user on the form to retry.
                RestCallback<UserSphere> callbackPostUserSphereLabel = new RestCallback<UserSphere>() {

                      @Override
                      public void failure(RestError restError) {

                          if (progress.isShowing()) {
                              Helper.stopLoadingDialog(ctx, progress);
                          }

                          mPostUserSphereLabelTask = null;
                          Helper.messageToaster(ctx, ctx.getResources().getString(R.string.generic_error));
                      }

                      @Override
                      public void success(UserSphere userSphere, Response response) {

                          if (progress.isShowing()) {
                              Helper.stopLoadingDialog(ctx, progress);
                          }

                          // The server's UserSphere is stored on mSphere before navigating, so the
                          // serialized sphere handed to the swipe screen includes it.
                          mSphere.setUserSphere(userSphere);

                          gotoSwipe(mSphere);

                      }
                };

                apiService.postUserSphereLabel(
                        ApiServiceProvider.getAccessTokenUser(ctx),
                        mSphereId,
                        mUserLabelId,
                        callbackPostUserSphereLabel);


            } catch (RetrofitError re) {

                Log.e("App", "Register failed");
                Log.e("App", "/" + re.getMessage());

                b = false;
            } catch (Exception e2) {
                Log.e("App", "" + e2.getMessage());
                b = false;
            }

            return b;
        }

        /**
         * Dropping the reference lets a later submit create a fresh task, since an AsyncTask
         * instance can only be executed once.
         */
        @Override
        protected void onCancelled() {

            mPostUserSphereLabelTask = null;
        }

    }


    /**
     * First step of the chain, started from submit with the validated field values captured at
     * that moment.
     */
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

            // Post the profile
            Boolean b = true;

            try {
                // On failure the chain stops here: the dialog is closed, the task reference
                // cleared and a generic error toasted.
                RestCallback<User> callbackPostProfile = new RestCallback<User>() {
                         @Override
                         public void failure(RestError restError) {
                             if (progress.isShowing()) {
                                 Helper.stopLoadingDialog(ctx, progress);
                             }

                             mPostProfileTask = null;
                             Helper.messageToaster(ctx, ctx.getResources().getString(R.string.generic_error));
                         }

                        @Override
                        public void success(User user, Response response) {

                            // The returned user is saved locally under the "user" key first, so
                            // the prefill in onCreate shows these answers next time, even if the
                            // label step fails.
                            AppDatasManager.setAppDatas(ctx, user, "user");
                            if(sphereHasLabels){

                                // The dialog stays open across this hand-off; the label task's
                                // callbacks are responsible for closing it.
                                mPostUserSphereLabelTask = new PostUserSphereLabel(mSphere.getId(), mUserLabelChoiceId);
                                mPostUserSphereLabelTask.execute((Void) null);

                            }else{
                                if (progress.isShowing()) {
                                    Helper.stopLoadingDialog(ctx, progress);
                                }

                                gotoSwipe(mSphere);
                            }
                        }

                };



                // Only job, society and resume are sent; the other positional profile arguments
                // are passed as null.
                fcService.postProfile(
                        ApiServiceProvider.getAccessTokenUser(ctx),
                        null,
                        null,
                        mJob,       // job
                        mSociety,   // society
                        null,
                        mResume,    // resume
                        null,
                        callbackPostProfile);

            } catch (RetrofitError re) {

                Log.e("App", "Register failed");
                Log.e("App", "/" + re.getMessage());

                b = false;
            } catch (Exception e2) {
                Log.e("App", "" + e2.getMessage());
                b = false;
            }

            return b;
        }

        /**
         * As in the label task, clearing the field lets submit build a new task after a
         * cancellation.
         */
        @Override
        protected void onCancelled() {

            mPostProfileTask = null;
        }

    }
}
