/*
 * Shows a list of spheres as rows with a cover image, a name and two buttons (members and detail),
 * and lets the list be narrowed by a case-insensitive name search. On each bind, the click
 * behaviour of both buttons is chosen from whether the user is authenticated and from the result
 * that Helper's rules return for that sphere. A click either opens an activity directly, sends an
 * unauthenticated user to registration, or opens a password dialog. The dialog and the direct
 * members button start background tasks that call the API, and the API callback opens the next
 * activity or shows a toast. All tasks share one progress dialog, which is started before a call
 * and stopped on redirect, on API failure, or when issuing the call threw.
 */
package com.jaldarix.sphere.adapters;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaldarix.API.ApiServiceProvider;
import com.jaldarix.API.ApiServicesInterface;
import com.jaldarix.API.RestCallback;
import com.jaldarix.API.RestError;
import com.jaldarix.models.v2.CoverSize;
import com.jaldarix.models.v2.ResultAlgoSphere;
import com.jaldarix.models.v2.Sphere;
import com.jaldarix.sphere.R;
import com.jaldarix.sphere.RegisterActivity;
import com.jaldarix.sphere.SphereDetailsActivity;
import com.jaldarix.sphere.SphereEnterActivity;
import com.jaldarix.sphere.SwipeCardActivity;
import com.jaldarix.tools.AppDatasManager;
import com.jaldarix.tools.Helper;
import com.jaldarix.tools.RoundedCornersTransform;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Filtering reads from originalItems, a snapshot taken the first time a filter runs, while getView
 * always reads from items.
 */
public class ListSpheresClassicAdapter extends BaseAdapter implements Filterable {

    /**
     * Used to inflate rows, load images, build dialogs, read string resources, show toasts and
     * start every activity this adapter opens.
     */
    private Context context;

    private LinearLayout llSeeMembers;
    /**
     * The constructor stores the caller's list reference here as it is. The first filter result
     * replaces it with another list, so from then on the adapter and the caller no longer share
     * it.
     */
    private List<Sphere> items = new ArrayList<>();

    /**
     * Both dialog-type keys are compared with equals in createDialog and sendPassword; they pick
     * the message text and which task is started.
     */
    private static final String DIALOG_TYPE_DETAIL = "dialog_type_detail";
    private static final String DIALOG_TYPE_MEMBERS = "dialog_type_members";

    /**
     * A single progress dialog for all rows and tasks; callers check isShowing so that starting or
     * stopping it is not repeated.
     */
    private ProgressDialog progress;

    /**
     * These fields hold the last task launched of each kind. A new click replaces the reference
     * without cancelling an earlier task, and onCancelled resets it to null.
     */
    private PostSpherePasswordTask mPostSpherePasswordTask;
    private PostSphereMembersPasswordTask mPostSphereMembersPasswordTask;
    private GetSphereMembersTask mGetSphereMembersTask;

    public ListSpheresClassicAdapter(Context c, List<Sphere> datas){
        super();
        this.context = c;
        this.items = datas;
        this.progress = new ProgressDialog(c, R.style.ProgressBarKY);
    }

    @Override
    public int getCount() {
        // After a filter has been published this is the size of the filtered list, not of the full
        // data.
        return this.items.size();
    }

    @Override
    public Object getItem(int i) {
        return this.items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is the position, so the same sphere gets a different id after filtering changes
        // its position.
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewgroup) {
        View v = view;
        SphereHolder sphereHolder;
        // A new row gets a fresh holder, stored in its tag. A recycled row reuses the holder
        // stored in its tag.
        if (v == null) {
            sphereHolder = new SphereHolder();
            v = LayoutInflater.from(this.context).inflate(R.layout.list_sphere_item, viewgroup, false);
            v.setTag(sphereHolder);
        } else
            sphereHolder = (SphereHolder) v.getTag();

        // sphere item
        final Sphere sphItem = this.items.get(position);

        // For a null entry the row is returned as inflated or recycled, so a recycled row keeps
        // the previous sphere's content and listeners.
        if (sphItem != null) {
            // components
            sphereHolder.tvSphereName     = (TextView) v.findViewById(R.id.tvSphereName);
            // Views are looked up on each bind, so the holder's fields always match the view being
            // returned.
            sphereHolder.tvMoreInfos      = (TextView) v.findViewById(R.id.tvMoreInfos);
            sphereHolder.ivSphereCover    = (ImageView) v.findViewById(R.id.ivSphereCover);
            sphereHolder.rlTime           = (RelativeLayout) v.findViewById(R.id.rlTime);
            sphereHolder.rlCover          = (RelativeLayout) v.findViewById(R.id.rlCover);
            sphereHolder.llSeeMembers     = (LinearLayout) v.findViewById(R.id.llSeeMembers);
            sphereHolder.llDetail         = (LinearLayout) v.findViewById(R.id.llDetail);

            // set height of coverView
            CoverSize coverSize = Helper.getCalculatedCoverSizes(context, 30);
            // Helper computes the size from the context with argument 30. Height and width are
            // written into the cover's existing layout params, which replaces the values set in
            // the layout file.
            sphereHolder.rlCover.getLayoutParams().height = coverSize.getHeight();
            sphereHolder.rlCover.getLayoutParams().width = coverSize.getWidth();

            // underline more info button text
            sphereHolder.tvMoreInfos.setPaintFlags(sphereHolder.tvMoreInfos.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            // The time block is hidden on every row this adapter binds.
            sphereHolder.rlTime.setVisibility(View.GONE);

            // Picasso cover
            Transformation transformation = new RoundedCornersTransform(10, 0, RoundedCornersTransform.CornerType.TOP);
            // Picasso shows the default cover until the image arrives, fits and centre-crops the
            // image to the sized view, then applies the corner transform. Loading into a recycled
            // ImageView replaces any earlier request for that view.
            Picasso.with(this.context)
                    .load(Helper.formatSphereLinkForDebug(sphItem.getCover()))
                    .placeholder(R.drawable.cover_sphere_default)
                    .fit()
                    .centerCrop()
                    .transform(transformation)
                    .into(sphereHolder.ivSphereCover);

            // set datas
            sphereHolder.tvSphereName.setText(sphItem.getName());

            // handle behavior detail and members
            this.manageButtonMembers(sphereHolder.llSeeMembers, sphItem, Helper.checkIfAuth(this.context));
            this.manageClickDetail(sphereHolder.llDetail, sphItem, Helper.checkIfAuth(this.context));
        }

        return v;
    }

    /**
     * Null until the first filtering, which then stores the unfiltered list here. Every later
     * filter searches this list and not the one currently shown, so narrowing and widening a
     * search both work from the full data.
     */
    private List<Sphere> originalItems;

    /**
     * Filtering the spheres
     * @return Filter
     */
    @Override
    public Filter getFilter() {
        // performFiltering runs on a worker thread and publishResults on the UI thread, so items
        // is swapped and notifyDataSetChanged is called only on the UI thread.
        return new Filter() {

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The cast accepts either the new filtered ArrayList or originalItems itself when
                // the constraint was null.
                items = (ArrayList<Sphere>) results.values; // has the filtered values
                notifyDataSetChanged();  // notifies the data with new filtered values
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults res = new FilterResults();  // Holds the results of a filtering values
                ArrayList<Sphere> filteredResult = new ArrayList<>();

                // The first call happens before any result has been published, so items still
                // holds the full data at this point.
                if (originalItems == null) {
                    originalItems = items;  // saves the original data in originalItems
                }

                // Example: the constraint "Ca" keeps names "Cafe" and "ARCADE" (after lowercasing
                // both contain "ca") and drops "Park". An empty constraint matches every name, so
                // all spheres come back in a new list.
                if (constraint != null) {
                    // An empty or missing original list gives an empty result list, not null.
                    if (originalItems != null && originalItems.size() > 0) {
                        for (Sphere sph : originalItems) {
                            // values for check in constraint
                            if (sph.getName().toLowerCase().contains(constraint.toString().toLowerCase())) {
                                filteredResult.add(sph);
                            }
                        }
                    }
                    res.values = filteredResult;  // results set
                } else {
                    // No constraint: the full list again.
                    res.values = originalItems;
                }
                return res;
            }
        };
    }


    /**
     * Managing the button members
     * If the user can enter the sphere, we load the sphere with its members and redirect
     * If a password is needed:
     *      - Launch a dialog to have the password
     *      - Call a method to call the API to know if we can enter.
     *
     * @param llSeeMembers : linear layout member
     * @param sphere : sphere object
     * @param isAuth : connected or not with the app ?
     */
    private void manageButtonMembers(LinearLayout llSeeMembers, final Sphere sphere, Boolean isAuth) {
        // case authenticated user
        if (isAuth) {
            // For an authenticated user the members button follows the canEnterInThisSphere rule.
            ResultAlgoSphere resultAlgoSphere = Helper.canEnterInThisSphere(sphere);

            // A sphere the user can enter opens directly. Otherwise only the "ask_password" action
            // gets a listener. Any other action clears the one a recycled row had before.
            if (resultAlgoSphere.getCanEnter()) {
                // The members and their sphere are loaded only when the button is clicked, not at
                // bind time.
                this.enterInSphereValid(llSeeMembers, sphere);
            } else  {
                switch (resultAlgoSphere.getAction()) {
                    case "ask_password" :
                        llSeeMembers.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                launchNeedPasswordDialog(sphere, DIALOG_TYPE_MEMBERS);
                            }
                        });

                        break;
                    default:
                        llSeeMembers.setOnClickListener(null);
                        break;
                }
            }
        // case not authenticated user
        } else {
            // An unauthenticated user is always sent to registration. When
            // canSeeDetailsOfThisSphere allows it, the sphere id and type go along; otherwise the
            // register screen gets force_return_to_main_activity.
            ResultAlgoSphere resultAlgoSphere = Helper.canSeeDetailsOfThisSphere(sphere);
            if (resultAlgoSphere.getCanEnter()) {
                llSeeMembers.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intentRegister = new Intent(context, RegisterActivity.class);
                        intentRegister.putExtra("sphere_id", sphere.getId());
                        // The sphere type is passed by its name, not as an object.
                        intentRegister.putExtra("sphere_type", sphere.getSphereType().getName());
                        context.startActivity(intentRegister);
                    }
                });
            } else  {
                llSeeMembers.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intentRegister = new Intent(context, RegisterActivity.class);
                        intentRegister.putExtra("force_return_to_main_activity", true);
                        context.startActivity(intentRegister);
                    }
                });
            }
        }
    }


    /**
     * Managing the click on the "detail" button
     * If there is no permissions to see the sphere we launch the register activity.
     *
     * @param llDetail : linearlayout detail clicked
     * @param sphere : sphere object of the block
     * @param isAuth : the user is already authenticated ?
     */
    private void manageClickDetail (LinearLayout llDetail, final Sphere sphere, Boolean isAuth) {

        // business algo sphere & sphere params
        ResultAlgoSphere resultAlgoSphere = Helper.canSeeDetailsOfThisSphere(sphere);

        // case authenticated user
        if (isAuth) {
            // The detail button follows the canSeeDetailsOfThisSphere rule for both kinds of user,
            // unlike the members button, whose authenticated branch uses canEnterInThisSphere.
            if (resultAlgoSphere.getCanEnter()) {
                llDetail.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Opens details with only the id and the type name, so the details screen
                        // has to load the rest itself.
                        Intent intent = new Intent(context, SphereDetailsActivity.class);
                        intent.putExtra("sphere_id", sphere.getId());
                        intent.putExtra("sphere_type", sphere.getSphereType().getName());
                        context.startActivity(intent);
                    }
                });
            } else  {
                // A logged-in user who cannot see details gets a password prompt only for
                // "ask_password". Other actions clear the listener a recycled row had before.
                switch (resultAlgoSphere.getAction()) {
                    case "ask_password" :
                        llDetail.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                launchNeedPasswordDialog(sphere, DIALOG_TYPE_DETAIL);
                            }
                        });

                        break;
                    default:
                        llDetail.setOnClickListener(null);
                        break;
                }
            }
        } else {
            // This branch is the same as the authenticated one: when details may be seen, login
            // does not change where the click leads.
            if (resultAlgoSphere.getCanEnter()) {
                llDetail.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = new Intent(context, SphereDetailsActivity.class);
                        intent.putExtra("sphere_id", sphere.getId());
                        intent.putExtra("sphere_type", sphere.getSphereType().getName());
                        context.startActivity(intent);
                    }
                });
            } else  {
                // The register screen opens without sphere extras, only with the flag to return to
                // the main activity.
                llDetail.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intentRegister = new Intent(context, RegisterActivity.class);
                        intentRegister.putExtra("force_return_to_main_activity", true);
                        context.startActivity(intentRegister);
                    }
                });
            }
        }
    }


    /**
     * Create the dialog
     *
     * @param sphere
     * @param dialogType : type of dialog (for a detail or members)
     * @return dialog builded
     */
    private Dialog createDialog(final Sphere sphere, final String dialogType) {

        // Any dialog type other than the detail key gets the members message.
        int messageInt;

        if (dialogType.equals(DIALOG_TYPE_DETAIL)) {
            messageInt = R.string.need_password_text_detail;
        } else {
            messageInt = R.string.need_password_text;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        builder.setTitle(R.string.prompt_password);
        builder.setMessage(messageInt);

        // Set an EditText view to get user input
        final EditText input = new EditText(this.context);
        // A new EditText is created for each dialog, so a password typed earlier is never shown
        // again.
        builder.setView(input);

        // With AlertDialog's standard buttons the dialog closes after this listener runs, so an
        // empty password shows the toast and the user has to open the dialog again to retry.
        builder.setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String password = input.getText().toString();
                if (password.equals("")) {
                    Helper.messageToaster(context, context.getResources().getString(R.string.please_fill_password));
                } else {
                    // The password is read from this dialog's EditText and handed over before the
                    // dialog is cancelled.
                    sendPassword(sphere, password, dialogType);
                    dialog.cancel();
                }
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        // A new dialog is built on each call, and it captures this sphere and dialog type.
        return builder.create();
    }


    /**
     * Launch the dialog
     *
     * @param sphere
     * @param dialogType
     */
    private void launchNeedPasswordDialog(Sphere sphere, String dialogType){
        // Every click on a password-protected button creates and shows its own dialog.
        Dialog d = this.createDialog(sphere, dialogType);
        d.show();
    }


    /**
     * The user can enter the sphere: on click, load the sphere with its members
     * Button members behavior
     *
     * @param llSeeMembers : linear layout member
     * @param sphere : sphere object
     */
    private void enterInSphereValid(LinearLayout llSeeMembers, final Sphere sphere) {
        // Clicking starts the progress dialog and then the members task. The redirect methods or
        // the task's error paths stop the progress dialog again.
        llSeeMembers.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (! progress.isShowing()) {
                    Helper.startLoadingDialog(context, progress);
                }

                // sphere members
                mGetSphereMembersTask = new GetSphereMembersTask(sphere.getId(), AppDatasManager.getGlobalLatitude(context), AppDatasManager.getGlobalLongitude(context));
                mGetSphereMembersTask.execute((Void) null);
            }
        });
    }


    /**
     * Send password in a sphere
     *
     * @param sphere
     * @param password
     * @param dialogType
     */
    private void sendPassword(Sphere sphere, String password, String dialogType) {
        // The progress dialog is started before the task, so the task's callbacks and
        // reportNotIssued are the ones that close it.
        if (!progress.isShowing()) {
            Helper.startLoadingDialog(context, progress);
        }

        // Is sphere or sphere members ?
        if (dialogType.equals(DIALOG_TYPE_DETAIL)) {
            // Sphere
            mPostSpherePasswordTask = new PostSpherePasswordTask(sphere.getId(), password, AppDatasManager.getGlobalLatitude(context), AppDatasManager.getGlobalLongitude(context));
            mPostSpherePasswordTask.execute((Void) null);
        } else if (dialogType.equals(DIALOG_TYPE_MEMBERS)) {
            // Sphere members
            mPostSphereMembersPasswordTask = new PostSphereMembersPasswordTask(sphere.getId(), password, AppDatasManager.getGlobalLatitude(context), AppDatasManager.getGlobalLongitude(context));
            mPostSphereMembersPasswordTask.execute((Void) null);
        }
    }


    /**
     * Redirect to the sphere enter activity
     *
     * @param sphere
     */
    private void redirectToSphereEnterActivity(Sphere sphere) {
        Gson gson = new Gson();
        // The whole sphere returned by the API is passed as JSON under "sphere", so the receiving
        // activity must parse it with the same model.
        String sphereSerialized = gson.toJson(sphere);
        Intent intentSphereEnter = new Intent(context, SphereEnterActivity.class);
        intentSphereEnter.putExtra("sphere", sphereSerialized);
        context.startActivity(intentSphereEnter);

        // The loading dialog is stopped only after the new activity has been started.
        if (progress.isShowing()) Helper.stopLoadingDialog(context, progress);
    }


    /**
     * Redirect the user on the swipe activity
     * @param sphere
     */
    private void redirectToSphereSwipeActivity(Sphere sphere) {
        Gson gson = new Gson();
        String serialized = gson.toJson(sphere);
        Intent intentSwipe = new Intent(context, SwipeCardActivity.class);
        intentSwipe.putExtra("sphere", serialized);
        // Unlike the enter screen, the swipe screen also gets force_reload_home set to true.
        intentSwipe.putExtra("force_reload_home", true);
        context.startActivity(intentSwipe);

        if (progress.isShowing()) Helper.stopLoadingDialog(context, progress);
    }
    /****************************************************************************
     ******************************** ASYNC TASKS *******************************
     ****************************************************************************/

    /**
     * Represent an asynchronous task used to send the password of a sphere and get it with its members.
     */
    public class PostSphereMembersPasswordTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * The sphere id, password and coordinates are taken when the task is built, so later
         * changes to the global position do not affect this call.
         */
        private final Integer mSphereId;
        private final String mPassword;
        private final Double mLatitude;
        private final Double mLongitude;

        PostSphereMembersPasswordTask(Integer sphereId, String password, Double latitude, Double longitude) {
            mSphereId = sphereId;
            mPassword = password;
            mLatitude = latitude;
            mLongitude = longitude;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The API result arrives through the callback. The returned Boolean only says whether
            // issuing the call threw, which onPostExecute reports.
            final ApiServicesInterface fcService = ApiServiceProvider.getInstance(context).getApiService();
            try {
                // creating callback
                RestCallback<Sphere> callbackSphere = new RestCallback<Sphere>() {
                    @Override
                    public void failure(RestError restError) {
                        // The progress dialog is stopped before any message is shown.
                        if (progress.isShowing()) Helper.stopLoadingDialog(context, progress);
                        try {
                            // A 403 is reported as a wrong password; any other code shows the
                            // server's message. If getCode returns null, equals throws, and the
                            // catch falls back to the server message.
                            if (restError.getCode().equals(403)) {
                                Helper.messageToaster(context, context.getResources().getString(R.string.error_invalid_password));
                            } else {
                                Helper.messageToaster(context, restError.getMessage());
                            }
                        } catch (NullPointerException e) {
                            Helper.messageToaster(context, restError.getMessage());
                        }
                    }

                    @Override
                    public void success(Sphere s, Response response) {
                        // checkEnterInSphereInfos decides the next screen: false opens the enter
                        // screen, true goes straight to the swipe screen. Both redirect methods
                        // stop the progress dialog.
                        if (!Helper.checkEnterInSphereInfos(AppDatasManager.getUserAppDatas(context), s)) {
                            redirectToSphereEnterActivity(s);
                        } else {
                            redirectToSphereSwipeActivity(s);
                        }
                    }
                };
                // call API
                fcService.postSphereWithMembers(ApiServiceProvider.getAccessTokenUser(context), mSphereId, mPassword, mLatitude, mLongitude, callbackSphere);
            } catch (RetrofitError e) {
                return false;
            } catch (Exception e) {
                return false;
            }
            // True means only that the call was issued without throwing, not that the server
            // accepted the password.
            return true;
        }

        @Override
        protected void onCancelled() {
            // AsyncTask does not call onPostExecute after a cancel, so clearing the field is the
            // only thing that happens then.
            mPostSphereMembersPasswordTask = null;
        }

        @Override
        protected void onPostExecute(Boolean issued) {
            // Nothing is reported here when the call was issued, because the callback handles both
            // outcomes.
            reportNotIssued(issued);
        }
    }


    /**
     * Represent an asynchronous task used to send the password of a sphere and open its details.
     */
    public class PostSpherePasswordTask extends AsyncTask<Void, Void, Boolean> {

        private final Integer mSphereId;
        private final String mPassword;
        private final Double mLatitude;
        private final Double mLongitude;

        PostSpherePasswordTask(Integer sphereId, String password, Double latitude, Double longitude) {
            mSphereId = sphereId;
            mPassword = password;
            mLatitude = latitude;
            mLongitude = longitude;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Same flow as the members-password task, except that success opens the details screen
            // instead of the enter or swipe screen.
            final ApiServicesInterface fcService = ApiServiceProvider.getInstance(context).getApiService();
            try {
                // creating callback
                RestCallback<Sphere> callbackSphere = new RestCallback<Sphere>() {
                    @Override
                    public void failure(RestError restError) {
                        // The error handling matches the members-password task: a 403 shows the
                        // wrong-password text, and a null code falls back to the server message.
                        if (progress.isShowing()) Helper.stopLoadingDialog(context, progress);
                        try {
                            if (restError.getCode().equals(403)) {
                                Helper.messageToaster(context, context.getResources().getString(R.string.error_invalid_password));
                            } else {
                                Helper.messageToaster(context, restError.getMessage());
                            }
                        } catch (NullPointerException e) {
                            Helper.messageToaster(context, restError.getMessage());
                        }
                    }

                    @Override
                    public void success(Sphere s, Response response) {
                        // The details screen is given the returned sphere's id and type name, plus
                        // force_reload_home set to true.
                        Intent intentSphereDetail = new Intent(context, SphereDetailsActivity.class);
                        intentSphereDetail.putExtra("sphere_id", s.getId());
                        intentSphereDetail.putExtra("sphere_type", s.getSphereType().getName());
                        intentSphereDetail.putExtra("force_reload_home", true);
                        context.startActivity(intentSphereDetail);

                        // Here the progress dialog is stopped after the details activity has been
                        // started, the same order the redirect methods use.
                        if (progress.isShowing()) Helper.stopLoadingDialog(context, progress);
                    }
                };

                // call API
                fcService.postSphere(ApiServiceProvider.getAccessTokenUser(context), mSphereId, mPassword, mLatitude, mLongitude, callbackSphere);
            } catch (RetrofitError e) {
                return false;
            } catch (Exception e) {
                return false;
            }
            return true;
        }

        @Override
        protected void onCancelled() {
            mPostSpherePasswordTask = null;
        }

        @Override
        protected void onPostExecute(Boolean issued) {
            reportNotIssued(issued);
        }
    }


    /**
     * Loads a sphere with its members without a password, for users whose members button opens the
     * sphere directly.
     */
    public class GetSphereMembersTask extends AsyncTask<Void, Void, Boolean> {

        private final Integer mSphereId;
        private final Double mLatitude;
        private final Double mLongitude;

        GetSphereMembersTask(Integer sphereId, Double latitude, Double longitude) {
            mSphereId = sphereId;
            mLatitude = latitude;
            mLongitude = longitude;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            final ApiServicesInterface fcService = ApiServiceProvider.getInstance(context).getApiService();
            try {
                // creating callback
                RestCallback<Sphere> callbackSphere = new RestCallback<Sphere>() {
                    @Override
                    public void failure(RestError restError) {
                        // Any failure shows the server's message as it is; there is no special
                        // case for 403 here.
                        if (progress.isShowing()) Helper.stopLoadingDialog(context, progress);
                        Helper.messageToaster(context, restError.getMessage());
                    }

                    @Override
                    public void success(Sphere s, Response response) {
                        // The same rule as after a password post picks between the enter screen
                        // and the swipe screen.
                        if (!Helper.checkEnterInSphereInfos(AppDatasManager.getUserAppDatas(context), s)) {
                            redirectToSphereEnterActivity(s);
                        } else {
                            redirectToSphereSwipeActivity(s);
                        }
                    }
                };
                // call API
                fcService.getSphereWithMembers(ApiServiceProvider.getAccessTokenUser(context), mSphereId, mLatitude, mLongitude, callbackSphere);
            } catch (RetrofitError e) {
                return false;
            } catch (Exception e) {
                return false;
            }
            return true;
        }

        @Override
        protected void onCancelled() {
            mGetSphereMembersTask = null;
        }

        @Override
        protected void onPostExecute(Boolean issued) {
            // Shares reportNotIssued with the other tasks, so a call that threw gives the same
            // generic error.
            reportNotIssued(issued);
        }
    }


    /*****************************************************************************
     ********************************** Inner classes ****************************
     *****************************************************************************/

    private static class SphereHolder {
        TextView tvSphereName;
        TextView tvMoreInfos;
        RelativeLayout rlTime;
        RelativeLayout rlCover;
        LinearLayout llSeeMembers;
        LinearLayout llDetail;
        ImageView ivSphereCover;
    }

    /**
     * A task whose call threw reaches no callback: stop the loading dialog and say so here.
     */
    private void reportNotIssued(Boolean issued) {
        // A true value means the callback will run and handle the dialog and messages itself, so
        // nothing is done here.
        if (!issued) {
            if (progress.isShowing()) Helper.stopLoadingDialog(context, progress);
            Helper.messageToaster(context, context.getResources().getString(R.string.generic_error));
        }
    }
}
