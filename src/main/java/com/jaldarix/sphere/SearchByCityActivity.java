/*
 * Lets the user choose where spheres are searched from, either a city picked from a
 * server-provided list or the device location, and stores the chosen coordinates through
 * AppDatasManager before returning to MainActivity. onCreate starts GetTopCitiesTask, whose
 * success callback fills the list and wires every click in initCities. A city tap geocodes the
 * name in the background. A GPS tap connects the GoogleApiClient, whose onConnected leads to
 * initLocationPermission, then loadPermissions, then getLocationPoints, which polls the fused
 * location. One progress dialog is shared by both paths, and the ending branches dismiss it when
 * it is showing.
 */
package com.jaldarix.sphere;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.jaldarix.API.ApiServiceProvider;
import com.jaldarix.API.ApiServicesInterface;
import com.jaldarix.API.RestCallback;
import com.jaldarix.API.RestError;
import com.jaldarix.models.v2.TopCity;
import com.jaldarix.tools.AppDatasManager;
import com.jaldarix.tools.Helper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit.RetrofitError;

public class SearchByCityActivity extends AppCompatActivity
    implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, com.google.android.gms.location.LocationListener
{
    /**
     * Both fields hold this activity itself, so anonymous listeners, callbacks and tasks can reach
     * it without a qualified this.
     */
    private Context ctx = this;
    private Activity thisActivity = this;

    private ImageView ivBack;
    private LinearLayout llUseGps;
    private ListView lvPopularCities;
    private ArrayAdapter<String> citiesAdapter;
    /**
     * Cleared when the fetch fails or the task is cancelled.
     */
    private GetTopCitiesTask mGetTopCitiesTask;
    private ProgressDialog progress;

    GoogleApiClient mGoogleApiClient;
    /**
     * Written by the polling loop on a background thread and read in onPostExecute on the UI
     * thread once that task ends.
     */
    private Location mLastLocation;
    /**
     * The location is polled up to this many times, with a one-second sleep after each empty
     * result. The worst-case wait, in the background, is therefore about 8 seconds.
     */
    private static final int LOCATION_TRY_MAX = 8;

    /**
     * Request code for the app details settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_PERMISSION_SETTING = 1357;
    /**
     * Request code for the system permission prompt, matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_FINE_LOCATION = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_by_city);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ctx.getResources().getColor(R.color.fc_color_topbar));
        }

        ivBack = (ImageView) findViewById(R.id.ivBack);
        llUseGps = (LinearLayout) findViewById(R.id.llUseGps);
        lvPopularCities = (ListView) findViewById(R.id.lvPopularCities);

        progress = new ProgressDialog(ctx, R.style.ProgressBarKY);

        // When offline, the screen shows a toast and closes without building the client, so
        // mGoogleApiClient stays null, which onDestroy allows for.
        if (Helper.isOnline(ctx))
        {
            buildGoogleApiClient();

            mGetTopCitiesTask = new GetTopCitiesTask();
            mGetTopCitiesTask.execute((Void)null);

        } else {
            Helper.messageToaster(ctx, ctx.getResources().getString(R.string.no_network));
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // The client connected on a GPS tap is released with the screen.
        if (mGoogleApiClient != null)
            mGoogleApiClient.disconnect();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            // Back from the app details settings screen: the permission is checked again, since
            // the user may have granted it there.
            case REQUEST_PERMISSION_SETTING:
                if (progress.isShowing())
                    Helper.stopLoadingDialog(ctx, progress);
                if (ContextCompat.checkSelfPermission(thisActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    getLocationPoints();
                else
                    Helper.messageToaster(ctx, ctx.getString(R.string.select_a_city));
                break;
        }
    }

    /**
     * Nothing is done here; a polling loop still running stops on its own because it checks
     * isConnected before each try.
     */
    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        if (progress.isShowing())
            Helper.stopLoadingDialog(ctx, progress);
        Helper.messageToaster(ctx, ctx.getResources().getString(R.string.generic_error));
    }

    /**
     * connect is called only from initLocationSearch, so a connection always continues a GPS tap
     * at the permission step.
     */
    @Override
    public void onConnected(Bundle bundle)
    {
        initLocationPermission();
    }

    /**
     * Writes the same "latitude" and "longitude" keys as getLocationPoints, but leaves
     * "display_sphere_city" unchanged.
     */
    @Override
    public void onLocationChanged(Location location) {
        AppDatasManager.setAppDatas(ctx, location.getLatitude(), "latitude");
        AppDatasManager.setAppDatas(ctx, location.getLongitude(), "longitude");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {

            case REQUEST_FINE_LOCATION:
                // The break inside this branch keeps a grant from falling into the denial branch
                // below.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    getLocationPoints();
                    break;
                }

                // An empty grantResults, which Android delivers when the request is cancelled,
                // matches neither branch.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_DENIED))
                {
                    if (progress.isShowing())
                        Helper.stopLoadingDialog(ctx, progress);
                    Helper.messageToaster(ctx, ctx.getString(R.string.select_a_city));
                }
                break;
        }
    }


    /**
     * Builds the list from the city names only, in server order, so a tap yields just the name
     * string and the coordinates come from geocoding it. The back button, list and GPS row get
     * their listeners only here, after the list has arrived.
     */
    private void initCities(ArrayList<TopCity> cities)
    {
        ArrayList<String> aCities = new ArrayList<String>();

        for (TopCity city : cities)
            aCities.add(city.getCity());

        // ArrayAdapter with a plain layout id needs item_popular_city to be a TextView, into which
        // it writes each name.
        citiesAdapter = new ArrayAdapter<String>(this, R.layout.item_popular_city, aCities);
        lvPopularCities.setAdapter(citiesAdapter);

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        lvPopularCities.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long arg3)
            {
                // The dialog shown here is dismissed by findAndSetCoordinates once the lookup
                // ends, whatever its result.
                Helper.startLoadingDialog(ctx, progress);
                String city = (String) adapter.getItemAtPosition(position);
                findAndSetCoordinates(city);
            }
        });

        llUseGps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                initLocationSearch();
            }
        });
    }

    /**
     * A second GPS tap reuses an open connection and goes straight to the permission check;
     * otherwise connect returns at once and onConnected continues the flow.
     */
    private void initLocationSearch()
    {
        Helper.startLoadingDialog(ctx, progress);

        if (mGoogleApiClient.isConnected())
        {
            initLocationPermission();
        } else {
            mGoogleApiClient.connect();
        }
    }

    /**
     * Geocodes the tapped name and keeps at most one match. The lookup may go to the network, so
     * it runs in the background and its result is used on the UI thread. If the lookup throws or
     * finds nothing, the user sees "city not found".
     */
    private void findAndSetCoordinates(final String city)
    {
        new AsyncTask<Void, Void, List<Address>>() {
            @Override
            protected List<Address> doInBackground(Void... params) {
                Geocoder geocoder = new Geocoder(ctx);
                List<Address> addresses = new ArrayList<Address>();

                try {
                    // At most one result is asked for; an IOException leaves the empty list
                    // created above, which then leads to "city not found".
                    addresses = geocoder.getFromLocationName(city, 1);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return addresses;
            }

            @Override
            protected void onPostExecute(List<Address> addresses) {
                if (progress.isShowing())
                    Helper.stopLoadingDialog(ctx, progress);

                // The geocoder answers null as well as an empty list when nothing matches.
                if(addresses != null && addresses.size() > 0) {
                    double latitude= addresses.get(0).getLatitude();
                    double longitude= addresses.get(0).getLongitude();

                    // The city choice uses the *_city keys, separate from the "latitude" and
                    // "longitude" keys written by the GPS path.
                    AppDatasManager.setAppDatas(ctx, city, "display_sphere_city");
                    AppDatasManager.setAppDatas(ctx, latitude, "latitude_city");
                    AppDatasManager.setAppDatas(ctx, longitude, "longitude_city");

                    backAndReloadHomeSpheres();

                }
                else
                {
                    Helper.messageToaster(ctx, ctx.getResources().getString(R.string.city_not_found));
                }
            }
        }.execute();
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP brings an existing MainActivity to the front and removes the
     * activities above it; this screen also finishes itself.
     */
    private void backAndReloadHomeSpheres()
    {
        Intent intentHome = new Intent(this, MainActivity.class);
        intentHome.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intentHome);
        finish();
    }

    /**
     * The client is only built here; it connects on the first GPS tap, and its callbacks come to
     * this activity.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(ctx)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    /**
     * Runs from onConnected or from a GPS tap on a connected client. When Helper.checkGPS answers
     * false, the dialog is dismissed and the user is told instead of being asked for the
     * permission.
     */
    public void initLocationPermission()
    {
        if (Helper.checkGPS(ctx))
        {
            loadPermissions(Manifest.permission.ACCESS_FINE_LOCATION, REQUEST_FINE_LOCATION);
        }
        else
        {
            if (progress.isShowing())
                Helper.stopLoadingDialog(ctx, progress);

            Helper.messageToaster(ctx, ctx.getString(R.string.gps_disabled));

        }
    }

    /**
     * Three outcomes: already granted goes straight to getLocationPoints; not granted with no
     * rationale to show opens the system prompt, answered in onRequestPermissionsResult; not
     * granted with a rationale to show, as after an earlier refusal, opens the app settings
     * screen, answered in onActivityResult.
     */
    private void loadPermissions(String perm,int requestCode)
    {
        if (ContextCompat.checkSelfPermission(thisActivity, perm) != PackageManager.PERMISSION_GRANTED)
        {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(thisActivity, perm))
            {
                ActivityCompat.requestPermissions(thisActivity, new String[]{perm}, requestCode);
            }
            else
            {
                gotoIntentAppRightsSettings();
            }
        }
        else
        {
            getLocationPoints();
        }
    }

    /**
     * The polling sleeps between tries, so it runs in the background and its result is used on
     * the UI thread. The background answers false when the location permission was refused.
     */
    private void getLocationPoints() {

        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    // Poll the last known location, waiting a second between tries
                    int iTry = 0;
                    // The loop also exits once a location is found, or once the client was
                    // disconnected with the screen. If all tries return null, mLastLocation stays
                    // null.
                    while (iTry < LOCATION_TRY_MAX && mGoogleApiClient.isConnected())
                    {
                        mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                        if (mLastLocation != null)
                            break;
                        iTry++;
                        Thread.sleep(1000);
                    }
                }
                catch (SecurityException se)
                {
                    // getLastLocation throws SecurityException when the permission is missing;
                    // onPostExecute then goes back through loadPermissions.
                    return false;
                }
                catch (InterruptedException e) {}
                return true;
            }

            @Override
            protected void onPostExecute(Boolean permitted) {
                // A refusal seen during polling restarts the permission step rather than showing
                // an error.
                if (!permitted) {
                    loadPermissions(Manifest.permission.ACCESS_FINE_LOCATION, REQUEST_FINE_LOCATION);
                    return;
                }
                try {
                    // Without a location, the next line throws the NullPointerException handled
                    // below.
                    AppDatasManager.setAppDatas(ctx, mLastLocation.getLatitude(), "latitude");
                    AppDatasManager.setAppDatas(ctx, mLastLocation.getLongitude(), "longitude");

                    // "GPS" is stored in place of a city name to mark the device location as the
                    // source.
                    AppDatasManager.setAppDatas(ctx, "GPS", "display_sphere_city");

                    if (progress.isShowing())
                        Helper.stopLoadingDialog(ctx, progress);

                    backAndReloadHomeSpheres();

                }
                catch (NullPointerException npe)
                {
                    if (progress.isShowing())
                        Helper.stopLoadingDialog(ctx, progress);

                    Helper.messageToaster(ctx, ctx.getString(R.string.location_unavailable));
                }
            }
        }.execute();

    }

    /**
     * Opens this app's page in the system settings, built from a package: URI of this package
     * name, and shows a toast at the same moment asking the user to allow location access there.
     */
    private void gotoIntentAppRightsSettings()
    {
        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", thisActivity.getPackageName(), null);
        i.setData(uri);

        thisActivity.startActivityForResult(i, REQUEST_PERMISSION_SETTING);

        Helper.messageToaster(ctx, ctx.getResources().getString(R.string.allowing_access_location));
    }


    /**
     * doInBackground only hands the request to the API service together with a callback and
     * answers true once that succeeds; the city list itself is delivered to success or failure.
     * Retrofit or other exceptions raised while issuing the call are logged and answered as false.
     */
    public class GetTopCitiesTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {

            ApiServicesInterface apiService = ApiServiceProvider.getInstance(ctx).getApiService();

            try {

                RestCallback<ArrayList<TopCity>> callbackTopCities = new RestCallback<ArrayList<TopCity>>() {
                    @Override public void failure(RestError restError) {
                        String error = restError.getMessage();
                        // Since initCities never runs after a failure, the back button gets its
                        // listener here instead.
                        mGetTopCitiesTask = null;
                        Helper.messageToaster(ctx, error);

                        ivBack.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                finish();
                            }
                        });
                    }
                    @Override public void success(ArrayList<TopCity> cities, retrofit.client.Response response) {
                        initCities(cities);
                    }
                };

                // The call carries the user access token kept by ApiServiceProvider.
                apiService.getTopCities(ApiServiceProvider.getAccessTokenUser(ctx), callbackTopCities);

            } catch (RetrofitError re) {

                Log.e("App", "RegisterManager failed");
                Log.e("App", "/" + re.getMessage());
                return false;

            } catch(Exception e) {

                Log.e("App", "" + e.getMessage());
                return false;
            }
            return true;
        }

        /**
         * Clears the field so that a cancelled task is no longer referenced from the activity.
         */
        @Override
        protected void onCancelled() {
            mGetTopCitiesTask = null;
        }
    }

}
