/*
 * Drives the screen cast's signalling over two channels. UDP datagrams go to the program through
 * Program.cast, and its replies are read from the console log on port 11033. A WebSocket runs from
 * the program to a MockWebServer whose listener collects the replies. Progress inside the program
 * is judged from log lines under the PeerConnection and ScreenCapturer tags. The tests share one
 * program in name order, and a_ and b_ first send the console address so that UDP replies have a
 * destination.
 */
package com.garsano.linksevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.DatagramSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/** The program starts once per JVM, in the first test (by name), which alone gets broadcasts. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScreenCastTest {

    /**
     * Counts matching log messages, for checks that must tell a second occurrence from the first.
     */
    private static long count(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().filter(item -> item.msg.contains(text)).count();
    }

    @Test
    public void a_aCallOverUdpCastsTheScreenUntilHangUp() throws Exception {
        Program.start();
        Program.pointAtConsole();
        Program.cast("{\"type\":\"call\"}");
        JSONObject offer = Program.console(11033, "type", "offer", 10000);
        assertTrue(offer.getString("sdp").contains("a=msid:cast screen"));
        assertEquals("10.11.0.1", offer.getString("ip"));
        assertTrue(Program.console(11033, "type", "candidate", 10000).getString("candidate").contains(" 10.11.0.1 "));
        // The console's capitalised Answer, and then its candidate, must both reach the peer
        // connection.
        Program.cast("{\"type\":\"Answer\",\"sdp\":\"v=0\\r\\nm=video 9 UDP/TLS/RTP/SAVPF 96\\r\\na=recvonly\\r\\n\"}");
        Program.log("PeerConnection", "setRemoteDescription answer", 10000);
        Program.cast("{\"type\":\"candidate\",\"id\":\"0\",\"label\":0,\"candidate\":\"candidate:9 1 udp 1 10.11.0.2 5000 typ host\"}");
        Program.log("PeerConnection", "addIceCandidate 0:0:candidate:9 1 udp 1 10.11.0.2 5000 typ host", 10000);
        // Screen off stops capture and screen on starts it again, which gives two startCapture
        // lines counting the one from the call.
        Host.handle("screen off");
        Program.log("ScreenCapturer", "stopCapture", 5000);
        Host.handle("screen on");
        Host.waitFor("the capture again", 5000, () -> count("ScreenCapturer", "startCapture") == 2);
        Program.cast("{\"type\":\"HangUp\"}");
        Program.log("PeerConnection", "dispose", 10000);
        // After the hang-up, toggling the screen must not restart capture, so the count stays at
        // two.
        Host.handle("screen off");
        Host.handle("screen on");
        Host.step();
        assertEquals(2, count("ScreenCapturer", "startCapture"));
    }

    @Test
    public void b_anOfferFromTheConsoleIsAnswered() throws Exception {
        Program.start();
        Program.pointAtConsole();
        Program.cast("{\"type\":\"Offer\",\"sdp\":\"v=0\\r\\nm=video 9 UDP/TLS/RTP/SAVPF 96\\r\\na=mid:0\\r\\na=recvonly\\r\\n\"}");
        // The console's recvonly offer must get an answer whose SDP is sendonly.
        assertTrue(Program.console(11033, "type", "answer", 10000).getString("sdp").contains("a=sendonly"));
        Program.log("PeerConnection", "setRemoteDescription offer", 1000);
        // a restarted socket receives again, and an offer in the lowercase form that this side sends
        peerHelper.get().stopUDPSocket();
        Program.log("Tag", "UDP数据包接收失败！线程停止", 5000);
        Program.fresh();
        peer.get().call(new JSONObject()); // a call answered while the socket is closed sends nothing
        // The call still produces a local offer; the pause gives any crash line time to be printed
        // before noCrash checks.
        Program.log("PeerConnection", "setLocalDescription offer", 5000);
        Thread.sleep(500);
        Program.noCrash();
        peerHelper.get().startUDPSocket();
        Program.log("Tag", "peerThread is running...", 5000);
        // The pause lets the restarted socket listen before the datagram is sent, since a UDP
        // datagram with no listener is lost.
        Thread.sleep(1500);
        Program.cast("{\"type\":\"offer\",\"sdp\":\"v=0\\r\\nm=video 9 UDP/TLS/RTP/SAVPF 96\\r\\n\"}");
        Host.waitFor("the second offer", 10000, () -> count("PeerConnection", "setRemoteDescription offer") == 2);
    }

    @Test
    public void c_theSameCastRunsOverAWebSocket() throws Exception {
        Program.start();
        List<String> received = new CopyOnWriteArrayList<>();
        // A one-element array, so the server's listener can hand its socket to the test thread.
        WebSocket[] console = new WebSocket[1];
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                console[0] = webSocket;
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                received.add(text);
            }
        }));
        // Connecting is asynchronous, so the test waits for CONNECTED before sending anything.
        WebSocketChannelClient.get().connect("ws://127.0.0.1:" + server.getPort() + "/");
        Host.waitFor("the WebSocket", 10000, () -> WebSocketChannelClient.get().getState() == WebSocketChannelClient.WebSocketConnectionState.CONNECTED);
        console[0].send("{\"type\":\"call\"}");
        Host.waitFor("the offer and a candidate", 10000, () -> received.stream().anyMatch(m -> m.contains("\"type\":\"offer\""))
                && received.stream().anyMatch(m -> m.contains("\"type\":\"candidate\"")));
        // Follows the same sequence as over UDP: Answer, candidate, HangUp, then a console Offer
        // that must be answered.
        console[0].send("{\"type\":\"Answer\",\"sdp\":\"v=0\"}");
        Program.log("PeerConnection", "setRemoteDescription answer", 10000);
        console[0].send("{\"type\":\"candidate\",\"id\":\"0\",\"label\":0,\"candidate\":\"candidate:8 1 udp 1 127.0.0.1 7000 typ host\"}");
        Program.log("PeerConnection", "addIceCandidate 0:0:candidate:8", 10000);
        console[0].send("{\"type\":\"HangUp\"}");
        Program.log("PeerConnection", "dispose", 10000);
        console[0].send("{\"type\":\"Offer\",\"sdp\":\"v=0\\r\\nm=video 9 UDP/TLS/RTP/SAVPF 96\\r\\n\"}");
        Host.waitFor("the answer", 10000, () -> received.stream().anyMatch(m -> m.contains("\"type\":\"answer\"")));
        // Closing with the normal code 1000 must hang the call up, which shows as a further
        // dispose.
        console[0].close(1000, "class over");
        // the call before it and HangUp disposed one each
        Host.waitFor("the hang-up when the console closes", 10000, () -> count("PeerConnection", "dispose") == 3);
        // the console connects again and sends its offer in the lowercase form
        server.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                console[0] = webSocket;
            }
        }));
        // A new upgrade response was enqueued because each MockResponse serves one connection; the
        // lowercase offer must then give the second setRemoteDescription offer.
        WebSocketChannelClient.get().connect("ws://127.0.0.1:" + server.getPort() + "/");
        Host.waitFor("the WebSocket again", 10000, () -> WebSocketChannelClient.get().getState() == WebSocketChannelClient.WebSocketConnectionState.CONNECTED);
        console[0].send("{\"type\":\"offer\",\"sdp\":\"v=0\\r\\nm=video 9 UDP/TLS/RTP/SAVPF 96\\r\\n\"}");
        Host.waitFor("the answer to it", 10000, () -> count("PeerConnection", "setRemoteDescription offer") == 2);
        server.shutdown();
    }

    @Test
    public void d_losingTheNetworkTurnsTheScreenOnStopsUdpAndHangsUp() throws Exception {
        Program.start();
        // A call is set up first so that the hang-up on network loss can be seen.
        Program.cast("{\"type\":\"call\"}");
        Program.log("PeerConnection", "setLocalDescription offer", 10000);
        Program.fresh();
        // Losing the network must push state 353 with an empty wifiname, turn the screen on
        // through ToBService and dispose the call.
        Host.handle("network lost");
        assertEquals("", Program.state("\"actionId\":353").optString("wifiname"));
        assertTrue(Program.logged("ToBService", "pbsScreenOn"));
        assertTrue(Program.logged("PeerConnection", "dispose"));
        // A DatagramSocket bound to the heartbeat port throws a bind error while that port is
        // still held, so this line checks that UDP was stopped; the socket is closed at once.
        new DatagramSocket(usSocket.SEND_HEARTBEAT_PORT).close();
    }
}
