/*
 * Backs a ViewPager's tabs with two parallel lists, one of fragments and one of titles.
 * addFragment grows both lists together, so a position names the same page in each, and the pager
 * reads getCount, getItem and getPageTitle from them.
 */
package com.nortedor.nortedor_prod.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * Pages of fragments with a title each, in the order they are added.
 */
public class MemberTabsAdapter extends FragmentPagerAdapter {
    private final ArrayList<Fragment> fragments = new ArrayList<>();
    private final ArrayList<String> titles = new ArrayList<>();

    public MemberTabsAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * Appends to both lists at once, so titles at index i always labels fragments at index i.
     */
    public void addFragment(Fragment fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }
}
