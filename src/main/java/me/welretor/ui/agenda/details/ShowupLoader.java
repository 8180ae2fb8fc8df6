package me.welretor.ui.agenda.details;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.Loader;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import me.welretor.api.model.v2.Showup;
import me.welretor.ui.itemlists.UtilCursor;

public class ShowupLoader extends Loader<List<Showup>> {

    private final Uri mRequestedUri;
    private List<Showup> mShowUps;
    private ForceLoadContentObserver mObserver;
    private boolean mIsDestroyed;

    public ShowupLoader(Context context, Uri uri) {
        super(context);
        mRequestedUri = uri;
    }

    @Override
    protected void onStartLoading() {
        if (mShowUps != null) {
            deliverResult(mShowUps);
        }

        if (takeContentChanged() || mShowUps == null) {
            forceLoad();
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected void onForceLoad() {
        super.onForceLoad();
        LoadShowUpTask task = new LoadShowUpTask();
        task.execute();
    }

    @Override
    protected void onReset() {
        unRegisterObserver();
        mShowUps = null;
        mIsDestroyed = true;
    }

    private void unRegisterObserver() {
        if (mObserver!=null) {
            getContext().getContentResolver().unregisterContentObserver(mObserver);
            mObserver = null;
        }
    }

    private final class LoadShowUpTask extends AsyncTask<Void, Void, List<Showup>> {

        @Override
        protected List<Showup> doInBackground(Void... params) {
            Cursor cursor = getContext().getContentResolver().query(mRequestedUri, UtilCursor.IShowupQuery.PROJECTION, null, null, null);
            if (cursor == null) {
                Log.e("DD", "cursor is null.No showups");
                return null;
            }

            try {
                List<Showup> showups = new ArrayList<Showup>();
                while (cursor.moveToNext()) {
                    Showup showup = new Showup(cursor);
                    showups.add(showup);
                }

                return showups;
            } catch (Exception e) {
                Log.e("DD", e.getMessage(), e);
                return null;
            } finally {
                cursor.close();
            }
        }

        protected void onPostExecute(List<Showup> result) {
            unRegisterObserver();
            if (mIsDestroyed || result == null) {
                return;
            }
            mShowUps = result;

                if (mObserver == null) {
                    mObserver = new ForceLoadContentObserver();
                }
                getContext().getContentResolver().registerContentObserver(mRequestedUri, true, mObserver);
                deliverResult(mShowUps);

        }
    }
}
