/*
 * Drives sphere entry through real activities under Robolectric. Each screen's started Intent is
 * built into the next activity, so data passes along the same extras the app uses, with the sphere
 * as Gson JSON in the "sphere" extra that the assertions parse back. The entry and profile rules
 * in Helper are also called directly on spheres and users parsed from JSON literals. setUp resets
 * the API through TestSupport. tearDown closes the process-wide XMPP client, so each test signs in
 * as its own user.
 */
package com.jaldarix.sphere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.jaldarix.models.v2.ResultAlgoSphere;
import com.jaldarix.models.v2.Sphere;
import com.jaldarix.models.v2.User;
import com.jaldarix.tools.AppDatasManager;
import com.jaldarix.tools.Helper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 5 (enter a sphere) and 7 (gender before a club sphere). */
@RunWith(RobolectricTestRunner.class)
public class EnterSphereTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Gson's fromJson(String) reads leniently, which is why the literals below can use unquoted
     * keys and single quotes.
     */
    private final Gson gson = new Gson();

    @Before
    public void setUp() {
        TestSupport.resetApi();
    }

    @After
    public void tearDown() {
        NotificationsContactsTest.resetXmpp();
    }

    @Test
    public void incompleteProfileGoesThroughTheFormToTheSwipe() {
        // This fixture user has no job or company yet: both fields come up empty in the form and
        // are flagged on the first submit.
        TestSupport.signIn(app, "fb-token-dan");
        // setup() takes the activity through create, start and resume before any view is read.
        Activity details = Robolectric.buildActivity(SphereDetailsActivity.class, details(1, "event_pro")).setup().get();
        View members = details.findViewById(R.id.flMembers);
        // The members button gets its listener only once the details have loaded, so clicking
        // earlier would start nothing.
        TestSupport.idleUntil(members::hasOnClickListeners);
        members.performClick();
        Intent form = TestSupport.nextStarted(details);
        assertEquals(SphereEnterActivity.class.getName(), form.getComponent().getClassName());

        // The form is built from the exact Intent the details screen started, so it receives the
        // sphere extras unchanged.
        Activity enter = Robolectric.buildActivity(SphereEnterActivity.class, form).setup().get();
        RadioGroup labels = enter.findViewById(R.id.rgLabels);
        // Three label choices are expected for this sphere, each a radio button whose error is set
        // when none is checked.
        assertEquals(3, labels.getChildCount());
        EditText job = enter.findViewById(R.id.etJob);
        EditText society = enter.findViewById(R.id.etSociety);
        // An empty submit flags both text fields at once, not just the first missing one.
        enter.findViewById(R.id.bSubmit).performClick();
        assertNotNull(job.getError());
        assertNotNull(society.getError());
        job.setText("Mobile developer");
        society.setText("Leroy SA");
        enter.onBackPressed(); // back submits too: still no label
        // With job and company filled, the label is the only thing missing: its error goes on the
        // first radio button and no screen opens.
        assertNotNull(((TextView) labels.getChildAt(0)).getError());
        assertNull(shadowOf(enter).getNextStartedActivity());

        labels.check(labels.getChildAt(0).getId()); // Developer
        enter.findViewById(R.id.bSubmit).performClick();
        Intent swipe = TestSupport.nextStarted(enter);
        assertEquals(SwipeCardActivity.class.getName(), swipe.getComponent().getClassName());
        // The swipe screen gets the sphere back with the membership now carrying label 11, the
        // label of the first radio button.
        Sphere sphere = gson.fromJson(swipe.getStringExtra("sphere"), Sphere.class);
        assertEquals(Integer.valueOf(11), sphere.getUserSphere().getSphereLabel().getId());
        assertEquals(3, sphere.getMembers().size());
        // The company also reached the server: the user resource read with the current token
        // contains the new job_society.
        assertTrue(TestSupport.get("/api/v1/user?access_token=" + TestSupport.token()).toString().contains("\"job_society\":\"Leroy SA\""));
        assertEquals("Leroy SA", AppDatasManager.getUserAppDatas(app).getUserInfos().getJobSociety()); // stored on the device too
    }

    @Test
    public void listRowEntersAFreeSphereAndAsksThePasswordOfAProtectedOne() throws Exception {
        // A signed-in MainActivity connects to XMPP, so the server must be running first.
        TestSupport.startXmpp();
        TestSupport.signIn(app, "fb-token-alice");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Row lookup goes through the adapter, so this waits until the list has loaded the
        // protected sphere.
        TestSupport.idleUntil(() -> row(main, "Startup Night Lyon") != null);

        // Free sphere, complete profile with a label there: straight to the swipe screen
        row(main, "Tech Meetup Paris").findViewById(R.id.llSeeMembers).performClick();
        Intent swipe = TestSupport.nextStarted(main);
        assertEquals(SwipeCardActivity.class.getName(), swipe.getComponent().getClassName());
        // A free sphere with the profile already complete passes both checks and opens the swipe
        // screen with its three members.
        assertEquals(3, gson.fromJson(swipe.getStringExtra("sphere"), Sphere.class).getMembers().size());

        // Protected sphere: empty, wrong, then right password
        View llMembers = row(main, "Startup Night Lyon").findViewById(R.id.llSeeMembers);
        // An empty password gets the fill-in toast straight away.
        sendPassword(llMembers, "");
        assertEquals(app.getString(R.string.please_fill_password), ShadowToast.getTextOfLatestToast());
        sendPassword(llMembers, "guess");
        // A wrong password comes back as an error toast only after the request returns, hence the
        // wait; nothing is started.
        TestSupport.idleUntil(() -> app.getString(R.string.error_invalid_password).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(main).getNextStartedActivity());
        // The right password opens the sphere, but the user has no membership there yet
        // (getUserSphere is null), so the label form comes first.
        sendPassword(llMembers, "night2024");
        Intent form = TestSupport.nextStarted(main); // alice has no label in this sphere yet
        assertEquals(SphereEnterActivity.class.getName(), form.getComponent().getClassName());
        Sphere sphere = gson.fromJson(form.getStringExtra("sphere"), Sphere.class);
        assertEquals(2, sphere.getMembers().size());
        assertNull(sphere.getUserSphere());
    }

    @Test
    public void accessAndProfileRules() {
        // canEnterInThisSphere: access or membership open it, a free public sphere too
        assertTrue(enter("{is_private:true,need_password:true,has_access:true}").getCanEnter());
        // Membership opens a private, password-protected sphere just as has_access does.
        assertTrue(enter("{is_private:true,need_password:true,is_member:true}").getCanEnter());
        assertTrue(enter("{is_private:false,need_password:false}").getCanEnter());
        // Public but password-protected, with neither access nor membership: entry is refused and
        // the action asks for the password.
        ResultAlgoSphere password = enter("{is_private:false,need_password:true}");
        assertFalse(password.getCanEnter());
        assertEquals(Helper.ACTION_ASK_PASSWORD, password.getAction());
        // Private without a password and without access or membership: forbidden, not a password
        // prompt.
        ResultAlgoSphere closed = enter("{is_private:true,need_password:false}");
        assertFalse(closed.getCanEnter());
        assertEquals(Helper.ACTION_FORBIDDEN, closed.getAction());

        // checkEnterInSphereInfos: job and company, then a label when the sphere has labels
        User complete = gson.fromJson("{user_infos:{job:'Dev',job_society:'Acme'}}", User.class);
        // One label (id 11) makes the sphere one where the user must hold a label.
        String labels = "sphere_labels:[{id:11,label:'Developer'}]";
        // With no labels, job and company are enough.
        assertTrue(Helper.checkEnterInSphereInfos(complete, sphere("{sphere_labels:[]}")));
        assertTrue(Helper.checkEnterInSphereInfos(complete, sphere("{" + labels + ",user_sphere:{id:1,sphere_label:{id:11}}}")));
        // Labels exist but there is no membership at all; the next case has a membership with no
        // label; both fail.
        assertFalse(Helper.checkEnterInSphereInfos(complete, sphere("{" + labels + "}")));
        assertFalse(Helper.checkEnterInSphereInfos(complete, sphere("{" + labels + ",user_sphere:{id:1}}")));
        // An empty company counts as missing, as does an absent job below, even for a sphere
        // without labels.
        assertFalse(Helper.checkEnterInSphereInfos(gson.fromJson("{user_infos:{job:'Dev',job_society:''}}", User.class), sphere("{}")));
        assertFalse(Helper.checkEnterInSphereInfos(gson.fromJson("{user_infos:{job_society:'Acme'}}", User.class), sphere("{}")));
    }

    @Test
    public void clubSphereAsksAnUnknownGenderFirst() {
        TestSupport.signIn(app, "fb-token-nina"); // new user, no gender
        // A user with no gender who opens a club sphere is redirected at once: the filter screen
        // starts and the details screen finishes.
        Activity details = Robolectric.buildActivity(SphereDetailsActivity.class, details(3, "event_club")).setup().get();
        Intent filter = TestSupport.nextStarted(details);
        assertEquals(FilterProposalActivity.class.getName(), filter.getComponent().getClassName());
        assertEquals(3, filter.getIntExtra("sphere_id", 0));
        // force_gender_api is set on the redirect; the gender sent to the user resource further
        // down follows this path.
        assertTrue(filter.getBooleanExtra("force_gender_api", false));
        assertTrue(details.isFinishing());

        Activity proposal = Robolectric.buildActivity(FilterProposalActivity.class, filter).setup().get();
        proposal.findViewById(R.id.swSex).performClick(); // women
        // After these two switches, the stored proposal preferences read men on and women off.
        proposal.findViewById(R.id.swProposalMen).performClick();
        proposal.findViewById(R.id.bApply).performClick();
        assertEquals(Boolean.TRUE, AppDatasManager.getProposalMen(app));
        assertEquals(Boolean.FALSE, AppDatasManager.getProposalWomen(app));
        // Apply goes back to the details screen with force_gender_dont_check, so that screen will
        // not redirect again.
        Intent back = TestSupport.nextStarted(proposal);
        assertEquals(SphereDetailsActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(back.getBooleanExtra("force_gender_dont_check", false));
        // The gender is saved on the device asynchronously, so this waits for it before reading
        // the server copy.
        TestSupport.idleUntil(() -> "women".equals(AppDatasManager.getUserAppDatas(app).getUserInfos().getGender()));
        assertTrue(TestSupport.get("/api/v1/user?access_token=" + TestSupport.token()).toString().contains("\"gender\":\"women\""));

        // Back on the details, with the flag or once the gender is known: no detour
        AppDatasManager.setAppDatas(app, gson.fromJson("{user_infos:{user_url:'nina-roux'}}", User.class), "user");
        // The stored user was just replaced by one without gender, so only the flag keeps this
        // screen open.
        Activity again = Robolectric.buildActivity(SphereDetailsActivity.class, back).setup().get();
        assertFalse(again.isFinishing());
        // A user whose gender is known opens the club sphere with no detour and no started screen.
        TestSupport.signIn(app, "fb-token-alice");
        Activity known = Robolectric.buildActivity(SphereDetailsActivity.class, details(3, "event_club")).setup().get();
        assertFalse(known.isFinishing());
        assertNull(shadowOf(known).getNextStartedActivity());
    }

    private static Intent details(int id, String type) {
        // SphereDetailsActivity reads the sphere from these two extras: its numeric id and its
        // type code.
        return new Intent(RuntimeEnvironment.getApplication(), SphereDetailsActivity.class)
                .putExtra("sphere_id", id).putExtra("sphere_type", type);
    }

    private ResultAlgoSphere enter(String json) {
        // Parses the JSON into a Sphere and returns Helper's verdict: whether entry is allowed
        // and, if not, which action applies.
        return Helper.canEnterInThisSphere(sphere(json));
    }

    private Sphere sphere(String json) {
        return gson.fromJson(json, Sphere.class);
    }

    /** The row of the sphere list showing that name, as the list adapter builds it. */
    private static View row(MainActivity main, String name) {
        ListView lv = main.findViewById(R.id.lvSpheres);
        // Rows are built through the adapter's getView, so a row is found even before the ListView
        // lays it out; null while the list or its adapter is missing.
        for (int i = 0; lv != null && lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
            View v = lv.getAdapter().getView(i, null, lv);
            TextView tv = v.findViewById(R.id.tvSphereName);
            // contentEquals compares against the TextView's CharSequence whatever its concrete
            // type.
            if (tv != null && name.contentEquals(tv.getText())) {
                return v;
            }
        }
        return null;
    }

    /** Opens the password dialog from the members button, types the password and sends it. */
    private static void sendPassword(View members, String password) {
        members.performClick();
        // The password dialog must be showing before TestSupport answers it.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        TestSupport.answerPasswordDialog(password);
        TestSupport.idleUntil(() -> true);
    }

}
