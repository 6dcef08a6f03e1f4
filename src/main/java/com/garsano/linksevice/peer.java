/*
 * Streams the device screen to a console over WebRTC, answering signalling that arrives either by
 * UDP through peerHelper or over a WebSocket through WebSocketChannelClient. One lazily created
 * instance registers itself with both channels in Create, which must run before any call or offer
 * because it builds the factory that createConnection uses. Each incoming call or offer records
 * its channel in overWebSocket, and the local descriptions and ICE candidates go back on that
 * channel. The signalling handlers and the screen on/off methods all run under the instance's
 * lock, directly or through the method they delegate to.
 */
package com.garsano.linksevice;

import android.content.Intent;
import android.media.projection.MediaProjection;
import android.util.DisplayMetrics;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

//投屏：应答控制台的信令（UDP经peerHelper，WebSocket经WebSocketChannelClient），把屏幕画面推给控制台
public class peer implements peerHelper.Callback, WebSocketChannelClient.WebSocketChannelEvents {
    /**
     * Single shared instance, created on the first get.
     */
    private static peer instance;

    /**
     * Built once in Create and kept afterwards; createConnection dereferences it without a check.
     */
    private PeerConnectionFactory factory;
    private PeerConnection peerConnection;
    private ScreenCapturerAndroid capturer;
    private VideoSource videoSource;
    /**
     * Tracks whether startCapture is in effect, so repeated screen broadcasts start or stop
     * capture only once per change.
     */
    private boolean isCapturing = false;
    private boolean overWebSocket = false;//当前通话的信令走WebSocket还是UDP

    /**
     * Double-checked creation: the outer test skips the lock once the instance exists, and the
     * inner test under the class lock stops two threads that both saw null from each creating one.
     */
    public static peer get() {
        if (instance == null) {
            synchronized (peer.class) {
                if (instance == null) {
                    instance = new peer();
                }
            }
        }
        return instance;
    }

    /**
     * Library initialisation and the factory happen only on the first call; each call registers
     * this instance with both channels again.
     */
    public void Create() {
        if (factory == null) {
            PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(MyService.context).createInitializationOptions());
            factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
        }
        peerHelper.get().setCallback(this);
        WebSocketChannelClient.get().setCallback(this);
    }

    //控制台请求看屏幕：重新建立连接并发出offer
    @Override
    public synchronized void call(JSONObject data) {
        // Set before startCall, because the offer and ICE candidates of the new connection read it
        // to pick their channel.
        overWebSocket = false;
        startCall();
    }

    @Override
    public synchronized void wscall(JSONObject jsonObject) {
        overWebSocket = true;
        startCall();
    }

    private void startCall() {
        // hangUp first disposes any previous connection and capture, so every request from the
        // console starts a fresh connection whose offer reaches the console through localAndSend.
        hangUp();
        createConnection();
        peerConnection.createOffer(localAndSend, new MediaConstraints());
    }

    @Override
    public synchronized void onOfferReceived(JSONObject data) {
        overWebSocket = false;
        answer(data);
    }

    @Override
    public synchronized void wsonOfferReceived(JSONObject json) {
        overWebSocket = true;
        answer(json);
    }

    private void answer(JSONObject data) {
        // Unlike a call, an offer reuses an open connection and its capture; a new one is built
        // only when none is open.
        if (peerConnection == null) {
            createConnection();
        }
        // The remote offer is set before createAnswer, which builds the answer against it; a
        // missing sdp field becomes an empty string through optString.
        peerConnection.setRemoteDescription(new SdpAdapter(), new SessionDescription(SessionDescription.Type.OFFER, data.optString("sdp")));
        peerConnection.createAnswer(localAndSend, new MediaConstraints());
    }

    @Override
    public synchronized void onAnswerReceived(JSONObject data) {
        // Answers and candidates that arrive with no open connection, such as after a hang-up, are
        // dropped.
        if (peerConnection != null) {
            peerConnection.setRemoteDescription(new SdpAdapter(), new SessionDescription(SessionDescription.Type.ANSWER, data.optString("sdp")));
        }
    }

    @Override
    public void wsonAnswerReceived(JSONObject json) {
        onAnswerReceived(json);
    }

    @Override
    public synchronized void onIceCandidateReceived(JSONObject data) {
        if (peerConnection != null) {
            // The JSON keys id, label and candidate become the candidate's sdpMid, sdpMLineIndex
            // and sdp; a missing label becomes 0.
            peerConnection.addIceCandidate(new IceCandidate(data.optString("id"), data.optInt("label"), data.optString("candidate")));
        }
    }

    @Override
    public void wsonIceCandidateReceived(JSONObject json) {
        onIceCandidateReceived(json);
    }

    //挂断：关闭连接并停止采集，下次call重新开始
    @Override
    public synchronized void hangUp() {
        // The connection goes first, then capture is stopped before the capturer is disposed, and
        // the source last; each field is nulled so a later onStart finds no connection.
        if (peerConnection != null) {
            peerConnection.dispose();
            peerConnection = null;
        }
        if (capturer != null) {
            // Going through onStop also clears isCapturing, so the next connection's onStart
            // starts capture again.
            onStop();
            capturer.dispose();
            capturer = null;
        }
        if (videoSource != null) {
            videoSource.dispose();
            videoSource = null;
        }
    }

    @Override
    public void wshangUp() {
        hangUp();
    }

    //亮屏：有连接时恢复采集
    public synchronized void onStart() {
        // Resumes capture at the current display size and 30 frames per second; without a
        // connection, or while already capturing, it has no effect.
        if (peerConnection != null && !isCapturing) {
            DisplayMetrics metrics = MyService.context.getResources().getDisplayMetrics();
            capturer.startCapture(metrics.widthPixels, metrics.heightPixels, 30);
            isCapturing = true;
        }
    }

    //灭屏：停止采集
    public synchronized void onStop() {
        // An interrupted stopCapture is printed and isCapturing is cleared anyway, so the state
        // counts capture as stopped either way.
        if (isCapturing) {
            try {
                capturer.stopCapture();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            isCapturing = false;
        }
    }

    //屏幕视频轨道，采集权限来自zhongzhuan交给main的castintent
    private void createConnection() {
        // The screen-capture permission is read from the castintent extra of the Intent that
        // started main.
        Intent castintent = main.get().getIntent().getParcelableExtra("castintent");
        capturer = new ScreenCapturerAndroid(castintent, new MediaProjection.Callback() {
        });
        // true marks the source as a screencast.
        videoSource = factory.createVideoSource(true);
        capturer.initialize(SurfaceTextureHelper.create("CaptureThread", null), MyService.context, videoSource.getCapturerObserver());
        VideoTrack track = factory.createVideoTrack("screen", videoSource);
        // The configuration names no ICE servers.
        peerConnection = factory.createPeerConnection(new PeerConnection.RTCConfiguration(new ArrayList<>()), new PeerConnection.Observer() {
            @Override
            public void onIceCandidate(IceCandidate candidate) {
                // The flag is read when each candidate appears, so a candidate follows the channel
                // of the call current at that moment.
                if (overWebSocket) {
                    WebSocketChannelClient.get().sendIceCandidate(candidate);
                } else {
                    peerHelper.get().sendIceCandidate(peerHelper.ServerIP, candidate);
                }
            }
        });
        peerConnection.addTrack(track, Collections.singletonList("cast"));
        // Capture starts as soon as the connection exists, before the offer or answer is created.
        onStart();
    }

    //新建的offer/answer设为本地描述并发给控制台
    private final SdpObserver localAndSend = new SdpAdapter() {
        @Override
        public void onCreateSuccess(SessionDescription sdp) {
            setLocalAndSend(sdp);
        }
    };

    private void setLocalAndSend(SessionDescription sdp) {
        // The description becomes local first, and the same description is then sent on the
        // current call's channel.
        peerConnection.setLocalDescription(new SdpAdapter(), sdp);
        if (overWebSocket) {
            WebSocketChannelClient.get().sendSessionDescription(sdp);
        } else {
            peerHelper.get().sendSessionDescription(peerHelper.ServerIP, sdp);
        }
    }

    /**
     * Observer with empty success callbacks; failures are only logged under the tag peer.
     */
    private static class SdpAdapter implements SdpObserver {
        @Override
        public void onCreateSuccess(SessionDescription sdp) {
        }

        @Override
        public void onSetSuccess() {
        }

        @Override
        public void onCreateFailure(String error) {
            Log.e("peer", "create sdp failure: " + error);
        }

        @Override
        public void onSetFailure(String error) {
            Log.e("peer", "set sdp failure: " + error);
        }
    }
}
