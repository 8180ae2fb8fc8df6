/*
 * Chooses the detail screen for an item and swaps it into root_container. It looks up the item's
 * list type in the local provider. Each resume restarts the loader, and onLoadFinished posts the
 * type ordinal to a main-thread handler, which commits the fragment transaction outside the loader
 * callback. Agenda items get a SessionFragment, while exhibitors, speakers, files and regular
 * items get an ItemsDetailsTabFragment carrying the microapp flag. The ids are read from the
 * arguments in onCreate and cleared in onDetach.
 */
package me.welretor.ui;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import me.welretor.R;
import me.welretor.api.model.v2.ListType;
import me.welretor.db.tables.ItemTable;
import me.welretor.ui.agenda.details.SessionFragment;

public class ItemRouterFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    public static final String LIST_TYPE_KEY = "listtype";
    /**
     * Serves both as the loader id and as the what code of the handler message.
     */
    private static final int LIST_TYPE_LOADER_ID = 130;

    private Context mContext;
    private String mItemId, mActivityId;
    private boolean isMicroApp = false;

    /**
     * The handler runs on the main looper and commits the transaction there, because a fragment
     * transaction is not allowed to be committed directly inside onLoadFinished.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == LIST_TYPE_LOADER_ID) {
                int ordinal = msg.arg1;
                Fragment fragment = null;
                // arg1 is used directly as an index into ListType.values(), so a stored type must
                // be a valid ordinal in the enum's order.
                ListType listType = ListType.values()[ordinal];

                switch (listType) {
                    case AGENDA:
                        fragment = SessionFragment.createInstance(mItemId, mActivityId);
                        break;
                    case EXHIBITORS:
                    case SPEAKERS:
                    case FILE:
                    case REGULAR:
                        fragment = ItemsDetailsTabFragment.createInstance(mItemId, mActivityId, listType, isMicroApp);
                        break;
                    // Any other type leaves fragment null, and the current content stays in place.
                    default:
                        break;
                }

                if (fragment != null) {
                    getFragmentManager()
                            .beginTransaction()
                            .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out)
                            .replace(R.id.root_container, fragment)
                            .commit();
                }
            }
        }

    };

    public static ItemRouterFragment createInstance(String itemId, String activityId) {
        return createInstance(itemId, activityId, false);
    }

    public static ItemRouterFragment createInstance(String itemId, String activityId, boolean isMicroapp) {
        ItemRouterFragment itemRouterFragment = new ItemRouterFragment();
        Bundle bundle = new Bundle();
        // The keys ARGS and ARGS2 must match the ones onCreate reads.
        bundle.putString("ARGS", itemId);
        bundle.putBoolean("ARGS2", isMicroapp);
        bundle.putString("activity_id", activityId);
        itemRouterFragment.setArguments(bundle);
        return itemRouterFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mItemId = getArguments().getString("ARGS");
        mActivityId = getArguments().getString("activity_id");
        isMicroApp = getArguments().getBoolean("ARGS2", false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // restartLoader queries the type again on each resume, so a type that changed in the
        // meantime selects a new screen.
        getLoaderManager().restartLoader(LIST_TYPE_LOADER_ID, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Selects only the type column for this item id.
        return new CursorLoader(mContext, ItemTable.buildGetItemListTypeUri(mItemId), new String[]{"type"}, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        int type = ListType.REGULAR.ordinal();

        // an item not in the provider yet opens as a regular item, whose info tab fetches it (getItemById)
        if (getActivity() != null && !getActivity().isFinishing() && !isDetached()) {
            try {
                // Only the first row is read; any exception while reading falls back to REGULAR in
                // the catch.
                if (data != null && data.moveToFirst()) type = data.getInt(data.getColumnIndex("type"));
            } catch (Exception e) {
                type = ListType.REGULAR.ordinal();
            }
            Message msg = new Message();
            msg.what = LIST_TYPE_LOADER_ID;
            msg.arg1 = type;
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach; a later onCreate reads them from the arguments again.
        mItemId = null;
        mActivityId = null;
    }
}
