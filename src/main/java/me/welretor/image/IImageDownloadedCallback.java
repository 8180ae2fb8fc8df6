package me.welretor.image;

import android.net.Uri;

public interface IImageDownloadedCallback {
    public void imageDownloaded(Uri uri);
}
