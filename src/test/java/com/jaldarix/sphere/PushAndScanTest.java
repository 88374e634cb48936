/*
 * Robolectric tests for two features: push messages that become notifications whose tap opens a
 * chosen screen, and the Scan tab, which asks for the camera, takes a photo, reads a QR code and
 * shows the matching person's card. push fakes a GCM delivery by broadcasting a RECEIVE intent,
 * runs the service the receiver started, and returns the first notification posted. photo answers
 * the Scan tab's image-capture request with a bitmap, which qrCode draws from a ZXing matrix, so
 * decoding runs on real pixels. scanTab opens the tab and labels reads its apps grid.
 */
package com.jaldarix.sphere;

import static android.Manifest.permission.CAMERA;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.jaldarix.sphere.OwnProfileTest.nextForResult;
import static com.jaldarix.sphere.TestSupport.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridView;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.jaldarix.GCM.GcmIntentService;
import com.jaldarix.models.v2.AppsObject;
import com.jaldarix.sphere.fragments.ScanFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import java.util.List;

/** Jobs 18 (push notifications) and 19 (QR scan). */
@RunWith(RobolectricTestRunner.class)
public class PushAndScanTest {
    /**
     * Shared by the tests and push for permissions, broadcasts and system services.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Runs before each test, so each one starts from the API state resetApi sets up.
        TestSupport.resetApi();
    }

    @Test
    public void signedInAppPostsItsGcmIdAndAPushOpensNotifications() throws Exception {
        // The XMPP side and a signed-in user must exist before MainActivity starts, since its
        // setup is what posts the device.
        TestSupport.startXmpp();
        TestSupport.signIn(app, "fb-token-alice");
        Robolectric.buildActivity(MainActivity.class).setup();
        // The device post has not finished when setup returns, so the test idles until at least
        // one device record exists, then checks the first one.
        TestSupport.idleUntil(() -> TestSupport.get("/standin/recorded/device").getAsJsonArray().size() > 0);
        JsonObject device = TestSupport.get("/standin/recorded/device").getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("alice-martin", device.get("user_url").getAsString());
        assertEquals("gcm", device.get("type").getAsString());
        // The expected token comes from register() on the same GoogleCloudMessaging instance the
        // app uses.
        assertEquals(GoogleCloudMessaging.getInstance(app).register(), device.get("token").getAsString());

        // push puts "Hello " + type in the message extra, so the content text here is "Hello
        // CHAT_ASK".
        Notification n = push("CHAT_ASK", null);
        assertEquals("Sphere", shadowOf(n).getContentTitle().toString());
        assertEquals("Hello CHAT_ASK", shadowOf(n).getContentText().toString());
        // getSavedIntent unwraps the PendingIntent; starting MainActivity with it should select
        // the notifications tab.
        Intent target = shadowOf(n.contentIntent).getSavedIntent();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, target).setup().get();
        assertEquals(MainActivity.TAB_NOTIFS_ID, main.viewPager.getCurrentItem());
    }

    @Test
    public void notificationTargetByType() throws Exception {
        // Both chat types open MainActivity, with vp_pos 2 as the page to show.
        assertMain(push("CHAT_ACCEPT", null), 2);
        assertMain(push("CHAT_NEW_MESSAGE", null), 2);
        // sphere_id is sent as the string "1" and must arrive on the target as the int 1, together
        // with come_from_push.
        Intent pushs = shadowOf(push("SPHERE_PUSH", "1").contentIntent).getSavedIntent();
        assertEquals(ListPushsActivity.class.getName(), pushs.getComponent().getClassName());
        assertEquals(1, pushs.getIntExtra("sphere_id", -1));
        assertTrue(pushs.getBooleanExtra("come_from_push", false));
        // No type, an unknown type, a bad sphere id: nothing posted
        assertNull(push(null, null));
        assertNull(push("SOMETHING_ELSE", null));
        assertNull(push("SPHERE_PUSH", "one"));
    }

    @Test
    public void scanReadsAQrCodeAndShowsTheCard() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View scan = scanTab(main);
        scan.findViewById(R.id.bScan).performClick();
        // The first tap only records a permission request; the test grants it and delivers the
        // answer to onRequestPermissionsResult, since no dialog runs.
        PermissionsRequest ask = shadowOf(main).getLastRequestedPermission();
        assertEquals(CAMERA, ask.requestedPermissions[0]);
        shadowOf(app).grantPermissions(CAMERA);
        main.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[]{PERMISSION_GRANTED});
        photo(main, qrCode("qr-bob-0002"));

        // The card becomes visible only after the scanned token is looked up, so the test waits
        // for it.
        TestSupport.idleUntil(() -> scan.findViewById(R.id.llVcard).getVisibility() == View.VISIBLE);
        assertEquals("Bob Durand", text(scan, R.id.tvFullname));
        assertEquals("Backend developer", text(scan, R.id.tvJob));
        assertEquals("Nordwind Labs", text(scan, R.id.tvSociety));
        GridView apps = scan.findViewById(R.id.gvUserApps);
        assertEquals("linkedin email phone", labels(apps));
        // Index 2 is the third label checked above, "phone"; tapping it must start ACTION_DIAL
        // with that number as a tel: URI.
        apps.getAdapter().getView(2, null, apps).performClick();
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+33 6 55 66 77 88", dial.getData().toString());
    }

    @Test
    public void scanRulesPermissionNoQrUnknownTokenAndAppsList() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View scan = scanTab(main);
        View button = scan.findViewById(R.id.bScan);

        // Refused: a message; asked again after "don't ask again": the app settings (1357)
        button.performClick();
        PermissionsRequest ask = shadowOf(main).getLastRequestedPermission();
        // A denied answer leaves the permission-needed text in tvScanMessage.
        main.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[]{PERMISSION_DENIED});
        assertEquals(app.getString(R.string.camera_permission_needed), text(scan, R.id.tvScanMessage));
        button.performClick();
        // nextForResult is shared with OwnProfileTest; it returns the settings intent together
        // with its request code.
        IntentForResult settings = nextForResult(main);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals(1357, settings.requestCode);

        shadowOf(app).grantPermissions(CAMERA);
        button.performClick();
        // A blank 120×120 bitmap holds no QR code, so the scan ends with the not-found message.
        photo(main, Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888));
        assertEquals(app.getString(R.string.qr_code_not_found), text(scan, R.id.tvScanMessage));

        // Only the apps the person has: Dan has an email only
        button.performClick();
        photo(main, qrCode("qr-dan-0004"));
        TestSupport.idleUntil(() -> scan.findViewById(R.id.llVcard).getVisibility() == View.VISIBLE);
        assertEquals("Dan Leroy", text(scan, R.id.tvFullname));
        assertEquals("email", labels(scan.findViewById(R.id.gvUserApps)));
        // An unknown token then: its message hides Dan's card
        button.performClick();
        photo(main, qrCode("qr-nobody-0000"));
        // This message is a literal string, not a resource, and arrives after the lookup, hence
        // the wait.
        TestSupport.idleUntil(() -> "unknown QR code".equals(text(scan, R.id.tvScanMessage)));
        assertEquals(View.GONE, scan.findViewById(R.id.llVcard).getVisibility());

        // Back from the app settings, MainActivity starts again
        shadowOf(main).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertTrue(main.isFinishing());
    }

    /** Plays GCM: sends the RECEIVE broadcast, runs the service it starts; returns what was posted. */
    private Notification push(String type, String sphereId) {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Clears earlier notifications so the list read at the end holds only what this push
        // posted.
        nm.cancelAll();
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("title", "Sphere").putExtra("message", "Hello " + type);
        // type and sphere_id are added only when given, so null covers a message without the
        // extra.
        if (type != null) {
            message.putExtra("type", type);
        }
        if (sphereId != null) {
            message.putExtra("sphere_id", sphereId);
        }
        app.sendBroadcast(message);
        // Idling the main looper lets the broadcast receiver run and start its service.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        ServiceController<GcmIntentService> service = Robolectric.buildService(GcmIntentService.class, started);
        // create then startCommand, with flags 0 and start id 1, runs the service on the captured
        // intent.
        service.create().startCommand(0, 1);
        // The service stopping itself marks its work as done, so the posted list is complete after
        // this wait.
        TestSupport.idleUntil(() -> shadowOf(service.get()).isStoppedBySelf());
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        // null means nothing was posted, which the rejected-message asserts rely on.
        return posted.isEmpty() ? null : posted.get(0);
    }

    private static void assertMain(Notification n, int vpPos) {
        Intent target = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), target.getComponent().getClassName());
        // A missing vp_pos reads as -1, so a target without it fails.
        assertEquals(vpPos, target.getIntExtra("vp_pos", -1));
    }

    private static View scanTab(MainActivity main) {
        main.findViewById(R.id.llTabScan).performClick();
        // Idling lets the tab's fragment attach before the fragment list is searched for the
        // ScanFragment.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof ScanFragment) {
                return f.getView();
            }
        }
        throw new AssertionError("no Scan tab");
    }

    /** Plays the camera app: the capture the Scan tab asked for returns this thumbnail in "data". */
    private static void photo(MainActivity main, Bitmap thumbnail) {
        IntentForResult capture = nextForResult(main);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The bitmap goes in "data", the extra an image capture without an output URI returns its
        // thumbnail in.
        shadowOf(main).receiveResult(capture.intent, Activity.RESULT_OK, new Intent().putExtra("data", thumbnail));
    }

    private static Bitmap qrCode(String text) throws Exception {
        // ZXing sets a module true when it is dark; each one becomes a black pixel, the rest
        // white.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 160, 160);
        int[] pixels = new int[160 * 160];
        for (int y = 0; y < 160; y++) {
            for (int x = 0; x < 160; x++) {
                // Row-major layout: pixel x=3, y=2 lands at index 2 × 160 + 3 = 323.
                pixels[y * 160 + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        return Bitmap.createBitmap(pixels, 160, 160, Bitmap.Config.ARGB_8888);
    }

    private static String labels(GridView grid) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Labels are joined by single spaces with none at the ends; an empty grid gives "".
            // Each item is cast to AppsObject.
            sb.append(i > 0 ? " " : "").append(((AppsObject) grid.getAdapter().getItem(i)).getLabel());
        }
        return sb.toString();
    }
}
