/*
 * Pages between two fragments supplied by the caller: position 0 shows the details fragment and
 * any other position shows the activity fragment, with a fixed count of two. instantiateItem
 * records whichever fragment the FragmentManager actually returns for each position.
 * getRegisteredFragment therefore yields null for a page that has not been instantiated yet.
 */
package me.welretor.ui.agenda.details;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

public class SessionDetailsViewPagerAdapter extends FragmentPagerAdapter {
    private final SessionDetailsFragment mSessionDetailsFragment;
    private final SessionActivityFragment mSessionActivityFragment;
    private static final int MAX_FRAGMENT_COUNT = 2;
    SparseArray<Fragment> registeredFragment = new SparseArray<Fragment>(MAX_FRAGMENT_COUNT);

    public SessionDetailsViewPagerAdapter(FragmentManager manager, SessionDetailsFragment sessionDetailsFragment, SessionActivityFragment sessionActivityFragment) {
        super(manager);
        mSessionDetailsFragment=sessionDetailsFragment;
        mSessionActivityFragment=sessionActivityFragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Super may return a fragment the FragmentManager restored rather than one from getItem;
        // recording that instance keeps lookups pointing at the attached fragment.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        registeredFragment.put(position, fragment);
        return fragment;
    }

    @Override
    public Fragment getItem(int position) {

        // Every position other than 0 maps to the activity fragment.
        return position==0 ? mSessionDetailsFragment : mSessionActivityFragment;
    }

    @Override
    public int getCount() {
        return MAX_FRAGMENT_COUNT;
    }

    public Fragment getRegisteredFragment(int position) {
        return registeredFragment.get(position);
    }
}
