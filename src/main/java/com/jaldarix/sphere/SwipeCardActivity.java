/*
 * Shows one sphere's members as a stack of swipeable cards and reports each swipe to the REST API.
 * The sphere arrives as JSON in the "sphere" extra; onCreate parses it and initSphereMembers binds
 * its members to the deck, whose event callback counts each swipe, switches to the empty state
 * once the cards run out, and starts the background requests. A right swipe may also accept a
 * pending chat request or ask for a chat, while a left swipe only records the refusal. The label
 * filter opens a settings screen for a result, whose returned sphere replaces the deck and resets
 * the swipe count. The XMPP connection is reopened and logged in on resume and dropped on pause.
 */
package com.jaldarix.sphere;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daprlabs.cardstack.SwipeDeck;
import com.daprlabs.cardstack.SwipeFrameLayout;
import com.jaldarix.API.ApiServiceProvider;
import com.jaldarix.API.ApiServicesInterface;
import com.jaldarix.API.RestCallback;
import com.jaldarix.API.RestError;
import com.jaldarix.models.v2.Sphere;
import com.jaldarix.models.v2.UserProfile;
import com.jaldarix.sphere.adapters.CardSwipeAdapter;
import com.jaldarix.tools.Helper;
import com.jaldarix.tools.XMPPClient;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.List;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class SwipeCardActivity extends AppCompatActivity {

    // Activity Codes
    private static final int CODE_FILTER_MEMBRES_BY_LABELS_REQUEST = 10;

    /**
     * Both this and thisActivity refer to the activity itself; ctx is the Context the inner tasks
     * use for toasts, strings and the API service.
     */
    Context ctx = this;
    Activity thisActivity = this;
    private ImageView ivNewMsg, ivBack, ivMessage;
    private Button bReject, bAccept;
    private Button bEmptyBack;
    /**
     * When true, leaving through the back key or the back icon restarts MainActivity instead of
     * only finishing.
     */
    private Boolean forceReloadHome = false;
    private LinearLayout llBtnActions;
    private LinearLayout cardEmptyState, llFilterLabels;
    private CardSwipeAdapter adapter;
    private CardSwipeAdapter arrayAdapter;
    private SwipeFrameLayout swipeLayout;
    private SwipeDeck cardStack;
    private List<UserProfile> members;
    private String sphereType;
    private XMPPClient xmpp;
    private TextView tvSettingsFilter;
    private Sphere sphere;
    private String iFilterTag = SETTINGS_FILTER_TYPE_ALL;
    /**
     * Number of cards swiped out of the current deck; checkAdapterCount compares it with the
     * adapter size, and onActivityResult sets it back to 0 whenever the deck is replaced.
     */
    private Integer swipeCountDone = 0;
    /**
     * Read once from the incoming sphere and passed to every adapter and swipe request, including
     * after a filter result replaces the sphere field.
     */
    private Integer sphereId = null;

    // Loading dialog
    ProgressDialog progress;

    // Chat REST API
    private PostSwipeUser mPostSwipeUser;
    /**
     * Each of these fields holds the latest task of its kind; a new request overwrites it, and
     * cancellation or a failure callback sets it back to null.
     */
    private PostChatAsk mPostChatAsk;
    private PostChatReject mPostChatReject;
    private PostChatAccept mPostChatAccept;

    /**
     * onActivityResult compares the returned "filter_tag" extra with these two values; any other
     * tag leaves the filter label text as it was.
     */
    private static final String SETTINGS_FILTER_TYPE_ALL = "filter_all";
    private static final String SETTINGS_FILTER_TYPE_CUSTOM = "filter_custom";

    /**
     * Parses the sphere, wires the filter entry and shows a loading dialog that stays up until
     * initSphereMembers has bound the deck.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_swipe_card);

        // Coloration dynamique de la status bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ctx.getResources().getColor(R.color.fc_color_topbar));
        }

        // On récupère les informations partagées
        Bundle b = getIntent().getExtras();

        // On récupère la bonne sphere
        try {
            // Gson gives null for a null "sphere" string, so missing extras or a missing sphere
            // end in a NullPointerException; the user sees a generic error and the activity closes
            // before any view is looked up.
            Gson gson = new Gson();
            sphere = gson.fromJson(b.getString("sphere"), new TypeToken<Sphere>() {
            }.getType());

            sphereId = sphere.getId();

        } catch (NullPointerException er) {
            Helper.messageToaster(ctx, ctx.getResources().getString(R.string.generic_error));
            finish();
            return;
        }

        try {
            // getBoolean returns false when the key is absent, so a caller that does not set it
            // gets a plain finish on return.
            forceReloadHome = b.getBoolean("force_reload_home");
        } catch (NullPointerException err) {
            forceReloadHome = false;
        }

        // On se connecte au XMPP client et on init l'activity
        xmpp = XMPPClient.getInstance(thisActivity, ctx);
        xmpp.updateContext(this, ctx);

        // Get views instances
        bReject = (Button) findViewById(R.id.bReject);
        bAccept = (Button) findViewById(R.id.bAccept);
        bEmptyBack = (Button) findViewById(R.id.bEmptyBack);
        ivBack = (ImageView) findViewById(R.id.ivBack);
        ivNewMsg = (ImageView) findViewById(R.id.ivNewMsg);
        ivMessage = (ImageView) findViewById(R.id.ivMessage);
        cardEmptyState = (LinearLayout) findViewById(R.id.cardEmptyState);
        llBtnActions = (LinearLayout) findViewById(R.id.llBtnActions);
        llFilterLabels = (LinearLayout) findViewById(R.id.llFilterLabels);
        swipeLayout = (SwipeFrameLayout) findViewById(R.id.swipeLayout);
        cardStack = (SwipeDeck) findViewById(R.id.swipe_deck);
        tvSettingsFilter = (TextView) findViewById(R.id.tvSettingsFilter);

        // Loading dialog
        progress = new ProgressDialog(ctx, R.style.ProgressBarKY);
        Helper.startLoadingDialog(ctx, progress);


        // Le filtre n'est affiché que si la sphere a des labels
        if (sphere.getSphereLabels().size() != 0) {
            // With no labels the filter row keeps its layout visibility and neither click target
            // opens the settings screen.
            llFilterLabels.setVisibility(View.VISIBLE);

            llFilterLabels.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    gotoSwipeSettingsActivity();
                }
            });

            tvSettingsFilter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    gotoSwipeSettingsActivity();
                }
            });
        }

        initSphereMembers(sphere);
    }

    /**
     * Rebuilds the deck from the filtered sphere the settings screen sends back; sphereType and
     * sphereId keep their first values, since only the member list is taken from the result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // FILTER MEMBERS
        if (requestCode == CODE_FILTER_MEMBRES_BY_LABELS_REQUEST) {

            // Any result other than RESULT_OK leaves the deck, the count and the filter label
            // untouched.
            if (resultCode == RESULT_OK) {

                // Missing result data or a missing "filter_tag" throws here and is caught before
                // the deck changes.
                try {
                    String filterTag = data.getStringExtra("filter_tag");

                    if (filterTag.equals(SETTINGS_FILTER_TYPE_ALL)) {
                        tvSettingsFilter.setText(ctx.getString(R.string.settings_swipe_all));
                    }

                    if (filterTag.equals(SETTINGS_FILTER_TYPE_CUSTOM)) {
                        tvSettingsFilter.setText(ctx.getString(R.string.settings_swipe_custom));
                    }

                    Gson gson = new Gson();
                    sphere = gson.fromJson(data.getStringExtra("sphere"), new TypeToken<Sphere>() {
                    }.getType());

                    // The deck is rebuilt from the full filtered list, so members swiped before
                    // the filter can appear again.
                    adapter = new CardSwipeAdapter(this, sphere.getMembers(), sphereType, sphereId);
                    cardStack.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                    // The new deck starts from its first card, so its swipes are counted afresh
                    swipeCountDone = 0;

                    // Only the new adapter's size is checked here, so a filtered deck with any
                    // members is shown again.
                    settingsAdapterEmptyManage();

                } catch (NullPointerException e) {
                    // Aucune donnée envoyée depuis l'activity de filtre
                }

            }
        }
    }

    @Override
    public void onBackPressed() {
        // Routed through manageReturn so the back key honours forceReloadHome exactly as the back
        // icon does.
        manageReturn();
    }

    //XMPP Saved State
    @Override
    public void onResume() {
        // onPause disconnects, so the connection is reconnected and logged in again each time the
        // activity comes back; any connection error shows a toast and closes the activity.
        super.onResume();
        // The outer catch covers a null client or connection, in which case resuming just goes on
        // without chat.
        try {

            if (!xmpp.getConnection().isConnected()) {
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

        } catch (NullPointerException err) {

        }
    }

    @Override
    public void onPause() {
        // Dropping the connection here is what makes onResume reconnect on every return to the
        // foreground.
        super.onPause();
        try {

            if (xmpp.getConnection().isConnected()) {
                xmpp.getConnection().disconnect();
            }

        } catch (NullPointerException err) {

        }
    }

    // GO TO SWIPE SETTINGS ACTIVITY
    private void gotoSwipeSettingsActivity() {
        Gson gson = new Gson();
        // The current sphere is sent, so after an earlier filter the settings screen receives the
        // filtered member list.
        String serialized = gson.toJson(sphere);

        Intent swipeSettings = new Intent(ctx, SwipeSettingsActivity.class);
        swipeSettings.putExtra("sphere", serialized);

        // The same request code is what onActivityResult checks before reading the result.
        startActivityForResult(swipeSettings, CODE_FILTER_MEMBRES_BY_LABELS_REQUEST);
    }

    // INIT ADAPTER AND SWIPE
    private void initSphereMembers(Sphere sph) {
        // sphereType is set only here, so adapters built later for filtered results reuse this
        // value.
        sphereType = sph.getSphereType().getName();
        members = sph.getMembers();
        adapter = new CardSwipeAdapter(this, members, sphereType, sphereId);
        cardStack.setAdapter(adapter);
        cardStack.setLeftImage(R.id.img_right);
        cardStack.setRightImage(R.id.img_left);
        // Each callback counts the swipe before sending its request, so the empty state appears as
        // soon as the last card leaves; position indexes into the adapter bound at that moment.
        cardStack.setEventCallback(new SwipeDeck.SwipeEventCallback() {
            @Override
            public void cardSwipedLeft(int position) {
                checkAdapterCount(true);
                swipeLeft(adapter.getItem(position));
            }

            @Override
            public void cardSwipedRight(int position) {
                checkAdapterCount(true);
                swipeRight(adapter.getItem(position));
            }

            @Override
            public void cardsDepleted() {

            }

            @Override
            public void cardActionDown() {

            }

            @Override
            public void cardActionUp() {

            }
        });

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                manageReturn();
            }
        });

        bReject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No request is sent here; the buttons only move the top card, and requests are
                // sent solely from the event callback above.
                cardStack.swipeTopCardLeft(180);
            }
        });

        bAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cardStack.swipeTopCardRight(180);
            }
        });

        // Checked without counting, so a sphere with no members opens straight on the empty state:
        // 0 - 0 = 0 is not above zero.
        checkAdapterCount(false);

        ivMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the main screen on its chat tab and closes this one whatever
                // forceReloadHome says.
                Intent mainIntent = new Intent(ctx, MainActivity.class);
                mainIntent.putExtra("vp_pos", MainActivity.TAB_CHAT_ID);
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(mainIntent);
                finish();
            }
        });

        // UNLOAD DIALOG
        if (progress.isShowing()) {
            Helper.stopLoadingDialog(ctx, progress);
        }
    }

    private void manageReturn() {
        if (forceReloadHome) {
            // Open HOME
            Intent intentMainChat = new Intent(ctx, MainActivity.class);
            // CLEAR_TOP removes activities above an existing MainActivity in the task, so back
            // from home does not return here.
            intentMainChat.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intentMainChat);
            finish();
        } else {
            finish();
        }
    }

    public void showNewMsgElement() {
        // The change is posted with runOnUiThread, so this can be called from a non-UI thread;
        // nothing is posted while the icon is already visible.
        if (ivNewMsg.getVisibility() != View.VISIBLE) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ivNewMsg.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Remaining cards are the adapter size minus swipes done; with 3 members, after the second
     * swipe 3 - 2 = 1 keeps the deck, after the third 3 - 3 = 0 swaps in the empty state.
     * bMustCount is false only for the first check after binding.
     */
    private void checkAdapterCount(Boolean bMustCount) {
        if (bMustCount) {
            swipeCountDone++;
        }

        Integer counter = adapter.getCount();

        if ((counter - swipeCountDone) <= 0) {
            showEmptyStateCardSwipe();
        } else {
            hideEmptyStateCardSwipe();
        }
    }

    /**
     * Ignores swipeCountDone and looks only at the adapter size; it runs right after a new adapter
     * is set and the count is reset to 0.
     */
    private void settingsAdapterEmptyManage() {
        Integer counter = adapter.getCount();

        if (counter <= 0) {
            showEmptyStateCardSwipe();
        } else {
            hideEmptyStateCardSwipe();
        }
    }

    private void hideEmptyStateCardSwipe() {
        // Each visibility is written only when it differs from the wanted state, both here and in
        // showEmptyStateCardSwipe.
        if (cardEmptyState.getVisibility() != View.GONE) {
            cardEmptyState.setVisibility(View.GONE);
        }

        if (swipeLayout.getVisibility() != View.VISIBLE) {
            swipeLayout.setVisibility(View.VISIBLE);
        }

        if (llBtnActions.getVisibility() != View.VISIBLE) {
            llBtnActions.setVisibility(View.VISIBLE);
        }
    }

    private void showEmptyStateCardSwipe() {
        if (swipeLayout.getVisibility() != View.GONE) {
            swipeLayout.setVisibility(View.GONE);
        }

        if (llBtnActions.getVisibility() != View.GONE) {
            llBtnActions.setVisibility(View.GONE);
        }

        if (cardEmptyState.getVisibility() != View.VISIBLE) {
            cardEmptyState.setVisibility(View.VISIBLE);
        }

        // The listener is set again on each call; it calls finish directly, so unlike manageReturn
        // it never opens MainActivity when forceReloadHome is set.
        bEmptyBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void swipeLeft(UserProfile userChat) {
        // The member's user URL identifies the target in every request this activity sends.
        String userUrl = userChat.getUser().getUserInfos().getUserUrl();

        // Envoi du swipe vers l'API REST
        mPostSwipeUser = new PostSwipeUser(userUrl, sphereId, 0);
        // The last argument 0 marks a left swipe; no chat request goes with it.
        mPostSwipeUser.execute((Void) null);
    }

    private void swipeRight(UserProfile userChat) {
        String userUrl = userChat.getUser().getUserInfos().getUserUrl();

        try {
            // Three outcomes: a notification whose type code is "CHAT_ASK" accepts the pending
            // request; a missing notification, type or code throws and asks for a chat instead;
            // any other code sends neither. The swipe is posted with 1 in every case.
            if (userChat.getNotification().getNotificationType().getCode().equals("CHAT_ASK")) {
                // Accepter demande de conversation
                acceptChat(userUrl);
            }

        } catch (NullPointerException e) {
            // Demander conversation
            askChat(userUrl);
        }

        // Envoi du swipe vers l'API REST
        mPostSwipeUser = new PostSwipeUser(userUrl, sphereId, 1);
        mPostSwipeUser.execute((Void) null);
    }

    /**
     * Each helper creates a fresh task, stores it in its field and runs it at once with no
     * parameters.
     */
    private void acceptChat(String userUrl) {
        mPostChatAccept = new PostChatAccept(userUrl);
        mPostChatAccept.execute((Void) null);
    }

    private void rejectChat(String userUrl) {
        mPostChatReject = new PostChatReject(userUrl);
        mPostChatReject.execute((Void) null);
    }

    private void askChat(String userUrl) {
        mPostChatAsk = new PostChatAsk(userUrl);
        mPostChatAsk.execute((Void) null);
    }


    /**
     * REST API - POST swipe user
     */
    public class PostSwipeUser extends AsyncTask<Void, Void, Boolean> {

        private final Integer mSphereId;
        private final Integer mAccepted;
        private final String mUserUrl;

        /**
         * accepted is 1 from swipeRight and 0 from swipeLeft.
         */
        PostSwipeUser(String userUrl, Integer sphereId, Integer accepted) {
            mUserUrl = userUrl;
            mSphereId = sphereId;
            mAccepted = accepted;
        }

        /**
         * Runs off the UI thread; the result is true only when postSwipeUser returns without
         * throwing, and a RetrofitError or any other exception is logged and gives false.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            // Obtention du service REST
            final ApiServicesInterface apiService = ApiServiceProvider.getInstance(ctx).getApiService();
            Boolean b;

            try {

                apiService.postSwipeUser(ApiServiceProvider.getAccessTokenUser(ctx), mUserUrl, mSphereId, mAccepted);
                b = true;

            } catch (RetrofitError re) {
                Log.e("App", "Register failed");
                Log.e("App", "/" + re.getMessage());
                b = false;
            } catch (Exception e) {
                Log.e("App", "" + e.getMessage());
                b = false;
            }

            return b;
        }

        /**
         * Runs on the UI thread after the request, so the toast can be shown directly.
         */
        @Override
        protected void onPostExecute(Boolean success) {
            // A swipe the server did not take is not silently lost
            if (!success) {
                Helper.messageToaster(ctx, ctx.getString(R.string.generic_error));
            }
        }

        @Override
        protected void onCancelled() {
            // Clears the field so a cancelled task is no longer referenced by the activity.
            mPostSwipeUser = null;
        }
    }

    /**
     * REST API - POST chat ask
     */
    public class PostChatAsk extends AsyncTask<Void, Void, Boolean> {

        private final String mUserUrl;

        PostChatAsk(String userUrl) {
            mUserUrl = userUrl;
        }

        /**
         * The request is handed a callback, so b only says whether the call itself threw; no
         * onPostExecute reads it, and server errors surface only through the failure toast.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            // Obtention du service REST
            final ApiServicesInterface fcService = ApiServiceProvider.getInstance(ctx).getApiService();
            Boolean b;

            try {

                RestCallback<String> callback = new RestCallback<String>() {

                    @Override
                    public void failure(RestError restError) {
                        Helper.messageToaster(ctx, restError.getMessage());
                        // Clearing the field after a failure leaves the next askChat to start from
                        // a new task.
                        mPostChatAsk = null;
                    }

                    // Success needs no action, because the card has already left the deck.
                    @Override
                    public void success(String res, Response response) {}

                };

                fcService.postChatAsk(ApiServiceProvider.getAccessTokenUser(ctx), mUserUrl, callback);
                b = true;

            } catch (RetrofitError re) {
                Log.e("App", "Register failed");
                Log.e("App", "/" + re.getMessage());
                b = false;
            } catch (Exception e) {
                Log.e("App", "" + e.getMessage());
                b = false;
            }

            return b;
        }

        @Override
        protected void onCancelled() {
            mPostChatAsk = null;
        }
    }

    /**
     * REST API - POST chat reject
     */
    public class PostChatReject extends AsyncTask<Void, Void, Boolean> {

        private final String mUserUrl;

        PostChatReject(String userUrl) {
            mUserUrl = userUrl;
        }

        /**
         * Built the same way as PostChatAsk, against postChatReject; a failure shows the error
         * message and clears mPostChatReject.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            // Obtention du service REST
            final ApiServicesInterface fcService = ApiServiceProvider.getInstance(ctx).getApiService();
            Boolean b;

            try {

                RestCallback<String> callback = new RestCallback<String>() {

                    @Override
                    public void failure(RestError restError) {
                        Helper.messageToaster(ctx, restError.getMessage());
                        mPostChatReject = null;
                    }

                    @Override
                    public void success(String res, Response response) {

                    }

                };

                fcService.postChatReject(ApiServiceProvider.getAccessTokenUser(ctx), mUserUrl, callback);
                b = true;

            } catch (RetrofitError re) {
                Log.e("App", "Register failed");
                Log.e("App", "/" + re.getMessage());
                b = false;
            } catch (Exception e) {
                Log.e("App", "" + e.getMessage());
                b = false;
            }

            return b;
        }

        @Override
        protected void onCancelled() {
            mPostChatReject = null;
        }
    }

    /**
     * REST API - POST chat accept
     */
    public class PostChatAccept extends AsyncTask<Void, Void, Boolean> {

        private final String mUserUrl;

        PostChatAccept(String userUrl) {
            mUserUrl = userUrl;
        }

        /**
         * Started from swipeRight only when the member's notification code is "CHAT_ASK"; the
         * result again reflects only whether the call threw.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            // Obtention du service REST
            final ApiServicesInterface fcService = ApiServiceProvider.getInstance(ctx).getApiService();
            Boolean b;

            try {

                RestCallback<String> callback = new RestCallback<String>() {

                    @Override
                    public void failure(RestError restError) {
                        Helper.messageToaster(ctx, restError.getMessage());
                        // As in the other chat tasks, the failure callback both shows the server's
                        // message and drops the stored task.
                        mPostChatAccept = null;
                    }

                    @Override
                    public void success(String res, Response response) {

                    }

                };

                fcService.postChatAccept(ApiServiceProvider.getAccessTokenUser(ctx), mUserUrl, callback);
                b = true;

            } catch (RetrofitError re) {
                Log.e("App", "Register failed");
                Log.e("App", "/" + re.getMessage());
                b = false;
            } catch (Exception e) {
                Log.e("App", "" + e.getMessage());
                b = false;
            }

            return b;
        }

        @Override
        protected void onCancelled() {
            mPostChatAccept = null;
        }
    }

}
