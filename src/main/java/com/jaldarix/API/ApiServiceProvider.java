/*
 * Builds one shared Retrofit REST adapter when the class loads, hands out its generated API proxy,
 * and keeps the API's OAuth token in SharedPreferences. Callers pass a Context to getInstance,
 * which stores it in a static field. The connection client and the token background tasks both
 * read that field. getAccessTokenUser returns a stored token while it is still fresh. Otherwise it
 * waits on an AsyncTask that calls the client-credential or refresh endpoint, then saves the
 * result through setAccessTokenUser.
 */
package com.jaldarix.API;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.jaldarix.models.v2.Token;
import com.jaldarix.sphere.R;
import com.jaldarix.tools.Helper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.net.HttpURLConnection;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Request;
import retrofit.client.UrlConnectionClient;
import retrofit.converter.GsonConverter;

public class ApiServiceProvider {

  private static ApiServicesInterface apiService;
  /**
   * Every getInstance call overwrites this, so the Client and the token tasks use the most recent
   * caller's Context.
   */
  private static Context ctx;
  /**
   * Created eagerly when the class loads, so the constructor builds apiService before any
   * getInstance call.
   */
  private static ApiServiceProvider instance = new ApiServiceProvider();

  public static final String TOKEN_TYPE_OAUTH = "oauth2";
  public static final String TOKEN_TYPE_CLIENT_CREDENTIAL = "client_credential";


  private ApiServiceProvider() {
    // The date pattern quotes the Z, so SimpleDateFormat treats it as a literal character, not a
    // zone offset, and parses the time in the default time zone.
    Gson gson = new GsonBuilder().registerTypeAdapterFactory(new ItemTypeAdapterFactory()).setDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSS'Z'").create();
    // The endpoint comes from the api.endpoint system property when it is set, and from the
    // built-in default otherwise. Requests go through the Client below.
    RestAdapter restAdapter = new RestAdapter.Builder()
            .setConverter(new GsonConverter(gson))
            .setEndpoint(System.getProperty("api.endpoint", "https://api.service.example"))
            .setClient(new Client())
            .setLogLevel(retrofit.RestAdapter.LogLevel.NONE)
            .build();

    apiService = restAdapter.create(ApiServicesInterface.class);
  }

  public static ApiServiceProvider getInstance(Context context) {
    ctx = context;
    return instance;
  }

  public Context getContext() {
    return ctx;
  }

  public ApiServicesInterface getApiService() {
    return apiService;
  }

  // Connection client with custom timeouts and User-Agent
  public class Client extends UrlConnectionClient {
    /**
     * Reads getContext for the app name, so getInstance must have received a non-null Context
     * before any request runs. The agent string is the app name, " - ", then the platform's
     * http.agent property.
     */
    @Override protected HttpURLConnection openConnection(Request request) throws IOException {
      HttpURLConnection connection = super.openConnection(request);
      connection.setConnectTimeout(20000);
      connection.setReadTimeout(60000);
      connection.setRequestProperty("User-Agent", getContext().getResources().getString(R.string.app_name) + " - " + System.getProperties().getProperty("http.agent"));
      return connection;
    }
  }

  /**
   * Blocks the calling thread until the background request ends, because get() waits on the task.
   * Returns null when a fetch fails or yields no token.
   */
  public static String getAccessTokenUser(final Context context) {
    SharedPreferences pref = context.getSharedPreferences("ApiSpherePref", Context.MODE_PRIVATE);
    final String refresh_token = pref.getString("refresh_token", null);
    String access_token = pref.getString("access_token", null);
    Integer expire_time = pref.getInt("expire_time", 0);
    // Ten seconds are added so a token close to expiry is renewed early. With expire_time 1000 and
    // a clock of 995, currentTime is 1005, so the refresh branch runs.
    Integer currentTime = ((int) (System.currentTimeMillis() / 1000)) + 10;

    // If there is not accessTokenUser, generate clientCredential
    if (access_token == null || access_token.equals("")) {
      AsyncTask<Void, Void, Token> taskClientCredentialToken =  new AsyncTask<Void, Void, Token>() {
        @Override protected Token doInBackground(Void... params) {
          ApiServicesInterface apiService = ApiServiceProvider.getInstance(ctx).getApiService();
          Token login = null;
          try {
            // A RetrofitError is swallowed here and comes back as a null Token, which the caller
            // turns into an error toast.
            login = apiService.getClientCredentials();
          } catch (RetrofitError error) {
          }
          return  login;
        }
      };
      // From HONEYCOMB on, AsyncTasks run serially by default, so the thread-pool executor keeps
      // this task from queuing behind other tasks.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        taskClientCredentialToken.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
      } else {
        taskClientCredentialToken.execute();
      }

      try {
        Token login = taskClientCredentialToken.get();

        if (login != null) {
          // Saved with isClientCredentials true, so getAccessTokenType reports client_credential.
          setAccessTokenUser(context, login, true);

          return login.getAccessToken();
        } else {
          Helper.messageToaster(context,context.getString(R.string.generic_error));

        }
      } catch (Exception e) {
        Helper.messageToaster(context,context.getString(R.string.generic_error));

      }
    // If there an accessToken, check if it's still valid else renew it
    } else {
      if (expire_time >= currentTime) {
        Log.e("App","Token ok, just give it");
        return access_token;
      } else {

        AsyncTask<Void, Void, Token> taskRefreshToken = new AsyncTask<Void, Void, Token>() {
          @Override protected Token doInBackground(Void... params) {
            ApiServicesInterface apiService = ApiServiceProvider.getInstance(ctx).getApiService();
            Token login = null;
            try {
              login = apiService.getLoginRefresh(refresh_token);
            } catch (RetrofitError error) {
            }
            return  login;
          }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
          taskRefreshToken.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
          taskRefreshToken.execute();
        }

        try {
          Token login = taskRefreshToken.get();

          if (login != null) {
            setAccessTokenUser(context, login, false);

            return login.getAccessToken();
          } else {
            // A refresh that yields no token, or any exception while waiting, disconnects the
            // user, and the method then returns null.
            Helper.disconnect(context);

          }
        } catch (Exception e) {
          Helper.disconnect(context);

        }
      }
    }

    return null;
  }

  @SuppressLint("CommitPrefEdits")
  public static void setAccessTokenUser(Context context, Token login, boolean isClientCredentials) {
    SharedPreferences pref = context.getSharedPreferences("ApiSpherePref", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = pref.edit();
    int currentTime = (int) (System.currentTimeMillis() / 1000);
    // Stores an absolute expiry in epoch seconds. With the clock at 1000 and expiresIn 3600,
    // expire_time becomes 4600.
    int expireTime = currentTime + login.getExpiresIn();

    editor.putString("access_token", login.getAccessToken());
    editor.putString("refresh_token", login.getRefreshToken());
    editor.putInt("expire_time", expireTime);
    editor.putBoolean("isClientCredentials", isClientCredentials);
    // commit writes synchronously, so a read right after this sees the new token.
    editor.commit();
  }

  public static String getAccessTokenType(Context context) {
    SharedPreferences pref = context.getSharedPreferences("ApiSpherePref", Context.MODE_PRIVATE);
    String access_token = pref.getString("access_token", null);
    // Defaults to true, so a token saved without this flag counts as a client credential.
    Boolean is_client_credential = pref.getBoolean("isClientCredentials", true);
    String tokenTypeRes = TOKEN_TYPE_CLIENT_CREDENTIAL;

    // If there is not accessTokenUser, generate clientCredential
    if (access_token == null || access_token.equals("")) {
      // Fetches and saves a client-credential token as a side effect. The return value is ignored,
      // and the method still answers client_credential.
      getAccessTokenUser(context);
      // If there an accessToken, check the type exist
    } else {
      if (is_client_credential) {
        tokenTypeRes = TOKEN_TYPE_CLIENT_CREDENTIAL;
      } else {
        tokenTypeRes = TOKEN_TYPE_OAUTH;
      }
    }

    return tokenTypeRes;
  }


}
