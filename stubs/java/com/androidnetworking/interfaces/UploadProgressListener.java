// Stand-in for Fast Android Networking (com.amitshekhar.android:android-networking), written from this app's
// callers: RemoteContentProvider.uploadMessageWithAttachment turns these counts into a percentage.
package com.androidnetworking.interfaces;

public interface UploadProgressListener {
    void onProgress(long bytesUploaded, long totalBytes);
}
