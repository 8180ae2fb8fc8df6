/*
 * Shows the user's favourite items as an agenda list and, on Ice Cream Sandwich or later, adds a
 * button that copies them into the device calendar. It reuses the parent day-list fragment and
 * changes only the query, the on-agenda icon, the add button and analytics.
 */
package me.welretor.ui.agenda;

import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import me.welretor.R;
import me.welretor.analytics.DDTracker;
import me.welretor.cache.UserContextCache;
import me.welretor.db.tables.ItemTable;
import me.welretor.ui.itemlists.UtilCursor;
import me.welretor.ui.util.UIUtils;
import me.welretor.views.ColoredButton;

public class MyAgendaListFragment extends AgendaDayListFragment implements View.OnClickListener {
    private ColoredButton mListTaskButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // The button appears only where the calendar provider API that the sync task uses exists.
        if (!UIUtils.isLessThenICS()) {
            mListTaskButton = (ColoredButton) v.findViewById(R.id.task_button);
            mListTaskButton.setVisibility(View.VISIBLE);
            mListTaskButton.setData(getSherlockActivity().getString(R.string.sync_with_calendar), UIUtils.getPrimaryColor(getActivity()), this);
        }
        return v;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle arg1) {
        List<String> itemIds = UserContextCache.getInstance().getFavoriteItemIds();
        // The query is built from the cached favourite ids. The sort puts items with no start date
        // last, then orders by start and end date.
        return new CursorLoader(getActivity(), ItemTable.buildAgendaItemListUri(itemIds),
                UtilCursor.IAgendaQuery.PROJECTION, null, null,
                "case when start_date is  null then 1 else 0 end , start_date , end_date");
    }

    @Override
    protected Drawable getItemIsOnMyAgendaDrawable() {
        // Items here are already on the agenda, so the icon shows cancel.
        return getActivity().getResources().getDrawable(R.drawable.ic_cancel);
    }

    @Override
    protected boolean showAddToMyAgendaButton() {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        DDTracker.getInstance().trackViewWithValue("bookmarks", null, "agenda");
    }

    @Override
    public void onClick(View v) {
        // The sync runs only when the parent has a loaded agenda cursor, and the task reads that
        // same cursor on its background thread.
        mListTaskButton.showProgress();
        if (getAgendaCursor() != null)
            new MyAgendaCalendarSync().execute(getAgendaCursor());
        mListTaskButton.hideProgress();

    }

}
