/*
 * Shows a fragment page for each class name in the array passed in, and records the tag of each
 * fragment currently instantiated. The host's page-change callbacks are expected to call
 * onPageSelected and onPageScrolled. These look fragments up by the stored tags and forward
 * selection and activation state to those that extend BaseStateFragment. Pages with no recorded
 * tag are skipped where the code checks for one.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.lormevio.accounting.jz.BaseStateFragment;

public class StatefulFragmentPagerAdapter extends FragmentPagerAdapter {

    private final FragmentManager fragmentManager;
    private String[] fragmentClasses;
    /**
     * An entry is null while its page is not instantiated, and is cleared again in destroyItem.
     */
    private String[] fragmentTags;
    private Context context;

    public StatefulFragmentPagerAdapter(Context context, FragmentManager fm, String... classes) {
        super(fm);
        this.fragmentManager = fm;
        this.context = context;
        fragmentClasses = classes;
        fragmentTags = new String[classes.length];
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls getItem only when no fragment for the page exists in the
        // manager yet, so a new instance here is expected.
        return Fragment.instantiate(context, fragmentClasses[position]);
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
        fragmentTags[position] = null;
    }

    /**
     * Marks the page at position as selected and every other instantiated page as not selected.
     */
    public void onPageSelected(int position) {
        for (int i = 0; i < fragmentClasses.length; i++) {
            if (fragmentTags[i] == null) {
                continue;
            }
            Fragment fragment = fragmentManager.findFragmentByTag(fragmentTags[i]);
            if (fragment != null && fragment instanceof BaseStateFragment) {
                ((BaseStateFragment) fragment).setSelectedState(i == position);
            }
        }
    }

    /**
     * position must be a valid page index. The page at position is activated only when the offset
     * is 0.0 and is deactivated otherwise.
     */
    public void onPageScrolled(int position, float positionOffset) {
        if (fragmentTags[position] != null) {
            Fragment fragment = fragmentManager.findFragmentByTag(fragmentTags[position]);
            if (fragment != null && fragment instanceof BaseStateFragment) {
                if (positionOffset == 0.0f)
                    ((BaseStateFragment) fragment).activate();
                else
                    ((BaseStateFragment) fragment).deactivate();
            }
        }
        // At rest, the page before position is activated too. This method never deactivates it.
        if (position > 0 && positionOffset == 0.0f) {
            Fragment fragment = fragmentManager.findFragmentByTag(fragmentTags[position - 1]);
            if (fragment != null && fragment instanceof BaseStateFragment) {
                ((BaseStateFragment) fragment).activate();
            }
        }
        // The next page follows the same rule as the current one. For example, at position 1 with
        // offset 0.4, pages 1 and 2 are deactivated; at position 2 with offset 0, pages 1, 2 and 3
        // are all activated.
        if (position < fragmentClasses.length - 1 && fragmentTags[position + 1] != null) {
            Fragment fragment = fragmentManager.findFragmentByTag(fragmentTags[position + 1]);
            if (fragment != null && fragment instanceof BaseStateFragment) {
                if (positionOffset == 0.0f)
                    ((BaseStateFragment) fragment).activate();
                else
                    ((BaseStateFragment) fragment).deactivate();
            }
        }
    }

    @Override
    public int getCount() {
        return fragmentClasses.length;
    }
}
