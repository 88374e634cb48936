/*
 * Drives the sphere screens under Robolectric: the home list with its event, club and directory
 * tabs, search and pull to refresh, the day-sectioned list fragment, the details screen with its
 * app grid, timings and address, the announcements list, and the access rules in Helper. setUp
 * resets the API before each test and records the second the seed was loaded, which the expected
 * start times are counted from. Screens are built through Robolectric controllers. Loads finish
 * asynchronously, so each test polls TestSupport.idleUntil on a view condition before asserting.
 * The helpers at the end read list rows back as plain text for comparison.
 */
package com.jaldarix.sphere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.Filterable;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jaldarix.models.v2.ResultAlgoSphere;
import com.jaldarix.models.v2.Sphere;
import com.jaldarix.models.v2.SpherePush;
import com.jaldarix.sphere.adapters.ListPushsAdapter;
import com.jaldarix.sphere.adapters.ListSpheresClassicAdapter;
import com.jaldarix.sphere.adapters.ListSpheresSectionsAdapter;
import com.jaldarix.sphere.fragments.ListSpheresFragment;
import com.jaldarix.tools.AppDatasManager;
import com.jaldarix.tools.Helper;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2 (browse spheres), 3 (sphere details) and 4 (announcements), and the rules under them. */
@RunWith(RobolectricTestRunner.class)
public class SpheresTest {

    /**
     * Application context, used to build intents and to store the city and position read by the
     * home list.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Epoch seconds taken just after the API reset; sphere 1 starts at this moment, so the details
     * tests wait past it or derive a time zone from it.
     */
    private long seedLoaded;

    @Before
    public void setUp() {
        TestSupport.resetApi();
        // Whole seconds, so it matches the second-precision dates the spheres carry.
        seedLoaded = System.currentTimeMillis() / 1000;
    }

    @Test
    public void browseEventsClubsDirectorySearchAndRefresh() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView lv = spheresList(main);
        long now = System.currentTimeMillis();
        // The event tab shows first: a day header precedes each day's spheres, here today and
        // three days ahead (72 h = 259,200,000 ms).
        assertEquals(Arrays.asList(day(now), "Tech Meetup Paris", day(now + 72 * 3600000L), "Startup Night Lyon"), rows(lv));

        main.findViewById(R.id.tvClub).performClick();
        // On the club tab, a sphere starting 26 h ahead gets its day header, and an ended one is
        // placed under a Finished section after it.
        assertEquals(Arrays.asList(day(now + 26 * 3600000L), "Running Club Paris", "Finished", "Chess Club Lyon"), rows(lv));
        main.findViewById(R.id.tvAnnuaire).performClick();
        // Directory rows come without any headers.
        assertEquals(Arrays.asList("Paris Design Directory", "Lyon Business Directory"), rows(lv));

        main.findViewById(R.id.tvEvent).performClick();
        main.findViewById(R.id.ivSearch).performClick();
        ((TextView) main.findViewById(R.id.etSearchSphere)).setText("NIGHT");
        // The filter runs asynchronously; "NIGHT" matches "Startup Night Lyon" despite the case
        // and also drops the header rows, leaving a single row.
        TestSupport.idleUntil(() -> lv.getAdapter().getCount() == 1);
        assertEquals(Arrays.asList("Startup Night Lyon"), rows(lv));
        ((Filterable) lv.getAdapter()).getFilter().filter(null); // no constraint: every row
        // A null constraint brings back all four rows, and closing the search keeps that count.
        TestSupport.idleUntil(() -> lv.getAdapter().getCount() == 4);
        main.findViewById(R.id.ivCloseSearch).performClick();
        assertEquals(4, lv.getAdapter().getCount());

        // Pull to refresh asks the list again, near the position stored meanwhile
        AppDatasManager.setAppDatas(ctx, "Lyon", "display_sphere_city");
        // Latitude and longitude are stored as numbers, and the refresh reads them in place of the
        // first location.
        AppDatasManager.setAppDatas(ctx, 45.76, "latitude_city");
        AppDatasManager.setAppDatas(ctx, 4.83, "longitude_city");
        SwipeRefreshLayout swipe = main.findViewById(R.id.swipe_refresh_lv);
        // SwipeRefreshLayout keeps its refresh listener in a private field with no public trigger,
        // so it is read reflectively and called as a pull gesture would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        assertEquals(0, lv.getAdapter().getCount()); // emptied while it loads
        // Only the Lyon sphere comes back, under its header for three days ahead.
        TestSupport.idleUntil(() -> lv.getAdapter().getCount() == 2);
        assertEquals(Arrays.asList(day(now + 72 * 3600000L), "Startup Night Lyon"), rows(lv));
    }

    @Test
    public void daySectionsByStartOfDayWithFinishedLast() {
        long now = System.currentTimeMillis() / 1000;
        // Local midnight of today, in epoch seconds; the section headers are cut at this boundary,
        // not at the current hour.
        long today = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
        // Built out of order. "Late today" may already have started, but it ends 10 h (36000 s)
        // ahead, so it stays under today. "Tomorrow" starts 90000 s = 25 h after midnight, which
        // is 01:00 the next day on a 24-hour day.
        String json = "[" + sphere("Late today", today + 7200, now + 36000) + "," + sphere("Old", now - 72 * 3600, now - 70 * 3600)
                + "," + sphere("Tomorrow", today + 90000, today + 95000) + "," + sphere("Early today", today + 3600, now + 36000)
                + "," + sphere("Recent", now - 30 * 3600, now - 28 * 3600) + "]";
        // The anonymous TypeToken subclass keeps the generic element type, so Gson builds Sphere
        // objects and not maps.
        ArrayList<Sphere> spheres = new Gson().fromJson(json, new TypeToken<ArrayList<Sphere>>() {}.getType());

        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, ListSpheresFragment.newInstance(spheres)).commitNow();
        ListView lv = host.findViewById(R.id.lvSpheres);
        // Within a day, rows follow their start (01:00 before 02:00). Under Finished, "Recent"
        // (ended 28 h ago) comes before "Old" (ended 70 h ago).
        assertEquals(Arrays.asList(day(today * 1000), "Early today", "Late today", day((today + 90000) * 1000), "Tomorrow",
                "Finished", "Recent", "Old"), rows(lv));
        ((ListSpheresSectionsAdapter) lv.getAdapter()).refresh(new TreeMap<>(Collections.singletonMap(Long.MAX_VALUE, spheres.subList(1, 2))));
        // refresh replaces every section: a map with the single key Long.MAX_VALUE holding
        // subList(1, 2), which is just "Old", renders as a Finished header and that one row.
        assertEquals(Arrays.asList("Finished", "Old"), rows(lv));
    }

    @Test
    public void detailOnARowShowsTheSphereItsAppsAndAnnouncementsButton() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView lv = spheresList(main);
        // Position 1 is the first sphere row, because position 0 is today's header.
        lv.getAdapter().getView(1, null, lv).findViewById(R.id.llDetail).performClick();
        Intent intent = TestSupport.started(main, SphereDetailsActivity.class);
        assertEquals(1, intent.getIntExtra("sphere_id", 0));

        // Sphere 1 starts when the seed loads: open it once that second is past
        TestSupport.idleUntil(() -> System.currentTimeMillis() / 1000 > seedLoaded);
        SphereDetailsActivity details = Robolectric.buildActivity(SphereDetailsActivity.class, intent).setup().get();
        // The app grid exists only once the details have loaded, so its presence marks the end of
        // loading.
        TestSupport.idleUntil(() -> details.findViewById(R.id.gvApps) != null);
        assertEquals("Tech Meetup Paris", TestSupport.text(details, R.id.tvSphereName));
        assertEquals("Monthly meetup of Paris developers and designers.", TestSupport.text(details, R.id.tvSphereDesc));
        assertEquals("10 rue de Rivoli, 75004 Paris", TestSupport.text(details, R.id.tvSphereAddress));
        assertTrue(TestSupport.text(details, R.id.tvTimeL1).startsWith("From "));
        assertEquals("Currently open", TestSupport.text(details, R.id.tvDaysHours));
        assertEquals(View.VISIBLE, details.findViewById(R.id.bProgram).getVisibility());
        assertEquals("Tickets", TestSupport.text(details, R.id.bCustom1));
        assertEquals("Slides", TestSupport.text(details, R.id.bCustom2));

        // One cell per app, each opening its intent
        GridView grid = details.findViewById(R.id.gvApps);
        // One action and URI pair per grid cell, in the order the cells are shown.
        String[][] expected = {
                {Intent.ACTION_VIEW, "https://www.linkedin.com/company/tech-meetup-paris"},
                {Intent.ACTION_SENDTO, "mailto:meetup@service.example"},
                {Intent.ACTION_DIAL, "tel:+33 1 23 45 67 89"},
                {Intent.ACTION_VIEW, "http://maps.google.co.in/maps?q=10 rue de Rivoli, 75004 Paris"}};
        assertEquals(expected.length, grid.getAdapter().getCount());
        for (int i = 0; i < expected.length; i++) {
            // Each cell is built fresh and clicked, and its intent is taken off the queue of
            // started activities in order.
            grid.getAdapter().getView(i, null, grid).performClick();
            Intent app = shadowOf(details).getNextStartedActivity();
            assertEquals(expected[i][0], app.getAction());
            assertEquals(expected[i][1], app.getData().toString());
        }
        // With activity checking on, Robolectric throws ActivityNotFoundException for an intent
        // that no activity resolves, so the mail cell (index 1) takes the failure path.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no mail app: a message
        grid.getAdapter().getView(1, null, grid).performClick();
        assertEquals(details.getString(R.string.invalid_link_generic), ShadowToast.getTextOfLatestToast());
        // Turned back off so later starts in the application are not resolved against installed
        // activities.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        details.findViewById(R.id.ivAnnonces).performClick();
        Intent pushs = TestSupport.started(details, ListPushsActivity.class);
        // The announcements screen is opened for the same sphere id the details were opened with.
        assertEquals(1, pushs.getIntExtra("sphere_id", 0));
    }

    @Test
    public void afterARotationTheHomeTabBelongsToTheNewActivity() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        spheresList(c.get());
        // recreate destroys the activity and builds a new one, as a rotation does.
        MainActivity main = c.recreate().get();
        spheresList(main);
        // The home fragment's view must be inflated against the new activity, not the destroyed
        // one.
        assertSame(main, main.findViewById(R.id.fragment_manage_display_sphere).getContext());
    }

    @Test
    public void answersArrivingAfterTheUserLeftTheDetailsAreDropped() {
        TestSupport.signIn(ctx, "fb-token-alice");
        boolean[] hold = {true};
        List<Runnable> held = new ArrayList<>();
        // While hold[0] is true, every AsyncTask runnable is queued in held instead of run;
        // otherwise each runs on its own thread. A one-element array is used so the lambda can
        // read a flag that changes.
        ShadowPausedAsyncTask.overrideExecutor(r -> {
            if (hold[0]) held.add(r); else new Thread(r).start();
        });
        Intent i = new Intent(ctx, SphereDetailsActivity.class).putExtra("sphere_id", 1).putExtra("sphere_type", "event_pro");
        // The activity goes all the way to destroyed before any of its loads has run.
        Robolectric.buildActivity(SphereDetailsActivity.class, i).setup().pause().stop().destroy();
        // The held loads now answer into a destroyed activity, and they must do so without
        // failing.
        answerHeld(held);

        // The members of a sphere asked, then the screen left
        hold[0] = false;
        // Loads run at once here so the grid can appear.
        ActivityController<SphereDetailsActivity> c = Robolectric.buildActivity(SphereDetailsActivity.class, i).setup();
        TestSupport.idleUntil(() -> c.get().findViewById(R.id.gvApps) != null);
        // Held again, so that only the request from the members click is captured.
        hold[0] = true;
        c.get().findViewById(R.id.flMembers).performClick();
        c.pause().stop().destroy();
        // The members click queued exactly one task.
        assertEquals(1, held.size());
        answerHeld(held);
        // The late members answer starts no screen from the destroyed details.
        assertNull(shadowOf(c.get()).getNextStartedActivity());
    }

    /** Runs the held tasks now and gives their requests time to answer. */
    private static void answerHeld(List<Runnable> held) {
        // Each task runs on its own thread. The list is cleared so the next hold starts empty.
        held.forEach(r -> new Thread(r).start());
        held.clear();
        // A fixed 1.5 s wall-clock wait, because the threads give no signal when their requests
        // answer.
        long end = System.currentTimeMillis() + 1500;
        TestSupport.idleUntil(() -> System.currentTimeMillis() > end);
    }

    @Test
    public void signedInDetailOfAPrivateSphereAsksItsPassword() {
        TestSupport.signIn(ctx, "fb-token-alice");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView lv = spheresList(main);
        // Position 3 is the second event row (sphere 2), after two headers; its detail button
        // opens a password dialog.
        typeDetailPassword(lv, "wrong");
        String wrong = main.getString(R.string.error_invalid_password);
        // The error toast arrives only after the server answers, so it is polled for.
        TestSupport.idleUntil(() -> wrong.equals(ShadowToast.getTextOfLatestToast()));
        typeDetailPassword(lv, "night2024");
        // The correct password leads to the details being started, which happens asynchronously.
        TestSupport.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent details = TestSupport.started(main, SphereDetailsActivity.class);
        assertEquals(2, details.getIntExtra("sphere_id", 0));

        // A directory row recycled for a sphere closed to her keeps no click of the sphere before
        List<Sphere> two = new Gson().fromJson("[{\"name\":\"Open\"},{\"name\":\"Closed\",\"is_private\":true}]",
                new TypeToken<List<Sphere>>() {}.getType());
        // Built directly, with two spheres parsed from JSON that set only a name and the private
        // flag.
        ListSpheresClassicAdapter classic = new ListSpheresClassicAdapter(main, two);
        // The view made for row 0 is passed as convertView for row 1, as ListView recycling would
        // do.
        View closed = classic.getView(1, classic.getView(0, null, lv), lv);
        // The private row must not keep the click listeners installed for the open row.
        assertFalse(closed.findViewById(R.id.llSeeMembers).hasOnClickListeners());
        assertFalse(closed.findViewById(R.id.llDetail).hasOnClickListeners());
    }

    @Test
    public void detailsStateStartsInOrFinishedAndEmptyLinksHidden() {
        TestSupport.signIn(ctx, "fb-token-alice");
        SphereDetailsActivity club = openDetails(3, "event_club");
        // Sphere 3 starts about 26 h after the seed load, counted here from the current second.
        long start = System.currentTimeMillis() / 1000 + 26 * 3600;
        // Counts calendar days in the local zone: at 23:00, a start at 01:00 two days later gives
        // 2; at 10:00 the same 26 h gives 1.
        long days = ChronoUnit.DAYS.between(LocalDate.now(), Instant.ofEpochSecond(start).atZone(ZoneId.systemDefault()).toLocalDate());
        assertEquals("Starts in " + days + " days", TestSupport.text(club, R.id.tvDaysHours));
        // Links that sphere 3 leaves empty hide their buttons.
        assertEquals(View.GONE, club.findViewById(R.id.bProgram).getVisibility());
        assertEquals(View.GONE, club.findViewById(R.id.bPartners).getVisibility());
        assertEquals(View.GONE, club.findViewById(R.id.bCustom1).getVisibility());

        SphereDetailsActivity finished = openDetails(4, "event_club");
        assertEquals("Finished", TestSupport.text(finished, R.id.tvDaysHours));
        // Sphere 4 has ended but still shows its program button.
        assertEquals(View.VISIBLE, finished.findViewById(R.id.bProgram).getVisibility());
    }

    @Test
    public void detailsAmPmTimeDirectionsToTheAddressAndNoRowWithoutAddress() {
        // An English device in a zone where sphere 1 starts (at the seed load) about 14h, so 2 PM
        TimeZone zone = TimeZone.getDefault();
        // With h = the UTC hour of the seed load, the offset is (24 - h) mod 24 - 10 hours, so
        // local time is h + 24 - h - 10 = 14 mod 24. For example, h = 9 gives an offset of +5 h
        // and a local time of 14:00.
        TimeZone.setDefault(new SimpleTimeZone((Math.floorMod(24 - (int) (seedLoaded / 3600 % 24), 24) - 10) * 3600000, "pm"));
        try {
            SphereDetailsActivity details = openDetails(1, "event_pro");
            String from = TestSupport.text(details, R.id.tvTimeL1);
            // The time is printed on a 12-hour clock with two digits and a PM suffix.
            assertTrue(from, from.matches("From .* - (0[1-9]|1[0-2]):\\d\\d PM"));
            String address = Uri.encode("10 rue de Rivoli, 75004 Paris");
            // The map preview URL is centred on the URI-encoded address.
            assertTrue(shadowOf((WebView) details.findViewById(R.id.wvAddress)).getLastLoadedUrl().contains("?center=" + address + "&"));
            details.findViewById(R.id.llAddress).performClick();
            // A click on the address row opens directions to that same encoded address.
            assertEquals("https://www.google.com/maps/dir/?api=1&destination=" + address,
                    shadowOf(details).getNextStartedActivity().getDataString());
        } finally {
            // Restored so that the rest of this test and later tests use the real zone.
            TimeZone.setDefault(zone);
        }
        // Sphere 7 is online: no address, so no address row
        assertEquals(View.GONE, openDetails(7, "event_pro").findViewById(R.id.llAddress).getVisibility());
    }

    @Test
    public void announcementsListedAndBackDependsOnOrigin() {
        // No come_from_push extra, so the screen behaves as if opened from the details.
        Intent fromDetails = new Intent(ctx, ListPushsActivity.class).putExtra("sphere_id", 1);
        ListPushsActivity guest = Robolectric.buildActivity(ListPushsActivity.class, fromDetails).setup().get();
        ListView lv = guest.findViewById(R.id.lvPushs);
        TestSupport.idleUntil(() -> lv.getAdapter() != null);
        // Announcements are read by their title view, in list order.
        assertEquals(Arrays.asList("Welcome", "Talks start"), rows(lv, R.id.tvTitle));
        // A row made for a missing push serves a real one next
        ListPushsAdapter pushs = new ListPushsAdapter(guest, Arrays.asList(null, (SpherePush) lv.getAdapter().getItem(0)), null);
        // The view made for the null push at position 0 is recycled as convertView for position 1
        // and must show that push's title.
        assertEquals("Welcome", TestSupport.text(pushs.getView(1, pushs.getView(0, null, lv), lv), R.id.tvTitle));
        guest.onBackPressed();
        assertTrue(guest.isFinishing());
        // Back from the details origin only finishes the screen and starts nothing.
        assertNull(shadowOf(guest).getNextStartedActivity());

        TestSupport.signIn(ctx, "fb-token-bob");
        Intent fromPush = new Intent(ctx, ListPushsActivity.class).putExtra("sphere_id", 4).putExtra("come_from_push", true);
        ListPushsActivity pushed = Robolectric.buildActivity(ListPushsActivity.class, fromPush).setup().get();
        ListView lv2 = pushed.findViewById(R.id.lvPushs);
        TestSupport.idleUntil(() -> lv2.getAdapter() != null);
        // After signing in as another user, sphere 4 lists its single announcement.
        assertEquals(Arrays.asList("Results"), rows(lv2, R.id.tvTitle));
        pushed.onBackPressed();
        Intent main = TestSupport.started(pushed, MainActivity.class);
        // Opened from a push, back rebuilds the home screen with CLEAR_TOP instead of returning to
        // a previous screen.
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(pushed.isFinishing());
    }

    @Test
    public void detailsAndMembersAccessByPrivacyMembershipPasswordAndAccess() {
        // is_private, is_member, need_password, has_access -> details, members ("ok" or the action)
        Object[][] cases = {
                {false, false, false, false, "ok", "ok"},
                {false, false, true, false, "ok", "ask_password"},
                {true, false, true, false, "ask_password", "ask_password"},
                {true, false, false, false, "forbidden", "forbidden"},
                {true, true, true, false, "ok", "ok"},
                {true, false, true, true, "ok", "ok"}};
        // Each row gives the four flags, then the expected outcome for details and for members.
        for (Object[] c : cases) {
            Sphere s = new Sphere();
            s.setIsPrivate((Boolean) c[0]);
            s.setIsMember((Boolean) c[1]);
            s.setNeedPassword((Boolean) c[2]);
            s.setHasAccess((Boolean) c[3]);
            // Used as the assertion message, so a failure names the row it came from.
            String label = Arrays.toString(c);
            assertEquals(label, c[4], outcome(Helper.canSeeDetailsOfThisSphere(s)));
            assertEquals(label, c[5], outcome(Helper.canEnterInThisSphere(s)));
        }
    }

    private static void typeDetailPassword(ListView lv, String password) {
        // Row 3 is sphere 2 in the event tab.
        lv.getAdapter().getView(3, null, lv).findViewById(R.id.llDetail).performClick();
        TestSupport.answerPasswordDialog(password);
    }

    private static String outcome(ResultAlgoSphere r) {
        // Maps an allowed result to "ok", otherwise to the action string the rule returns.
        return r.getCanEnter() ? "ok" : r.getAction();
    }

    private SphereDetailsActivity openDetails(int id, String type) {
        Intent i = new Intent(ctx, SphereDetailsActivity.class).putExtra("sphere_id", id).putExtra("sphere_type", type);
        SphereDetailsActivity a = Robolectric.buildActivity(SphereDetailsActivity.class, i).setup().get();
        // Returns only after the grid shows the details have loaded.
        TestSupport.idleUntil(() -> a.findViewById(R.id.gvApps) != null);
        return a;
    }

    private static String sphere(String name, long start, long end) {
        // Dates are epoch seconds and the type is fixed to event_pro; the name is inserted without
        // escaping, so it must not contain quotes.
        return "{\"name\":\"" + name + "\",\"sphere_type\":{\"name\":\"event_pro\"},\"date_start\":" + start + ",\"date_end\":" + end + "}";
    }

    static ListView spheresList(Activity main) {
        // Looked up inside the condition, because the list and its adapter appear only after the
        // fragment loads.
        TestSupport.idleUntil(() -> {
            ListView lv = main.findViewById(R.id.lvSpheres);
            return lv != null && lv.getAdapter() != null && lv.getAdapter().getCount() > 0;
        });
        return main.findViewById(R.id.lvSpheres);
    }

    /** Each row's text: its first view of ids (default: sphere name or section title). */
    static List<String> rows(ListView lv, int... ids) {
        // Sphere rows hold tvSphereName and header rows hold tvSectionName, so the default covers
        // both kinds of row.
        int[] find = ids.length > 0 ? ids : new int[]{R.id.tvSphereName, R.id.tvSectionName};
        List<String> res = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // A fresh view for each position; a row holding none of the ids adds nothing to the
            // result.
            View v = lv.getAdapter().getView(i, null, lv);
            for (int id : find) {
                if (v.findViewById(id) != null) {
                    res.add(((TextView) v.findViewById(id)).getText().toString());
                    // Only the first matching id counts for a row.
                    break;
                }
            }
        }
        return res;
    }

    static String day(long millis) {
        // Uses the default zone and locale, in the same format as the section headers.
        return new SimpleDateFormat("dd/MM/yyyy").format(new Date(millis));
    }

}
