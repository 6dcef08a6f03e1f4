package com.alibaba.sdk.android.oss.callback;

/** Stand-in for the object storage client's progress callback: bytes so far and in all. */
public interface OSSProgressCallback<T> {
    void onProgress(T request, long currentSize, long totalSize);
}
