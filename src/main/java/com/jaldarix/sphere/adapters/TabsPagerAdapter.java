/*
 * Supplies the pages of a tabbed ViewPager. getItem builds a new fragment for each position from 0
 * to 4 in a fixed order, and getCount reports whatever tab count the constructor was given.
 */
package com.jaldarix.sphere.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.jaldarix.sphere.fragments.ChatFragment;
import com.jaldarix.sphere.fragments.HomeFragment;
import com.jaldarix.sphere.fragments.NotifsFragment;
import com.jaldarix.sphere.fragments.ProfilFragment;
import com.jaldarix.sphere.fragments.ScanFragment;

/**
 * Main adapter, manage fragments
 */
public class TabsPagerAdapter extends FragmentPagerAdapter {

    /**
     * Fixed at construction and returned unchanged by getCount; getItem has no fragment for
     * positions past 4.
     */
    int mNumOfTabs;

    public TabsPagerAdapter(FragmentManager fm, int numOfTabs) {
        super(fm);
        this.mNumOfTabs = numOfTabs;
    }

    @Override
    public int getItemPosition(Object object) {
        // Reporting POSITION_NONE for every object makes the pager treat each current page as gone
        // whenever notifyDataSetChanged is called, so every page is rebuilt.
        return POSITION_NONE;
    }

    @Override
    public Fragment getItem(int position) {
        // Stays null for any position other than 0 to 4.
        Fragment fragment = null;
        switch (position) {
            case 0:
                fragment = new HomeFragment();
                break;
            case 1:
                fragment = new NotifsFragment();
                break;
            case 2:
                fragment = new ChatFragment();
                break;
            case 3:
                fragment = new ProfilFragment();
                break;
            case 4:
                fragment = new ScanFragment();
                break;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return mNumOfTabs;
    }
}
