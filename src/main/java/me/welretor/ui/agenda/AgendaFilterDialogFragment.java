/*
 * Shows a dialog that lists the filters of one list under group-name headers and writes the user's
 * applied/unapplied choices back to the content provider. A cursor loader queries the filters for
 * the list id taken from the arguments. Each load rebuilds the adapter's mixed header and filter
 * rows, and also a separate flat list of Filter objects that Clear works on. Row taps and Clear
 * record each touched filter in a map keyed by filter id. Apply passes that map to a background
 * task, which runs one batch update, notifies agenda observers, reports to the target fragment and
 * dismisses the dialog.
 */
package me.welretor.ui.agenda;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.api.model.Filter;
import me.welretor.db.tables.FilterTable;
import me.welretor.db.tables.ItemTable;
import me.welretor.ui.itemlists.UtilCursor;
import me.welretor.ui.util.UIUtils;

public class AgendaFilterDialogFragment extends SherlockDialogFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Set by Clear; once true, binding shows every checkbox unchecked whatever the filter's
     * applied flag is.
     */
    private boolean mClearAll = false;

    private static final String LIST_ID = "ListId";

    private String mListId;

    private ListView mListView;

    private final int AGENDA_LIST_FILTER_DIALOG_LOADER_ID = 1;

    /**
     * Filter objects used only by Clear; they are separate instances from the ones the adapter
     * builds from the same cursor.
     */
    private List<Filter> mSessionFilterList;

    /**
     * Pending changes keyed by filter id; a later put for the same id replaces the earlier one, so
     * only the last state of each filter is saved, whichever list instance recorded it.
     */
    private HashMap<String, Filter> mChangedSessionFilterWrapperList;

    public AgendaFilterDialogFragment() {

        mSessionFilterList = new ArrayList<Filter>();
        mChangedSessionFilterWrapperList = new HashMap<String, Filter>();
    }

    /**
     * The list id goes into the arguments Bundle so the framework restores it when it recreates
     * the fragment.
     */
    public static AgendaFilterDialogFragment createInstance(String listId) {

        AgendaFilterDialogFragment agendaFilterDialogFragment = new AgendaFilterDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString(LIST_ID, listId);

        agendaFilterDialogFragment.setArguments(bundle);

        return agendaFilterDialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();

        // set list id
        mListId = getArguments().getString(LIST_ID);
        // Without a list id the filter query has nothing to select on, so the user sees an error
        // and the dialog is dismissed.
        if (mListId == null) {
            Toast.makeText(getActivity(), R.string.error_bad_screen_configuration_, Toast.LENGTH_SHORT).show();
            dismiss();
        }

        View view = inflater.inflate(R.layout.agenda_filter, null);
        view.findViewById(R.id.agenda_filter_title_divider).setBackgroundColor(UIUtils.getPrimaryColor(getActivity()));

        mListView = (ListView) view.findViewById(R.id.agenda_filter_list);

        // restartLoader drops any existing loader with this id, so each created dialog runs a
        // fresh query for the current list id.
        getLoaderManager().restartLoader(AGENDA_LIST_FILTER_DIALOG_LOADER_ID, null, this);

        // No listener is set here; onStart installs one directly on the button, which keeps the
        // dialog open when Clear is tapped instead of closing it through the default button
        // handling.
        builder.setNegativeButton(R.string.clear, null);

        builder.setPositiveButton(R.string.apply, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                keepFilterState();
            }
        });

        builder.setView(view);

        Dialog dialog = builder.create();
        // Outside touches do not close the dialog, but back still cancels it without saving.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);

        return dialog;
    }

    @Override
    public void onStart() {

        super.onStart();

        // The buttons exist only once the dialog has been shown, which super.onStart does for a
        // DialogFragment, so the lookup must come after that call.
        final AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            Button clearFilters = dialog.getButton(Dialog.BUTTON_NEGATIVE);
            clearFilters.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Marks every loaded filter unapplied and records it, then redraws the rows so
                    // their checkboxes pick up mClearAll.
                    clearFilterAppliedState();
                    mClearAll = true;
                    ListView listView = (ListView) dialog.findViewById(R.id.agenda_filter_list);
                    listView.invalidateViews();
                }
            });
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {

        // Sorting by group name first is what lets the adapter emit one header per group, because
        // it compares each row only with the previous row.
        return new CursorLoader(getActivity(), FilterTable.buildFilterByListID(this.mListId), UtilCursor.IFilterQuery.PROJECTION,
                null, null, "filter_group_name ASC ,filter_name  ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        AgendaFilterListAdapter adapter = new AgendaFilterListAdapter(getActivity(), cursor);

        mListView.setAdapter(adapter);

        // The cursor is read twice, once by the adapter and once here, and each pass rewinds with
        // moveToFirst.
        createFilterList(cursor);
    }

    private void createFilterList(Cursor cursor) {

        this.mSessionFilterList.clear();

        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                Filter sessionFilter = new Filter(cursor);
                this.mSessionFilterList.add(sessionFilter);
                cursor.moveToNext();
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

        // Detaching the adapter stops the list from reading a cursor the loader is about to
        // release.
        this.mListView.setAdapter(null);
    }

    private void clearFilterAppliedState() {

        for (Filter sessionFilter : this.mSessionFilterList) {
            sessionFilter.setApplied(false);
            logChange(sessionFilter);
        }
    }

    private void logChange(Filter sessionFilter) {
        this.mChangedSessionFilterWrapperList.put(sessionFilter.getId(), sessionFilter);
    }

    private void keepFilterState() {

        // The map itself is handed over and read on the background thread.
        new PersistSessionFilterTask().execute(mChangedSessionFilterWrapperList);

    }

    private class PersistSessionFilterTask extends AsyncTask<HashMap<String, Filter>, Void, Void> {

        @Override
        protected Void doInBackground(HashMap<String, Filter>... params) {

            ContentResolver mContentResolver = WelreTorApplication.getInstance().getContentResolver();
            ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();

            HashMap<String, Filter> sessionFilters = params[0];

            if (sessionFilters != null) {
                for (Filter sessionFilterViewWrapper : sessionFilters.values()) {
                    // Each changed filter becomes one update on its own id URI, with the id also
                    // matched in the selection, setting the applied column to 1 or 0.
                    batch.add(ContentProviderOperation
                            .newUpdate(FilterTable.buildFilterById(sessionFilterViewWrapper.getId()))
                            .withSelection("filter_id = ?", new String[] { sessionFilterViewWrapper.getId() })
                            .withValue("filer_is_applied", sessionFilterViewWrapper.isApplied() ? 1 : 0).build());
                }

                try {
                    // The observers are notified only after the batch succeeds; on any of the
                    // caught exceptions the error is printed and onPostExecute still runs and
                    // reports RESULT_OK.
                    mContentResolver.applyBatch(WelreTorApplication.getInstance().getResources().getString(R.string.provider_authority), batch);
                    // Notifying the agenda and filter-status URIs for this list tells their
                    // observers to re-query with the new filter state.
                    mContentResolver.notifyChange(ItemTable.buildAgendaUri(AgendaFilterDialogFragment.this.mListId, new Date(), new Date()), null);

                    mContentResolver.notifyChange(ItemTable.buildAgendaFilterStatusUri(AgendaFilterDialogFragment.this.mListId), null);

                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                } catch (OperationApplicationException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            super.onPostExecute(result);
            // A target fragment must have been set before the dialog is shown, because request
            // code 100 is delivered straight to it.
            getTargetFragment().onActivityResult(100, Activity.RESULT_OK, new Intent());
            dismiss();
        }
    }

    /**
     * Rows mix String group headers with Filter entries, and getItemViewType tells them apart by
     * type.
     */
    private class AgendaFilterListAdapter extends ArrayAdapter<Object> {

        private static final int VIEW_TYPE_HEADER = 0;
        private static final int VIEW_TYPE_FILTER = 1;

        private ArrayList<Object> mObjects;

        private Context mContext;

        public AgendaFilterListAdapter(Context context, Cursor filterCursor) {
            super(context, 0);
            this.mContext = context;
            this.mObjects = new ArrayList<Object>();

            createFilterList(filterCursor);
        }

        private void createFilterList(Cursor cursor) {

            // Adds a header whenever the group name changes, ignoring case. For example, groups
            // Track, Track, Topic give the rows [Track, f1, f2, Topic, f3].
            String previous = "";
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    Filter sessionFilter = new Filter(cursor);

                    String filterGroupName = sessionFilter.getFilterGroupName();

                    if (!filterGroupName.equalsIgnoreCase(previous)) {
                        this.mObjects.add(filterGroupName);
                        previous = filterGroupName;
                    }

                    this.mObjects.add(sessionFilter);
                    cursor.moveToNext();
                }
            }
        }

        @Override
        public int getCount() {
            return mObjects.size();
        }

        @Override
        public int getViewTypeCount() {

            // Two view types make ListView hand back recycled views of the matching kind, so the
            // casts in the getHeaderView and getFilterView methods hold.
            return 2;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public int getItemViewType(int position) {

            Object obj = mObjects.get(position);
            return (obj instanceof String) ? VIEW_TYPE_HEADER : VIEW_TYPE_FILTER;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return (this.getItemViewType(position) == VIEW_TYPE_HEADER) ? getHeaderView(position, convertView) : getFilterView(position,
                    convertView);
        }

        private View getHeaderView(int position, View convertView) {

            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                view = inflater.inflate(R.layout.agenda_filter_header, null);
            }

            String headerText = (String) mObjects.get(position);
            TextView headerTextView = (TextView) view;
            headerTextView.setText(headerText);
            view.setClickable(false);
            return view;
        }

        private View getFilterView(int position, View convertView) {

            final Filter sessionFilter = (Filter) mObjects.get(position);

            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                view = inflater.inflate(R.layout.filter_item, null);
            }

            View filterColorIndicator = view.findViewById(R.id.filter_item_colorcode);
            TextView filterName = (TextView) view.findViewById(R.id.filter_item_name);
            final CheckBox filterCheckBox = (CheckBox) view.findViewById(R.id.filter_item_switch);
            // With mClearAll set, binding shows every checkbox unchecked.
            filterCheckBox.setChecked(sessionFilter.isApplied() && !mClearAll);

            // The listener is attached again on every bind so that a recycled row toggles the
            // filter it now shows, not the one it showed before.
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    filterCheckBox.toggle();
                    if (filterCheckBox.isChecked()) {
                        sessionFilter.setApplied(true);
                    } else {
                        sessionFilter.setApplied(false);
                    }
                    // Each tap records the filter, so Apply saves its final checked state.
                    logChange(sessionFilter);
                }
            });

            // The colour strip is set and shown only for filters that have a colour.
            if (sessionFilter.getColor() != null) {
                filterColorIndicator.setBackgroundColor(UIUtils.getCustomColor(sessionFilter.getColor(), android.R.color.transparent,
                        mContext));

                filterColorIndicator.setVisibility(View.VISIBLE);
            }

            filterName.setText(sessionFilter.getName());

            return view;
        }

    }
}
