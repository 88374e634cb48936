/*
 * Supplies swipe cards for a list of user profiles, inflating card_item and filling in the name,
 * job, company, sphere label and picture for each one. The sphere type given at construction
 * decides how every card looks. For event_club, a card shows only the first name and has no click
 * action. For any other type, a card shows the full profile and a tap opens UserProfileActivity
 * with the user URL, the label and the sphere id. A CardHolder is tagged on each inflated view so
 * recycled views keep it, but the child views are looked up again on every bind.
 */
package com.jaldarix.sphere.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaldarix.models.v2.UserProfile;
import com.jaldarix.sphere.R;
import com.jaldarix.sphere.UserProfileActivity;
import com.jaldarix.tools.Helper;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class CardSwipeAdapter extends BaseAdapter {

    /**
     * This default list is replaced by the constructor argument, which may be null; getCount then
     * treats the adapter as empty.
     */
    List<UserProfile> items = new ArrayList<>();
    Context context;
    String sphereType;
    /**
     * Passed unchanged to the profile screen as the sphere_id extra.
     */
    Integer sphereId;

    public CardSwipeAdapter(Context context, List<UserProfile> items, String sphereType, Integer sphereId){
        this.context = context;
        this.items = items;
        this.sphereType = sphereType;
        this.sphereId = sphereId;
    }

    @Override
    public int getCount() {
        // A null list yields 0 cards instead of throwing.
        return items != null ? items.size() : 0;
    }

    @Override
    public UserProfile getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id only identifies the same profile while the list
        // order stays unchanged.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CardHolder holder;
        if (convertView == null){
            holder = new CardHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.card_item, parent, false);
            convertView.setTag(holder);
        } else {
            // A reused view carries the CardHolder tagged when it was inflated, even for a null
            // item. Its views are looked up again each time the item is non-null.
            holder = (CardHolder) convertView.getTag();
        }
        // A null entry skips all binding, so the view keeps whatever it showed when it was
        // inflated or last bound.
        final UserProfile item = items.get(position);
        if (item != null){
            // We get the views instance
            holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
            holder.tvJob = (TextView) convertView.findViewById(R.id.tvJob);
            holder.tvSociety = (TextView) convertView.findViewById(R.id.tvSociety);
            holder.tvUserLabel = (TextView) convertView.findViewById(R.id.tvUserLabel);
            holder.ivProfilePicture = (ImageView) convertView.findViewById(R.id.ivProfilePicture);
            // We fill the views (fullname, picture...)
            Picasso.with(context).load(Helper.formatSphereLinkForDebug(item.getUser().getUserInfos().getProfilPicture()))
                    .placeholder(R.drawable.cover_sphere_default)
                    .fit().centerCrop().into(holder.ivProfilePicture);
            String userLabel = null;
            // When getSphereLabel() returns null, the NullPointerException is swallowed and
            // userLabel stays null, which hides the label view below.
            try {
                userLabel = item.getSphereLabel().getLabel();
            }catch(NullPointerException e) { }
            if (userLabel == null){
                holder.tvUserLabel.setVisibility(View.GONE);
            } else {
                holder.tvUserLabel.setVisibility(View.VISIBLE);
                holder.tvUserLabel.setText(userLabel);
            }
            // Both branches set every text field and the click listener because a recycled view
            // still holds the previous card's values; for example, an event_club card reusing a
            // full card's view would otherwise keep its job text and its tap action.
            if(sphereType.equals("event_club")){
                holder.tvName.setText(item.getUser().getUserInfos().getFirstname());
                holder.tvJob.setText(null);
                holder.tvSociety.setText(null);
                convertView.setOnClickListener(null);
            } else {
                holder.tvName.setText(item.getUser().getUserInfos().getFullname());
                holder.tvJob.setText(item.getUser().getUserInfos().getJob());
                holder.tvSociety.setText(item.getUser().getUserInfos().getJobSociety());
                // userLabel is assigned twice, so it is not effectively final; this copy is what
                // the anonymous listener can capture.
                final String finalUserLabel = userLabel;
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intentUser = new Intent(context, UserProfileActivity.class);
                        intentUser.putExtra("user_url", item.getUser().getUserInfos().getUserUrl());
                        intentUser.putExtra("user_label", finalUserLabel);
                        intentUser.putExtra("sphere_id", sphereId);
                        context.startActivity(intentUser);
                    }
                });
            }
        }
        return convertView;
    }

    private static class CardHolder {
        TextView tvName;
        TextView tvJob;
        TextView tvSociety;
        TextView tvUserLabel;
        ImageView ivProfilePicture;
    }
}
