/*
 * Shows the file links of one list, whose id arrives as the intent string extra "ARGS", loaded
 * from FileTable in file_display_order. Each row keeps its checkbox state in mCheckedPosition by
 * cursor position. The first check starts an ActionMode whose title counts the selection and whose
 * menu offers to email the checked links; the mode closes itself when the count drops to zero.
 * Closing the mode clears the set and rebinds the rows. Tapping a row outside its checkbox ends
 * the mode and opens the link with ACTION_VIEW.
 */
package me.welretor.ui.itemlists;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.HashSet;
import java.util.Iterator;

import me.welretor.EventConfigManager;
import me.welretor.R;
import me.welretor.analytics.DDTracker;
import me.welretor.db.tables.FileTable;
import me.welretor.image.Utils;
import me.welretor.util.LogUtils;

import org.apache.commons.lang.StringUtils;

public class FileLinksListFragment extends AbstractListView implements ActionMode.Callback {

    private static final String TAG = LogUtils.getTag(FileLinksListFragment.class);
    private static final int FILE_LINK_LOADER_ID = 1302;
    private ListView mListView;
    private Context mContext;
    private String listId;
    /**
     * Holds cursor positions, not ids, so they only match rows while the cursor keeps the same
     * order.
     */
    private HashSet<Integer> mCheckedPosition = new HashSet<Integer>();

    // Action Mode items
    private MenuItem mEmailMenuItem;
    /**
     * Set by onCreateActionMode and cleared by onDestroyActionMode, so it is non-null only while
     * the mode is shown.
     */
    private ActionMode mActionMode;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mListView = (ListView) getAbsListView();
        // Uses a transparent cache color hint and multiple choice mode for the checkbox rows.
        mListView.setCacheColorHint(0);
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept from onAttach so the loader and the intent parsing have a context.
        mContext = activity;
    }

    @Override
    protected boolean isSearch() {
        return false;
    }

    protected void onClicked(final String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // An empty URL leaves the intent without data; canIntentBeHandled then decides between
        // opening it and showing a toast.
        if (!StringUtils.isEmpty(url)) {
            intent.setData(Uri.parse(url));
        }

        if (Utils.canIntentBeHandled(getActivity(), intent)) {
            startActivity(intent);
        } else {
            Toast.makeText(getActivity(), R.string.action_cannot_be_handled, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected CursorLoader createCursorLoader(int arg0, Bundle arg1) {
        return new CursorLoader(mContext, FileTable.buildByListId(listId), UtilCursor.IFileQuery.PROJECTION, null, null,
                "file_display_order ASC ");
    }

    @Override
    protected void getViewImpl(View view, final Context context, Cursor c) {

        // Column 2 is the link's display name and column 3 its URL, the same column emailIntent
        // reads.
        final String linkName = c.getString(2);
        FrameLayout touchInterceptor = (FrameLayout) view.findViewById(R.id.touch_interceptor);
        TextView nameView = (TextView) view.findViewById(R.id.file_name_textView);
        final String url = c.getString(3);
        // Captured on each bind, so both listeners act on the row's position as last bound.
        final int position = c.getPosition();
        nameView.setText(linkName);

        final CheckBox checkbox = (CheckBox) view.findViewById(R.id.file_multi_mode_checkBox);

        // Recycled views are rebound, so the check mark is restored from the set every time.
        if (mCheckedPosition.contains(position)) {
            checkbox.setChecked(true);
        } else {
            checkbox.setChecked(false);
        }

        // Listener for the item's checkbox
        checkbox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (checkbox.isChecked()) {
                    mCheckedPosition.add(position);
                } else {
                    mCheckedPosition.remove(position);
                }

                // Start the action mode on the first check (it prepares at once: with no check it would finish)
                if (mActionMode == null) {
                    getSherlockActivity().startActionMode(FileLinksListFragment.this);
                }

                // This relies on startActionMode having called onCreateActionMode, which sets
                // mActionMode. invalidate reruns onPrepareActionMode, which retitles the mode or
                // finishes it when the last box is cleared.
                mActionMode.invalidate();

            }
        });

        // Listener for the item's touch interceptor
        touchInterceptor.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // A row tap closes any selection first, which clears all check marks through
                // onDestroyActionMode.
                if (mActionMode != null) {
                    mActionMode.finish();
                }
                onClicked(url);

            }
        });

    }

    @Override
    protected View newViewImpl(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.file_list_item, parent, false);
    }

    @Override
    protected void getIntentArgs() {
        final String arg = getIntent().getStringExtra("ARGS");
        if (arg == null) {
            Toast.makeText(mContext, R.string.error_bad_screen_configuration_, Toast.LENGTH_SHORT).show();
            getActivity().finish();
        }

        listId = arg;
    }

    @Override
    protected int getLoaderIndentifier() {
        return FILE_LINK_LOADER_ID;
    }

    @Override
    protected void triggerDataSync() {

    }

    @Override
    protected void goSearch() {

    }

    @Override
    protected int getGroupColumn() {
        // There is no grouping or header layout, matching the disabled sections below.
        return 0;
    }

    @Override
    protected int getHeaderLayout() {
        return 0;
    }

    @Override
    public boolean isSectionEnabled() {
        return false;
    }

    @Override
    protected void onItemSelection(AbsListView l, View v, int position, long id) {

    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
        super.onLoadFinished(loader, data);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen drops the selection, because finishing the mode clears the set.
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode arg0, com.actionbarsherlock.view.Menu arg1) {
        mActionMode = arg0;
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, com.actionbarsherlock.view.Menu menu) {
        boolean result = true;
        menu.clear();
        // Example: with 2 links checked, the title is the plural "links" string for 2.
        mode.setTitle(getResources().getQuantityString(R.plurals.links, mCheckedPosition.size(), mCheckedPosition.size()));

        switch (mCheckedPosition.size()) {
        // Zero checks ends the mode; any other count shows the email menu.
        case 0:
            mode.finish();
            break;

        default:
            getSherlockActivity().getSupportMenuInflater().inflate(R.menu.file_email_menu, menu);
            result = false;
        }
        return result;

    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
        case R.id.menu_file_email:
            emailIntent();
            result = true;
            break;
        }
        return result;

    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        mActionMode = null;
        clearAllCheckMark();
    }

    private void clearAllCheckMark() {
        mCheckedPosition.clear();
        // Rebinding every row lets getViewImpl uncheck the boxes.
        getAbstractAdapter().notifyDataSetChanged();
    }

    private void emailIntent() {
        String body = "";

        try {
            CursorAdapter adapter = getAbstractAdapter();

            if (adapter != null) {
                Cursor c = adapter.getCursor();
                if (c != null) {
                    StringBuilder strBuilder = new StringBuilder();
                    // Links are numbered from 1 in the set's iteration order. A position the
                    // cursor cannot reach is skipped without using up a number. Example: two
                    // checked links give "1. url", a blank line, then "2. url".
                    int orderCounter = 1;

                    for (Integer index : mCheckedPosition) {
                        if (c.moveToPosition(index)) {
                            strBuilder.append(orderCounter + ". ");
                            strBuilder.append(c.getString(3));
                            strBuilder.append("\n\n");
                            orderCounter++;
                        }
                    }

                    body = strBuilder.toString();
                }
            }

            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            // A mailto with no address leaves the recipient to the user's mail app. The subject
            // fills the event name into link_email_subject.
            emailIntent.setData(Uri.fromParts("mailto", "", null));
            emailIntent.putExtra(Intent.EXTRA_SUBJECT,
                    String.format(getResources().getString(R.string.link_email_subject), EventConfigManager.getInstance(mContext).getEventConfig().getName()));
            emailIntent.putExtra(Intent.EXTRA_TEXT, body);
            startActivity(Intent.createChooser(emailIntent, "Send Email"));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            Toast.makeText(mContext, R.string.generic_error_message, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports the view with the list id every time the screen resumes.
        DDTracker.getInstance().trackViewWithValue("list", listId, "file");
    }
}
