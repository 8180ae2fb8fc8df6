/*
 * Runs callApi on a new background thread for each doCall and delivers the result or exception to
 * onSuccess or onError on the thread that called doCall, through a Handler created there.
 */
package me.welretor.util.offline;

import android.os.Handler;

import me.welretor.api.services.ResponseException;

public abstract class TaskApiCaller<T> {

    protected abstract T callApi(Object... params) throws ResponseException;

    protected abstract void onSuccess(T response);

    protected abstract void onError(Exception ex);

    protected class CallerThread extends Thread {

        private Handler handler;
        private boolean isRunning;
        private Object[] args;

        public CallerThread(Object... args) {
            // new Handler() binds to the looper of the thread constructing the CallerThread, which
            // is the doCall caller, so that thread must have a Looper.
            handler = new Handler();
            // The argument array is copied so later changes to the caller's array do not reach
            // callApi; the elements themselves are shared.
            this.args = args.clone();
            isRunning = false;
        }

        @Override
        public void run() {
            isRunning = true;
            try {
                final T result = callApi(args);
                if (isRunning) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onSuccess(result);
                        }
                    });
                }
            } catch (final Exception exception) {
                if (isRunning) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onError(exception);
                        }
                    });
                }
            } finally {
                // Runs after either branch, marking the thread as finished.
                terminateImpl();
            }
        }

        private synchronized void terminateImpl(){
            isRunning = false;
            interrupt();
        }

    }

    public void doCall (Object... args){
        CallerThread thread = new CallerThread(args);
        thread.start();
    }

}
