/*
 * Tests of the profile completion screen, NeedMoreUserInfosActivity. The first test registers a
 * new Facebook user through the login result RegisterActivity receives, fills the form and checks
 * the user both on the server and on the device. The second shows that job and company are
 * required and the resume is not. It also shows that Back submits the form just as the done button
 * does.
 */
package com.jaldarix.sphere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.jaldarix.tools.AppDatasManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 10: a new user without job or company completes the profile in NeedMoreUserInfosActivity. */
@RunWith(RobolectricTestRunner.class)
public class CompleteProfileTest {

    @Before
    public void setUp() {
        TestSupport.resetApi();
    }

    /**
     * Sets the text of the EditText with the given id.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void newFacebookUserCompletesTheProfileThenGoesHome() throws Exception {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        register.findViewById(R.id.llFacebookConnect).performClick();
        // The first started intent is discarded; the login intent is the one started for result.
        shadowOf(register).getNextStartedActivity();
        Intent login = shadowOf(register).getNextStartedActivityForResult().intent;
        // The result hands the Facebook token to the register screen, which signs in a new user
        // with no job.
        shadowOf(register).receiveResult(login, Activity.RESULT_OK, new Intent().putExtra("access_token", "fb-token-nina"));

        // A registration without job: the profile is completed first
        Intent next = TestSupport.nextStarted(register);
        // A user without a job is sent to the completion screen before home.
        assertEquals(NeedMoreUserInfosActivity.class.getName(), next.getComponent().getClassName());
        NeedMoreUserInfosActivity activity = Robolectric.buildActivity(NeedMoreUserInfosActivity.class, next).setup().get();
        // The title greets the user by first name.
        assertEquals("Welcome Nina!", ((TextView) activity.findViewById(R.id.tvActivityTitle)).getText().toString());
        type(activity, R.id.etJob, "Illustrator");
        type(activity, R.id.etSociety, "Inkwell");
        type(activity, R.id.etResume, "Draws maps.");
        activity.findViewById(R.id.bDone).performClick();

        assertEquals(MainActivity.class.getName(), TestSupport.nextStarted(activity).getComponent().getClassName());
        // The profile is read back from the server with the current session token.
        JsonObject infos = TestSupport.get("/api/v1/user?access_token=" + TestSupport.token()).getAsJsonObject().getAsJsonObject("user_infos");
        assertEquals("nina-roux", infos.get("user_url").getAsString());
        assertEquals("Illustrator", infos.get("job").getAsString());
        assertEquals("Inkwell", infos.get("job_society").getAsString());
        assertEquals("Draws maps.", infos.get("resume").getAsString());
        assertEquals("Illustrator", AppDatasManager.getUserAppDatas(RuntimeEnvironment.getApplication()).getUserInfos().getJob()); // stored on the device too
    }

    @Test
    public void jobAndCompanyAreRequiredResumeIsOptionalAndBackSubmits() throws Exception {
        TestSupport.signIn(RuntimeEnvironment.getApplication(), "fb-token-dan");
        NeedMoreUserInfosActivity activity = Robolectric.buildActivity(NeedMoreUserInfosActivity.class).setup().get();
        EditText job = activity.findViewById(R.id.etJob);
        EditText society = activity.findViewById(R.id.etSociety);

        // Both errors at once, nothing posted
        activity.findViewById(R.id.bDone).performClick();
        // A single click sets both errors, and the looper is then idled so that any posted work
        // would show up as a started activity.
        assertEquals("This field is required", job.getError().toString());
        assertEquals("This field is required", society.getError().toString());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Company still missing: Back submits the form and stays
        Activity fresh = Robolectric.buildActivity(NeedMoreUserInfosActivity.class).setup().get();
        type(fresh, R.id.etJob, "Photographer");
        fresh.onBackPressed();
        assertNull(((EditText) fresh.findViewById(R.id.etJob)).getError());
        assertNotNull(((EditText) fresh.findViewById(R.id.etSociety)).getError());
        assertNull(shadowOf(fresh).getNextStartedActivity());

        // Job and company without a resume: Back posts the profile and goes home
        type(fresh, R.id.etSociety, "Studio Leroy");
        // With job and company set, Back posts the profile, starts MainActivity, and the server
        // then returns the new values.
        fresh.onBackPressed();
        assertEquals(MainActivity.class.getName(), TestSupport.nextStarted(fresh).getComponent().getClassName());
        assertEquals("Photographer", TestSupport.get("/api/v1/user?access_token=" + TestSupport.token()).getAsJsonObject().getAsJsonObject("user_infos").get("job").getAsString());
        assertEquals("Studio Leroy", TestSupport.get("/api/v1/user?access_token=" + TestSupport.token()).getAsJsonObject().getAsJsonObject("user_infos").get("job_society").getAsString());
    }
}
