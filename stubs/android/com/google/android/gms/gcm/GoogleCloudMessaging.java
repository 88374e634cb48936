// Stand-in for Google Cloud Messaging (play-services-gcm): gives this install a registration id,
// made once and kept in SharedPreferences, and reads the type of a received GCM intent. The host
// plays GCM by sending the com.google.android.c2dm.intent.RECEIVE broadcast with the message extras.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context.getApplicationContext();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    /**
     * The registration id of this install: made on the first call, the same one afterwards.
     */
    public String register(String... senderIds) throws IOException {
        SharedPreferences prefs = context.getSharedPreferences("gcm_stand_in", Context.MODE_PRIVATE);
        String regId = prefs.getString("registration_id", null);
        if (regId == null) {
            regId = "gcm-" + UUID.randomUUID().toString();
            prefs.edit().putString("registration_id", regId).commit();
        }
        return regId;
    }

    /**
     * A "message_type" extra wins; otherwise a RECEIVE intent is a regular message.
     */
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        if (type != null) {
            return type;
        }
        return ACTION_RECEIVE.equals(intent.getAction()) ? MESSAGE_TYPE_MESSAGE : null;
    }
}
