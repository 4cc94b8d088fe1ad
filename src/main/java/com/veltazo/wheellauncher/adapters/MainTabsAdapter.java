/*
 * Feeds a pager the fragments it was given, one page per list entry in list order, with tab titles
 * from string resources for the first two pages.
 */
package com.veltazo.wheellauncher.adapters;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.veltazo.wheellauncherfull.R;

import java.util.List;

public class MainTabsAdapter extends FragmentPagerAdapter {
    private Context context;
    private List<Fragment> fragments;

    public MainTabsAdapter(Context context, FragmentManager fragmentManager, List<Fragment> fragments) {
        super(fragmentManager);
        this.context = context;
        this.fragments = fragments;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Positions beyond 1 have no title and return null.
        switch (position) {
            case 0:
                return context.getString(R.string.tab_installed);
            case 1:
                return context.getString(R.string.tab_market);
        }
        return null;
    }

    @Override
    public Fragment getItem(int position) {
        // Returns the stored instance, so the list must hold one fragment per page.
        return fragments.get(position);
    }
}
