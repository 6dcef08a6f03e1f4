package de.tavendo.autobahn;

/** Stand-in for the autobahn WebSocket client's connect failure. */
public class WebSocketException extends Exception {
    public WebSocketException(String message) {
        super(message);
    }
}
