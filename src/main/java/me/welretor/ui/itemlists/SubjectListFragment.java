/*
 * Lists the entries stored for one subject id, read from the list table through a CursorLoader and
 * sorted by name without regard to case. Rows are drawn by a CursorAdapter whose newView and
 * bindView call back into this fragment. The subject id comes from the ARGS string extra of the
 * fragment arguments; without it a toast appears and the activity finishes. Tapping a row opens an
 * item screen for that list. In update mode that screen is started for a result, and an OK
 * result's "item" is passed back to this activity's caller before it finishes.
 */
package me.welretor.ui.itemlists;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;
import android.widget.Toast;

import me.welretor.R;
import me.welretor.analytics.DDTracker;
import me.welretor.api.model.v2.Item;
import me.welretor.api.model.v2.ListConfig;
import me.welretor.db.tables.ListTable;
import me.welretor.image.Utils;
import me.welretor.ui.BaseListFragment;
import me.welretor.ui.BaseNavigationDrawerFragmentActivity;
import me.welretor.ui.phone.ItemsWithDescriptionFragmentActivity;
import me.welretor.views.CircularPersonView;

public class SubjectListFragment extends BaseListFragment implements UtilCursor.IListQuery, LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Side padding in dp, converted to pixels in onActivityCreated.
     */
    private static final int LIST_PADDING = 12; // dp
    private static final int SUBJECT_LIST_IDENTIFIER = 256;
    /**
     * Intent args
     */
    private static final String INTENT_ARGS = "ARGS";

    /**
     * Read from the "isUpdate" extra; it selects startActivityForResult over startActivity on a
     * row tap.
     */
    private boolean isUpdate;
    private Drawable mErrorIcon;
    private String subjectId;
    private Intent intent;
    private CursorAdapter mAdapter;

    public SubjectListFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Unlike ListSearchFragment there is no fallback to the activity's intent; getIntentArgs
        // reads this one right away.
        intent = BaseNavigationDrawerFragmentActivity.fragmentArgumentsToIntent(getArguments());
        getIntentArgs();
        // Starts with no cursor; onLoadFinished supplies one.
        mAdapter = new CursorAdapter(getActivity(), null, 0) {

            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                return SubjectListFragment.this.newViewImpl(context, cursor, parent);
            }

            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                SubjectListFragment.this.getViewImpl(view, context, cursor);
            }
        };
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getFlockActionBar().setTitle(intent.getStringExtra("TITLE"));
        final float scale = getResources().getDisplayMetrics().density;
        // dp to px with rounding: density 2.0 gives 24.5, truncated to 24; density 1.5 gives 18.5,
        // truncated to 18.
        int listPadding = (int) (LIST_PADDING * scale + 0.5f);
        getAbsListView().setPadding(listPadding, 0, listPadding, 0);
        setListAdapter(mAdapter);
        mErrorIcon = Utils.getErrorIcon(getActivity(), getArguments());
        // restartLoader drops any earlier loader with this id, so a fresh query runs each time the
        // activity is created; the adapter is already set by then.
        getLoaderManager().restartLoader(SUBJECT_LIST_IDENTIFIER, null, this);
    }

    @Override
    public void onListItemClick(AbsListView l, View v, int position, long id) {
        Cursor c = (Cursor) mAdapter.getItem(position);
        // A ListConfig is built from the cursor positioned at the tapped row.
        ListConfig listConfig = new ListConfig(c);
        Intent intent = ItemsWithDescriptionFragmentActivity.createIntent(getActivity(), listConfig, subjectId);
        if (isUpdate) {
            intent.putExtra("isUpdate", true);
            startActivityForResult(intent, 0);
        } else {
            startActivity(intent);
        }
    }

    protected View newViewImpl(Context context, Cursor cursor, ViewGroup viewGroup) {
        return this.getActivity().getLayoutInflater()
                .inflate(R.layout.generic_list_item, viewGroup, false);
    }

    protected void getViewImpl(View view, Context context, Cursor cursor) {
        TextView descTextView = (TextView) view.findViewById(R.id.generic_list_item_description);
        TextView nameView = (TextView) view.findViewById(R.id.generic_list_item_text);
        nameView.setText(cursor.getString(2));
        // Column 3 is rendered as HTML when present; otherwise the description line is removed
        // from the layout.
        if (UtilCursor.hasSubjectDescription(cursor)) {
            descTextView.setText(Html.fromHtml(cursor.getString(3)));
            descTextView.setVisibility(View.VISIBLE);
        } else {
            descTextView.setVisibility(View.GONE);
        }
        CircularPersonView imageView = (CircularPersonView) view.findViewById(R.id.generic_list_item_icon);
        // Column 6 is the image URL and column 2 the name, both passed to the circular image view.
        String imageUrl = cursor.getString(6);
        imageView.setData(imageUrl, cursor.getString(2));
    }


    protected void getIntentArgs() {
        String args = intent.getStringExtra(INTENT_ARGS);
        // finish() does not return early, so subjectId is still set to null and setup carries on.
        if (args == null) {
            Toast.makeText(getActivity(), R.string.error_bad_screen_configuration_,
                    Toast.LENGTH_SHORT).show();
            this.getActivity().finish();
        }
        this.subjectId = args;
        isUpdate = intent.getBooleanExtra("isUpdate", false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Activity activity = this.getActivity();
        // Any request code is accepted and non-OK results are ignored; the item is copied into a
        // new result intent.
        if (resultCode == Activity.RESULT_OK) {
            Intent intent = new Intent();
            intent.putExtra("item", (Item) data.getSerializableExtra("item"));
            this.getActivity().setResult(Activity.RESULT_OK, intent);
            this.getActivity().finish();
        }
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader mCursorLoader;
        // The URI is built from the subject id, and PROJECTION comes from UtilCursor.IListQuery.
        Uri listUri = ListTable.buildGetBySubjectId(subjectId);
        mCursorLoader = new CursorLoader(getActivity(), listUri, PROJECTION, null, null,
                "name COLLATE NOCASE");
        return mCursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // swapCursor does not close the old cursor, leaving the loader to manage its cursors.
        mAdapter.swapCursor(cursor);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> arg0) {
        // Drops the cursor reference when the loader resets, so the adapter no longer reads from
        // it.
        mAdapter.swapCursor(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Tracked with the subject id, which is null if ARGS was missing.
        DDTracker.getInstance().trackViewWithValue("listgroup", subjectId);
    }


}
