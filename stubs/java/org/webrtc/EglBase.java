package org.webrtc;

/** Stand-in for WebRTC's EGL wrapper: only the shared context type. */
public interface EglBase {
    interface Context {
    }
}
