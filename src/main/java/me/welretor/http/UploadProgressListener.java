/*
 * Callback given a count of bytes transferred during an upload.
 */
package me.welretor.http;

public interface UploadProgressListener {
	public void onUploadTransferUpdate(long bytesTransferred);
}
