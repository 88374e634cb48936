/*
 * Feeds a ListView with spheres grouped into dated sections, and sends taps on each sphere to
 * details, registration, a password prompt or a members fetch. The constructor and refresh flatten
 * the map into one row list that mixes header rows and sphere rows. For each sphere row, getView
 * stores that row's detail and members views in fields, and manageClickDetail and
 * manageButtonMembers then attach listeners to them. Password dialogs and member taps start
 * AsyncTasks that pass a request and a callback to the API service. All of these share one
 * ProgressDialog: each start shows it only if it is hidden, and each outcome hides it.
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
import java.util.Map;
import java.util.TreeMap;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class ListSpheresSectionsAdapter extends BaseAdapter implements Filterable {
    /**
     * Row kinds stored in SphereObjectHolder.type; getView and the filter compare against these
     * exact strings to choose the layout and to decide which rows can match.
     */
    private static final String TYPE_SEPARATOR = "Separator";
    private static final String TYPE_ITEM = "item Sphere";
    /**
     * Dialog kinds passed from the click wiring through createDialog into sendPassword, which uses
     * them to pick the message text and which task to start.
     */
    private static final String DIALOG_TYPE_DETAIL = "dialog_type_detail";
    private static final String DIALOG_TYPE_MEMBERS = "dialog_type_members";

    Context context;

    /**
     * Flat row list that the adapter shows: a separator row for each map key, followed by one item
     * row for each sphere under that key. The filter replaces this list with its result.
     */
    List<SphereObjectHolder> items = new ArrayList<SphereObjectHolder>();
    /**
     * The full row list. It is captured on the first filter pass, so every later filter searches
     * all rows, not the previous result; refresh and removeAll drop it.
     */
    List<SphereObjectHolder> originalItems;

    /**
     * The map last passed to the constructor or to refresh, held by reference; removeAll clears
     * this same object, so the caller's map is emptied too.
     */
    Map<Long, List<Sphere>> hashMap = new TreeMap<Long, List<Sphere>>();

    /**
     * Each field holds the most recently started task of its kind; the task's onCancelled sets the
     * field back to null.
     */
    private GetSphereMembersTask mGetSphereMembersTask;
    private PostSphereMembersPasswordTask mPostSphereMembersPasswordTask;
    private PostSpherePasswordTask mPostSpherePasswordTask;

    /**
     * Point at the views of the sphere row that getView is building right now; the manage methods
     * read them straight away, so they must run after these are assigned and before the next row
     * is built.
     */
    private LinearLayout llSeeMembers;
    private LinearLayout llDetail;

    /**
     * One loading dialog shared by every task and callback; each start checks isShowing so that it
     * never opens twice.
     */
    private ProgressDialog progress;

    /**
     * content is a Long section key when type is TYPE_SEPARATOR and a Sphere when type is
     * TYPE_ITEM; getView and the filter cast it according to type.
     */
    private static class SphereObjectHolder {
        public String type;
        public Object content;
    }

    /**
     * Builds the rows right away, so getCount is correct before the first notifyDataSetChanged.
     */
    public ListSpheresSectionsAdapter(Context context, Map<Long, List<Sphere>> hashMap) {
        this.context = context;
        this.hashMap = hashMap;
        progress = new ProgressDialog(context, R.style.ProgressBarKY);

        constructListItems(hashMap);
    }

    /**
     * Rebuilds the rows from the new map; a later filter searches them.
     */
    public void refresh(Map<Long, List<Sphere>> hashMap) {
        this.hashMap = hashMap;
        // A new list is needed because constructListItems appends to items; dropping originalItems
        // makes the next filter capture these new rows rather than the old ones.
        items = new ArrayList<SphereObjectHolder>();
        originalItems = null;
        constructListItems(hashMap);
        notifyDataSetChanged();
    }

    /**
     * Clears the rows and the map but keeps the adapter usable; a later refresh rebuilds
     * everything.
     */
    public void removeAll() {
        hashMap.clear();
        items = new ArrayList<SphereObjectHolder>();
        originalItems = null;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    /**
     * The id is the row position, so it refers to a different row after filtering or refresh.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each call inflates a new row view for its type instead of reusing convertView, so
        // listeners from an earlier row never carry over.
        SphereObjectHolder item  = items.get(position);

        if (item.type.equals(TYPE_ITEM)) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_sphere_item, parent, false);

            Sphere sphItem = (Sphere) item.content;
            if (sphItem != null) {
                TextView tvSphereName = (TextView) convertView.findViewById(R.id.tvSphereName);
                ImageView ivSphereCover = (ImageView) convertView.findViewById(R.id.ivSphereCover);
                RelativeLayout rlCover = (RelativeLayout) convertView.findViewById(R.id.rlCover);
                ImageView ivTime = (ImageView) convertView.findViewById(R.id.ivTime);
                TextView tvTime = (TextView) convertView.findViewById(R.id.tvTime);
                llSeeMembers= (LinearLayout) convertView.findViewById(R.id.llSeeMembers);
                llDetail= (LinearLayout) convertView.findViewById(R.id.llDetail);
                TextView tvMoreInfos = (TextView) convertView.findViewById(R.id.tvMoreInfos);
                //add underline to more infos
                tvMoreInfos.setPaintFlags(tvMoreInfos.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

                // Sets the cover container to the size Helper computes before Picasso fits and
                // crops the image into it, so the image takes that size.
                CoverSize coverSize = Helper.getCalculatedCoverSizes(context, 30);
                rlCover.getLayoutParams().height = coverSize.getHeight();
                rlCover.getLayoutParams().width = coverSize.getWidth();

                // Without a start time, the time text and clock keep the layout's defaults.
                // Otherwise green marks a sphere that is open now and white marks one that is not.
                if (sphItem.getDateStart() != null) {
                    tvTime.setText(Helper.extractTimeFromTS(sphItem.getDateStart()));
                    if (manageAvailability(sphItem)) {
                        tvTime.setTextColor(context.getResources().getColor(R.color.fc_color_green));
                        ivTime.setImageDrawable(context.getResources().getDrawable(R.drawable.clock_green));
                    } else {
                        tvTime.setTextColor(context.getResources().getColor(R.color.fc_color_white));
                        ivTime.setImageDrawable(context.getResources().getDrawable(R.drawable.clock_white));
                    }
                }

                // Rounds only the top corners of the cover image, so it joins the rest of the card
                // below it.
                Transformation transformation = new RoundedCornersTransform(10, 0, RoundedCornersTransform.CornerType.TOP);

                Picasso
                        .with(context)
                        .load(Helper.formatSphereLinkForDebug(sphItem.getCover()))
                        .placeholder(R.drawable.cover_sphere_default)
                        .fit()
                        .centerCrop()
                        .transform(transformation)
                        .into(ivSphereCover);

                tvSphereName.setText(sphItem.getName());

                // Both methods attach listeners to llDetail and llSeeMembers, which were assigned
                // just above for this row.
                manageClickDetail(sphItem, Helper.checkIfAuth(context));
                manageButtonMembers(sphItem, Helper.checkIfAuth(context));
            }
        } else if (item.type.equals(TYPE_SEPARATOR)) {
            Long lItem = (Long) item.content;

            convertView = LayoutInflater.from(context).inflate(R.layout.list_sphere_item_section, parent, false);
            if (lItem != null) {
                TextView tvSectionName = (TextView) convertView.findViewById(R.id.tvSectionName);
                // Long.MAX_VALUE is the key of the "finished" section; every other key is shown as
                // a day-month-year date. With a TreeMap, keys ascend, so that section is listed
                // last.
                if (lItem.longValue() == Long.MAX_VALUE) {
                    tvSectionName.setText(context.getResources().getString(R.string.finished));
                } else {
                    tvSectionName.setText(Helper.extractDayMonthYearFromTS(lItem));
                }
            }
        }

        return convertView;
    }

    @Override
    public Filter getFilter() {
        // Each call returns a new Filter, but they all share originalItems and items through the
        // adapter.
        return new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // performFiltering runs on the filter's worker thread and publishResults runs on
                // the UI thread; items is only replaced in publishResults.
                FilterResults res = new FilterResults();
                ArrayList<SphereObjectHolder> filteredResult = new ArrayList<>();

                // On the first pass items still holds the full list; publishResults later swaps
                // items for a new list, so originalItems keeps every row.
                if (originalItems == null) {
                    originalItems = items;
                }

                // A non-null constraint keeps only sphere rows, so section headers disappear while
                // a search is active. Even the empty string, which every name contains, yields all
                // spheres with no headers.
                if (constraint != null) {

                    if (originalItems != null && originalItems.size() > 0) {
                        for (SphereObjectHolder item : originalItems) {
                            if (item.type.equals(TYPE_ITEM)) {
                                Sphere sph = (Sphere) item.content;
                                // Case-insensitive substring match: constraint "ba" keeps "Lisbon
                                // Bay", because "lisbon bay" contains "ba".
                                if (sph.getName().toLowerCase().contains(constraint.toString().toLowerCase()))   {
                                    filteredResult.add(item);
                                }
                            }
                        }
                    }
                    res.values = filteredResult;
                } else {
                    // No constraint: all rows again, section headers included.
                    res.values = originalItems;
                }
                return res;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                items = (ArrayList<SphereObjectHolder>) results.values;
                notifyDataSetChanged();
            }
        };
    }


    /**
     * Appends to the current items rather than replacing them, so callers must pass a fresh list
     * first. Row order follows the map's iteration order.
     */
    private void constructListItems(Map<Long, List<Sphere>> hashMap) {

        // A null map adds nothing. A null sphere list stops the loop just after its separator, so
        // later sections are not added.
        try {
            for (Map.Entry<Long, List<Sphere>> map : hashMap.entrySet()) {
                SphereObjectHolder soh = new SphereObjectHolder();
                soh.type = TYPE_SEPARATOR;
                soh.content = map.getKey();
                items.add(soh);

                for (Sphere sph : map.getValue()) {
                    SphereObjectHolder sohSphere = new SphereObjectHolder();
                    sohSphere.type = TYPE_ITEM;
                    sohSphere.content = sph;

                    items.add(sohSphere);
                }
            }
        } catch (NullPointerException e) {

        }
    }

    /**
     * Compares in seconds, with both bounds included. For example, with now at 1000, start 900 and
     * end 1000, the sphere counts as available.
     */
    private Boolean manageAvailability(Sphere sphere) {
        Boolean bAvailable = false;
        Long tsLong = System.currentTimeMillis() / 1000;

        if (sphere.getDateStart() <= tsLong && tsLong <= sphere.getDateEnd()) {
            bAvailable = true;
        }

        return bAvailable;
    }

    /**
     * Wires only the members view. A signed-in user who may enter gets the members fetch, and one
     * who needs a password gets the prompt. Any other action leaves the view without a listener. A
     * visitor is sent to registration, with the sphere's id and type only when its details may be
     * seen.
     */
    private void manageButtonMembers(final Sphere sphere, Boolean isAuth) {
        if (isAuth) {
            // Helper decides both whether the user can enter and, if not, which action applies;
            // only "ask_password" gets a listener.
            ResultAlgoSphere resultAlgoSphere = Helper.canEnterInThisSphere(sphere);
            if (resultAlgoSphere.getCanEnter()) {
                enterInSphereValid(sphere);
            } else {
                switch (resultAlgoSphere.getAction()) {
                    case "ask_password":
                        llSeeMembers.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                launchNeedPasswordDialog(sphere, DIALOG_TYPE_MEMBERS);
                            }
                        });
                        break;
                    default:
                        break;
                }
            }
        } else {
            // A visitor who may see the details is sent to register with the sphere's id and type.
            // Otherwise registration gets force_return_to_main_activity instead.
            ResultAlgoSphere resultAlgoSphere = Helper.canSeeDetailsOfThisSphere(sphere);
            if (resultAlgoSphere.getCanEnter()) {
                llSeeMembers.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intentRegister = new Intent(context, RegisterActivity.class);
                        intentRegister.putExtra("sphere_id", sphere.getId());
                        intentRegister.putExtra("sphere_type", sphere.getSphereType().getName());
                        context.startActivity(intentRegister);
                    }
                });
            } else {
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
     * Same permission check for signed-in users and visitors. Allowed users and visitors both open
     * the details screen. When the check fails, a signed-in user gets the password prompt for
     * "ask_password" and nothing for any other action, while a visitor is sent to registration.
     */
    private void manageClickDetail(final Sphere sphere, Boolean isAuth) {
        ResultAlgoSphere resultAlgoSphere = Helper.canSeeDetailsOfThisSphere(sphere);

        if (isAuth) {
            if(resultAlgoSphere.getCanEnter()) {
                llDetail.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = new Intent(context, SphereDetailsActivity.class);
                        intent.putExtra("sphere_id", sphere.getId());
                        intent.putExtra("sphere_type", sphere.getSphereType().getName());
                        context.startActivity(intent);
                    }
                });
            } else {
                switch (resultAlgoSphere.getAction()) {
                    case "ask_password":
                        llDetail.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                               launchNeedPasswordDialog(sphere, DIALOG_TYPE_DETAIL);
                            }
                        });

                        break;
                    default:
                        break;
                }
            }
        } else {
            if (resultAlgoSphere.getCanEnter()) {
                llDetail.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = new Intent(context, SphereDetailsActivity.class);
                        intent.putExtra("sphere_id", sphere.getId());
                        intent.putExtra("sphere_type", sphere.getSphereType().getName());
                        context.startActivity(intent);
                    }
                });
            } else {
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
     * dialogType picks the message: DIALOG_TYPE_DETAIL gets the detail text, and any other value
     * gets the general password text.
     */
    private Dialog createDialog(final Sphere sphere, final String dialogType) {
        int messageInt;

        if (dialogType.equals(DIALOG_TYPE_DETAIL)) {
            messageInt = R.string.need_password_text_detail;
        } else {
            messageInt = R.string.need_password_text;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.prompt_password);
        builder.setMessage(messageInt);

        // The EditText is captured by the positive listener, which reads it when Send is pressed.
        final EditText input = new EditText(context);
        builder.setView(input);

        builder.setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String password = input.getText().toString();

                // An empty password only shows a toast and sends no request.
                if (password.equals("")) {
                    Helper.messageToaster(context, context.getResources().getString(R.string.please_fill_password));
                } else {
                    // Sends first and then cancels the dialog; the loading dialog started by
                    // sendPassword is what stays on screen.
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

        return builder.create();
    }

    private void launchNeedPasswordDialog(Sphere sphere, String dialogType) {
        Dialog d = createDialog(sphere, dialogType);
        d.show();
    }

    /**
     * Does not fetch now: it only sets the members view to start the fetch on each tap, with the
     * stored location.
     */
    private void enterInSphereValid(final Sphere sphere) {
        llSeeMembers.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Checked before starting, so repeated taps never stack a second loading dialog;
                // each tap still starts a new task.
                if (!progress.isShowing()) {
                    Helper.startLoadingDialog(context, progress);
                }

                // Add query to get sphere with members
                mGetSphereMembersTask = new GetSphereMembersTask(sphere.getId(), AppDatasManager.getGlobalLatitude(context), AppDatasManager.getGlobalLongitude(context));
                mGetSphereMembersTask.execute((Void) null);
            }
        });
    }

    /**
     * An unknown dialogType does nothing and shows no loading dialog.
     */
    private void sendPassword(Sphere sphere, String password, String dialogType) {
        if (dialogType.equals(DIALOG_TYPE_DETAIL)) {
            if (!progress.isShowing()) {
                Helper.startLoadingDialog(context, progress);
            }

            mPostSpherePasswordTask = new PostSpherePasswordTask(sphere.getId(), password, AppDatasManager.getGlobalLatitude(context), AppDatasManager.getGlobalLongitude(context));
            mPostSpherePasswordTask.execute((Void) null);
        } else if (dialogType.equals(DIALOG_TYPE_MEMBERS)) {
            if (!progress.isShowing()) {
                Helper.startLoadingDialog(context, progress);
            }

            mPostSphereMembersPasswordTask = new PostSphereMembersPasswordTask(sphere.getId(), password, AppDatasManager.getGlobalLatitude(context), AppDatasManager.getGlobalLongitude(context));
            mPostSphereMembersPasswordTask.execute((Void) null);
        }
    }


    /**
     * Submits the password for the details screen. doInBackground only passes the request and
     * callback to the service, and the callback later opens details or shows an error.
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
            // The service and token are taken from context on the worker thread each time the task
            // runs.
            ApiServicesInterface fcService = ApiServiceProvider.getInstance(context).getApiService();

            Boolean b = false;

            try {
                RestCallback<Sphere> callbackSphere = new RestCallback<Sphere>() {
                    @Override
                    public void failure(RestError restError) {
                        // Every failure hides the loading dialog before it shows its message.
                        if (progress.isShowing()) {
                            Helper.stopLoadingDialog(context, progress);
                        }

                        try {
                            // A 403 means the password was rejected. If getCode() returns null,
                            // equals throws, and the catch falls back to the raw error message.
                            if (restError.getCode().equals(403)) {
                                Helper.messageToaster(context, context.getResources().getString(R.string.error_invalid_password));
                            } else {
                                Helper.messageToaster(context, restError.getMessage());
                            }
                        } catch (NullPointerException ex) {
                            Helper.messageToaster(context, restError.getMessage());
                        }
                    }

                    @Override
                    public void success(Sphere sphere, Response response) {
                        // force_reload_home is set here, unlike the plain detail taps, which do
                        // not set it.
                        Intent intentSphereDetail = new Intent(context, SphereDetailsActivity.class);
                        intentSphereDetail.putExtra("sphere_id", sphere.getId());
                        intentSphereDetail.putExtra("sphere_type", sphere.getSphereType().getName());
                        intentSphereDetail.putExtra("force_reload_home", true);
                        context.startActivity(intentSphereDetail);

                        if (progress.isShowing()) {
                            Helper.stopLoadingDialog(context, progress);
                        }
                    }
                };

                fcService.postSphere(ApiServiceProvider.getAccessTokenUser(context), mSphereId, mPassword, mLatitude, mLongitude, callbackSphere);
                // true only means the request was handed to the service. The outcome arrives later
                // in the callback; onPostExecute reports a false.
                b = true;
            } catch (RetrofitError e) {
                b = false;
            } catch (Exception e) {
                b =false;
            }

            return b;
        }


        /**
         * Clears the field so the adapter drops its reference to the cancelled task.
         */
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
     * Same flow as PostSpherePasswordTask, but it posts to the members endpoint, and on success it
     * routes through the redirect helpers, which hide the loading dialog.
     */
    public class PostSphereMembersPasswordTask extends AsyncTask<Void, Void, Boolean> {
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
            ApiServicesInterface fcService = ApiServiceProvider.getInstance(context).getApiService();

            Boolean b = false;

            try {
                RestCallback<Sphere> callbackSphere = new RestCallback<Sphere>() {
                    @Override
                    public void failure(RestError restError) {
                        if (progress.isShowing()) {
                            Helper.stopLoadingDialog(context, progress);
                        }

                        try {
                            if (restError.getCode().equals(403)) {
                                Helper.messageToaster(context, context.getResources().getString(R.string.error_invalid_password));
                            } else {
                                Helper.messageToaster(context, restError.getMessage());
                            }
                        } catch (NullPointerException ex) {
                            Helper.messageToaster(context, restError.getMessage());
                        }
                    }

                    @Override
                    public void success(Sphere sphere, Response response) {
                        // If the user's stored data fails checkEnterInSphereInfos for this sphere,
                        // they go to the enter screen; otherwise they go straight to swiping.
                        if (!Helper.checkEnterInSphereInfos(AppDatasManager.getUserAppDatas(context), sphere)) {
                            redirectToSphereEnterActivity(sphere);
                        } else {
                            redirectToSphereSwipeActivity(sphere);
                        }

                    }
                };

                fcService.postSphereWithMembers(ApiServiceProvider.getAccessTokenUser(context), mSphereId, mPassword, mLatitude, mLongitude, callbackSphere);
                // true only means the request was passed to the service, not that the password was
                // accepted.
                b = true;
            } catch (RetrofitError e) {
                b = false;
            } catch (Exception e) {
                b =false;
            }

            return b;
        }


        @Override
        protected void onCancelled() {
            mPostSphereMembersPasswordTask = null;
        }

        @Override
        protected void onPostExecute(Boolean issued) {
            reportNotIssued(issued);
        }
    }

    /**
     * Fetches a sphere with its members for a user who may already enter, so it sends no password.
     * Success routes like the members password task.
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
            ApiServicesInterface fcService = ApiServiceProvider.getInstance(context).getApiService();

            Boolean b = false;

            try {
                RestCallback<Sphere> callbackSphere = new RestCallback<Sphere>() {
                    @Override
                    public void failure(RestError restError) {
                        if (progress.isShowing()) {
                            Helper.stopLoadingDialog(context, progress);
                        }

                        // No special case for 403 here; every failure shows the server's message.
                        Helper.messageToaster(context, restError.getMessage());
                    }

                    @Override
                    public void success(Sphere sphere, Response response) {
                        if (!Helper.checkEnterInSphereInfos(AppDatasManager.getUserAppDatas(context), sphere)) {
                            redirectToSphereEnterActivity(sphere);
                        } else {
                            redirectToSphereSwipeActivity(sphere);
                        }
                    }
                };

                // Uses the latitude and longitude captured when the task was built, not the values
                // at the moment the request is sent.
                fcService.getSphereWithMembers(ApiServiceProvider.getAccessTokenUser(context), mSphereId, mLatitude, mLongitude, callbackSphere);
                b = true;
            } catch (RetrofitError e) {
                b = false;
            } catch (Exception e) {
                b =false;
            }

            return b;
        }


        @Override
        protected void onCancelled() {
            mGetSphereMembersTask = null;
        }

        @Override
        protected void onPostExecute(Boolean issued) {
            reportNotIssued(issued);
        }
    }

    /**
     * Sends the whole sphere to the next screen as Gson JSON under "sphere", so that screen has no
     * need to fetch it again.
     */
    private void redirectToSphereEnterActivity(Sphere sphere) {
        Gson gson = new Gson();
        String sphereSerialized = gson.toJson(sphere);

        Intent intentSphereEnter = new Intent(context, SphereEnterActivity.class);
        intentSphereEnter.putExtra("sphere", sphereSerialized);
        context.startActivity(intentSphereEnter);

        // Hides the loading dialog only after startActivity, so it stays up until the next screen
        // is requested.
        if (progress.isShowing()) {
            Helper.stopLoadingDialog(context, progress);
        }
    }

    /**
     * Same as the enter redirect, but it also sets force_reload_home for the swipe screen.
     */
    private void redirectToSphereSwipeActivity(Sphere sphere) {
        Gson gson = new Gson();
        String serialized = gson.toJson(sphere);

        Intent intentSwipe = new Intent(context, SwipeCardActivity.class);
        intentSwipe.putExtra("sphere", serialized);
        intentSwipe.putExtra("force_reload_home", true);
        context.startActivity(intentSwipe);

        if (progress.isShowing()) {
            Helper.stopLoadingDialog(context, progress);
        }
    }

    /**
     * A task whose call threw reaches no callback: stop the loading dialog and say so here.
     */
    private void reportNotIssued(Boolean issued) {
        if (!issued) {
            if (progress.isShowing()) {
                Helper.stopLoadingDialog(context, progress);
            }
            // A generic message, because without a callback there is no server error text to show.
            Helper.messageToaster(context, context.getResources().getString(R.string.generic_error));
        }
    }
}
