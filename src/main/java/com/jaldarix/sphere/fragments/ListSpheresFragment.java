/*
 * Shows a list of spheres handed over as a JSON string in the fragment arguments, split into tabs
 * by sphere type name ("event_pro", "event_club", "annuaire"). The event tabs group spheres into
 * day sections through a date-sorted TreeMap and a section adapter, while "annuaire" uses a flat
 * adapter. The search field filters whichever adapter the active tab uses, and swipe-to-refresh
 * starts an AsyncTask whose API callback passes the new list to refreshLvContent, which rebuilds
 * the list. The fields sTypeActiveSpheresContainer, mSpheres and the two adapters form the state
 * that the click handlers, search and refresh all share, and GlobalVars flags pick which header
 * parts are shown.
 */
package com.jaldarix.sphere.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jaldarix.API.ApiServiceProvider;
import com.jaldarix.API.ApiServicesInterface;
import com.jaldarix.API.RestCallback;
import com.jaldarix.API.RestError;
import com.jaldarix.models.v2.Sphere;
import com.jaldarix.sphere.MainActivity;
import com.jaldarix.sphere.R;
import com.jaldarix.sphere.SearchByCityActivity;
import com.jaldarix.sphere.adapters.ListSpheresClassicAdapter;
import com.jaldarix.sphere.adapters.ListSpheresSectionsAdapter;
import com.jaldarix.sphere.vars.GlobalVars;
import com.jaldarix.tools.AppDatasManager;
import com.jaldarix.tools.GpsManager;
import com.jaldarix.tools.Helper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class ListSpheresFragment extends Fragment {

    /**
     * Key under which newInstance stores the serialized list and onCreate reads it back.
     */
    private static final String ARG_SPHERES = "spheres";
    /**
     * Static, so it is shared by every instance and overwritten by each newInstance call.
     */
    private static ListSpheresFragment fragment;
    Context ctx;

    /**
     * Static and replaced on every swipe refresh; the failure callback and onCancelled set it back
     * to null.
     */
    private static GetListSpheresTask mGetListSpheresTask;

    /**
     * Holds every sphere, of all types; each tab filters it again, and refreshLvContent swaps it
     * for fresh data.
     */
    private List<Sphere> mSpheres;
    private OnFragmentInteractionListener mListener;
    private ListSpheresClassicAdapter adapterClassicsSpheres;
    private ListSpheresSectionsAdapter adapterSpheres;

    GpsManager gpsManager;

    private View view;

    /**
     * The tab click handlers compare against this value; while it is null, every tab click reloads
     * the list.
     */
    private String triggerFilterButton = null;

    //View L&F
    private SwipeRefreshLayout swipeRefreshLayout;
    private ImageView ivLogoLeft, ivLogoCenter, ivSearch, ivCloseSearch;
    private ListView lvSpheres;
    private EditText etSearchSphere;
    private LinearLayout llSearchSphere, llTobBarTitle, llFilters, llSearchCity;
    private TextView tvAnnuaire, tvEvent, tvClub, tvCityFilterText;

    private InputMethodManager imm;
    Activity thisActivity;
    /**
     * Active tab key, one of "event_pro", "event_club" or "annuaire"; it chooses which adapter the
     * search text filters and how refreshLvContent rebuilds.
     */
    private String sTypeActiveSpheresContainer;

    public ListSpheresFragment() {
        // Required empty public constructor
    }

    /**
     * The list goes into the arguments as a Gson JSON string, and onCreate parses it back, so the
     * fragment is rebuilt from arguments rather than from the live list.
     */
    public static ListSpheresFragment newInstance(ArrayList<Sphere> spheres) {
        fragment = new ListSpheresFragment();

        Bundle args = new Bundle();
        Gson gson = new Gson();
        String spheresSerialized = gson.toJson(spheres);
        args.putString(ARG_SPHERES, spheresSerialized);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Context and activity are captured once here and used later by the listeners, the
        // callbacks and the keyboard handling.
        ctx = getContext();
        thisActivity = getActivity();

        imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);


        // Both branches choose "event_pro", so the initial tab does not depend on the flag.
        if (GlobalVars.HOME_CATEGORIES_SPHERES_ENABLED){
            sTypeActiveSpheresContainer = "event_pro";
        } else {
            sTypeActiveSpheresContainer = "event_pro";
        }


        // When the fragment has no arguments, mSpheres is left null.
        if (getArguments() != null) {
            String spheresSerializedGet = getArguments().getString(ARG_SPHERES);
            Gson gson = new Gson();
            // The TypeToken carries the full generic type ArrayList<Sphere> so Gson builds Sphere
            // objects, which it cannot do from the erased ArrayList class alone.
            mSpheres = gson.fromJson(spheresSerializedGet, new TypeToken<ArrayList<Sphere>>(){}.getType());
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The inflated view is cached in a field, so lookups and listeners are set up only on the
        // first call and later calls return the same hierarchy.
        if (view ==null){

            view = inflater.inflate(R.layout.fragment_list_spheres, container, false);

            lvSpheres = (ListView) view.findViewById(R.id.lvSpheres);
            llSearchCity = (LinearLayout) view.findViewById(R.id.llSearchCity);
            llFilters = (LinearLayout) view.findViewById(R.id.llFilters);
            llSearchSphere = (LinearLayout) view.findViewById(R.id.llSearchSphere);
            llTobBarTitle = (LinearLayout) view.findViewById(R.id.llTobBarTitle);
            etSearchSphere = (EditText) view.findViewById(R.id.etSearchSphere);
            tvCityFilterText = (TextView) view.findViewById(R.id.tvCityFilterText);
            tvAnnuaire = (TextView) view.findViewById(R.id.tvAnnuaire);
            tvEvent = (TextView) view.findViewById(R.id.tvEvent);
            tvClub = (TextView) view.findViewById(R.id.tvClub);
            ivSearch = (ImageView) view.findViewById(R.id.ivSearch);
            ivCloseSearch = (ImageView) view.findViewById(R.id.ivCloseSearch);
            ivLogoLeft = (ImageView) view.findViewById(R.id.ivLogoLeft);
            ivLogoCenter = (ImageView) view.findViewById(R.id.ivLogoCenter);

            swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_lv);



            // The stored value "GPS" or "ALL" is mapped to a localized label further down; any
            // other value is shown as the city name.
            String displaySphereCity = AppDatasManager.getDisplaySphere(ctx);

            if (GlobalVars.HOME_CATEGORIES_SPHERES_ENABLED){
                llFilters.setVisibility(View.VISIBLE);
            } else {
                llFilters.setVisibility(View.GONE);
            }

            if (GlobalVars.HOME_SPHERES_LIST_HEADER_DISPLAY_LOGO_LEFT){
                ivLogoLeft.setVisibility(View.VISIBLE);
            }


            // The city filter takes precedence, and with it on both the title bar and the centered
            // logo are hidden; otherwise the title flag chooses between title and logo.
            if (GlobalVars.HOME_SPHERES_LIST_HEADER_FILTERS_BY_CITY_ENABLED) {
                ivLogoCenter.setVisibility(View.GONE);
                llTobBarTitle.setVisibility(View.GONE);
                llSearchCity.setVisibility(View.VISIBLE);
            } else {
                if (GlobalVars.HOME_SPHERES_LIST_HEADER_DISPLAY_TOPBAR_TITLE){
                    ivLogoCenter.setVisibility(View.GONE);
                    llTobBarTitle.setVisibility(View.VISIBLE);
                } else {
                    llTobBarTitle.setVisibility(View.GONE);
                    ivLogoCenter.setVisibility(View.VISIBLE);
                }
                llSearchCity.setVisibility(View.GONE);
            }


            if (displaySphereCity.equals("GPS")) {
                tvCityFilterText.setText(ctx.getString(R.string.near_me));
            } else if (displaySphereCity.equals("ALL")) {
                tvCityFilterText.setText(ctx.getString(R.string.all));
            } else {
                tvCityFilterText.setText(displaySphereCity);
            }

            llSearchCity.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view){
                    Intent intentSearchByCity = new Intent(ctx, SearchByCityActivity.class);
                    startActivity(intentSearchByCity);
                }
            });



            // Builds the first list for the default tab before any tab is clicked.
            initListSphere(sTypeActiveSpheresContainer);

            llSearchCity.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view){
                    Intent intentSearchByCity = new Intent(ctx, SearchByCityActivity.class);
                    startActivity(intentSearchByCity);
                }
            });

            // Each tab handler records the new active type and closes the search, which can itself
            // rebuild the list. It then resets the style of every tab, highlights the one clicked
            // (size 13 against 11 for the others) and loads that type.
            tvEvent.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view){
                    sTypeActiveSpheresContainer = "event_pro";
                    hideSearch();
                    clearViewsFilters();
                    tvEvent.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.underline_view_selected));
                    tvEvent.setTextColor(ctx.getResources().getColor(R.color.fc_color_primary));
                    tvEvent.setTextSize(13);
                    // The list is reloaded unless triggerFilterButton already equals this tab's
                    // type.
                    if (triggerFilterButton==null){
                        initListSphere("event_pro");
                    } else {
                        if (!(triggerFilterButton.equals("event_pro"))) {
                            initListSphere("event_pro");
                        }
                    }
                }
            });

            tvClub.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view){
                    sTypeActiveSpheresContainer = "event_club";
                    hideSearch();
                    clearViewsFilters();
                    tvClub.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.underline_view_selected));
                    tvClub.setTextColor(ctx.getResources().getColor(R.color.fc_color_primary));
                    tvClub.setTextSize(13);
                    if (triggerFilterButton==null){
                        initListSphere("event_club");
                    } else {
                        if (!(triggerFilterButton.equals("event_club"))) {
                            initListSphere("event_club");
                        }
                    }
                }
            });

            tvAnnuaire.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view){
                    sTypeActiveSpheresContainer = "annuaire";
                    hideSearch();
                    clearViewsFilters();
                    tvAnnuaire.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.underline_view_selected));
                    tvAnnuaire.setTextColor(ctx.getResources().getColor(R.color.fc_color_primary));
                    tvAnnuaire.setTextSize(13);
                    if (triggerFilterButton==null){
                        initListSphere("annuaire");
                    } else {
                        if (!(triggerFilterButton.equals("annuaire"))) {
                            initListSphere("annuaire");
                        }
                    }
                }
            });

            ivCloseSearch.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view){
                    hideSearch();
                }
            });

            ivSearch.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view){
                    showSearch();
                }
            });


            etSearchSphere.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Both event tabs share the section adapter, so the text is routed by active
                    // type; another type filters nothing.
                    if (sTypeActiveSpheresContainer.equals("event_pro") || sTypeActiveSpheresContainer.equals("event_club")){
                        adapterSpheres.getFilter().filter(s);
                    } else if (sTypeActiveSpheresContainer.equals("annuaire")){
                        adapterClassicsSpheres.getFilter().filter(s);
                    }

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            // LISTENER REFRESH
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // adapterSpheres is null until a section list has been built; the catch lets
                    // the refresh go ahead in that case.
                    try{
                        adapterSpheres.removeAll();
                    } catch (NullPointerException npe){

                    }

                    // A new task is created on every refresh because an AsyncTask instance can be
                    // executed only once.
                    mGetListSpheresTask = new GetListSpheresTask();
                    mGetListSpheresTask.execute((Void) null);
                }
            });

        }
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }


    /**
     * With categories enabled the type chooses the loader, and an unknown type loads nothing. With
     * categories disabled the section list for "event_pro" is always loaded, whatever type is
     * passed.
     */
    private void initListSphere(String type) {

        if (GlobalVars.HOME_CATEGORIES_SPHERES_ENABLED) {

            switch (type) {
                case "event_pro":
                    loadListSphereWithSectionAdapter("event_pro");
                    break;
                case "annuaire":
                    loadListSphereClassicAdapter();
                    break;
                case "event_club":
                    loadListSphereWithSectionAdapter("event_club");
                    break;
            }

        } else {

            if ("event_pro".equals("event_pro") || "event_pro".equals("event_club")) {
                loadListSphereWithSectionAdapter("event_pro");
            } else {
                loadListSphereClassicAdapter();
            }

        }

    }

    /**
     * Keeps the spheres whose type name matches, buckets them by day, and hands the day-keyed map
     * to the section adapter. Any type other than the two cases yields an empty list.
     */
    private void loadListSphereWithSectionAdapter(String type) {

        List<Sphere> sphereToManage = new ArrayList<Sphere>();

        switch (type) {
            case "event_pro":
                for (Sphere sphere : mSpheres) {
                    if (sphere.getSphereType().getName().equals("event_pro")) {
                        sphereToManage.add(sphere);
                    }
                }
                break;

            case "event_club":
                for (Sphere sphere : mSpheres) {
                    if (sphere.getSphereType().getName().equals("event_club")) {
                        sphereToManage.add(sphere);
                    }
                }

                break;
        }

        HashMap<Long, List<Sphere>> spheresSort = createHashMapListSphereSortableDate(sphereToManage);
        // The HashMap has no defined order; the TreeMap sorts keys ascending, so upcoming days
        // appear in date order and the Long.MAX_VALUE bucket of finished spheres comes last.
        Map<Long, List<Sphere>> map = new TreeMap<>(spheresSort);
        adapterSpheres = new ListSpheresSectionsAdapter(ctx, map);
        lvSpheres.setAdapter(adapterSpheres);

    }

    /**
     * Flat list of the "annuaire" spheres, kept in the order they have in mSpheres, with no date
     * grouping.
     */
    private void loadListSphereClassicAdapter() {

        List<Sphere> sphereToManage = new ArrayList<Sphere>();

        for (Sphere sphere : mSpheres) {
            if (sphere.getSphereType().getName().equals("annuaire")) {
                sphereToManage.add(sphere);
            }
        }

        adapterClassicsSpheres = new ListSpheresClassicAdapter(ctx, sphereToManage);
        lvSpheres.setAdapter(adapterClassicsSpheres);
    }

    /**
     * Each key is the start of the sphere's start day in epoch seconds, or Long.MAX_VALUE if the
     * sphere has already ended. For example, two unfinished spheres starting at 09:00 and 18:00 on
     * the same day share one key, and every finished sphere shares the MAX key. Because input
     * comes from sortSpheresList, each bucket keeps that order.
     */
    private HashMap<Long, List<Sphere>> createHashMapListSphereSortableDate(List<Sphere> spheres) {
        HashMap<Long, List<Sphere>> hashMap = new HashMap<Long, List<Sphere>>();

        // In seconds, because dateEnd is compared here against seconds, and the day keys are also
        // divided down to seconds.
        long currentTS = System.currentTimeMillis() / 1000;
        List<Sphere> sphereSorted = sortSpheresList(spheres);

        for (Sphere sphere : sphereSorted) {

            Date d = Helper.convertTStoDate(sphere.getDateStart());

            Date dBeginDay = Helper.getStartOfDay(d);

            // A fresh list is made for every sphere but is stored only when its key is new.
            List<Sphere> list = new ArrayList<Sphere>();
            // Finished spheres are grouped under a single trailing section
            long tsToCheck = Long.MAX_VALUE;
            // Only an end strictly after now keeps the sphere in a day section; an end equal to
            // now sends it to the finished bucket.
            if (sphere.getDateEnd() > currentTS) {
                // getStartOfDay truncates the start date, and getTime is divided by 1000 to match
                // the second-based timestamps.
                tsToCheck = dBeginDay.getTime() / 1000;
            }

            if (hashMap.containsKey(tsToCheck)) {
                hashMap.get(tsToCheck).add(sphere);
            } else {
                list.add(sphere);
                hashMap.put(tsToCheck, list);
            }
        }

        return hashMap;
    }

    /**
     * Splits the spheres on end date: an end before now counts as past, and an end at or after now
     * counts as upcoming. Upcoming spheres are sorted by start ascending, past ones by start
     * descending (most recent first), and upcoming come before past in the returned list.
     */
    private List<Sphere> sortSpheresList(List<Sphere> sphereToSort) {
        Date now = new Date();
        Long currentTS = now.getTime() / 1000;

        List<Sphere> sphereReturn = new ArrayList<>();
        List<Sphere> spherePast = new ArrayList<>();
        List<Sphere> sphereNext = new ArrayList<>();

        for (Sphere sph : sphereToSort) {
            if (sph.getDateEnd() < currentTS) {
                spherePast.add(sph);
            } else {
                sphereNext.add(sph);
            }
        }

        // A null start date makes compareTo throw; the exception is swallowed and the sublist's
        // order is then not guaranteed.
        try {
            Collections.sort(sphereNext, new Comparator<Sphere>() {
                public int compare(Sphere s1, Sphere s2) {
                    return s1.getDateStart().compareTo(s2.getDateStart());
                }
            });
        } catch (NullPointerException npe2) {

        }

        try {
            Collections.sort(spherePast, new Comparator<Sphere>() {
                public int compare(Sphere s1, Sphere s2) {
                    return s2.getDateStart().compareTo(s1.getDateStart());
                }
            });
        } catch (NullPointerException npe2) {

        }


        for (Sphere sphNext : sphereNext) {
            sphereReturn.add(sphNext);
        }

        for (Sphere sphPast : spherePast) {
            sphereReturn.add(sphPast);
        }

        return sphereReturn;
    }

    /**
     * Gives every child of llFilters the unselected look: no background, strong text color, size
     * 11. The cast requires every child to be a TextView.
     */
    private void clearViewsFilters(){
        int childcount = llFilters.getChildCount();
        for (int i=0; i < childcount; i++){
            TextView v = (TextView)llFilters.getChildAt(i);
            v.setBackgroundDrawable(null);
            v.setTextColor(ctx.getResources().getColor(R.color.fc_color_text_strong));
            v.setTextSize(11);
        }
    }

    /**
     * Acts only when the search bar is hidden. It swaps the tab bar for the search bar, focuses
     * the field and asks for the soft keyboard.
     */
    private void showSearch(){
        if (llSearchSphere.getVisibility() != View.VISIBLE) {
            llFilters.setVisibility(View.GONE);
            llSearchSphere.setVisibility(View.VISIBLE);
            etSearchSphere.requestFocus();
            imm.showSoftInput(etSearchSphere, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private void hideSearch(){
        // Acts only when the search bar is shown; the tab bar comes back only if categories are
        // enabled.
        if (llSearchSphere.getVisibility() == View.VISIBLE) {
            llSearchSphere.setVisibility(View.GONE);
            if (GlobalVars.HOME_CATEGORIES_SPHERES_ENABLED){
                llFilters.setVisibility(View.VISIBLE);
            }
            etSearchSphere.clearFocus();
            // Clearing the text fires onTextChanged with an empty string, which clears the active
            // adapter's filter.
            etSearchSphere.getText().clear();
            // Rebuilds the list so the active tab shows a fresh, unfiltered adapter.
            initListSphere(sTypeActiveSpheresContainer);

            // hideSoftInputFromWindow needs a window token; when nothing has focus a throwaway
            // View is used.
            View view = thisActivity.getCurrentFocus();
            if (view == null) {
                view = new View(thisActivity);
            }
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }




    /**
     * Stores fresh data only if the adapter for the active tab already exists. Otherwise it shows
     * the not-connected screen and leaves mSpheres unchanged. The list is then rebuilt from the
     * fresh data.
     */
    private void refreshLvContent(ArrayList<Sphere> spheres) {
        if(sTypeActiveSpheresContainer.equals("annuaire")) {
            if (adapterClassicsSpheres != null) {

                if (swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }

                mSpheres = spheres;
                // With categories disabled, this branch stores the data but does not rebuild the
                // list.
                if (GlobalVars.HOME_CATEGORIES_SPHERES_ENABLED){
                    initListSphere("annuaire");
                }
            } else {
                Helper.launchNotConnectedScreen(thisActivity, MainActivity.TAB_HOME_ID);
            }
        } else {

            if (adapterSpheres != null) {

                if (swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }

                mSpheres = spheres;

                if (GlobalVars.HOME_CATEGORIES_SPHERES_ENABLED){
                    // performClick runs the event tab handler, which sets the active type to
                    // "event_pro", restyles the tabs and rebuilds. A refresh made from the club
                    // tab therefore ends on the event tab.
                    tvEvent.performClick();
                } else {
                    initListSphere(sTypeActiveSpheresContainer);
                }

            } else {
                Helper.launchNotConnectedScreen(thisActivity, MainActivity.TAB_HOME_ID);
            }
        }
    }



    /**
     * doInBackground only starts the request with a callback, and the list arrives later in
     * success or failure. Its Boolean tells only whether starting the request threw.
     */
    public class GetListSpheresTask extends AsyncTask<Void, Void, Boolean> {


        @Override
        protected Boolean doInBackground(Void... params) {

            Boolean b = true;


            // Gets the API service from the provider instance built with the fragment's context.
            ApiServicesInterface apiService = ApiServiceProvider.getInstance(ctx).getApiService();


            try {

                RestCallback<ArrayList<Sphere>> callbackListSphere = new RestCallback<ArrayList<Sphere>>() {
                    // On failure it stops the refresh spinner, drops the static task reference and
                    // shows the error message as a toast.
                    @Override
                    public void failure(RestError restError) {
                        if (swipeRefreshLayout.isRefreshing()) {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                        String error = restError.getMessage();
                        mGetListSpheresTask = null;
                        Helper.messageToaster(ctx, error);
                    }

                    @Override
                    public void success(ArrayList<Sphere> spheres, Response response) {
                        // The fresh list goes through refreshLvContent, which also stops the
                        // spinner when the matching adapter exists.
                        refreshLvContent(spheres);

                    }
                };

                // Sends the user's access token and the stored global latitude and longitude along
                // with the callback.
                apiService.getSpheresList(ApiServiceProvider.getAccessTokenUser(ctx),
                        AppDatasManager.getGlobalLatitude(ctx),
                        AppDatasManager.getGlobalLongitude(ctx),
                        callbackListSphere);


            } catch (RetrofitError re) {
                // Exceptions thrown while starting the request are logged and turn the result to
                // false.
                Log.e("App", "RegisterManager failed");
                Log.e("App", "/" + re.getMessage());
                b = false;
            } catch (Exception e) {
                Log.e("App", "" + e.getMessage());
                b = false;
            }

            return b;
        }

        /**
         * Runs when the task is cancelled.
         */
        @Override
        protected void onCancelled() {
            // Drops the static reference to the cancelled task.
            mGetListSpheresTask = null;
        }
    }

}
