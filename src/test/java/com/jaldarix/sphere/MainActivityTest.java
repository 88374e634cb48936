/*
 * Checks MainActivity for a guest under Robolectric: the five pager tabs and the sphere list, the
 * redirect to registration from the tabs that need an account, and opening a chosen tab from the
 * vp_pos extra. It also covers the offline screen, reached by clearing the shadowed
 * ConnectivityManager's active network and left by restoring it. Each test resets the API through
 * TestSupport first.
 */
package com.jaldarix.sphere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        TestSupport.resetApi();
    }

    @Test
    public void guestSeesFiveTabsAndTheSpheres() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A guest still gets all five pager pages, and the scan tab stays visible.
        assertEquals(5, activity.adapter.getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llTabScan).getVisibility());
        TestSupport.idleUntil(() -> {
            ListView lv = activity.findViewById(R.id.lvSpheres);
            // The sphere list fills asynchronously, so this waits for at least one adapted row.
            return lv != null && lv.getAdapter() != null && lv.getAdapter().getCount() > 0;
        });
    }

    @Test
    public void guestTappingAMemberTabIsSentToRegister() {
        for (int tab : new int[]{R.id.llTabNotifs, R.id.llTabChat, R.id.llTabProfil}) {
            // A fresh activity for each tab, because the click finishes the one it is made on.
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            activity.findViewById(tab).performClick();
            Intent next = TestSupport.started(activity, RegisterActivity.class);
            // force_return_to_main_activity is set on the Intent that starts registration from
            // these tabs.
            assertTrue(next.getBooleanExtra("force_return_to_main_activity", false));
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void vpPosOpensThatTab() {
        Context ctx = RuntimeEnvironment.getApplication();
        Intent scan = new Intent(ctx, MainActivity.class).putExtra("vp_pos", MainActivity.TAB_SCAN_ID);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, scan).setup().get();
        // vp_pos selects the pager page at creation; tabCurrentPos follows it, and no other screen
        // opens.
        assertEquals(MainActivity.TAB_SCAN_ID, activity.viewPager.getCurrentItem());
        assertEquals(MainActivity.TAB_SCAN_ID, (int) activity.tabCurrentPos);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void offlineOpensNotConnectedWhoseButtonRetries() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored for the retry.
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network, MainActivity starts NotConnectedActivity.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent offline = TestSupport.started(main, NotConnectedActivity.class);

        NotConnectedActivity screen = Robolectric.buildActivity(NotConnectedActivity.class, offline).setup().get();
        screen.findViewById(R.id.bConnectedOk).performClick();
        // Retrying while still offline only toasts; the screen stays.
        assertEquals(screen.getString(R.string.always_not_connected), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());

        shadowOf(cm).setActiveNetworkInfo(online);
        screen.findViewById(R.id.bConnectedOk).performClick();
        // Once online, retry starts MainActivity on the home tab and finishes the offline screen.
        Intent back = TestSupport.started(screen, MainActivity.class);
        assertEquals(MainActivity.TAB_HOME_ID, back.getIntExtra("vp_pos", -1));
        assertTrue(screen.isFinishing());
    }
}
