/*
 * Signs a user in through Facebook or LinkedIn, sends the provider's token or profile to the
 * backend, stores the returned session and user, and then sends the user on to another screen. For
 * Facebook, the fbConnect button's listener builds a CallbackManager, and onActivityResult
 * forwards the login result to it. If the LinkedIn app is installed, the LinkedIn path signs in
 * through LISessionManager, fetches the profile and runs LinkedinRegisterTask; otherwise it starts
 * LinkedinConnectWebActivity and sends the returned token through ConnectTask. Both tasks end in
 * manageUserInfosNeeded and manageReturn, which read the sphere extras and
 * forceReturnToMainActivity captured in onCreate.
 */
package com.jaldarix.sphere;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.jaldarix.API.ApiServiceProvider;
import com.jaldarix.API.ApiServicesInterface;
import com.jaldarix.API.RestCallback;
import com.jaldarix.API.RestError;
import com.jaldarix.models.v2.Connect;
import com.jaldarix.models.v2.Linkedin;
import com.jaldarix.models.v2.UserInfos;
import com.jaldarix.sphere.vars.GlobalVars;
import com.jaldarix.tools.AppDatasManager;
import com.jaldarix.tools.Helper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.linkedin.platform.APIHelper;
import com.linkedin.platform.LISessionManager;
import com.linkedin.platform.errors.LIApiError;
import com.linkedin.platform.errors.LIAuthError;
import com.linkedin.platform.listeners.ApiListener;
import com.linkedin.platform.listeners.ApiResponse;
import com.linkedin.platform.listeners.AuthListener;
import com.linkedin.platform.utils.Scope;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class RegisterActivity extends AppCompatActivity {

    /********************************************************************
     * VARIABLES
     ********************************************************************/

    // --> Constant
    private static final String TOKEN_TYPE_FACEBOOK = "facebook";
    private static final String TOKEN_TYPE_LINKEDIN = "linkedin";
    /**
     * Request code for the web sign-in; onActivityResult uses it to tell that result apart from
     * the Facebook and LinkedIn-app results.
     */
    private static final int REQUEST_CODE_WEB_AUTH_LINKEDIN = 123;
    /**
     * Result codes the web sign-in's result is compared against: OK carries the profile JSON,
     * CANCELED carries an error text.
     */
    static final int RESULT_CODE_WEB_AUTH_LINKEDIN_OK = 111;
    static final int RESULT_CODE_WEB_AUTH_LINKEDIN_CANCELED = 222;
    // The LinkedIn profile fields, asked by the LinkedIn app path and by the web sign-in
    static final String LINKEDIN_PROFILE_PATH = "/v1/people/~:(id,picture-urls::(original),headline,summary,first-name,last-name,formatted-name,email-address,public-profile-url,positions)?format=json";
    /**
     * Request code that onActivityResult matches to route a result to the Facebook
     * callbackManager.
     */
    private static final int REQUEST_CODE_FACEBOOK_LOGIN = 64206;

    // --> Autres Classes
    Context ctx = this;
    Activity thisActivity = this;
    /**
     * Stays null until the Facebook button is clicked; onActivityResult forwards Facebook results
     * to whatever instance the last click created.
     */
    CallbackManager callbackManager = null;

    // --> UI Reference
    LinearLayout llFacebookConnect, llLinkedinConnect, llLinkedinConnectText, llFacebookConnectText, llLinkedinFocus, llFacebookFocus;
    TextView tvCGU, tvRegisterWithFacebook, tvRegisterWithLinkedin;
    LoginButton fbConnect;
    private ConnectTask mConnectTask;
    ProgressDialog progress;
    LinkedinRegisterTask mLinkedinRegisterTask;
    ImageView bBack;

    // --> Variable
    String mEmail = null;
    String mId = null;
    String mAccessToken = null;
    String mFirstname = null;
    String mLastname = null;
    String mProfilUrl = null;
    String mJobSociety = null;
    String mJob = null;
    String mProfilPicture = null;
    String mSummary = null;

    /**
     * Set from the launching intent; together with forceReturnToMainActivity they decide where
     * manageReturn sends the user.
     */
    Integer sphereId = null;
    String sphereType = null;
    Boolean forceReturnToMainActivity = false;

    /********************************************************************
     * CREATE/DESTROY
     ********************************************************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FacebookSdk.sdkInitialize(getApplicationContext());

        // --> On créé la vue
        setContentView(R.layout.activity_register);

        // --> StatusBarColor
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ctx.getResources().getColor(R.color.fc_color_topbar));
        }

        // --> On récupère les infos "sphère" si elles existent
        Bundle b = getIntent().getExtras();
        try {
            // With no extras, b is null and both calls throw, so both fields end up null; with
            // extras but no "sphere_id" key, getInt gives 0, so sphereId becomes 0 rather than
            // null.
            sphereId = b.getInt("sphere_id");
            sphereType = b.getString("sphere_type");
        } catch (NullPointerException e){
            sphereId = null;
            sphereType = null;
        }
        try {
            // getBoolean returns false when the key is missing, so only a null bundle reaches the
            // catch.
            forceReturnToMainActivity = b.getBoolean("force_return_to_main_activity");
        } catch (NullPointerException e){
            forceReturnToMainActivity = false;
        }

        // --> On initialise les variables
        progress = new ProgressDialog(ctx, R.style.ProgressBarKY);

        // --> UI Reference
        tvCGU = findViewById(R.id.tvCGU);
        tvRegisterWithFacebook = findViewById(R.id.tvRegisterWithFacebook);
        tvRegisterWithLinkedin = findViewById(R.id.tvRegisterWithLinkedin);
        bBack = findViewById(R.id.bBack);
        llLinkedinConnect = findViewById(R.id.llLinkedinConnect);
        llFacebookConnect = findViewById(R.id.llFacebookConnect);
        llLinkedinFocus = findViewById(R.id.llLinkedinFocus);
        llFacebookFocus = findViewById(R.id.llFacebookFocus);
        llFacebookConnectText = findViewById(R.id.llFacebookConnectText);
        llLinkedinConnectText = findViewById(R.id.llLinkedinConnectText);
        fbConnect = findViewById(R.id.fbConnect);

        // --> On met le focus sur FB si besoin
        if(GlobalVars.REGISTER_FOCUS_FACEBOOK_CONNECT){
            llLinkedinFocus.setVisibility(View.GONE);
            llFacebookFocus.setVisibility(View.VISIBLE);
        }

        // --> On souligne les textes
        tvRegisterWithFacebook.setPaintFlags(tvRegisterWithFacebook.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        tvRegisterWithLinkedin.setPaintFlags(tvRegisterWithLinkedin.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // --> Lien CGU
        tvCGU.setText(getText(R.string.accept_cgu));
        tvCGU.setMovementMethod(LinkMovementMethod.getInstance());

        // --> Connexion Facebook
        fbConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh CallbackManager and callback are registered on every click, so results
                // reaching onActivityResult go to the most recent registration.
                callbackManager = CallbackManager.Factory.create();
                // Asks Facebook for profile and email read access before the login starts.
                fbConnect.setReadPermissions("public_profile, email");
                fbConnect.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // The dialog opened here is closed by ConnectTask's callbacks when the
                        // backend answers.
                        Helper.startLoadingDialog(ctx, progress);
                        String fbAccessToken = loginResult.getAccessToken().getToken();
                        // Hands only the Facebook token and the "facebook" type to the backend;
                        // the profile itself is not read here.
                        mConnectTask = new ConnectTask(TOKEN_TYPE_FACEBOOK, fbAccessToken);
                        mConnectTask.execute((Void) null);
                    }
                    @Override
                    public void onCancel() {
                        Helper.stopLoadingDialog(ctx,progress);
                        Helper.messageToaster(ctx,ctx.getResources().getString(R.string.cancel));
                    }
                    @Override
                    public void onError(FacebookException exception) {
                        Helper.stopLoadingDialog(ctx,progress);
                        Helper.messageToaster(ctx,ctx.getResources().getString(R.string.generic_error));
                    }
                });
            }
        });

        // --> Bouton connexion Linkedin
        llLinkedinConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                linkedinConnectAction();
            }
        });
        llLinkedinConnectText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                linkedinConnectAction();
            }
        });

        // --> Bouton connexion Fb
        llFacebookConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                facebookConnectAction();
            }
        });
        llFacebookConnectText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                facebookConnectAction();
            }
        });

        // --> Bouton back
        bBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same rule as onBackPressed: a forced return rebuilds navigation through
                // manageReturn instead of just closing this screen.
                if(forceReturnToMainActivity) manageReturn();
                else finish();
            }
        });

    }

    /********************************************************************
     * CLASSES
     ********************************************************************/

    // --> Connexion à l'API backend via facebook/linkedin
    public class ConnectTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Provider type ("facebook" or "linkedin") and that provider's access token, sent
         * unchanged to the backend connect call.
         */
        private final String mType;
        private final String mAccessToken;

        ConnectTask(String type, String accessToken) {
            mType = type;
            mAccessToken = accessToken;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // --> Service API
            ApiServicesInterface fcService = ApiServiceProvider.getInstance(ctx).getApiService();
            // b only says whether postConnect returned without throwing; the backend's real answer
            // arrives later through callbackConnect.
            Boolean b;
            try{

                // --> Callback sur fonction de connexion
                RestCallback<Connect> callbackConnect = new RestCallback<Connect>() {

                    // --> En cas d'échec
                    @Override
                    public void failure(RestError restError) {
                        // Closes the dialog only if it is still open, then picks the error text by
                        // provider type; a type other than the two constants shows no message.
                        if(progress.isShowing()) Helper.stopLoadingDialog(ctx, progress);
                        if(mType.equals(TOKEN_TYPE_FACEBOOK)) Helper.messageToaster(ctx,ctx.getResources().getString(R.string.facebook_connect_error));
                        else if(mType.equals(TOKEN_TYPE_LINKEDIN)) Helper.messageToaster(ctx,ctx.getResources().getString(R.string.linkedin_connect_error));
                    }

                    // --> En cas de succès
                    @Override
                    public void success(Connect connect, Response response) {

                        // --> Les datas en local de l'utilisateur
                        ApiServiceProvider.setAccessTokenUser(ctx, connect.getToken(), false);
                        AppDatasManager.setAppDatas(ctx, connect.getUser(), "user");

                        // --> On arrête le loader si besoin
                        if(progress.isShowing()) Helper.stopLoadingDialog(ctx, progress);

                        // --> On redirige l'user vers la suite
                        manageUserInfosNeeded(connect);

                    }

                };

                // --> On se connecte à l'API
                fcService.postConnect(ApiServiceProvider.getAccessTokenUser(ctx), mType, mAccessToken, callbackConnect);
                b = true;
            }catch (RetrofitError e) { b = false; } catch (Exception e) { b = false; }
            return b;
        }


        // --> En cas d'annulation
        @Override
        protected void onCancelled() {
            // Cancellation only clears the activity's reference; a request already handed to
            // postConnect is not withdrawn.
            mConnectTask = null;
        }

    }

    // --> Inscription via Linkedin
    public class LinkedinRegisterTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * These fields shadow the activity's fields of the same names; there is no mSummary here,
         * so summary is written to the activity's mSummary instead.
         */
        private final String mEmail;
        private final String mId;
        private final String mFirstname;
        private final String mLastname;
        private final String mProfilPicture;
        private final String mJob;
        private final String mJobSociety;
        private final String mGender;
        private final String mProfilUrl;

        LinkedinRegisterTask(String email, String id, String firstname, String lastname,  String profilPicture, String job, String jobSociety, String gender, String profilUrl, String summary) {
            mEmail = email;
            mId = id;
            mFirstname = firstname;
            mLastname = lastname;
            mProfilPicture = profilPicture;
            mJob = job;
            mJobSociety = jobSociety;
            mGender = gender;
            mProfilUrl = profilUrl;
            // Writes the activity-level mSummary, which doInBackground later reads as the summary
            // argument.
            mSummary = summary;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // --> Service API
            ApiServicesInterface apiService = ApiServiceProvider.getInstance(ctx).getApiService();
            Boolean b;
            try {

                // --> Callback sur fonction register
                RestCallback<Connect> callbackLogin = new RestCallback<Connect>() {

                    // --> En cas d'erreur
                    @Override
                    public void failure(RestError restError) {
                        if(progress.isShowing()) Helper.stopLoadingDialog(ctx, progress);
                        // Shows the backend's error text as is, unlike ConnectTask, which shows a
                        // fixed message for each provider.
                        Helper.messageToaster(ctx, restError.getMessage());
                    }

                    // --> En cas de succès
                    @Override
                    public void success(Connect connect, Response response) {

                        // --> Les datas en local de l'utilisateur
                        ApiServiceProvider.setAccessTokenUser(ctx, connect.getToken(), false);
                        AppDatasManager.setAppDatas(ctx, connect.getUser(), "user");
                        if(progress.isShowing()) Helper.stopLoadingDialog(ctx, progress);

                        // --> On redirige l'user vers la suite
                        manageUserInfosNeeded(connect);

                    }

                };

                // --> On utilise l'interface
                apiService.postRegisterLinkedin(ApiServiceProvider.getAccessTokenUser(ctx),mEmail, mId, mFirstname, mLastname, mProfilPicture, mJob, mJobSociety, mGender, mProfilUrl, mSummary, callbackLogin);
                b = true;
            }catch (RetrofitError e) { b = false; } catch (Exception e) { b = false; }
            return b;
        }

        @Override
        protected void onCancelled() {
            // Only drops the reference; a request already sent still calls callbackLogin.
            mLinkedinRegisterTask = null;
        }

    }

    /********************************************************************
     * FONCTIONS DE CLASSES
     ********************************************************************/

    // --> Retour vers MainActivity si demandé
    @Override
    public void onBackPressed(){
        if(forceReturnToMainActivity) manageReturn();
        else super.onBackPressed();
    }

    // --> On passe les données de connexion au gestionnaire fb/li
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // --> Si la requête vient de facebook
        if (requestCode == REQUEST_CODE_FACEBOOK_LOGIN){
            // callbackManager is the instance built by the last fbConnect click, which reads
            // Facebook's result and fires onSuccess, onCancel or onError.
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }

        // --> Si la requête vient de notre webview
        if (requestCode == REQUEST_CODE_WEB_AUTH_LINKEDIN) {
            if (resultCode == RESULT_CODE_WEB_AUTH_LINKEDIN_OK) {
                Gson gson = new Gson();
                String serialized = data.getStringExtra("linkedin_infos");
                // The web activity returns the profile as a JSON string under "linkedin_infos";
                // Gson rebuilds it as a Linkedin object before the email check.
                Linkedin linkedinWebDatas = gson.fromJson(serialized,new TypeToken<Linkedin>(){}.getType());
                sendLinkedinDatasFromWeb(linkedinWebDatas);
            }
            if (resultCode == RESULT_CODE_WEB_AUTH_LINKEDIN_CANCELED) {
                // On cancel the web activity puts its own error text in the "error" extra, which
                // is shown directly.
                String error = data.getStringExtra("error");
                Helper.messageToaster(ctx,error);
            }
        }

        // --> Si la requête vient de l'app linkedin
        else{
            // Lets the LinkedIn SDK finish the sign-in started by init, which then calls
            // onAuthSuccess or onAuthError.
            LISessionManager.getInstance(ctx).onActivityResult(this, requestCode, resultCode, data);
        }
    }

    // --> On redirige l'user suivant si besoin de compléter son profil ou non
    private void manageUserInfosNeeded(Connect connection){

        // --> Les datas supplémentaires
        UserInfos userInfos = connection.getUser().getUserInfos();

        // --> En cas de register
        if(connection.getRegister()){
            // For a new account, any missing job, company or resume sends the user to
            // NeedMoreUserInfosActivity; e.g. register true with job set but resume null opens
            // that screen, while a returning login always goes to manageReturn.
            if(userInfos.getJob() == null || userInfos.getJobSociety() == null || userInfos.getResume() == null){
                Intent intentNeedMoreUserInfos = new Intent(ctx, NeedMoreUserInfosActivity.class);
                startActivity(intentNeedMoreUserInfos);
                // Finishing here keeps the register screen out of the back stack behind the
                // profile form.
                finish();
            }else{
                manageReturn();
            }
        }
        else{
            manageReturn();
        }

    }

    // --> On redirige l'user vers la bonne activitée suivant d'où il vient
    private void manageReturn(){
        Intent intentReturn;
        // The sphere screen is used only when both extras were read and no forced return was asked
        // for; sphereId 0 from a missing key still passes this test if sphereType is set.
        if(sphereId != null && sphereType != null && !forceReturnToMainActivity){
            intentReturn = new Intent(ctx, SphereDetailsActivity.class);
            intentReturn.putExtra("sphere_id", sphereId);
            intentReturn.putExtra("sphere_type", sphereType);
            // Tells SphereDetailsActivity the user just came back from this screen.
            intentReturn.putExtra("come_back_from_register", true);
        }else{
            intentReturn = new Intent(ctx, MainActivity.class);
        }
        startActivity(intentReturn);
        // Finishing after both targets means back from the next screen does not return here.
        finish();
    }

    // --> On lance l'authentification linkedin
    public void linkedinConnectAction() {

        // --> On teste la connexion
        if(Helper.isOnline(ctx)){
            // Whether the LinkedIn app package is installed chooses between the SDK sign-in and
            // the in-app web sign-in.
            Boolean appLinkedin = Helper.isAppInstalled(ctx,"com.linkedin.android");

            // --> Si l'appli linkedin est installé
            if(appLinkedin) {
                // The SDK hands over to the LinkedIn app; its result comes back through
                // onActivityResult, and only a successful sign-in goes on to fetch the profile.
                LISessionManager.getInstance(ctx).init(thisActivity, buildScope(), new AuthListener() {
                    @Override
                    public void onAuthSuccess() {
                        requestLinkedin();
                    }
                    @Override
                    public void onAuthError(LIAuthError error) {
                    }
                }, true);
            }

            // --> Si l'appli linkedin n'est pas installé
            else{
                Intent i = new Intent(thisActivity, LinkedinConnectWebActivity.class);
                // Started for a result so that onActivityResult can read the profile JSON or error
                // it returns under REQUEST_CODE_WEB_AUTH_LINKEDIN.
                startActivityForResult(i, REQUEST_CODE_WEB_AUTH_LINKEDIN);
            }
        }

        // --> Si pas de réseau
        else{
            // With no network, neither LinkedIn path starts and only a toast is shown.
            Helper.messageToaster(ctx,ctx.getString(R.string.no_network));
        }
    }

    // --> On récupère les infos linkedin via l'app
    private void requestLinkedin() {

        // --> Infos en brut
        String url = "https://api.linkedin.com" + LINKEDIN_PROFILE_PATH;
        APIHelper apiHelper = APIHelper.getInstance(ctx);
        apiHelper.getRequest(ctx, url, new ApiListener() {

            // --> En cas de succès
            @Override
            public void onApiSuccess(ApiResponse apiResponse) {

                // --> On récupère la réponse
                Gson gson = new Gson();
                // The response body is parsed into the same Linkedin model the web flow uses, so
                // both paths read the same getters.
                Linkedin linkedinResponse = gson.fromJson(apiResponse.getResponseDataAsString(),new TypeToken<Linkedin>(){}.getType());
                sendLinkedinDatasFromApp(linkedinResponse);

            }

            // --> En cas d'erreur
            @Override
            public void onApiError(LIApiError liApiError) {
            }
        });
    }

    // --> On créé la requête avec les permissions linkedin
    private static Scope buildScope() {
        // Asks for basic profile and email access, which the email and profile fields read later
        // depend on.
        return Scope.build(Scope.R_BASICPROFILE, Scope.R_EMAILADDRESS);
    }

    // --> On charge les données linkedin dans mes types d'objet
    private void sendLinkedinDatasFromApp(Linkedin linkedinResponse){

        // --> Toutes les infos fixes
        mEmail = linkedinResponse.getEmailAddress();
        mId = linkedinResponse.getId();
        mFirstname = linkedinResponse.getFirstName();
        mLastname = linkedinResponse.getLastName();
        mSummary = linkedinResponse.getSummary();

        // --> Toutes les infos variables
        mAccessToken = LISessionManager.getInstance(ctx).getSession().getAccessToken().getValue();
        // A NullPointerException here leaves mJob and mProfilUrl as they were; the try only guards
        // these two reads.
        try{
            mJob = linkedinResponse.getHeadline();
            mProfilUrl = linkedinResponse.getPublicProfileUrl();
        }catch (NullPointerException e){

        }

        // --> Infos optionnelles
        try{
            if(linkedinResponse.getPositions().getValues().get(0) != null){
                mJobSociety = linkedinResponse.getPositions().getValues().get(0).getCompany().getName();
            }
            mProfilPicture = linkedinResponse.getPictureUrls().getValues().get(0);
        }catch (IndexOutOfBoundsException e){

        }

        // --> On lance l'inscription ou la connexion
        if(!progress.isShowing()) Helper.startLoadingDialog(ctx, progress);
        // Gender is passed as null, as this path reads no gender field.
        mLinkedinRegisterTask = new LinkedinRegisterTask(mEmail, mId, mFirstname, mLastname, mProfilPicture, mJob, mJobSociety, null, mProfilUrl, mSummary);
        mLinkedinRegisterTask.execute((Void) null);
    }

    // --> On utilise l'API avec comme listener la webview
    public void sendLinkedinDatasFromWeb(Linkedin linkedinResponse) {

        // The web flow leaves the activity fields mEmail and mAccessToken untouched.
        String email = linkedinResponse.getEmailAddress();

        // --> On vérifie que l'objet retourné donne bien un email
        if(email!=null && !email.equals("")){

            // --> On filtre par type et connexion
            Helper.startLoadingDialog(ctx,progress);
            // Unlike the app path, the web path sends only LinkedIn's access token through
            // ConnectTask with type "linkedin", and the backend answer is handled as for Facebook.
            String accessToken = linkedinResponse.getAccessToken();
            mConnectTask = new ConnectTask(TOKEN_TYPE_LINKEDIN, accessToken);
            mConnectTask.execute((Void) null);
        }
        else{
            Helper.messageToaster(ctx,ctx.getResources().getString(R.string.linkedin_email_error));
        }
    }

    // --> Execution action sur le click
    public void facebookConnectAction() {
        // Fires the fbConnect listener set in onCreate, so the custom Facebook blocks start the
        // same login as the SDK button.
        fbConnect.performClick();
    }

}
