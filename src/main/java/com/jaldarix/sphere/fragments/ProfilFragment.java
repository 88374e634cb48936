/*
 * Shows the current user's profile: picture, name, job, job society and résumé, with icons leading
 * to the profile edit and settings screens. On first inflation it installs a scroll listener for
 * the header effect and, when the user is authenticated and online, runs GetUserTask. That task's
 * success callback saves the user with AppDatasManager under the key "user" and then fills the
 * views through initProfile. The inflated view is kept in a field, so later onCreateView calls
 * reuse it without fetching again.
 */
package com.jaldarix.sphere.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jaldarix.API.ApiServiceProvider;
import com.jaldarix.API.ApiServicesInterface;
import com.jaldarix.API.RestCallback;
import com.jaldarix.API.RestError;
import com.jaldarix.models.v2.User;
import com.jaldarix.models.v2.UserInfos;
import com.jaldarix.sphere.ProfileEditActivity;
import com.jaldarix.sphere.MainActivity;
import com.jaldarix.sphere.R;
import com.jaldarix.sphere.SettingsActivity;
import com.jaldarix.tools.AppDatasManager;
import com.jaldarix.tools.Helper;
import com.squareup.picasso.Picasso;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * A simple {@link Fragment} subclass.
 */
public class ProfilFragment extends Fragment {
    private OnFragmentInteractionListener mListener;

    /**
     * Set once on first inflation; the user is fetched only in that branch.
     */
    private View view = null;
    private Context ctx;
    private Activity thisActivity;
    private RelativeLayout rlHeader;
    private ScrollView mScrollView;
    private ImageView ivProfilPicture, ivSettings, ivEdit;
    private TextView tvFullname, tvJob, tvSociety, tvResume;
    private GetUserTask mGetUserTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Captured in onCreate and used later by the scroll listener, Picasso and the intents.
        ctx = this.getContext();
        thisActivity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if(view == null) {
            view = inflater.inflate(R.layout.fragment_profil, container, false);
            mScrollView = (ScrollView) view.findViewById(R.id.scroll_view);
            ivProfilPicture = (ImageView) view.findViewById(R.id.ivProfilePicture);
            ivSettings = (ImageView) view.findViewById(R.id.ivSettings);
            ivEdit = (ImageView) view.findViewById(R.id.ivEdit);
            tvFullname = (TextView) view.findViewById(R.id.tvFullname);
            tvJob = (TextView) view.findViewById(R.id.tvJob);
            tvSociety = (TextView) view.findViewById(R.id.tvSociety);
            tvResume = (TextView) view.findViewById(R.id.tvResume);
            rlHeader = (RelativeLayout) view.findViewById(R.id.rlHeader);

            // Header turns opaque past a scroll threshold; the picture scrolls at half speed.
            mScrollView.getViewTreeObserver().addOnScrollChangedListener(
                    new ViewTreeObserver.OnScrollChangedListener() {
                        @Override
                        public void onScrollChanged() {
                            // Vertical scroll offset of the scroll view in pixels, read on every
                            // scroll change.
                            int top = mScrollView.getScrollY();

                            // Example: at 400 px the header gets the solid top-bar color; at 100
                            // px it goes back to the black-to-transparent gradient.
                            if(top > 330) {
                                rlHeader.setBackgroundColor(ctx.getResources().getColor(R.color.fc_color_topbar));
                            } else {
                                rlHeader.setBackground(ctx.getResources().getDrawable(R.drawable.gradient_top_black_bottom_transparent));
                            }

                            if(top != 0) {
                                // Half the scroll offset, truncated: a scroll of 401 px puts the
                                // picture at y 200.
                                int newTop = (int)(0.5 * top);
                                ivProfilPicture.setY(newTop);
                            } else {
                                // Back at the very top, the picture returns to its place.
                                ivProfilPicture.setY(0);
                            }

                        }
                    });

            // Unauthenticated users get the layout with no data; offline users are sent to the
            // not-connected screen with the profile tab id.
            if (Helper.checkIfAuth(ctx)) {
                if (!Helper.isOnline(ctx)) {
                    Helper.launchNotConnectedScreen(thisActivity, MainActivity.TAB_PROFILE_ID);
                } else {
                    mGetUserTask = new GetUserTask();
                    mGetUserTask.execute((Void) null);
                }
            }
        }
        return view;
    }

    /**
     * Forwards the uri only when a listener is set; nothing in this class assigns one.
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
     * Assumes user.getUserInfos() is not null. The edit and settings icons get their listeners
     * only here, so before a successful load tapping them does nothing.
     */
    private void initProfile(User user) {
        UserInfos userInfos = user.getUserInfos();
        // The picture URL passes through Helper.formatSphereLinkForDebug first; fit plus
        // centerCrop makes Picasso wait for the view's measured size and crop to fill it.
        Picasso.with(ctx).load(Helper.formatSphereLinkForDebug(userInfos.getProfilPicture())).fit().centerCrop().into(ivProfilPicture);
        tvFullname.setText(userInfos.getFullname());
        tvJob.setText(userInfos.getJob());
        tvSociety.setText(userInfos.getJobSociety());
        tvResume.setText(userInfos.getResume());

        ivEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentProfilEdit = new Intent(ctx, ProfileEditActivity.class);
                startActivity(intentProfilEdit);
            }
        });

        ivSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentSettings = new Intent(ctx, SettingsActivity.class);
                startActivity(intentSettings);
            }
        });
    }

    /**
     * The Boolean only reflects whether issuing the request threw; the user arrives in the
     * callback.
     */
    public class GetUserTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            ApiServicesInterface apiService = ApiServiceProvider.getInstance(ctx).getApiService();
            Boolean b;
            try {
                RestCallback<User> callbackUser = new RestCallback<User>() {
                    @Override
                    public void failure(RestError restError) {
                        String error = restError.getMessage();
                        // On failure the server's message is toasted and the profile views stay
                        // empty.
                        mGetUserTask = null;
                        Helper.messageToaster(ctx, error);
                    }

                    @Override
                    public void success(User user, Response response) {
                        //add persistent
                        AppDatasManager.setAppDatas(ctx, user, "user");
                        // The user is saved before the views are filled, so the stored copy is
                        // written even if filling the views throws.
                        initProfile(user);
                    }
                };
                apiService.getCurrentUser(ApiServiceProvider.getAccessTokenUser(ctx), callbackUser);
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
            mGetUserTask = null;
        }
    }
}
