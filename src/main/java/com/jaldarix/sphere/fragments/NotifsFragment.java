/*
 * Shows the signed-in user's notifications in a list, keeping only those whose type code is
 * CHAT_ASK or SPHERE_ANNOUNCEMENT. The first inflation starts GetNotifsTask, and its success
 * callback builds the adapter through initNotifs. Pull-to-refresh and the empty-state reload
 * button go through refreshAction and GetRefreshNotifsTask to refreshLvContent, which updates that
 * same adapter. Both paths hand the filtered list to manageCountNotifs, which asks the host
 * MainActivity to show its new-notification marker. The inflated view is kept in a field, so the
 * first fetch happens only when that view is first built.
 */
package com.jaldarix.sphere.fragments;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.jaldarix.API.ApiServiceProvider;
import com.jaldarix.API.ApiServicesInterface;
import com.jaldarix.API.RestCallback;
import com.jaldarix.API.RestError;
import com.jaldarix.models.v2.Notification;
import com.jaldarix.sphere.MainActivity;
import com.jaldarix.sphere.R;
import com.jaldarix.sphere.adapters.ListNotificationsAdapter;
import com.jaldarix.tools.Helper;

import java.util.ArrayList;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link NotifsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class NotifsFragment extends Fragment {
    /**
     * Only read in onButtonPressed and cleared in onDetach; nothing in this class assigns it.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Cached across onCreateView calls: once set, the same view, adapter and listeners are
     * returned and no new fetch is started.
     */
    private View view = null;
    private Context ctx;
    private Activity thisActivity;
    private ListView lvNotifs;
    private LinearLayout llEmptyState;
    private Button bEmptyReload;
    private Button bEmptyBack;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ListNotificationsAdapter adapterNotifs;
    /**
     * Task references; each callback's failure branch nulls its own task, and onCancelled does the
     * same.
     */
    private GetNotifsTask mGetNotifsTask;
    private GetRefreshNotifsTask mGetRefreshNotifsTask;
    private MainActivity activityMainAccessor;

    /**
     * Both parameters are ignored; the fragment gets no arguments bundle.
     */
    public static NotifsFragment newInstance(String param1, String param2) {
        return new NotifsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ctx = this.getContext();
        thisActivity = getActivity();
        // Requires the host to be a MainActivity, otherwise this cast throws ClassCastException at
        // creation; badge and chat-reload calls go through this reference.
        activityMainAccessor = (MainActivity) ctx;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if(view == null) {
            view = inflater.inflate(R.layout.fragment_notifs, container, false);
            lvNotifs = (ListView) view.findViewById(R.id.lvNotifs);
            llEmptyState = (LinearLayout) view.findViewById(R.id.llEmptyState);
            bEmptyReload = (Button) view.findViewById(R.id.bEmptyReload);
            bEmptyBack = (Button) view.findViewById(R.id.bEmptyBack);
            swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_lv);
            // Nothing is fetched for an unauthenticated user, and the pull-to-refresh listener is
            // attached only when the user is authenticated and online at first inflation, so
            // otherwise swiping has no refresh action.
            if (Helper.checkIfAuth(ctx)) {
                if (!Helper.isOnline(ctx)) {
                    Helper.launchNotConnectedScreen(thisActivity, MainActivity.TAB_NOTIFS_ID);
                } else {
                    mGetNotifsTask = new GetNotifsTask();
                    mGetNotifsTask.execute((Void) null);
                    swipeRefreshLayout.setOnRefreshListener(
                            new SwipeRefreshLayout.OnRefreshListener() {
                                @Override
                                public void onRefresh() {
                                    refreshAction(false);
                                }
                            }
                    );
                }
            }
        }
        return view;
    }

    /**
     * Builds the list on the first successful fetch; takes the raw server list and filters it
     * itself, which is why refreshLvContent can pass its unfiltered input here.
     */
    private void initNotifs(ArrayList<Notification> notifs) {
        final ArrayList<Notification> notifsAskType = new ArrayList<Notification>();

        for(Notification notif : notifs) {
            if(notif.getNotificationType().getCode().equals("CHAT_ASK") || notif.getNotificationType().getCode().equals("SPHERE_ANNOUNCEMENT")) {
                notifsAskType.add(notif);
            }
        }

        // The empty-state buttons get their listeners only once a fetch succeeds.
        bEmptyReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshAction(true);
            }
        });

        bEmptyBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)thisActivity).gotoListHome();
            }
        });

        // Runs before the adapter is set, so the new-notification marker is shown even when no
        // list row exists yet.
        manageCountNotifs(notifsAskType);
        adapterNotifs = new ListNotificationsAdapter(this, ctx, notifsAskType);
        lvNotifs.setAdapter(adapterNotifs);
        // When the filtered list is empty, the list hides and llEmptyState with its reload and
        // back buttons shows instead.
        lvNotifs.setEmptyView(llEmptyState);
    }

    /**
     * Lets the adapter, which receives this fragment, ask MainActivity to reload the chat tab.
     */
    public void forceReloadChatFragment() {
        activityMainAccessor.forceReloadChatFragment();
    }

    /**
     * Offline, the not-connected screen opens with the notifications tab id and no request is
     * made. The toast only appears for the empty-state button, since pull-to-refresh already shows
     * its own spinner; callers pass literals, because a null Boolean would throw when unboxed.
     */
    public void refreshAction(Boolean isFromEmptyButton) {
        if (!Helper.isOnline(ctx)) {
            Helper.launchNotConnectedScreen(thisActivity, MainActivity.TAB_NOTIFS_ID);
        } else {
            mGetRefreshNotifsTask = new GetRefreshNotifsTask();
            mGetRefreshNotifsTask.execute((Void) null);

            if(isFromEmptyButton)
                Helper.messageToaster(ctx, ctx.getResources().getString(R.string.reload_in_progress));
        }
    }

    /**
     * Used by pull-to-refresh and the reload button; if the first load never succeeded,
     * adapterNotifs is null and the list is built here as the first load would have done.
     */
    private void refreshLvContent(ArrayList<Notification> notifs) {
        // Stops the swipe spinner whether the refresh came from a swipe or from the reload button.
        if(swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }

        final ArrayList<Notification> notifsAskType = new ArrayList<Notification>();

        for(Notification notif : notifs) {
            if(notif.getNotificationType().getCode().equals("CHAT_ASK") || notif.getNotificationType().getCode().equals("SPHERE_ANNOUNCEMENT")) {
                notifsAskType.add(notif);
            }
        }

        // Example: 5 notifications, 2 of them CHAT_ASK, give a 2-item list here and the existing
        // adapter is refreshed with those 2.
        if(adapterNotifs != null) {
            manageCountNotifs(notifsAskType);
            adapterNotifs.refresh(notifsAskType);
        } else {
            initNotifs(notifs);
        }
    }

    /**
     * Counts notifications whose status name is STATUS_NEW and whose type is one of the two shown
     * codes. Example: a CHAT_ASK with STATUS_NEW and a SPHERE_ANNOUNCEMENT already read give a
     * count of 1, so the marker is shown.
     */
    private void manageCountNotifs(ArrayList<Notification> notifs) {
        final ArrayList<Notification> notifsAskChecker = new ArrayList<Notification>();

        for(Notification notif : notifs) {
            if(notif.getStatus().getName().equals("STATUS_NEW")) {
                if(notif.getNotificationType().getCode().equals("CHAT_ASK") || notif.getNotificationType().getCode().equals("SPHERE_ANNOUNCEMENT")) {
                    notifsAskChecker.add(notif);
                }
            }
        }

        // Only ever shows the marker; an all-read list does not hide one already shown.
        if(notifsAskChecker.size() > 0) {
            activityMainAccessor.showNewNotifElement();
        }
    }

    /**
     * Forwards the uri only while a listener is set; otherwise the call does nothing.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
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

    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

    /**
     * Refresh fetch: unlike GetNotifsTask, its callbacks also stop the swipe spinner and route the
     * result to refreshLvContent instead of initNotifs.
     */
    public class GetRefreshNotifsTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            ApiServicesInterface apiService = ApiServiceProvider.getInstance(ctx).getApiService();
            Boolean b;
            // The Boolean only records whether issuing the request threw; the list itself arrives
            // through the callback.
            try {
                RestCallback<ArrayList<Notification>> callbackNotification = new RestCallback<ArrayList<Notification>>() {
                    @Override
                    public void failure(RestError restError) {
                        if(swipeRefreshLayout.isRefreshing()) {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                        String error = restError.getMessage();
                        // Only the failure path clears the task reference; the error message from
                        // the server is toasted.
                        mGetRefreshNotifsTask = null;
                        Helper.messageToaster(ctx, error);
                    }

                    @Override
                    public void success(ArrayList<Notification> notifs, Response response) {
                        swipeRefreshLayout.setRefreshing(false);
                        refreshLvContent(notifs);
                    }
                };
                apiService.getNotifications(ApiServiceProvider.getAccessTokenUser(ctx), callbackNotification);
                b = true;
            }catch (RetrofitError e)
            {
                b = false;
            }
            catch (Exception e)
            {
                b = false;
            }
            return b;
        }

        @Override
        protected void onCancelled() {
            mGetRefreshNotifsTask = null;
        }
    }

    /**
     * First-load fetch; on success the list and adapter are built, and on failure only a toast
     * appears, leaving adapterNotifs null so a later refresh falls back to initNotifs.
     */
    public class GetNotifsTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            ApiServicesInterface apiService = ApiServiceProvider.getInstance(ctx).getApiService();
            Boolean b;
            try {
                RestCallback<ArrayList<Notification>> callbackNotification = new RestCallback<ArrayList<Notification>>() {
                    @Override
                    public void failure(RestError restError) {
                        String error = restError.getMessage();
                        mGetNotifsTask = null;
                        Helper.messageToaster(ctx, error);
                    }

                    @Override
                    public void success(ArrayList<Notification> notifs, Response response) {
                        // The empty-state button listeners are attached only on this success path
                        // or in refreshLvContent's fallback.
                        initNotifs(notifs);
                    }
                };
                apiService.getNotifications(ApiServiceProvider.getAccessTokenUser(ctx), callbackNotification);
                b = true;
            }catch (RetrofitError e)
            {
                b = false;
            }
            catch (Exception e)
            {
                b = false;
            }
            return b;
        }

        @Override
        protected void onCancelled() {
            mGetNotifsTask = null;
        }
    }
}
