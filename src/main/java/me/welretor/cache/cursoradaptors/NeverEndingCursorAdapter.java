/*
 * Wraps a list adapter and adds one trailing "more" row while keepOnAppending is true. Tapping
 * that row starts an AppendTask, which asks the subclass's getHasMore on a background thread and
 * then, on the UI thread, calls sync, or onException if getHasMore threw. The outcome sets
 * keepOnAppending, which decides whether the extra row, and its extra view type, still exist. That
 * flag is written off the UI thread and read on it, which is why it is an AtomicBoolean.
 */
package me.welretor.cache.cursoradaptors;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import java.util.concurrent.atomic.AtomicBoolean;

import me.welretor.util.CrashReportUtils;
import me.welretor.views.AdapterWrapper;

public abstract class NeverEndingCursorAdapter  extends AdapterWrapper {

    private Cursor cursor;
    class AppendTask extends AsyncTask<Void, Void, Exception> {
        @Override
        protected Exception doInBackground(Void... params) {
            Exception result = null;
            try {
                // A false result here removes the more row once notifyDataSetChanged runs.
                keepOnAppending.set(cacheInBackground());
            } catch (Exception e) {
                CrashReportUtils.reportException(e);
                result = e;

            }
            return result;
        }

        @Override
        protected void onPostExecute(Exception e) {
            if (e == null) {
                try {
                    sync();
                } catch (Exception e1) {
                    CrashReportUtils.reportException(e1);
                    e1.printStackTrace();
                }
            } else {
                // The returned flag decides whether the more row stays; the default onException
                // returns false, which hides it.
                keepOnAppending.set(onException(pendingView, e));
            }

            // Dropping the view makes getView inflate a fresh placeholder the next time the more
            // row is shown.
            pendingView = null;
            notifyDataSetChanged();
        }
    }
    private AtomicBoolean keepOnAppending = new AtomicBoolean(true);
    private int moreResource;


    View pendingView;

    private int pageSize;
    /**
     * Starts at 1; nothing in this class changes it.
     */
    private int pageNumber = 1;

    /**
     * Create a new never-ending wrapper around the supplied adapter
     * @param mAdapters Wrapped adapter
     * @param moreResource Resource for an instance of the "more items" placeholder.
     */
    public NeverEndingCursorAdapter(ListAdapter mAdapters, int pageSize,
                                 int moreResource) {
        super(mAdapters);
        this.pageSize = pageSize;
        this.moreResource = moreResource;
    }

    public int getPageSize() {
        return pageSize;
    }



    protected int getPageNumber() {
        return pageNumber;
    }

    /**
     * Yields 1 while more items may exist, else 0; getCount and getViewTypeCount both add it.
     */
    protected int calcMorePositions() {
        int morePositions = 0;
        if (keepOnAppending.get()) {
            morePositions++;
        }
        return morePositions;
    }

    @Override
    public int getCount() {
        return super.getCount() + calcMorePositions();
    }

    @Override
    public int getItemViewType(int position) {
        // IGNORE_ITEM_VIEW_TYPE keeps ListView from recycling the placeholder into normal rows.
        if (position >= super.getCount()) {
            return IGNORE_ITEM_VIEW_TYPE;
        }
        return super.getItemViewType(position);
    }

     private boolean cacheInBackground() throws Exception {
         boolean hasMore = getHasMore();
         return (hasMore);
     }

    @Override
    public int getViewTypeCount() {
        return super.getViewTypeCount() + calcMorePositions();
    }

    @Override
    public View getView(int Position, View convertView,
                        ViewGroup parent) {
        View result = null;
        // With 20 wrapped rows, positions 0 to 19 go to the wrapped adapter and position 20 is the
        // more row, so getCount is 21.
        if (keepOnAppending.get() && Position == super.getCount()) {
            if (pendingView == null) {
                LayoutInflater inflater = (LayoutInflater)parent.getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                pendingView = inflater.inflate(moreResource, parent, false);

                pendingView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Every tap starts a new task, even if an earlier one is still running.
                        new AppendTask().execute();
                    }
                });

            }
            result = pendingView;
        }
        else {
            result = super.getView(Position, convertView, parent);
        }
        return result;
    }

    protected boolean onException(View pendingView, Exception e) {
        Log.e("Never Ending list",
                "Exception in cacheInBackground()", e);
        return(false);
    }

    protected abstract boolean getHasMore();

    protected abstract void sync();

}
