package com.jaldarix.sphere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jaldarix.API.ApiServiceProvider;
import com.jaldarix.API.ApiServicesInterface;
import com.jaldarix.API.RestCallback;
import com.jaldarix.API.RestError;
import com.jaldarix.models.v2.Connect;
import com.jaldarix.models.v2.Token;
import com.jaldarix.models.v2.User;
import com.jaldarix.tools.AppDatasManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import retrofit.client.Response;
import standin.ApiServer;

/** Starts the stand-ins (API in this JVM, prosody by its script), resets their state, waits for the app. */
final class TestSupport {
    static final URI API = URI.create(System.getProperty("api.endpoint", "http://127.0.0.1:8089"));

    private TestSupport() {
    }

    /** Starts the API stand-in if needed and reloads its seed. */
    static void resetApi() {
        ApiServer.ensureStarted(API.getPort());
        assertTrue(post("/standin/reset") < 300);
    }

    /** Starts prosody if it isn't listening. */
    static void startXmpp() throws Exception {
        int port = Integer.getInteger("xmpp.port", 5222);
        try (Socket ignored = new Socket("127.0.0.1", port)) {
            return;
        } catch (java.io.IOException notYet) {
            Process p = new ProcessBuilder("bash", "stubs/xmpp/prosody.sh", "start", String.valueOf(port))
                    .directory(new File(System.getProperty("user.dir"))).inheritIO().start();
            assertTrue("prosody start", p.waitFor() == 0);
        }
    }

    static int post(String path) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(API + path).openConnection();
            c.setRequestMethod("POST");
            return c.getResponseCode();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The "data" of a GET on the API stand-in. */
    static JsonElement get(String path) {
        try (InputStreamReader in = new InputStreamReader(new URL(API + path).openStream(), StandardCharsets.UTF_8)) {
            return new JsonParser().parse(in).getAsJsonObject().get("data");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the next activity the given one starts. */
    static Intent nextStarted(Activity activity) {
        final Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Scrolls, then tells the listeners as the next frame would. */
    static void scroll(ScrollView sv, int y) {
        sv.scrollTo(0, y);
        ReflectionHelpers.callInstanceMethod(sv.getViewTreeObserver(), "dispatchOnScrollChanged");
    }

    /** Types the password into the password dialog on screen and sends it. */
    static void answerPasswordDialog(String password) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) dialog.findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0)).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** The activity started already, which must be the given screen. */
    static Intent started(Activity from, Class<?> screen) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), i.getComponent().getClassName());
        return i;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Runs the main looper until the condition holds (background threads and HTTP calls go on meanwhile). */
    static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Signs in through the app's own API calls with a Facebook token of the seed, as RegisterActivity does. */
    static User signIn(Context ctx, String facebookToken) {
        ApiServicesInterface api = ApiServiceProvider.getInstance(ctx).getApiService();
        Token guest = api.getClientCredentials();
        final Connect[] connect = new Connect[1];
        api.postConnect(guest.getAccessToken(), "facebook", facebookToken, new RestCallback<Connect>() {
            @Override
            public void success(Connect c, Response response) {
                connect[0] = c;
            }

            @Override
            public void failure(RestError restError) {
                throw new AssertionError(restError.getMessage());
            }
        });
        idleUntil(() -> connect[0] != null);
        ApiServiceProvider.setAccessTokenUser(ctx, connect[0].getToken(), false);
        AppDatasManager.setAppDatas(ctx, connect[0].getUser(), "user");
        return connect[0].getUser();
    }

    /** The access token the app stored at sign-in. */
    static String token() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("ApiSpherePref", 0).getString("access_token", null);
    }
}
