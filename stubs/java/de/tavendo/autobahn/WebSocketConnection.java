/*
 * Only ws and wss URIs open an OkHttp socket; a failure reports CANNOT_CONNECT before onOpen and
 * CONNECTION_LOST after it.
 */
package de.tavendo.autobahn;

import java.net.URI;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocketListener;

/**
 * Stand-in for the autobahn WebSocket client (not served by a registry) that hands on to OkHttp's
 * WebSocket: open, text messages and close reach the observer.
 */
public class WebSocketConnection implements WebSocket {
    private okhttp3.WebSocket socket;

    public void connect(URI uri, WebSocketConnectionObserver observer) throws WebSocketException {
        if (!"ws".equals(uri.getScheme()) && !"wss".equals(uri.getScheme())) {
            throw new WebSocketException("unsupported scheme: " + uri.getScheme());
        }
        socket = new OkHttpClient().newWebSocket(new Request.Builder().url(uri.toString()).build(), new WebSocketListener() {
            private boolean opened = false;

            @Override
            public void onOpen(okhttp3.WebSocket webSocket, Response response) {
                opened = true;
                observer.onOpen();
            }

            @Override
            public void onMessage(okhttp3.WebSocket webSocket, String text) {
                observer.onTextMessage(text);
            }

            @Override
            public void onClosing(okhttp3.WebSocket webSocket, int code, String reason) {
                webSocket.close(1000, null);
            }

            @Override
            public void onClosed(okhttp3.WebSocket webSocket, int code, String reason) {
                observer.onClose(WebSocketConnectionObserver.WebSocketCloseNotification.NORMAL, reason);
            }

            @Override
            public void onFailure(okhttp3.WebSocket webSocket, Throwable t, Response response) {
                observer.onClose(opened ? WebSocketConnectionObserver.WebSocketCloseNotification.CONNECTION_LOST
                        : WebSocketConnectionObserver.WebSocketCloseNotification.CANNOT_CONNECT, t.toString());
            }
        });
    }

    public void sendTextMessage(String payload) {
        socket.send(payload);
    }

    public void disconnect() {
        socket.close(1000, null);
    }
}
