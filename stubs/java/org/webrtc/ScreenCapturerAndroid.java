/*
 * initialize only checks that a permission result was given; the projection callback is never kept
 * or called, unlike WebRTC.
 */
package org.webrtc;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.util.Log;

/**
 * Stand-in for WebRTC's screen capturer: it keeps the screen-capture permission and logs (tag
 * "ScreenCapturer") when capture starts and stops; no frames are captured here.
 */
public class ScreenCapturerAndroid {
    private static final String TAG = "ScreenCapturer";
    private final Intent mediaProjectionPermissionResultData;

    public ScreenCapturerAndroid(Intent mediaProjectionPermissionResultData, MediaProjection.Callback mediaProjectionCallback) {
        this.mediaProjectionPermissionResultData = mediaProjectionPermissionResultData;
    }

    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver) {
        if (mediaProjectionPermissionResultData == null) {
            throw new IllegalStateException("no screen-capture permission");
        }
    }

    public void startCapture(int width, int height, int framerate) {
        Log.i(TAG, "startCapture " + width + "x" + height + "@" + framerate);
    }

    public void stopCapture() throws InterruptedException {
        Log.i(TAG, "stopCapture");
    }

    public void dispose() {
        Log.i(TAG, "dispose");
    }
}
