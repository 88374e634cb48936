package com.jaldarix.sphere.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.google.gson.Gson;
import com.jaldarix.models.v2.Apps;
import com.jaldarix.models.v2.AppsObject;
import com.jaldarix.sphere.R;
import com.jaldarix.sphere.adapters.GridViewAppsSphereAdapter;

import java.util.ArrayList;

/**
 * Grid of a sphere's apps (linkedin, email, phone, address). A tap is handled by the adapter,
 * which opens the matching intent.
 */
public class GridViewSphereAppsFragment extends Fragment {

    private static final String ARG_APPS = "apps";
    // One row holds every app the model has
    private static final int COLUMNS = 4;

    private Apps apps;

    public GridViewSphereAppsFragment() {
        // Required empty public constructor
    }

    /**
     * The Apps travel as a Gson string in the arguments; null gives an empty grid.
     */
    public static GridViewSphereAppsFragment newInstance(Apps apps) {
        GridViewSphereAppsFragment fragment = new GridViewSphereAppsFragment();

        Bundle args = new Bundle();
        args.putString(ARG_APPS, new Gson().toJson(apps));
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            apps = new Gson().fromJson(getArguments().getString(ARG_APPS), Apps.class);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_grid_view_sphere_apps, container, false);

        GridView gvApps = (GridView) view.findViewById(R.id.gvApps);
        ArrayList<AppsObject> list = apps != null ? apps.toAppsObjects() : new ArrayList<AppsObject>();
        gvApps.setNumColumns(COLUMNS);
        gvApps.setAdapter(new GridViewAppsSphereAdapter(getActivity(), list));
        setGridViewHeight(gvApps);

        return view;
    }

    /**
     * Inside the scrolling details screen a GridView would show only its first row, so its height
     * is set to all its rows, measured from the first cell.
     */
    private void setGridViewHeight(GridView gridView) {
        ListAdapter adapter = gridView.getAdapter();
        if (adapter.getCount() == 0)
            return;

        View item = adapter.getView(0, null, gridView);
        item.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        int rows = (adapter.getCount() + COLUMNS - 1) / COLUMNS;

        ViewGroup.LayoutParams params = gridView.getLayoutParams();
        params.height = rows * item.getMeasuredHeight() + (rows - 1) * gridView.getVerticalSpacing()
                + gridView.getPaddingTop() + gridView.getPaddingBottom();
        gridView.setLayoutParams(params);
    }

}
