/*
 * Shows a sphere's pushes as rows, each with the sphere's cover cropped to a circle, the push
 * title, its message and its day and month. The adapter keeps the caller's list reference: refresh
 * swaps it, and removeAll clears the caller's list.
 */
package com.jaldarix.sphere.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaldarix.models.v2.SpherePush;
import com.jaldarix.sphere.R;
import com.jaldarix.tools.CircleTransform;
import com.jaldarix.tools.Helper;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class ListPushsAdapter extends BaseAdapter {

    Context context;
    List<SpherePush> pushs = new ArrayList<>();

    /**
     * The same cover URL is used for every row.
     */
    String cover = null;

    List<Integer> notifsActionsAccept = new ArrayList<>();
    List<Integer> notifsActionsReject = new ArrayList<>();

    public ListPushsAdapter(Context context, List<SpherePush> pushs, String cover) {
        this.context = context;
        this.pushs = pushs;
        this.cover = cover;
    }

    public void refresh(ArrayList<SpherePush> pushs) {
        this.pushs = pushs;
        notifyDataSetChanged();
    }

    public void removeAll() {
        pushs.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // If the list is null, the caught exception leaves the count at 0.
        int i = 0;
        try {
            i = pushs.size();
        } catch (NullPointerException e) {}
        return i;
    }

    @Override
    public Object getItem(int position) {
        return pushs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PushsHolder holder;

        if (convertView == null) {
            holder = new PushsHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.list_push_item, parent, false);
            convertView.setTag(holder);
        }
        else {
            holder = (PushsHolder) convertView.getTag();
        }

        final SpherePush push = pushs.get(position);
        // A null push leaves the row as it was inflated or last bound.
        if (push != null) {
            holder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
            holder.tvMessage = (TextView) convertView.findViewById(R.id.tvMessage);
            holder.tvDate = (TextView) convertView.findViewById(R.id.tvDate);
            holder.ivCover = (ImageView) convertView.findViewById(R.id.ivCover);

            // The cover is reloaded through Picasso on each bind, formatted by Helper first.
            Picasso.with(context).load(Helper.formatSphereLinkForDebug(cover)).transform(new CircleTransform()).into(holder.ivCover);
            holder.tvTitle.setText(push.getTitle());
            holder.tvMessage.setText(push.getMessage());
            holder.tvDate.setText(Helper.extractDayMonthFromTS(push.getDate()));
        }

        return convertView;
    }

    private static class PushsHolder {
        TextView tvTitle;
        TextView tvMessage;
        TextView tvDate;
        ImageView ivCover;
    }

}
