/*
 * Exchanges WebRTC signalling as JSON text over UDP: messages go to a peer's SEND_MESSAGE_PORT and
 * arrive on RECEIVE_MESSAGE_PORT, where their type field picks the Callback method to call. The
 * singleton starts a receive thread at construction, and that thread idles until startUDPSocket
 * opens both sockets from another thread. stopUDPSocket closes the sockets and ends the thread,
 * and a later startUDPSocket restarts it. The sockets, the shared receive packet and the running
 * flag are fields touched from several threads.
 */
package com.garsano.linksevice;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

public class peerHelper {

    public final int SEND_MESSAGE_PORT = 11033;//发送端口
    public final int RECEIVE_MESSAGE_PORT = 11034;//接收端口
    /**
     * 17 KiB, so a received datagram longer than 17408 bytes is cut to that size.
     */
    private final int BUFFER_LENGTH = 1024 * 17;//数据包大小

    /**
     * Backing array of receivePacket, reused for every datagram, so each message is copied out
     * before the next receive overwrites it.
     */
    private byte[] receiveByte = new byte[BUFFER_LENGTH];

    private DatagramPacket receivePacket;

    /**
     * volatile because startUDPSocket's helper thread and stopUDPSocket write it while the receive
     * thread polls it in its loop.
     */
    private volatile boolean isThreadRunning;//接收线程开关
    private Thread clientThread;
    private Callback callback;

    private DatagramSocket sendClient;
    private DatagramSocket receiveClient;

    public static String ServerIP = "192.168.3.106";//服务器IP
    private Socket socket;

    /**
     * Each method is called on the receive thread, once per matching message, with the whole
     * parsed object; hangUp gets no data.
     */
    public interface Callback {
        void onOfferReceived(final JSONObject data);

        void onAnswerReceived(final JSONObject data);

        void onIceCandidateReceived(final JSONObject data);

        void call(final JSONObject data);

        void hangUp();
    }

    /**
     * Private so get() is the only way to build it; the receive thread starts here before any
     * socket exists and sleeps until startUDPSocket opens them.
     */
    private peerHelper() {
        isThreadRunning = true;//开机开启UDP接收线程
        startSocketThread();
    }

    private static peerHelper instance;

    /**
     * Creates the instance on first call under the class lock, so two first callers build only
     * one, and that first call also starts the receive thread.
     */
    public static peerHelper get() {
        if (instance == null) {
            synchronized (peerHelper.class) {
                if (instance == null) {
                    instance = new peerHelper();
                }
            }
        }
        return instance;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * If an earlier stopUDPSocket ended the receive thread, this first waits for it to finish and
     * starts a new one. It then returns early when either socket already exists, so repeated calls
     * keep the current pair.
     */
    public void startUDPSocket() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!isThreadRunning) {//接收线程已停止：等它结束后重新开启
                    try {
                        // Joining first keeps two receive loops from running at once on the same
                        // packet.
                        clientThread.join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    startSocketThread();
                }
                if (receiveClient != null) return;
                if (sendClient != null) return;
                try {
                    // Port 0 lets the system pick a free local port; for sending, only the
                    // destination port is fixed.
                    sendClient = new DatagramSocket(0);//客户端发送数据 随机端口
                    receiveClient = new DatagramSocket(RECEIVE_MESSAGE_PORT);//客户端接收数据 绑定端口
                    // Recreated here because stopUDPSocket sets receivePacket to null.
                    if (receivePacket == null) {
                        receivePacket = new DatagramPacket(receiveByte, BUFFER_LENGTH);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // Only sendClient can be non-null at this point, since receiveClient is
                    // assigned after it.
                    if (sendClient != null) {//接收端口绑定失败：关闭发送端，下次可重新开启
                        sendClient.close();
                        sendClient = null;
                    }
                }
            }
        }).start();
    }

    private void startSocketThread() {
        clientThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d("Tag", "peerThread is running...");
                receiveMessage();//开启接收线程
            }
        });
        // Set before start so the new loop's first check passes even after stopUDPSocket cleared
        // the flag.
        isThreadRunning = true;
        clientThread.start();
    }

    /**
     * While no socket exists it waits in one-second steps, then it blocks in receive and hands
     * each message to parse. Any receive error or interrupt closes the sockets and ends this
     * thread, so startUDPSocket must be called to resume.
     */
    private void receiveMessage() {
        while (isThreadRunning) {
            try {
                if (receiveClient == null) {
                    Thread.sleep(1000);
                    continue;
                }
                // stopUDPSocket closing this socket from another thread makes this call throw,
                // which releases a blocked receive.
                receiveClient.receive(receivePacket);//接收数据:阻塞等待
            } catch (IOException | InterruptedException e) {
                Log.d("Tag", "UDP数据包接收失败！线程停止");
                stopUDPSocket();
                e.printStackTrace();
                return;
            }
            if (receivePacket == null || receivePacket.getLength() == 0) {
                Log.d("Tag", "无法接收UDP数据或者接收到的UDP数据为空");
                continue;
            }
            // Only getLength bytes are copied, because the buffer can still hold the tail of a
            // longer earlier datagram.
            String strReceive = byteArrayToStr(Arrays.copyOf(receivePacket.getData(), receivePacket.getLength()));//转换收到的数据
            parse(strReceive);
            if (receivePacket != null) {
                // Receive shrinks the length to the datagram's size, so restoring it lets the next
                // datagram use the whole buffer; without it, after a 200-byte message a 5000-byte
                // one would be cut to 200.
                receivePacket.setLength(BUFFER_LENGTH);
            }
        }
    }

    /**
     * Each call starts its own thread, so several messages may go out in any order. sendClient is
     * read once into a local, so a concurrent stop either finds null and returns, or makes send
     * throw, which is only logged.
     */
    void sendMessage(String ip, String message) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    DatagramSocket client = sendClient;
                    if (client == null) return;//发送套接字未开启或已关闭
                    InetAddress targetAddress = InetAddress.getByName(ip);//目标地址
                    byte[] buf = message.getBytes("UTF-8");
                    DatagramPacket sendPacket = new DatagramPacket(buf, buf.length, targetAddress, SEND_MESSAGE_PORT);//构建要发送的数据包
                    client.send(sendPacket);//发送数据
                    Log.d("Tag", "数据发送成功" + message);
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Decodes with the platform's default charset and returns null for a null array.
     */
    public static String byteArrayToStr(byte[] byteArray) {
        if (byteArray == null) {
            return null;
        }
        return new String(byteArray);
    }

    /**
     * Clears the flag so the receive loop does not go round again, interrupts it to cut a sleep
     * short, and closes both sockets, which also breaks a pending receive.
     */
    public void stopUDPSocket() {
        isThreadRunning = false;
        receivePacket = null;
        if (clientThread != null) {
            clientThread.interrupt();
        }
        if (sendClient != null) {
            sendClient.close();
            sendClient = null;
        }
        if (receiveClient != null) {
            receiveClient.close();
            receiveClient = null;
        }
    }

    // 按消息的type分发给回调
    private void parse(String message) {
        // Messages are dropped, not queued, while no callback is set.
        if (callback == null) return;
        try {
            JSONObject json = new JSONObject(message);
            String type = json.optString("type");
            Log.d("tag", type);
            // Matching is case-sensitive: offer and answer are accepted in two spellings and the
            // rest only as written, so a type of hangup is ignored, as is a missing or unknown
            // type.
            switch (type) {
                case "call":
                    callback.call(json);
                    break;
                case "Offer":
                case "offer":
                    callback.onOfferReceived(json);
                    break;
                case "Answer":
                case "answer":
                    callback.onAnswerReceived(json);
                    break;
                case "candidate":
                    callback.onIceCandidateReceived(json);
                    break;
                case "HangUp":
                    callback.hangUp();
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Carries the m-line index as label, the mid as id and the SDP line as candidate, plus
     * usSocket.localIP as ip.
     */
    public void sendIceCandidate(String ip, IceCandidate iceCandidate) {
        JSONObject jo = new JSONObject();
        try {
            jo.put("type", "candidate");
            jo.put("label", iceCandidate.sdpMLineIndex);
            jo.put("id", iceCandidate.sdpMid);
            jo.put("candidate", iceCandidate.sdp);
            jo.put("ip", usSocket.localIP);
            sendMessage(ip, jo.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void sendSessionDescription(String ip, SessionDescription sdp) {
        JSONObject jo = new JSONObject();
        try {
            // canonicalForm gives the lowercase type name, so offer and answer match the lowercase
            // cases in parse.
            jo.put("type", sdp.type.canonicalForm());
            jo.put("sdp", sdp.description);
            jo.put("ip", usSocket.localIP);
            sendMessage(ip, jo.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
