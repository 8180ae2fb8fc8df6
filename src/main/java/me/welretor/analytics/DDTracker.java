/*
 * Records user activity as metrics, writing each one as a JSON file in a cache subfolder and
 * uploading them to the server in batches of up to ten. Each public track method builds a metric
 * from createBaseMetric, fills in type-specific data and hands it to track, which checks it,
 * stores it and then calls processApiSync. A sync reads the first files in sorted order, posts
 * them through ApiCaller, and on completion deletes them and checks again, so a backlog drains
 * batch by batch. The mIsProcessing flag, read and written under the instance lock, keeps one
 * batch in flight at a time.
 */
package me.welretor.analytics;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import me.welretor.WelreTorApplication;
import me.welretor.EventConfigManager;
import me.welretor.StateManager;
import me.welretor.action.ApiCaller;
import me.welretor.api.ServerApi;
import me.welretor.api.model.Admin;
import me.welretor.api.model.GlobalUser;
import me.welretor.api.model.v2.Metric;
import me.welretor.api.model.v2.ViewData;
import me.welretor.api.model.v2.requests.SessionData;
import me.welretor.api.model.v2.requests.UserActionData;
import me.welretor.api.services.ResponseException;
import me.welretor.image.Utils;
import me.welretor.util.ISO8601;
import me.welretor.util.LogUtils;

import org.apache.commons.lang.StringUtils;

/**
 * Class that is responsible for tracking user interaction within the app.
 * All the data will be persisted on the device and sent to server in batches.
 *
 * Entry point for the class is {@code DDTracker#getInstance()} to get the object of the class
 */
public class DDTracker implements IDDAnalyticsManager {

    private static final String TAG = LogUtils.getTag(DDTracker.class);

    /**
     * Preference key under which the anonymous id is kept across launches.
     */
    private static final String ANON_ID = "anon_id";

    /**
     * Upper bound on metrics per upload, and the file count that triggers an unforced sync.
     */
    private static final int MAX_REQUEST_BATCH = 10;

    private static Gson sGsonSerializer = Utils.createV2GsonParser();

    /**
     * Field initializers run before the constructor body, so this already holds the stored id, if
     * any, when makeAnonymousId checks it.
     */
    String mAnonymousId = StateManager.getPersistedString(WelreTorApplication.getInstance(), ANON_ID);

    private static DDTracker sAnalytics = null;

    private Context mContext;

    /**
     * Last timestamp used as a file name; getFileForMetric compares against it so a name is not
     * reused.
     */
    private long mCurrentTimeStamp;

    /**
     * True while a batch upload is outstanding; read and written only through the synchronized
     * getter and setter.
     */
    private boolean mIsProcessing;

    private DDTracker(Context context) {
        mContext = context;
        makeAnonymousId();
    }

    /**
     * Created lazily on the first call, with the application instance as context, so the tracker
     * is not tied to any single screen.
     */
    public static DDTracker getInstance() {
        if (sAnalytics == null) {
            sAnalytics = new DDTracker(WelreTorApplication.getInstance());
        }
        return sAnalytics;
    }

    private boolean track(Metric metric) {
        return track(metric, false);
    }
    /**
     * Stores the metric on the device and triggers a sync with the server.
     *
     * @param metric
     *         - Main metric object that needs to be tracked @see Metric
     * @param forceSync
     *         - sync even if fewer than a full batch of metrics is stored
     * @return If this metric was successfully tracked.
     *         - true, when the given metric was valid and was stored on device.
     *         - false, otherwise.
     */
    private boolean track(Metric metric, boolean forceSync) {
        // A metric is stored only if it carries an anonymous or global user id; otherwise nothing
        // is written and no sync is attempted.
        if (metric == null || !isValidMetric(metric)) {
            return false;
        }
        File metricFile = getFileForMetric(metric);
        try {
            // Each metric gets its own file, so a failed write affects only this metric.
            JsonWriter jw = new JsonWriter(new FileWriter(metricFile));
            sGsonSerializer.toJson(metric, new TypeToken<Metric>() {
            }.getType(), jw);
            jw.flush();
            jw.close();
            // Sync is checked after every successful write; unforced, it fires only once at least
            // ten files are waiting.
            processApiSync(forceSync);
            return true;
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return false;
    }

    private void processApiSync(boolean forceSync) {
        File dir = getDeviceCacheDirectory();
        final File[] files = getFilesInDir(dir);
        int size = files.length;
        // Example: nine files are stored, a view is tracked, the tenth file is written and a batch
        // of ten is sent; with forceSync even one file is sent. While a batch is in flight nothing
        // happens and the files wait for a later call.
        if ((forceSync || size >= MAX_REQUEST_BATCH) && !isProcessing()) {
            setIsProcessing(true);
            final File[] toProcessFiles = getFilesToSync(dir, files);
            // Files whose contents cannot be parsed are left out of this list but stay in
            // toProcessFiles, so they are deleted along with the batch.
            final List<Metric> metrics = getMetricListFromFiles(toProcessFiles);
            syncMetric(metrics, toProcessFiles);
        }
    }

    private void syncMetric(List<Metric> metrics, final File[] processedFiles) {
        ApiCaller<Boolean> caller = new ApiCaller<Boolean>(mContext, "Syncing Metric") {
            @Override
            protected Boolean callApi(Object... params) throws ResponseException {
                // Reads back the metric list that is passed to doCall below.
                return ServerApi.syncMetric((List<Metric>) params[0]);
            }

            @Override
            protected void onCallback(Boolean aBoolean, Object... params) {
                deleteSyncedFiles(processedFiles);
            }

            @Override
            protected void onError(ResponseException e) {
                Log.e(TAG, e.getMessage(), e);
                // keep the files for a later retry on this error code
                if (e.getErrorCode() == 1000) {
                    // Only clears the flag, with no immediate retry; the kept files go out once a
                    // later track call triggers processApiSync again.
                    setIsProcessing(false);
                } else {
                    // Any other error deletes the batch exactly as a success would, so those
                    // metrics are not sent again.
                    deleteSyncedFiles(processedFiles);
                }
            }
        };
        caller.doCall(metrics);
    }

    private void deleteSyncedFiles(File[] processedFiles) {
        for (int i = 0; i < processedFiles.length; i++) {
            File f = processedFiles[i];
            if (!f.delete()) {
                // A file that cannot be deleted stops processing with an unchecked exception, and
                // the processing flag stays set.
                throw new RuntimeException("Can't delete files.Analytics will not work");
            }
        }
        // Clearing the flag before the re-check lets the recursive call start the next batch.
        // Example: with 23 files, ten go out, then ten more, and the last three wait for the next
        // trigger.
        setIsProcessing(false);
        processApiSync(false);
    }

    @Override
    public void trackViewWithValue(String controller, String targetId) {
        trackViewWithValue(controller, targetId, null);
    }

    @Override
    public void trackViewWithValue(String controller, String targetId, String metadata) {
        final Metric metric = createBaseMetric();
        // View metrics use type 3; blank metadata and target ids are left unset rather than stored
        // as empty strings.
        metric.setMetricType(3);
        if (!StringUtils.isBlank(metadata)) {
            metric.setMetadata(metadata);
        }
        final ViewData viewData = new ViewData();
        viewData.setController(controller);
        if (!StringUtils.isBlank(targetId)) {
            viewData.setTargetId(targetId);
        }
        metric.setViewData(viewData);
        track(metric);
    }

    @Override
    public void trackViewWithValue(String controller) {
        trackViewWithValue(controller, null);
    }

    @Override
    public void trackStartSession() {
        final Metric metric = createBaseMetric();
        metric.setMetricType(1);
        final SessionData sessionData = SessionData.generateDefault();
        metric.setSessionData(sessionData);
        track(metric);
    }

    @Override
    public void trackEndSession() {
        final Metric metric = createBaseMetric();
        // Unlike start-session, end-session forces a sync, so stored metrics are sent even below a
        // full batch.
        metric.setMetricType(2);
        final SessionData sessionData = SessionData.generateDefault();
        metric.setSessionData(sessionData);
        track(metric, true);
    }

    @Override
    public void trackAction(String action, String targetId) {
        final Metric metric = createBaseMetric();
        metric.setMetricType(5);
        final UserActionData userActionData = new UserActionData();
        userActionData.setType(action);
        // Unlike the view methods, the target id is set here even when blank or null.
        userActionData.setTargetId(targetId);
        metric.setUserActionData(userActionData);
        track(metric);
    }
    /*
     * Creates a base metric with default data
     */
    private Metric createBaseMetric() {
        Metric metric = new Metric();
        metric.setCreated(ISO8601.now());

        // A stored global user takes precedence; the anonymous id is used only when there is none.
        final GlobalUser globalUser = StateManager.getGlobalUser(WelreTorApplication.getInstance());
        if (globalUser != null) {
            metric.setGlobalUserId(globalUser.getId());
        } else {
            metric.setAnonymousId(mAnonymousId);
        }
        final Admin selectedEvent = EventConfigManager.getInstance(mContext).getEventConfig();
        // Without a selected event config the metric has no application id, but it still passes
        // validation.
        if (selectedEvent != null) {
            metric.setApplicationId(selectedEvent.getId());
        }
        return metric;
    }

    private void makeAnonymousId() {
        // Generates and stores a random UUID only when none was stored, so the id stays the same
        // across restarts once created.
        if (StringUtils.isEmpty(mAnonymousId)) {
            mAnonymousId = UUID.randomUUID().toString();
            StateManager.keepString(mContext, ANON_ID, mAnonymousId);
        }
    }

    private boolean isValidMetric(Metric metric) {
        boolean isValid = true;

        if (StringUtils.isBlank(metric.getAnonymousId())
                && StringUtils.isBlank(metric.getGlobalUserId())) {
            isValid = false;
            Log.e(TAG, "Either annoymous id or global user id must be given");
        }
        return isValid;
    }

    private File getDeviceCacheDirectory() {
        // Metrics live in a "Welretor" subfolder of the app cache directory, created on first use;
        // if it cannot be created an unchecked exception is thrown.
        File file = new File(mContext.getCacheDir(), "Welretor");
        if (!file.exists()) {
            boolean dirMade = file.mkdir();
            if (!dirMade) {
                throw new RuntimeException("Could not make keen cache directory at: " + file.getAbsolutePath());
            }
        }
        return file;
    }

    private List<Metric> getMetricListFromFiles(File[] files) {
        List<Metric> metricList = new ArrayList<Metric>();
        for (File file :
                files) {
            Metric metric = getMetricFromFile(file);
            if (metric != null) {
                metricList.add(metric);
            }
        }
        return metricList;
    }

    private Metric getMetricFromFile(File file) {
        FileReader fileReader = null;
        try {
            fileReader = new FileReader(file);
            JsonReader jsonReader = new JsonReader(fileReader);
            // An empty file yields null here, which the caller skips.
            Metric metric = sGsonSerializer.fromJson(jsonReader, new TypeToken<Metric>() {
            }.getType());
            fileReader.close();
            jsonReader.close();
            return metric;
        } catch (FileNotFoundException e) {
            Log.e(TAG, e.getMessage(), e);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return null;
    }

    private File getFileForMetric(Metric metric) {
        long nanoTime = System.nanoTime();
        // Two metrics stamped with the same nanosecond reading would share a file, so the name is
        // bumped by one. Example: last name 500, the clock reads 500 again, the file becomes 501.
        // Only the previous name is compared.
        if (mCurrentTimeStamp == nanoTime) {
            nanoTime +=1;
        }
        mCurrentTimeStamp = nanoTime;
        long identifier = mCurrentTimeStamp;
        File file = new File(getDeviceCacheDirectory(), String.valueOf(identifier));
        return file;
    }

    private File[] getFilesToSync(File dir, File[] allFiles) {
        List<File> fileList = Arrays.asList(allFiles);
        // The comparison is a case-insensitive string order on the full path, not numeric: names
        // of equal length sort by time, but "1000" sorts before "999". Because Arrays.asList wraps
        // the array, this also reorders allFiles.
        Collections.sort(fileList, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                return lhs.getAbsolutePath().compareToIgnoreCase(rhs.getAbsolutePath());
            }
        });
        // Takes at most ten files, fewer when a forced sync finds a smaller set.
        final int numfilesToSync = Math.min(MAX_REQUEST_BATCH, fileList.size());
        File[] toBatchFiles = new File[numfilesToSync];
        for (int i = 0; i < numfilesToSync; i++) {
            toBatchFiles[i] = fileList.get(i);
        }
        return toBatchFiles;
    }

    private File[] getFilesInDir(File dir) {
        return dir.listFiles(new NonDirFileFilter());
    }

    /**
     * Excludes subdirectories, so only metric files count toward the batch threshold.
     */
    static class NonDirFileFilter implements FileFilter {

        @Override
        public boolean accept(File pathname) {
            return pathname.isFile();
        }
    }

    public synchronized boolean isProcessing() {
        return mIsProcessing;
    }

    public synchronized void setIsProcessing(boolean isProcessing) {
        this.mIsProcessing = isProcessing;
    }
}
