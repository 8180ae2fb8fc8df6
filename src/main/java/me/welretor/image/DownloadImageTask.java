package me.welretor.image;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import me.welretor.R;
import me.welretor.action.AsyncTasker;
import me.welretor.util.CrashReportUtils;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DownloadImageTask extends AsyncTasker<File> {
	
	private static final String TAG = DownloadImageTask.class.getSimpleName();

    private Context mContext;

    private static final String IMAGE_DIR = "Hive";
    
    /**
     * Defaults to true, so the two-argument constructor saves to external storage and opens a
     * viewer afterwards.
     */
    private boolean mViewInGallery = true;

    /**
     * Only used when mViewInGallery is false; if it stays null, the scan result is dropped.
     */
    private IImageDownloadedCallback mImageDownloadedCallback;

    public DownloadImageTask(Context context, String message) {
        super(context, message);
        mContext = context;
    }

    public DownloadImageTask(Context context, String message, boolean viewInGallery) {
        super(context, message);
        mContext = context;
        mViewInGallery = viewInGallery;
    }

    public void setImageDownloadedCallback(IImageDownloadedCallback imageDownloadedCallback) {
        mImageDownloadedCallback = imageDownloadedCallback;
    }

    @Override
    public void onAsynTaskComplete(File downloadedBitmap) {
        if (downloadedBitmap != null) {
            Toast.makeText(mContext, mContext.getString(R.string.image_downloaded), Toast.LENGTH_SHORT).show();

            // The scan yields the Uri that the listener uses to view or report the image; with
            // mViewInGallery false and no callback set, nothing further happens.
            MediaScannerConnection.scanFile(mContext,
                    new String[]{downloadedBitmap.getAbsolutePath()}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {

                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            if (mViewInGallery) {
                                Intent viewImageIntent = new Intent();
                                viewImageIntent.setAction(Intent.ACTION_VIEW);
                                viewImageIntent.setData(uri);
                                mContext.startActivity(viewImageIntent);
                            } else if (mImageDownloadedCallback != null) {
                                mImageDownloadedCallback.imageDownloaded(uri);
                            }
                        }
                    });
        } else {
            Toast.makeText(mContext, mContext.getString(R.string.unable_to_download_image), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public File doTask(String... data) {
        // Only the first argument is read, and it must be non-null because downloadBitmap calls
        // startsWith on it.
        String url = data[0];
        InputStream inputStream = downloadBitmap(url);
        String filePath;
        if (mViewInGallery) {
            filePath = Environment.getExternalStorageDirectory().toString() + "/" + IMAGE_DIR;
        } else {
            filePath = Utils.getCacheDir(mContext).getAbsolutePath();
        }
        // inputStream is null when either download path failed, and is passed on to storeBitmap
        // unchanged.
        return Utils.storeBitmap(inputStream, filePath);
    }

    private InputStream downloadBitmap(String url) {
        if (url.startsWith("content://")) {
            return downloadBitmapContentUri(url);
        } else {
            return downloadBitmapHttp(url);
        }
    }

    private InputStream downloadBitmapHttp(String url) {
        InputStream inputStream = null;
        try {
            HttpGet httpGet = new HttpGet(url);
            HttpClient httpClient = new DefaultHttpClient();
            HttpResponse httpResponse = httpClient.execute(httpGet);

            final int statusCode = httpResponse.getStatusLine().getStatusCode();
            // Any status other than 200, such as 404, is logged and leaves the stream null.
            if (statusCode != HttpStatus.SC_OK) {
                Log.e(TAG, "Error downloading image. Status code: " + statusCode + ", URL: " + url);
            } else {
                HttpEntity entity = httpResponse.getEntity();
                inputStream = entity.getContent();
            }
        } catch (ClientProtocolException e) {
        	CrashReportUtils.reportException(e);
            Log.e(TAG, "Error downloading image from url: " + url, e);
        } catch (IOException e) {
        	CrashReportUtils.reportException(e);
            Log.e(TAG, "Error downloading image from url: " + url, e);
        }
        return inputStream;
    }

    private InputStream downloadBitmapContentUri(String url) {
        InputStream inputStream = null;
        if (url != null) {
            Uri uri = Uri.parse(url);
            try {
                // A missing or unreadable target raises FileNotFoundException, which is reported
                // and yields null.
                inputStream = mContext.getContentResolver().openInputStream(uri);
            } catch (FileNotFoundException e) {
            	CrashReportUtils.reportException(e);
                Log.e(TAG, "Error downloading image from content URI: " + url, e);
            }
        }
        return inputStream;
    }
}
