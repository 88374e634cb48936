/*
 * Shows a list of notifications as rows and lets the user accept or reject chat requests from
 * them. The constructor marks new notifications as seen on the server in a background task.
 * getView fills each row by notification type: CHAT_ASK rows get accept and reject buttons,
 * SPHERE_ANNOUNCEMENT rows open the sphere's pushes list, and other types show only their message.
 * A tap records the notification ID in an accept or reject list, and those lists decide what the
 * row shows. The chat tasks post to the API and, on failure, take the ID out again and redraw the
 * list.
 */
package com.jaldarix.sphere.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaldarix.API.ApiServiceProvider;
import com.jaldarix.API.ApiServicesInterface;
import com.jaldarix.API.RestCallback;
import com.jaldarix.API.RestError;
import com.jaldarix.models.v2.Notification;
import com.jaldarix.sphere.ListPushsActivity;
import com.jaldarix.sphere.R;
import com.jaldarix.sphere.UserProfileActivity;
import com.jaldarix.sphere.fragments.NotifsFragment;
import com.jaldarix.tools.CircleTransform;
import com.jaldarix.tools.Helper;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class ListNotificationsAdapter extends BaseAdapter {

    /**
     * Used to inflate rows, read colours, load images with Picasso, start activities and reach the
     * API service from the background tasks.
     */
    private Context context;
    /**
     * Holds the caller's list itself, not a copy, so removeAll also empties the list the caller
     * passed in.
     */
    private ArrayList<Notification> items = new ArrayList<>();

    /**
     * After an accept succeeds, this fragment is told to reload its chat fragment.
     */
    private NotifsFragment notifsFragment;

    /**
     * Holds the latest status-update task; onCancelled sets it to null.
     */
    private PostNotifsUpdateTask mPostNotifsUpdateTask;

    /**
     * Holds the latest accept task; cancelling it or a failed request sets it to null.
     */
    private PostChatAccept mPostChatAccept;

    /**
     * Holds the latest reject task; cancelling it or a failed request sets it to null.
     */
    private PostChatReject mPostChatReject;

    /**
     * These lists hold notification IDs, not row positions, so a row keeps its result text after
     * refresh swaps in a new list with the same IDs.
     */
    private List<Integer> notifsActionsAccept = new ArrayList<>();
    private List<Integer> notifsActionsReject = new ArrayList<>();

    /**
     * Status update runs only here and not in refresh, so a list given to refresh is not marked as
     * seen.
     */
    public ListNotificationsAdapter(NotifsFragment notifsFragment, Context context, ArrayList<Notification> items) {
        this.context = context;
        this.items = items;
        this.notifsFragment = notifsFragment;
        updateNotificationsStatus(items);
    }

    /**
     * Swaps the list reference but keeps the accept and reject ID lists.
     */
    public void refresh(ArrayList<Notification> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void removeAll() {
        items.clear();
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

    @Override
    public long getItemId(int position) {
        // The ID is the row position, not the notification ID.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Final so the click listeners created below can reach this row's views.
        final NotifsHolder holder;

        if (convertView == null) {
            holder = new NotifsHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.list_notif_item, parent, false);
            convertView.setTag(holder);
        }
        else {
            // Recycled rows carry the holder tagged when they were inflated.
            holder = (NotifsHolder) convertView.getTag();
        }

        // When the item is null the row is returned as it was inflated or last bound.
        final Notification item = items.get(position);
        if (item != null) {
            // The views are looked up again on every bind, not only when the row is inflated.
            holder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
            holder.tvSubTitle = (TextView) convertView.findViewById(R.id.tvSubTitle);
            holder.tvMessage = (TextView) convertView.findViewById(R.id.tvMessage);
            holder.tvDate = (TextView) convertView.findViewById(R.id.tvDate);
            holder.tvResultActionAccept = (TextView) convertView.findViewById(R.id.tvResultActionAccept);
            holder.tvResultActionReject = (TextView) convertView.findViewById(R.id.tvResultActionReject);
            holder.ivProfilPicture = (ImageView) convertView.findViewById(R.id.ivProfilPicture);
            holder.llActions = (LinearLayout) convertView.findViewById(R.id.llActions);
            holder.llNotifBackground = (LinearLayout) convertView.findViewById(R.id.llNotifBackground);
            holder.bAccept = (Button) convertView.findViewById(R.id.bAccept);
            holder.bReject = (Button) convertView.findViewById(R.id.bReject);

            holder.tvTitle.setText(item.getTitle());
            holder.tvSubTitle.setText(item.getSubTitle());
            holder.tvDate.setText(Helper.extractDayMonthFromTS(item.getDate()));
            // Status and its name must be non-null here. The server update does not change local
            // statuses, so new rows stay highlighted until a list with other statuses is supplied.
            if (item.getStatus().getName().equals("STATUS_NEW")) {
                holder.llNotifBackground.setBackgroundColor(context.getResources().getColor(R.color.fc_color_exception));
            } else {
                holder.llNotifBackground.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
            }

            // Each type sets every visibility and listener a row uses, because a recycled row may
            // come from another type.
            switch (item.getNotificationType().getCode()) {
                // getCode() must not return null, because a switch on a null String throws
                // NullPointerException.
                case "CHAT_ASK" :
                    // A null or empty picture falls back to the bundled placeholder, in both cases
                    // cropped to a circle.
                    if (item.getPicture() != null && !item.getPicture().equals("")) {
                        Picasso.with(context).load(Helper.formatSphereLinkForDebug(item.getPicture())).transform(new CircleTransform()).into(holder.ivProfilPicture);
                    } else {
                        Picasso.with(context).load(R.drawable.no_photo).transform(new CircleTransform()).into(holder.ivProfilPicture);
                    }
                    holder.tvMessage.setVisibility(View.GONE);
                    // The accept list is checked first, so an ID in both lists shows as accepted.
                    if (notifsActionsAccept.contains(item.getId())) {
                        holder.llActions.setVisibility(View.GONE);
                        holder.tvResultActionReject.setVisibility(View.GONE);
                        holder.tvResultActionAccept.setVisibility(View.VISIBLE);
                    } else if (notifsActionsReject.contains(item.getId())) {
                        holder.llActions.setVisibility(View.GONE);
                        holder.tvResultActionAccept.setVisibility(View.GONE);
                        holder.tvResultActionReject.setVisibility(View.VISIBLE);
                    } else {
                        holder.tvResultActionAccept.setVisibility(View.GONE);
                        holder.tvResultActionReject.setVisibility(View.GONE);
                        holder.llActions.setVisibility(View.VISIBLE);
                        // Listeners are set only while the buttons are visible; in the result
                        // states llActions is hidden, so older listeners on a recycled row cannot
                        // be tapped.
                        holder.bAccept.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The row switches to the result view at once, before the request
                                // runs. A failed request switches it back.
                                holder.llActions.setVisibility(View.GONE);
                                holder.tvResultActionReject.setVisibility(View.GONE);
                                holder.tvResultActionAccept.setVisibility(View.VISIBLE);
                                // The user URL comes from a chain of getters on the extra data,
                                // each of which must be non-null.
                                acceptChat(item.getExtraData().getUser().getUserInfos().getUserUrl(), item.getId());
                            }
                        });
                        holder.bReject.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                holder.llActions.setVisibility(View.GONE);
                                holder.tvResultActionAccept.setVisibility(View.GONE);
                                holder.tvResultActionReject.setVisibility(View.VISIBLE);
                                rejectChat(item.getExtraData().getUser().getUserInfos().getUserUrl(), item.getId());
                            }
                        });
                    }
                    // The avatar opens the user's profile, passing the URL under the "user_url"
                    // extra.
                    holder.ivProfilPicture.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent(context, UserProfileActivity.class);
                            i.putExtra("user_url", item.getExtraData().getUser().getUserInfos().getUserUrl());
                            context.startActivity(i);
                        }
                    });
                    // Clears a listener left by an announcement row that this view was recycled
                    // from.
                    holder.llNotifBackground.setOnClickListener(null);
                    break;
                case "SPHERE_ANNOUNCEMENT" :
                    // The picture is loaded without the null check or the circle crop used for
                    // chat requests.
                    Picasso.with(context).load(Helper.formatSphereLinkForDebug(item.getPicture())).into(holder.ivProfilPicture);
                    holder.tvResultActionAccept.setVisibility(View.GONE);
                    holder.tvResultActionReject.setVisibility(View.GONE);
                    holder.llActions.setVisibility(View.GONE);
                    holder.tvMessage.setVisibility(View.VISIBLE);
                    holder.tvMessage.setText(item.getMessage());
                    holder.ivProfilPicture.setOnClickListener(null);
                    holder.llNotifBackground.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Nothing happens when the announcement has no sphere.
                            if (item.getExtraData().getSphere() != null) {
                                Integer sphereId = item.getExtraData().getSphere().getId();
                                Intent intentPushs = new Intent(context, ListPushsActivity.class);
                                intentPushs.putExtra("sphere_id", sphereId);
                                context.startActivity(intentPushs);
                            }
                        }
                    });
                    break;
                default:
                    // Other types show their message, with no actions and no clicks.
                    holder.tvResultActionAccept.setVisibility(View.GONE);
                    holder.tvResultActionReject.setVisibility(View.GONE);
                    holder.llActions.setVisibility(View.GONE);
                    holder.tvMessage.setVisibility(View.VISIBLE);
                    holder.tvMessage.setText(item.getMessage());
                    holder.ivProfilPicture.setOnClickListener(null);
                    holder.llNotifBackground.setOnClickListener(null);
                    break;
            }

        }
        return convertView;
    }

    /**
     * Lives in the row's tag, and getView refills its fields on every bind.
     */
    private static class NotifsHolder {
        TextView tvTitle;
        TextView tvSubTitle;
        TextView tvMessage;
        TextView tvResultActionAccept;
        TextView tvResultActionReject;
        TextView tvDate;
        ImageView ivProfilPicture;
        LinearLayout llActions;
        LinearLayout llNotifBackground;
        Button bAccept;
        Button bReject;
    }

    /**
     * The ID is recorded before the request starts, and dropped again if the request fails. Each
     * tap starts a new task and overwrites the field.
     */
    private void acceptChat(String userChatUrl, Integer notifID) {
        notifsActionsAccept.add(notifID);
        mPostChatAccept = new PostChatAccept(userChatUrl, notifID);
        mPostChatAccept.execute((Void) null);
    }

    /**
     * Mirrors acceptChat, using the reject list and task.
     */
    private void rejectChat(String userChatUrl, Integer notifID) {
        notifsActionsReject.add(notifID);
        mPostChatReject = new PostChatReject(userChatUrl, notifID);
        mPostChatReject.execute((Void) null);
    }

    // Marks every new notification as seen on the server.
    private void updateNotificationsStatus(ArrayList<Notification> notifs) {
        if (notifs != null) {
            // Only STATUS_NEW notifications are collected, each with the target status STATUS_SAW.
            List<jsonItem> jsonItems = new ArrayList<>();
            for (Notification notif : notifs) {
                if (notif.getStatus().getName().equals("STATUS_NEW")) {
                    try {
                        jsonItem item = new jsonItem();
                        item.setId(notif.getId());
                        item.setStatus("STATUS_SAW");
                        jsonItems.add(item);
                    } catch (NullPointerException e) {

                    }
                }
            }
            // No request is sent when nothing is new.
            if (jsonItems.size() > 0) {
                JsonObject oJson = formatJsonNotifsStatus(jsonItems);
                mPostNotifsUpdateTask = new PostNotifsUpdateTask(oJson);
                mPostNotifsUpdateTask.execute((Void) null);
            }
        }
    }

    /**
     * Example: new notifications with IDs 4 and 9 give
     * {"ids":[{"id":4,"status":"STATUS_SAW"},{"id":9,"status":"STATUS_SAW"}]}.
     */
    private JsonObject formatJsonNotifsStatus(List<jsonItem> list) {
        JsonObject json = new JsonObject();
        JsonArray jsonA = new JsonArray();
        for (jsonItem item : list) {
            JsonObject jsonTmp = new JsonObject();
            jsonTmp.addProperty("id", item.getId());
            jsonTmp.addProperty("status", item.getStatus());
            jsonA.add(jsonTmp);
        }
        json.add("ids", jsonA);
        return json;
    }

    /**
     * Holds one ID and status pair for formatJsonNotifsStatus.
     */
    private class jsonItem {

        private Integer id;
        private String status;

        private Integer getId() {
            return id;
        }

        private void setId(Integer id) {
            this.id = id;
        }

        private String getStatus() {
            return status;
        }

        private void setStatus(String status) {
            this.status = status;
        }

    }

    /**
     * Sends the status JSON with the user's access token. Retrofit errors and other exceptions are
     * logged and give false; a call that returns gives true.
     */
    public class PostNotifsUpdateTask extends AsyncTask<Void, Void, Boolean> {

        private final JsonObject mJson;

        PostNotifsUpdateTask(JsonObject json) {
            mJson = json;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // The service and token are fetched inside doInBackground, off the main thread.
            ApiServicesInterface fcService = ApiServiceProvider.getInstance(context).getApiService();
            try {
                fcService.postNotifsUpdate(ApiServiceProvider.getAccessTokenUser(context), mJson);
                return true;
            } catch (RetrofitError re) {
                Log.e("App", "Register failed");
                Log.e("App", "/" + re.getMessage());
                return false;
            } catch (Exception e) {
                Log.e("App", "" + e.getMessage());
                return false;
            }

        }

        @Override
        protected void onCancelled() {
            mPostNotifsUpdateTask = null;
        }

    }

    /**
     * Passes a callback to postChatAccept. The returned true only means the call was made without
     * throwing; the server's answer arrives through the callback.
     */
    public class PostChatAccept extends AsyncTask<Void, Void, Boolean> {

        private final String mUserUrl;
        private final Integer mNotifID;

        PostChatAccept(String userUrl, Integer notifID) {
            mUserUrl = userUrl;
            mNotifID = notifID;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            ApiServicesInterface fcService = ApiServiceProvider.getInstance(context).getApiService();
            try {
                RestCallback<String> callback = new RestCallback<String>() {
                    @Override
                    public void success(String res, Response response) {
                        // On success the chat fragment is reloaded.
                        notifsFragment.forceReloadChatFragment();
                    }

                    @Override
                    public void failure(RestError restError) {
                        // A failure shows the error and puts the buttons back on the row.
                        Helper.messageToaster(context, restError.getMessage());
                        // mNotifID is an Integer, so this calls remove(Object) and removes the ID
                        // by value; ID 12 is removed, not the element at index 12.
                        notifsActionsAccept.remove(mNotifID);
                        // Redrawing makes getView find the ID gone and show the buttons again.
                        notifyDataSetChanged();
                        mPostChatAccept = null;
                    }
                };

                fcService.postChatAccept(ApiServiceProvider.getAccessTokenUser(context), mUserUrl, callback);
                return true;
            } catch (RetrofitError re) {
                Log.e("App", "Register failed");
                Log.e("App", "/" + re.getMessage());
                return false;
            } catch (Exception e) {
                Log.e("App", "" + e.getMessage());
                return false;
            }

        }

        @Override
        protected void onCancelled() {
            mPostChatAccept = null;
        }

    }

    /**
     * Same flow as PostChatAccept, but success does nothing further.
     */
    public class PostChatReject extends AsyncTask<Void, Void, Boolean> {

        private final String mUserUrl;
        private final Integer mNotifID;

        PostChatReject(String userUrl, Integer notifID) {
            mUserUrl = userUrl;
            mNotifID = notifID;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            ApiServicesInterface fcService = ApiServiceProvider.getInstance(context).getApiService();
            try {
                RestCallback<String> callback = new RestCallback<String>() {
                    @Override
                    public void success(String res, Response response) {

                    }

                    @Override
                    public void failure(RestError restError) {
                        // A failure shows the error and puts the buttons back on the row.
                        Helper.messageToaster(context, restError.getMessage());
                        // As in the accept task, this removes the ID by value because mNotifID is
                        // an Integer.
                        notifsActionsReject.remove(mNotifID);
                        notifyDataSetChanged();
                        mPostChatReject = null;
                    }
                };

                fcService.postChatReject(ApiServiceProvider.getAccessTokenUser(context), mUserUrl, callback);
                return true;
            } catch (RetrofitError re) {
                Log.e("App", "Register failed");
                Log.e("App", "/" + re.getMessage());
                return false;
            } catch (Exception e) {
                Log.e("App", "" + e.getMessage());
                return false;
            }

        }

        @Override
        protected void onCancelled() {
            mPostChatReject = null;
        }

    }
}
