// Stand-in for the Facebook login SDK: the login button. A click runs the app's own click
// listener, then asks for a login by starting the "com.facebook.LOGIN" activity for a result with
// request code 64206 from the button's Activity; the result goes to the CallbackManager.
package com.facebook.login.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.CallbackManagerImpl;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;

public class LoginButton extends Button {

    private String[] readPermissions = new String[0];

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Log in with Facebook");
    }

    public void setReadPermissions(String... permissions) {
        readPermissions = permissions;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).setLoginCallback(callback);
    }

    @Override
    public boolean performClick() {
        super.performClick();
        Context context = getContext();
        while (!(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        Intent login = new Intent("com.facebook.LOGIN");
        login.putExtra("permissions", readPermissions);
        ((Activity) context).startActivityForResult(login, CallbackManagerImpl.LOGIN_REQUEST_CODE);
        return true;
    }
}
