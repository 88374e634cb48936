/*
 * Covers the signed-in user's own profile tab, its edit screen, and settings with logout, under
 * Robolectric. The picture flows are driven by hand: permission results are fed to
 * onRequestPermissionsResult, the camera/gallery dialog is clicked through its ListView,
 * activities started for a result get answers through receiveResult, and JPEG files are written
 * with ImageIO. Media, a ContentProvider registered as "media", gives each added file path a
 * numbered content Uri and answers queries with that path in DATA. setUp signs the user in with
 * XMPP running and empties Media's static list, so Uri numbering starts again at 1 in every test.
 */
package com.jaldarix.sphere;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;

import com.jaldarix.models.v2.User;
import com.jaldarix.sphere.fragments.ProfilFragment;
import com.jaldarix.tools.AppDatasManager;
import com.jaldarix.tools.Helper;
import com.jaldarix.tools.XMPPClient;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** Jobs 15 (own profile and its editing) and 16 (settings and logout). */
@RunWith(RobolectricTestRunner.class)
public class OwnProfileTest {
    /**
     * These must match the request codes ProfileEditActivity uses, since the asserts compare them
     * with the last requested permission.
     */
    private static final int REQUEST_CAMERA = 1662;
    private static final int REQUEST_STORAGE = 1663;
    /**
     * Storage first, then camera: the grant arrays passed below line up with this order.
     */
    private static final String[] BOTH = {READ_EXTERNAL_STORAGE, CAMERA};

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApi();
        TestSupport.startXmpp();
        TestSupport.signIn(app, "fb-token-alice");
        // The list is static and outlives a test, and Uri ids come from its positions, so it is
        // emptied first.
        Media.files.clear();
        Robolectric.buildContentProvider(Media.class).create("media");
    }

    @Test
    public void profileTabShowsUserAndEditSavesCameraPicture() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View profile = profileTab(main);
        assertEquals("Product designer", TestSupport.text(profile, R.id.tvJob));

        // Scrolled down then back to the very top, the picture is back in its place
        ScrollView scroll = profile.findViewById(R.id.scroll_view);
        // Scrolling 400 down and back to 0 must leave the picture at y 0.
        TestSupport.scroll(scroll, 400);
        TestSupport.scroll(scroll, 0);
        assertEquals(0f, profile.findViewById(R.id.ivProfilePicture).getY(), 0f);

        profile.findViewById(R.id.ivEdit).performClick();
        ProfileEditActivity edit = Robolectric.buildActivity(ProfileEditActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        EditText job = edit.findViewById(R.id.etJob);
        assertEquals("Product designer", job.getText().toString());

        // Storage granted, camera refused at first: choosing the camera asks for it again
        edit.findViewById(R.id.ivProfilPicture).performClick();
        // The first tap on the picture asks for storage (REQUEST_STORAGE).
        assertEquals(REQUEST_STORAGE, shadowOf(edit).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE);
        // The app-level grant and this result agree: storage granted, camera denied.
        edit.onRequestPermissionsResult(REQUEST_STORAGE, BOTH, new int[]{PERMISSION_GRANTED, PERMISSION_DENIED});
        // Item 0 is the camera; with camera still denied, choosing it asks again with
        // REQUEST_CAMERA.
        choose(0);
        assertEquals(REQUEST_CAMERA, shadowOf(edit).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(CAMERA);
        // Registers an activity for ACTION_IMAGE_CAPTURE so the capture Intent resolves.
        installCameraApp();
        edit.onRequestPermissionsResult(REQUEST_CAMERA, new String[]{CAMERA}, new int[]{PERMISSION_GRANTED});

        // The camera app writes image.jpg at the external storage root (its MediaStore Uri)
        IntentForResult capture = nextForResult(edit);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        File photo = new File(Environment.getExternalStorageDirectory(), "image.jpg");
        // Media.add returns the existing Uri for a path already added, so equality shows the
        // screen registered exactly this file as the output.
        assertEquals(Media.add(photo.getAbsolutePath()), capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // The file appears only after the Intent is sent, as a real camera would write it;
        // 2000x1400 is sampled down to 1000x700 when decoded.
        writeJpeg(photo, 2000, 1400);
        // The result carries no data, so the screen has to use the output Uri it chose itself.
        shadowOf(edit).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());

        job.setText("Lead designer");
        edit.findViewById(R.id.ivSubmit).performClick();
        // The save runs asynchronously; the stored user changes only once the server has answered.
        TestSupport.idleUntil(() -> "Lead designer".equals(storedUser().getUserInfos().getJob()));
        // The new picture is a server URL ending in /media/, the user url, a dash, digits and
        // .jpg.
        assertTrue(storedUser().getUserInfos().getProfilPicture().matches(".*/media/alice-martin-\\d+\\.jpg"));
        Intent back = shadowOf(edit).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // vp_pos 3 returns MainActivity to the page the edit was opened from.
        assertEquals(3, back.getIntExtra("vp_pos", -1));
        assertTrue(edit.isFinishing());
    }

    @Test
    public void editRulesNoChangeRequiredFieldsAndGallery() throws Exception {
        // Nothing changed: a toast and the screen closes
        ProfileEditActivity same = Robolectric.buildActivity(ProfileEditActivity.class).setup().get();
        // Built with no Intent: the form is filled from the stored user, so an immediate submit
        // changes nothing.
        same.findViewById(R.id.ivSubmit).performClick();
        assertEquals(app.getString(R.string.no_modifications), ShadowToast.getTextOfLatestToast());
        assertTrue(same.isFinishing());

        // Both permissions refused: the app settings open
        ProfileEditActivity edit = Robolectric.buildActivity(ProfileEditActivity.class).setup().get();
        // The picture tap first asks for both permissions.
        edit.findViewById(R.id.ivProfilPicture).performClick();
        edit.onRequestPermissionsResult(REQUEST_STORAGE, BOTH, new int[]{PERMISSION_DENIED, PERMISSION_DENIED});
        // With both denied, the app details settings open.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(edit).getNextStartedActivity().getAction());

        // Both granted: the dialog at once, the gallery gives a MediaStore row whose DATA is the file
        shadowOf(app).grantPermissions(BOTH);
        // With both granted up front, no permission request comes first and the dialog opens at
        // once.
        edit.findViewById(R.id.ivProfilPicture).performClick();
        // Item 1 is the gallery.
        choose(1);
        IntentForResult pick = nextForResult(edit);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        File photo = new File(app.getCacheDir(), "gallery.jpg");
        writeJpeg(photo, 1200, 900);
        // The picked data is a Media Uri whose query yields the file's path.
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Media.add(photo.getPath())));

        // A document provider has no file path: the image is read from its stream
        edit.findViewById(R.id.ivProfilPicture).performClick();
        choose(1);
        // A Uri with /document/ in its path: Media returns a DISPLAY_NAME cursor with no rows, so
        // there is no path, and registerInputStream supplies the bytes instead.
        Uri doc = Uri.parse("content://media/document/7");
        shadowOf(app.getContentResolver()).registerInputStream(doc, new FileInputStream(photo));
        shadowOf(edit).receiveResult(nextForResult(edit).intent, Activity.RESULT_OK, new Intent().setData(doc));
        // Success here only shows as the absence of the generic error toast.
        assertNotEquals(app.getString(R.string.generic_error), ShadowToast.getTextOfLatestToast());

        // Job and company required: both flagged, nothing sent
        EditText job = edit.findViewById(R.id.etJob);
        EditText society = edit.findViewById(R.id.etSociety);
        // Both required fields emptied at once, to check that each is flagged.
        job.setText("");
        society.setText("");
        edit.findViewById(R.id.ivSubmit).performClick();
        assertEquals(app.getString(R.string.can_not_be_null), job.getError().toString());
        assertEquals(app.getString(R.string.can_not_be_null), society.getError().toString());
        // Focus ends on the company field, the last one flagged.
        assertTrue(society.isFocused());
        assertFalse(edit.isFinishing());

        job.setText("Art director");
        society.setText("Acme Studio");
        // The server refuses the update (its session ended): its message, and the screen stays
        TestSupport.resetApi();
        // resetApi ends the session, so the update fails with the server's message; the later
        // sign-in makes the same screen's retry succeed, keeping the gallery picture chosen
        // earlier.
        ShadowToast.reset();
        edit.findViewById(R.id.ivSubmit).performClick();
        TestSupport.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertNotEquals(app.getString(R.string.profil_updated), ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
        TestSupport.signIn(app, "fb-token-alice");
        edit.findViewById(R.id.ivSubmit).performClick();
        TestSupport.idleUntil(() -> "Art director".equals(storedUser().getUserInfos().getJob()));
        // The picture chosen from the document Uri was uploaded with the retried update.
        assertTrue(storedUser().getUserInfos().getProfilPicture().matches(".*/media/alice-martin-\\d+\\.jpg"));
    }

    @Test
    public void decodeSampledBitmapFromFileSampleSize() throws Exception {
        // Height 1400 / 700 = 2, then the width 2000 / 2 fits
        assertDecoded(2000, 1400, 1000, 700);
        // Height gives 2, width 4000 / 2 is too wide: 4000 / 1000 = 4 replaces it
        assertDecoded(4000, 1500, 1000, 375);
        // Small enough: not sampled
        assertDecoded(800, 600, 800, 600);
    }

    @Test
    public void settingsLinksAndLogoutLeaveAGuest() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        profileTab(main).findViewById(R.id.ivSettings).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        View cgu = settings.findViewById(R.id.llCgu);
        // The settings links get listeners only after the screen has loaded, hence the wait before
        // clicking.
        TestSupport.idleUntil(cgu::hasOnClickListeners);

        cgu.performClick();
        Intent terms = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals("https://www.service.example/terms", terms.getDataString());
        settings.findViewById(R.id.llContactus).performClick();
        Intent mail = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:contact@service.example", mail.getDataString());

        // The connection is kept here because logout clears XMPPClient.instance.
        XMPPTCPConnection connection = XMPPClient.instance.getConnection();
        assertTrue(connection.isAuthenticated());
        // Logout disconnects the client, drops it, clears the stored user and every ApiSpherePref
        // entry, then starts MainActivity.
        settings.findViewById(R.id.llLogout).performClick();
        assertFalse(connection.isConnected());
        assertNull(XMPPClient.instance);
        assertFalse(Helper.checkIfAuth(app));
        assertNull(storedUser());
        assertTrue(app.getSharedPreferences("ApiSpherePref", 0).getAll().isEmpty());
        Intent home = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());

        // The new MainActivity is a guest's: no XMPP, and Profile leads to the sign-in
        MainActivity guest = Robolectric.buildActivity(MainActivity.class, home).setup().get();
        // The MainActivity built from the logout's Intent is a guest's and creates no XMPP client.
        assertNull(XMPPClient.instance);
        guest.findViewById(R.id.llTabProfil).performClick();
        Intent register = shadowOf(guest).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), register.getComponent().getClassName());
        assertTrue(register.getBooleanExtra("force_return_to_main_activity", false));
    }

    /** Opens the Profile tab and waits until the current user is shown; returns its view. */
    private View profileTab(MainActivity main) {
        main.findViewById(R.id.llTabProfil).performClick();
        // A one-element array, since the lambda can only capture effectively final locals.
        View[] view = new View[1];
        TestSupport.idleUntil(() -> {
            // The fragment list is scanned on every pass because ProfilFragment may be added after
            // the click; the last one found wins.
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                if (f instanceof ProfilFragment) {
                    view[0] = f.getView();
                }
            }
            // Waiting for the name as well ensures the view is bound to the user, not just
            // created.
            return view[0] != null && "Alice Martin".equals(TestSupport.text(view[0], R.id.tvFullname));
        });
        return view[0];
    }

    private User storedUser() {
        // The user stored on the device; null after logout.
        return AppDatasManager.getUserAppDatas(app);
    }

    /** Taps an item of the camera/gallery dialog. */
    private static void choose(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, which, which);
    }

    /** The next activity started for a result, past the permission requests. */
    static IntentForResult nextForResult(Activity activity) {
        // Permission requests are recorded as started-for-result Intents too; the loop skips them.
        // Another Intent must be queued, or next becomes null and the loop throws.
        IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        while (next.intent.getAction().endsWith("REQUEST_PERMISSIONS")) {
            next = shadowOf(activity).getNextStartedActivityForResult();
        }
        return next;
    }

    private void installCameraApp() {
        // A resolvable activity entry with package and class names for the capture Intent.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "example.camera";
        camera.activityInfo.name = "example.camera.Capture";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    private static void writeJpeg(File file, int width, int height) throws Exception {
        // Creates the parent directory when missing, such as the external storage root.
        file.getParentFile().mkdirs();
        // ImageIO.write returns false when no writer handles the format, which the assert turns
        // into a failure; the image is solid black RGB.
        assertTrue(ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file));
    }

    private void assertDecoded(int width, int height, int expectedWidth, int expectedHeight) throws Exception {
        // The name carries the size, for example 2000x1400.jpg, so each case gets its own file.
        File file = new File(app.getCacheDir(), width + "x" + height + ".jpg");
        writeJpeg(file, width, height);
        // Decodes within 1000 by 700, the bounds used in the worked cases above.
        Bitmap bitmap = ProfileEditActivity.decodeSampledBitmapFromFile(file.getAbsolutePath(), 1000, 700);
        // The message is the source size, so a failure shows which case broke.
        assertEquals(width + "x" + height, expectedWidth + "x" + expectedHeight, bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    /** The host's MediaStore: a scanned or added file gets a row (a Uri) whose DATA is its path. */
    public static class Media extends ContentProvider {
        /**
         * Static so the Robolectric-created provider and the test code share one list; a path at
         * index i is row i + 1.
         */
        static final List<String> files = new ArrayList<>();

        /**
         * Each path is added once: the first path gives media/1, a second distinct path gives
         * media/2, and adding the first again gives media/1.
         */
        static Uri add(String path) {
            if (!files.contains(path)) {
                files.add(path);
            }
            return Uri.parse("content://media/external/images/media/" + (files.indexOf(path) + 1));
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Any method name is treated alike: arg is a path, added if new, and its Uri is
            // returned under EXTRA_STREAM.
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, add(arg));
            return out;
        }

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Document Uris get an empty cursor with only DISPLAY_NAME, so there is no DATA path
            // to read.
            if (uri.getPath().contains("/document/")) {
                return new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            }
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            // The last segment is the 1-based row id; an id never added throws
            // IndexOutOfBoundsException.
            cursor.addRow(new Object[]{files.get(Integer.parseInt(uri.getLastPathSegment()) - 1)});
            return cursor;
        }

        /**
         * Type, insert, delete and update do nothing; only query and call give answers.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
