package me.welretor.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import me.welretor.api.model.Admin;
import me.welretor.api.model.Grid;
import me.welretor.util.CloudConfigFileManager;
import me.welretor.util.CrashReportUtils;
import me.welretor.views.microappnavigation.MicroappNavigationClickHandler;

/**
 * Takes a full request url, determines what type of native page it points to and then opens the matching native page
 * configured in the event config. Falls back to the activity feed if that fails.
 */
public class TTUrlFragment extends BaseFragment {


    /**
     * Stores the url under the same key TTUrlFragmentActivity uses, so both ways of creating this
     * fragment are read the same way.
     */
    public static TTUrlFragment createFragment(String startAppUrl){

        TTUrlFragment fragment = new TTUrlFragment();
        Bundle bundle = new Bundle();
        bundle.putString(TTUrlFragmentActivity.TT_URL_KEY, startAppUrl);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle bundle = getArguments();
        String ttUrl = bundle.getString(TTUrlFragmentActivity.TT_URL_KEY);
        // Any failure here, such as a url with fewer than three "/" parts or no matching grid
        // entry, is reported and falls back to the activity feed.
        try {
            Grid grid = getGridItem(ttUrl);
            HashMap<String, Object> config = MicroappNavigationClickHandler.getMicroAppConfig(grid, getActivity());
            // Only a navigation drawer host can open the configured page; with any other host
            // nothing is opened.
            if (getActivity() instanceof BaseNavigationDrawerFragmentActivity) {
                ((BaseNavigationDrawerFragmentActivity) getActivity()).onItemSelected(config, "StartApp");
            }
        }
        catch(Exception e){
            CrashReportUtils.reportException(e);
            Log.e(getClass().getSimpleName(), "Error while starting configured url " + e.getMessage());
            launchDefaultStartActivity();
        }
    }

    private Grid getGridItem(String ttUrl){

        Admin config = CloudConfigFileManager.getEventConfig(getActivity());
        List<Grid> gridArr = config.getConfiguration().getGrid();
        Grid gridItem = null;

        String[] ttTokens = ttUrl.split("/");
        String ttType = ttTokens[2];
        String ttId = null;
        if(ttTokens.length > 3){
            ttId = ttTokens[3];
        }


        // The first match wins. The type is compared case-insensitively, and an id missing on
        // either side matches any id.
        for(Grid g : gridArr){
            String[] gridUrlTokens = g.getUrl().getAndroid().split("/");
            String gridItemType = gridUrlTokens[2];
            String gridItemId = null;
            if(gridUrlTokens.length > 3){
                gridItemId = gridUrlTokens[3];
            }
            //match if the grid item type matches the requested type and if the grid item id matches the id in the url if there is one
            boolean isMatch = ttType.toLowerCase(Locale.US).equals(gridItemType.toLowerCase(Locale.US)) && ((ttId == null ) || (gridItemId == null) || (ttId.equals(gridItemId)));
            if(isMatch){
                gridItem = g;
                // Puts the requested url, including its id, on the matched entry so the config
                // built from it opens that exact page.
                g.getUrl().setAndroid(ttUrl);
                break;
            }
        }

        return gridItem;

    }

    /**
     * Finishing the host keeps this empty screen off the back stack once the feed opens.
     */
    void launchDefaultStartActivity(){
        Intent startIntent = ActivityFeedFragmentActivity.createIntent(getActivity());
        startActivity(startIntent);
        getActivity().finish();
    }

}
