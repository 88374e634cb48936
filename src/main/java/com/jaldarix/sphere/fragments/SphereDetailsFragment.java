/*
 * Shows the details of one sphere fetched from the API and routes the user toward its member area.
 * onCreate reads the arguments, and onCreateView binds the views and starts either the
 * authenticated or the anonymous fetch task. The fetch callback passes the Sphere to
 * initSphereInfo, which fills the texts, map and link buttons, mounts the apps grid and wires the
 * members frame through manageButtonMembers. A click on that frame leads to a members request, a
 * password dialog followed by a password request, or registration. Both member requests end in
 * SphereEnterActivity or SwipeCardActivity. ctx, thisActivity, fragmentManager, sphereId and
 * sphereType are set in onCreate and read later by the tasks and listeners.
 */
package com.jaldarix.sphere.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaldarix.API.ApiServiceProvider;
import com.jaldarix.API.ApiServicesInterface;
import com.jaldarix.API.RestCallback;
import com.jaldarix.API.RestError;
import com.jaldarix.models.v2.ResultAlgoSphere;
import com.jaldarix.models.v2.Sphere;
import com.jaldarix.sphere.ListPushsActivity;
import com.jaldarix.sphere.R;
import com.jaldarix.sphere.RegisterActivity;
import com.jaldarix.sphere.SphereEnterActivity;
import com.jaldarix.sphere.SwipeCardActivity;
import com.jaldarix.tools.AppDatasManager;
import com.jaldarix.tools.Helper;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Needs an arguments Bundle with must_hide_back_button, come_back_from_register, sphere_id and
 * sphere_type, because onCreate reads getArguments() without a null check. It must be hosted by a
 * FragmentActivity, because onAttach casts its context to one.
 */
public class SphereDetailsFragment extends Fragment {

    private OnFragmentInteractionListener mListener;
    private ImageView ivCover;
    private ImageView ivTime;
    private ImageView ivBack;
    private ImageView ivAnnonces;
    private TextView tvSphereName;
    private TextView tvTimeL1;
    private TextView tvTimeL2;
    private TextView tvDaysHours;
    private TextView tvSphereDesc;
    private TextView tvSphereAddress;
    private FrameLayout flMembers;
    private Button bProgram;
    private Button bPartners;
    private Button bCustom1;
    private Button bCustom2;
    private LinearLayout llLinesTime;
    private LinearLayout llAddress;
    private FrameLayout containerApps;
    private WebView wvAddress;
    private Context ctx;
    /**
     * Holds the last started fetch task of each kind. A task only sets its own field back to null
     * in onCancelled, and nothing else in this class reads these fields.
     */
    private GetSphereTask mGetSphereTask;
    private GetSphereMembersTask mGetSphereMembersTask;
    private GetSphereAnonymousTask mGetSphereAnonymousTask;
    private PostSphereMembersPasswordTask mPostSphereMembersPasswordTask;
    /**
     * Chosen in onCreate from mustHideBackButton. It is only used to put the apps grid into
     * containerApps at the end of initSphereInfo.
     */
    private FragmentManager fragmentManager;
    private FragmentActivity fragActivity;
    private Activity thisActivity;
    /**
     * Read from the arguments in onCreate. Bundle.getBoolean yields false when a key is missing,
     * so a missing key gives the same result as these initial values.
     */
    private Boolean comeBackFromRegister = false;
    private Boolean mustHideBackButton = false;

    /**
     * Set from the arguments. sphereType decides which fetch runs in onCreateView, and both values
     * are passed on to RegisterActivity. The members and password tasks also use sphereId.
     */
    private Integer sphereId = null;
    private String sphereType = null;

    /**
     * Returns a fragment with no arguments, so the caller must call setArguments with the four
     * keys before the fragment is added, or onCreate fails on getArguments().
     */
    public static SphereDetailsFragment newInstance() {
        return new SphereDetailsFragment();
    }

    public SphereDetailsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cached here because the request callbacks and click listeners later use ctx and
        // thisActivity instead of asking the fragment again.
        ctx = getContext();
        thisActivity = getActivity();
        mustHideBackButton = getArguments().getBoolean("must_hide_back_button");
        comeBackFromRegister = getArguments().getBoolean("come_back_from_register");
        // getInt returns 0 when sphere_id is missing, so the id sent to the API would be 0.
        sphereId = getArguments().getInt("sphere_id");
        sphereType = getArguments().getString("sphere_type");
        // fragActivity is already set at this point, because onAttach runs before onCreate. With
        // the back button shown, the grid goes through the activity's manager; otherwise it goes
        // through this fragment's child manager.
        if (!mustHideBackButton) {
            fragmentManager = fragActivity.getSupportFragmentManager();
        } else {
            fragmentManager = getChildFragmentManager();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework adds the returned view to its
        // container.
        View view = inflater.inflate(R.layout.fragment_sphere_details, container, false);

        ivCover = (ImageView) view.findViewById(R.id.ivCover);
        ivTime = (ImageView) view.findViewById(R.id.ivTime);
        ivBack = (ImageView) view.findViewById(R.id.ivBack);
        ivAnnonces = (ImageView) view.findViewById(R.id.ivAnnonces);
        tvSphereName = (TextView) view.findViewById(R.id.tvSphereName);
        tvTimeL1 = (TextView) view.findViewById(R.id.tvTimeL1);
        tvTimeL2 = (TextView) view.findViewById(R.id.tvTimeL2);
        tvDaysHours = (TextView) view.findViewById(R.id.tvDaysHours);
        tvSphereDesc = (TextView) view.findViewById(R.id.tvSphereDesc);
        tvSphereAddress = (TextView) view.findViewById(R.id.tvSphereAddress);
        flMembers = (FrameLayout) view.findViewById(R.id.flMembers);
        bProgram = (Button) view.findViewById(R.id.bProgram);
        bPartners = (Button) view.findViewById(R.id.bPartners);
        bCustom1 = (Button) view.findViewById(R.id.bCustom1);
        bCustom2 = (Button) view.findViewById(R.id.bCustom2);
        llLinesTime = (LinearLayout) view.findViewById(R.id.llLinesTime);
        llAddress = (LinearLayout) view.findViewById(R.id.llAddress);
        containerApps = (FrameLayout) view.findViewById(R.id.containerApps);
        wvAddress = (WebView) view.findViewById(R.id.wvAddress);

        if (mustHideBackButton) {
            // INVISIBLE keeps the space the arrow takes in the layout, so the header does not
            // shift.
            ivBack.setVisibility(View.INVISIBLE);
        } else {
            ivBack.setVisibility(View.VISIBLE);
            ivBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    thisActivity.onBackPressed();
                }
            });
        }

        // A signed-in user gets the full fetch, and the callback passes isAuth true. The switch
        // throws a NullPointerException if sphereType is null, and any value other than the three
        // cases starts no request, so the screen stays empty.
        if (Helper.checkIfAuth(ctx)) {
            switch (sphereType) {
                case "event_club":
                    launchGetSphereTask();
                    break;
                case "event_pro":
                    launchGetSphereTask();
                    break;
                case "annuaire":
                    // Directory spheres hide the time block up front. initSphereInfo shows it
                    // again only when the sphere has both a start and an end date.
                    llLinesTime.setVisibility(View.GONE);
                    launchGetSphereTask();
                    break;
            }
        } else {
            // A guest gets the anonymous fetch, whose callback passes isAuth false, so tapping the
            // members frame leads to registration.
            mGetSphereAnonymousTask = new GetSphereAnonymousTask(
                    sphereId,
                    AppDatasManager.getGlobalLatitude(ctx),
                    AppDatasManager.getGlobalLongitude(ctx)
            );
            mGetSphereAnonymousTask.execute((Void) null);
        }

        // Confirms member access when the caller set come_back_from_register.
        if (comeBackFromRegister) {
            Helper.messageToaster(ctx, ctx.getResources().getString(R.string.members_access_ok));
        }

        return view;
    }

    /**
     * Forwards to mListener only when one is set. onDetach sets it back to null.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        // Stored before super.onAttach, and onCreate reads it. The cast throws ClassCastException
        // if the host is not a FragmentActivity.
        fragActivity = (FragmentActivity) context;
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * This runs from the request callbacks and fills every view from one Sphere. isAuth is passed
     * through to decide what the members frame does when clicked. An answer that comes after the
     * user left the screen is dropped.
     */
    private void initSphereInfo(final Sphere sphere, Boolean isAuth) {
        if (!isAdded()) {
            return;
        }
        // Picasso loads the cover in the background into ivCover after
        // Helper.formatSphereLinkForDebug has changed the link.
        Picasso.with(ctx).load(Helper.formatSphereLinkForDebug(sphere.getCover())).into(ivCover);
        tvSphereName.setText(sphere.getName());
        tvSphereDesc.setText(sphere.getResume());
        tvSphereAddress.setText(sphere.getAddress());

        // Start and end are compared with System.currentTimeMillis()/1000 below, so they are Unix
        // timestamps in seconds. Both must be present for anything in the time block to be shown.
        if (sphere.getDateStart() != null && sphere.getDateEnd() != null) {
            llLinesTime.setVisibility(View.VISIBLE);
            tvDaysHours.setVisibility(View.VISIBLE);
            Resources res = getResources();
            String locale = Locale.getDefault().getLanguage();
            Long currentTs = System.currentTimeMillis() / 1000;

            Date dStart = Helper.convertTStoDate(sphere.getDateStart());
            Date dEnd = Helper.convertTStoDate(sphere.getDateEnd());

            String sDLine1;
            String sDLine2;

            // French users get "14h30" style times. Other languages use a 12-hour clock with an
            // AM/PM marker. With no Locale argument, the month names follow the device default.
            if (locale.equals("fr")) {
                sDLine1 = new SimpleDateFormat("dd MMM yyyy '-' HH'h'mm").format(dStart);
                sDLine2 = new SimpleDateFormat("dd MMM yyyy '-' HH'h'mm").format(dEnd);
            } else {
                sDLine1 = new SimpleDateFormat("yyyy MMM dd '-' hh':'mm a").format(dStart);
                sDLine2 = new SimpleDateFormat("yyyy MMM dd '-' hh':'mm a").format(dEnd);
            }

            // Each line gets the localized from or to label plus a space in front of the formatted
            // date.
            tvTimeL1.setText(res.getString(R.string.from) + " " + sDLine1);
            tvTimeL2.setText(res.getString(R.string.to) + " " + sDLine2);

            // The bounds here are strict. When the current second equals the start or the end
            // exactly, none of the three branches runs and tvDaysHours keeps the text and color it
            // already had.
            if (sphere.getDateStart() < currentTs && currentTs < sphere.getDateEnd()) {
                if (manageAvailability(sphere)) {
                    tvDaysHours.setTextColor(ctx.getResources().getColor(R.color.fc_color_green));
                    tvDaysHours.setText(res.getString(R.string.currently_open));
                } else {
                    tvDaysHours.setTextColor(ctx.getResources().getColor(R.color.fc_color_red));
                    tvDaysHours.setText(res.getString(R.string.currently_closed));
                }

            } else if (currentTs < sphere.getDateStart()) {
                String resNumberDays;
                // A count of 0 means the sphere starts today, so the start time is shown instead
                // of a day count. For example, 3 days fills begin_in_X_days with 3. This branch
                // sets no text color.
                int numberOfDays = Helper.getDaysCountBeforeDate(sphere.getDateStart());
                if (numberOfDays == 0) {
                    if (locale.equals("fr")) {
                        resNumberDays = new SimpleDateFormat("HH'h'mm").format(dStart);
                    } else {
                        resNumberDays = new SimpleDateFormat("HH:mm").format(dStart);
                    }
                } else {
                    resNumberDays = String.format(res.getString(R.string.begin_in_X_days), numberOfDays);
                }

                tvDaysHours.setText(resNumberDays);
            } else if (currentTs > sphere.getDateEnd()) {
                tvDaysHours.setTextColor(res.getColor(R.color.fc_color_red));
                tvDaysHours.setText(res.getString(R.string.finished));
            }
        }

        // The static map is sized from the WebView's current pixel size, turned into dp by
        // Helper.dpFromPx and rounded to whole numbers. If the view has not been laid out when the
        // response arrives, both sizes are 0. The map is centered on the encoded address text, but
        // the small red S marker uses the sphere's latitude and longitude.
        if (sphere.getAddress() != null) {
            int wvWidthPx = wvAddress.getWidth();
            int wvHeightPx = wvAddress.getHeight();
            float fWidthDp = Helper.dpFromPx(ctx, wvWidthPx);
            float fHeightDp = Helper.dpFromPx(ctx, wvHeightPx);
            String mapsUrl = "http://maps.googleapis.com/maps/api/staticmap" +
                    "?center=" + Uri.encode(sphere.getAddress()) +
                    "&zoom=12&size=" + Math.round(fWidthDp) + "x" + Math.round(fHeightDp) +
                    "&markers=color:red|label:S|size:small|" +
                    sphere.getLatitude() + "," + sphere.getLongitude() +
                    "&sensor=false";

            wvAddress.getSettings().setBuiltInZoomControls(true);
            wvAddress.loadUrl(mapsUrl);
            llAddress.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Directions lead from the user's position to the sphere's address.
                    String urlAddress = "https://www.google.com/maps/dir/?api=1&destination=" + Uri.encode(sphere.getAddress());
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlAddress));
                    startActivity(browserIntent);
                }
            });
            // Lifting a finger on the map clicks llAddress, which opens the directions. Returning
            // false lets the WebView still handle the touch for its zoom controls.
            wvAddress.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        llAddress.performClick();
                    }
                    return false;
                }
            });

        } else {
            // With no address the whole address block, map included, is hidden.
            llAddress.setVisibility(View.GONE);
        }

        // The program and partner buttons open their URL with ACTION_VIEW in whatever app handles
        // it. A button is hidden when its URL is null.
        if (sphere.getProgram() != null) {
            bProgram.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sphere.getProgram()));
                    startActivity(intent);
                }
            });
        } else {
            bProgram.setVisibility(View.GONE);
        }
        if (sphere.getPartner() != null) {
            bPartners.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sphere.getPartner()));
                    startActivity(intent);
                }
            });
        } else {
            bPartners.setVisibility(View.GONE);
        }
        // A custom button is shown only when both its label and its URL are present. The label
        // replaces the layout text.
        if (sphere.getCustomButton1Label() != null && sphere.getCustomButton1Url() != null) {
            bCustom1.setText(sphere.getCustomButton1Label());
            bCustom1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sphere.getCustomButton1Url()));
                    startActivity(intent);
                }
            });
        } else {
            bCustom1.setVisibility(View.GONE);
        }

        if (sphere.getCustomButton2Label() != null && sphere.getCustomButton2Url() != null) {
            bCustom2.setText(sphere.getCustomButton2Label());
            bCustom2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sphere.getCustomButton2Url()));
                    startActivity(intent);
                }
            });
        } else {
            bCustom2.setVisibility(View.GONE);
        }

        // Called after the other views are filled. It only wires what a tap on the members frame
        // does and does not send a request by itself.
        manageButtonMembers(sphere, isAuth);

        // The announcements list gets the id from the response, not the sphere_id argument.
        ivAnnonces.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentPushs = new Intent(ctx, ListPushsActivity.class);
                intentPushs.putExtra("sphere_id", sphere.getId());
                startActivity(intentPushs);
            }
        });

        // gestion de la grid view
        fragmentManager.beginTransaction()
                .replace(R.id.containerApps, GridViewSphereAppsFragment.newInstance(sphere.getSphereApps()))
                .commitAllowingStateLoss();
    }

    /**
     * Reads the stored global position when called, so the request carries the latest saved
     * coordinates.
     */
    private void launchGetSphereTask() {
        mGetSphereTask = new GetSphereTask(
                sphereId,
                AppDatasManager.getGlobalLatitude(ctx),
                AppDatasManager.getGlobalLongitude(ctx)
        );
        mGetSphereTask.execute((Void) null);
    }

    /**
     * Uses inclusive bounds on both ends, in seconds, so the start and end seconds themselves
     * count as available.
     */
    private Boolean manageAvailability(Sphere sphere) {
        Boolean bAvailable = false;
        Long tsLong = System.currentTimeMillis() / 1000;

        if (sphere.getDateStart() <= tsLong && tsLong <= sphere.getDateEnd())
            bAvailable = true;

        return bAvailable;
    }

    /**
     * Fetches the sphere for a signed-in user. doInBackground only starts the call through the
     * service, and the Sphere arrives in callbackSphere. The Boolean it returns only tells whether
     * starting the call threw an exception.
     */
    public class GetSphereTask extends AsyncTask<Void, Void, Boolean> {
        private final Integer mSphereId;
        private final Double mLatitude;
        private final Double mLongitude;

        GetSphereTask(
                Integer sphereId,
                Double latitude,
                Double longitude
        ) {

            mSphereId = sphereId;
            mLatitude = latitude;
            mLongitude = longitude;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The service comes from the provider's shared instance built from ctx.
            ApiServicesInterface fcService = ApiServiceProvider.getInstance(ctx).getApiService();

            try {
                final RestCallback<Sphere> callbackSphere = new RestCallback<Sphere>() {

                    @Override
                    public void failure(RestError restError) {
                        // A failed fetch only shows the server's message as a toast, and the views
                        // stay empty.
                        Helper.messageToaster(ctx, restError.getMessage());
                    }

                    @Override
                    public void success(Sphere sphere, Response response) {
                        // true tells initSphereInfo to run the member-access check for a signed-in
                        // user.
                        initSphereInfo(sphere, true);
                    }
                };

                // Sends the user's access token, the sphere id and the position stored when the
                // task was created.
                fcService.getSphere(ApiServiceProvider.getAccessTokenUser(ctx), mSphereId, mLatitude, mLongitude, callbackSphere);

            } catch (RetrofitError err) {
                return false;
            } catch (Exception err) {
                return false;
            }

            return true;
        }

        /**
         * Called instead of onPostExecute when the task is cancelled. It frees the field that
         * holds this task.
         */
        @Override
        protected void onCancelled() {
            mGetSphereTask = null;
        }
    }

    /**
     * Same flow as GetSphereTask but uses the anonymous endpoint. Its callback passes false, so
     * the members frame opens registration.
     */
    public class GetSphereAnonymousTask extends AsyncTask<Void, Void, Boolean> {
        private final Integer mSphereId;
        private final Double mLatitude;
        private final Double mLongitude;

        GetSphereAnonymousTask(
                Integer sphereId,
                Double latitude,
                Double longitude
        ) {

            mSphereId = sphereId;
            mLatitude = latitude;
            mLongitude = longitude;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            ApiServicesInterface fcService = ApiServiceProvider.getInstance(ctx).getApiService();

            try {
                final RestCallback<Sphere> callbackSphere = new RestCallback<Sphere>() {

                    @Override
                    public void failure(RestError restError) {
                        Helper.messageToaster(ctx, restError.getMessage());
                    }

                    @Override
                    public void success(Sphere sphere, Response response) {
                        // false makes manageButtonMembers wire the members frame to
                        // RegisterActivity instead of the access check.
                        initSphereInfo(sphere, false);
                    }
                };

                fcService.getSphereByAnonymous(ApiServiceProvider.getAccessTokenUser(ctx), mSphereId, mLatitude, mLongitude, callbackSphere);

            } catch (RetrofitError err) {
                return false;
            } catch (Exception err) {
                return false;
            }

            return true;
        }

        @Override
        protected void onCancelled() {
            mGetSphereAnonymousTask = null;
        }
    }

    /**
     * Started by a tap on the members frame once canEnterInThisSphere has allowed entry. It
     * fetches the sphere with its members and opens the next screen.
     */
    public class GetSphereMembersTask extends AsyncTask<Void, Void, Boolean> {
        private final Integer mSphereId;
        private final Double mLatitude;
        private final Double mLongitude;

        GetSphereMembersTask(
                Integer sphereId,
                Double latitude,
                Double longitude
        ) {

            mSphereId = sphereId;
            mLatitude = latitude;
            mLongitude = longitude;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            ApiServicesInterface fcService = ApiServiceProvider.getInstance(ctx).getApiService();

            try {
                final RestCallback<Sphere> callbackSphere = new RestCallback<Sphere>() {

                    @Override
                    public void failure(RestError restError) {
                        Helper.messageToaster(ctx, restError.getMessage());
                    }

                    @Override
                    public void success(Sphere sphere, Response response) {
                        // Nothing is opened when the user left the screen before the answer.
                        if (!isAdded()) {
                            return;
                        }
                        // Helper.checkEnterInSphereInfos compares the stored user data with what
                        // this sphere needs. If the profile is incomplete, SphereEnterActivity
                        // opens; otherwise the swipe screen opens.
                        Boolean completedProfil = Helper.checkEnterInSphereInfos(AppDatasManager.getUserAppDatas(ctx), sphere);
                        if (!completedProfil) {
                            redirectToSphereEnterActivity(sphere);
                        } else {
                            redirectToSphereSwipeActivity(sphere);
                        }


                    }
                };

                // WS
                fcService.getSphereWithMembers(ApiServiceProvider.getAccessTokenUser(ctx), mSphereId, mLatitude, mLongitude, callbackSphere);

            } catch (RetrofitError err) {
                return false;
            } catch (Exception err) {
                return false;
            }

            return true;
        }

        @Override
        protected void onCancelled() {
            mGetSphereMembersTask = null;
        }
    }

    /**
     * For a signed-in user, canEnterInThisSphere decides: if entry is allowed, a tap fetches the
     * members. Among the refusals only the ask_password action is handled, by making a tap open
     * the password dialog. Any other action leaves flMembers with no listener set here. A guest's
     * tap opens RegisterActivity with this fragment's sphere_id and sphere_type and finishes the
     * host activity.
     */
    private void manageButtonMembers(final Sphere sphere, Boolean isAuth) {
        if (isAuth) {
            ResultAlgoSphere resultAlgoSphere = Helper.canEnterInThisSphere(sphere);

            if (resultAlgoSphere.getCanEnter()) {
                enterInSphereValid(sphere);
            } else {
                switch (resultAlgoSphere.getAction()) {
                    case "ask_password":
                        launchNeedPasswordDialog();
                        break;
                }

            }
        } else {
            flMembers.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intentRegister = new Intent(ctx, RegisterActivity.class);
                    intentRegister.putExtra("sphere_id", sphereId);
                    intentRegister.putExtra("sphere_type", sphereType);
                    startActivity(intentRegister);
                    thisActivity.finish();
                }
            });
        }
    }

    // Password prompt dialog
    private Dialog createDialog() {
        // A new dialog and input field are built on every tap, so an earlier entry is never shown
        // again.
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

        builder.setTitle(R.string.prompt_password);
        builder.setMessage(R.string.need_password_text);

        final EditText input = new EditText(ctx);
        builder.setView(input);

        // Set up the buttons
        builder.setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                String password = input.getText().toString();
                // An empty field only shows a toast and sends no request.
                if (password.equals("")) {
                    Helper.messageToaster(ctx, ctx.getResources().getString(R.string.please_fill_password));
                } else {
                    // sendPassword starts the request; the dialog is then cancelled.
                    sendPassword(password);
                    dialog.cancel();
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * Only wires the tap. The dialog appears each time the members frame is tapped, not when this
     * method runs.
     */
    private void launchNeedPasswordDialog() {
        flMembers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dialog d = createDialog();
                d.show();
            }
        });
    }

    /**
     * Each tap builds and starts a new GetSphereMembersTask with the current stored position, so
     * repeated taps send repeated requests. The frame uses the sphereId field, not the sphere
     * passed in.
     */
    private void enterInSphereValid(Sphere sphere) {
        flMembers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mGetSphereMembersTask = new GetSphereMembersTask(
                        sphereId,
                        AppDatasManager.getGlobalLatitude(ctx),
                        AppDatasManager.getGlobalLongitude(ctx)
                );
                mGetSphereMembersTask.execute((Void) null);
            }
        });
    }

    /**
     * Sends the password the user typed together with the sphere id and position, and on success
     * opens the same screens as GetSphereMembersTask.
     */
    public class PostSphereMembersPasswordTask extends AsyncTask<Void, Void, Boolean> {
        private final Integer mSphereId;
        private final String mPassword;
        private final Double mLatitude;
        private final Double mLongitude;

        PostSphereMembersPasswordTask(
                Integer sphereId,
                String password,
                Double latitude,
                Double longitude
        ) {
            mSphereId = sphereId;
            mPassword = password;
            mLatitude = latitude;
            mLongitude = longitude;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            ApiServicesInterface fcService = ApiServiceProvider.getInstance(ctx).getApiService();

            try {
                final RestCallback<Sphere> callbackSphere = new RestCallback<Sphere>() {

                    @Override
                    public void failure(RestError restError) {

                        try {
                            // A 403 code shows the invalid-password message, and any other code
                            // shows the server's text. If getCode() returns null, calling equals
                            // on it throws the NullPointerException caught below, which also falls
                            // back to the server's text.
                            if (restError.getCode().equals(403)) {
                                Helper.messageToaster(ctx, ctx.getResources().getString(R.string.error_invalid_password));
                            } else {
                                Helper.messageToaster(ctx, restError.getMessage());
                            }
                        } catch (NullPointerException e) {
                            Helper.messageToaster(ctx, restError.getMessage());
                        }
                    }

                    @Override
                    public void success(Sphere sphere, Response response) {
                        // The same guard as in the members task: an answer after the fragment is
                        // gone opens nothing.
                        if (!isAdded()) {
                            return;
                        }
                        Boolean completedProfil = Helper.checkEnterInSphereInfos(AppDatasManager.getUserAppDatas(ctx), sphere);

                        if (!completedProfil) {
                            redirectToSphereEnterActivity(sphere);
                        } else {
                            redirectToSphereSwipeActivity(sphere);
                        }

                    }
                };

                // WS
                fcService.postSphereWithMembers(ApiServiceProvider.getAccessTokenUser(ctx), mSphereId, mPassword,
                        mLatitude, mLongitude, callbackSphere);

            } catch (RetrofitError err) {
                return false;
            } catch (Exception err) {
                return false;
            }

            return true;
        }

        @Override
        protected void onCancelled() {
            mPostSphereMembersPasswordTask = null;
        }
    }

    /**
     * Takes the stored position when the dialog's send button is tapped and starts the password
     * request right away.
     */
    private void sendPassword(String password) {
        mPostSphereMembersPasswordTask = new PostSphereMembersPasswordTask(
                sphereId,
                password,
                AppDatasManager.getGlobalLatitude(ctx),
                AppDatasManager.getGlobalLongitude(ctx)
        );
        mPostSphereMembersPasswordTask.execute((Void) null);
    }

    /**
     * Gson turns the Sphere into a JSON string carried in the sphere extra, so SphereEnterActivity
     * must turn that string back into a Sphere.
     */
    private void redirectToSphereEnterActivity(Sphere sphere) {
        Gson gson = new Gson();
        String sphereSerialized = gson.toJson(sphere);
        Intent intentSphereEnter = new Intent(ctx, SphereEnterActivity.class);
        intentSphereEnter.putExtra("sphere", sphereSerialized);
        startActivity(intentSphereEnter);
    }

    /**
     * Same hand-off as redirectToSphereEnterActivity, but to SwipeCardActivity under the same
     * sphere key.
     */
    private void redirectToSphereSwipeActivity(Sphere sphere) {
        Gson gson = new Gson();
        String sphereSerialized = gson.toJson(sphere);
        Intent intentSwipe = new Intent(ctx, SwipeCardActivity.class);
        intentSwipe.putExtra("sphere", sphereSerialized);
        startActivity(intentSwipe);
    }

}
