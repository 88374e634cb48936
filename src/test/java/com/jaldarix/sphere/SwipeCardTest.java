/*
 * Exercises the member-swipe screen of a sphere and its label filter screen under Robolectric.
 * Each test resets the API and starts XMPP before it runs, and resets XMPP afterwards. Each test
 * builds the swipe screen from a sphere with its members, fetched through swipeIntent, then drives
 * the cards by touch events or by the accept and reject buttons. Results are checked on the deck's
 * children, on the intents started, and on what the server recorded or reports about a user,
 * polled until the expected value shows. filter walks the settings screen and hands its result
 * back the way onActivityResult would receive it.
 */
package com.jaldarix.sphere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.daprlabs.cardstack.SwipeDeck;
import com.google.gson.Gson;
import com.jaldarix.models.v2.Sphere;
import com.jaldarix.models.v2.UserProfile;
import com.jaldarix.sphere.adapters.CardSwipeAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Job 6: swipe the members of a sphere, filter them by label. */
@RunWith(RobolectricTestRunner.class)
public class SwipeCardTest {
    /**
     * Application context, used to sign in, build intents and read string resources.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Shared by swipeIntent and the card tests to parse and write spheres and profiles.
     */
    private final Gson gson = new Gson();

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApi();
        // Started before any screen is built, because the swipe screen logs in to XMPP during
        // setup.
        TestSupport.startXmpp();
    }

    @After
    public void tearDown() {
        // Undoes the XMPP state so each test starts fresh.
        NotificationsContactsTest.resetXmpp();
    }

    @Test
    public void swipeTheMembersOfASphere() {
        TestSupport.signIn(app, "fb-token-bob");
        SwipeCardActivity swipe = Robolectric.buildActivity(SwipeCardActivity.class, swipeIntent(1)).setup().get();
        assertFalse(swipe.isFinishing()); // XMPP login done
        SwipeDeck deck = swipe.findViewById(R.id.swipe_deck);
        // One child per member; the last child is drawn on top and is the current card.
        assertEquals(3, deck.getChildCount());
        View card = top(deck);
        assertEquals("Alice Martin", name(card));

        // Dragged right: the like sign shows, released far enough the card leaves right
        card.dispatchTouchEvent(motion(MotionEvent.ACTION_DOWN, 10));
        card.dispatchTouchEvent(motion(MotionEvent.ACTION_MOVE, 600));
        assertEquals(View.VISIBLE, card.findViewById(R.id.img_left).getVisibility());
        assertEquals(View.INVISIBLE, card.findViewById(R.id.img_right).getVisibility());
        card.dispatchTouchEvent(motion(MotionEvent.ACTION_UP, 600));
        // Releasing at x = 600 removes the top card, leaving two.
        assertEquals(2, deck.getChildCount());

        // A card opens the member's profile in this sphere
        top(deck).performClick();
        Intent profile = shadowOf(swipe).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("carol-petit", profile.getStringExtra("user_url"));
        assertEquals(1, profile.getIntExtra("sphere_id", 0));

        // The buttons act on the current top card, as a swipe would.
        swipe.findViewById(R.id.bAccept).performClick(); // Carol: asks for a chat
        swipe.findViewById(R.id.bReject).performClick(); // Dan
        // Once the last card is gone, the empty state replaces both the deck and the action
        // buttons.
        assertEquals(View.VISIBLE, swipe.findViewById(R.id.cardEmptyState).getVisibility());
        assertEquals(View.GONE, swipe.findViewById(R.id.swipeLayout).getVisibility());
        assertEquals(View.GONE, swipe.findViewById(R.id.llBtnActions).getVisibility());
        // A card made for a missing member serves a real one next
        UserProfile ann = gson.fromJson("{\"user\":{\"user_infos\":{\"fullname\":\"Ann Roy\"}}}", UserProfile.class);
        CardSwipeAdapter cards = new CardSwipeAdapter(swipe, Arrays.asList(null, ann), "event_pro", 1);
        // The card view built for a null member at position 0 is recycled for position 1 and must
        // show that member's name.
        assertEquals("Ann Roy", name(cards.getView(1, cards.getView(0, null, deck), deck)));

        // split on "target" yields one more piece than there are matches, so a length of 4 means
        // three swipes were recorded.
        TestSupport.idleUntil(() -> TestSupport.get("/standin/recorded/swipe").toString().split("\"target\"").length == 4);
        String swipes = TestSupport.get("/standin/recorded/swipe").toString();
        // accepted is 1 for a right swipe or accept, and 0 for a reject.
        assertTrue(swipes.contains("\"target\":\"alice-martin\",\"sphere_id\":1,\"accepted\":1"));
        assertTrue(swipes.contains("\"target\":\"carol-petit\",\"sphere_id\":1,\"accepted\":1"));
        assertTrue(swipes.contains("\"target\":\"dan-leroy\",\"sphere_id\":1,\"accepted\":0"));
        // Accepting asks the other user for a chat, which becomes visible in that user's record
        // once the request lands.
        TestSupport.idleUntil(() -> userSeen("carol-petit").contains("CHAT_ASKED"));
    }

    @Test
    public void swipeRightAcceptsAPendingRequest() {
        TestSupport.signIn(app, "fb-token-alice"); // Carol asked Alice
        SwipeCardActivity swipe = Robolectric.buildActivity(SwipeCardActivity.class, swipeIntent(1)).setup().get();
        SwipeDeck deck = swipe.findViewById(R.id.swipe_deck);
        // Rejecting the first card brings the member with the pending request to the top.
        swipe.findViewById(R.id.bReject).performClick(); // Bob
        assertEquals("Carol Petit", name(top(deck)));
        swipe.findViewById(R.id.bAccept).performClick();
        TestSupport.idleUntil(() -> userSeen("carol-petit").contains("CHAT_ACCEPTED"));
        // Accepting a pending request also turns the two users into contacts.
        assertTrue(userSeen("carol-petit").contains("\"is_contact\":true"));
    }

    @Test
    public void labelFilterTagAndEmptyState() {
        TestSupport.signIn(app, "fb-token-bob");
        SwipeCardActivity swipe = Robolectric.buildActivity(SwipeCardActivity.class, swipeIntent(1)).setup().get();
        SwipeDeck deck = swipe.findViewById(R.id.swipe_deck);
        TextView tag = swipe.findViewById(R.id.tvSettingsFilter);
        View empty = swipe.findViewById(R.id.cardEmptyState);
        swipe.findViewById(R.id.bReject).performClick();
        swipe.findViewById(R.id.bReject).performClick();

        // Nothing changed: every label, tag "all"; a fresh deck counts its own swipes
        Intent result = filter(swipe);
        assertEquals("filter_all", result.getStringExtra("filter_tag"));
        assertEquals(app.getString(R.string.settings_swipe_all), tag.getText().toString());
        // Only members that carry a label are kept when every label is on.
        assertEquals(2, deck.getChildCount()); // Alice and Carol have a label, Dan none
        swipe.findViewById(R.id.bReject).performClick();
        assertEquals(View.GONE, empty.getVisibility());
        swipe.findViewById(R.id.bReject).performClick();
        // The empty state appears only once the second card of the rebuilt deck is rejected.
        assertEquals(View.VISIBLE, empty.getVisibility());

        // Designer off: tag "custom", only the Recruiter left
        result = filter(swipe, R.id.sw1);
        assertEquals("filter_custom", result.getStringExtra("filter_tag"));
        assertEquals(app.getString(R.string.settings_swipe_custom), tag.getText().toString());
        assertEquals(View.GONE, empty.getVisibility());
        assertEquals("Carol Petit", name(top(deck)));

        // No label at all: no member, empty state at once
        filter(swipe, R.id.sw0, R.id.sw1, R.id.sw2);
        assertEquals(View.VISIBLE, empty.getVisibility());

        // A sphere without labels or members: no filter, empty state from the start
        SwipeCardActivity none = Robolectric.buildActivity(SwipeCardActivity.class, swipeIntent(6)).setup().get();
        // Sphere 6 has no labels, so the filter bar stays hidden.
        assertEquals(View.GONE, none.findViewById(R.id.llFilterLabels).getVisibility());
        assertEquals(View.VISIBLE, none.findViewById(R.id.cardEmptyState).getVisibility());
    }

    @Test
    public void refusedRequestsAreShown() {
        TestSupport.signIn(app, "fb-token-bob");
        SwipeCardActivity swipe = Robolectric.buildActivity(SwipeCardActivity.class, swipeIntent(1)).setup().get();
        // Reset after the screen is built, so the swipes that follow fail on the server.
        TestSupport.resetApi(); // the server forgets the session and refuses what follows
        swipe.findViewById(R.id.bReject).performClick(); // Alice
        // A rejected swipe shows the generic error.
        TestSupport.idleUntil(() -> ShadowToast.showedToast(app.getString(R.string.generic_error)));
        swipe.findViewById(R.id.bAccept).performClick(); // Carol: asks for a chat
        // A refused chat request shows the server's own message instead.
        TestSupport.idleUntil(() -> ShadowToast.showedToast("invalid access token"));

        // Cleared so the count below sees only toasts from the settings screen.
        ShadowToast.reset();
        swipe.findViewById(R.id.tvSettingsFilter).performClick();
        Activity settings = Robolectric.buildActivity(SwipeSettingsActivity.class, shadowOf(swipe).getNextStartedActivity()).setup().get();
        settings.onBackPressed();
        // Leaving the filter is refused as well: one toast, and the settings screen stays open.
        TestSupport.idleUntil(() -> ShadowToast.shownToastCount() == 1); // the refusal, the screen stays
        assertFalse(settings.isFinishing());
    }

    /** Opens the filter screen, turns the given switches off, leaves it and hands its result back. */
    private Intent filter(SwipeCardActivity swipe, int... switchesOff) {
        swipe.findViewById(R.id.tvSettingsFilter).performClick();
        Intent open = shadowOf(swipe).getNextStartedActivity();
        // The filter click must have opened the settings screen.
        assertEquals(SwipeSettingsActivity.class.getName(), open.getComponent().getClassName());
        Activity settings = Robolectric.buildActivity(SwipeSettingsActivity.class, open).setup().get();
        // The labels come from the sphere: the first switch reads Developer, and the fourth row is
        // hidden because sphere 1 has only three labels.
        assertEquals("Developer", ((TextView) settings.findViewById(R.id.tvSwitch0)).getText().toString());
        assertEquals(View.GONE, settings.findViewById(R.id.llSwitch3).getVisibility());
        for (int id : switchesOff) {
            ((Switch) settings.findViewById(id)).performClick();
        }
        settings.onBackPressed();
        // Finishing may be asynchronous, so it is polled for before reading the result.
        TestSupport.idleUntil(settings::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        Intent result = shadowOf(settings).getResultIntent();
        // Hands the result to the swipe screen as its onActivityResult would receive it, which
        // rebuilds the deck.
        shadowOf(swipe).receiveResult(open, Activity.RESULT_OK, result);
        return result;
    }

    /** The sphere with its members, as the list or the details hand it to the swipe screen. */
    private Intent swipeIntent(int sphereId) {
        // Gson ignores fields Sphere does not declare, so the extra holds only what the model
        // keeps.
        Sphere sphere = gson.fromJson(TestSupport.get("/api/v1/sphere/" + sphereId + "/members?access_token=" + TestSupport.token()), Sphere.class);
        return new Intent(app, SwipeCardActivity.class).putExtra("sphere", gson.toJson(sphere));
    }

    private String userSeen(String userUrl) {
        // Reads the user's record through the API with the current token, as text for contains
        // checks.
        return TestSupport.get("/api/v1/user/" + userUrl + "?access_token=" + TestSupport.token()).toString();
    }

    private static View top(SwipeDeck deck) {
        // The last child is the card drawn on top.
        return deck.getChildAt(deck.getChildCount() - 1);
    }

    private static String name(View card) {
        return ((TextView) card.findViewById(R.id.tvName)).getText().toString();
    }

    private static MotionEvent motion(int action, float x) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same instant, y is fixed at 100 and no meta keys are
        // set; only x varies between events.
        return MotionEvent.obtain(now, now, action, x, 100, 0);
    }
}
