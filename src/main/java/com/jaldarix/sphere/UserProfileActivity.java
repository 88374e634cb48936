/*
 * Shows another user's profile, fetched from the server by the "user_url" extra, and lets the
 * viewer report the user, block or unblock a contact, and move through the chat request flow.
 * onCreate reads the extras, binds the views and starts one of two fetch tasks; their success
 * callbacks store the result in mUserProfile and call initUserProfile, which fills the views and
 * wires every button from the block state and the notification code. The action button goes
 * through manageActionClicked, which sends a chat request, accepts a request and then opens the
 * chat, or opens the chat directly. A finished block change sets mustReloadListChat, which
 * manageReturn reads when the screen is left. redirectToChatActivity reads mUserProfile, so it
 * only works after a fetch has succeeded.
 */
package com.jaldarix.sphere;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jaldarix.API.ApiServiceProvider;
import com.jaldarix.API.ApiServicesInterface;
import com.jaldarix.API.RestCallback;
import com.jaldarix.API.RestError;
import com.jaldarix.models.v2.User;
import com.jaldarix.models.v2.UserProfile;
import com.jaldarix.tools.AppDatasManager;
import com.jaldarix.tools.Helper;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Every server call runs in an inner AsyncTask subclass that uses the activity's fields and
 * methods directly, so the task results land on this screen's state.
 */
public class UserProfileActivity extends AppCompatActivity {

    /**
     * Alias of the activity itself, used by the inner tasks and anonymous listeners for resources,
     * toasts and the API provider.
     */
    private Context ctx = this;

    /**
     * Each task field holds the latest task of its kind and is set back to null in onCancelled or
     * in that task's failure callback.
     */
    private GetUserByUrlWithSpecifiedSphere mGetUserByUrlWithSpecifiedSphere;
    private GetUserByUrl mGetUserByUrl;
    private PostAbuseTask mPostAbuseTask;
    private PostChatAsk mPostChatAsk;
    private PostUserBlock mPostUserBlock;

    private PostChatAccept mPostChatAccept;

    /**
     * Profile URL taken from the intent extras; it is also the URL used for the fetch and for
     * abuse reports.
     */
    private String userUrl = null;
    private String userLabel = null;
    private String userName = null;
    private Integer sphereId = null;
    private String userPictureUrl = null;
    /**
     * Notification code from the last loaded profile, or null when there is none or the user is
     * blocked; it chooses both the button text and the click action.
     */
    private String typeNotif = null;
    /**
     * Set only by a successful fetch; the block callback and redirectToChatActivity both read it.
     */
    private UserProfile mUserProfile = null;
    /**
     * comeFromListChat and mustReloadListChat together decide in manageReturn whether leaving
     * rebuilds MainActivity.
     */
    private Boolean comeFromListChat = false;
    private Boolean mustReloadListChat = false;

    private ImageView ivProfilePicture;
    private ImageView ivAbuseAction;
    private ImageView ivBlockAction;
    private ImageView ivBack;
    private Button bAction;
    private TextView tvFullname;
    private TextView tvJob;
    private TextView tvSociety;
    private TextView tvResume;
    private TextView tvUserLabel;
    private ScrollView mScrollView;
    private RelativeLayout rlHeader;
    private LinearLayout llLinkedin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ctx.getResources().getColor(R.color.fc_color_topbar));
        }

        // getExtras returns null when the intent carries no extras, so each read below is wrapped
        // to catch the NullPointerException and fall back to a default.
        Bundle b = getIntent().getExtras();
        try {
            // Missing extras leave the screen without a URL to load, so a generic error is shown
            // and finish is requested.
            userUrl = b.getString("user_url");
        } catch (NullPointerException e1) {
            userUrl = null;
            Helper.messageToaster(ctx, ctx.getResources().getString(R.string.generic_error));
            finish();
        }
        try {
            userLabel = b.getString("user_label");
        } catch (NullPointerException e1) {
            userLabel = null;
        }
        try {
            // Bundle.getInt gives 0 for an absent key, so sphereId becomes null only when there
            // are no extras at all, and that case uses the plain fetch.
            sphereId = b.getInt("sphere_id");
        } catch (NullPointerException e1) {
            sphereId = null;
        }
        try {
            comeFromListChat = b.getBoolean("come_from_list_chat");
        } catch (NullPointerException e1) {
            comeFromListChat = false;
        }

        ivBack = (ImageView) findViewById(R.id.ivBack);
        ivBlockAction = (ImageView) findViewById(R.id.ivBlockAction);
        ivAbuseAction = (ImageView) findViewById(R.id.ivAbuseAction);
        ivProfilePicture = (ImageView) findViewById(R.id.ivProfilePicture);
        bAction = (Button) findViewById(R.id.bAction);
        tvFullname = (TextView) findViewById(R.id.tvFullname);
        tvJob = (TextView) findViewById(R.id.tvJob);
        tvSociety = (TextView) findViewById(R.id.tvSociety);
        tvResume = (TextView) findViewById(R.id.tvResume);
        tvUserLabel = (TextView) findViewById(R.id.tvUserLabel);
        mScrollView =(ScrollView)findViewById(R.id.scroll_view);
        rlHeader = (RelativeLayout) findViewById(R.id.rlHeader);
        llLinkedin = (LinearLayout)findViewById(R.id.llLinkedin);

        // The label view only appears when a label was passed; otherwise it keeps the visibility
        // set in the layout.
        if(userLabel!=null){
            tvUserLabel.setVisibility(View.VISIBLE);
            tvUserLabel.setText(userLabel);
        }

        // Before the profile loads the back arrow simply finishes; initUserProfile later replaces
        // this listener with one that goes through manageReturn.
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Header turns opaque past a scroll threshold; picture scrolls with a parallax effect
        mScrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {

            @Override
            public void onScrollChanged() {
                int top = mScrollView.getScrollY();
                // Past 330 px of scroll the header switches from the gradient to a solid color.
                // The picture moves at half the scroll speed: at scrollY 400 it is placed at y
                // 200, and back at the top at y 0.
                if(top>330){
                    rlHeader.setBackgroundColor(ctx.getResources().getColor(R.color.fc_color_topbar));
                }else{
                    rlHeader.setBackground(ctx.getResources().getDrawable(R.drawable.gradient_top_black_bottom_transparent));
                }
                // With a positive scrollY the picture is moved to half that value; at scrollY 0 it
                // is reset to exactly 0.
                if(top!=0){
                    int newTop = (int) (top*0.5F);
                    ivProfilePicture.setY(newTop);
                }else{
                    ivProfilePicture.setY(0);
                }
            }
        });

        // The sphere-specific fetch is chosen whenever extras exist, even when "sphere_id" was
        // absent and read as 0.
        if(sphereId!=null){
            mGetUserByUrlWithSpecifiedSphere = new GetUserByUrlWithSpecifiedSphere(sphereId);
            mGetUserByUrlWithSpecifiedSphere.execute((Void)null);
        }else{
            mGetUserByUrl = new GetUserByUrl();
            mGetUserByUrl.execute((Void)null);
        }
    }

    /**
     * The system back key and the loaded back arrow share manageReturn, so both honour the chat
     * list reload rule.
     */
    @Override
    public void onBackPressed(){
        manageReturn();
    }

    /**
     * Runs after each successful fetch and again after each block change, so every listener and
     * visibility set here must be reset on both paths.
     */
    private void initUserProfile(final UserProfile userProfile){
        final User user = userProfile.getUser();
        // Cleared first so a rerender for a blocked user, or for a profile without a notification,
        // does not keep the previous code.
        typeNotif = null;
        userName = user.getUserInfos().getFullname();
        userPictureUrl = user.getUserInfos().getProfilPicture();

        tvFullname.setText(userName);
        tvJob.setText(user.getUserInfos().getJob());
        tvSociety.setText(user.getUserInfos().getJobSociety());
        tvResume.setText(user.getUserInfos().getResume());

        // The LinkedIn row shows only when a link exists; the link is parsed into a browser intent
        // at click time.
        if(user.getUserApps().getLinkedin()!=null){
            llLinkedin.setVisibility(View.VISIBLE);
            llLinkedin.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(user.getUserApps().getLinkedin()));
                    startActivity(browserIntent);
                }
            });
        }

        // Blocking is offered only for contacts; for anyone else the icon is hidden and its
        // listener removed so an old listener cannot fire after a rerender.
        if(user.getIsContact()){
            ivBlockAction.setVisibility(View.VISIBLE);
            ivBlockAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Dialog d = createBlockDialog(userProfile);
                    d.show();
                }
            });
        }else{
            ivBlockAction.setVisibility(View.INVISIBLE);
            ivBlockAction.setOnClickListener(null);
        }

        // The report dialog uses the activity's userUrl from the extras, not the URL inside the
        // loaded profile.
        ivAbuseAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Dialog d = createAbuseDialog(userUrl);
                d.show();
            }
        });

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               manageReturn();
            }
        });

        // The picture URL goes through Helper.formatSphereLinkForDebug before Picasso loads it,
        // fitted and center-cropped into the header image.
        Picasso.with(ctx).load(Helper.formatSphereLinkForDebug(user.getUserInfos().getProfilPicture())).fit().centerCrop().into(ivProfilePicture);

        // A blocked user gets a red, inert button whatever the notification says, and typeNotif
        // stays null.
        if(userProfile.getUser().getIsBlocked()){
                bAction.setBackgroundColor(ctx.getResources().getColor(R.color.fc_color_red));
            bAction.setText(R.string.blocked_user);
            bAction.setTextColor(ctx.getResources().getColor(R.color.fc_color_white));
            bAction.setOnClickListener(null);
        }else {
            bAction.setBackgroundColor(ctx.getResources().getColor(R.color.fc_color_primary));
            bAction.setTextColor(ctx.getResources().getColor(R.color.fc_color_associated));
            // Otherwise the notification type code, when present, sets both the button label and
            // what a click does.
            if(userProfile.getNotification()!=null){
                typeNotif = userProfile.getNotification().getNotificationType().getCode();
            }
            manageActionText(typeNotif);
            bAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // typeNotif is read from the field when clicked, so the code from the latest
                    // render applies; the URL comes from the loaded profile's user infos.
                    manageActionClicked(userProfile.getUser().getUserInfos().getUserUrl(), typeNotif);
                }
            });
        }
    }

    private void manageReturn(){
        // MainActivity is reopened only for a screen opened from the chat list after a block
        // change. CLEAR_TOP drops the activities above an existing MainActivity, and vp_pos is
        // the page it is asked to show.
        if(comeFromListChat){
            if(mustReloadListChat){
                Intent intentMain = new Intent(ctx, MainActivity.class);
                intentMain.putExtra("vp_pos", MainActivity.TAB_CHAT_ID);
                intentMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intentMain);
                finish();
            }else{
                finish();
            }
        }else{
            finish();
        }
    }

    /**
     * Sends the opposite of the current state: a blocked user is sent 0 to unblock, an unblocked
     * one 1 to block.
     */
    private void manageActionBlock(UserProfile userProfile){
        User user = userProfile.getUser();
        Integer statusBlock;
        if(user.getIsBlocked()){
            statusBlock = 0;
        }else{
            statusBlock = 1;
        }
        mPostUserBlock = new PostUserBlock(user.getUserInfos().getUserUrl(), statusBlock);
        mPostUserBlock.execute((Void)null);
    }

    /**
     * With no notification a chat request is sent; otherwise the switch below picks the step.
     */
    private void manageActionClicked(String userUrl, String typeNotif){
        if(typeNotif==null){
            sendChatRequest(userUrl);
        }else{
            switch (typeNotif) {
                // CHAT_ASKED means a request is already pending, so the click does nothing; codes
                // not listed also do nothing.
                case "CHAT_ASKED":
                    break;
                // CHAT_ASK means the other user asked, so the request is accepted before the chat
                // opens.
                case "CHAT_ASK":
                    sendChatMessage(userUrl, true);
                    break;
                case "CHAT_ACCEPT":
                    sendChatMessage(userUrl, false);
                    break;
                case "CHAT_ACCEPTED":
                    sendChatMessage(userUrl, false);
                    break;
            }
        }
    }

    /**
     * Mirrors manageActionClicked: each notification code gets the label of the action a click
     * would take.
     */
    private void manageActionText(String typeNotif){
        if(typeNotif==null){
            try{
                // When the signed-in user's URL equals the viewed URL this is the user's own
                // profile, so no request button is shown.
                if(AppDatasManager.getUserAppDatas(ctx).getUserInfos().getUserUrl().equals(userUrl)){
                    bAction.setVisibility(View.GONE);
                }else{
                    bAction.setText(ctx.getResources().getString(R.string.send_a_request));
                }
            }catch (NullPointerException e){
                bAction.setVisibility(View.GONE);
            }
        }else{
            // A code not listed leaves the button text as it was set before.
            switch (typeNotif) {
                case "CHAT_ASKED":
                    bAction.setText(ctx.getResources().getString(R.string.waiting_answer));
                    break;
                case "CHAT_ASK":
                    bAction.setText(ctx.getResources().getString(R.string.accept_and_send_chat));
                    break;
                case "CHAT_ACCEPT":
                    bAction.setText(ctx.getResources().getString(R.string.send_a_message));
                    break;
                case "CHAT_ACCEPTED":
                    bAction.setText(ctx.getResources().getString(R.string.send_a_message));
                    break;
            }
        }

    }

    /**
     * The request result comes back through PostChatAsk's callback, which reloads this screen.
     */
    private void sendChatRequest(String userUrl){
        mPostChatAsk = new PostChatAsk(userUrl);
        mPostChatAsk.execute((Void) null);
    }

    /**
     * The User is serialized to JSON with Gson and passed as the "user" string extra; this screen
     * stays on the back stack below the chat.
     */
    private void redirectToChatActivity(){
        Gson gson = new Gson();
        String userSerialized = gson.toJson(mUserProfile.getUser());
        Intent intent = new Intent(ctx, ChatActivity.class);
        intent.putExtra("user", userSerialized);
        startActivity(intent);
    }

    /**
     * When the request must be accepted first, PostChatAccept's success callback calls back in
     * here with false, which then opens the chat.
     */
    private void sendChatMessage(String userUrl, Boolean bMustAcceptBefore){
        if(bMustAcceptBefore){
            mPostChatAccept = new PostChatAccept(userUrl);
            mPostChatAccept.execute((Void) null);
        }else{
            redirectToChatActivity();
        }
    }

    /**
     * Message and positive button follow the current block state, and confirming calls
     * manageActionBlock, which flips that state on the server.
     */
    private Dialog createBlockDialog(final UserProfile userProfile){
        final User user = userProfile.getUser();
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

        Integer positiveButtonText;

        if(user.getIsBlocked()){
            builder.setMessage(R.string.confirm_unblock_user_message);
            positiveButtonText = R.string.unblock;
        }else{
            builder.setMessage(R.string.confirm_block_user_message);
            positiveButtonText = R.string.block;
        }

        // Cancelable means back or an outside tap dismisses the dialog with no request sent, the
        // same as the cancel button.
        builder.setCancelable(true);
        builder.setPositiveButton(
                positiveButtonText,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        manageActionBlock(userProfile);
                    }
                }
        );
        builder.setNegativeButton(
                R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }
        );
        return builder.create();
    }

    /**
     * Only a confirmed dialog sends the report; cancelling sends nothing.
     */
    private Dialog createAbuseDialog(final String userUrl){
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(R.string.title_report);
        builder.setMessage(R.string.confirm_abuse_message);
        builder.setCancelable(true);
        builder.setPositiveButton(
                R.string.report,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        sendAbuse(userUrl);
                    }
                }
        );
        builder.setNegativeButton(
                R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }
        );
        return builder.create();
    }

    /**
     * Each report starts a new task, replacing the stored reference.
     */
    private void sendAbuse(String userUrl){
        mPostAbuseTask = new PostAbuseTask(userUrl);
        mPostAbuseTask.execute((Void) null);
    }

    /**
     * Sends an abuse report for one user URL. The Boolean result says whether the server took it,
     * and the toast follows it.
     */
    public class PostAbuseTask extends AsyncTask<Void, Void, Boolean> {

        private final String mUserUrl;

        PostAbuseTask(String userUrl) {
            mUserUrl = userUrl;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The call below is made with no callback, so the Boolean reflects whether postAbuse
            // returned without throwing on this background thread.
            ApiServicesInterface fcService = ApiServiceProvider.getInstance(ctx).getApiService();
            Boolean b;

            try {
                final String token = ApiServiceProvider.getAccessTokenUser(ctx);
                fcService.postAbuse(token, mUserUrl);
                b = true;
            } catch (RetrofitError e) {
                b = false;
            } catch (Exception e) {
                b = false;
            }
            return b;
        }

        @Override
        protected void onPostExecute(Boolean reported) {
            Helper.messageToaster(ctx, ctx.getString(reported ? R.string.profil_reported : R.string.generic_error));
        }

        @Override
        protected void onCancelled() {
            mPostAbuseTask = null;
        }
    }

    /**
     * Sends a block status change; the outcome arrives through the callback, and the Boolean only
     * records whether the call was issued without throwing.
     */
    public class PostUserBlock extends AsyncTask<Void, Void, Boolean> {

        private final String mUserUrl;
        /**
         * 1 requests a block and 0 an unblock, as chosen in manageActionBlock.
         */
        private final Integer mBlockStatus;

        PostUserBlock(String userUrl, Integer blockStatus) {
            mBlockStatus = blockStatus;
            mUserUrl = userUrl;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            ApiServicesInterface fcService = ApiServiceProvider.getInstance(ctx).getApiService();
            Boolean b;

            try {
                RestCallback<User> callback = new RestCallback<User>() {

                    @Override
                    public void failure(RestError restError) {
                        // On failure the server's error message is shown and the block state on
                        // screen is left unchanged.
                        Helper.messageToaster(ctx, restError.getMessage());
                        mPostUserBlock = null;
                    }

                    @Override
                    public void success(User user, Response response) {
                        // A block or unblock done marks the chat list stale. Leaving this screen
                        // then rebuilds MainActivity instead of just finishing.
                        mustReloadListChat=true;
                        // The returned User replaces the one inside the cached profile while the
                        // notification is kept, and the rerender flips the dialog text and the
                        // button state.
                        mUserProfile.setUser(user);
                        initUserProfile(mUserProfile);
                    }
                };
                final String token = ApiServiceProvider.getAccessTokenUser(ctx);
                fcService.postChatUpdate(token, mUserUrl, mBlockStatus, callback);
                b = true;
            } catch (RetrofitError e) {
                b = false;
            } catch (Exception e) {
                b = false;
            }
            return b;
        }

        @Override
        protected void onCancelled() {
            mPostUserBlock = null;
        }

    }

    /**
     * Sends a chat request; success reloads this screen so the new request state is fetched and
     * shown.
     */
    public class PostChatAsk extends AsyncTask<Void, Void, Boolean> {

        private final String mUserUrl;

        PostChatAsk(String userUrl) {
            mUserUrl = userUrl;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            ApiServicesInterface fcService = ApiServiceProvider.getInstance(ctx).getApiService();
            Boolean b;

            try {
                RestCallback<String> callback = new RestCallback<String>() {

                    @Override
                    public void failure(RestError restError) {
                        Helper.messageToaster(ctx, restError.getMessage());
                        mPostChatAsk = null;
                    }

                    @Override
                    public void success(String res, Response response) {
                        Helper.messageToaster(ctx, ctx.getResources().getString(R.string.request_sended));
                        // Reload this screen so the request state is shown
                        Intent reload = getIntent();
                        reload.putExtra("user_url", userUrl);
                        reload.putExtra("come_from_list_chat", comeFromListChat);
                        startActivity(reload);
                        finish();
                    }
                };
                final String token = ApiServiceProvider.getAccessTokenUser(ctx);
                fcService.postChatAsk(token, mUserUrl, callback);
                b = true;
            } catch (RetrofitError e) {
                b = false;
            } catch (Exception e) {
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
     * Accepts an incoming chat request; only a successful accept goes on to open the chat.
     */
    public class PostChatAccept extends AsyncTask<Void, Void, Boolean> {

        private final String mUserUrl;

        PostChatAccept(String userUrl) {
            mUserUrl = userUrl;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            ApiServicesInterface fcService = ApiServiceProvider.getInstance(ctx).getApiService();
            Boolean b;

            try {
                RestCallback<String> callback = new RestCallback<String>() {

                    @Override
                    public void failure(RestError restError) {
                        Helper.messageToaster(ctx, restError.getMessage());
                        mPostChatAccept = null;
                    }

                    @Override
                    public void success(String res, Response response) {
                        // Passing false routes sendChatMessage straight to redirectToChatActivity,
                        // which uses the User from the earlier fetch.
                        sendChatMessage(mUserUrl, false);
                    }
                };
                final String token = ApiServiceProvider.getAccessTokenUser(ctx);
                fcService.postChatAccept(token, mUserUrl, callback);
                b = true;
            } catch (RetrofitError e) {
                b = false;
            } catch (Exception e) {
                b = false;
            }
            return b;
        }

        @Override
        protected void onCancelled() {
            mPostChatAccept = null;
        }
    }

    /**
     * Same fetch as GetUserByUrl but scoped to one sphere id; both store the result in
     * mUserProfile and render it.
     */
    public class GetUserByUrlWithSpecifiedSphere extends AsyncTask<Void, Void, Boolean> {

        private final Integer mSphereId;

        GetUserByUrlWithSpecifiedSphere(Integer sphereId) {
            mSphereId = sphereId;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            ApiServicesInterface fcService = ApiServiceProvider.getInstance(ctx).getApiService();
            Boolean b;

            try {
                RestCallback<UserProfile> callbackUserProfile = new RestCallback<UserProfile>() {

                    @Override
                    public void failure(RestError restError) {
                        Helper.messageToaster(ctx, restError.getMessage());
                        mGetUserByUrlWithSpecifiedSphere =null;
                    }

                    @Override
                    public void success(UserProfile userProfile, Response response) {
                        mUserProfile = userProfile;
                        initUserProfile(userProfile);
                    }
                };
                final String token = ApiServiceProvider.getAccessTokenUser(ctx);
                // The fetch uses the activity's userUrl field, not a copy made when the task was
                // created.
                fcService.getUserByUrlWithSpecifiedSphere(token, userUrl, mSphereId, callbackUserProfile);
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
            mGetUserByUrlWithSpecifiedSphere = null;
        }

    }

    /**
     * Used when there are no intent extras; its success path matches
     * GetUserByUrlWithSpecifiedSphere's.
     */
    public class GetUserByUrl extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            ApiServicesInterface fcService = ApiServiceProvider.getInstance(ctx).getApiService();
            Boolean b;

            try {
                RestCallback<UserProfile> callbackUserProfile = new RestCallback<UserProfile>() {

                    @Override
                    public void failure(RestError restError) {
                        Helper.messageToaster(ctx, restError.getMessage());
                        mGetUserByUrl =null;
                    }

                    @Override
                    public void success(UserProfile userProfile, Response response) {
                        mUserProfile = userProfile;
                        initUserProfile(userProfile);
                    }
                };
                final String token = ApiServiceProvider.getAccessTokenUser(ctx);
                // The profile arrives through the callback; a failure there shows the server's
                // message and leaves the fields empty.
                fcService.getUserByUrl(token, userUrl, callbackUserProfile);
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
            mGetUserByUrl = null;
        }

    }
}
