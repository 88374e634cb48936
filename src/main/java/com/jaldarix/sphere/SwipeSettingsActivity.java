/*
 * Lets the user pick which labels of a sphere filter its members, then returns a sphere to the
 * calling activity. onCreate parses the sphere from the "sphere" JSON extra, fills the selection
 * with every label id, and shows one switch row per label for up to five labels. Switch changes
 * add or remove ids in that selection. Leaving by the back key or the back icon posts the
 * selection to the API on a background task, and the sphere from a successful reply is serialized
 * into the result with a tag based on the selection size. An empty selection skips the request and
 * returns the local sphere with no members.
 */
package com.jaldarix.sphere;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.jaldarix.API.ApiServiceProvider;
import com.jaldarix.API.ApiServicesInterface;
import com.jaldarix.API.RestCallback;
import com.jaldarix.API.RestError;
import com.jaldarix.models.v2.Sphere;
import com.jaldarix.models.v2.SphereLabel;
import com.jaldarix.models.v2.UserProfile;
import com.jaldarix.tools.Helper;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class SwipeSettingsActivity extends AppCompatActivity {
    /**
     * The activity itself, used as the Context for resources, dialogs, toasts and the API
     * provider.
     */
    private Context ctx = this;
    private ImageView ivBack;
    private RadioGroup rgLabels;
    private LinearLayout llSwitch0, llSwitch1, llSwitch2, llSwitch3, llSwitch4;
    private TextView tvSwitch0, tvSwitch1, tvSwitch2, tvSwitch3, tvSwitch4;
    private Switch sw0, sw1, sw2, sw3, sw4;
    /**
     * Parsed from the launching intent; stays null if the extra is missing or unreadable.
     */
    private Sphere sphere = null;
    /**
     * Labels in display order: switch row i shows label i, so switch positions index straight into
     * this list. Keeps its initial empty list when parsing throws before the assignment.
     */
    private List<SphereLabel> sphereLabels = new ArrayList<SphereLabel>();
    /**
     * Ids of the currently selected labels, sent as the filter. Starts with every label id, so an
     * untouched screen asks for all labels.
     */
    private ArrayList<Integer> labelsId = new ArrayList<>();
    private Boolean bFiltered = false;

    /**
     * Sent back as the "filter_tag" extra; sendResult chooses which one.
     */
    private static final String SETTINGS_FILTER_TYPE_ALL = "filter_all";
    private static final String SETTINGS_FILTER_TYPE_CUSTOM = "filter_custom";

    // TASK
    private PostSwipeMembersFilterTask mPostSwipeMembersFilterTask;

    // LoadingBar
    private ProgressDialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_swipe_settings);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ctx.getResources().getColor(R.color.fc_color_topbar));
        }

        // Get extras
        Bundle b = getIntent().getExtras();
        // A missing extras bundle or a null parsed sphere throws NullPointerException here.
        // finish() only schedules the close, so the setup below still runs, with the label list
        // left empty.
        try {
            Gson gson = new Gson();
            sphere = gson.fromJson(b.getString("sphere"), new TypeToken<Sphere>() {}.getType());
            sphereLabels = sphere.getSphereLabels();
        } catch (NullPointerException e) {
            Helper.messageToaster(ctx, ctx.getResources().getString(R.string.generic_error));
            finish();
        }

        // Manage
        ivBack = (ImageView) findViewById(R.id.ivBack);
        rgLabels = (RadioGroup) findViewById(R.id.rgLabels);
        llSwitch0 = (LinearLayout) findViewById(R.id.llSwitch0);
        tvSwitch0 = (TextView) findViewById(R.id.tvSwitch0);
        sw0 = (Switch) findViewById(R.id.sw0);
        llSwitch1 = (LinearLayout) findViewById(R.id.llSwitch1);
        tvSwitch1 = (TextView) findViewById(R.id.tvSwitch1);
        sw1 = (Switch) findViewById(R.id.sw1);
        llSwitch2 = (LinearLayout) findViewById(R.id.llSwitch2);
        tvSwitch2 = (TextView) findViewById(R.id.tvSwitch2);
        sw2 = (Switch) findViewById(R.id.sw2);
        llSwitch3 = (LinearLayout) findViewById(R.id.llSwitch3);
        tvSwitch3 = (TextView) findViewById(R.id.tvSwitch3);
        sw3 = (Switch) findViewById(R.id.sw3);
        llSwitch4 = (LinearLayout) findViewById(R.id.llSwitch4);
        tvSwitch4 = (TextView) findViewById(R.id.tvSwitch4);
        sw4 = (Switch) findViewById(R.id.sw4);
        // One dialog shared by the request path and both result paths, so every isShowing check
        // refers to the same instance.
        progress = new ProgressDialog(ctx, R.style.ProgressBarKY);

        // Listeners
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { manageReturn(); }
        });
        // Each switch passes its fixed row index, which is also the index of its label in
        // sphereLabels.
        sw0.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                bFiltered = true;
                if (b) {
                    addFilter(0);
                } else {
                    removeFilter(0);
                }
            }
        });
        sw1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                bFiltered = true;
                if (b) {
                    addFilter(1);
                } else {
                    removeFilter(1);
                }
            }
        });
        sw2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                bFiltered = true;
                if (b) {
                    addFilter(2);
                } else {
                    removeFilter(2);
                }
            }
        });
        sw3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                bFiltered = true;
                if (b) {
                    addFilter(3);
                } else {
                    removeFilter(3);
                }
            }
        });
        sw4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                bFiltered = true;
                if (b) {
                    addFilter(4);
                } else {
                    removeFilter(4);
                }
            }
        });

        // Manage display
        hydrateLabelsIds();
        manageDisplaySwitches();
    }

    @Override
    public void onBackPressed() {
        // The back key does not close the screen directly; it finishes only once a result is set,
        // and stays open after a failed request.
        manageReturn();
    }

    private void hydrateLabelsIds() {
        for (SphereLabel sphereLabel : sphereLabels) {
            labelsId.add(sphereLabel.getId());
        }
    }

    /**
     * Rows are matched to labels by index. Example: with 3 labels, rows 0 to 2 get label text and
     * rows 3 and 4 are hidden; with more than 5 labels only the first five get rows. With no
     * labels nothing is changed, so all five rows keep their layout state.
     */
    private void manageDisplaySwitches() {
        ArrayList<LinearLayout> llSwitchArray = new ArrayList<>();
        llSwitchArray.add(llSwitch0);
        llSwitchArray.add(llSwitch1);
        llSwitchArray.add(llSwitch2);
        llSwitchArray.add(llSwitch3);
        llSwitchArray.add(llSwitch4);
        ArrayList<TextView> tvSwitchArray = new ArrayList<>();
        tvSwitchArray.add(tvSwitch0);
        tvSwitchArray.add(tvSwitch1);
        tvSwitchArray.add(tvSwitch2);
        tvSwitchArray.add(tvSwitch3);
        tvSwitchArray.add(tvSwitch4);
        ArrayList<Switch> swArray = new ArrayList<>();
        swArray.add(sw0);
        swArray.add(sw1);
        swArray.add(sw2);
        swArray.add(sw3);
        swArray.add(sw4);

        Integer labelsCount = sphereLabels.size();
        int i;

        if (labelsCount != 0) {
            for (i = 0; i <= 4; i++) {
                LinearLayout llTmp = llSwitchArray.get(i);
                // The row's first child is taken as its label text view.
                TextView tvSwitchTmp = (TextView) llTmp.getChildAt(0);
                if (i > (labelsCount - 1)) {
                    llTmp.setVisibility(View.GONE);
                } else {
                    tvSwitchTmp.setText(sphereLabels.get(i).getLabel());
                }
            }
        }
    }

    private void removeFilter(Integer position) {
        Integer id = sphereLabels.get(position).getId();
        // indexOf returns an int, so this calls remove by position and deletes only the first
        // matching id.
        labelsId.remove(labelsId.indexOf(id));
        System.out.println("LLLLLLLL");
    }

    private void addFilter(Integer position) {
        // Appends one entry per call, with no check for an id already in the list.
        labelsId.add(sphereLabels.get(position).getId());
        System.out.println("LLLLLLLL");
    }

    private void manageReturn() {
        getMembersFilteredAPI();
    }

    private void sendResult(Sphere sphere) {
        // Manage tag
        String filterTag = SETTINGS_FILTER_TYPE_CUSTOM;
        // Only counts are compared, against the labels of the sphere being returned. Example: 4
        // labels with 4 selected ids gives "filter_all", 3 selected gives "filter_custom"; a
        // sphere with no labels and an empty selection gives "filter_all".
        if (labelsId.size() == sphere.getSphereLabels().size()) {
            filterTag = SETTINGS_FILTER_TYPE_ALL;
        }

        // Send extras
        Gson gson = new Gson();
        // The sphere goes back as JSON under the same "sphere" key this activity reads on start.
        String serialized = gson.toJson(sphere);
        Intent returnIntent = new Intent();
        returnIntent.putExtra("sphere", serialized);
        returnIntent.putExtra("filter_tag", filterTag);

        // Return result
        setResult(RESULT_OK, returnIntent);
        // finish() does not end this method, so the dialog is still dismissed after the result is
        // set.
        finish();

        if (progress.isShowing()) {
            Helper.stopLoadingDialog(ctx, progress);
        }
    }

    /*
     * API
     * */
    private void getMembersFilteredAPI() {
        // Progress
        if (!progress.isShowing()) {
            // Guarded so an already showing dialog is not started again.
            Helper.startLoadingDialog(ctx, progress);
        }

        if (labelsId.size() == 0) {
            // The activity's own sphere loses its members. An empty selection skips the network
            // and returns no members.
            sphere.setMembers(new ArrayList<UserProfile>());
            sendResult(sphere);
        } else {
            JsonObject json = formatJson(labelsId);
            // The reference is kept so the failure callback and cancellation can clear it.
            mPostSwipeMembersFilterTask = new PostSwipeMembersFilterTask(sphere.getId(), json);
            mPostSwipeMembersFilterTask.execute((Void) null);
        }
    }

    /*
     * Creates JSON to post
     * */
    private JsonObject formatJson(ArrayList<Integer> labelIds) {
        // Builds the request body. Example: selected ids 7 and 9 give
        // {"sphere_label_ids":[{"id":7},{"id":9}]}; an empty list would give an empty array, but
        // callers only pass a non-empty one.
        JsonObject json = new JsonObject();
        JsonArray jsonA = new JsonArray();
        JsonObject jsonTmp;
        for (Integer id : labelIds) {
            jsonTmp = new JsonObject();
            jsonTmp.addProperty("id", id);
            jsonA.add(jsonTmp);
        }
        json.add("sphere_label_ids", jsonA);
        return json;
    }

    /**
     * Inner class, so its callback can use the activity's dialog, context and sendResult; the
     * sphere id and request body are fixed when it is created.
     */
    public class PostSwipeMembersFilterTask extends AsyncTask<Void, Void, Boolean> {

        private final Integer mSphereId;
        private final JsonObject mJson;

        PostSwipeMembersFilterTask(Integer sphereId, JsonObject json) {
            mSphereId = sphereId;
            mJson = json;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean b;

            // Post the selected label ids and get the sphere with its filtered members
            ApiServicesInterface fcService = ApiServiceProvider.getInstance(ctx).getApiService();
            try {
                // On failure the dialog is closed, the error shown and the task reference cleared,
                // and the activity stays open. Leaving again sends a new request.
                RestCallback<Sphere> callback = new RestCallback<Sphere>() {
                    @Override
                    public void failure(RestError re) {
                        // Progress bar
                        if (progress.isShowing()) {
                            Helper.stopLoadingDialog(ctx, progress);
                        }

                        Helper.messageToaster(ctx, re.getMessage());
                        mPostSwipeMembersFilterTask = null;
                    }

                    @Override
                    public void success(Sphere filteredSphere, Response response) {
                        // The server's sphere, not the local one, is returned, so the tag in
                        // sendResult is judged by that sphere's label count.
                        sendResult(filteredSphere);
                    }
                };
                fcService.postSphereWithMembersFiltered(ApiServiceProvider.getAccessTokenUser(ctx), mSphereId, mJson, callback);
                // True only means the call was made without throwing; whether the request
                // succeeded is known only through the callback.
                b = true;
            } catch (RetrofitError re) {
                // Exceptions thrown while making the call are only logged; the dialog stays
                // showing and no result is sent.
                Log.e("App", "Register failed");
                Log.e("App", "/" + re.getMessage());
                b = false;
            } catch (Exception e) {
                Log.e("App", "" + e.getMessage());
                b = false;
            }
            return b;
        }

        @Override
        protected void onCancelled() {
            // Clears the reference the same way the failure callback does.
            mPostSwipeMembersFilterTask = null;
        }
    }
}
