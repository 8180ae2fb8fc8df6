/*
 * Looks up a list's stored type and swaps in the screen that renders that kind of list: an
 * exhibitor tab pager, an agenda view, or a generic items list. The list id and title arrive as
 * arguments, and a missing id shows a toast and finishes the activity. Each onResume restarts a
 * cursor loader that reads the list's type and name. onLoadFinished then posts the type ordinal to
 * a main-thread handler, which maps it to a ListType and replaces the root container with a fade.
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
import android.widget.Toast;

import me.welretor.R;
import me.welretor.api.model.v2.ListType;
import me.welretor.db.tables.ListTable;
import me.welretor.ui.agenda.AgendaViewFragment;
import me.welretor.ui.exhibitor.ExhibitorTabPagerFragment;
import me.welretor.ui.itemlists.BaseItemsListFragment;

import org.apache.commons.lang.StringUtils;

/**
 * This class simply determines which list template to display, and the layout build
 * based on the list type.
 *
 */
public class ListRouterFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    
    /**
     * The same id is used as the handler's message code, which ties each message to this loader's
     * result.
     */
    private static final int LIST_TYPE_LOADER_ID = 138;
    private String mListId;
    private String mTitle;
    private Context mContext;
    
    /**
     * Creates a instance of this class with args. </br>
     * Supported args: list id and title.</br>
	 *
	 * @return the created instance.
     */
    public static ListRouterFragment createInstance (String listId, String title) {
        ListRouterFragment fragment = new ListRouterFragment ();
        Bundle args = new Bundle ();
        args.putString("ARGS", listId);
        args.putString("TITLE", title);
        fragment.setArguments(args);
        return fragment;
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mListId = getArguments().getString("ARGS");
        // An empty or missing list id counts as a bad screen configuration.
        if (StringUtils.isEmpty(mListId)) {
            Toast.makeText(mContext, getString(R.string.error_bad_screen_configuration_), Toast.LENGTH_SHORT).show ();
            getActivity().finish();
        }
        mTitle = getArguments().getString("TITLE");
    }
    
    @Override
    public void onResume () {
        super.onResume();
        // Restarting rather than initialising the loader re-reads the list type on every resume.
        getLoaderManager().restartLoader(LIST_TYPE_LOADER_ID, null, this);
    }
    
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == LIST_TYPE_LOADER_ID) {
                Fragment fragment = null;
                int listTypeNum = msg.arg1;
                ListType listType = null;
                try {
                    // The stored number is an enum ordinal; a value such as 99 outside the
                    // constants' range throws and falls back to REGULAR.
                    listType = ListType.values()[listTypeNum];
                } catch (Exception e) {
                    listType = ListType.REGULAR;    // using regular type since the count is out of bounds
                }
                switch (listType) {
                    case EXHIBITORS:
                        fragment = ExhibitorTabPagerFragment.createInstance (mListId, mTitle);
                        break;
                    case AGENDA:
                        fragment = AgendaViewFragment.createInstance (mListId, mTitle);
                        break;
                    case REGULAR:
                    default:
                        // REGULAR and any other type get a BaseItemsListFragment that reuses this
                        // fragment's own arguments, with the list id under ARGS and the title
                        // under TITLE.
                        fragment = new BaseItemsListFragment ();
                        fragment.setArguments(getArguments());
                        break;
                }
                if (fragment != null) {
                    // The same fade pair is also passed for the pop animations when this
                    // replacement is reversed.
                    getFragmentManager().beginTransaction()
                    .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out)
                    .replace(R.id.root_container, fragment).commit();
                }
            }
        }
    };

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Only the type and name columns are requested, for the list whose id is mListId.
		return new CursorLoader (mContext, ListTable.buildGetListTypeByListIdUri(mListId),
                new String[]{
                "type", "name"}, null, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// The type stays REGULAR when the cursor is null, empty, or a column read fails.
		int resultTypeNumber = ListType.REGULAR.ordinal();
		if (cursor != null && cursor.moveToFirst()) {
		    try {
                resultTypeNumber = cursor.getInt(cursor.getColumnIndex("type"));
                // A title passed in the arguments takes precedence; the stored name is used only
                // when none was given.
                if (StringUtils.isEmpty(mTitle)) mTitle = cursor.getString(cursor.getColumnIndex("name"));
            } catch (Exception e) {
                resultTypeNumber = ListType.REGULAR.ordinal();
            }
		}
		// The result goes through the handler instead of replacing the fragment here, because the
		// support library rejects fragment transactions committed inside onLoadFinished.
		Message msg = new Message ();
		msg.what = LIST_TYPE_LOADER_ID;
		msg.arg1 = resultTypeNumber;
		handler.sendMessage(msg);
	}

	/**
	 * Nothing needs releasing here, since the cursor is not kept after onLoadFinished.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}
}
