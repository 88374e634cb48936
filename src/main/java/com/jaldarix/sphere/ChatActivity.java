/*
 * Shows a one-to-one chat with the user passed in the launching intent, sends messages through a
 * shared XMPP client and asks the API to push each sent message to the recipient. Stored messages
 * for the partner's jid are loaded into a list that backs the adapter. Outgoing messages, and
 * incoming ones handed over through addMessageFromExternalClass, are appended to that same list.
 * The XMPP connection is reopened on resume and closed on pause. An options menu item blocks or
 * unblocks the partner through the API, and a successful change relaunches the screen with the
 * updated user.
 */
package com.jaldarix.sphere;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jaldarix.API.ApiServiceProvider;
import com.jaldarix.API.ApiServicesInterface;
import com.jaldarix.API.RestCallback;
import com.jaldarix.API.RestError;
import com.jaldarix.models.v2.ChatMessage;
import com.jaldarix.models.v2.User;
import com.jaldarix.sphere.adapters.ChatMessageAdapter;
import com.jaldarix.tools.Helper;
import com.jaldarix.tools.XMPPClient;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jxmpp.stringprep.XmppStringprepException;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class ChatActivity extends AppCompatActivity {
    /**
     * Both references point at this activity so that anonymous listeners and the inner tasks can
     * reach it.
     */
    Context ctx = this;
    Activity thisActivity = this;

    private ListView listView;

    XMPPClient xmpp;

    private ChatMessageAdapter adapter;
    /**
     * Backs the adapter, so each change to it is followed by notifyDataSetChanged and is made on
     * the UI thread.
     */
    private List<ChatMessage> chatMessages;
    private EditText editText;
    private View btnSend;

    /**
     * Holds the most recently started push task; each successful send replaces it.
     */
    private PostSendPushChat mPostSendPushChat;
    
    private String userUrl = null;
    private String userName = null;
    private String userPictureUrl = null;
    private Boolean userBlocked = false;

    private LinearLayout llSendMsg;
    private TextView tvUserBlocked;

    /**
     * Kept after deserialization so the block dialog can read the partner's current blocked state.
     */
    private User mUser;
    
    private PostUserBlock mPostUserBlock;

    TextView tvName;
    ImageView ivBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        // Setting the status bar colour needs API 21 (Lollipop) or later.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ctx.getResources().getColor(R.color.fc_color_topbar));
        }

        // The "user" extra must be a Gson-serialized User with user infos. A missing extra or
        // missing infos end in the NullPointerException branch, which resets the fields, shows a
        // generic error and finishes without setting up the rest of the screen.
        Bundle extras = this.getIntent().getExtras();
        try {
            String userSerialized = extras.getString("user");
            Gson gson = new Gson();
            mUser = gson.fromJson(userSerialized, new TypeToken<User>() {
            }.getType());

            userUrl = mUser.getUserInfos().getUserUrl();
            userName = mUser.getUserInfos().getFullname();
            userPictureUrl = mUser.getUserInfos().getProfilPicture();
            userBlocked = mUser.getIsBlocked();
        } catch (NullPointerException e) {
            userUrl = null;
            userName = null;
            userPictureUrl = null;
            userBlocked = false;

            Helper.messageToaster(ctx, ctx.getString(R.string.generic_error));
            finish();
            return;
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(this.userName);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setBackgroundDrawable(new ColorDrawable(ctx.getResources().getColor(R.color.fc_color_topbar)));

        // The jid derived from the user url is the key for stored messages and for matching
        // incoming ones.
        String sJid = Helper.getJidFromUserUrl(userUrl);

        // When stored messages for this jid are flagged as new, opening the chat has Helper update
        // their stored state.
        Boolean bHasNewMessage = Helper.getStateNewForJidMessages(ctx, sJid);
        if (bHasNewMessage) {
            Helper.updateStatesMessagesForJid(ctx, sJid);
        }


        // On créé un objet xmpp CLient
        xmpp = XMPPClient.getInstance(thisActivity, ctx);
        // The client's context is set here at creation and set again after a reconnect in
        // onResume.
        xmpp.updateContext(this, ctx);

        chatMessages = new ArrayList<ChatMessage>();
        listView = (ListView) findViewById(R.id.list_msg);
        btnSend = findViewById(R.id.btn_chat_send);
        editText = (EditText) findViewById(R.id.msg_type);
        llSendMsg = (LinearLayout) findViewById(R.id.llSendMsg);
        tvUserBlocked = (TextView) findViewById(R.id.tvUserBlocked);

        // For a blocked partner the input bar is hidden and a notice is shown instead, so nothing
        // can be sent.
        if (userBlocked) {
            tvUserBlocked.setVisibility(View.VISIBLE);
            llSendMsg.setVisibility(View.GONE);
        }


        // The stored history for this jid becomes the adapter's list, and later messages are added
        // to this same list object.
        chatMessages = Helper.getChatMessagesFromJid(ctx, Helper.getJidFromUserUrl(userUrl));
        adapter = new ChatMessageAdapter(thisActivity, chatMessages, userPictureUrl);
        listView.setAdapter(adapter);

        btnSend.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Input made only of whitespace is rejected, but the untrimmed text is what gets
                // sent.
                if (editText.getText().toString().trim().equals("")) {
                    Helper.messageToaster(ctx, ctx.getString(R.string.no_text_to_send));
                } else {

                    ChatMessage chatMessage = new ChatMessage();
                    chatMessage.setJid(Helper.getJidFromUserUrl(userUrl));
                    chatMessage.setMessage(editText.getText().toString());
                    chatMessage.setIsMine(true);
                    chatMessage.setIsNew(false);
                    // Stored in whole seconds, for example 1234567 ms becomes 1234.
                    chatMessage.setDate(System.currentTimeMillis()/1000);

                    // The message is listed and the input cleared before sending. If the connection
                    // is down, it is taken back out of the list and given back to the input.
                    chatMessages.add(chatMessage);
                    adapter.notifyDataSetChanged();

                    editText.setText("");

                    try {
                        // The API push carrying the same text starts only when the XMPP send
                        // returns without throwing.
                        xmpp.sendMessage(chatMessage);
                        mPostSendPushChat = new PostSendPushChat(userUrl, chatMessage.getMessage());
                        mPostSendPushChat.execute((Void) null);

                    } catch (XmppStringprepException e) {
                        e.printStackTrace();
                    } catch (SmackException.NotConnectedException e) {
                        e.printStackTrace();
                        chatMessages.remove(chatMessage);
                        adapter.notifyDataSetChanged();
                        editText.setText(chatMessage.getMessage());
                        Helper.messageToaster(ctx, ctx.getString(R.string.xmpp_connection_error));
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }


                }
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_activity_chat, menu);
        return true;
    }

    /**
     * Home and block are handled here and report true; any other item is passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = true;

        if (id == android.R.id.home) {
            onBackPressed();
        } else if (id == R.id.block_user ){
            // The dialog reads mUser as it was loaded at creation; after a change the activity is
            // relaunched, so the next dialog sees the new state.
            createBlockDialog(mUser).show();
        } else {
            handled = super.onOptionsItemSelected(item);
        }


        return handled;
    }

    /**
     * Both the hardware back key and the action bar home button go through manageReturn.
     */
    @Override
    public void onBackPressed() {
        manageReturn();
    }

    /**
     * If the shared connection is down, it reconnects and logs in again, and on any failure it
     * shows a toast and closes the screen. A NullPointerException from a missing client or
     * connection is swallowed and the screen stays open.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            if (xmpp.getConnection().isConnected() == false) {
                try {
                    xmpp.getConnection().connect();
                    xmpp.getConnection().login();

                    xmpp.updateContext(this, ctx);
                } catch (SmackException e) {
                    e.printStackTrace();
                    Helper.messageToaster(ctx, ctx.getString(R.string.xmpp_connection_error));
                    finish();
                } catch (IOException e) {
                    e.printStackTrace();
                    Helper.messageToaster(ctx, ctx.getString(R.string.xmpp_connection_error));
                    finish();
                } catch (XMPPException e) {
                    e.printStackTrace();
                    Helper.messageToaster(ctx, ctx.getString(R.string.xmpp_connection_error));
                    finish();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Helper.messageToaster(ctx, ctx.getString(R.string.xmpp_connection_error));
                    finish();
                }
            }
        } catch (NullPointerException e) {

        }
    }

    /**
     * Closes the connection each time this screen is paused, which pairs with the reconnect in
     * onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            if (xmpp.getConnection().isConnected() == true) {
                xmpp.getConnection().disconnect();
            }
        } catch (NullPointerException e) {

        }
    }

    private void manageReturn() {
        // CLEAR_TOP with SINGLE_TOP returns to an existing MainActivity and drops the screens
        // above it instead of stacking a new one. The chat tab position is passed along.
        Intent intentMainChat = new Intent(ctx, MainActivity.class);
        intentMainChat.putExtra("vp_pos", MainActivity.TAB_CHAT_ID);
        intentMainChat.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intentMainChat);
        finish();
    }

    // Adds a message received from outside this activity if it belongs to this conversation
    public void addMessageFromExternalClass(final ChatMessage cm) {
        // Messages for other jids are ignored.
        if (cm.getJid().equals(Helper.getJidFromUserUrl(userUrl))) {
            // The caller's thread is not known, so the list and adapter are changed on the UI
            // thread.
            runOnUiThread(new Runnable() {
                public void run() {
                    chatMessages.add(cm);
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * A push is sent only when the roster reports the partner as not present.
     */
    private void checkPresence(String userUrl, String mesg) {
        Boolean bPres = xmpp.getRosterPresence(Helper.getJidFromUserUrl(userUrl));
        if (!bPres) {
            // On va envoyer un push.
            mPostSendPushChat = new PostSendPushChat(userUrl, mesg);
            mPostSendPushChat.execute((Void) null);
        }
    }

    /**
     * Sends a push notification with the message text to the given user through the API on a
     * background thread.
     */
    public class PostSendPushChat extends AsyncTask<Void, Void, Boolean> {

        private final String mUserUrl;
        private final String mMessage;

        PostSendPushChat(String userUrl, String message) {
            mUserUrl = userUrl;
            mMessage = message;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            ApiServicesInterface fcService = ApiServiceProvider.getInstance(ctx).getApiService();
            try {
                // Without a callback argument the Retrofit call is synchronous, which is why it
                // runs in doInBackground.
                fcService.postSendPushChat(ApiServiceProvider.getAccessTokenUser(ctx), mUserUrl, mMessage);
                return true;
            } catch (RetrofitError rfe) {
                Log.e("App", "Register failed");
                Log.e("App", "/" + rfe.getMessage());
                return false;
            } catch (Exception e) {
                Log.e("App", "" + e.getMessage());
                return false;
            }

        }

        /**
         * Clears the activity's reference when the task is cancelled.
         */
        @Override
        protected void onCancelled() {
            mPostSendPushChat = null;
        }
    }

    /**
     * The message and the confirm label follow the user's current state (block or unblock).
     * Confirm runs manageActionBlock, and cancel only closes the dialog.
     */
    private Dialog createBlockDialog(final User user) {
        Integer btnText;
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        if ( user.getIsBlocked() ) {
            builder.setMessage(R.string.confirm_unblock_user_message);
            btnText = R.string.unblock;
        } else {
            builder.setMessage(R.string.confirm_block_user_message);
            btnText = R.string.block;
        }
        builder.setCancelable(true);
        builder.setPositiveButton(btnText,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        manageActionBlock(user);
                    }
                }
        );
        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }
        );
        return builder.create();
    }

    /**
     * The requested status is the reverse of the current one: a blocked user gets 0 (unblock), any
     * other user gets 1 (block).
     */
    private void manageActionBlock(User user) {
        Integer statusBlock ;
        if ( user.getIsBlocked() ) {
            // user must be unblock
            statusBlock = 0;
        } else {
            statusBlock = 1;
        }

        mPostUserBlock = new PostUserBlock (user.getUserInfos().getUserUrl(), statusBlock);
        mPostUserBlock.execute((Void) null);
    }

    /**
     * Because a callback is passed, Retrofit queues the request and reports later, so
     * doInBackground returns true once the call is queued, not when the server answers.
     */
    public class PostUserBlock extends AsyncTask<Void, Void, Boolean> {

        private final String mUserUrl;
        private final Integer mBlockStatus;

        PostUserBlock(String userUrl, Integer blockStatus) {
            mBlockStatus = blockStatus;
            mUserUrl = userUrl;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            ApiServicesInterface fcService = ApiServiceProvider.getInstance(ctx).getApiService();

            try {
                RestCallback<User> callbackPostChatUpdate = new RestCallback<User>() {
                    @Override
                    public void failure(RestError restError) {
                        // On failure the server's error text is shown and the task reference is
                        // dropped.
                        Helper.messageToaster(ctx, restError.getMessage());
                        mPostUserBlock = null;
                    }

                    @Override
                    public void success(User user, Response response) {
                        // Reload the activity with the updated user
                        Gson gson = new Gson();
                        String userSerialized = gson.toJson(user);

                        // The current intent is reused with the "user" extra replaced. Starting it
                        // and finishing this instance makes onCreate read the new blocked state
                        // and redraw the send bar.
                        Intent refresh = getIntent();
                        refresh.putExtra("user", userSerialized);
                        startActivity(refresh);
                        finish();
                    }
                };

                fcService.postChatUpdate(ApiServiceProvider.getAccessTokenUser(ctx), mUserUrl, mBlockStatus, callbackPostChatUpdate);

                return true;
            } catch (RetrofitError e) {
                return false;
            } catch (Exception e) {
                return false;
            }

        }

        @Override
        protected void onCancelled() {
            mPostUserBlock = null;
        }
    }
}
