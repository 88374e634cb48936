/*
 * Fills its container with either the list of spheres or the details of one sphere, chosen from an
 * API result. The first view creation starts GetListSpheresTask, which requests spheres for the
 * stored latitude and longitude; its success callback calls manageDisplayFragment, which picks
 * what to show and places the chosen child fragment through the child fragment manager taken in
 * onCreate. Once the list has been shown, a persisted flag keeps later single-sphere results on
 * the list as well.
 */
package com.jaldarix.sphere.fragments;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.jaldarix.API.ApiServiceProvider;
import com.jaldarix.API.ApiServicesInterface;
import com.jaldarix.API.RestCallback;
import com.jaldarix.API.RestError;
import com.jaldarix.models.v2.Sphere;
import com.jaldarix.sphere.R;
import com.jaldarix.sphere.vars.GlobalVars;
import com.jaldarix.tools.AppDatasManager;
import com.jaldarix.tools.Helper;

import java.util.ArrayList;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Home fragment, displays either the spheres list or a single sphere's details.
 * Use the {@link HomeFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class HomeFragment extends Fragment {
    private View view = null;
    private FragmentManager fragmentManager = null;
    private SphereDetailsFragment sphereDetailsFragment = null;
    private ListSpheresFragment listSpheresFragment = null;
    private FrameLayout fragmentDisplaySphere = null;

    private GetListSpheresTask mGetListSpheresTask = null;
    private OnFragmentInteractionListener mListener;
    Context ctx;
    Activity thisActivity;

    public HomeFragment() {
        // Required empty public constructor
    }

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Not retained: a recreated activity gets a new instance, so ctx, thisActivity,
        // fragmentManager and the cached view never outlive the activity they were taken from.
        setRetainInstance(false);
        ctx = getContext();
        thisActivity = getActivity();
        // A child manager, so the sphere fragments live inside this fragment's container rather
        // than the activity's.
        fragmentManager = getChildFragmentManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Only the first call inflates and fetches; a cached view is returned as is, without a new
        // request.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_home, container, false);
            fragmentDisplaySphere = (FrameLayout) view.findViewById(R.id.fragment_manage_display_sphere);

            mGetListSpheresTask = new GetListSpheresTask();
            mGetListSpheresTask.execute((Void) null);
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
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
     * Interface allowing an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    // Function called from the callback
    private void manageDisplayFragment(ArrayList<Sphere> spheres){
        // A null result changes nothing in the container.
        if (spheres != null) {
            try {
                // Category mode always shows the list; otherwise any count other than 1, including
                // 0, also shows the list.
                if (GlobalVars.HOME_CATEGORIES_SPHERES_ENABLED) {
                    activeListSpheresFragment(spheres);
                } else {
                    // Only 1 sphere: show its details unless the list must be forced
                    if (spheres.size() == 1) {
                        // The flag is set by activeListSpheresFragment, so once the list has been
                        // shown, a single sphere shows the list too. Example: a first response
                        // with 3 spheres shows the list and sets the flag; a later response with 1
                        // sphere still shows the list.
                        if (AppDatasManager.getMustForceListSpheres(ctx)) {
                            activeListSpheresFragment(spheres);
                        } else {
                            // The details screen gets a hidden back button and identifies the
                            // sphere by its id and its type's name.
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("must_hide_back_button", true);
                            bundle.putBoolean("come_back_from_register", false);
                            bundle.putInt("sphere_id", spheres.get(0).getId());
                            bundle.putString("sphere_type", spheres.get(0).getSphereType().getName());
                            sphereDetailsFragment = new SphereDetailsFragment();
                            sphereDetailsFragment.setArguments(bundle);
                            // commitAllowingStateLoss lets this run from the network callback even
                            // after the host has saved its state, where a plain commit would throw
                            // IllegalStateException; the transaction goes on the back stack under
                            // HomeFragment.
                            fragmentManager.beginTransaction().replace(R.id.fragment_manage_display_sphere,
                                    sphereDetailsFragment).addToBackStack("HomeFragment").commitAllowingStateLoss();
                        }
                    }
                    // MULTIPLE SPHERE SAMPLE
                    else
                        activeListSpheresFragment(spheres);
                }
            } catch (IllegalStateException e) {
                // only happen in network slow mode
                System.out.println("Network SLOW - ILLEGALSTATE ERROR CATCHED");
            }
        }
    }

    private void activeListSpheresFragment(ArrayList<Sphere> spheres){
        // Writes force_display_list_spheres as true through AppDatasManager, only when it is not
        // already set.
        if (!AppDatasManager.getMustForceListSpheres(ctx))
            AppDatasManager.setAppDatas(ctx, true, "force_display_list_spheres");

        // Created on the first call only; later calls reuse that instance, so only the spheres
        // passed the first time go into it.
        if (listSpheresFragment == null)
            listSpheresFragment = ListSpheresFragment.newInstance(spheres);
        fragmentManager.beginTransaction().replace(R.id.fragment_manage_display_sphere,
                listSpheresFragment).addToBackStack("HomeFragment").commitAllowingStateLoss();
    }

    // ------------------------------------------ TASKS --------------------------------------------

    /**
     * Task fetching the list of spheres
     */
    public class GetListSpheresTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {

            // Uses ctx from onCreate; the request carries the user's access token and the global
            // latitude and longitude held by AppDatasManager.
            ApiServicesInterface api = ApiServiceProvider.getInstance(ctx).getApiService();
            Boolean b;
            try{

                RestCallback<ArrayList<Sphere>> callbackListSphere = new RestCallback<ArrayList<Sphere>>(){

                    @Override
                    public void failure(RestError restError) {
                        String error = restError.getMessage();
                        mGetListSpheresTask = null;
                        Helper.messageToaster(ctx, error);
                    }

                    // Success is the only path that changes what the container shows; failure only
                    // clears the task handle and toasts the server's message.
                    @Override
                    public void success(ArrayList<Sphere> spheres, Response response) {
                        // Spheres result from API
                        manageDisplayFragment(spheres);
                    }
                };
                api.getSpheresList(ApiServiceProvider.getAccessTokenUser(ctx), AppDatasManager.getGlobalLatitude(ctx),
                        AppDatasManager.getGlobalLongitude(ctx), callbackListSphere);
                // true only means the request was issued without throwing; the spheres arrive
                // later in the callback.
                b = true;

            } catch (RetrofitError re){
                // Errors raised while issuing the call are only logged under the App tag; nothing
                // is shown to the user.
                Log.e("App", "RegisterManager failed");
                Log.e("App", "/" + re.getMessage());
                b = false;
            } catch (Exception e){
                Log.e("App", ""+e.getMessage());
                b = false;
            }
            return b;
        }

        @Override
        protected void onCancelled() {
            mGetListSpheresTask = null;
        }
    }
}
