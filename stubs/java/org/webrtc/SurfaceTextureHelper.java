package org.webrtc;

/** Stand-in for WebRTC's capture surface helper; nothing is rendered here. */
public class SurfaceTextureHelper {
    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper();
    }
}
