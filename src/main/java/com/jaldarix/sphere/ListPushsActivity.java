/*
 * Reads the sphere id and the push origin from the intent, then loads that sphere through
 * GetSphereTask at start and on each pull to refresh. The task only issues an asynchronous API
 * call with a RestCallback. On success the callback hands the sphere to initPushs, which creates
 * or refreshes the list adapter; on failure it stops the spinner and shows the error message. The
 * back arrow and the back key both go through manageReturn, which decides whether the home screen
 * must be restarted.
 */
package com.jaldarix.sphere;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.jaldarix.API.ApiServiceProvider;
import com.jaldarix.API.ApiServicesInterface;
import com.jaldarix.API.RestCallback;
import com.jaldarix.API.RestError;
import com.jaldarix.models.v2.Sphere;
import com.jaldarix.models.v2.SpherePush;
import com.jaldarix.sphere.adapters.ListPushsAdapter;
import com.jaldarix.tools.AppDatasManager;
import com.jaldarix.tools.Helper;

import java.util.ArrayList;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Lists the announcements (pushs) of one sphere, taken from the sphere itself. Opened from the
 * sphere details, a notification or a push; from a push there is no MainActivity below it.
 */
public class ListPushsActivity extends AppCompatActivity {

    /**
     * The activity itself, kept as a Context for the inner classes and callbacks.
     */
    private Context ctx = this;
    private ImageView ivBack;
    private ListView lvPushs;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ListPushsAdapter adapterPushs;
    private GetSphereTask mGetSphereTask;

    private Integer sphereId = null;
    /**
     * Stays false when the intent has no extras, so back simply closes the screen.
     */
    private Boolean comeFromPush = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_pushs);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ctx.getResources().getColor(R.color.fc_color_topbar));
        }

        Bundle b = getIntent().getExtras();
        if (b != null) {
            // getInt gives 0 when the extra is absent, so a bundle without sphere_id asks for
            // sphere 0.
            sphereId = b.getInt("sphere_id");
            comeFromPush = b.getBoolean("come_from_push");
        }

        ivBack = (ImageView) findViewById(R.id.ivBack);
        lvPushs = (ListView) findViewById(R.id.lvPushs);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_lv);

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                manageReturn();
            }
        });

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Each pull starts a new task; the spinner is stopped either by initPushs or by
                // the failure callback.
                launchGetSphereTask();
            }
        });

        launchGetSphereTask();
    }

    @Override
    public void onBackPressed() {
        manageReturn();
    }

    private void manageReturn() {
        // Opened from a push: the home is restarted, as nothing is below this screen.
        if (comeFromPush) {
            Intent intentMain = new Intent(ctx, MainActivity.class);
            // NEW_TASK allows the start from this push-opened task, and CLEAR_TOP removes any
            // screens above an existing MainActivity.
            intentMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intentMain);
        }
        // finish runs in both cases; after a push it comes after startActivity, so the home screen
        // has already been requested.
        finish();
    }

    private void launchGetSphereTask() {
        // The stored global position is read again on every launch, so a refresh sends whatever
        // position is stored at that moment.
        mGetSphereTask = new GetSphereTask(
                sphereId,
                AppDatasManager.getGlobalLatitude(ctx),
                AppDatasManager.getGlobalLongitude(ctx)
        );
        mGetSphereTask.execute((Void) null);
    }

    /**
     * A sphere without pushs shows an empty list. The first load creates the adapter, a pull to
     * refresh hands it the new list.
     */
    private void initPushs(Sphere sphere) {
        // Stopped on every successful load, whether it is the first load or a pull to refresh.
        swipeRefreshLayout.setRefreshing(false);
        ArrayList<SpherePush> pushs = new ArrayList<>();
        if (sphere.getSpherePushs() != null)
            pushs.addAll(sphere.getSpherePushs());

        if (adapterPushs == null) {
            // The cover is passed only when the adapter is created; refresh takes just the list,
            // so the first cover stays.
            adapterPushs = new ListPushsAdapter(ctx, pushs, sphere.getCover());
            lvPushs.setAdapter(adapterPushs);
        } else {
            adapterPushs.refresh(pushs);
        }
    }

    /**
     * Loads the sphere as the user, or anonymously for a guest, and lists its pushs.
     */
    public class GetSphereTask extends AsyncTask<Void, Void, Boolean> {
        private final Integer mSphereId;
        private final Double mLatitude;
        private final Double mLongitude;

        GetSphereTask(Integer sphereId, Double latitude, Double longitude) {
            mSphereId = sphereId;
            mLatitude = latitude;
            mLongitude = longitude;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            ApiServicesInterface fcService = ApiServiceProvider.getInstance(ctx).getApiService();

            try {
                RestCallback<Sphere> callbackSphere = new RestCallback<Sphere>() {
                    @Override
                    public void failure(RestError restError) {
                        swipeRefreshLayout.setRefreshing(false);
                        // Cleared in the callback rather than when doInBackground returns, because
                        // the answer arrives after the task has ended.
                        mGetSphereTask = null;
                        Helper.messageToaster(ctx, restError.getMessage());
                    }

                    @Override
                    public void success(Sphere sphere, Response response) {
                        mGetSphereTask = null;
                        initPushs(sphere);
                    }
                };

                // A signed-in user gets the member endpoint and a guest the anonymous one, both
                // with the same token getter, sphere id and position.
                if (Helper.checkIfAuth(ctx))
                    fcService.getSphere(ApiServiceProvider.getAccessTokenUser(ctx), mSphereId, mLatitude, mLongitude, callbackSphere);
                else
                    fcService.getSphereByAnonymous(ApiServiceProvider.getAccessTokenUser(ctx), mSphereId, mLatitude, mLongitude, callbackSphere);

            } catch (RetrofitError err) {
                // The call is asynchronous, so its network failures reach the callback; these
                // catches only see errors raised while issuing it. No onPostExecute is defined, so
                // the returned value is not used.
                return false;
            } catch (Exception err) {
                return false;
            }

            return true;
        }

        @Override
        protected void onCancelled() {
            // Clearing the field on cancel matches the callback paths, so the next refresh starts
            // from an empty field.
            mGetSphereTask = null;
        }
    }

}
