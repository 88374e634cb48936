/*
 * Shows a grid of link icons and turns a tap into an Android intent. getView picks each icon by
 * name from the drawable resources and attaches a click listener that passes the item to
 * clickApps. clickApps maps the item's type to a view, send-to or dial intent and starts it. When
 * no installed app can handle the intent, a generic invalid-link toast is shown instead.
 */
package com.jaldarix.sphere.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.jaldarix.models.v2.AppsObject;
import com.jaldarix.sphere.R;
import com.jaldarix.tools.Helper;

import java.util.ArrayList;

public class GridViewAppsSphereAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Held by reference, and getCount and getView read it directly, so changes to the caller's
     * list appear once the adapter is notified.
     */
    private ArrayList<AppsObject> mItems;

    // Range of types
    private static final String APPS_TYPE_ADDRESS = "address";
    private static final String APPS_TYPE_EMAIL = "email";
    private static final String APPS_TYPE_PHONE = "phone";
    private static final String APPS_TYPE_URL = "url";

    public GridViewAppsSphereAdapter(Context c, ArrayList<AppsObject> items){
        mContext = c;
        mItems = items;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if(convertView == null){
            convertView = LayoutInflater.from(mContext).inflate(R.layout.gridview_apps_sphere_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.ivIcon = (ImageView) convertView.findViewById(R.id.ivIcon);
            convertView.setTag(viewHolder);
        } else{
            viewHolder = (ViewHolder) convertView.getTag();
        }
        final AppsObject item = mItems.get(position);
        if (item != null){
            // We concatenate '_apps' to the label in order to display the correct icon in the sphere
            String iconFormattedName = item.getLabel()+"_apps";
            Resources res = mContext.getResources();
            // The drawable name is resolved at run time: a label of phone looks up the drawable
            // phone_apps in this package. getIdentifier returns 0 when no drawable has that name.
            int resourceId = res.getIdentifier(iconFormattedName, "drawable", mContext.getPackageName());
            Drawable drawable = res.getDrawable(resourceId);
            viewHolder.ivIcon.setImageDrawable(drawable);
        }
        // The listener is set on every bind and replaces the one a recycled view held, so a tap
        // always acts on the item at this position.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickApps(item);
            }
        });
        return convertView;
    }

    private void clickApps(AppsObject apps) {
        Intent intentAction = null;
        // The type must equal one of the four constants exactly, since the string switch compares
        // with equals and is case-sensitive; any other value falls to the default branch.
        switch (apps.getType()){
            case APPS_TYPE_URL:
                intentAction = new Intent(Intent.ACTION_VIEW);
                intentAction.setData(Uri.parse(apps.getValue()));
                break;
            case APPS_TYPE_EMAIL:
                intentAction = new Intent(Intent.ACTION_SENDTO);
                intentAction.setData(Uri.parse("mailto:" + apps.getValue()));
                break;
            case APPS_TYPE_ADDRESS:
                intentAction = new Intent(android.content.Intent.ACTION_VIEW);
                // The address becomes the q parameter of a maps search URL and is opened with
                // ACTION_VIEW.
                intentAction.setData(Uri.parse("http://maps.google.co.in/maps?q=" + apps.getValue()));
                break;
            case APPS_TYPE_PHONE:
                intentAction = new Intent(Intent.ACTION_DIAL);
                // Surrounding whitespace is trimmed first, so a value of " 555 0100 " gives
                // tel:555 0100. ACTION_DIAL only opens the dialer with the number filled in and
                // does not place the call.
                intentAction.setData(Uri.parse("tel:" + apps.getValue().trim()));
                break;
            // Unknown types are treated like url and opened as a link.
            default:
                intentAction = new Intent(Intent.ACTION_VIEW);
                intentAction.setData(Uri.parse(apps.getValue()));
                break;
        }
        // We check the action link is not null and launch it. When no installed app handles the
        // intent, startActivity throws ActivityNotFoundException, shown as a toast.
        if (intentAction != null) {
            try {
                mContext.startActivity(intentAction);
            } catch (android.content.ActivityNotFoundException anfe) {
                Helper.messageToaster(mContext, mContext.getResources().getString(R.string.invalid_link_generic));
            }
        }
    }

    private static class ViewHolder {
        ImageView ivIcon;
    }

}
