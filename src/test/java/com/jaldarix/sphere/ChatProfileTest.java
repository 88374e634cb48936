/*
 * Robolectric tests of ChatActivity and UserProfileActivity, run against a test HTTP API and an
 * XMPP server that TestSupport resets and starts before each test. Each test begins signed in as
 * the fb-token-alice account, unless it signs in again. A test opens activities from intents that
 * carry either user JSON or a user_url, then clicks views, menu items and dialog buttons. It waits
 * with TestSupport.idleUntil for toasts, started intents, list contents or server state read back
 * with get. A second XMPP connection opened with connectAs acts as the other party, and tearDown
 * resets the XMPP side after every test.
 */
package com.jaldarix.sphere;

import static com.jaldarix.sphere.NotificationsContactsTest.connectAs;
import static com.jaldarix.sphere.TestSupport.get;
import static com.jaldarix.sphere.TestSupport.text;
import static com.jaldarix.sphere.NotificationsContactsTest.message;
import static com.jaldarix.sphere.NotificationsContactsTest.onTop;
import static com.jaldarix.sphere.TestSupport.token;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;

import com.jaldarix.models.v2.ChatMessage;
import com.jaldarix.tools.Helper;
import com.jaldarix.tools.XMPPClient;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 13 (Chat over XMPP) and 14 (Another user's profile), against the API stand-in and prosody. */
@RunWith(RobolectricTestRunner.class)
public class ChatProfileTest {
    /**
     * User JSON for a user that is already a contact and not blocked. The chat tests pass it in
     * the "user" extra.
     */
    private static final String BOB = "{\"id\":2,\"user_infos\":{\"user_url\":\"bob-durand\",\"fullname\":\"Bob Durand\"},"
            + "\"is_contact\":true,\"is_blocked\":false}";
    /**
     * The JID that Helper builds from the user_url, which is the key for storing and reading this
     * user's chat messages.
     */
    private static final String BOB_JID = Helper.getJidFromUserUrl("bob-durand");
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApi();
        TestSupport.startXmpp();
        ctx = RuntimeEnvironment.getApplication();
        TestSupport.signIn(ctx, "fb-token-alice");
    }

    @After
    public void tearDown() {
        NotificationsContactsTest.resetXmpp();
    }

    /**
     * The message count is traced step by step: one seeded message, one sent, then three incoming
     * stanzas of which one repeats an id, giving 4 in all.
     */
    @Test
    public void chatShowsHistorySendsAndStoresEachReceivedMessageOnce() throws Exception {
        // Seeds one received, unread message dated 60 seconds ago (the date is in seconds since
        // the epoch), so opening the chat has both history to show and an unread flag to clear.
        ChatMessage earlier = new ChatMessage();
        earlier.setJid(BOB_JID);
        earlier.setMessage("Earlier");
        earlier.setIsMine(false);
        earlier.setIsNew(true);
        earlier.setDate(System.currentTimeMillis() / 1000 - 60);
        Helper.addOneChatMessage(ctx, earlier);
        // The other party logs in on its own connection, so the messages it sends and receives
        // travel through the real XMPP server.
        XMPPTCPConnection bob = connectAs("bob-durand", "xmpp-bob-7305");
        try {
            // The collector is created before anything is sent, so the chat message that the
            // activity sends is caught.
            StanzaCollector inbox = bob.createStanzaCollector(MessageTypeFilter.CHAT);
            // System.out is captured only while the activity is set up, and the finally block
            // restores it even if setup throws. The check that follows looks for the text "<auth"
            // in that output.
            PrintStream out = System.out;
            ByteArrayOutputStream console = new ByteArrayOutputStream();
            System.setOut(new PrintStream(console, true));
            ChatActivity chat;
            try {
                chat = Robolectric.buildActivity(ChatActivity.class, chatIntent(BOB)).setup().get();
            } finally {
                System.setOut(out);
            }
            assertFalse("no XMPP traffic in the log", console.toString().contains("<auth"));
            ListView lv = chat.findViewById(R.id.list_msg);
            // Only the seeded message is listed before anything is sent.
            assertEquals(1, lv.getAdapter().getCount());
            assertFalse("opening the chat reads it", Helper.getStateNewForJidMessages(ctx, BOB_JID));

            EditText text = chat.findViewById(R.id.msg_type);
            // Text made only of spaces is refused with a toast, and nothing is added or sent.
            text.setText("  ");
            chat.findViewById(R.id.btn_chat_send).performClick();
            assertEquals(ctx.getString(R.string.no_text_to_send), ShadowToast.getTextOfLatestToast());
            text.setText("Hi Bob");
            chat.findViewById(R.id.btn_chat_send).performClick();
            // A successful send empties the field and adds the message to the list, bringing it to
            // 2 rows.
            assertEquals("", text.getText().toString());
            assertEquals(2, lv.getAdapter().getCount());
            // Waits up to 10000 ms for the stanza to reach the other connection.
            Message got = inbox.nextResult(10000);
            assertEquals("Hi Bob", got.getBody());
            assertEquals("Hi Bob", Helper.getLastChatMessage(ctx, BOB_JID).getMessage());
            // The test server records a push request whose body contains the sent text.
            TestSupport.idleUntil(() -> get("/standin/recorded/sendpush").toString().contains("Hi Bob"));

            // Bob answers; the same stanza delivered twice is stored and shown once
            onTop(ChatActivity.class);
            // The first two stanzas share the id "b-1". If the duplicate were stored as well, the
            // list would reach 5 rows instead of 4.
            bob.sendStanza(message("alice-martin", "Hi Alice", "b-1"));
            bob.sendStanza(message("alice-martin", "Hi Alice", "b-1"));
            bob.sendStanza(message("alice-martin", "Bye", "b-2"));
            // Waiting on row 3 being "Bye" makes sure the last stanza has been handled before the
            // row count and the stored count are checked.
            TestSupport.idleUntil(() -> lv.getAdapter().getCount() == 4
                    && "Bye".equals(((ChatMessage) lv.getAdapter().getItem(3)).getMessage()));
            assertEquals("Hi Alice", ((ChatMessage) lv.getAdapter().getItem(2)).getMessage());
            assertEquals(4, Helper.getChatMessagesFromJid(ctx, BOB_JID).size());
        } finally {
            // Disconnecting in finally keeps this connection from outliving a failed assertion.
            bob.disconnect();
        }
    }

    /**
     * Each confirmed menu block toggles the state and finishes the chat with a restart intent. The
     * first toggle blocks the user, which the server reflects and which hides the send bar. The
     * second toggle, made from the restarted chat, unblocks the user again.
     */
    @Test
    public void chatMenuBlocksAndUnblocksTheContact() {
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, chatIntent(BOB)).setup().get();
        Intent blocked = confirmMenuBlock(chat);
        assertTrue(get("/api/v1/user/bob-durand?access_token=" + token()).toString().contains("\"is_blocked\":true"));
        chat = Robolectric.buildActivity(ChatActivity.class, blocked).setup().get();
        assertEquals(View.VISIBLE, chat.findViewById(R.id.tvUserBlocked).getVisibility());
        assertEquals(View.GONE, chat.findViewById(R.id.llSendMsg).getVisibility());

        chat = Robolectric.buildActivity(ChatActivity.class, confirmMenuBlock(chat)).setup().get();
        assertEquals(View.GONE, chat.findViewById(R.id.tvUserBlocked).getVisibility());
        assertEquals(View.VISIBLE, chat.findViewById(R.id.llSendMsg).getVisibility());
        assertTrue(get("/api/v1/user/bob-durand?access_token=" + token()).toString().contains("\"is_blocked\":false"));
    }

    @Test
    public void chatShowsWhatFailsAndKeepsTheUnsentMessage() {
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, chatIntent(BOB)).setup().get();
        // Dropping the shared XMPPClient connection makes the next send fail.
        XMPPClient.instance.getConnection().disconnect(); // the connection drops
        EditText text = chat.findViewById(R.id.msg_type);
        text.setText("Hi Bob");
        chat.findViewById(R.id.btn_chat_send).performClick();
        assertEquals(ctx.getString(R.string.xmpp_connection_error), ShadowToast.getTextOfLatestToast());
        // A failed send keeps the typed text and adds nothing to the list.
        assertEquals("Hi Bob", text.getText().toString());
        assertEquals(0, ((ListView) chat.findViewById(R.id.list_msg)).getAdapter().getCount());

        // Blocking a user the server no longer knows shows its answer
        ChatActivity gone = Robolectric.buildActivity(ChatActivity.class,
                chatIntent("{\"user_infos\":{\"user_url\":\"zoe-gone\",\"fullname\":\"Zoe\"},\"is_blocked\":false}")).setup().get();
        // This user JSON has no id and a user_url the server does not know. The server's error
        // text comes back as the toast, and the chat stays open.
        shadowOf(gone).clickMenuItem(R.id.block_user);
        positive();
        TestSupport.idleUntil(() -> "unknown user zoe-gone".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(gone.isFinishing());
    }

    /**
     * MainActivity is built first, so it already exists when the incoming message arrives.
     */
    @Test
    public void aChatOpenedWithoutAUserLeavesIncomingMessagesToTheMainScreen() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // An intent without a "user" extra makes the chat finish at once, with a generic error
        // toast.
        ChatActivity none = Robolectric.buildActivity(ChatActivity.class, new Intent(ctx, ChatActivity.class)).setup().get();
        assertTrue(none.isFinishing());
        assertEquals(ctx.getString(R.string.generic_error), ShadowToast.getTextOfLatestToast());
        onTop(MainActivity.class);
        XMPPTCPConnection bob = connectAs("bob-durand", "xmpp-bob-7305");
        try {
            bob.sendStanza(message("alice-martin", "Still there?", "b-3"));
            // The incoming message shows as the unread indicator on the main screen.
            TestSupport.idleUntil(() -> main.findViewById(R.id.ivNewMsg).getVisibility() == View.VISIBLE);
        } finally {
            bob.disconnect();
        }
    }

    @Test
    public void profileFromACardSendsARequestAndReportsAbuse() {
        // These are the extras a card passes. The sphere id comes with a label that the profile
        // shows as given.
        Intent fromCard = new Intent(ctx, UserProfileActivity.class).putExtra("user_url", "carol-petit")
                .putExtra("sphere_id", 1).putExtra("user_label", "Recruiter");
        // Bob and Carol have no chat between them yet
        TestSupport.signIn(ctx, "fb-token-bob");
        // Now signed in as the fb-token-bob account. From that account's point of view the profile
        // has no block icon shown and offers to send a request.
        UserProfileActivity profile = profile(fromCard);
        assertEquals("Recruiter", text(profile, R.id.tvUserLabel));
        assertEquals(View.INVISIBLE, profile.findViewById(R.id.ivBlockAction).getVisibility());
        assertEquals(ctx.getString(R.string.send_a_request), text(profile, R.id.bAction));
        profile.findViewById(R.id.bAction).performClick();
        // Sending the request starts an intent for the same user_url, which the test then opens as
        // a fresh profile.
        TestSupport.idleUntil(() -> shadowOf(profile).peekNextStartedActivity() != null);
        assertEquals(ctx.getString(R.string.request_sended), ShadowToast.getTextOfLatestToast());
        Intent reload = shadowOf(profile).getNextStartedActivity();
        assertEquals("carol-petit", reload.getStringExtra("user_url"));

        // After the request the profile shows that it is waiting for an answer.
        UserProfileActivity again = profile(reload);
        assertEquals(ctx.getString(R.string.waiting_answer), text(again, R.id.bAction));
        again.findViewById(R.id.ivAbuseAction).performClick();
        positive();
        TestSupport.idleUntil(() -> ctx.getString(R.string.profil_reported).equals(ShadowToast.getTextOfLatestToast()));
        // The server records the abuse report with the reported user_url.
        assertTrue(get("/standin/recorded/abuse").toString().contains("carol-petit"));
        // Without the chat-list extra, Back finishes the profile and starts nothing.
        again.onBackPressed();
        assertTrue(again.isFinishing());
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void actionButtonFollowsTheChatState() {
        // This user has a request pending, so the button shows waiting_answer and a click starts
        // nothing.
        UserProfileActivity dan = profile(profileIntent("dan-leroy"));
        assertEquals(ctx.getString(R.string.waiting_answer), text(dan, R.id.bAction));
        dan.findViewById(R.id.bAction).performClick();
        assertNull(shadowOf(dan).getNextStartedActivity());

        // On the signed-in user's own profile the action button ends up GONE.
        UserProfileActivity self = Robolectric.buildActivity(UserProfileActivity.class, profileIntent("alice-martin")).setup().get();
        TestSupport.idleUntil(() -> self.findViewById(R.id.bAction).getVisibility() == View.GONE);

        // For a contact the button opens the chat, with the contact's JSON in the "user" extra.
        UserProfileActivity bob = profile(profileIntent("bob-durand"));
        assertEquals(ctx.getString(R.string.send_a_message), text(bob, R.id.bAction));
        bob.findViewById(R.id.bAction).performClick();
        assertTrue(shadowOf(bob).getNextStartedActivity().getStringExtra("user").contains("bob-durand"));

        // Carol asked Alice: the button accepts, then opens the chat
        UserProfileActivity carol = profile(profileIntent("carol-petit"));
        // Accepting happens on the server first; only after that is the chat intent started.
        assertEquals(ctx.getString(R.string.accept_and_send_chat), text(carol, R.id.bAction));
        carol.findViewById(R.id.bAction).performClick();
        TestSupport.idleUntil(() -> shadowOf(carol).peekNextStartedActivity() != null);
        Intent chat = shadowOf(carol).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertTrue(chat.getStringExtra("user").contains("carol-petit"));
        // The accepted user now appears in the server's contact list.
        assertTrue(get("/api/v1/contact?access_token=" + token()).toString().contains("carol-petit"));
    }

    @Test
    public void blockFromAProfileOpenedFromTheChatListReturnsToTheReloadedList() {
        // With come_from_list_chat set, Back starts MainActivity on the chat tab.
        UserProfileActivity bob = profile(profileIntent("bob-durand").putExtra("come_from_list_chat", true));
        bob.findViewById(R.id.ivBlockAction).performClick();
        positive();
        // Once blocked, the button reads blocked_user and clicking it starts nothing; a second
        // confirmed block unblocks the user.
        TestSupport.idleUntil(() -> ctx.getString(R.string.blocked_user).equals(text(bob, R.id.bAction)));
        bob.findViewById(R.id.bAction).performClick();
        assertNull(shadowOf(bob).getNextStartedActivity());
        bob.findViewById(R.id.ivBlockAction).performClick();
        positive();
        TestSupport.idleUntil(() -> ctx.getString(R.string.send_a_message).equals(text(bob, R.id.bAction)));

        bob.onBackPressed();
        Intent main = shadowOf(bob).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // A default of -1 makes a missing vp_pos extra fail the comparison.
        assertEquals(MainActivity.TAB_CHAT_ID, main.getIntExtra("vp_pos", -1));
    }

    @Test
    public void refusedLoadAndAcceptShowTheAnswerAndThePictureReturnsToTheTop() {
        // No extras: a generic error ends the screen, and its failed load shows its own error
        Robolectric.buildActivity(UserProfileActivity.class, new Intent(ctx, UserProfileActivity.class)).setup();
        // The intent has no extras, so two toasts are expected from this one screen.
        TestSupport.idleUntil(() -> ShadowToast.shownToastCount() == 2);
        Robolectric.buildActivity(UserProfileActivity.class, profileIntent("zoe-gone")).setup();
        TestSupport.idleUntil(() -> "unknown user zoe-gone".equals(ShadowToast.getTextOfLatestToast()));

        UserProfileActivity carol = profile(profileIntent("carol-petit"));
        ScrollView sv = carol.findViewById(R.id.scroll_view);
        View picture = carol.findViewById(R.id.ivProfilePicture);
        // At a scroll of 200 the picture sits below y 0, and scrolling back to 0 returns it to
        // exactly 0.
        TestSupport.scroll(sv, 200);
        assertTrue(picture.getY() > 0);
        TestSupport.scroll(sv, 0);
        assertEquals(0f, picture.getY(), 0f);
        // Alice already answered Carol elsewhere: accepting shows why and opens no chat
        assertEquals(200, TestSupport.post("/api/v1/chat/carol-petit/reject?access_token=" + token()));
        carol.findViewById(R.id.bAction).performClick();
        TestSupport.idleUntil(() -> "no chat request from carol-petit".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(carol).getNextStartedActivity());
    }

    /**
     * Both profiles load while the session is valid. The reset then makes every later call fail,
     * and each failure is counted by the number of toasts shown.
     */
    @Test
    public void blockAndRequestRefusedOnceTheSessionEndedShowTheAnswer() {
        TestSupport.signIn(ctx, "fb-token-bob");
        UserProfileActivity alice = profile(profileIntent("alice-martin").putExtra("come_from_list_chat", true));
        UserProfileActivity carol = profile(profileIntent("carol-petit"));
        TestSupport.resetApi(); // the server no longer knows Bob's session
        alice.findViewById(R.id.ivBlockAction).performClick();
        positive();
        TestSupport.idleUntil(() -> ShadowToast.shownToastCount() == 1); // its answer shows
        // The block failed, so even with come_from_list_chat set, Back starts nothing.
        alice.onBackPressed(); // nothing changed: no reload of the chat list
        assertNull(shadowOf(alice).getNextStartedActivity());
        carol.findViewById(R.id.bAction).performClick();
        TestSupport.idleUntil(() -> ShadowToast.shownToastCount() == 2);
        assertNull(shadowOf(carol).getNextStartedActivity());
    }

    // ---------------------------------------------------------------- helpers

    private Intent chatIntent(String userJson) {
        // The JSON string goes unparsed into the "user" extra, which is where ChatActivity reads
        // it.
        return new Intent(ctx, ChatActivity.class).putExtra("user", userJson);
    }

    private Intent profileIntent(String userUrl) {
        return new Intent(ctx, UserProfileActivity.class).putExtra("user_url", userUrl);
    }

    /** Opens the profile and waits until it is drawn. */
    private static UserProfileActivity profile(Intent intent) {
        // A non-empty full name is the sign that the profile has loaded, so the helper returns
        // only once that is true.
        UserProfileActivity a = Robolectric.buildActivity(UserProfileActivity.class, intent).setup().get();
        TestSupport.idleUntil(() -> !text(a, R.id.tvFullname).isEmpty());
        return a;
    }

    /** Confirms the dialog on screen (its button handler runs on the main looper). */
    private static void positive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the click posted to the main looper before the caller checks
        // results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Block/unblock from the chat menu, confirmed; returns the intent the chat restarts with. */
    private static Intent confirmMenuBlock(ChatActivity chat) {
        // The chat has to finish and start a new intent; callers open that intent to see the
        // toggled state.
        shadowOf(chat).clickMenuItem(R.id.block_user);
        positive();
        TestSupport.idleUntil(() -> shadowOf(chat).peekNextStartedActivity() != null);
        assertTrue(chat.isFinishing());
        return shadowOf(chat).getNextStartedActivity();
    }
}
