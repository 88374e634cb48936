/*
 * Shows the signed-in user's chat contacts in a filterable list ordered by most recent message.
 * The first view creation checks sign-in and connectivity, then GetChatTask requests the contacts;
 * its success callback stores them in usersAPI and calls initChat, which builds the adapter and
 * wires the search box and the empty-state buttons. Pull-to-refresh and the empty-state reload
 * button go through refreshAction and GetRefreshChatTask, whose success callback hands the new
 * list to refreshLvContent. Both paths order contacts with sortChatByLastMsg, and three show/hide
 * methods switch which of the list and the two empty-state containers is visible.
 */
package com.jaldarix.sphere.fragments;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.jaldarix.API.ApiServiceProvider;
import com.jaldarix.API.ApiServicesInterface;
import com.jaldarix.API.RestCallback;
import com.jaldarix.API.RestError;
import com.jaldarix.models.v2.SortUserChat;
import com.jaldarix.models.v2.User;
import com.jaldarix.sphere.MainActivity;
import com.jaldarix.sphere.R;
import com.jaldarix.sphere.adapters.ListChatAdapter;
import com.jaldarix.tools.Helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Fragment displaying the chat contacts list.
 * Use the {@link ChatFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ChatFragment extends Fragment {

    private View view = null;
    private LinearLayout llEmptyState = null;
    private LinearLayout llEmptyStateSearch = null;
    private ListView lvChat = null;
    /**
     * Holds the latest list from either task's success callback; sortChatByLastMsg reorders this
     * same list in place by contact date.
     */
    private ArrayList<User> usersAPI = null;
    private Button bEmptyReload = null;
    private Button bEmptyBack = null;
    private SwipeRefreshLayout swipeRefreshLayout = null;
    private EditText etSearch = null;
    private ImageView ivResetSearch = null;
    private MainActivity activityMainAccessor = null;
    private Context ctx = null;
    private Activity thisActivity = null;
    private OnFragmentInteractionListener mListener;

    // Task Refresh
    private GetChatTask mGetChatTask = null;
    /**
     * Cleared by the failure callback and by onCancelled.
     */
    private GetRefreshChatTask mGetRefreshChatTask = null;

    // Adapter LVContent
    private ListChatAdapter adapterChat = null;

    public ChatFragment() {
        // Required empty public constructor
    }

    public static ChatFragment newInstance() {
        return new ChatFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ctx = getContext();
        thisActivity = getActivity();
        // The host must be MainActivity or this cast throws ClassCastException; registering on
        // chatFragment gives the activity a handle to this instance.
        activityMainAccessor = (MainActivity) ctx;
        activityMainAccessor.chatFragment = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Only the first call inflates and starts loading; a later call, such as after the pager
        // rebuilds its pages, returns the cached view with its existing list.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_chat, container, false);
            lvChat = (ListView)view.findViewById(R.id.lvChat);
            llEmptyState = (LinearLayout)view.findViewById(R.id.llEmptyState);
            bEmptyReload = (Button)view.findViewById(R.id.bEmptyReload);
            llEmptyStateSearch = (LinearLayout)view.findViewById(R.id.llEmptyStateSearch);
            bEmptyBack = (Button)view.findViewById(R.id.bEmptyBack);
            swipeRefreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.swipe_refresh_lv);
            ivResetSearch = (ImageView)view.findViewById(R.id.ivResetSearch);
            etSearch = (EditText) view.findViewById(R.id.etSearch);
            etSearch.clearFocus();
            // Nothing is loaded and no listeners are attached unless the user is signed in;
            // offline users get the not-connected screen, with the chat tab id passed along.
            if(Helper.checkIfAuth(ctx)) {
                if (!Helper.isOnline(ctx))
                    Helper.launchNotConnectedScreen(thisActivity, MainActivity.TAB_CHAT_ID);
                else {
                    mGetChatTask = new GetChatTask();
                    // The task only issues the request; the list itself is built later by initChat
                    // from the success callback.
                    mGetChatTask.execute((Void) null);
                    swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
                        public void onRefresh(){
                            // false means no reload toast; the pull gesture's spinner is stopped
                            // in refreshLvContent or in the failure callback.
                            refreshAction(false);
                        }
                    });
                    // Reset search edittext
                    ivResetSearch.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // Once initChat has added the TextWatcher, clearing the text filters
                            // with an empty string and so shows every contact again.
                            etSearch.setText("");
                        }
                    });
                }
            }
        }
        return view;
    }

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

    /**
     * Interface allowing an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Runs from GetChatTask's success callback, the only point where the contacts exist to build
     * the adapter; the empty-state buttons are wired here too.
     */
    private void initChat(ArrayList<User> users){

        bEmptyReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // true also shows the reload-in-progress toast.
                refreshAction(true);
            }
        });
        bEmptyBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)thisActivity).gotoListHome();
            }
        });

        // The adapter receives the new list returned by sortChatByLastMsg, not the API list object
        // itself.
        adapterChat = new ListChatAdapter(ctx, sortChatByLastMsg(users));
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each change re-runs the adapter's filter with the whole current text.
                adapterChat.getFilter().filter(s);
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        lvChat.setAdapter(adapterChat);
        // The ListView shows llEmptyState by itself whenever the adapter has no rows.
        lvChat.setEmptyView(llEmptyState);
    }

    private Integer getCountSearch(ArrayList<User> users, String searchStr){
        Integer res = 0;

        for (User user : users){
            if (user.getUserInfos().getFullname().toLowerCase().contains(searchStr)){
                res++;
            }
        }
        return res;
    }

    public void refreshAction(Boolean isFromEmptyButton){
        // Offline, the not-connected screen opens and no request is made.
        if (!Helper.isOnline(ctx)){
            Helper.launchNotConnectedScreen(thisActivity, MainActivity.TAB_CHAT_ID);
        }
        else {
            // Emptying the box before the request resets the adapter's filter through the
            // TextWatcher, so the refreshed rows are not hidden by old search text.
            etSearch.setText(null);
            mGetRefreshChatTask = new GetRefreshChatTask();
            mGetRefreshChatTask.execute((Void) null);
            if (isFromEmptyButton)
                Helper.messageToaster(ctx, ctx.getResources().getString(R.string.reload_in_progress));
        }
    }

    private void refreshLvContent(ArrayList<User> users){
        // A null adapter means the first load never succeeded, so there is nothing to refresh and
        // the not-connected screen is shown instead.
        if (adapterChat != null) {
            // USED WHEN CALLED FROM PULL TO REFRESH
            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
            // The new list is ordered the same way as in initChat before the adapter swaps it in.
            adapterChat.refresh(sortChatByLastMsg(users));
        }
        else
            Helper.launchNotConnectedScreen(thisActivity, MainActivity.TAB_CHAT_ID);
    }

    // Returns the contacts ordered by last message date
    private ArrayList<User> sortChatByLastMsg(ArrayList<User> users){
        // Two passes: contacts are first sorted newest contact date first, then newest
        // last-message date first; Collections.sort is stable, so contacts with equal last-message
        // dates keep their contact-date order. Example: A (contact 5, message 8), B (contact 9, no
        // message), C (contact 7, no message) become B, C, A after pass one and A, B, C after pass
        // two.
        ArrayList<SortUserChat> usersToSort = new ArrayList<SortUserChat>();
        ArrayList<User> usersSorted = new ArrayList<User>();

        try {
            // Sort elem in the ArrayList by Contact DATE
            Collections.sort(users, new Comparator<User>() {
                public int compare(User p1, User p2) {
                    return p2.getDateContact().compareTo(p1.getDateContact());
                }
            });
            // Initialise a temp list used to sort contacts by msg
            for (User user : users) {
                SortUserChat suc = new SortUserChat();
                suc.setUser(user);
                // The jid, derived from the user's URL, is the key passed to
                // Helper.getLastChatMessage.
                String jid = Helper.getJidFromUserUrl(user.getUserInfos().getUserUrl());
                try {
                    suc.setDateLastMsg(Helper.getLastChatMessage(ctx, jid).getDate());
                }
                // Cant find any last msg date
                catch (NullPointerException e) {
                    // Long.MIN_VALUE sorts below any real date, so contacts with no message found
                    // go to the end.
                    suc.setDateLastMsg(Long.MIN_VALUE);
                }
                usersToSort.add(suc);
            }
            // Sort elem in the ArrayList by LAST MESSAGE DATE
            Collections.sort(usersToSort, new Comparator<SortUserChat>() {
                public int compare(SortUserChat suc1, SortUserChat suc2) {
                    return suc2.getDateLastMsg().compareTo(suc1.getDateLastMsg());
                }
            });
            for (SortUserChat userToSort : usersToSort) {
                usersSorted.add(userToSort.getUser());
            }
        } catch (NullPointerException e) {
        }
        // usersSorted is only filled by the last loop, so a NullPointerException that escapes the
        // inner catch before it, for instance from a null contact date in the first sort, makes
        // the result an empty list.
        return usersSorted;
    }

    // Display empty view
    public void showGlobalEmptyState(){
        // Each of these three methods leaves exactly one container visible: this one the general
        // empty view, hideEmptyState the list, showSearchEmptyState the no-results view;
        // visibility is only set when it differs.
        if (llEmptyStateSearch.getVisibility() != View.GONE)
            llEmptyStateSearch.setVisibility(View.GONE);
        if (swipeRefreshLayout.getVisibility() != View.GONE)
            swipeRefreshLayout.setVisibility(View.GONE);
        if (llEmptyState.getVisibility() != View.VISIBLE)
            llEmptyState.setVisibility(View.VISIBLE);
    }

    // Hide empty view
    public void hideEmptyState(){
        if (llEmptyStateSearch.getVisibility() != View.GONE)
            llEmptyStateSearch.setVisibility(View.GONE);
        if (swipeRefreshLayout.getVisibility() != View.VISIBLE)
            swipeRefreshLayout.setVisibility(View.VISIBLE);
        if (llEmptyState.getVisibility() != View.GONE)
            llEmptyState.setVisibility(View.GONE);
    }

    // Display empty search view
    public void showSearchEmptyState(){
        if (llEmptyStateSearch.getVisibility() != View.VISIBLE)
            llEmptyStateSearch.setVisibility(View.VISIBLE);
        if (swipeRefreshLayout.getVisibility() != View.GONE)
            swipeRefreshLayout.setVisibility(View.GONE);
        if (llEmptyState.getVisibility() != View.GONE)
            llEmptyState.setVisibility(View.GONE);
    }

    // ------------------------------------------ TASKS --------------------------------------------

    public class GetRefreshChatTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            ApiServicesInterface api = ApiServiceProvider.getInstance( ctx ).getApiService();
            Boolean b;
            try{
                RestCallback<ArrayList<User>> callbackRosters = new RestCallback<ArrayList<User>>(){
                    @Override
                    public void failure(RestError restError) {
                        // refresh is done with failure
                        if (swipeRefreshLayout.isRefreshing())
                            swipeRefreshLayout.setRefreshing(false);
                        String error = restError.getMessage();
                        mGetRefreshChatTask = null;
                        Helper.messageToaster( ctx, error );
                    }
                    @Override
                    public void success(ArrayList<User> users, Response response) {
                        // message adapter
                        usersAPI = users;
                        // refreshLvContent also stops the pull-to-refresh spinner before passing
                        // the sorted list to the adapter.
                        refreshLvContent(users);
                    }
                };
                // Sends the stored user access token; GetChatTask makes the same request and only
                // the callbacks differ.
                api.getContacts(ApiServiceProvider.getAccessTokenUser( ctx ), callbackRosters);
                b = true;
            } catch (RetrofitError e){
                b = false;
            } catch (Exception e){
                b = false;
            }
            // true only means the request was issued without throwing; the outcome arrives later
            // through the callback.
            return b;
        }

        @Override
        protected void onCancelled() {
            mGetRefreshChatTask = null;
        }
    }

    /**
     * Initial load: the same contacts request as GetRefreshChatTask, but success builds the
     * adapter through initChat instead of refreshing an existing one, and failure has no spinner
     * to stop.
     */
    public class GetChatTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            ApiServicesInterface api = ApiServiceProvider.getInstance( ctx ).getApiService();
            Boolean b;
            try{
                RestCallback<ArrayList<User>> callbackRosters = new RestCallback<ArrayList<User>>(){
                    @Override
                    public void failure(RestError restError) {
                        String error = restError.getMessage();
                        mGetChatTask = null;
                        Helper.messageToaster( ctx, error );
                    }
                    @Override
                    public void success(ArrayList<User> users, Response response) {
                        // message adapter
                        usersAPI = users;
                        // This is the only caller of initChat, so the adapter and listeners are
                        // set up once per inflated view.
                        initChat(users);
                    }
                };
                api.getContacts(ApiServiceProvider.getAccessTokenUser( ctx ), callbackRosters);
                b = true;
            } catch (RetrofitError e){
                b = false;
            } catch (Exception e){
                b = false;
            }
            return b;
        }

        @Override
        protected void onCancelled() {
            mGetChatTask = null;
        }
    }
}
