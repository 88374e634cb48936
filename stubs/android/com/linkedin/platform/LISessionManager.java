// Stand-in for the LinkedIn mobile SDK: authorizes through the LinkedIn app. init() starts that app
// for a result (action com.linkedin.android.auth.AUTHORIZE_APP, package com.linkedin.android,
// extra "scope", request code 3672); its answer, RESULT_OK with a "token" extra or else an "error"
// extra, makes the session and goes to the AuthListener.
package com.linkedin.platform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.linkedin.platform.errors.LIAuthError;
import com.linkedin.platform.listeners.AuthListener;
import com.linkedin.platform.utils.Scope;

public class LISessionManager {

    private static final int REQUEST_CODE_AUTH = 3672;

    private static LISessionManager instance;

    private AuthListener authListener;
    private LISession session;

    public static LISessionManager getInstance(Context context) {
        if (instance == null) {
            instance = new LISessionManager();
        }
        return instance;
    }

    public void init(Activity activity, Scope scope, AuthListener listener, boolean showGoToAppStoreDialog) {
        authListener = listener;
        Intent intent = new Intent("com.linkedin.android.auth.AUTHORIZE_APP");
        intent.setPackage("com.linkedin.android");
        intent.putExtra("scope", scope.toString());
        activity.startActivityForResult(intent, REQUEST_CODE_AUTH);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE_AUTH) {
            return;
        }
        String token = data != null ? data.getStringExtra("token") : null;
        if (resultCode == Activity.RESULT_OK && token != null) {
            session = new LISession(new AccessToken(token));
            authListener.onAuthSuccess();
        } else {
            String error = data != null ? data.getStringExtra("error") : null;
            authListener.onAuthError(new LIAuthError(error != null ? error : "canceled"));
        }
    }

    public LISession getSession() {
        return session;
    }
}
