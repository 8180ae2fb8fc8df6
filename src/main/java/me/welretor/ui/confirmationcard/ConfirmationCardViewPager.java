/*
 * Pager adapter over a fixed list of card fragments. The page at a position is the fragment at the
 * same index, and the page count is the list size.
 */
package me.welretor.ui.confirmationcard;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

public class ConfirmationCardViewPager extends FragmentPagerAdapter {
  private List<BaseConfirmationCardFragment> mBaseConfirmationCardFragments;
  
  public ConfirmationCardViewPager(FragmentManager fm, List<BaseConfirmationCardFragment> baseConfirmationCardFragments) {
    super(fm);
    mBaseConfirmationCardFragments = baseConfirmationCardFragments;
  }
  
  @Override
  public Fragment getItem(int position) {
    // Position must run from zero to getCount() minus one, or the list throws.
    return mBaseConfirmationCardFragments.get(position);
  }
  
  @Override
  public int getCount() {
    return mBaseConfirmationCardFragments.size();
  }

}
