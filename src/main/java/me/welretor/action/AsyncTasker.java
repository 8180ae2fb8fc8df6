package me.welretor.action;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import me.welretor.R;

/**
 * Simple asynchronous task implementation to display load progress
 * <p/>
 * Takes either a load view OR a dialog message and then performs our task, passing the result to onAsynTaskComplete
 */
public abstract class AsyncTasker<T> extends AsyncTask<String, Integer, T> {

    private View mLoadView;
    private String message;
    private Context mContext;
    private ProgressDialog dialog;
    private boolean showDialog;


    /**
     * Show a loading view while the task completes
     *
     * @param loadingView View to be made visible while the asynchronous process completes
     */
    public AsyncTasker(Context context, View loadingView) {
        // With a load view, showDialog stays false and no dialog is created.
        mContext = context;
        mLoadView = loadingView;
    }

    /**
     * Show a dialog with this message while the task completes
     */
    public AsyncTasker(Context context, String message) {
        mContext = context;
        this.message = message;
        // This runs inside the constructor, so an override of getShowDialog must not depend on
        // subclass fields, which are not yet assigned.
        showDialog = getShowDialog();
        if (showDialog) {
            dialog = new ProgressDialog(mContext);
        }
    }

    @Override
    protected void onPreExecute() {
        // The load view takes precedence over the dialog.
        if (mLoadView != null) {
            // Show the load view
            mLoadView.setVisibility(View.VISIBLE);
        } else if (showDialog) {
            // Show the dialog message
            dialog.setMessage(message);
            dialog.show();
        }
        super.onPreExecute();
    }

    @Override
    protected T doInBackground(String... params) {
        //do our background task
        return doTask(params);
    }

    /**
     * After cancellation, onAsynTaskComplete is not called. The error toast is shown every time.
     */
    @Override
    protected void onCancelled() {
        if (mLoadView != null) {
            // Hide the load view
            mLoadView.setVisibility(View.GONE);
        } else if (dialog != null) {
            // dismiss dialog
            dialog.dismiss();
        }
        //Provide a get data error
        Toast.makeText(mContext, R.string.unable_to_get_data, Toast.LENGTH_LONG).show();
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(T response) {
        if (mLoadView != null) {
            // Hide the load view
            mLoadView.setVisibility(View.GONE);
        } else if (dialog != null) {
            // dismiss dialog
            dialog.dismiss();
        }
        // This runs on the UI thread, only after the progress indicator has been hidden.
        onAsynTaskComplete(response);
    }

    /**
     * Do the Task in background
     *
     * @return Object that is passed to UI through onAsynTaskComplete method
     */
    public abstract T doTask(String... params);

    public abstract void onAsynTaskComplete(T response);

    public boolean getShowDialog() {
        return true;
    }
}
