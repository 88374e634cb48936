package com.jaldarix.tools;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import com.jaldarix.models.v2.ChatMessage;
import com.jaldarix.models.v2.CoverSize;
import com.jaldarix.models.v2.ResultAlgoSphere;
import com.jaldarix.models.v2.Sphere;
import com.jaldarix.models.v2.User;
import com.jaldarix.models.v2.UserInfos;
import com.jaldarix.sphere.MainActivity;
import com.jaldarix.sphere.NotConnectedActivity;
import com.jaldarix.sphere.vars.GlobalVars;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Static utilities shared by the screens: UI, connectivity, dates, the local chat store and the
 * sphere access rules. Timestamps are epoch seconds.
 */
public class Helper {

    public static final String ACTION_ASK_PASSWORD = "ask_password";
    public static final String ACTION_FORBIDDEN = "forbidden";

    // Picasso throws on an empty path; this one has no handler, so the load fails quietly and the
    // placeholder stays
    private static final String EMPTY_IMAGE_PATH = "about:blank";

    /* ---------- UI and connectivity ---------- */

    /**
     * Runs on the main thread: directly when already there, else posted to the main looper.
     */
    private static void runOnMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }

    public static void messageToaster(final Context ctx, final String text) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void startLoadingDialog(Context ctx, ProgressDialog progress) {
        if (progress != null && !progress.isShowing()) {
            progress.show();
        }
    }

    public static void stopLoadingDialog(Context ctx, ProgressDialog progress) {
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
    }

    public static boolean isOnline(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    public static boolean isOnlineTest(Context ctx) {
        return isOnline(ctx);
    }

    public static void launchNotConnectedScreen(Activity activity, int vpPos) {
        Intent intent = new Intent(activity, NotConnectedActivity.class);
        intent.putExtra("vp_pos", vpPos);
        activity.startActivity(intent);
    }

    /**
     * True when the stored token is a user (oauth2) token, not a client credential. Reads the
     * prefs of ApiServiceProvider only, nothing is fetched.
     */
    public static boolean checkIfAuth(Context ctx) {
        SharedPreferences pref = ctx.getSharedPreferences("ApiSpherePref", Context.MODE_PRIVATE);
        String accessToken = pref.getString("access_token", null);
        return !TextUtils.isEmpty(accessToken) && !pref.getBoolean("isClientCredentials", true);
    }

    /**
     * Signs out: tokens, app datas and chat history are cleared, XMPP is closed and reset so that
     * the next login builds a new client, then MainActivity opens as a guest (started from the
     * main looper, as this also runs on AsyncTask threads).
     */
    public static void disconnect(final Context ctx) {
        ctx.getSharedPreferences("ApiSpherePref", Context.MODE_PRIVATE).edit().clear().commit();
        AppDatasManager.clearAppDatas(ctx);
        getChatDb(ctx).delete(ChatDbHelper.TABLE, null, null);

        if (XMPPClient.instance != null) {
            XMPPClient.instance.disconnect();
            XMPPClient.instance = null;
            XMPPClient.instanceCreated = false;
        }

        runOnMain(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(ctx, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(intent);
            }
        });
    }

    public static boolean checkGPS(Context ctx) {
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public static boolean isAppInstalled(Context ctx, String packageName) {
        try {
            ctx.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void doPulseVibration(Context ctx) {
        Vibrator vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.vibrate(new long[]{0, 100, 100, 100}, -1);
        }
    }

    public static Drawable getColoredIntDrawable(Context ctx, int drawableRes, int colorRes) {
        Drawable d = ContextCompat.getDrawable(ctx, drawableRes).mutate();
        d.setColorFilter(ContextCompat.getColor(ctx, colorRes), PorterDuff.Mode.SRC_IN);
        return d;
    }

    public static float dpFromPx(Context ctx, float px) {
        return px / ctx.getResources().getDisplayMetrics().density;
    }

    public static float pxFromDp(Context ctx, float dp) {
        return dp * ctx.getResources().getDisplayMetrics().density;
    }

    /**
     * Cover of a list row: screen width less a margin (dp) on each side, half as high as wide.
     */
    public static CoverSize getCalculatedCoverSizes(Context ctx, int marginDp) {
        int width = ctx.getResources().getDisplayMetrics().widthPixels - 2 * Math.round(pxFromDp(ctx, marginDp));
        CoverSize coverSize = new CoverSize();
        coverSize.setWidth(width);
        coverSize.setHeight(width / 2);
        return coverSize;
    }

    /**
     * Path for Picasso.load: the url unchanged, or a path that fails quietly when there is none.
     */
    public static String formatSphereLinkForDebug(String url) {
        if (url == null || url.trim().isEmpty()) {
            return EMPTY_IMAGE_PATH;
        }
        return url;
    }

    public static Bitmap scaleCenterCrop(Bitmap source, int newHeight, int newWidth) {
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();

        // Scale so that the image covers the target, then center it
        float scale = Math.max((float) newWidth / sourceWidth, (float) newHeight / sourceHeight);
        float scaledWidth = scale * sourceWidth;
        float scaledHeight = scale * sourceHeight;
        float left = (newWidth - scaledWidth) / 2;
        float top = (newHeight - scaledHeight) / 2;
        RectF targetRect = new RectF(left, top, left + scaledWidth, top + scaledHeight);

        Bitmap dest = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
        new Canvas(dest).drawBitmap(source, null, targetRect, null);
        return dest;
    }

    /**
     * Raw base64 of the JPEG (no data: prefix).
     */
    public static String encodeTobase64(Bitmap image) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        return Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
    }

    /* ---------- Dates (epoch seconds) ---------- */

    public static Date convertTStoDate(Long ts) {
        return new Date(ts * 1000);
    }

    public static Date getStartOfDay(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * Days from today to the day of ts, 0 when it is today.
     */
    public static int getDaysCountBeforeDate(Long ts) {
        long today = getStartOfDay(new Date()).getTime();
        long day = getStartOfDay(convertTStoDate(ts)).getTime();
        // Rounded, so that a daylight saving change does not cut a day
        return (int) Math.round((day - today) / (24 * 3600 * 1000.0));
    }

    public static String extractTimeFromTS(Long ts) {
        return new SimpleDateFormat("HH:mm").format(convertTStoDate(ts));
    }

    public static String extractDayMonthFromTS(Long ts) {
        return new SimpleDateFormat("dd/MM").format(convertTStoDate(ts));
    }

    public static String extractDayMonthYearFromTS(Long ts) {
        return new SimpleDateFormat("dd/MM/yyyy").format(convertTStoDate(ts));
    }

    public static String chatMessageDateFormatter(Long ts) {
        return new SimpleDateFormat("dd/MM HH:mm").format(convertTStoDate(ts));
    }

    /* ---------- Chat store (local SQLite table) ---------- */

    private static class ChatDbHelper extends SQLiteOpenHelper {
        static final String TABLE = "chat_message";

        ChatDbHelper(Context ctx) {
            super(ctx, "chat_messages.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, stanza_id TEXT, "
                    + "jid TEXT NOT NULL, message TEXT, is_mine INTEGER NOT NULL, is_new INTEGER NOT NULL, date INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private static ChatDbHelper chatDbHelper;
    private static Context chatDbContext;

    /**
     * One helper per application context (the UI and the Smack thread share it).
     */
    private static synchronized SQLiteDatabase getChatDb(Context ctx) {
        Context appCtx = ctx.getApplicationContext();
        if (chatDbHelper == null || chatDbContext != appCtx) {
            chatDbHelper = new ChatDbHelper(appCtx);
            chatDbContext = appCtx;
        }
        return chatDbHelper.getWritableDatabase();
    }

    private static ChatMessage readChatMessage(Cursor c) {
        ChatMessage cm = new ChatMessage();
        cm.setId(c.getInt(c.getColumnIndexOrThrow("id")));
        cm.setStanzaId(c.getString(c.getColumnIndexOrThrow("stanza_id")));
        cm.setJid(c.getString(c.getColumnIndexOrThrow("jid")));
        cm.setMessage(c.getString(c.getColumnIndexOrThrow("message")));
        cm.setIsMine(c.getInt(c.getColumnIndexOrThrow("is_mine")) == 1);
        cm.setIsNew(c.getInt(c.getColumnIndexOrThrow("is_new")) == 1);
        int iDate = c.getColumnIndexOrThrow("date");
        cm.setDate(c.isNull(iDate) ? null : c.getLong(iDate));
        return cm;
    }

    public static String getJidFromUserUrl(String userUrl) {
        // Bare JIDs are <user_url>@<XMPP domain>, as message.getFrom().asBareJid() gives them
        return userUrl + "@" + GlobalVars.XMPP_DOMAIN;
    }

    /**
     * Conversation with jid, oldest first.
     */
    public static List<ChatMessage> getChatMessagesFromJid(Context ctx, String jid) {
        List<ChatMessage> messages = new ArrayList<ChatMessage>();
        Cursor c = getChatDb(ctx).query(ChatDbHelper.TABLE, null, "jid = ?", new String[]{jid},
                null, null, "date ASC, id ASC");
        try {
            while (c.moveToNext()) {
                messages.add(readChatMessage(c));
            }
        } finally {
            c.close();
        }
        return messages;
    }

    public static ChatMessage getLastChatMessage(Context ctx, String jid) {
        Cursor c = getChatDb(ctx).query(ChatDbHelper.TABLE, null, "jid = ?", new String[]{jid},
                null, null, "date DESC, id DESC", "1");
        try {
            return c.moveToFirst() ? readChatMessage(c) : null;
        } finally {
            c.close();
        }
    }

    public static Boolean getStateNewForJidMessages(Context ctx, String jid) {
        return DatabaseUtils.queryNumEntries(getChatDb(ctx), ChatDbHelper.TABLE, "jid = ? AND is_new = 1", new String[]{jid}) > 0;
    }

    public static void updateStatesMessagesForJid(Context ctx, String jid) {
        ContentValues values = new ContentValues();
        values.put("is_new", 0);
        getChatDb(ctx).update(ChatDbHelper.TABLE, values, "jid = ?", new String[]{jid});
    }

    public static void addOneChatMessage(Context ctx, ChatMessage cm) {
        ContentValues values = new ContentValues();
        values.put("stanza_id", cm.getStanzaId());
        values.put("jid", cm.getJid());
        values.put("message", cm.getMessage());
        values.put("is_mine", Boolean.TRUE.equals(cm.getIsMine()) ? 1 : 0);
        values.put("is_new", Boolean.TRUE.equals(cm.getIsNew()) ? 1 : 0);
        values.put("date", cm.getDate());
        getChatDb(ctx).insert(ChatDbHelper.TABLE, null, values);
    }

    /**
     * True when a message with the same stanza id from the same jid is already stored.
     */
    public static Boolean checkIsDuplicatedMessage(Context ctx, ChatMessage cm) {
        if (cm.getStanzaId() == null) {
            return false;
        }
        return DatabaseUtils.queryNumEntries(getChatDb(ctx), ChatDbHelper.TABLE, "stanza_id = ? AND jid = ?",
                new String[]{cm.getStanzaId(), cm.getJid()}) > 0;
    }

    /* ---------- Sphere access rules ---------- */

    private static boolean isTrue(Boolean b) {
        return b != null && b;
    }

    /**
     * Members are open with access or membership, or when the sphere is neither private nor
     * password protected. Else the password is asked when the sphere has one.
     */
    public static ResultAlgoSphere canEnterInThisSphere(Sphere sphere) {
        return accessResult(sphere, !isTrue(sphere.getIsPrivate()) && !isTrue(sphere.getNeedPassword()));
    }

    /**
     * Details are visible unless the sphere is private and the viewer has neither access nor
     * membership.
     */
    public static ResultAlgoSphere canSeeDetailsOfThisSphere(Sphere sphere) {
        return accessResult(sphere, !isTrue(sphere.getIsPrivate()));
    }

    /**
     * Open with access, membership or when open to all; else the action says whether a password
     * is asked.
     */
    private static ResultAlgoSphere accessResult(Sphere sphere, boolean openToAll) {
        ResultAlgoSphere result = new ResultAlgoSphere();
        if (isTrue(sphere.getHasAccess()) || isTrue(sphere.getIsMember()) || openToAll) {
            result.setCanEnter(true);
        } else {
            result.setCanEnter(false);
            result.setAction(isTrue(sphere.getNeedPassword()) ? ACTION_ASK_PASSWORD : ACTION_FORBIDDEN);
        }
        return result;
    }

    /**
     * False when the profile lacks job or company, or when the sphere has labels and the user has
     * not chosen one yet (SphereEnterActivity asks for them).
     */
    public static Boolean checkEnterInSphereInfos(User user, Sphere sphere) {
        if (user == null || user.getUserInfos() == null) {
            return false;
        }
        UserInfos infos = user.getUserInfos();
        if (TextUtils.isEmpty(infos.getJob()) || TextUtils.isEmpty(infos.getJobSociety())) {
            return false;
        }
        if (sphere.getSphereLabels() != null && !sphere.getSphereLabels().isEmpty()
                && (sphere.getUserSphere() == null || sphere.getUserSphere().getSphereLabel() == null)) {
            return false;
        }
        return true;
    }
}
