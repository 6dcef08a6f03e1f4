/*
 * An answer needs a remote offer first and takes its media count from the offer's m= lines;
 * candidates go out from a new thread, which stops once dispose sets closed.
 */
package org.webrtc;

import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for WebRTC's peer connection (the media engine's native code can't run here). No media
 * goes anywhere: an offer or an answer carries SDP text built from the tracks added to the
 * connection, setting the local description gathers one host candidate a track with this
 * machine's address, and each step is logged (tag "PeerConnection").
 */
public class PeerConnection {
    private static final String TAG = "PeerConnection";

    public static class IceServer {
    }

    public static class RTCConfiguration {
        public RTCConfiguration(List<IceServer> iceServers) {
        }
    }

    public interface Observer {
        void onIceCandidate(IceCandidate candidate);
    }

    private final Observer observer;
    private final List<MediaStreamTrack> tracks = new ArrayList<>();
    private final List<String> streamIds = new ArrayList<>();
    private SessionDescription remoteDescription;
    private boolean closed = false;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public synchronized void addTrack(MediaStreamTrack track, List<String> streamIds) {
        tracks.add(track);
        this.streamIds.add(streamIds.isEmpty() ? "-" : streamIds.get(0));
        Log.i(TAG, "addTrack " + track.kind() + " " + track.id());
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp(tracks.size())));
    }

    /** Answers each media section of the remote offer, sending where a track was added. */
    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER) {
            sdpObserver.onCreateFailure("no remote offer");
            return;
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp(sections(remoteDescription))));
    }

    /** How many media sections the description has. */
    private static int sections(SessionDescription sdp) {
        return sdp.description.split("\nm=", -1).length - 1;
    }

    private synchronized String sdp(int sections) {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + System.identityHashCode(this)
                + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        // With one added track and a two-section remote offer, section 0 is sendonly with the
        // track's msid and section 1 is recvonly.
        for (int i = 0; i < sections; i++) {
            sdp.append("m=video 9 UDP/TLS/RTP/SAVPF 96\r\nc=IN IP4 0.0.0.0\r\na=mid:").append(i).append("\r\n");
            if (i < tracks.size()) {
                sdp.append("a=msid:").append(streamIds.get(i)).append(' ').append(tracks.get(i).id()).append("\r\na=sendonly\r\n");
            } else {
                sdp.append("a=recvonly\r\n");
            }
        }
        return sdp.toString();
    }

    /** Sets it, then gathers the host candidates on another thread, as ICE gathering does. */
    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        Log.i(TAG, "setLocalDescription " + sdp.type.canonicalForm());
        sdpObserver.onSetSuccess();
        int sections = sections(sdp);
        new Thread(() -> {
            String address = localAddress();
            for (int i = 0; i < sections; i++) {
                synchronized (this) {
                    if (closed) {
                        return;
                    }
                }
                observer.onIceCandidate(new IceCandidate(String.valueOf(i), i,
                        "candidate:1 1 udp 2122260223 " + address + " 9 typ host"));
            }
        }).start();
    }

    public synchronized void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        remoteDescription = sdp;
        Log.i(TAG, "setRemoteDescription " + sdp.type.canonicalForm());
        sdpObserver.onSetSuccess();
    }

    /**
     * Every candidate is only logged and accepted, where WebRTC would apply it or reject a bad
     * one.
     */
    public boolean addIceCandidate(IceCandidate candidate) {
        Log.i(TAG, "addIceCandidate " + candidate);
        return true;
    }

    public synchronized void dispose() {
        closed = true;
        Log.i(TAG, "dispose");
    }

    private static String localAddress() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            Log.w(TAG, e.toString());
        }
        return InetAddress.getLoopbackAddress().getHostAddress();
    }
}
