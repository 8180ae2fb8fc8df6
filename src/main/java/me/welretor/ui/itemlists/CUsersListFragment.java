/*
 * Shows users in one of three ways: for a user-list URI from the intent, for a search URI, or
 * filtered by a group picked from an action-bar drop-down that a second loader fills from the
 * groups table. Choosing a group stores an "id" bundle, asks DDService to fetch that group's users
 * from the server, and restarts the user loader. The user loader's createCursorLoader turns that
 * id into a content URI. Both loaders use this fragment as callbacks and are told apart by their
 * ids in createCursorLoader and onLoadFinished. A cloud-config setting read in onCreate decides
 * whether the full list is shown or replaced by a search prompt.
 */
package me.welretor.ui.itemlists;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;

import java.util.ArrayList;

import me.welretor.R;
import me.welretor.analytics.DDTracker;
import me.welretor.cache.service.DDService;
import me.welretor.cloudconfig.CloudConfigSetting;
import me.welretor.db.tables.GroupTable;
import me.welretor.db.tables.UserTable;
import me.welretor.image.Utils;
import me.welretor.ui.BaseUserListFragment;
import me.welretor.util.CloudConfigFileManager;
import me.welretor.views.AdapterConfig;
import me.welretor.views.MainNavigationCursorAdapter;
import me.welretor.views.UserGroupsNavigationCursor;

import org.apache.commons.lang.StringUtils;

public class CUsersListFragment extends BaseUserListFragment implements UtilCursor.IGroupsQuery {
    /**
     * Loader ids for the user list and the group drop-down. They must differ because both loaders
     * run in the same LoaderManager with this fragment as callbacks.
     */
    private final int USER_LIST_LOADER_ID = 205;
    private final int USER_GROUPS_LOADER = 204;
    /**
     * Cached copy of the cloud setting. When true, the "All" choice loads Uri.EMPTY instead of
     * every user, and the empty view invites a search.
     */
    private boolean isEnableSearchAllUsers = true;
    private Context mContext;
    private MainNavigationCursorAdapter mMainNavigationCursorAdapter;
    private ActionBar mActionBar;
    /**
     * The last group choice. onResume restarts the user loader with it, so the selection survives
     * pause and resume. It stays empty until a group is picked, and createCursorLoader treats
     * empty like "All".
     */
    private Bundle mFilterDataBundle = new Bundle();


    public static CUsersListFragment createFragment() {
        final CUsersListFragment fragment = new CUsersListFragment();
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The context and the setting are read by overrides further down (empty text, error icon,
        // loader URIs), so they are filled in before anything else.
        mContext = getActivity();
        isEnableSearchAllUsers = isEnableSearchAllUsers(mContext);
        super.onCreate(savedInstanceState);
        final CursorAdapter adapter = getAbstractAdapter();
        
        // Only adapters that implement AdapterConfig are told they show users; other adapters are
        // left as they are.
        if(adapter instanceof AdapterConfig){
        	((AdapterConfig)adapter).setIsUser(true);
        }

        mActionBar = getFlockActionBar();

        // There are three modes. A user-list URI loads at once with a fixed title, a search URI
        // starts neither loader here, and anything else shows the group drop-down.
        if (isUserList()) {
            restartListLoader(null);
            setFlockActionBarTitle(getString(R.string.users));
        } else {
            if (!isSearch()) {
                informActionBarModeChange(1);
                // The group loader is started only in this branch, which is also the branch that
                // creates mMainNavigationCursorAdapter.
                startUserGroupLoader();
                mMainNavigationCursorAdapter = new MainNavigationCursorAdapter(mContext, null, 0, false) {

                    @Override
                    public boolean onNavigationItemSelected(final int itemPosition, final long itemId) {
                        final Bundle args = new Bundle();
                        final Cursor c = (Cursor) getItem(itemPosition);
                        // Columns 1 and 2 of the group cursor hold the group id and the display
                        // name; the title column returned below is also 2.
                        final String groupId = c.getString(1);
                        final String groupName = c.getString(2);

                        // The two special entries are recognised by their localized names, not by
                        // ids. Example: picking "Your Matches" stores id 0, which
                        // createCursorLoader turns into buildGetUserInGroup("0"). Picking "All"
                        // stores id 1, which loads every user or nothing, depending on the
                        // setting.
                        if (groupName.equalsIgnoreCase(Utils.getLocalizeString(CUsersListFragment.this.mContext, "All"))) {
                            triggerDataSync();
                            args.putLong("id", 1l);
                        } else if (groupName.equalsIgnoreCase(Utils.getLocalizeString(CUsersListFragment.this.mContext, "Your Matches"))) {
                            triggerGetYourMatches();
                            args.putLong("id", 0l);
                        } else {
                            triggerGroupDataSync(groupId);
                            args.putLong("id", c.getLong(1));

                        }

                        // Kept so onResume can reapply this filter; the restart below reloads the
                        // list right away.
                        mFilterDataBundle = args;
                        restartListLoader(args);
                        return true;
                    }

                    @Override
                    public int getCursorColumnToDisplayAsTitle() {
                        return 2;
                    }

                };
                // The same adapter serves as both the drop-down adapter and the selection
                // listener.
                mActionBar.setListNavigationCallbacks(mMainNavigationCursorAdapter, mMainNavigationCursorAdapter);
            }

        }

    }

    protected void startUserGroupLoader() {
        getLoaderManager().initLoader(USER_GROUPS_LOADER, null, this);
    }

    @Override
    protected boolean isSearch() {
        // No intent data means neither search nor user list; otherwise UserTable decides from the
        // URI.
        final Uri uri = getIntent().getData();
        return uri == null ? false : UserTable.isUserSearch(uri);
    }

    protected void restartListLoader(final Bundle args) {
        getLoaderManager().restartLoader(USER_LIST_LOADER_ID, args, this);
    }

    private boolean isUserList() {
        final Uri uri = getIntent().getData();
        return uri == null ? false : UserTable.isUserListUri(uri);
    }

    @Override
    protected void getIntentArgs() {

    }

    @Override
    protected int getLoaderIndentifier() {
        return USER_LIST_LOADER_ID;
    }

    @Override
    protected void triggerDataSync() {
        triggerGetUsersInApp();
    }

    private void triggerGetUsersInApp() {
        // Each sync call is an ACTION_SYNC intent to DDService that names a remote method and its
        // parameter list, plus getReceiver() under the service key; this one passes no parameters.
        final Intent intent = new Intent(Intent.ACTION_SYNC, null, mContext, DDService.class);
        intent.putExtra("me.dd.cache.service", getReceiver());
        intent.putExtra("method_name", "getUsersInApplication");
        final ArrayList<Object> params = new ArrayList<Object>();
        intent.putExtra("method_param", params);
        mContext.startService(intent);
    }

    private void triggerGetYourMatches() {
        final Intent intent = new Intent(Intent.ACTION_SYNC, null, mContext, DDService.class);
        intent.putExtra("me.dd.cache.service", getReceiver());
        intent.putExtra("method_name", "getUserMatches");
        final ArrayList<Object> params = new ArrayList<Object>();
        intent.putExtra("method_param", params);
        mContext.startService(intent);
    }

    private void triggerGroupDataSync(final String groupId) {
        final Intent intent = new Intent(Intent.ACTION_SYNC, null, mContext, DDService.class);
        intent.putExtra("me.dd.cache.service", getReceiver());
        intent.putExtra("method_name", "getUsersInUserGroup");
        // The group id is the single parameter.
        final ArrayList<Object> params = new ArrayList<Object>();
        params.add(groupId);
        intent.putExtra("method_param", params);
        mContext.startService(intent);
    }

    @Override
    protected void goSearch() {
        final Bundle args = new Bundle();
        // The search URI built here reaches the system search through the app-data bundle under
        // "URI".
        args.putString("URI", UserTable.buildSearchUri(null).toString());
        getActivity().startSearch(null, false, args, false);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.search_menu_items, menu);
    }

    @Override
    public void onResume() {

        super.onResume();
        // Passing the saved filter keeps the group choice; on the first resume the bundle is still
        // empty.
        restartListLoader(mFilterDataBundle);
        DDTracker.getInstance().trackViewWithValue("users");
    }

    @Override
    public void triggerServerSearch(final Uri searchUri) {
        // The query is the third path segment of the search URI. Example: "  Ann Lee " is trimmed
        // to "Ann Lee" and sent as "Ann%20Lee". An empty segment sends nothing.
        String query = searchUri.getPathSegments().get(2);

        if (!StringUtils.isEmpty(query)) {
            final Intent intent = new Intent(Intent.ACTION_SYNC, null, getActivity(), DDService.class);
            intent.putExtra("me.dd.cache.service", getReceiver());
            intent.putExtra("method_name", "searchUsersByName");

            query = query.trim();
            query = query.replace(" ", "%20");
            final ArrayList<Object> params = new ArrayList<Object>();
            params.add(query);
            intent.putExtra("method_param", params);
            getActivity().startService(intent);
        }
    }

    public static boolean isEnableSearchAllUsers(final Context mContext) {
        // The setting is off when it is not configured.
        return CloudConfigFileManager.isSettingEnabled(mContext, CloudConfigSetting.ENABLE_SEARCH_ALL_USERS, false);
    }

    @Override
    public boolean isSectionEnabled() {
        return false;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // With the setting on, the list starts empty, so the empty view switches to the search
        // prompt text.
        if (isEnableSearchAllUsers) {
            updateCustomEmptyView(false);
            final TextView tv = (TextView) getAbsListView().getEmptyView().findViewById(R.id.empty_list_textview);
            tv.setText(R.string.enable_search_all_users_empty_view_prompt);
        }
    }

    @Override
    protected String getEmptyViewText() {
        return isEnableSearchAllUsers ? getResources().getString(R.string.search_users) : super.getEmptyViewText();
    }

    @Override
    public Drawable getErrorIcon() {
        // Shows a search icon in place of the base error icon when the setting is on.
        return !isEnableSearchAllUsers ? super.getErrorIcon() : getResources().getDrawable(R.drawable.ic_action_search);

    }

    @Override
    protected CursorAdapter createCursorAdapter() {
        // User-list URIs get their own adapter; group and search modes use the base one.
        return isUserList() ? new CustomCursorAdapter(getActivity(), getCursor(), getHeaderLayout(), getGroupColumn(), false)
                : super.createCursorAdapter();
    }

    public MainNavigationCursorAdapter getUserGroupNavigationCursorAdapter() {
        return mMainNavigationCursorAdapter;
    }

    @Override
    protected CursorLoader createCursorLoader(final int indetifier, final Bundle args) {
        CursorLoader cursorLoader = null;

        // The user loader's URI depends on the mode. Every mode sorts by last name ignoring case,
        // then by user_id, so equal names keep a stable order.
        if (indetifier == USER_LIST_LOADER_ID) {
            if (!isSearch()) {
                Uri uri = null;
                if (isUserList()) {
                    uri = getIntent().getData();
                } else {
                    // A missing or empty bundle means no group was picked yet, and it is handled
                    // like id 1, "All".
                    if (args != null && !args.isEmpty()) {
                        final long id = args.getLong("id");

                        if (id == 1) {
                            if (!isEnableSearchAllUsers) {
                                uri = UserTable.CONTENT_URI;
                            } else {
                                uri = Uri.EMPTY;
                            }
                        } else {
                            // Any other id, including 0 for "Your Matches", is read as a group id.
                            uri = UserTable.buildGetUserInGroup(String.valueOf(id));
                        }
                    } else {
                        if (!isEnableSearchAllUsers) {
                            uri = UserTable.CONTENT_URI;
                        } else {
                            uri = Uri.EMPTY;
                        }
                    }
                }
                
                cursorLoader = new CursorLoader(getActivity(), uri, UtilCursor.IUserDetailsQuery.PROJECTION, null, null,
                        "last_name COLLATE NOCASE, user_id");
            }
            else {
                final Uri uri =  getIntent().getData();
                cursorLoader = new CursorLoader(getActivity(), uri, UtilCursor.IUserDetailsQuery.PROJECTION, null, null,
                        "last_name COLLATE NOCASE, user_id");

            }
        }
        else if (indetifier == USER_GROUPS_LOADER) {
            // The CASE puts group_id 0 first, then group_id 1, then all other groups by name.
            // Example: ids 5, 1 and 0 come out as 0, 1, 5.
            cursorLoader=new CursorLoader(getActivity(),
                    GroupTable.CONTENT_URI,
                    UtilCursor.IGroupsQuery.PROJECTION,
                    null,
                    null,
                    "case when group_id = 1  then 1  when group_id = 0 then 0  else 2 end , group_name");
        }

        return cursorLoader;
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {

        if (loader.getId() == USER_LIST_LOADER_ID) {
            final CursorAdapter adapter = getAbstractAdapter();
            adapter.swapCursor(data);
            setListShown(true);
        }

        else if (loader.getId() == USER_GROUPS_LOADER) {
            // When groups exist, the bar switches to the drop-down and hides the title; with none,
            // it falls back to the plain title.
            if(data.getCount()>0){
                informActionBarModeChange(1);
                mActionBar.setDisplayShowTitleEnabled(false);
                final Cursor c = createNavigationCursor(data);
                mMainNavigationCursorAdapter.swapCursor(c);
            } else {
                informActionBarModeChange(0);
                mActionBar.setDisplayShowTitleEnabled(true);
            }
        }

    }

    protected Cursor createNavigationCursor(final Cursor data) {
        return new UserGroupsNavigationCursor(data, !isEnableSearchAllUsers, true);
    }

}
