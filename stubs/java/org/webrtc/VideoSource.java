package org.webrtc;

/** Stand-in for WebRTC's video source: hands out the observer that a capturer feeds. */
public class VideoSource {
    private final CapturerObserver capturerObserver = new CapturerObserver() {
    };

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }

    public void dispose() {
    }
}
