/*
 * Runs the app's main screen: a ViewPager of four or five fragment pages driven by a bottom bar of
 * tab icons, plus an XMPP chat connection and push registration. onCreate wires the views and
 * sizes the pager from the QR flag. When the user is authenticated it connects to XMPP and starts
 * push registration, then restores the page requested by the "vp_pos" extra. Page changes by
 * swipe, tab tap or gotoListHome reach onPageSelected, which recolours icons through selectTab and
 * sends users lacking rights to RegisterActivity. onPause drops the XMPP connection and onResume
 * reopens it, while the public badge, adapter and chat-reload methods let other components update
 * this screen.
 */
package com.jaldarix.sphere;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jaldarix.API.ApiServiceProvider;
import com.jaldarix.API.ApiServicesInterface;
import com.jaldarix.sphere.adapters.TabsPagerAdapter;
import com.jaldarix.sphere.fragments.ChatFragment;
import com.jaldarix.sphere.vars.GlobalVars;
import com.jaldarix.tools.AppDatasManager;
import com.jaldarix.tools.Helper;
import com.jaldarix.tools.XMPPClient;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;

import retrofit.RetrofitError;

@SuppressWarnings("ResourceType")
public class MainActivity extends AppCompatActivity {

    Context ctx = this;
    Activity thisActivity = this;
    /**
     * Set once the new-notification badge has been hidden; from then on showNewNotifElement no
     * longer shows the badge for this activity instance.
     */
    Boolean hasAlreadyHideNewNotifIndicator = false;

    /**
     * Tab ids double as ViewPager page indexes, so TAB_SCAN_ID (4) only exists as a page when
     * vpTabsNumber is 5.
     */
    public static final int TAB_HOME_ID = 0;
    public static final int TAB_NOTIFS_ID = 1;
    public static final int TAB_CHAT_ID = 2;
    public static final int TAB_PROFILE_ID = 3;
    public static final int TAB_SCAN_ID = 4;
    /**
     * Last tab passed to selectTab; it follows icon selection, not the pager directly.
     */
    public Integer tabCurrentPos = 0;

    /**
     * Page count handed to TabsPagerAdapter; onCreate resets it to 4 or 5 from
     * GlobalVars.QR_CODE_ENABLED before building the adapter.
     */
    private int vpTabsNumber = 4;

    private static final int REQUEST_FINE_LOCATION = 0;
    private static final int REQUEST_CAMERA = 1;
    /**
     * Request code that onActivityResult reacts to by restarting this activity.
     */
    public static final int REQUEST_PERMISSION_SETTING = 1357;

    ViewPager viewPager;
    ProgressDialog progress;
    Integer vpPosition;

    XMPPClient xmpp;
    public TabsPagerAdapter adapter;

    LinearLayout llTabBottom;
    LinearLayout llTabHome, llTabNotifs, llTabScan, llTabChat, llTabProfil;
    ImageView ivTabHome, ivTabNotifs, ivTabChat, ivTabProfil, ivTabScan;
    ImageView ivNewMsg, ivNewNotif;

    GoogleCloudMessaging gcm;
    /**
     * Push registration id, written on the background thread in registerGCM and read in
     * onPostExecute; it stays null if registration throws.
     */
    String regid;

    XMPPTCPConnection mConnection;

    /**
     * Assigned from outside this class; forceReloadChatFragment does nothing while it is null.
     */
    public ChatFragment chatFragment = null;

    PostGcmId mPostGcmIdTask;

    private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ctx.getResources().getColor(R.color.fc_color_topbar));
        }
        // getExtras returns null when the launching intent carried no extras, so getInt throws and
        // vpPosition becomes null; with extras but no "vp_pos" key, getInt yields 0 and the home
        // page is chosen.
        Bundle extras = getIntent().getExtras();
        try {
            vpPosition = extras.getInt("vp_pos");
        } catch (NullPointerException e) {
            vpPosition = null;
        }
        // The not-connected screen is launched, but the setup below still runs in this activity.
        if (!Helper.isOnline(ctx)) {
            Helper.launchNotConnectedScreen(thisActivity, TAB_HOME_ID);
        }
        llTabHome = (LinearLayout) findViewById(R.id.llTabHome);
        llTabNotifs = (LinearLayout) findViewById(R.id.llTabNotifs);
        llTabChat = (LinearLayout) findViewById(R.id.llTabChat);
        llTabProfil = (LinearLayout) findViewById(R.id.llTabProfil);
        llTabScan = (LinearLayout) findViewById(R.id.llTabScan);
        llTabBottom = (LinearLayout) findViewById(R.id.llTabBottom);
        ivTabHome = (ImageView) findViewById(R.id.ivTabHome);
        ivTabChat = (ImageView) findViewById(R.id.ivTabChat);
        ivTabNotifs = (ImageView) findViewById(R.id.ivTabNotifs);
        ivTabProfil = (ImageView) findViewById(R.id.ivTabProfil);
        ivTabScan = (ImageView) findViewById(R.id.ivTabScan);
        ivNewMsg = (ImageView) findViewById(R.id.ivNewMsg);
        ivNewNotif = (ImageView) findViewById(R.id.ivNewNotif);

        /** Cache l'onglet de QR Code s'il est désactivé */
        if (!GlobalVars.QR_CODE_ENABLED) {
            llTabScan.setVisibility(View.GONE);
            vpTabsNumber = 4;
        } else {
            vpTabsNumber = 5;
        }

        // XMPP is set up only for an authenticated user with stored user data; otherwise xmpp
        // stays null and onResume and onPause skip it through their NullPointerException catch.
        if (Helper.checkIfAuth(ctx) && AppDatasManager.getUserAppDatas(ctx) != null) {
            connectToXMPPServer();
        }

        // registerGCM performs its own authentication check.
        registerGCM();

        progress = new ProgressDialog(ctx, R.style.ProgressBarKY);

        viewPager = (ViewPager) findViewById(R.id.pager);

        // Page count comes from vpTabsNumber, so this must follow the QR check above.
        adapter = new TabsPagerAdapter(getSupportFragmentManager(), vpTabsNumber);

        viewPager.setAdapter(adapter);
        // The listener is attached before the initial setCurrentItem below, so a restored non-zero
        // position also goes through the rights check.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Home and scan are open to anyone; every other page needs checkRights, and a
                // failed check opens RegisterActivity flagged to return here, then finishes this
                // activity.
                if (position == TAB_HOME_ID) {
                    selectTab(position);
                } else if (position == TAB_SCAN_ID) {
                    selectTab(position);
                } else {
                    if (checkRights()) {
                        selectTab(position);
                    } else {
                        Intent intentRegister = new Intent(MainActivity.this.ctx, RegisterActivity.class);
                        intentRegister.putExtra("force_return_to_main_activity", true);
                        startActivity(intentRegister);
                        MainActivity.this.finish();
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
        });

        // selectTab is called directly so the icon is tinted even when setCurrentItem fires no
        // page change, e.g. vp_pos 0 while page 0 is already current; vpPosition is cleared so the
        // request is applied once.
        if (vpPosition != null) {
            viewPager.setCurrentItem(vpPosition);
            selectTab(vpPosition);
            vpPosition = null;
        } else {
            // With no requested page only the home icon is tinted; the other icons keep the look
            // given by the layout.
            Drawable d = Helper.getColoredIntDrawable(ctx, R.drawable.home, R.color.fc_color_primary);
            ivTabHome.setImageDrawable(d);
        }

        // Tab taps only move the pager, so highlighting and the rights check all happen in
        // onPageSelected.
        llTabHome.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(TAB_HOME_ID);
            }
        });

        llTabNotifs.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(TAB_NOTIFS_ID);
            }
        });

        llTabChat.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(TAB_CHAT_ID);
            }
        });

        llTabProfil.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(TAB_PROFILE_ID);
            }
        });

        llTabScan.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(TAB_SCAN_ID);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // xmpp is null when onCreate skipped connectToXMPPServer, and the outer catch then
            // makes this a no-op; otherwise the client is handed this activity again before
            // connect and login, the same order connectToXMPPServer uses.
            if (!xmpp.getConnection().isConnected()) {
                try {
                    xmpp.updateContext(thisActivity, ctx);
                    xmpp.getConnection().connect();
                    xmpp.getConnection().login();
                } catch (SmackException e) {
                    e.printStackTrace();
                    Helper.messageToaster(ctx, ctx.getString(R.string.xmpp_connection_error));
                } catch (IOException e) {
                    e.printStackTrace();
                    Helper.messageToaster(ctx, ctx.getString(R.string.xmpp_connection_error));
                } catch (XMPPException e) {
                    e.printStackTrace();
                    Helper.messageToaster(ctx, ctx.getString(R.string.xmpp_connection_error));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Helper.messageToaster(ctx, ctx.getString(R.string.xmpp_connection_error));
                }
            }
        } catch (NullPointerException e) {
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Pairs with onResume: the connection is closed while the activity is in the
            // background and reopened when it comes back.
            if (xmpp.getConnection().isConnected()) {
                xmpp.getConnection().disconnect();
            }
        } catch (NullPointerException e) {
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Finishing and relaunching with the same intent rebuilds the screen from scratch while
        // keeping its extras, such as vp_pos.
        if (requestCode == REQUEST_PERMISSION_SETTING) {
            finish();
            startActivity(getIntent());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Asks the chat fragment to refresh with false as its argument; nothing happens until
     * chatFragment is assigned.
     */
    public void forceReloadChatFragment() {
        if (chatFragment != null) {
            chatFragment.refreshAction(false);
        }
    }

    public void gotoListHome() {
        // The change goes through onPageSelected.
        viewPager.setCurrentItem(TAB_HOME_ID);
    }

    private void unSelectAllTab() {
        ivTabHome.setImageDrawable(unSelectIconColor(TAB_HOME_ID));
        ivTabNotifs.setImageDrawable(unSelectIconColor(TAB_NOTIFS_ID));
        ivTabChat.setImageDrawable(unSelectIconColor(TAB_CHAT_ID));
        ivTabProfil.setImageDrawable(unSelectIconColor(TAB_PROFILE_ID));
        ivTabScan.setImageDrawable(unSelectIconColor(TAB_SCAN_ID));
    }

    private void selectTab(int tabId) {
        // All five icons are reset to grey first so only the chosen one ends up tinted; choosing
        // notifications or chat also hides that tab's new-item badge.
        unSelectAllTab();
        tabCurrentPos = tabId;
        Drawable dColored;
        switch (tabId) {
            case TAB_HOME_ID:
                dColored = selectIconColor(TAB_HOME_ID);
                ivTabHome.setImageDrawable(dColored);
                break;
            case TAB_NOTIFS_ID:
                dColored = selectIconColor(TAB_NOTIFS_ID);
                ivTabNotifs.setImageDrawable(dColored);
                hideNewNotifElement();
                break;
            case TAB_CHAT_ID:
                dColored = selectIconColor(TAB_CHAT_ID);
                ivTabChat.setImageDrawable(dColored);
                hideNewMsgElement();
                break;
            case TAB_PROFILE_ID:
                dColored = selectIconColor(TAB_PROFILE_ID);
                ivTabProfil.setImageDrawable(dColored);
                break;
            case TAB_SCAN_ID:
                dColored = selectIconColor(TAB_SCAN_ID);
                ivTabScan.setImageDrawable(dColored);
                break;
            default:
                break;
        }
    }

    /**
     * Maps a tab id to its icon tinted grey; an id outside 0..4 yields null.
     */
    private Drawable unSelectIconColor(int tab) {
        Drawable d = null;
        switch (tab) {
            case TAB_HOME_ID:
                d = Helper.getColoredIntDrawable(ctx, R.drawable.home, R.color.fc_color_grey_text);
                break;
            case TAB_NOTIFS_ID:
                d = Helper.getColoredIntDrawable(ctx, R.drawable.notif, R.color.fc_color_grey_text);
                break;
            case TAB_CHAT_ID:
                d = Helper.getColoredIntDrawable(ctx, R.drawable.messagerie, R.color.fc_color_grey_text);
                break;
            case TAB_PROFILE_ID:
                d = Helper.getColoredIntDrawable(ctx, R.drawable.profil, R.color.fc_color_grey_text);
                break;
            case TAB_SCAN_ID:
                d = Helper.getColoredIntDrawable(ctx, R.drawable.qr, R.color.fc_color_grey_text);
                break;
            default:
                break;
        }
        return d;
    }

    /**
     * Same id-to-icon mapping as unSelectIconColor, tinted with the primary colour instead.
     */
    private Drawable selectIconColor(int tab) {
        Drawable d = null;
        switch (tab) {
            case TAB_HOME_ID:
                d = Helper.getColoredIntDrawable(ctx, R.drawable.home, R.color.fc_color_primary);
                break;
            case TAB_NOTIFS_ID:
                d = Helper.getColoredIntDrawable(ctx, R.drawable.notif, R.color.fc_color_primary);
                break;
            case TAB_CHAT_ID:
                d = Helper.getColoredIntDrawable(ctx, R.drawable.messagerie, R.color.fc_color_primary);
                break;
            case TAB_PROFILE_ID:
                d = Helper.getColoredIntDrawable(ctx, R.drawable.profil, R.color.fc_color_primary);
                break;
            case TAB_SCAN_ID:
                d = Helper.getColoredIntDrawable(ctx, R.drawable.qr, R.color.fc_color_primary);
                break;
            default:
                break;
        }
        return d;
    }

    /**
     * Only an access token whose type is "oauth2" counts as having rights; any other type makes
     * onPageSelected redirect to registration.
     */
    private Boolean checkRights() {
        Boolean res = false;
        if (ApiServiceProvider.getAccessTokenType(ctx).equals("oauth2")) {
            res = true;
        }
        return res;
    }

    public void showNewMsgElement() {
        // The visibility check runs on the caller's thread and only the change itself is posted to
        // the UI thread, so these badge methods can be called from background code.
        if (ivNewMsg.getVisibility() != View.VISIBLE) {
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ivNewMsg.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    public void showNewNotifElement() {
        // After hideNewNotifElement has hidden the badge once, this check keeps it from being
        // shown again.
        if (!hasAlreadyHideNewNotifIndicator) {
            if (ivNewNotif.getVisibility() != View.VISIBLE) {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ivNewNotif.setVisibility(View.VISIBLE);
                    }
                });
            }
        }
    }

    public void hideNewMsgElement() {
        if (ivNewMsg.getVisibility() != View.GONE) {
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ivNewMsg.setVisibility(View.GONE);
                }
            });
        }
    }

    public void hideNewNotifElement() {
        // The flag is set only when the badge was VISIBLE or INVISIBLE, not when it was already
        // GONE.
        if (ivNewNotif.getVisibility() != View.GONE) {
            hasAlreadyHideNewNotifIndicator = true;
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ivNewNotif.setVisibility(View.GONE);
                }
            });
        }
    }

    public void updateAdapter() {
        // Posting notifyDataSetChanged to the UI thread lets callers on any thread refresh the
        // pager's pages.
        MainActivity.this.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                viewPager.getAdapter().notifyDataSetChanged();
            }
        });
    }

    private void connectToXMPPServer() {
        xmpp = XMPPClient.getInstance(thisActivity, ctx);
        // The connection is kept in mConnection; connect or login failures here are only printed,
        // with no toast, unlike in onResume.
        mConnection = xmpp.getConnection();
        xmpp.updateContext(thisActivity, ctx);
        try {
            mConnection.connect();
            mConnection.login();
        } catch (SmackException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XMPPException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void registerGCM() {
        if (Helper.checkIfAuth(ctx)) {
            // Registration is blocking network work, so it runs in doInBackground; an IOException
            // is logged and leaves regid unchanged.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    try {
                        if (gcm == null) {
                            gcm = GoogleCloudMessaging.getInstance(ctx);
                        }
                        regid = gcm.register(SENDER_ID);
                    } catch (IOException e) {
                        Log.e("App", "" + e.getMessage());
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    // Without a registration id there is nothing to post
                    if (regid != null) {
                        mPostGcmIdTask = new PostGcmId(regid);
                        mPostGcmIdTask.execute((Void) null);
                    }
                }
            }.execute();
        }
    }

    /**
     * Sends the push registration token to the API as a "gcm" device for the current user's access
     * token; Retrofit and other failures are logged and become a false result.
     */
    public class PostGcmId extends AsyncTask<Void, Void, Boolean> {

        private final String mToken;

        PostGcmId(String token) {
            mToken = token;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            ApiServicesInterface apiService = ApiServiceProvider.getInstance(ctx).getApiService();
            Boolean b;
            try {
                apiService.postPushDeviceAdd(ApiServiceProvider.getAccessTokenUser(ctx), "gcm", mToken);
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
            // Drops the activity's reference to this task when it is cancelled.
            mPostGcmIdTask = null;
        }
    }

}
