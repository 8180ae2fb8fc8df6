/*
 * Keeps the current event's config and asset images up to date. downloadConfig fetches the config
 * through ApiCaller. When the server copy is newer, or assets were never downloaded, it saves
 * settings, colors and the updated date. It then either starts CloudConfigFileManager to fetch the
 * asset zip or reports success straight away. shouldDownloadConfig tells callers whether to start
 * this. All timestamps, flags and the last asset URL live in StateManager. DownloadReceiver turns
 * the service's progress and status codes into dialog updates and listener calls.
 */
package me.welretor.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;
import android.widget.Toast;

import java.util.List;

import me.welretor.WelreTorApplication;
import me.welretor.EventConfigManager;
import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.action.ApiCaller;
import me.welretor.api.ServerApi;
import me.welretor.api.model.Admin;
import me.welretor.api.model.Colors;
import me.welretor.api.services.ResponseException;
import me.welretor.image.Utils;
import me.welretor.ui.OnboardingFlowActivity;

import org.apache.commons.lang.StringUtils;

public class ConfigAndAssetsDownloader {

    /**
     * 30 minutes without check for new config silently
     */
    private static final long OLD_CONFIG_MILLISECONDS = 30 * 60 * 1000;

    /**
     * Needs a loaded event config, since callApi reads its id.
     */
    public static void downloadConfig(final Context context, final ConfigAndAssetsDownloadListener listener) {
        final Admin event = EventConfigManager.getInstance(context).getEventConfig();
        ApiCaller<List<Admin>> caller = new ApiCaller<List<Admin>>(context,
                context.getString(R.string.getting_configuration),
                context.getString(R.string.getting_configuration_), "") {

            @Override
            protected List<Admin> callApi(Object... params) throws ResponseException {
                List<Admin> listEvent = ServerApi.getAppConfigV2(event.getId());
                return listEvent;
            }

            @Override
            protected void onCallback(List<Admin> result, Object... params) {
                // Only the first Admin in the result is used. A null or empty result shows a toast
                // and reports an error.
                if (result != null && result.size() > 0) {

                    StateManager.setSyncTime(context, OnboardingFlowActivity.class.getSimpleName() + result.get(0).getId());
                    // Example: a stored date of 1000 and a server date of 2000 means save. With
                    // equal dates, it saves only if assets were never downloaded.
                    if (StateManager.getUpdatedConfigDate(context).getTime() < result.get(0).getUpdated().getTime() ||
                            !StateManager.isAssetsDownloaded(context)) {
                        // This records the time against the locally held event rather than the
                        // fetched config.
                        StateManager.setConfigDownloadedAt(context, event);
                        
                        final Admin config = result.get(0);
                        boolean configSaved = saveConfig(context, config);
                        StateManager.setConfigDownloaded(context, configSaved);
                        keepColors(context, config.getConfiguration().getColors());
                        StateManager.setUpdatedConfigDate(context, result.get(0).getUpdated());

                        final String assetsUrl = config.getAssetPackageUrl();
                        // If the assets are not needed, the flow ends here with success and no
                        // service is started.
                        if (shouldDownloadAssets(context, assetsUrl)) {
                            downloadAssetsZip(context, assetsUrl, listener);
                        } else {
                            listener.onConfigDownloadSuccess();
                        }
                    } else {
                        listener.onConfigDownloadSuccess();
                    }
                } else {
                    Toast.makeText(context, context.getString(R.string.generic_error_message), Toast.LENGTH_SHORT).show();
                    listener.onConfigDownloadError();
                }

            }

            @Override
            protected void onUserCancelation() {
                // Not applied. Is not cancellable
            }

            @Override
            protected boolean isDialogCancellable() {
                // The config call's dialog is declared non-cancellable, matching the empty
                // onUserCancelation.
                return false;
            }

        };
        caller.doCall();
    }

    private static void keepColors(Context context, List<Colors> colors) {
        StateManager.setColors(colors, context);
    }

    private static boolean saveConfig(Context context, Admin config) {
        boolean success = CloudConfigFileManager.saveConfigSettingsAndSetFlags(config, context);
        StateManager.setCurrentEvent(context, config);
        return success;
    }

    public static boolean shouldDownloadConfig(Context context) {
        Admin selectedEvent = EventConfigManager.getInstance(context).getEventConfig();
        // Needs a selected event with a non-blank id and a network connection. Then any one
        // trigger is enough: a newer local event date than the saved one, config or assets never
        // saved, or a stale last download.
        return selectedEvent != null && !StringUtils.isBlank(selectedEvent.getId()) && WelreTorApplication.getInstance().checkNetworkService() &&  //If no network, we don't want to download assets or config
                (selectedEvent.getUpdated().getTime() > StateManager.getUpdatedConfigDate(context).getTime() || //newer config on the server
                        !StateManager.isConfigDownloaded(context) || !StateManager.isAssetsDownloaded(context) || //or it has never been downloaded
                        isConfigOld(context, selectedEvent));
    }

    private static boolean shouldDownloadAssets(Context context, String assetsUrl) {
        // Also downloads again when the package URL differs from the one recorded at the last
        // successful asset download.
        return !StateManager.isAssetsDownloaded(context) || !StateManager.getAssetsUrl(context).equals(assetsUrl); //or it has never been downloaded
    }

    private static boolean isConfigOld(Context context, Admin event) {
        // Example: a config downloaded at 1,000,000 ms counts as old once the current time passes
        // 2,800,000 ms (30 minutes later).
        long someTimeInThePast = System.currentTimeMillis() - OLD_CONFIG_MILLISECONDS;
        long configDownloadedAt = StateManager.getConfigDownloadedAt(context, event);
        return someTimeInThePast > configDownloadedAt;
    }

    protected static void downloadAssetsZip(Context context, String assetPackageUrl,
                                            ConfigAndAssetsDownloadListener listener) {
        ProgressDialog mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setMessage(context.getString(R.string.downloading_assets));
        mProgressDialog.setIndeterminate(false);
        // The maximum of 100 matches the percent values CloudConfigFileManager sends under
        // "progress".
        mProgressDialog.setMax(100);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            // The dialog is not shown on a finishing Activity, but the download still starts.
            if (!activity.isFinishing())
                mProgressDialog.show();
        } else {
            mProgressDialog.show();
        }

        Intent intent = new Intent(context, CloudConfigFileManager.class);
        intent.putExtra(CloudConfigFileManager.ZIPURL, assetPackageUrl);
        // The new Handler makes onReceiveResult run on the calling thread's Looper. The receiver
        // travels to the service as a Parcelable extra.
        DownloadReceiver receiver = new DownloadReceiver(context, new Handler(), assetPackageUrl, mProgressDialog, listener);
        intent.putExtra(CloudConfigFileManager.CLOUD_CONFIG_RECEIVER, receiver);
        context.startService(intent);
    }

    /**
     * Owns the progress dialog once the download starts. It dismisses the dialog on error or
     * finish and marks the assets as downloaded only after a finish without error.
     */
    private static class DownloadReceiver extends ResultReceiver {
        private Context mContext;
        private ProgressDialog mProgressDialog;
        private String mAssetsUrl;
        private ConfigAndAssetsDownloadListener mListener;

        public DownloadReceiver(Context context, Handler handler, String assetsUrl,
                                ProgressDialog mProgressDialog, ConfigAndAssetsDownloadListener listener) {
            super(handler);
            mContext = context;
            mAssetsUrl = assetsUrl;
            this.mProgressDialog = mProgressDialog;
            mListener = listener;
        }

        /**
         * Set by STATUS_ERROR, because the service always sends STATUS_FINISHED afterwards, even
         * after an error.
         */
        private boolean mHasError = false;

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);

            switch (resultCode) {
                case CloudConfigFileManager.STATUS_ERROR:
                    Toast.makeText(mContext, R.string.error_downloading_asssets_, Toast.LENGTH_SHORT).show();
                    if (mProgressDialog != null)
                        mProgressDialog.dismiss();
                    mHasError = true;
                    mListener.onConfigDownloadError();
                    break;
                case CloudConfigFileManager.STATUS_FINISHED:
                    try {
                        if (mProgressDialog != null)
                            mProgressDialog.dismiss();
                    } catch (Exception e) {
                        CrashReportUtils.reportException(e);
                        Log.e(Utils.getLoggerTag(getClass()), e.getMessage() + " ");
                        // After this error report, control still falls through to the success
                        // check below.
                        mListener.onConfigDownloadError();
                    }
                    if (!mHasError) {
                        // Recording the URL here is what lets shouldDownloadAssets skip an
                        // unchanged package next time.
                        StateManager.setAssetsDownloaded(mContext, true, mAssetsUrl);
                        mListener.onConfigDownloadSuccess();
                    }
                    break;
                case CloudConfigFileManager.STATUS_RUNNING:
                    // Reads the same "progress" key the service writes.
                    int progress = resultData.getInt("progress");
                    if (mProgressDialog != null)
                        mProgressDialog.setProgress(progress);
                    break;
            }

        }
    }

    public interface ConfigAndAssetsDownloadListener {
        public void onConfigDownloadSuccess();

        public void onConfigDownloadError();
    }
}
