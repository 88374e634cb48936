/*
 * Exercises the Notifications and Chat tabs of a signed-in MainActivity against the running API
 * and XMPP server. The lists fill asynchronously: list() waits for rows and lets them lay out,
 * row() finds a laid-out child by its text, pull() fires the SwipeRefreshLayout listener through
 * reflection, and highlighted() compares a row background with fc_color_exception. Actions taken
 * elsewhere are played by posting to the API directly or by a second Smack connection logged in as
 * another user. The static helpers are shared with other test classes. resetXmpp runs after every
 * test, because the XMPP client is held in a static field.
 */
package com.jaldarix.sphere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jaldarix.models.v2.ChatMessage;
import com.jaldarix.models.v2.Notification;
import com.jaldarix.sphere.adapters.ListNotificationsAdapter;
import com.jaldarix.tools.Helper;
import com.jaldarix.tools.XMPPClient;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

/** Jobs 11 (Notifications tab) and 12 (Contacts on the Chat tab), against the API stand-in and prosody. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsContactsTest {
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApi();
        // The server runs before any signed-in MainActivity is built, since it connects to it at
        // once.
        TestSupport.startXmpp();
        ctx = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        resetXmpp();
    }

    @Test
    public void notificationsAreListedMarkedSeenBadgedAndAnswered() {
        TestSupport.signIn(ctx, "fb-token-alice");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // This user has three notifications; list() returns once all of them are adapted and laid
        // out.
        ListView lv = list(main, R.id.lvNotifs, 3);
        // Carol's request and "Talks start" are new: highlighted and badged; "Welcome" was seen
        assertEquals(View.VISIBLE, main.findViewById(R.id.ivNewNotif).getVisibility());
        assertTrue(highlighted(row(lv, "Carol Petit"), R.id.llNotifBackground));
        assertTrue(highlighted(row(lv, "Talks start"), R.id.llNotifBackground));
        assertFalse(highlighted(row(lv, "Welcome"), R.id.llNotifBackground));
        // Showing the list marks notifications seen on the server, so none there should still
        // carry STATUS_NEW.
        TestSupport.idleUntil(() -> !TestSupport.get("/api/v1/notification?access_token=" + TestSupport.token()).toString().contains("STATUS_NEW"));

        // Opening the tab clears the badge.
        main.findViewById(R.id.llTabNotifs).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.ivNewNotif).getVisibility());
        // One contact before the request below is accepted.
        ListView chats = list(main, R.id.lvChat, 1);

        View carol = row(lv, "Carol Petit");
        // Accepting swaps the buttons for the result text immediately, without waiting for the
        // server.
        carol.findViewById(R.id.bAccept).performClick();
        assertEquals(View.VISIBLE, carol.findViewById(R.id.tvResultActionAccept).getVisibility());
        // The chat list reload below is waited on, because it follows the server's answer.
        assertEquals(View.GONE, carol.findViewById(R.id.llActions).getVisibility());
        // accepting reloads the chat list, which now holds Carol
        TestSupport.idleUntil(() -> chats.getAdapter().getCount() == 2);

        // A notification tied to a sphere opens that sphere's push list, sphere 1 here.
        row(lv, "Talks start").performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ListPushsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("sphere_id", 0));
    }

    @Test
    public void anAnswerTheServerRefusesPutsTheButtonsBack() {
        TestSupport.signIn(ctx, "fb-token-alice");
        // vp_pos opens the notifications tab directly.
        Intent i = new Intent(ctx, MainActivity.class).putExtra("vp_pos", MainActivity.TAB_NOTIFS_ID);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, i).setup().get();
        ListView lv = list(main, R.id.lvNotifs, 3);
        // Alice already answered Carol from another device
        assertEquals(200, TestSupport.post("/api/v1/chat/carol-petit/reject?access_token=" + TestSupport.token()));
        // After the out-of-band reject, the row still shows its buttons; each one now fails on the
        // server, whose message is toasted, and the buttons come back.
        for (int button : new int[]{R.id.bAccept, R.id.bReject}) {
            row(lv, "Carol Petit").findViewById(button).performClick();
            TestSupport.idleUntil(() -> "no chat request from carol-petit".equals(ShadowToast.getTextOfLatestToast())
                    && row(lv, "Carol Petit").findViewById(R.id.llActions).getVisibility() == View.VISIBLE);
            // Clears the last toast so the second button's wait cannot match the first one's
            // message.
            ShadowToast.reset();
        }
    }

    @Test
    public void rejectedRequestLeavesTheEmptyStateAfterPullToRefresh() {
        TestSupport.signIn(ctx, "fb-token-dan");
        Intent i = new Intent(ctx, MainActivity.class).putExtra("vp_pos", MainActivity.TAB_NOTIFS_ID);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, i).setup().get();
        // This user has a single notification, a chat request.
        ListView lv = list(main, R.id.lvNotifs, 1);
        View alice = row(lv, "Alice Martin");
        // Her row recycled for a notification of another type keeps none of its buttons or clicks
        ArrayList<Notification> other = new Gson().fromJson("[{\"id\":9,\"date\":0,\"status\":{\"name\":\"STATUS_SAW\"},"
                + "\"notification_type\":{\"code\":\"OTHER\"}}]", new TypeToken<ArrayList<Notification>>() {}.getType());
        // The laid-out row is passed as convertView, so the adapter rebinds it for a notification
        // of type OTHER; the asserts check that no buttons or picture click remain from the
        // request.
        View recycled = new ListNotificationsAdapter(null, main, other).getView(0, lv.getAdapter().getView(0, null, lv), lv);
        assertEquals(View.GONE, recycled.findViewById(R.id.llActions).getVisibility());
        assertFalse(recycled.findViewById(R.id.ivProfilPicture).hasOnClickListeners());
        alice.findViewById(R.id.bReject).performClick();
        // Rejecting shows its result on the row at once; the server then deletes the notification,
        // leaving this user none.
        assertEquals(View.VISIBLE, alice.findViewById(R.id.tvResultActionReject).getVisibility());
        TestSupport.idleUntil(() -> TestSupport.get("/api/v1/notification?access_token=" + TestSupport.token()).getAsJsonArray().size() == 0);

        // The list keeps its stale row until refreshed; only the pull brings the count to zero and
        // shows the empty state.
        pull(main, R.id.lvNotifs);
        TestSupport.idleUntil(() -> lv.getAdapter().getCount() == 0);
        assertEquals(View.VISIBLE, notifsPage(main).findViewById(R.id.llEmptyState).getVisibility());
        // The empty state's reload button toasts that a reload is running; its back button
        // switches to the home tab.
        notifsPage(main).findViewById(R.id.bEmptyReload).performClick();
        assertEquals(ctx.getString(R.string.reload_in_progress), ShadowToast.getTextOfLatestToast());
        notifsPage(main).findViewById(R.id.bEmptyBack).performClick();
        assertEquals(MainActivity.TAB_HOME_ID, (int) main.tabCurrentPos);
    }

    @Test
    public void aFailedFirstLoadIsFilledByPullToRefresh() {
        TestSupport.signIn(ctx, "fb-token-alice");
        String token = TestSupport.token();
        // A wrong token in the stored preferences makes the first load fail with the server's
        // invalid-token message; the real token is kept to restore.
        ctx.getSharedPreferences("ApiSpherePref", 0).edit().putString("access_token", "stale").commit();
        Intent i = new Intent(ctx, MainActivity.class).putExtra("vp_pos", MainActivity.TAB_NOTIFS_ID);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, i).setup().get();
        TestSupport.idleUntil(() -> "invalid access token".equals(ShadowToast.getTextOfLatestToast()));
        // Idles a further 500 ms so the failed load has finished before the token is put back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        ctx.getSharedPreferences("ApiSpherePref", 0).edit().putString("access_token", token).commit();
        // The pull retries with the restored token and fills the list with all three
        // notifications.
        pull(main, R.id.lvNotifs);
        assertEquals(3, list(main, R.id.lvNotifs, 3).getAdapter().getCount());
    }

    @Test
    public void contactsAreListedSearchedRefreshedAndOpened() {
        TestSupport.signIn(ctx, "fb-token-alice");
        Intent i = new Intent(ctx, MainActivity.class).putExtra("vp_pos", MainActivity.TAB_CHAT_ID);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, i).setup().get();
        ListView lv = list(main, R.id.lvChat, 1);
        View bob = row(lv, "Bob Durand");
        // A contact row also names a sphere.
        assertEquals("Tech Meetup Paris", ((TextView) bob.findViewById(R.id.tvSphereName)).getText().toString());

        EditText search = main.findViewById(R.id.etSearch);
        // The filter runs as the text changes: no contact matches this query, and the next one, in
        // capitals, matches one contact regardless of case.
        search.setText("car");
        TestSupport.idleUntil(() -> lv.getAdapter().getCount() == 0);
        search.setText("BOB");
        TestSupport.idleUntil(() -> lv.getAdapter().getCount() == 1);
        // The reset icon empties the search field.
        main.findViewById(R.id.ivResetSearch).performClick();
        assertEquals("", search.getText().toString());

        row(lv, "Bob Durand").performClick();
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // The chat screen receives the contact as JSON in the "user" extra.
        assertTrue(chat.getStringExtra("user").contains("\"user_url\":\"bob-durand\""));
        row(lv, "Bob Durand").findViewById(R.id.ivProfilPicture).performClick();
        Intent profile = shadowOf(main).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("bob-durand", profile.getStringExtra("user_url"));
        // come_from_list_chat is set when the profile is opened from the chat list.
        assertTrue(profile.getBooleanExtra("come_from_list_chat", false));

        // Carol's request accepted elsewhere: pull to refresh brings her in
        assertEquals(200, TestSupport.post("/api/v1/chat/carol-petit/accept?access_token=" + TestSupport.token()));
        // The list does not pick up the new contact on its own; the pull reloads it.
        pull(main, R.id.lvChat);
        TestSupport.idleUntil(() -> lv.getAdapter().getCount() == 2);
        search.setText("car"); // the search finds her too
        TestSupport.idleUntil(() -> lv.getAdapter().getCount() == 1 && row(lv, "Carol Petit") != null);
    }

    @Test
    public void contactsOrderByLastMessageThenContactDateAndShowUnread() throws Exception {
        TestSupport.signIn(ctx, "fb-token-alice");
        // Bob is a contact since yesterday, Carol from now on
        assertEquals(200, TestSupport.post("/api/v1/chat/carol-petit/accept?access_token=" + TestSupport.token()));
        Intent i = new Intent(ctx, MainActivity.class).putExtra("vp_pos", MainActivity.TAB_CHAT_ID);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, i).setup().get();
        ListView lv = list(main, R.id.lvChat, 2);
        // With no messages yet, contacts are ordered newest contact first.
        assertEquals("Carol Petit", fullname(lv, 0));
        assertEquals("Bob Durand", fullname(lv, 1));

        // An unread message from Bob puts him first, highlighted with its text
        ChatMessage cm = new ChatMessage();
        // Stored locally under the JID derived from the user url; not mine and marked new, it
        // counts as unread.
        cm.setJid(Helper.getJidFromUserUrl("bob-durand"));
        cm.setMessage("See you there");
        cm.setIsMine(false);
        cm.setIsNew(true);
        // Dates are in seconds, hence the division of the millisecond clock by 1000.
        cm.setDate(System.currentTimeMillis() / 1000);
        Helper.addOneChatMessage(ctx, cm);
        // Local messages are read again on refresh, which moves the contact with the newest
        // message to the top.
        pull(main, R.id.lvChat);
        TestSupport.idleUntil(() -> "Bob Durand".equals(fullname(lv, 0)));
        View bob = row(lv, "Bob Durand");
        assertEquals("See you there", ((TextView) bob.findViewById(R.id.tvLastMsg)).getText().toString());
        assertTrue(highlighted(bob, R.id.layoutChatRow));
        assertFalse(highlighted(row(lv, "Carol Petit"), R.id.layoutChatRow));

        // A message received over XMPP while the list is on top lights the tab badge and Carol's row
        onTop(MainActivity.class);
        // The second session logs in with fixture credentials for the contact who sends.
        XMPPTCPConnection carol = connectAs("carol-petit", "xmpp-carol-1964");
        try {
            // A chat-type stanza to the signed-in user's bare JID, built by message().
            carol.sendStanza(message("alice-martin", "Hello Alice", "c-1"));
            TestSupport.idleUntil(() -> main.findViewById(R.id.ivNewMsg).getVisibility() == View.VISIBLE);
        } finally {
            // Disconnecting in finally keeps the second session from outliving a failed wait.
            carol.disconnect();
        }
        // The row highlight can come after the badge, so it gets its own wait, re-reading the list
        // each time.
        TestSupport.idleUntil(() -> {
            View c = row(list(main, R.id.lvChat, 2), "Carol Petit");
            return c != null && highlighted(c, R.id.layoutChatRow);
        });
        // The message is also recorded on the device as new for that JID.
        assertTrue(Helper.getStateNewForJidMessages(ctx, Helper.getJidFromUserUrl("carol-petit")));
    }

    // helpers, also used by ChatProfileTest

    /** Closes the process-wide XMPP client so that the next test logs in as its own user. */
    static void resetXmpp() {
        // Does nothing when no client exists, so a test that never connected can still call it.
        if (XMPPClient.instance != null) {
            XMPPClient.instance.disconnect();
            XMPPClient.instance = null;
            XMPPClient.instanceCreated = false;
        }
    }

    /** The other user of a chat, played by the test over a second Smack connection. */
    static XMPPTCPConnection connectAs(String user, String password) throws Exception {
        // The port comes from the xmpp.port system property, which must be set: Integer.getInteger
        // returns null otherwise and unboxing it fails. TLS is required by SecurityMode.required.
        XMPPTCPConnection c = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setHost("127.0.0.1").setPort(Integer.getInteger("xmpp.port"))
                .setXmppDomain("xmpp.service.example").setUsernameAndPassword(user, password)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required).build());
        // connect() then login() with the given credentials; either step failing throws out of the
        // test.
        c.connect().login();
        return c;
    }

    static Message message(String toUser, String body, String stanzaId) throws Exception {
        // The recipient is the bare JID that Helper derives from the user url, so messages land
        // where the app's client listens.
        Message m = new Message(JidCreate.entityBareFrom(Helper.getJidFromUserUrl(toUser)), body);
        m.setType(Message.Type.chat);
        // An explicit stanza id gives each sent message an id of its own.
        m.setStanzaId(stanzaId);
        return m;
    }

    /** The host's task list: XMPPClient asks it which screen is on top. */
    static void onTop(Class<?> activity) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // One task whose top activity is the given class replaces the shadow's whole task list.
        task.topActivity = new ComponentName(RuntimeEnvironment.getApplication(), activity);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class))
                .setTasks(Collections.singletonList(task));
    }

    /** Waits until the list of that id shows at least n rows and lays them out. */
    static ListView list(android.app.Activity a, int id, int n) {
        TestSupport.idleUntil(() -> {
            ListView lv = a.findViewById(id);
            // The adapter count can be ahead of the laid-out children, so this only proves the
            // data is there.
            return lv != null && lv.getAdapter() != null && lv.getAdapter().getCount() >= n;
        });
        // A further 100 ms of idling lets the ListView lay out its children, which row() and
        // fullname() read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return a.findViewById(id);
    }

    /** The shown row holding that text, or null. */
    static View row(ListView lv, String text) {
        // Idles briefly so any pending layout is done before the children are searched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        ArrayList<View> found = new ArrayList<>();
        for (int i = 0; i < lv.getChildCount(); i++) {
            // findViewsWithText matches a case-insensitive substring, so a row showing a full name
            // is found by its first name alone; only laid-out children are searched.
            lv.getChildAt(i).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) {
                return lv.getChildAt(i);
            }
        }
        return null;
    }

    private static String fullname(ListView lv, int position) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // Position counts laid-out children, so it equals the adapter position only while the list
        // is scrolled to its top.
        return ((TextView) lv.getChildAt(position).findViewById(R.id.tvFullname)).getText().toString();
    }

    private static boolean highlighted(View row, int id) {
        // The target may be the row itself, as with layoutChatRow, or a view inside it.
        View v = row.getId() == id ? row : row.findViewById(id);
        // The background must be a ColorDrawable, otherwise the cast throws.
        return ((ColorDrawable) v.getBackground()).getColor() == v.getContext().getColor(R.color.fc_color_exception);
    }

    private static View notifsPage(MainActivity main) {
        // Two parents up from the list: its SwipeRefreshLayout, then the page that also holds the
        // empty-state views.
        return (View) main.findViewById(R.id.lvNotifs).getParent().getParent();
    }

    /** A pull on the list: runs the refresh listener the fragment gave its SwipeRefreshLayout. */
    private static void pull(MainActivity main, int listId) {
        try {
            SwipeRefreshLayout srl = (SwipeRefreshLayout) main.findViewById(listId).getParent();
            // SwipeRefreshLayout offers no public way to fire its listener, so the private
            // mListener field is read instead.
            Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
            f.setAccessible(true);
            // Puts the layout in the refreshing state a real pull leaves it in before the listener
            // runs.
            srl.setRefreshing(true);
            ((SwipeRefreshLayout.OnRefreshListener) f.get(srl)).onRefresh();
        } catch (ReflectiveOperationException e) {
            // Any reflection failure turns into a failed assertion.
            throw new AssertionError(e);
        }
    }
}
