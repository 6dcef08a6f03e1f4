package de.tavendo.autobahn;

/**
 * Stand-in for the autobahn WebSocket client's interface (not served by a registry): the
 * observer that WebSocketChannelClient implements.
 */
public interface WebSocket {

    interface WebSocketConnectionObserver {
        enum WebSocketCloseNotification {
            NORMAL, CANNOT_CONNECT, CONNECTION_LOST
        }

        void onOpen();

        void onClose(WebSocketCloseNotification code, String reason);

        void onTextMessage(String payload);

        void onRawTextMessage(byte[] payload);

        void onBinaryMessage(byte[] payload);
    }
}
