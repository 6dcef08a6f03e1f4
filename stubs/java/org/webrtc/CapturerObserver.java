package org.webrtc;

/** Stand-in for WebRTC's receiver of captured frames; no frames are made here. */
public interface CapturerObserver {
}
