// Stand-in for the Facebook login SDK: nothing needs setting up before a LoginButton is inflated.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    public static void sdkInitialize(Context context) {
    }
}
