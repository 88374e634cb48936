/*
 * Wraps a Smack XMPP TCP connection for one-to-one chat. The constructor fills in server settings
 * and credentials, then init builds the connection configuration, adjusts the SASL mechanisms and
 * registers this object as the chat listener. getInstance keeps one shared instance built from the
 * stored user's URL and XMPP token. sendMessage sends a message through a Chat and stores it
 * locally. Incoming messages reach processMessage through chatCreated, are stored unless they are
 * duplicates, and refresh whichever of three activities is on top.
 */
package com.jaldarix.tools;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.StrictMode;

import com.jaldarix.models.v2.ChatMessage;
import com.jaldarix.models.v2.User;
import com.jaldarix.sphere.ChatActivity;
import com.jaldarix.sphere.MainActivity;
import com.jaldarix.sphere.SwipeCardActivity;
import com.jaldarix.sphere.vars.GlobalVars;

import java.util.Collection;
import java.util.List;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.chat.ChatManagerListener;
import org.jivesoftware.smack.chat.ChatMessageListener;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterListener;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jxmpp.jid.BareJid;
import org.jxmpp.jid.EntityJid;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

public class XMPPClient implements ConnectionListener, ChatManagerListener, RosterListener, ChatMessageListener {
    /**
     * Fully qualified class names that processMessage compares against the top activity's class
     * name to choose which screen to refresh.
     */
    private static final String NAMESPACE_SWIPE_ACTIVITY = "com.jaldarix.sphere.SwipeCardActivity";
    private static final String NAMESPACE_MAIN_ACTIVITY = "com.jaldarix.sphere.MainActivity";
    private static final String NAMESPACE_CHAT_ACTIVITY = "com.jaldarix.sphere.ChatActivity";

    /**
     * Static, so each constructor call overwrites the credentials that init reads.
     */
    public static String loginUser;
    public static String passwordUser;

    /**
     * Static but assigned through this in the constructor and updateContext, so the latest value
     * is shared by every instance.
     */
    private static Activity parent = null;

    /**
     * Set to true when getInstance first builds the singleton and never reset here.
     */
    public static boolean instanceCreated = false;

    public static XMPPClient instance = null;

    /**
     * Built in init and null before it, then used by sendMessage, getRosterPresence and
     * disconnect.
     */
    XMPPTCPConnection mConnection;

    // Presence subscription requests are handled manually.
    Roster.SubscriptionMode configRoster = Roster.SubscriptionMode.manual;

    /**
     * Used for local storage and system services. processMessage casts it to the top activity's
     * class, so it must be that activity when a message arrives.
     */
    Context context;

    /**
     * Resource part of the full JID, made distinct per construction by the user id and the current
     * milliseconds.
     */
    private String resource;
    private String domain;
    private String serviceName;
    private Integer serverPort;
    private String serverAddress;

    /**
     * Every server setting and credential must be assigned before init runs at the end, because
     * init reads them all.
     */
    public XMPPClient(Activity parent, Context context, String loginUser, String passwordUser) {
        this.parent = parent;
        this.context = context;

        //init datas
        this.serverAddress = GlobalVars.XMPP_DOMAIN;
        this.serverPort = GlobalVars.XMPP_PORT;
        this.serviceName = serverAddress;
        this.domain = "@service.example";
        this.loginUser = loginUser;
        this.passwordUser = passwordUser;
        try {
            // For example, user id 42 at millisecond value 1000 gives
            // "Android-Smack-Sphere-42-1000". If getUserAppDatas returns null, the
            // NullPointerException is caught and the id part is dropped.
            this.resource = "Android-Smack-Sphere-"+ AppDatasManager.getUserAppDatas(this.context).getId()+"-"+System.currentTimeMillis();
        } catch(NullPointerException e) {
            this.resource = "Android-Smack-Sphere-"+System.currentTimeMillis();
        }


        init();
    }

    //simple singleton accessor
    public static XMPPClient getInstance(Activity parent, Context context) {
        // The credentials are read on every call, but they are only used when the instance is
        // first created.
        User cUser=AppDatasManager.getUserAppDatas(context);
        String user = cUser.getUserInfos().getUserUrl();
        String pass = cUser.getXmppToken();

        // Created once, and every later call returns the same object whatever its arguments.
        if(instance == null) {
            instance = new XMPPClient(parent, context, user, pass);
            instanceCreated = true;
        }
        return instance;
    }

    /**
     * Updates the activity and context used when handling incoming messages.
     */
    public void updateContext(Activity activity, Context ctx) {
        // Call this before messages arrive on a new screen, because processMessage casts context
        // to the activity on top.
        this.parent = activity;
        this.context = ctx;
    }


    /**
     * Builds the connection object only and neither connects nor logs in. The constructor calls it
     * once.
     */
    public void init() {
          // Create the configuration for this new connection
        XMPPTCPConnectionConfiguration.Builder builder = XMPPTCPConnectionConfiguration.builder();

            // A "xmpp.host" system property overrides the host; otherwise the configured server
            // address is used.
            builder.setHost(System.getProperty("xmpp.host", this.serverAddress));
            try {
                builder.setResource(this.resource);
                // The XMPP domain comes from serviceName, which equals the server address. A
                // stringprep failure is only printed, and the builder continues with whatever was
                // set before it.
                builder.setXmppDomain(JidCreate.domainBareFrom(this.serviceName));
            } catch (XmppStringprepException ex) {
                ex.printStackTrace();
            }


        builder.setPort(this.serverPort);
        builder.setUsernameAndPassword(this.loginUser, this.passwordUser);

        builder.setDebuggerEnabled(false);
        builder.setCompressionEnabled(false);
            // TLS is required, so the connection fails instead of continuing unencrypted.
            builder.setSecurityMode(ConnectionConfiguration.SecurityMode.required);

        // Create the XMPPTCPConnection
        this.mConnection = new XMPPTCPConnection(builder.build());

        // Replaces the calling thread's StrictMode policy with one that permits network access on
        // that thread.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitNetwork().build());

        // desactiver l'authentification par les mecanismes DIGEST et SCRAM (sha-1, md5)
            // et reactiver le mecanisme PLAIN
            SASLAuthentication.blacklistSASLMechanism("SCRAM-SHA-1");
            SASLAuthentication.blacklistSASLMechanism("DIGEST-MD5");
            SASLAuthentication.unBlacklistSASLMechanism("PLAIN");

            //listeners
            ChatManager.getInstanceFor(mConnection).addChatListener(this);
    }


    public XMPPTCPConnection getConnection() {
        return mConnection;
    }

    public void disconnect() {
        // The guard checks the static singleton, not this object's connection.
        if(instance != null) {
            this.mConnection.disconnect();
        }
    }

    public void sendMessage(ChatMessage cm) throws SmackException.NotConnectedException, InterruptedException, XmppStringprepException {
        EntityJid userChat ;
        Chat chat;
        Message message;

        try {
            // cm's JID must parse as a bare entity JID such as "user@host"; otherwise the
            // XmppStringprepException is printed and rethrown.
            userChat = JidCreate.entityBareFrom(cm.getJid());

            // Each call creates a new Chat with this as its listener, so replies in it reach
            // processMessage.
            chat = ChatManager.getInstanceFor(this.mConnection)
                    .createChat(userChat, this);

            message = new Message();
            Long tsLong = System.currentTimeMillis();
            message.setBody(cm.getMessage());
            // The stanza id is the send time in milliseconds, for example "1000".
            message.setStanzaId(tsLong.toString());
            message.setType(Message.Type.chat);

            chat.sendMessage(message);


            //add to local database
            Helper.addOneChatMessage(context, cm);

        } catch (XmppStringprepException e) {
            // Each catch prints and rethrows the same exception, so callers see its original type.
            e.printStackTrace();
            throw e;
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
            throw e;
        } catch (InterruptedException e) {
            e.printStackTrace();
            throw e;
        }
    }

    public Boolean getRosterPresence(String rosterJID){
        // Stays false when the JID cannot be parsed.
        Boolean bPres = false;
        BareJid user;
        Roster roster;


        try {
            user = JidCreate.entityBareFrom(rosterJID);
            roster = Roster.getInstanceFor(this.mConnection);
            // Returns true when the roster's presence for the bare JID is available.
            bPres = roster.getPresence(user).isAvailable();
        } catch (XmppStringprepException e) {
            // invalid JID: reported as not present
        }

        return bPres;
    }


    /**
     * Stanza subclass whose overrides return null or false or do nothing, so it carries no data.
     */
    public class CustomIQ extends Stanza {
        @Override
        public String getStanzaId() {
            return null;
        }

        @Override
        public String getPacketID() {
            return null;
        }

        @Override
        public void setStanzaId(String id) {

        }

        @Override
        public void setPacketID(String packetID) {

        }

        @Override
        public Jid getTo() {
            return null;
        }

        @Override
        public void setTo(String to) {

        }

        @Override
        public Jid getFrom() {
            return null;
        }

        @Override
        public void setFrom(String from) {

        }

        @Override
        public XMPPError getError() {
            return null;
        }

        @Override
        public void setError(XMPPError error) {

        }

        @Override
        public String getLanguage() {
            return null;
        }

        @Override
        public void setLanguage(String language) {

        }

        @Override
        public List<ExtensionElement> getExtensions() {
            return null;
        }

        @Override
        public ExtensionElement getExtension(String namespace) {
            return null;
        }

        @Override
        public <PE extends ExtensionElement> PE getExtension(String elementName, String namespace) {
            return null;
        }

        @Override
        public void addExtension(ExtensionElement extension) {

        }

        @Override
        public void addExtensions(Collection<ExtensionElement> extensions) {

        }

        @Override
        public boolean hasExtension(String elementName, String namespace) {
            return false;
        }

        @Override
        public boolean hasExtension(String namespace) {
            return false;
        }

        @Override
        public ExtensionElement removeExtension(String elementName, String namespace) {
            return null;
        }

        @Override
        public ExtensionElement removeExtension(ExtensionElement extension) {
            return null;
        }

        @Override
        public String toString() {
            return null;
        }

        @Override
        public CharSequence toXML() {
            return null;
        }
    }

    /**
     * Connection callbacks take no action.
     */
    @Override
    public void connected(XMPPConnection connection) {
    }

    @Override
    public void authenticated(XMPPConnection connection, boolean resumed) {
    }

    @Override
    public void connectionClosed() {
    }

    @Override
    public void connectionClosedOnError(Exception e) {
    }

    @Override
    public void reconnectionSuccessful() {
    }

    @Override
    public void reconnectingIn(int seconds) {
    }

    @Override
    public void reconnectionFailed(Exception e) {
    }

    /**
     * Roster and presence callbacks take no action.
     */
    @Override
    public void entriesAdded(Collection<Jid> addresses) {
    }

    @Override
    public void entriesUpdated(Collection<Jid> addresses) {
    }

    @Override
    public void entriesDeleted(Collection<Jid> addresses) {
    }

    @Override
    public void presenceChanged(Presence presence) {
    }

    @Override
    public void chatCreated(Chat chat, boolean createdLocally) {
        // Runs for each chat, whether local or incoming, so every chat's messages reach
        // processMessage.
        chat.addMessageListener(this);
    }

    @Override
    public void processMessage(Chat chat, Message message) {
        // The resource is stripped so all of a contact's devices map to one bare JID; for example
        // "bob@host/phone" becomes "bob@host".
        String fromJID = message.getFrom().asBareJid().toString().trim();
        String body = null;



        if(message.getBody() != null) {
            body = message.getBody();
        }
        
        // Messages without a body are ignored.
        if (body != null) {
            ChatMessage cm = new ChatMessage();

            cm.setStanzaId(message.getStanzaId());
            cm.setIsMine(false);
            cm.setJid(fromJID);
            cm.setMessage(body);
            cm.setIsNew(true);
            // The date is stored in seconds, unlike the millisecond stanza ids of sendMessage; for
            // example 1500 ms becomes 1.
            cm.setDate(System.currentTimeMillis() / 1000l);
            // A duplicate is not stored, shown or vibrated for.
            Boolean isDuplicatedMessage = Helper.checkIsDuplicatedMessage(context, cm);
            //add to local database if message is not duplicated
            if(!isDuplicatedMessage) Helper.addOneChatMessage(context, cm);

            // activity currently on top of the task stack
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Reads the top activity of the most recent task.
            ComponentName cn = manager.getRunningTasks(1).get(0).topActivity;

            //Add the message if ChatActivity is on top
            if(cn.getClassName().equals(NAMESPACE_CHAT_ACTIVITY) && !isDuplicatedMessage) {
                ((ChatActivity) context).addMessageFromExternalClass(cm);
                //Vibrate for pulse !

                Helper.doPulseVibration(context);
            }

            //Update informations on MainActivity
            if(cn.getClassName().equals(NAMESPACE_MAIN_ACTIVITY) && !isDuplicatedMessage) {
                // Shows the new-message indicator and refreshes the list adapter.
                MainActivity contextMainActivity = ((MainActivity) context);
                contextMainActivity.showNewMsgElement();
                contextMainActivity.updateAdapter();

                //Vibrate for pulse !
                Helper.doPulseVibration(context);
            }

            //Update informations on SwipeCardActivity
            if(cn.getClassName().equals(NAMESPACE_SWIPE_ACTIVITY) && !isDuplicatedMessage) {
                // Only the new-message indicator is shown here.
                SwipeCardActivity contextSwipeCardActivity = ((SwipeCardActivity) context);
                contextSwipeCardActivity.showNewMsgElement();

                //Vibrate for pulse !
                Helper.doPulseVibration(context);
            }
        }
    }
}
