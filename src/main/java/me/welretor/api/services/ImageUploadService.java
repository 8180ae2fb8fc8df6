/*
 * Uploads one or more images in the background and shows progress in a foreground notification.
 * Static helpers build an intent carrying an id, a list of image URIs and kind flags, then start
 * the service. onHandleIntent resets the per-request fields and encodes every image once to total
 * their byte sizes. It then encodes each image again, uploads it and deletes its media store
 * entry. Upload progress comes back through onUploadTransferUpdate, which refreshes the
 * notification. A toast posted to the main thread reports success or failure.
 */
package me.welretor.api.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Contacts;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import me.welretor.R;
import me.welretor.api.ServerApi;
import me.welretor.api.model.v2.Image;
import me.welretor.http.UploadProgressListener;
import me.welretor.image.ImageResizer;
import me.welretor.ui.ActivityFeedFragmentActivity;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.CrashReportUtils;

public class ImageUploadService extends IntentService implements UploadProgressListener {

    private static final String TAG = ImageUploadService.class.getSimpleName();
    public static final String SERVICE_NAME = "ImageUploaderService";

    public static final String IMAGE_URIS_KEY = "imageUris";
    public static final String ITEM_ID_KEY = "itemId";
    public static final String IS_CHECKIN_KEY = "isCheckinPhoto";
    public static final String PHOTO_UPLOADED_ACTION = "me.welretor.photo_uploaded";
    public static final String PHOTO_UPLOAD_RESULT_KEY = "photoUploadResult";
    public static final String IS_PROFILE_PHOTO_KEY = "isProfilePhoto";
    public static final String IS_CONTACT_PHOTO_KEY = "isContactPhoto";

    public static final int NOTIFICATION_ID = 2603;

    /**
     * Returned from onBind so a bound client can call getsService and reach this instance
     * directly.
     */
    private final IBinder mBinder = new ImageUploadBinder();

    /**
     * Holds the id from ITEM_ID_KEY for any upload kind; the profile branch of uploadPhoto ignores
     * it.
     */
    private String mCheckinId;
    private ArrayList<Uri> mImageUris = new ArrayList<Uri>();

    /**
     * Sum of encoded sizes of all images in the current request; used as the progress bar maximum.
     */
    private int mImagesSize = 0;
    /**
     * Running total of bytes reported through onUploadTransferUpdate across all images of the
     * request.
     */
    private int mBytesUploaded = 0;
    /**
     * Zero-based index of the image being uploaded; it advances only after an upload succeeds.
     */
    private int mCurrentlyUploadingPhoto = 0;

    private boolean mIsCheckinPhoto = false;
    private boolean mIsProfilePhoto = false;
    private boolean mIsContactPhoto = false;

    public class ImageUploadBinder extends Binder {
        ImageUploadService getsService() {
            return ImageUploadService.this;
        }
    }

    public ImageUploadService() {
        super(SERVICE_NAME);
    }

    /**
     * The name is passed to IntentService, which uses it to name its worker thread.
     */
    public ImageUploadService(String name) {
        super(name);
    }

    public static void uploadCheckinPhoto(Context context, String checkInId, Uri imageUri) {
        ArrayList<Uri> urisToUpload = new ArrayList<Uri>();
        urisToUpload.add(imageUri);
        uploadCheckinPhotos(context, checkInId, urisToUpload);
    }

    public static void uploadCheckinPhotos(Context context, String checkinid, ArrayList<Uri> imageUris) {
        Intent intent = createIntent(context, checkinid, imageUris);
        intent.putExtra(IS_CHECKIN_KEY, true);

        context.startService(intent);
    }

    public static void uploadProfilePhotos(Context context, String userId, Uri imageUri) {
        ArrayList<Uri> urisToUpload = new ArrayList<Uri>();
        urisToUpload.add(imageUri);

        Intent intent = createIntent(context, userId, urisToUpload);
        intent.putExtra(IS_PROFILE_PHOTO_KEY, true);

        context.startService(intent);
    }

    /**
     * Sets both flags; uploadPhoto checks the profile flag, so the contact image goes through the
     * profile upload, while getImageBytes loads it through the contacts provider.
     */
    public static void uploadContactProfilePhoto(Context context, String userId, Uri imageUri) {
        ArrayList<Uri> urisToUpload = new ArrayList<Uri>();
        urisToUpload.add(imageUri);

        Intent intent = createIntent(context, userId, urisToUpload);
        intent.putExtra(IS_PROFILE_PHOTO_KEY, true);
        intent.putExtra(IS_CONTACT_PHOTO_KEY, true);

        context.startService(intent);
    }

    private static Intent createIntent(Context context, String id, ArrayList<Uri> imageUris) {
        Intent intent = new Intent(context, ImageUploadService.class);
        intent.putExtra(ITEM_ID_KEY, id);
        intent.putExtra(IMAGE_URIS_KEY, imageUris);

        return intent;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        mCheckinId = intent.getStringExtra(ITEM_ID_KEY);
        mImageUris.clear();
        mImagesSize = 0;
        mBytesUploaded = 0;
        mCurrentlyUploadingPhoto = 0;
        ArrayList<Uri> imageUris = (ArrayList<Uri>) intent.getSerializableExtra(IMAGE_URIS_KEY);
        if (imageUris != null) {
            mImageUris.addAll(imageUris);
        }
        // Flags are set by the presence of the extra, not by its boolean value.
        mIsCheckinPhoto = intent.hasExtra(IS_CHECKIN_KEY);
        mIsProfilePhoto = intent.hasExtra(IS_PROFILE_PHOTO_KEY);
        mIsContactPhoto = intent.hasExtra(IS_CONTACT_PHOTO_KEY);

        // Perform the size calculation up front so we can have an accurate total for our progress
        // bar.
        for (Uri uri : mImageUris) {
            byte[] encodedData = getImageBytes(uri);
            if (encodedData == null) {
                showErrorMessageAndQuit(getString(R.string.error_uploading_photo_));
                return;
            }

            mImagesSize += encodedData.length;
        }

        updateNotification(0);

        // Each image is decoded and compressed a second time rather than kept from the first pass;
        // a failure on either pass aborts the remaining images.
        for (Uri uri : mImageUris) {
            byte[] encodedData = getImageBytes(uri);
            if (encodedData == null) {
                showErrorMessageAndQuit(getString(R.string.error_uploading_photo_));
                return;
            } else if (!uploadPhoto(getBaseContext(), mCheckinId, encodedData)) {
                showErrorMessageAndQuit(getString(R.string.error_uploading_photo_));
                return;
            }

            // Removes the media store row whose DATA column equals the file path; any failure is
            // only logged and the loop continues.
            try {
                getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        MediaStore.Images.Media.DATA + "=?",
                        new String[] { uri.getPath() });
            } catch(Exception e) {
                Log.e(TAG, e.getLocalizedMessage(), e);
            }

            mCurrentlyUploadingPhoto++;
        }

        // Removes the progress notification before the success toast; Toast must run on the main
        // looper, hence the Handler.
        stopForeground(true);
        final String uploadedText = getSuccessfulToastText();
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), uploadedText,
                        Toast.LENGTH_SHORT).show();
            }
        });

        mImageUris.clear();
    }

    /**
     * Only posts the toast and drops the notification; the caller returns right after, which ends
     * handling of this intent.
     */
    private void showErrorMessageAndQuit(final String msg) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(),
                        msg, Toast.LENGTH_SHORT).show();
            }
        });
        stopForeground(true);
    }

    /**
     * Resize and format a photo byte array.
     *
     * @return null On any failure.
     */
    private byte[] getImageBytes(Uri imageUri) {
        byte[] encodedImage = null;
        try {
            final int imageWidth = getBaseContext().getResources().getInteger(R.integer.upload_image_width);
            final int imageHeight = getBaseContext().getResources().getInteger(R.integer.upload_image_height);

            Bitmap decodedImage;
            // Contact URIs point into the contacts provider, not a file, so they are read through
            // a file descriptor instead of a path.
            if (mIsContactPhoto) {
                decodedImage = loadContactPhotoThumbnail(imageUri.toString());
            } else {
                decodedImage = ImageResizer.decodeSampledBitmapFromFile(
                        imageUri.getPath(), imageWidth, imageHeight);
            }

            // Uses the URI path to find the orientation and may replace the bitmap; a null result
            // is handled just below.
            decodedImage = UIUtils.correctImageOrientation(imageUri.getPath(), decodedImage);

            if (decodedImage == null) {
                encodedImage = null;
            } else {
                ByteArrayOutputStream bos = new ByteArrayOutputStream(
                        (int) Math.round(decodedImage.getHeight() * decodedImage.getHeight() * 0.9));

                // JPEG at quality 100; the resulting byte length is what both the size pass and
                // the upload use.
                decodedImage.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                encodedImage = bos.toByteArray();

                Log.i(TAG, "Encoded image size: " + encodedImage.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
            encodedImage = null;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            encodedImage = null;
        }
        return encodedImage;
    }

    /**
     * Load a thumbnail version of a contact image.
     *
     * @param urlAsString Looks like content://com.android.contacts/contacts/2206
     * @return null On any failure.
     */
    private Bitmap loadContactPhotoThumbnail(String urlAsString) {
        Uri uri;
        AssetFileDescriptor afd = null;

        Bitmap photo = null;

        try {
            // From API 11 the full content URI string is used as is; older versions append the
            // string to the legacy Contacts URI and add a photo segment.
            if (Build.VERSION.SDK_INT >= 11) {
                uri = Uri.parse(urlAsString);
            } else {
                Uri contactUri = Uri.withAppendedPath(Contacts.CONTENT_URI, urlAsString);

                // Legacy Support:
                // content://com.android.contacts/contacts/2206/photo
                uri = Uri.withAppendedPath(contactUri, "photo");
            }

            afd = getContentResolver().openAssetFileDescriptor(uri, "r");
            FileDescriptor fileDescriptor = afd.getFileDescriptor();
            if (fileDescriptor != null) {
                photo = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, null);
            }
        } catch (FileNotFoundException e) {
            // do nothing
        } finally {
            // The descriptor is closed whether decoding succeeded or not; close errors are
            // ignored.
            if (afd != null) {
                try {
                    afd.close();
                } catch (IOException e) {
                    // do nothing
                }
            }
        }

        return photo;
    }

    /**
     * Returns false only when the server call throws; if neither the check-in nor the profile flag
     * is set, nothing is sent and it returns true.
     */
    protected boolean uploadPhoto(Context context, String id, byte[] imageBytes) {
        try {
            if (mIsCheckinPhoto) {
                // Passes this service as the progress listener, so transfer updates arrive in
                // onUploadTransferUpdate.
                Image image = ServerApi.uploadImage(id, imageBytes, ImageUploadService.this);
                Intent intent = new Intent();
                intent.setAction(PHOTO_UPLOADED_ACTION);
                // The returned Image is broadcast so interested receivers can show the new photo.
                intent.putExtra(PHOTO_UPLOAD_RESULT_KEY, image);
                sendBroadcast(intent);
            } else if (mIsProfilePhoto) {
                Image image = ServerApi.uploadProfileImage(imageBytes, ImageUploadService.this);
                Intent intent = new Intent();
                intent.setAction(PHOTO_UPLOADED_ACTION);
                intent.putExtra(PHOTO_UPLOAD_RESULT_KEY, image);
                sendBroadcast(intent);
            }
        } catch (Exception e) {
            CrashReportUtils.reportException(e);
            Log.e(TAG, "Error uploading photo", e);
            return false;
        }
        return true;
    }

    /**
     * Rebuilds the whole notification on each call; calling startForeground again with the same ID
     * replaces the shown one.
     */
    private void updateNotification(int bytesUploaded) {
        Intent activityFeedIntent = ActivityFeedFragmentActivity.createIntent(getBaseContext());
        // Tapping the notification opens the activity feed.
        PendingIntent intent = PendingIntent.getActivity(getBaseContext(), 0,
                activityFeedIntent, Intent.FLAG_ACTIVITY_NEW_TASK);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getBaseContext());
        builder.setContentTitle(getString(R.string.image_upload))
            .setContentText(getContentText())
            .setSmallIcon(R.drawable.notifications_icon)
            .setProgress(mImagesSize, bytesUploaded, false)
            .setTicker(getTickerText())
            .setContentIntent(intent);

        Notification notification = builder.build();

        startForeground(NOTIFICATION_ID, notification);
    }

    /**
     * For a single image shows a plain message; otherwise, e.g. with 3 images while the second
     * uploads (index 1), it formats the arguments 2 and 3.
     */
    private String getContentText() {
        return mImageUris.size() == 1 ? getString(R.string.uploading_photo_) :
                getString(R.string.uploading_photo_blank_of_blank,
                        mCurrentlyUploadingPhoto + 1, mImageUris.size());
    }

    private String getTickerText() {
        return mImageUris.size() == 1 ? getString(R.string.uploading_photo_) :
                getString(R.string.uploading_photos_);
    }

    private String getSuccessfulToastText() {
        return mImageUris.size() == 1 ? getString(R.string.photo_uploaded) :
                getString(R.string.photos_uploaded);
    }

    @Override
    public void onUploadTransferUpdate(long bytesWritten) {
        mBytesUploaded += bytesWritten;
        updateNotification(mBytesUploaded);
    }
}
