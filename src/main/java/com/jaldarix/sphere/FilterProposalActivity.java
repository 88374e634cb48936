/*
 * Lets the user choose which genders of proposals they want and, optionally, set their own gender.
 * On apply, both proposal switches are saved locally. The own-gender switch is posted to the API
 * only if it was tapped or the caller passed force_gender_api. The screen then opens sphere
 * details when a sphere_id arrived, or otherwise returns RESULT_OK to its caller.
 */
package com.jaldarix.sphere;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.jaldarix.API.ApiServiceProvider;
import com.jaldarix.API.ApiServicesInterface;
import com.jaldarix.API.RestCallback;
import com.jaldarix.API.RestError;
import com.jaldarix.models.v2.User;
import com.jaldarix.models.v2.UserInfos;
import com.jaldarix.tools.AppDatasManager;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class FilterProposalActivity extends AppCompatActivity {
    Context ctx = this;
    private SwitchCompat swProposalMen;
    private SwitchCompat swProposalWomen;
    private String myGender;

    private Button bApply;
    private ImageView ivBack;

    /**
     * Checked means women, unchecked means men.
     */
    private SwitchCompat swSex;
    /**
     * True when the gender must be posted: forced by the caller or the gender switch was tapped.
     */
    private Boolean checkedSex;
    private Boolean forceApiGender;

    private static final String SPHERE_TYPE_EVENT_CLUB = "event_club";

    private Integer sphereId;

    private PostGender mPostGender;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter_proposal);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ctx.getResources().getColor(R.color.fc_color_topbar));
        }

        Bundle b = getIntent().getExtras();
        try {
            // getInt returns 0 for a missing key, so sphereId is null only when the intent has no
            // extras at all.
            sphereId = b.getInt("sphere_id");
            forceApiGender = b.getBoolean("force_gender_api");
        } catch (NullPointerException e) {
            sphereId = null;
            forceApiGender = false;
        }

        swSex = (SwitchCompat) findViewById(R.id.swSex);
        swProposalMen = (SwitchCompat) findViewById(R.id.swProposalMen);
        swProposalWomen = (SwitchCompat) findViewById(R.id.swProposalWomen);
        bApply = (Button) findViewById(R.id.bApply);
        ivBack = (ImageView) findViewById(R.id.ivBack);

        // A user with no stored gender is treated as men, so the gender switch starts unchecked.
        myGender = AppDatasManager.getUserAppDatas(ctx).getUserInfos().getGender();
        if ( myGender == null ) {
            myGender = UserInfos.GENDER_MEN;
        }

        if ( myGender.equals(UserInfos.GENDER_WOMEN)) {
            swSex.setChecked(true);
        }

        // A NullPointerException while reading the stored choice leaves the switch unchecked.
        try {
            if (AppDatasManager.getProposalMen(ctx)) {
                swProposalMen.setChecked(true);
            }
        } catch (NullPointerException e) {

        }

        try {
            if (AppDatasManager.getProposalWomen(ctx)) {
                swProposalWomen.setChecked(true);
            }
        } catch (NullPointerException e) {

        }

        if ( forceApiGender ) {
            checkedSex = true;
        } else {
            checkedSex = false;
        }


        // A click listener fires only on user taps, not on the setChecked call above, so the
        // initial state does not count as a change. Tapping twice back to the start still counts.
        swSex.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                checkedSex = true;
            }

        });

        bApply.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                applyAction();
            }
        });

        ivBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
              finish();
            }
        });


    }

    /**
     * The gender request runs in the background and is not awaited, so navigation happens right
     * away, before the server answers.
     */
    private void applyAction() {
        AppDatasManager.setAppDatas(ctx, swProposalMen.isChecked(), "proposal_men");
        AppDatasManager.setAppDatas(ctx, swProposalWomen.isChecked(), "proposal_women");
        if ( checkedSex ) {
            if ( swSex.isChecked() ) {
                mPostGender = new PostGender(UserInfos.GENDER_WOMEN);
            } else {
                mPostGender = new PostGender(UserInfos.GENDER_MEN);
            }
            mPostGender.execute((Void) null);
        }
        // go to the next ...
        if ( sphereId != null ) {
            gotoSphereDetailsActivity();
        } else {
            sendResult();
        }

    }

    /**
     * Hands sphere_id on with the fixed event_club type and force_gender_dont_check set to true.
     */
    private void gotoSphereDetailsActivity() {
        Intent intent = new Intent(ctx, SphereDetailsActivity.class);
        intent.putExtra("sphere_id", sphereId);
        intent.putExtra("sphere_type", SPHERE_TYPE_EVENT_CLUB);
        intent.putExtra("force_gender_dont_check", true);
        startActivity(intent);
        finish();
    }

    /**
     * Returns RESULT_OK to the activity that started this one for a result.
     */
    private void sendResult() {
        Intent intentResult = new Intent(ctx, SwipeCardActivity.class);
        setResult(RESULT_OK, intentResult);
        finish();
    }

    /**
     * Posts the chosen gender through a Retrofit callback. On success the returned user is stored
     * locally under "user", and on failure the task reference is cleared.
     */
    public class PostGender extends AsyncTask<Void, Void, Boolean> {

        private final String mGender;

        PostGender(String gender) {
            mGender = gender;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            ApiServicesInterface fcService = ApiServiceProvider.getInstance(ctx).getApiService();

            try {
                RestCallback<User> callbackPostGender = new RestCallback<User>() {
                    @Override
                    public void failure(RestError restError) {
                        mPostGender = null;
                    }

                    @Override
                    public void success(User user, Response response) {
                        // Store the updated user locally
                        AppDatasManager.setAppDatas(ctx, user, "user");
                    }
                };

                fcService.postGender(ApiServiceProvider.getAccessTokenUser(ctx), mGender, callbackPostGender);

                return true;
            } catch (RetrofitError re) {
                Log.e("App", "Register failed");
                Log.e("App", "/" + re.getMessage());
                return false;
            } catch (Exception e) {
                Log.e("App", "" + e.getMessage());
                return false;
            }

        }

        @Override
        protected void onCancelled() {
            mPostGender = null;
        }
    }
}
