/*
 * Turns each incoming push message into one status-bar notification whose tap opens a screen
 * chosen by the message type. onHandleIntent runs on the IntentService worker thread and copies
 * the message, title, type, sphere_id and picture extras into fields. For regular data messages
 * only, it calls sendNotification after a short delay. sendNotification wakes the screen if it is
 * off, builds the shared mBuilder with a round large icon, then hands off to a launch method that
 * sets the tap target and posts the notification. The launch methods read those fields and the
 * builder, so they may only run after sendNotification has set mBuilder and notificationManager.
 */
package com.jaldarix.GCM;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.jaldarix.sphere.ListPushsActivity;
import com.jaldarix.sphere.MainActivity;
import com.jaldarix.sphere.R;
import com.jaldarix.sphere.SphereDetailsActivity;
import com.jaldarix.tools.CircleTransform;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Random;

public class GcmIntentService extends IntentService {
	private final static String PUSH_NOTIFICATION_CANCELLED = "push_delete_action";
	private final static String CHAT_ASK = "CHAT_ASK";
	private final static String CHAT_ACCEPT = "CHAT_ACCEPT";
	private final static String CHAT_NEW_MESSAGE = "CHAT_NEW_MESSAGE";
	private final static String SPHERE_PUSH = "SPHERE_PUSH";
	private final static String SPHERE_TYPE_EVENT_PRO = "event_pro";
	public static final String TAG = "GCM Dev";
	/**
	 * Set in sendNotification before either launch method runs; the launch methods post through
	 * it.
	 */
	private NotificationManager notificationManager;
	/**
	 * Built fresh for each message in sendNotification; the launch methods add the tap intent to
	 * it and build from it.
	 */
	NotificationCompat.Builder mBuilder;
	Context context = this;
	/**
	 * These fields hold the current message's extras. IntentService handles intents one at a time,
	 * so each message overwrites the previous values before they are read.
	 */
	private String type = null;
	private String msg = null;
	private String title = null;
	private String picture = null;
	private String sphereId;

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		msg = intent.getStringExtra("message");
		title = intent.getStringExtra("title");

		try {
			type = intent.getStringExtra("type");
		} catch (Exception e1) {
			type = null;
		}

		try {
			sphereId = intent.getStringExtra("sphere_id");
		} catch (Exception e) {
			sphereId = null;
		}

		try {
			picture = intent.getStringExtra("picture");
		} catch (Exception e) {
			picture = null;
		}
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you
		// received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			/**
			 * Only regular GCM messages are posted
			 */
			if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				/**
				 * Posting a notification
				 */
				for (int i = 0; i < 5; i++) {
					// Waits about 2.5 seconds before posting: five 500 ms sleeps, each logged with
					// the elapsed-realtime clock.
					Log.i(TAG, "Working... " + (i + 1) + "/5 @ " + SystemClock.elapsedRealtime());
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
					}
				}
				Log.i(TAG, "Completed work @ " + SystemClock.elapsedRealtime());
				// title, msg and type are passed in, but picture and sphereId reach
				// sendNotification and the launch methods only through fields.
				sendNotification(title, msg, type);
				Log.i(TAG, "Received: " + extras.toString());
			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	/**
	 * Put the GCM message into a notification and post it.
	 */
	private void sendNotification(String title, String msg, String type) {

		// On reveille l'ecran
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

		boolean isScreenOn = pm.isScreenOn();
		// Wake locks are only taken when the screen is off. Both use a 10000 ms timeout, so they
		// release themselves after ten seconds without an explicit release call.
		if (isScreenOn == false) {
		    // On veut bien que l'écran s'allume
			PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "MyLock");
			// FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on, and ON_AFTER_RELEASE
			// keeps it lit briefly after the lock ends.
			wl.acquire(10000);
		    // On veut que le systeme n'aille pas dans le repos !
		    PowerManager.WakeLock wl_cpu = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"MyCpuLock");
		    // The partial lock keeps the CPU running for up to ten seconds even if the screen goes
		    // off again.
		    wl_cpu.acquire(10000);
		}
		// On instancie le notif manager
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// Bitmap
		Bitmap notificationLargeIconBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_sphere_70x70png);
		// The bundled logo is made round once and reused as both the default and the fallback
		// large icon.
		CircleTransform circleTransform = new CircleTransform();
		Bitmap bmCircle = circleTransform.transform(notificationLargeIconBitmap);
		// Pseudo random
		int min = 0;
		int max = 31;
		int randID = 0;
		Random r = new Random();
		// nextInt(31) returns 0 to 30 inclusive, and min is 0, so randID stays in the range 0 to
		// 30.
		randID = r.nextInt(max) + min;
		// Sound is the only default enabled, and auto-cancel removes the notification once tapped.
		// BigTextStyle shows the full message when expanded, while setContentText gives the
		// one-line form.
		mBuilder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.icon_push)
				.setLargeIcon(bmCircle)
				.setContentTitle(title)
				.setDefaults(Notification.DEFAULT_SOUND)
				.setAutoCancel(true)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
				.setContentText(msg);
		// A given picture URL is downloaded on this worker thread and made round. Any IOException,
		// including a malformed URL, falls back to the logo, and try-with-resources closes the
		// stream either way.
		if (picture != null) {
			try (InputStream in = new URL(picture).openConnection().getInputStream()) {
				Bitmap image = BitmapFactory.decodeStream(in);
				mBuilder.setLargeIcon(circleTransform.transform(image));
			} catch (IOException e) {
				mBuilder.setLargeIcon(bmCircle);
			}
		} else {
			mBuilder.setLargeIcon(bmCircle);
		}

		// Chat types open MainActivity and SPHERE_PUSH opens the push list. Any other non-null
		// type builds the notification but posts nothing, because only the launch methods call
		// notify.
		if (type != null) {
			try {
				if (type.equals(CHAT_ASK) || type.equals(CHAT_ACCEPT) || type.equals(CHAT_NEW_MESSAGE))
					launchMainActivity(randID);
				else if (type.equals(SPHERE_PUSH))
					launchSpherePushsActivity(randID);
			} catch (Exception e){
				// Also reached when a launch method throws, for example when Integer.parseInt
				// meets a non-numeric sphere_id. That NumberFormatException escapes their
				// NullPointerException catch and lands here, so nothing is posted.
				System.out.println("############# PUSH TYPE PARAMETER CAST SERVER ERROR ################");
			}
		} else {
			System.out.println("############# PUSH TYPE PARAMETER EMPTY SERVER ERROR ################");
		}
	}

	/**
	 * Picks the notifications or chat tab for MainActivity, makes it the notification's tap target
	 * and posts the notification.
	 */
	private void launchMainActivity(Integer randID) {
		final Intent notificationIntent = new Intent(context, MainActivity.class);
		try {
			// vp_pos is the notifications tab for CHAT_ASK and the chat tab for CHAT_ACCEPT or
			// CHAT_NEW_MESSAGE. No other type reaches here, so the extra is always set.
			if (type.equals(CHAT_ASK))
				notificationIntent.putExtra("vp_pos", MainActivity.TAB_NOTIFS_ID);
			else if (type.equals(CHAT_ACCEPT) || type.equals(CHAT_NEW_MESSAGE))
				notificationIntent.putExtra("vp_pos", MainActivity.TAB_CHAT_ID);
		} catch (NullPointerException e) {
		}
		// CLEAR_TOP reuses an existing MainActivity by closing the activities above it. NEW_TASK
		// lets it start from the service context.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Request code 0 with FLAG_CANCEL_CURRENT cancels the earlier pending intent and creates a
		// new one carrying these extras.
		PendingIntent intent = PendingIntent
				.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		mBuilder.setContentIntent(intent);
		// With the fixed id 0, each new push replaces the notification currently shown instead of
		// adding another.
		notificationManager.notify(0, mBuilder.build());
	}

	/**
	 * Without sphereId the activity is opened with no extras.
	 */
	private void launchSphereDetailActivity(Integer randID) {
		final Intent sphereDetailsIntent = new Intent(context, SphereDetailsActivity.class);
		try {
			if (sphereId != null) {
				Integer sphereIdInt = Integer.parseInt(sphereId);
				sphereDetailsIntent.putExtra("sphere_id", sphereIdInt);
				sphereDetailsIntent.putExtra("sphere_type", SPHERE_TYPE_EVENT_PRO);
			}
		} catch (NullPointerException e) {

		}
		PendingIntent intent = PendingIntent
				.getActivity(context, 0, sphereDetailsIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		mBuilder.setContentIntent(intent);
		notificationManager.notify(0, mBuilder.build());
	}

	/**
	 * Opens a sphere's push list. A null sphereId opens ListPushsActivity with no extras.
	 */
	private void launchSpherePushsActivity(Integer randID) {
		final Intent spherePushsIntent = new Intent(context, ListPushsActivity.class);
		try {
			if (sphereId != null) {
				// The id arrives as text and is passed on as an Integer, so "42" becomes 42.
				Integer sphereIdInt = Integer.parseInt(sphereId);
				spherePushsIntent.putExtra("sphere_id", sphereIdInt);
				spherePushsIntent.putExtra("come_from_push", true);
			}
		} catch (NullPointerException e) {

		}
		PendingIntent intent = PendingIntent
				.getActivity(context, 0, spherePushsIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		mBuilder.setContentIntent(intent);
		// Posts under the same id 0 as the chat notifications, so a sphere push replaces a visible
		// chat notification and vice versa.
		notificationManager.notify(0, mBuilder.build());
	}
}
