/*
 * Renders a conversation as chat bubbles, using the right-hand layout for the current user's
 * messages and the left-hand one for the contact's. Each row shows the text and a formatted date.
 * Contact rows also load the single contact picture given at construction, cropped to a circle by
 * CircleTransform.
 */
package com.jaldarix.sphere.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaldarix.models.v2.ChatMessage;
import com.jaldarix.sphere.R;
import com.jaldarix.tools.CircleTransform;
import com.jaldarix.tools.Helper;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ChatMessageAdapter extends BaseAdapter {

    private Activity activity;
    private List<ChatMessage> messages;
    /**
     * One picture URL is used for every message not marked as mine.
     */
    private String urlPictureContact;

    public ChatMessageAdapter(Activity activity, List<ChatMessage> msg, String urlPictureContact) {
        this.activity = activity;
        messages = msg;
        this.urlPictureContact = urlPictureContact;
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public ChatMessage getItem(int location) {
        return messages.get(location);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is never used: each call inflates a new view, so the layout always matches
        // the message's side, at the cost of one inflation per row.
        final ChatMessage chatMessage = messages.get(position);
        final View view;
        // Inflate convert view
        if (chatMessage.getIsMine()) {
            view = LayoutInflater.from(activity).inflate(R.layout.item_chat_right, parent, false);
        } else {
            view = LayoutInflater.from(activity).inflate(R.layout.item_chat_left, parent, false);
        }
        if (chatMessage != null) {
            // Message
            TextView tvMsg = (TextView) view.findViewById(R.id.txt_msg);
            TextView tvDate= (TextView) view.findViewById(R.id.tvDate);
            tvMsg.setText(chatMessage.getMessage());
            // Contact picture
            if(!chatMessage.getIsMine()) {
                ImageView ivContact = (ImageView) view.findViewById(R.id.ivContact);
                Picasso.with(activity).load(urlPictureContact).transform(new CircleTransform()).into(ivContact);
            }
            // A null date leaves the date field empty instead of calling the formatter.
            if (chatMessage.getDate() != null)
                tvDate.setText(Helper.chatMessageDateFormatter(chatMessage.getDate()));
            else
                tvDate.setText(null);
        }
        return view;
    }

}
