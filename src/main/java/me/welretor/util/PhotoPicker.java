/*
 * Lets the user pick a gallery image or take a camera photo, then offers it to a system crop
 * activity before passing the final image URI to a CroppedPhotoHandler. showSelectPhotoDialog
 * starts the flow, and each step launches another activity through the fragment if one was given,
 * or else through the activity. The host must forward every onActivityResult to
 * handleOnActivityResult. That method sends gallery and camera results to cropImageOrHandle, and
 * sends crop results to the handler. mOutputFileUri is shared across these steps: it holds the
 * camera target file, then the image sent to crop, which becomes the fallback when cropping yields
 * nothing.
 */
package me.welretor.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.Toast;

import java.io.File;

import me.welretor.R;
import me.welretor.image.DownloadImageTask;
import me.welretor.image.IImageDownloadedCallback;
import me.welretor.image.Utils;

public class PhotoPicker {

	/**
	 * These three request codes are how handleOnActivityResult tells results apart, so the host
	 * must pass them through unchanged.
	 */
	public final static int SELECT_IMAGE = 9991;
	public final static int TAKE_PICTURE = 9992;
	public final static int CROP_PICTURE = 9993;
	private Activity mActivity = null;
	private Fragment mFragment = null;
	/**
	 * Holds the camera output file, then the image handed to crop; the CROP_PICTURE branch falls
	 * back to it when the crop gives no usable URI.
	 */
	private Uri mOutputFileUri;
	private CroppedPhotoHandler mPhotoHandler;

	public PhotoPicker(Activity activity, CroppedPhotoHandler photoHandler) {
		this.mActivity = activity;
		mOutputFileUri = null;
		mPhotoHandler = photoHandler;
	}

	/**
	 * Activities are started through the fragment, so the result reaches the fragment's
	 * onActivityResult. The activity is still kept for dialogs, toasts and the content resolver.
	 */
	public PhotoPicker(Fragment fragment, CroppedPhotoHandler photoHandler) {
		this.mFragment = fragment;
		mOutputFileUri = null;
		mPhotoHandler = photoHandler;
		this.mActivity = fragment.getActivity();
	}

	/**
	 * Starts through the same object that must later receive the result, so a fragment-based
	 * picker gets its own result.
	 */
	private void doCorrectStartActivityForResult(Intent intent, int requestCode) {
		if (mFragment != null)
			mFragment.startActivityForResult(intent, requestCode);
		else
			mActivity.startActivityForResult(intent, requestCode);
	}
	
	public interface CroppedPhotoHandler {
		public void handleCroppedPhoto(Uri imageUri);
	}

	public void showSelectPhotoDialog() {
		AlertDialog.Builder alertbox = new AlertDialog.Builder(mActivity);
		alertbox.setTitle(R.string.image_select);
		// Item positions 0 and 1 mean gallery and camera, so the order of photo_dialog_items must
		// match; any other position does nothing.
		alertbox.setItems(R.array.photo_dialog_items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case 0:
						launchSelectPhoto();
						break;
					case 1:
						launchTakePhoto();
						break;
				}
			}
		});
		alertbox.show();
	}
	
	private void launchSelectPhoto() {
		
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		doCorrectStartActivityForResult(intent, SELECT_IMAGE);
	}
	
	private void launchTakePhoto() {
		// Names the file after the current time in milliseconds, in the external storage root. It
		// is stored because the camera writes to EXTRA_OUTPUT and the TAKE_PICTURE branch reads it
		// back from here.
		mOutputFileUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "user_photo_" + System.currentTimeMillis() + ".jpg"));
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, mOutputFileUri);
		doCorrectStartActivityForResult(intent, TAKE_PICTURE);
	}
	
	/**
	 * Unknown request codes are ignored. For SELECT_IMAGE and TAKE_PICTURE, any result other than
	 * RESULT_OK is also ignored silently.
	 */
	public void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == SELECT_IMAGE) {
			if (resultCode == Activity.RESULT_OK) {
				Uri uri = data.getData();
				if (uri != null) {
					String[] filePathColumn = { MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.DISPLAY_NAME };
					Cursor cursor = mActivity.getContentResolver().query(uri, filePathColumn, null, null, null);
			        // Rewrites this gallery authority to the other gallery authority, so that the
			        // download check below catches it.
			        if (uri.toString().startsWith("content://com.android.gallery3d.provider")) {
			            uri = Uri.parse(uri.toString().replace("com.android.gallery3d", "com.google.android.gallery3d"));
			        } 
			        
					// Images from these providers are downloaded first and then cropped
					if (uri.toString().startsWith("content://com.sec.android.gallery3d.provider") || uri.toString().startsWith("content://com.google.android.gallery3d")
							|| uri.toString().startsWith("content://com.google.android.apps.photos.content")) {

						// The download runs asynchronously, and cropping resumes from the callback
						// with the downloaded image's URI.
						DownloadImageTask downloadImageTask = new DownloadImageTask(mActivity, mActivity.getString(R.string.downloading_image_), false);
						downloadImageTask.setImageDownloadedCallback(new IImageDownloadedCallback() {

							@Override
							public void imageDownloaded(Uri downloadedImageUri) {
								cropImageOrHandle(downloadedImageUri);
							}
						});
						downloadImageTask.execute(uri.toString());
					} else if (cursor.moveToFirst()) {
						cropImageOrHandle(uri);
					} else {
						showErrorToast();
					}
				} else {
					showErrorToast();
				}
			}
		} else if (requestCode == TAKE_PICTURE) {
			if (resultCode == Activity.RESULT_OK) {
				// Reads the saved file URI rather than data, because the camera was told where to
				// write the image.
				Uri imageUri = mOutputFileUri;
				if (imageUri != null) {
					cropImageOrHandle(imageUri);
				} else {
					showErrorToast();
				}
			}
		} else if (requestCode == CROP_PICTURE) {
			if (resultCode == Activity.RESULT_OK) {
				Uri imageUri = data.getData();
				try {
					// If data carries no URI, the action string is parsed as the result URI.
					if (imageUri == null) {
						if (data.getAction() != null) {
							imageUri = Uri.parse(data.getAction());
						}
					}
					// With no URI at all, the uncropped source from cropImageOrHandle is handed
					// on, with a toast.
					if (imageUri == null) {
						if (mOutputFileUri != null) {
							Toast.makeText(mActivity, R.string.could_not_crop_picture, Toast.LENGTH_SHORT).show();
							mPhotoHandler.handleCroppedPhoto(mOutputFileUri);
						}
					} else {
						Uri croppedUri = imageUri;
						// Content URIs are turned into a file URI through
						// Utils.getRealPathFromURI; a null result uses the uncropped fallback.
						if (croppedUri.getScheme() != null && croppedUri.getScheme().equalsIgnoreCase("content")) {
							croppedUri = Utils.getRealPathFromURI(mActivity, imageUri);
						}
						if (croppedUri == null) {
							Toast.makeText(mActivity, R.string.could_not_crop_picture, Toast.LENGTH_SHORT).show();
							mPhotoHandler.handleCroppedPhoto(mOutputFileUri);
						} else {
							mPhotoHandler.handleCroppedPhoto(croppedUri);
						}
					}
				} catch (Exception e) {
					// The failure is reported and shown only when a source image exists.
					if (mOutputFileUri != null) {
						CrashReportUtils.reportException(e);
						Log.e("PhotoUtil", "Error cropping image. uri = " + imageUri, e);
						Toast.makeText(mActivity, R.string.unable_to_process_photo, Toast.LENGTH_SHORT).show();
					}
				}
			} else {
				// A cancelled or failed crop still delivers the uncropped image, if there is one.
				if (mOutputFileUri != null) {
					Toast.makeText(mActivity, R.string.could_not_crop_picture, Toast.LENGTH_SHORT).show();
					mPhotoHandler.handleCroppedPhoto(mOutputFileUri);
				}
			}
		}
	}
	
	/**
	 * The image is saved first so the CROP_PICTURE branch can fall back to it. Nothing happens
	 * beyond a toast when external storage is not mounted. With return-data false the crop answers
	 * with a URI, and with aspect 1:1 it is square. If no app handles the crop action, the image
	 * goes straight to the handler.
	 */
	private void cropImageOrHandle(Uri imageUri) {
		mOutputFileUri = imageUri;
		if (Utils.isExternalStorageMounted()) {
			Intent intent = new Intent();
			intent.setAction("com.android.camera.action.CROP");
			intent.setDataAndType(imageUri, "image/*");
			intent.putExtra("crop", "true");
			intent.putExtra("return-data", false);
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			if (Utils.canIntentBeHandled(mActivity, intent)) {
				doCorrectStartActivityForResult(intent, PhotoPicker.CROP_PICTURE);
			} else {
				mPhotoHandler.handleCroppedPhoto(imageUri);
			}
		} else {
			Toast.makeText(mActivity, "No SD card mounted!", Toast.LENGTH_SHORT).show();
		}
	}
	
	private void showErrorToast() {
		Toast.makeText(mActivity, R.string.could_not_retrieve_photo, Toast.LENGTH_SHORT).show();
	}
	
}
