package com.jaldarix.sphere.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaldarix.models.v2.ChatMessage;
import com.jaldarix.models.v2.User;
import com.jaldarix.sphere.ChatActivity;
import com.jaldarix.sphere.R;
import com.jaldarix.sphere.UserProfileActivity;
import com.jaldarix.tools.CircleTransform;
import com.jaldarix.tools.Helper;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Contact list for chats, filterable by full name. items is the displayed list, and originalItems
 * is the list the filter searches.
 */
public class ListChatAdapter extends BaseAdapter implements Filterable {

    Context context;
    ArrayList<User> items = new ArrayList<>();
    ArrayList<User> originalItems = new ArrayList<>();

    public ListChatAdapter(Context context, ArrayList<User> items){
        this.context = context;
        this.items = items;
        // Both fields start as the same list object. Anything that changes one in place changes
        // the other until a filter result replaces items.
        this.originalItems = items;
    }

    public void refresh(ArrayList<User> items){
        // The new list is both displayed and searched by a later filter.
        this.items = items;
        this.originalItems = items;
        notifyDataSetChanged();
    }

    public void removeAll(){
        // The list is cleared in place. While items and originalItems are the same object, this
        // also empties the list the filter searches.
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public User getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChatHolder holder;
        if (convertView == null){
            holder = new ChatHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.list_chat_item, parent, false);
            convertView.setTag(holder);
        } else {
            holder = (ChatHolder) convertView.getTag();
        }
        final User item = items.get(position);
        if(item != null){
            // We check if there are some messages unread from this contact
            String sJid = Helper.getJidFromUserUrl(item.getUserInfos().getUserUrl());
            // This is unboxed at the background check, so the helper must return a non-null value.
            Boolean bHasNewMessage = Helper.getStateNewForJidMessages(context, sJid);
            holder.tvFullname = (TextView) convertView.findViewById(R.id.tvFullname);
            holder.tvSphereName = (TextView) convertView.findViewById(R.id.tvSphereName);
            holder.tvSociety = (TextView) convertView.findViewById(R.id.tvSociety);
            holder.tvDate = (TextView) convertView.findViewById(R.id.tvDate);
            holder.tvLastMsg = (TextView) convertView.findViewById(R.id.tvLastMsg);
            holder.ivProfilPicture = (ImageView) convertView.findViewById(R.id.ivProfilPicture);
            holder.llActions = (LinearLayout) convertView.findViewById(R.id.llActions);
            holder.layoutChatRow = (LinearLayout) convertView.findViewById(R.id.layoutChatRow);
            // We fill the views (fullname, picture...)
            Picasso.with(context).load(Helper.formatSphereLinkForDebug(item.getUserInfos().getProfilPicture()))
                    .transform(new CircleTransform()).into(holder.ivProfilPicture);
            holder.tvFullname.setText(item.getUserInfos().getFullname());
            holder.tvSphereName.setText(item.getSphereName());
            holder.tvSociety.setText(item.getUserInfos().getJobSociety());
            // We retriever the last chat msg between the current user and this contact
            ChatMessage lastMsg = Helper.getLastChatMessage(context, sJid);
            // With no stored message for this contact, the date and last message are hidden.
            if (lastMsg != null){
                holder.tvDate.setVisibility(View.VISIBLE);
                holder.tvLastMsg.setVisibility(View.VISIBLE);
                holder.tvLastMsg.setText(lastMsg.getMessage());
                holder.tvDate.setText(Helper.extractDayMonthFromTS(lastMsg.getDate()));
            } else {
                holder.tvDate.setVisibility(View.GONE);
                holder.tvLastMsg.setVisibility(View.GONE);
            }
            // We change the background if the user has new message
            if (bHasNewMessage){
                holder.layoutChatRow.setBackgroundColor(context.getResources().getColor(R.color.fc_color_exception));
                holder.tvLastMsg.setTextColor(context.getResources().getColor(R.color.fc_color_text_strong));
            }
            else {
                holder.layoutChatRow.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
                holder.tvLastMsg.setTextColor(context.getResources().getColor(R.color.fc_color_text_light));
            }
            // When the user clicks on the profile picture to have more details on him
            holder.ivProfilPicture.setOnClickListener( new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    Intent intent = new Intent(context, UserProfileActivity.class);
                    intent.putExtra("user_url", item.getUserInfos().getUserUrl());
                    // Marks that the profile was opened from the chat list.
                    intent.putExtra("come_from_list_chat", true);
                    context.startActivity(intent);
                }
            });
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Gson gson = new Gson();
                    // The whole User is sent to ChatActivity as JSON under "user".
                    String userSerialized = gson.toJson(item);
                    Intent intentChat = new Intent(context, ChatActivity.class);
                    intentChat.putExtra("user", userSerialized);
                    context.startActivity(intentChat);
                }
            });
        }
        return convertView;
    }

    /**
     * For the filtering of our ListView
     */
    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults res = new FilterResults();
                ArrayList<User> filteredResult = new ArrayList<User>();
                // originalItems is null only when the constructor received null. It then falls
                // back to the current items.
                if (originalItems == null){
                    originalItems = items;
                }
                if (constraint != null) {
                    if (originalItems != null && originalItems.size() > 0) {
                        for(User user : originalItems){
                            // Matching is a case-insensitive substring test, so "ann" matches
                            // "Joanna". An empty constraint matches everyone because contains("")
                            // is true. Every user needs a non-null full name.
                            if (user.getUserInfos().getFullname().toLowerCase().contains(constraint.toString().toLowerCase()))
                                filteredResult.add(user);
                        }
                    }
                    res.values = filteredResult;
                } else {
                    // No constraint: the full list again.
                    res.values = originalItems;
                }
                return res;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Only the displayed list is replaced. originalItems is kept, so the next filter
                // again searches the full list.
                items = (ArrayList<User>) results.values;
                ListChatAdapter.this.notifyDataSetChanged();
            }
        };
    }

    /**
     * Returns the live displayed list, so callers see later refreshes and filters only if they
     * keep the adapter reference.
     */
    public ArrayList<User> getItems(){
        return items;
    }

    private static class ChatHolder {
        TextView tvFullname;
        TextView tvSphereName;
        TextView tvSociety;
        TextView tvDate;
        TextView tvLastMsg;
        ImageView ivProfilPicture;
        LinearLayout llActions;
        LinearLayout layoutChatRow;
    }

}
