/*
 * Robolectric tests of RegisterActivity signing in with Facebook, the LinkedIn app or LinkedIn on
 * the web. Helpers play the outside side: facebookLogin answers the login request with a token,
 * linkedinApp installs the LinkedIn package so the app flow is used and answers with a token, and
 * linkedinWeb drives the web activity by posting the consent form to the server behind its page
 * and giving the redirect to its WebView client. Tests then check the next screen, the user
 * AppDatasManager stored, the toasts, and whether RegisterActivity finishes.
 */
package com.jaldarix.sphere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.WebView;

import com.jaldarix.API.ApiServiceProvider;
import com.jaldarix.models.v2.UserInfos;
import com.jaldarix.tools.AppDatasManager;
import com.jaldarix.tools.Helper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/** Jobs 8 and 9: sign in from RegisterActivity with Facebook or LinkedIn (app and web). */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Before
    public void setUp() {
        // Runs before each test, so each one starts from the API state resetApi sets up.
        TestSupport.resetApi();
    }

    private static RegisterActivity register(Intent extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RegisterActivity.class);
        // Extras are copied only when given; register(null) starts the screen with none.
        if (extras != null) intent.putExtras(extras);
        return Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
    }

    /** The activity started for a result (also dropped from the plain started list). */
    private static ShadowActivity.IntentForResult startedForResult(Activity activity) {
        // A start for result also appears in the plain started list; draining it there first keeps
        // later nextStarted checks from returning the login intent.
        shadowOf(activity).getNextStartedActivity();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** Taps the Facebook row; the login "activity" answers the request 64206 with the token (null: canceled). */
    private static void facebookLogin(RegisterActivity activity, String token) {
        activity.findViewById(R.id.llFacebookConnect).performClick();
        ShadowActivity.IntentForResult login = startedForResult(activity);
        assertEquals("com.facebook.LOGIN", login.intent.getAction());
        assertEquals(64206, login.requestCode);
        Intent result = new Intent().putExtra("access_token", token);
        // The result intent always carries access_token, even when null; only the result code
        // tells a cancel apart.
        shadowOf(activity).receiveResult(login.intent, token != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, result);
    }

    private static String latestToast() {
        // Toasts follow an async answer, so this waits until one exists and returns the newest.
        TestSupport.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    private static UserInfos storedUser() {
        // Throws when nothing is stored, so the failure tests call getUserAppDatas directly and
        // assert null instead.
        return AppDatasManager.getUserAppDatas(RuntimeEnvironment.getApplication()).getUserInfos();
    }

    @Test
    public void facebookSignInStoresTheUserAndGoesHome() {
        RegisterActivity activity = register(null);
        facebookLogin(activity, "fb-token-alice");
        // Success starts MainActivity, stores the user, makes checkIfAuth true and finishes the
        // register screen.
        Intent next = TestSupport.nextStarted(activity);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("alice-martin", storedUser().getUserUrl());
        assertTrue(Helper.checkIfAuth(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void facebookCancelAndRefusedTokenShowTheirToasts() {
        RegisterActivity activity = register(null);
        facebookLogin(activity, null);
        assertEquals("Cancel", latestToast());
        // Clearing the toast keeps the next wait from returning the earlier "Cancel".
        ShadowToast.reset();
        facebookLogin(activity, "fb-token-unknown");
        assertEquals("Facebook login failed", latestToast());
        // A refused token starts no screen and stores no user data.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(AppDatasManager.getUserAppDatas(activity));
    }

    @Test
    public void returnTargetsFollowTheSphereExtrasAndTheForcedReturn() {
        // A known user (incomplete, not a registration) goes back to the sphere it came from
        Intent sphere = new Intent().putExtra("sphere_id", 3).putExtra("sphere_type", "event_club");
        RegisterActivity activity = register(sphere);
        facebookLogin(activity, "fb-token-dan");
        Intent next = TestSupport.nextStarted(activity);
        // The sphere extras are carried over to SphereDetailsActivity, with
        // come_back_from_register set.
        assertEquals(SphereDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(3, next.getIntExtra("sphere_id", 0));
        assertEquals("event_club", next.getStringExtra("sphere_type"));
        assertTrue(next.getBooleanExtra("come_back_from_register", false));

        // A forced return wins over the sphere, after a sign-in and on back
        Intent forced = new Intent(sphere).putExtra("force_return_to_main_activity", true);
        activity = register(forced);
        facebookLogin(activity, "fb-token-bob");
        assertEquals(MainActivity.class.getName(), TestSupport.nextStarted(activity).getComponent().getClassName());
        activity = register(forced);
        // onBackPressed and the bBack button lead to different checks: the forced intent goes to
        // MainActivity, while the plain one only finishes.
        activity.onBackPressed();
        assertEquals(MainActivity.class.getName(), TestSupport.nextStarted(activity).getComponent().getClassName());

        // Without it, back just closes the screen
        activity = register(sphere);
        activity.findViewById(R.id.bBack).performClick();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** Signs in through the LinkedIn app, which answers with the token. */
    private static RegisterActivity linkedinApp(String token) {
        PackageInfo app = new PackageInfo();
        app.packageName = "com.linkedin.android";
        // With this package installed the tap takes the app flow; without it, as in linkedinWeb,
        // it opens LinkedinConnectWebActivity.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
        RegisterActivity activity = register(null);
        activity.findViewById(R.id.llLinkedinConnect).performClick();
        ShadowActivity.IntentForResult auth = startedForResult(activity);
        assertEquals("com.linkedin.android.auth.AUTHORIZE_APP", auth.intent.getAction());
        assertEquals(3672, auth.requestCode);
        // The app flow is answered under request code 3672 with the token in the "token" extra.
        shadowOf(activity).receiveResult(auth.intent, Activity.RESULT_OK, new Intent().putExtra("token", token));
        return activity;
    }

    @Test
    public void linkedinAppSignInRegistersANewCompleteUser() {
        RegisterActivity activity = linkedinApp("li-token-hugo");

        // New user with job, company and resume from LinkedIn: no profile completion
        Intent next = TestSupport.nextStarted(activity);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        UserInfos hugo = storedUser();
        assertEquals("hugo-blanc", hugo.getUserUrl());
        assertEquals("Data analyst", hugo.getJob());
        assertEquals("Geodata", hugo.getJobSociety());
        assertEquals("Numbers and maps.", hugo.getResume());
    }

    @Test
    public void linkedinAppRegistrationTheServerRefusesShowsItsAnswer() {
        // The app holds a guest token the server has since forgotten
        ApiServiceProvider.setAccessTokenUser(RuntimeEnvironment.getApplication(), ApiServiceProvider
                .getInstance(RuntimeEnvironment.getApplication()).getApiService().getClientCredentials(), true);
        TestSupport.resetApi();
        RegisterActivity activity = linkedinApp("li-token-hugo");
        assertEquals("401 Unauthorized", latestToast());
        // On that refusal the progress dialog is closed, no screen starts and nothing is stored.
        assertFalse(activity.progress.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(AppDatasManager.getUserAppDatas(activity));
    }

    /** Opens the web sign-in from RegisterActivity, plays the browser on the LinkedIn stand-in and returns its result. */
    private static void linkedinWeb(RegisterActivity activity, String form) throws Exception {
        activity.findViewById(R.id.llLinkedinConnect).performClick();
        ShadowActivity.IntentForResult started = startedForResult(activity);
        assertEquals(LinkedinConnectWebActivity.class.getName(), started.intent.getComponent().getClassName());
        // The web activity is built with the same intent RegisterActivity sent, and the last URL
        // its WebView loaded is the authorization page.
        LinkedinConnectWebActivity web = Robolectric.buildActivity(LinkedinConnectWebActivity.class, started.intent).setup().get();
        WebView wv = web.findViewById(R.id.wvLinkedin);
        Uri page = Uri.parse(shadowOf(wv).getLastLoadedUrl());
        assertEquals("code", page.getQueryParameter("response_type"));

        // The page URL without its query is the form endpoint. redirect_uri and state are copied
        // from the page, so "deny=1" is sent as "deny=1&redirect_uri=…&state=…".
        HttpURLConnection c = (HttpURLConnection) new URL(page.toString().split("\\?")[0]).openConnection();
        // Redirects are not followed, so the 302 and its Location header stay readable.
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write((form + "&redirect_uri=" + URLEncoder.encode(page.getQueryParameter("redirect_uri"), "UTF-8")
                    + "&state=" + page.getQueryParameter("state")).getBytes("UTF-8"));
        }
        assertEquals(302, c.getResponseCode());
        // true means the client handled the redirect URL itself; the test then waits for the web
        // activity to finish.
        assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, c.getHeaderField("Location")));
        TestSupport.idleUntil(web::isFinishing);
        // The web activity's result code and intent are passed back to RegisterActivity as though
        // it had returned them itself.
        shadowOf(activity).receiveResult(started.intent, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
    }

    @Test
    public void linkedinWebSignInConnectsWithTheIssuedToken() throws Exception {
        RegisterActivity activity = register(null);
        linkedinWeb(activity, "identity=li-carol&allow=1");
        Intent next = TestSupport.nextStarted(activity);
        // The token issued through the web form signs in the user linked to the chosen identity.
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("carol-petit", storedUser().getUserUrl());
    }

    @Test
    public void linkedinWebDenialAndMissingEmailShowToasts() throws Exception {
        RegisterActivity activity = register(null);
        // A denial and an account without email each end in a toast; no screen starts and
        // RegisterActivity stays open.
        linkedinWeb(activity, "deny=1");
        assertEquals("The user cancelled LinkedIn login", latestToast());
        ShadowToast.reset();
        linkedinWeb(activity, "identity=li-eve&allow=1");
        assertEquals("Your LinkedIn account has no email address", latestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }
}
