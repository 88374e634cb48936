/*
 * Robolectric tests of the city filter and of session tokens. A shadow Geocoder registered through
 * @Config answers only for "Lyon" and records whether it ran on the main thread. The city tests
 * choose a popular city or GPS in SearchByCityActivity, then check the stored latitude and display
 * sphere and open a new MainActivity to read its bar and list. The token test edits the
 * "ApiSpherePref" shared preferences directly to force a refresh and a failed refresh.
 */
package com.jaldarix.sphere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListView;

import com.jaldarix.API.ApiServiceProvider;
import com.jaldarix.tools.AppDatasManager;
import com.jaldarix.tools.Helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 17 (city or GPS) and 20 (session token). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CityAndSessionTest.LyonGeocoder.class)
public class CityAndSessionTest {

    /** The host's geocoder: knows Lyon only. */
    @Implements(Geocoder.class)
    public static class LyonGeocoder {
        /**
         * Each geocoding call sets this flag, and the city test reads it afterwards.
         */
        static boolean onMainThread;

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            onMainThread = Looper.myLooper() == Looper.getMainLooper();
            List<Address> res = new ArrayList<>();
            // Any other name gets an empty list, and the max argument is ignored.
            if (name.equals("Lyon")) {
                Address a = new Address(Locale.FRANCE);
                a.setLatitude(45.76);
                a.setLongitude(4.83);
                res.add(a);
            }
            return res;
        }
    }

    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * The shadow of this manager turns providers on and off and supplies the last known location.
     */
    private final LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);

    @Before
    public void setUp() {
        TestSupport.resetApi();
        ApiServiceProvider.getInstance(ctx);
    }

    @Test
    public void cityBarChoosesACityThenGpsAndTheListFollows() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SpheresTest.spheresList(main);
        // Before any choice the bar reads "All" and no latitude is stored.
        assertEquals("All", TestSupport.text(main, R.id.tvCityFilterText));
        assertNull(AppDatasManager.getGlobalLatitude(ctx));
        main.findViewById(R.id.llSearchCity).performClick();
        Intent intent = TestSupport.started(main, SearchByCityActivity.class);

        SearchByCityActivity search = openSearch(intent);
        ListView cities = search.findViewById(R.id.lvPopularCities);
        assertEquals(Arrays.asList("Paris", "Lyon"), Arrays.asList(cities.getAdapter().getItem(0), cities.getAdapter().getItem(1)));
        // Position 1 is "Lyon", the only name the shadow geocoder resolves.
        cities.performItemClick(null, 1, 1);
        TestSupport.idleUntil(() -> AppDatasManager.getDisplaySphere(ctx).equals("Lyon"));
        assertHomeNear(search, "Lyon", 45.76, "Startup Night Lyon");
        // The flag is false only if geocoding ran off the main looper's thread.
        assertFalse("geocoded off the UI thread", LyonGeocoder.onMainThread);

        // GPS: the last location, through the Play services stand-in
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.85);
        here.setLongitude(2.35);
        // The GPS provider is on, a last known location exists and fine location is granted, so
        // the GPS button can read the position without asking.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        search = openSearch(intent);
        search.findViewById(R.id.llUseGps).performClick();
        TestSupport.idleUntil(() -> AppDatasManager.getDisplaySphere(ctx).equals("GPS"));
        // The bar reads "Near me" while the stored display sphere is "GPS".
        assertHomeNear(search, "Near me", 48.85, "Tech Meetup Paris");
    }

    @Test
    public void gpsOffRefusedOrWithoutLocationSaysSo() {
        SearchByCityActivity search = openSearch(new Intent(ctx, SearchByCityActivity.class));
        // With both providers off, the GPS button shows gps_disabled.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        search.findViewById(R.id.llUseGps).performClick();
        TestSupport.idleUntil(() -> search.getString(R.string.gps_disabled).equals(ShadowToast.getTextOfLatestToast()));

        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        search.findViewById(R.id.llUseGps).performClick();
        // The permission request uses code 0, and a denial answers with select_a_city.
        assertEquals(0, shadowOf(search).getLastRequestedPermission().requestCode);
        search.onRequestPermissionsResult(0, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(search.getString(R.string.select_a_city), ShadowToast.getTextOfLatestToast());

        // Granted, but no location comes (the app polls it for a while, without blocking the screen)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The click has to return within 4000 ms even though no location will come.
        long start = System.currentTimeMillis();
        search.findViewById(R.id.llUseGps).performClick();
        assertTrue("screen not blocked", System.currentTimeMillis() - start < 4000);
        TestSupport.idleUntil(() -> search.getString(R.string.location_unavailable).equals(ShadowToast.getTextOfLatestToast()));
        // When no location arrives, the display sphere stays "ALL".
        assertEquals("ALL", AppDatasManager.getDisplaySphere(ctx));
    }

    @Test
    public void tokenFetchedWhenNoneKeptUntilExpiryRefreshedAfterAndAFailedRefreshSignsOut() {
        // Mode 0 is MODE_PRIVATE; this reads the same preferences the provider keeps its tokens
        // in.
        SharedPreferences pref = ctx.getSharedPreferences("ApiSpherePref", 0);
        // With no user signed in, a client-credential token is fetched, and a second call returns
        // the same one.
        String guest = ApiServiceProvider.getAccessTokenUser(ctx);
        assertNotNull(guest);
        assertEquals(ApiServiceProvider.TOKEN_TYPE_CLIENT_CREDENTIAL, ApiServiceProvider.getAccessTokenType(ctx));
        assertEquals(guest, ApiServiceProvider.getAccessTokenUser(ctx));

        TestSupport.signIn(ctx, "fb-token-alice");
        String token = pref.getString("access_token", null);
        String refresh = pref.getString("refresh_token", null);
        assertEquals(token, ApiServiceProvider.getAccessTokenUser(ctx));

        // Within the 10 s margin before expiry: refreshed, still the user's
        pref.edit().putInt("expire_time", (int) (System.currentTimeMillis() / 1000) + 5).commit();
        String renewed = ApiServiceProvider.getAccessTokenUser(ctx);
        assertNotEquals(token, renewed);
        assertEquals(renewed, pref.getString("access_token", null));
        assertTrue(Helper.checkIfAuth(ctx));
        assertEquals(renewed, ApiServiceProvider.getAccessTokenUser(ctx));

        // A refresh token the backend refuses (already used) signs the user out
        pref.edit().putString("refresh_token", refresh).putInt("expire_time", 0).commit();
        assertNull(ApiServiceProvider.getAccessTokenUser(ctx));
        assertNull(pref.getString("access_token", null));
        assertNull(AppDatasManager.getUserAppDatas(ctx));
        Intent home = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // The refused refresh token must not appear in any log message.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse("no token in the device log", item.msg.contains(refresh));
        }
    }

    private SearchByCityActivity openSearch(Intent intent) {
        SearchByCityActivity search = Robolectric.buildActivity(SearchByCityActivity.class, intent).setup().get();
        ListView cities = search.findViewById(R.id.lvPopularCities);
        // A set adapter means the popular cities are loaded.
        TestSupport.idleUntil(() -> cities.getAdapter() != null);
        return search;
    }

    /** The search screen went home; a new home shows the choice in its bar and lists the spheres near it. */
    private void assertHomeNear(SearchByCityActivity search, String bar, double latitude, String event) {
        // Choosing a city or GPS starts MainActivity and finishes the search screen.
        Intent home = TestSupport.started(search, MainActivity.class);
        assertTrue(search.isFinishing());
        assertEquals(latitude, AppDatasManager.getGlobalLatitude(ctx), 1e-9);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, home).setup().get();
        ListView lv = SpheresTest.spheresList(main);
        assertEquals(bar, TestSupport.text(main, R.id.tvCityFilterText));
        // The second row is the one expected event, and the list has two rows in all.
        assertEquals(Arrays.asList(event), SpheresTest.rows(lv).subList(1, 2));
        assertEquals(2, lv.getAdapter().getCount());
    }
}
