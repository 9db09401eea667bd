/*
 * Feeds a ViewPager from parallel arrays of fragment class names and titles, and caches each page
 * fragment so callers can reach the live instance through getFragment. getItem and instantiateItem
 * both write the same cache, so it holds whichever instance the fragment manager actually shows.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

/**
 * Pages of the service tab: one fragment of the given class per title. getFragment gives the
 * fragment the pager shows at a position, creating it when the pager has not asked for it yet.
 */
public class ServicePagerAdapter extends FragmentPagerAdapter {

    private final Context context;
    private final String[] fragmentClasses;
    private final String[] titles;
    private final Fragment[] fragments;

    public ServicePagerAdapter(FragmentManager fm, Context context, String[] classes, String[] titles) {
        super(fm);
        this.context = context;
        this.fragmentClasses = classes;
        this.titles = titles;
        // There is one slot per class; titles needs at least as many entries for getPageTitle to
        // answer every page.
        this.fragments = new Fragment[classes.length];
    }

    public Fragment getFragment(int position) {
        if (fragments[position] == null) {
            // Created from the class name with no arguments; the pager later gets this same
            // instance through getItem instead of making a second one.
            fragments[position] = Fragment.instantiate(context, fragmentClasses[position]);
        }
        return fragments[position];
    }

    @Override
    public Fragment getItem(int position) {
        return getFragment(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The fragment manager may hand back a page kept from an earlier adapter.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        // Overwrites any instance getFragment made earlier, so the cache follows the restored
        // page.
        fragments[position] = fragment;
        return fragment;
    }

    @Override
    public int getCount() {
        return fragmentClasses.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }
}
