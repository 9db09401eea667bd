/*
 * Shows a fragment page for each class name in the array passed in. instantiateItem records the
 * tag of each fragment it shows, destroyItem clears that tag, and getItem looks up a fragment by
 * the recorded tag before creating a new one from its class name. Page titles are fixed strings
 * chosen by position.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

public class MainTabPagerAdapter extends FragmentPagerAdapter {

    private String[] fragmentClasses;
    private String[] fragmentTags;
    private Context context;
    private FragmentManager fragmentManager;


    public MainTabPagerAdapter(FragmentManager fm, Context context, String[] classes) {
        super(fm);
        this.fragmentManager = fm;
        this.context = context;
        this.fragmentClasses = classes;
        // One tag per page; an entry stays null until its page is instantiated.
        fragmentTags = new String[classes.length];
    }

    @Override
    public Fragment getItem(int position) {
        // Uses the tag recorded for this page, if any, before creating a new instance by class
        // name.
        Fragment fragment = fragmentManager.findFragmentByTag(fragmentTags[position]);
        if (fragment == null) {
            fragment = Fragment.instantiate(context, fragmentClasses[position]);
        }
        return fragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragmentTags[position] = fragment.getTag();
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        // With the tag cleared, getItem falls through to creating a new fragment next time.
        fragmentTags[position] = null;
    }

    @Override
    public int getCount() {
        return fragmentClasses.length;
    }

    @android.support.annotation.Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        // Any position past 1 falls back to the title of position 0.
        switch (position) {
            case 0:
                return "记账";
            case 1:
                return "报表";
            default:
                return "记账";
        }
    }
}
