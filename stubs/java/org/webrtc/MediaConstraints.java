package org.webrtc;

/** Stand-in for WebRTC's media constraints; the stand-in connection has none to apply. */
public class MediaConstraints {
}
