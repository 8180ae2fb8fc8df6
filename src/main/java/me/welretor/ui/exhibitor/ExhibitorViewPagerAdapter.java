/*
 * Supplies the pages of the exhibitor pager: position 0 is the grid fragment and position n is the
 * filter group fragment at index n - 1, so three groups give a count of 4. The first tab's title
 * comes from a string resource, and each other title is the group name read back from that
 * fragment's arguments. instantiateItem records the fragment actually attached at each position,
 * which may be one the FragmentManager restored instead of the one getItem returns.
 */
package me.welretor.ui.exhibitor;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import java.util.List;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.api.model.v2.FilterGroup;

public class ExhibitorViewPagerAdapter extends FragmentPagerAdapter {
    private final ExhibitorGridFragment mExhibitorGridFragment;
    private final List<ExhibitorFilterGroupListFragment> mExhibitorFilterGroupListFragmentArrayList;
    private final int mFragmentCount;
    /**
     * Maps each position to its attached fragment; entries are only added, in instantiateItem.
     */
    SparseArray<Fragment> mRegisteredFragment = new SparseArray<Fragment>();

    public ExhibitorViewPagerAdapter(FragmentManager fragmentManager, ExhibitorGridFragment exhibitorGridFragment, List<ExhibitorFilterGroupListFragment> microAppErrorFragments) {
        super(fragmentManager);
        mExhibitorGridFragment = exhibitorGridFragment;
        mExhibitorFilterGroupListFragmentArrayList = microAppErrorFragments;
        // One page for the grid plus one per group; the count is fixed when the adapter is built.
        mFragmentCount = mExhibitorFilterGroupListFragmentArrayList.size()+1;
    }
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The base class reuses a fragment already in the manager under this position's tag and
        // calls getItem only when there is none.
        final Fragment fragment = (Fragment) super.instantiateItem(container, position);
        mRegisteredFragment.put(position,fragment);
        return  fragment;
    }

    @Override
    public Fragment getItem(int position) {
        return position==0?mExhibitorGridFragment :mExhibitorFilterGroupListFragmentArrayList.get(position-1);
    }

    @Override
    public int getCount() {
        return mFragmentCount;
    }
    public Fragment getRegisteredFragment(int position){
        return mRegisteredFragment.get(position);
    }
    @Override
    public CharSequence getPageTitle(int position) {
        String title;
        if(position==0){
            title = WelreTorApplication.getInstance().getString(R.string.exhibitor_name_category_filter_group);
        }
        else{
            final ExhibitorFilterGroupListFragment exhibitorFilterGroupListFragment = mExhibitorFilterGroupListFragmentArrayList.get(position - 1);
            // Relies on the FILTER_GROUP argument set by
            // ExhibitorFilterGroupListFragment.getInstance.
            final FilterGroup fg = (FilterGroup) exhibitorFilterGroupListFragment.getArguments().getSerializable(ExhibitorFilterGroupListFragment.FILTER_GROUP);
            title = fg.getName();
        }
        return title;
    }
}
