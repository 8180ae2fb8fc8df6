/*
 * Shows a user's connections as two pager tabs: followers and then following. createInstance
 * stores the user id and the start page in the arguments. getTabsForPager turns the id into two
 * content URI strings, each passed under ARGS with a TITLE to a ConnectionsListFragmnet.
 * onCreateView then switches to the requested page.
 */
package me.welretor.ui;

import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import me.welretor.R;
import me.welretor.db.tables.UserTable;
import me.welretor.ui.itemlists.ConnectionsListFragmnet;

public class ConnectionsTabFragment extends BaseTabsFragment {

    public static final String ARGS = "ARGS";

    public static final int FOLLOWERS_PAGE_ID = 0;
    public static final int FOLLOWING_PAGE_ID = 1;
    public static final String PAGE_INDEX = "index";

    /**
     * Use this factory; getTabsForPager reads the user id from the arguments without a null check.
     */
    public static ConnectionsTabFragment createInstance(String userId, int pageIndex) {
        ConnectionsTabFragment connectionsTabFragment = new ConnectionsTabFragment();
        Bundle bundle = new Bundle();
        bundle.putString(ARGS, userId);
        bundle.putInt(PAGE_INDEX, pageIndex);
        connectionsTabFragment.setArguments(bundle);
        return connectionsTabFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if(getArguments() != null)
            switchToPage(getArguments().getInt(PAGE_INDEX, FOLLOWERS_PAGE_ID));
        return view;
    }

    @Override
    public List<Pair<Class<?>, Bundle>> getTabsForPager() {
        List<Pair<Class<?>, Bundle>> lTabHashMap = new ArrayList<Pair<Class<?>, Bundle>>();

        Bundle followedByBundle = new Bundle();
        followedByBundle.putString(ARGS, UserTable.buildUserFollowedByUri(getArguments().getString(ARGS)).toString());
        followedByBundle.putString("TITLE", getString(R.string.followers));
        lTabHashMap.add(new Pair<Class<?>, Bundle>(ConnectionsListFragmnet.class, followedByBundle));

        Bundle followingBundle = new Bundle();
        followingBundle.putString(ARGS, UserTable.buildUserFollowingUri(getArguments().getString(ARGS)).toString());
        followingBundle.putString("TITLE", getString(R.string.following));
        lTabHashMap.add(new Pair<Class<?>, Bundle>(ConnectionsListFragmnet.class, followingBundle));


        return lTabHashMap;
    }

}
