/*
 * Keeps one shared WebSocket client that connects to a URL and sends text in call order on a
 * single background thread. It parses each incoming text frame as JSON and routes it by its type
 * field to the registered WebSocketChannelEvents. The state moves to NEW on connect, CONNECTED on
 * open, CLOSED on close or disconnect, and ERROR on a connect failure. A close or error that
 * disconnect did not cause also calls wshangUp. sendIceCandidate and sendSessionDescription build
 * messages whose types this same receiver routes to its candidate, offer and answer handlers.
 */
package com.garsano.linksevice;

import android.util.Log;

import de.tavendo.autobahn.WebSocket;
import de.tavendo.autobahn.WebSocketConnection;
import de.tavendo.autobahn.WebSocketException;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

/**
 * WebSocket客户端，用于rtc通话建立配置sdp描述等交换
 */
public class WebSocketChannelClient {
    /**
     * Volatile, so the double-checked get() hands every thread a fully built instance.
     */
    private static volatile WebSocketChannelClient instance = null;
    /**
     * Reset to false by connect and set to true by onClose under closeEventLock; disconnect waits
     * on it.
     */
    private boolean closeEvent;
    private WebSocketConnection ws;
    private WebSocketObserver wsObserver;
    private String wsServerUrl;
    //WebSocket连接状态，包括连接，断开，关闭
    public enum WebSocketConnectionState {NEW, CONNECTED, CLOSED, ERROR}
    /**
     * Written by connect and disconnect on the caller's thread, and by onOpen, onClose and
     * reportError on threads they start.
     */
    private WebSocketConnectionState state;
    //发送线程：消息按调用顺序逐条发送
    private final ExecutorService sendExecutor = Executors.newSingleThreadExecutor();
    /**
     * Must be set with setCallback before connect, because errors, closes and messages call it
     * without checking for null.
     */
    private WebSocketChannelEvents events;
    //等待关闭事件用的锁
    private final Object closeEventLock = new Object();
    /**
     * Milliseconds that disconnect waits for onClose.
     */
    private static final int CLOSE_TIMEOUT = 1000;
    private static final String TAG = "WSChannelRTCClient";

    public static WebSocketChannelClient get() {
        if (instance == null) {
            synchronized (WebSocketChannelClient.class) {
                if (instance == null) {
                    instance = new WebSocketChannelClient();
                }
            }
        }
        return instance;
    }

    /**
     * WebSocket连接事件接口
     */
    public interface WebSocketChannelEvents {
        void wscall(JSONObject jsonObject);
        void wsonOfferReceived(JSONObject json);
        void wsonAnswerReceived(JSONObject json);
        void wsonIceCandidateReceived(JSONObject json);
        void wshangUp();
    }

    /**
     * 设置对应上层监听
     */
    public void setCallback(WebSocketChannelEvents events) {
        this.events = events;
    }

    public WebSocketChannelClient() {
        state = WebSocketConnectionState.NEW;
    }

    public WebSocketConnectionState getState() {
        return state;
    }

    /**
     * 建立WebSocket连接
     */
    public void connect(String wsUrl) {
        // A client that is open, or still opening (NEW with a connection), is not connected again;
        // a new, closed or failed one is, and is NEW until onOpen.
        if (state == WebSocketConnectionState.CONNECTED || (state == WebSocketConnectionState.NEW && ws != null)) {
            Log.e(TAG, "WebSocket is already connected.");
            return;
        }
        state = WebSocketConnectionState.NEW;
        wsServerUrl = wsUrl;
        closeEvent = false;

        Log.d(TAG, "Connecting WebSocket to: " + wsUrl);
        ws = new WebSocketConnection();
        wsObserver = new WebSocketObserver();
        try {
            // Opening is asynchronous, so state stays NEW until onOpen; a bad URL or connection
            // failure goes to reportError, which ends in wshangUp.
            ws.connect(new URI(wsServerUrl), wsObserver);
        } catch (URISyntaxException e) {
            reportError("URI error: " + e.getMessage());
        } catch (WebSocketException e) {
            reportError("WebSocket connection error: " + e.getMessage());
        }
    }

    /**
     * 在发送线程中发送WebSocket消息
     */
    public void send(String message) {
        // ws is created by connect, so connect must run first. All messages go through one
        // thread, so back-to-back sends keep their order.
        sendExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ws.sendTextMessage(message);
                Log.d("Tag","数据发送成功"+message);
            }
        });

    }

    /**
     * 断开已连接的WebSocket
     */
    public void disconnect(boolean waitForCompletion) {
        Log.d(TAG, "Disconnect WebSocket. State: " + state);
        // In NEW or CLOSED nothing is sent to the connection and the call only logs.
        if (state == WebSocketConnectionState.CONNECTED || state == WebSocketConnectionState.ERROR) {
            ws.disconnect();
            // Setting CLOSED before onClose arrives means onClose finds CLOSED and skips wshangUp
            // for a disconnect made here.
            state = WebSocketConnectionState.CLOSED;
            // Wait for websocket close event to prevent websocket library from
            // sending any pending messages to deleted looper thread.
            if (waitForCompletion) {
                synchronized (closeEventLock) {
                    while (!closeEvent) {
                        try {
                            // Returns after one wait, whether onClose notified it or CLOSE_TIMEOUT
                            // (1000 ms) ran out; only an interrupt loops back, and then only while
                            // closeEvent is still false.
                            closeEventLock.wait(CLOSE_TIMEOUT);
                            break;
                        } catch (InterruptedException e) {
                            Log.e(TAG, "Wait error: " + e.toString());
                        }
                    }
                }
            }
        }
        Log.d(TAG, "Disconnecting WebSocket done.");
    }

    /**
     * 记录错误，并通知上层挂断
     */
    private void reportError(final String errorMessage) {
        Log.e(TAG, errorMessage);
                // The check and set run on a new thread, so reportError returns before state
                // changes, and repeated errors call wshangUp only once while state stays ERROR.
                Thread thread = new Thread(new Runnable() {
            public void run() {
                if (state != WebSocketConnectionState.ERROR) {
                    state = WebSocketConnectionState.ERROR;
                    events.wshangUp();
                }
            }
        });
        thread.start();
    }

    /**
     * WebSocket连接事件的实现，将收到的消息分发给上层
     */
    private class WebSocketObserver implements WebSocket.WebSocketConnectionObserver {
        @Override
        public void onOpen() {
            Log.d(TAG, "WebSocket connection opened to: " + wsServerUrl);
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    // Set on a separate thread, so getState can still read NEW for a moment after
                    // onOpen.
                    state = WebSocketConnectionState.CONNECTED;
                }
            });
            thread.start();
        }

        @Override
        public void onClose(WebSocket.WebSocketConnectionObserver.WebSocketCloseNotification code, String reason) {
            Log.d(TAG, "WebSocket connection closed. Code: " + code + ". Reason: " + reason + ". State: " + state);
            // The close is signalled before the state thread below starts, so a disconnect waiting
            // for completion wakes without waiting on that thread.
            synchronized (closeEventLock) {
                closeEvent = true;
                closeEventLock.notify();
            }
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    // A close caused by the server or the network calls wshangUp; one that follows
                    // disconnect, which already set CLOSED, does not.
                    if (state != WebSocketConnectionState.CLOSED) {
                        state = WebSocketConnectionState.CLOSED;
                        events.wshangUp();
                    }
                }
            });
            thread.start();
        }

        @Override
        public void onTextMessage(String payload) {
            try {
                JSONObject json = new JSONObject(payload);
                // A missing type gives an empty string, which falls to default and is dropped.
                // Offer and Answer also come in the lowercase canonical form that
                // sendSessionDescription writes.
                String type = json.optString("type");
                Log.d("tag",type);
                switch (type){
                    case "call":
                        //开始连接
                        events.wscall(json);
                        break;
                    case "Offer":
                    case "offer":
                        //发来的offer
                        events.wsonOfferReceived(json);
                        break;
                    case "Answer":
                    case "answer":
                        //发来的Answer
                        events.wsonAnswerReceived(json);
                        break;
                    case "candidate":
                        //发来的candidate
                        events.wsonIceCandidateReceived(json);
                        break;
                    case "HangUp":
                        //挂断
                        events.wshangUp();
                        break;
                    default:
                        break;
                }
            } catch (JSONException e) {
                // Text that is not a JSON object is logged and dropped.
                e.printStackTrace();
            }
        }

        @Override
        public void onRawTextMessage(byte[] payload) {}

        @Override
        public void onBinaryMessage(byte[] payload) {}
    }


    /***
     * 发送ice消息
     */
    public void sendIceCandidate(IceCandidate candidate) {
        JSONObject jsonPut = new JSONObject();
        try {
            jsonPut.put("type", "candidate");
            // The receiver routes type candidate to wsonIceCandidateReceived; label holds the
            // m-line index, id the media id, and ip the local address from usSocket.
            jsonPut.put("label", candidate.sdpMLineIndex);
            jsonPut.put("id", candidate.sdpMid);
            jsonPut.put("candidate", candidate.sdp);
            jsonPut.put("ip",usSocket.localIP);
            send(jsonPut.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /***
     * 发送sdp描述消息
     */
    public void sendSessionDescription(SessionDescription sdp) {
        JSONObject jsonPut = new JSONObject();
        try {
            // canonicalForm gives the lowercase offer or answer that onTextMessage accepts
            // alongside the capitalised forms.
            jsonPut.put("type", sdp.type.canonicalForm());
            jsonPut.put("sdp", sdp.description);
            jsonPut.put("ip",usSocket.localIP);
            send(jsonPut.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
