/*
 * Declares the service's REST endpoints, and ApiServiceProvider has Retrofit generate the
 * implementation from them. Methods whose last parameter is a RestCallback return void and run
 * asynchronously. They deliver either the parsed model or a RestError to that callback. Methods
 * returning Token, Response or Void run on the calling thread and throw RetrofitError on failure.
 * Every method except the two token requests sends the OAuth token as the access_token query
 * parameter.
 */
package com.jaldarix.API;

import com.jaldarix.models.v2.Connect;
import com.jaldarix.models.v2.Notification;
import com.jaldarix.models.v2.Settings;
import com.jaldarix.models.v2.Sphere;
import com.jaldarix.models.v2.Token;
import com.jaldarix.models.v2.TopCity;
import com.jaldarix.models.v2.User;
import com.jaldarix.models.v2.UserProfile;
import com.jaldarix.models.v2.UserSphere;
import com.jaldarix.models.v2.VcardInfos;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Headers;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

public interface ApiServicesInterface {
    /**
     * The fixed query string asks for the client_credentials grant. ApiServiceProvider calls this
     * synchronously from a background task when no token is stored.
     */
    @GET("/oauth/v2/token?client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET&grant_type=client_credentials")
    Token getClientCredentials();

    @GET("/api/v1/contact")
    void getContacts(@Query("access_token") String accessToken, RestCallback<ArrayList<User>> callback);

    @GET("/api/v1/user")
    void getCurrentUser(@Query("access_token") String accessToken, RestCallback<User> callback);

    /**
     * Same token path, with grant_type refresh_token. Retrofit appends the refresh_token parameter
     * to the query already written in the annotation.
     */
    @GET("/oauth/v2/token?client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET&grant_type=refresh_token")
    Token getLoginRefresh(@Query("refresh_token") String refreshToken);

    @GET("/api/v1/notification")
    void getNotifications(@Query("access_token") String accessToken, RestCallback<ArrayList<Notification>> callback);

    @GET("/api/v1/mb/setting")
    void getSettings(@Query("access_token") String accessToken, RestCallback<Settings> callback);

    @GET("/api/v1/sphere/{sphere_id}")
    void getSphere(@Query("access_token") String accessToken, @Path("sphere_id") Integer sphereId, @Query("lat") Double lat,
            @Query("long") Double lng, RestCallback<Sphere> callback);

    /**
     * Builds exactly the same request as getSphere; only the method name differs.
     */
    @GET("/api/v1/sphere/{sphere_id}")
    void getSphereByAnonymous(@Query("access_token") String accessToken, @Path("sphere_id") Integer sphereId, @Query("lat") Double lat,
            @Query("long") Double lng, RestCallback<Sphere> callback);

    /**
     * The /members suffix gives a different resource from getSphere, using the same token, sphere
     * id and location parameters.
     */
    @GET("/api/v1/sphere/{sphere_id}/members")
    void getSphereWithMembers(@Query("access_token") String accessToken, @Path("sphere_id") Integer sphereId, @Query("lat") Double lat,
            @Query("long") Double lng, RestCallback<Sphere> callback);

    @GET("/api/v1/sphere/all")
    void getSpheresList(@Query("access_token") String accessToken, @Query("lat") Double lat, @Query("long") Double lng,
            RestCallback<ArrayList<Sphere>> callback);

    @GET("/api/v1/sphere/top/city")
    void getTopCities(@Query("access_token") String accessToken, RestCallback<ArrayList<TopCity>> callback);

    @GET("/api/v1/user/{url}")
    void getUserByUrl(@Query("access_token") String accessToken, @Path("url") String url, RestCallback<UserProfile> callback);

    /**
     * Same path as getUserByUrl, with an extra sphere_id query parameter.
     */
    @GET("/api/v1/user/{url}")
    void getUserByUrlWithSpecifiedSphere(@Query("access_token") String accessToken, @Path("url") String url,
            @Query("sphere_id") Integer sphereId, RestCallback<UserProfile> callback);

    @GET("/api/v1/vcard/{token}")
    void getVcardFromQrCode(@Query("access_token") String accessToken, @Path("token") String token, RestCallback<VcardInfos> callback);

    /**
     * Synchronous and returns the raw Response instead of a parsed model, so the caller has to
     * read the status itself.
     */
    @FormUrlEncoded
    @POST("/api/v1/abuse")
    Response postAbuse(@Query("access_token") String accessToken, @Field("user_url") String userUrl);

    @POST("/api/v1/chat/{user_url}/accept")
    void postChatAccept(@Query("access_token") String accessToken, @Path("user_url") String userUrl, RestCallback<String> callback);

    @POST("/api/v1/chat/{user_url}/ask")
    void postChatAsk(@Query("access_token") String accessToken, @Path("user_url") String userUrl, RestCallback<String> callback);

    @POST("/api/v1/chat/{user_url}/reject")
    void postChatReject(@Query("access_token") String accessToken, @Path("user_url") String userUrl, RestCallback<String> callback);

    /**
     * The blocked flag travels as an Integer form field.
     */
    @FormUrlEncoded
    @POST("/api/v1/chat/{user_url}/update")
    void postChatUpdate(@Query("access_token") String accessToken, @Path("user_url") String userUrl, @Field("blocked") Integer blocked,
            RestCallback<User> callback);

    @FormUrlEncoded
    @POST("/api/v1/connect")
    void postConnect(@Query("access_token") String accessToken, @Field("type") String type, @Field("token") String token,
            RestCallback<Connect> callback);

    @FormUrlEncoded
    @POST("/api/v1/user/gender")
    void postGender(@Query("access_token") String accessToken, @Field("gender") String gender, RestCallback<User> callback);

    @FormUrlEncoded
    @POST("/api/v1/user/job")
    void postJobCompany(@Query("access_token") String accessToken, @Field("job") String job, @Field("jobSociety") String jobSociety,
            RestCallback<User> callback);

    /**
     * These explicit headers go with a Gson JsonObject body that the converter serializes, instead
     * of form fields.
     */
    @Headers({"Content-type: application/json", "Accept: */*"})
    @POST("/api/v1/notification/update")
    Response postNotifsUpdate(@Query("access_token") String accessToken, @Body JsonObject body);

    @FormUrlEncoded
    @POST("/api/v1/user")
    void postProfile(@Query("access_token") String accessToken, @Field("firstname") String firstname, @Field("lastname") String lastname,
            @Field("job") String job, @Field("jobSociety") String jobSociety, @Field("profilPicture") String profilPicture,
            @Field("resume") String resume, @Field("linkedin") String linkedin, RestCallback<User> callback);

    /**
     * Synchronous. The device type and push token are sent as form fields, and the raw Response is
     * returned.
     */
    @FormUrlEncoded
    @POST("/api/v1/device/add")
    Response postPushDeviceAdd(@Query("access_token") String accessToken, @Field("type") String type, @Field("token") String token);

    @FormUrlEncoded
    @POST("/api/v1/registration")
    void postRegisterLinkedin(@Query("access_token") String accessToken, @Field("email") String email,
            @Field("linkedinId") String linkedinId, @Field("firstname") String firstname, @Field("lastname") String lastname,
            @Field("profilPicture") String profilPicture, @Field("job") String job, @Field("jobSociety") String jobSociety,
            @Field("gender") String gender, @Field("linkedin") String linkedin, @Field("resume") String resume,
            RestCallback<Connect> callback);

    @FormUrlEncoded
    @POST("/api/v1/sendpush")
    Response postSendPushChat(@Query("access_token") String accessToken, @Field("user_url") String userUrl,
            @Field("message") String message);

    /**
     * Mixes a form-encoded body holding the password with lat and long in the query string.
     */
    @FormUrlEncoded
    @POST("/api/v1/sphere/{sphere_id}")
    void postSphere(@Query("access_token") String accessToken, @Path("sphere_id") Integer sphereId, @Field("password") String password,
            @Query("lat") Double lat, @Query("long") Double lng, RestCallback<Sphere> callback);

    @FormUrlEncoded
    @POST("/api/v1/sphere/{sphere_id}/members")
    void postSphereWithMembers(@Query("access_token") String accessToken, @Path("sphere_id") Integer sphereId,
            @Field("password") String password, @Query("lat") Double lat, @Query("long") Double lng, RestCallback<Sphere> callback);

    /**
     * JSON form of postSphereWithMembers: the filters object is the request body, and no password
     * or location is sent.
     */
    @Headers({"Content-type: application/json", "Accept: */*"})
    @POST("/api/v1/sphere/{sphere_id}/members")
    void postSphereWithMembersFiltered(@Query("access_token") String accessToken, @Path("sphere_id") Integer sphereId,
            @Body JsonObject filters, RestCallback<Sphere> callback);

    /**
     * The Void return type makes Retrofit run the call on the calling thread and discard the body.
     * Errors surface as a thrown RetrofitError.
     */
    @FormUrlEncoded
    @POST("/api/v1/user/{user_url}/swipe")
    Void postSwipeUser(@Query("access_token") String accessToken, @Path("user_url") String userUrl, @Field("sphere_id") Integer sphereId,
            @Field("accepted") Integer accepted);

    @FormUrlEncoded
    @POST("/api/v1/sphere/{id}/usersphere")
    void postUserSphereLabel(@Query("access_token") String accessToken, @Path("id") Integer id,
            @Field("sphere_label_id") Integer sphereLabelId, RestCallback<UserSphere> callback);
}
