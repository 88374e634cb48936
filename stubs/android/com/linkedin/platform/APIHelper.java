// Stand-in for the LinkedIn mobile SDK: performs a GET of LinkedIn's REST API with the session's
// token, on a background thread, and answers the listener on the main looper. The system property
// linkedin.url, when set, replaces the scheme and host https://api.linkedin.com.
package com.linkedin.platform;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.linkedin.platform.errors.LIApiError;
import com.linkedin.platform.listeners.ApiListener;
import com.linkedin.platform.listeners.ApiResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class APIHelper {

    private static final String API_HOST = "https://api.linkedin.com";

    private static APIHelper instance;

    public static APIHelper getInstance(Context context) {
        if (instance == null) {
            instance = new APIHelper();
        }
        return instance;
    }

    public void getRequest(Context context, String url, final ApiListener listener) {
        final String token = LISessionManager.getInstance(context).getSession().getAccessToken().getValue();
        String base = System.getProperty("linkedin.url");
        final String target = base != null && url.startsWith(API_HOST) ? base + url.substring(API_HOST.length()) : url;
        final Handler mainHandler = new Handler(Looper.getMainLooper());

        new Thread(new Runnable() {
            @Override
            public void run() {
                String body = null;
                String error;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(target).openConnection();
                    conn.setRequestProperty("Authorization", "Bearer " + token);
                    conn.setRequestProperty("x-li-format", "json");
                    int code = conn.getResponseCode();
                    // Only status 200 reaches onApiSuccess in this stub, so a 201 or any other 2xx
                    // goes to onApiError as "HTTP <code>", unlike the library, which accepts any
                    // 2xx status.
                    if (code == HttpURLConnection.HTTP_OK) {
                        body = read(conn.getInputStream());
                    }
                    error = "HTTP " + code;
                    conn.disconnect();
                } catch (IOException e) {
                    error = e.toString();
                }
                final String result = body;
                final String message = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) {
                            listener.onApiSuccess(new ApiResponse(result));
                        } else {
                            listener.onApiError(new LIApiError(message));
                        }
                    }
                });
            }
        }).start();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
