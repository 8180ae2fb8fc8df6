package me.welretor.image;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.welretor.ActivityLifeCycleHandler;
import me.welretor.WelreTorApplication;
import me.welretor.ProfileFillerActivity;
import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.api.MicroApps;
import me.welretor.api.model.Configuration;
import me.welretor.api.model.Grid;
import me.welretor.api.model.v2.services.DataDumpFetcher;
import me.welretor.api.model.v2.services.UserDumpFetcher;
import me.welretor.api.model.v2.services.UsersInAppFetcher;
import me.welretor.cloudconfig.CloudConfigSetting;
import me.welretor.ui.ActivityFeedFragment;
import me.welretor.ui.ActivityFeedFragmentActivity;
import me.welretor.ui.OnboardingFlowActivity;
import me.welretor.ui.TTUrlFragment;
import me.welretor.ui.TTUrlFragmentActivity;
import me.welretor.ui.WebSiteFragment;
import me.welretor.ui.dialog.GuestModeLogoutAlertDialog;
import me.welretor.ui.phone.WebsiteFragmentActivity;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.CloudConfigFileManager;
import me.welretor.util.CrashReportUtils;

import org.apache.commons.lang.StringUtils;

public class Utils {

    /**
     * The private constructor stops instances being made, so every member is reached through the
     * class name.
     */
    private Utils() {
    }

    /**
     * Holds the simple class name, "Utils", which is used as the tag for every log line this class
     * writes.
     */
    private static final String TAG = getLoggerTag(Utils.class);

    /**
     * 8 * 1024 = 8192 bytes. This is the buffer size storeBitmap(InputStream, String) uses to
     * batch its single-byte writes into larger disk writes.
     */
    public static final int IO_BUFFER_SIZE = 8 * 1024;

    /**
     * These four labels are the only values getAssetsPackageType returns, one for each
     * screen-density band.
     */
    private static final String ASSETS_LOW = "low";
    private static final String ASSETS_MEDIUM = "medium";
    private static final String ASSETS_HIGH = "high";
    private static final String ASSETS_XHIGH = "xhigh";

    public static String getLoggerTag(@SuppressWarnings("rawtypes") Class clazz) {
        return clazz.getSimpleName();
    }

    /**
     * Workaround for the HTTP connection reuse bug pre-Froyo.
     */
    public static void disableConnectionReuseIfNecessary() {
        // HTTP connection reuse which was buggy pre-froyo
        if (hasHttpConnectionBug()) {
            // The property is changed only on builds below FROYO, as hasHttpConnectionBug decides.
            // On newer builds the JVM default stays in place.
            System.setProperty("http.keepAlive", "false");
        }
    }

    /**
     * On older builds the size is computed as bytes per row times the row count. For example, 400
     * bytes per row and 100 rows gives 40000 bytes.
     */
    @SuppressLint("NewApi")
    public static int getBitmapSize(Bitmap bitmap) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            return bitmap.getByteCount();
        }
        return bitmap.getRowBytes() * bitmap.getHeight();
    }

    /**
     * Builds before GINGERBREAD cannot query this, so the method returns true and callers treat
     * the storage as removable.
     */
    @SuppressLint("NewApi")
    public static boolean isExternalStorageRemovable() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            return Environment.isExternalStorageRemovable();
        }
        return true;
    }

    /**
     * On builds before FROYO the path is built by hand as the external storage root plus
     * "/Android/data/<package>/cache/". That folder is not created here, so callers must create it
     * before writing.
     */
    public static File getExternalCacheDir(Context context) {
        File cache = null;
        // Before Froyo we need to construct the external cache dir ourselves
        if (hasExternalCacheDir()) {
            cache = context.getExternalCacheDir();
        } else {
            String cacheDir = "/Android/data/" + context.getPackageName()
                    + "/cache/";
            cache = new File(Environment.getExternalStorageDirectory()
                    .getPath() + cacheDir);
        }
        return cache;
    }

    /**
     * Both branches return free bytes that this app can use on the volume that holds the path.
     */
    @SuppressLint("NewApi")
    public static long getUsableSpace(File path) {
        long l = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            l = path.getUsableSpace();
        } else {
            StatFs stats = new StatFs(path.getPath());
            // Each factor is cast to long before multiplying so the product cannot overflow int.
            // For example, 4096-byte blocks times 1,000,000 free blocks is about 4.1e9, which is
            // above Integer.MAX_VALUE.
            l = (long) stats.getBlockSize() * (long) stats.getAvailableBlocks();
        }
        return l;
    }

    /**
     * Returns the per-app heap limit in megabytes that ActivityManager reports.
     */
    public static int getMemoryClass(Context context) {
        return ((ActivityManager) context.getSystemService(
                Context.ACTIVITY_SERVICE)).getMemoryClass();
    }

    public static boolean hasHttpConnectionBug() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO;
    }

    public static boolean hasExternalCacheDir() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
    }

    public static boolean hasActionBar() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * Swaps the size suffix of an image URL. The method keeps everything up to and including the
     * last separator, which is "_" for noface URLs and "-" otherwise, and then appends
     * sizefileName. For example, ".../abc-S100x100.jpg" with "S640x960.jpg" becomes
     * ".../abc-S640x960.jpg". If no separator exists, the index is -1 and the result is just
     * sizefileName.
     */
    public static String formatImageSizeUrl(String url, String sizefileName) {

        if (url == null) {
            return null;
        }
        int indexofDash;
        if (isUrlNoFaceImage(url)) {
            indexofDash = url.lastIndexOf("_");
        } else {
            indexofDash = url.lastIndexOf("-");
        }

        // Any URL that contains ".png", in any letter case, is returned unchanged. The check uses
        // a lowercased copy, but the substring is cut from the original URL.
        if (!url.toLowerCase(Locale.US).contains(".png")) {
            url = url.substring(0, indexofDash + 1);
            url += sizefileName;
        }

        return url;
    }

    /**
     * Picks the suffix family that matches the URL type and then delegates the rewrite to
     * formatImageSizeUrl. The context must be an Activity, because both suffix helpers cast it.
     */
    public static String formatFullScaleImageSizeUrl(String url, Context context) {

        if (isUrlNoFaceImage(url)) {
            return Utils.formatImageSizeUrl(url, Utils.getNoFaceImageSizeToBeDownloaded(context));
        } else {
            return Utils.formatImageSizeUrl(url, Utils.getImageSizeTobeDownloaded(context));
        }
    }

    public static boolean isUrlNoFaceImage(String url) {
        return url != null && url.toLowerCase(Locale.US).contains("noface_");
    }

    /**
     * Maps the screen's densityDpi to a noface file suffix. 160, 213 and 240 give "320.jpg", and
     * every other value, including 120, gives "640.jpg". The context must be an Activity.
     */
    public static String getNoFaceImageSizeToBeDownloaded(Context context) {
        String s = null;
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay()
                .getMetrics(dm);

        switch (dm.densityDpi) {
            case 160:
            case 213:
            case 240:
                s = "320.jpg";
                break;
            case 320:
            case 480:
                s = "640.jpg";
                break;
            default:
                s = "640.jpg";
                break;
        }

        return s;
    }

    /**
     * Works like the noface version but returns the "S"-prefixed width-by-height suffix. 160, 213
     * and 240 give "S320x480.jpg", and all other densities give "S640x960.jpg".
     */
    public static String getImageSizeTobeDownloaded(Context context) {
        String s = null;
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay()
                .getMetrics(dm);

        switch (dm.densityDpi) {
            case 160:
            case 213:
            case 240:
                s = "S320x480.jpg";
                break;
            case 320:
            case 480:
                s = "S640x960.jpg";
                break;
            default:
                s = "S640x960.jpg";
                break;
        }

        return s;

    }

    /**
     * Returns the larger of the two pixel dimensions, so a 1080x1920 display yields 1920 in either
     * orientation.
     */
    public static int getLongestSideofScreen(Activity context) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        int max;
        context.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int height = displaymetrics.heightPixels;
        int width = displaymetrics.widthPixels;
        max = height > width ? height : width;
        return max;
    }

    /**
     * Uses a hidden folder at the external storage root when that storage is mounted, and
     * otherwise uses the app's internal cache dir. The folder is created when it is missing, but
     * the mkdirs result is not checked.
     */
    public static File getCacheDir(Context context) {
        File mediaStorageDir;
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            mediaStorageDir = new File(Environment.getExternalStorageDirectory(),
                    ".hivecache");

        } else {

            mediaStorageDir = context
                    .getCacheDir();
        }

        if (!mediaStorageDir.exists()) {
            mediaStorageDir.mkdirs();
        }

        return mediaStorageDir;
    }

    public static float getScreenWidthinDp(Activity acitivity) {
        DisplayMetrics dm = new DisplayMetrics();
        acitivity.getWindowManager().getDefaultDisplay()
                .getMetrics(dm);
        float screenDensity = acitivity.getResources().getDisplayMetrics().density;
        // Divides pixels by the density scale. For example, 1080 px at density 3.0 gives 360 dp.
        return dm.widthPixels / screenDensity;
    }

    /**
     * Reads the default display through WINDOW_SERVICE, so unlike the Activity-cast helpers it
     * accepts any Context. The int pixel width is returned widened to float.
     */
    public static float getScreenWidthInPixels(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        return dm.widthPixels;
    }

    public static float getScreenHeightInPixels(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        return dm.heightPixels;
    }

    /**
     * Writes the bitmap as a JPEG at quality 100 into path, creating the folders first. The file
     * name is the current time in milliseconds plus ".jpg".
     */
    public static File storeBitmap(Bitmap bitmap, String path) {
        File directory = new File(path);
        directory.mkdirs();
        String filename = System.currentTimeMillis() + ".jpg";
        File storedBitmap = new File(directory, filename);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(storedBitmap);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.close();
        } catch (FileNotFoundException e) {
            CrashReportUtils.reportException(e);
            Log.e(TAG, "Error storing bitmap to path " + storedBitmap.getAbsolutePath(), e);
        } catch (IOException e) {
            CrashReportUtils.reportException(e);
            Log.e(TAG, "Error storing bitmap to path " + storedBitmap.getAbsolutePath(), e);
        }
        // The File is returned in every case, including after a caught error, so callers have to
        // check the file itself to learn whether it was written.
        return storedBitmap;
    }

    /**
     * Copies the raw stream bytes into a new timestamp-named ".jpg" file under path without
     * decoding them. The caller keeps ownership of inputStream, because this method reads it to
     * the end but never closes it.
     */
    public static File storeBitmap(InputStream inputStream, String path) {
        File directory = new File(path);
        directory.mkdirs();
        String filename = System.currentTimeMillis() + ".jpg";
        File storedBitmap = new File(directory, filename);
        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(storedBitmap);
            BufferedOutputStream out = new BufferedOutputStream(fos, IO_BUFFER_SIZE);
            int b;
            // read() returns one byte at a time, and -1 marks the end of the stream. The
            // BufferedOutputStream batches these bytes into writes of IO_BUFFER_SIZE.
            while ((b = inputStream.read()) != -1) {
                out.write(b);
            }
            out.flush();
            out.close();
        } catch (FileNotFoundException e) {
            CrashReportUtils.reportException(e);
            Log.e(TAG, "Error storing bitmap", e);
        } catch (IOException e) {
            CrashReportUtils.reportException(e);
            Log.e(TAG, "Error storing bitmap", e);
        } catch (NullPointerException e) {
            CrashReportUtils.reportException(e);
            Log.e(TAG, "Error storing bitmap", e);
        }

        return storedBitmap;
    }

    /**
     * Queries the media DATA column for contentUri and parses the first row's value into a Uri.
     * The method returns null when the query yields no cursor, the cursor has no rows, or the
     * stored path is null.
     */
    public static Uri getRealPathFromURI(Context context, Uri contentUri) {
        Uri uri = null;
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
        if (cursor == null) {
            return uri;
        }
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        String path = null;
        if (cursor.moveToFirst()) {
            path = cursor.getString(column_index);
        }
        cursor.close();
        if (path != null) {
            uri = Uri.parse(path);
        }
        return uri;
    }

    /**
     * Returns true only when PackageManager resolves some activity for the intent. Callers can
     * check this before startActivity to avoid ActivityNotFoundException.
     */
    public static boolean canIntentBeHandled(Context context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        ResolveInfo info = packageManager.resolveActivity(intent, 0);
        return info != null;
    }

    /**
     * Returns densityDpi exactly as the display reports it, with no rounding to a bucket. The
     * context must be an Activity.
     */
    public static int getDensityBucket(Context context) {
        int bucket;
        DisplayMetrics display = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay()
                .getMetrics(display);
        bucket = display.densityDpi;
        return bucket;
    }

    public static boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Returns true only when UIUtils.isLessThenICS is false and ActivityLifeCycleHandler reports
     * that the app is not in the foreground. In every other case it returns false.
     */
    public static boolean isApplicationBroughtToBackground() {
        boolean isBackground = false;
        if (!UIUtils.isLessThenICS()
                && !ActivityLifeCycleHandler.isAppInForeground()) {
            isBackground = true;
        }
        return isBackground;
    }

    /**
     * Takes the top edge of the window's visible display frame as the status bar height in pixels.
     */
    public static int getStatusBarHeight(Window window) {
        Rect rectgle = new Rect();
        window.getDecorView().getWindowVisibleDisplayFrame(
                rectgle);
        int statusBarHeight = rectgle.top;
        return statusBarHeight;
    }

    /**
     * Returns an empty string, rather than null, when the app's own package cannot be found. The
     * error is also reported and logged.
     */
    public static String getAppVersion(Context context) {
        String version = "";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            CrashReportUtils.reportException(e);
            Log.e(TAG, "Error retrieving app version", e);
        }
        return version;
    }

    /**
     * Opens the URL with ACTION_VIEW. The intent is started without a resolve check, so pair this
     * with canIntentBeHandled when a handler may be missing.
     */
    public static void browseWebsite(Context context, String url) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        context.startActivity(i);
    }

    /**
     * Writes null fields and maps Java field names to upper camel case. For example, field
     * userName becomes JSON key "UserName".
     */
    public static Gson createGsonParser() {
        return new GsonBuilder().serializeNulls().setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE).create();
    }

    /**
     * Uses the same settings as createGsonParser and adds a date pattern with milliseconds and a
     * numeric time zone offset, for use with the v2 API models.
     */
    public static Gson createV2GsonParser() {
        return new GsonBuilder().serializeNulls().setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE).setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").create();
    }

    /**
     * Sends an app-wide broadcast with the action "me.welretor.suicide". What happens next depends
     * on the receivers registered for that action.
     */
    public static void sendSuicideBroadcast(Context context) {
        Intent intent = new Intent();
        intent.setAction("me.welretor.suicide");
        context.sendBroadcast(intent);
    }

    /**
     * When the context is an Activity, it is finished with RESULT_OK before the broadcast is sent
     * and the onboarding flow is started. The order matters: the onboarding activity is started
     * last, after the current screen has been finished.
     */
    public static void logout(Context context) {
        WelreTorApplication.getInstance().setLoggedOut(false);
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
        }
        sendSuicideBroadcast(context);
        Intent intent = OnboardingFlowActivity.createIntent(context);
        context.startActivity(intent);
    }

    /**
     * Looks up a string resource whose name is microappName with spaces turned into underscores.
     * For example, "Activity Feed" is looked up as "Activity_Feed". If no such resource exists,
     * the id is 0 and the input is returned unchanged. microappName must not be null.
     */
    public static String getLocalizeString(Context context, String microappName) {
        String localizedString = microappName;
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier(microappName.replace(" ", "_"), "string", context.getPackageName());
        if (resourceId > 0) {
            try {
                localizedString = context.getString(resourceId);
            } catch (Exception e) { //TODO: find better exception to catch
                Log.e(TAG, e.getLocalizedMessage(), e);
            }
        }
        return localizedString;
    }

    /**
     * Builds the recipient list from the comma-separated SUPPORT_EMAIL setting and falls back to a
     * built-in address when the list is empty. Any exception, including the lack of an activity to
     * handle the email intent, ends in a toast.
     */
    public static void sendSupportEmail(Context context) {
        try {
            ArrayList<String> supportEmailAddresses = new ArrayList<String>();
            final String supportEmail = CloudConfigFileManager.getSetting(context, CloudConfigSetting.SUPPORT_EMAIL);
            if (!StringUtils.isBlank(supportEmail)) {
                // The split does not trim. For example, "a@x, b@y" yields "a@x" and " b@y", with a
                // leading space in the second entry.
                String[] emails = supportEmail.split(",");
                for (String email : emails) {
                    supportEmailAddresses.add(email);
                }
            }

            String pName = context.getPackageName();
            PackageManager pm = context.getPackageManager();
            String appName;
            try {
                // The app label is used in the subject line. If it cannot be read, the package
                // name is used instead.
                appName = (String) pm.getApplicationLabel(pm.getApplicationInfo(pName, 0));
            } catch (PackageManager.NameNotFoundException e) {
                CrashReportUtils.reportException(e);
                appName = pName;
            }

            if (supportEmailAddresses == null || supportEmailAddresses.size() == 0) {
                supportEmailAddresses = new ArrayList<String>();
                supportEmailAddresses.add("support@mail.example");
            }

            final Intent intent = newEmailIntent(context, supportEmailAddresses, "Regarding " + appName
                    + " Android App", "", "team@mail.example");

            context.startActivity(intent);

        } catch (Exception e) {
            CrashReportUtils.reportException(e);
            Toast.makeText(context, R.string.no_email_account_found_to_complete_this_action, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds an ACTION_SEND intent but does not start it. Both EMAIL and CC are passed as string
     * arrays, as the extras expect, so the single cc address is wrapped in a one-element array.
     */
    public static Intent newEmailIntent(Context context, ArrayList<String> address, String subject, String body, String cc) {

        String[] toAddresses = address.toArray(new String[address.size()]);

        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, toAddresses);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_CC, new String[]{cc});

        // The "message/rfc822" type limits the choice of handlers to apps that accept email
        // messages.
        intent.setType("message/rfc822");

        return intent;
    }

    /**
     * The non-greedy pattern removes each img tag on its own instead of everything between the
     * first and last tag. For example, "a<img src=x>b&amp;c" becomes "ab &c", because "&amp;" is
     * replaced with a space followed by "&".
     */
    public static String stripHtmlImageTags(String text) {
        return text.replaceAll("<img.*?>", "").replaceAll("&amp;", " &");
    }

    public static void startMainActivity(Context context) {
        fetchStartUpData();
        Intent intent;
        final String startAppUrl = CloudConfigFileManager.getSetting(context, CloudConfigSetting.START_APP_URL);
        if (!StringUtils.isBlank(startAppUrl)) {
            if (startAppUrl.startsWith("http")) {
                intent = new Intent(context, WebsiteFragmentActivity.class);
                // The website screen reads the URL from the "ARGS" extra.
                intent.putExtra("ARGS", startAppUrl);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
            } else if (startAppUrl.startsWith("tt://") || startAppUrl.startsWith("dd://")) {
                intent = TTUrlFragmentActivity.createIntent(context, startAppUrl);
                context.startActivity(intent);
            }
        } else {
            intent = ActivityFeedFragmentActivity.createIntent(context);
            context.startActivity(intent);
        }
    }

    /**
     * Calls the data dump, user dump and users-in-app fetchers in that order. The two dump
     * fetchers are passed null.
     */
    public static void fetchStartUpData() {
        DataDumpFetcher.fetchDump(null);
        UserDumpFetcher.fetchDump(null);
        UsersInAppFetcher.fetchDump();
    }

    /**
     * Uses the same START_APP_URL routing as startMainActivity but returns a fragment. Here any
     * non-blank value without an "http" prefix goes to TTUrlFragment, with no scheme check.
     */
    public static Fragment getStartUpFragment(Context context) {
        Fragment fragment;
        final String startAppUrl = CloudConfigFileManager.getSetting(context, CloudConfigSetting.START_APP_URL);
        if (StringUtils.isBlank(startAppUrl)) {
            fragment = new ActivityFeedFragment();
        } else {
            if (startAppUrl.startsWith("http")) {
                fragment = WebSiteFragment.createFragment(startAppUrl);
            } else {
                fragment = TTUrlFragment.createFragment(startAppUrl);
            }
        }
        return fragment;
    }

    /**
     * Scans the grid of the event configuration loaded from the application instance and stops at
     * the first entry whose micro app is favorites. An empty grid yields false.
     */
    public static boolean isBookmarksMicroappsPresent(Context context) {
        boolean bookmarksPresent = false;
        Configuration config = CloudConfigFileManager.getEventConfig(WelreTorApplication.getInstance()).getConfiguration();
        List<Grid> gridItems = config.getGrid();
        for (Grid gridItem : gridItems) {
            if (gridItem.getMicroAppsProperty().getMicroApps() == MicroApps.favorites) {
                bookmarksPresent = true;
                break;
            }
        }
        return bookmarksPresent;
    }

    /**
     * In guest mode, this opens the profile filler when registration is enabled and shows the
     * guest logout dialog when it is not. The return value is just the guest-mode flag, so callers
     * learn whether one of those two actions was triggered.
     */
    public static boolean checkAndHandleGuestMode(Context context) {

        boolean guestModeEnabled = StateManager.isGuestMode(context);
        boolean registrationEnabled = CloudConfigFileManager.isSettingEnabled(context, CloudConfigSetting.REGISTRATION_ENABLED);

        if (guestModeEnabled && registrationEnabled) {
            Intent intent = ProfileFillerActivity.createIntent(context);
            context.startActivity(intent);
        } else if (guestModeEnabled && !registrationEnabled) {
            GuestModeLogoutAlertDialog dialog = new GuestModeLogoutAlertDialog(context);
            dialog.show();
        }

        return guestModeEnabled;
    }

    /**
     * Returns null only for a null context. Otherwise it tries the "icon" argument from the assets
     * zip and falls back to R.drawable.icon when there are no arguments or the read throws.
     */
    public static Drawable getErrorIcon(Context context, Bundle arguments) {

        Drawable errorIcon = null;

        if (context != null) {
            if (arguments != null) {
                final String iconString = arguments.getString("icon");
                try {
                    errorIcon = new BitmapDrawable(CloudConfigFileManager.readImageFromAssetsZip(iconString, context, CloudConfigFileManager.ImageType.GRID));
                } catch (Exception e) {
                    CrashReportUtils.reportException(e);
                }
            }

            if (errorIcon == null) {
                errorIcon = context.getResources().getDrawable(R.drawable.icon);
            }
        }
        return errorIcon;
    }

    /**
     * Returns only the first character of a non-blank name, so "Ann Lee" gives "A". Null, empty
     * and whitespace-only names give "".
     */
    public static String parseInitials(String name) {
        return StringUtils.isNotBlank(name) ? "" + name.charAt(0) : "";
    }

    /**
     * Reads densityDpi from the context's resources, so any Context works here. 120 maps to low,
     * 160 to medium, 213 and 240 to high, and 320, 480 and all other values, such as 640, to
     * xhigh.
     */
    public static String getAssetsPackageType(Context context) {
        String s = null;
        DisplayMetrics dm = context.getResources().getDisplayMetrics();

        switch (dm.densityDpi) {
            case 120://LDPI
                s = ASSETS_LOW;
                break;
            case 160:
                s = ASSETS_MEDIUM;
                break;
            case 213:
            case 240:
                s = ASSETS_HIGH;
                break;
            case 320:
            case 480:
                s = ASSETS_XHIGH;
                break;
            default:
                s = ASSETS_XHIGH;
                break;
        }

        return s;
    }
}
