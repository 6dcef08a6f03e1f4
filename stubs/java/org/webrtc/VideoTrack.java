package org.webrtc;

/** Stand-in for WebRTC's video track. */
public class VideoTrack extends MediaStreamTrack {
    VideoTrack(String id) {
        super(id, "video");
    }
}
