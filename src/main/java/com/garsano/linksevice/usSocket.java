/*
 * Handles the LAN side of the device over UDP. A receive thread reads datagrams from a multicast
 * group on RECEIVE_MESSAGE_PORT, decodes each with ReadMsgConvert and passes a code, a mode and a
 * string to the receveListener. A send thread repeatedly sends the heartbeat text in message to
 * serverIP. Both threads start with the singleton and idle until startUDPSocket opens the sockets
 * and the needed IP fields are non-empty.
 */
package com.garsano.linksevice;

import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;

//UDP广播套接字发送/接收
public class usSocket {

    public static final int SEND_HEARTBEAT_PORT = 11000;//发送端口
    public static final int RECEIVE_MESSAGE_PORT = 11001;//接收端口
    /**
     * Multicast group address joined by the receive socket.
     */
    private static final String BROADCAST_IP = "238.168.100.2";//广播ip
    private static final int BUFFER_LENGTH = 1024;//数据包大小
    private static final long TIME_OUT = 8000;//接收失败 获取超时
    private byte[] receiveByte = new byte[BUFFER_LENGTH];

    private MulticastSocket receiveClient;
    private DatagramSocket sendClient;
    private DatagramPacket receivePacket;

    public static long sendNum = 0;//发送间隔控制 单位：300ms
    public static String localIP = "";
    public static String serverIP = "";
    public static String message = "{}";//心跳包内容

    /**
     * Only ever set to true in this class, and stopUDPSocket leaves it alone, so both loops run
     * for the life of the process.
     */
    private boolean isThreadRunning = true;//接收、发送线程开关
    private Thread clientThread;

    private receveListener listener = null;

    private static usSocket instance;

    /**
     * Both loops start here and wait in one-second steps until sockets and addresses are in place.
     */
    private usSocket() {
        startReceiveThread();
        sendMessageThread();
    }

    public static usSocket get() {
        if (instance == null) {
            synchronized (usSocket.class) {
                if (instance == null) {
                    instance = new usSocket();
                }
            }
        }
        return instance;
    }

    public void setReceiveListener(receveListener listener) {
        this.listener = listener;
    }

    //获取上课命令和设备IP
    public void startUDPSocket() {
        // On a new thread it closes any existing sockets and opens a fresh pair, so calling it
        // again rebinds. A receive blocked on the old socket then fails, but the loop's local copy
        // no longer equals the field, so the new sockets are not stopped.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (sendClient != null) {
                    sendClient.close();
                    sendClient = null;
                }
                if (receiveClient != null) {
                    receiveClient.close();
                    receiveClient = null;
                }
                try {
                    // The fixed port can only be bound once, so the old sender is closed above
                    // before binding again.
                    sendClient = new DatagramSocket(SEND_HEARTBEAT_PORT);//客户端发送数据 绑定端口
                    receiveClient = new MulticastSocket(RECEIVE_MESSAGE_PORT);//客户端接收数据 绑定端口
                    InetAddress address = InetAddress.getByName(BROADCAST_IP);
                    receiveClient.joinGroup(address);
                    // Recreated because stopUDPSocket sets it to null.
                    if (receivePacket == null) {
                        receivePacket = new DatagramPacket(receiveByte, BUFFER_LENGTH);
                    }
                } catch (SocketException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void startReceiveThread() {
        clientThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d("Tag", "clientThread is running...");
                receiveMessage();//开启接收线程
            }
        });
        isThreadRunning = true;
        clientThread.start();
    }

    /**
     * Never exits on error: after a failure it stops the sockets and waits for startUDPSocket to
     * open new ones. Nothing is read until localIP is set.
     */
    private void receiveMessage() {
        while (isThreadRunning) {
            //另一线程可随时开启或停止套接字，本轮只用取到的这一对
            MulticastSocket client = receiveClient;
            DatagramPacket packet = receivePacket;
            try {
                if (client == null || packet == null || localIP.equals("")) {
                    Thread.sleep(1000);
                    continue;
                }
                client.receive(packet);//接收数据:阻塞等待
            } catch (IOException | InterruptedException e) {
                Log.d("Tag", "UDP数据包接收失败！");
                if (client == receiveClient) {//套接字已被另一线程换掉或停止时不再停止
                    stopUDPSocket();
                }
                e.printStackTrace();
                try {
                    Thread.sleep(1000);//stopUDPSocket已中断本线程，此处sleep会立即抛出
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                continue;
            }
            if (packet.getLength() == 0) {
                Log.d("Tag", "无法接收UDP数据或者接收到的UDP数据为空");
                continue;
            }
            byte[] payload = ReadMsgConvert.ReceiveBytes(packet.getData());
            ReadMsgConvert readMsgConvert = new ReadMsgConvert(payload);
            // The leading unsigned short is read and discarded. Arguments are evaluated left to
            // right, so the first int becomes code, the second switchMode, and then the string is
            // read.
            readMsgConvert.ReceiveUShort();
            try {
                // The listener must be set before the first datagram arrives.
                listener.onSuccess(readMsgConvert.ReceiveInt(), readMsgConvert.ReceiveInt(), readMsgConvert.ReceiveString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Restores the full buffer length, since receive shrank it to the last datagram's
            // size.
            packet.setLength(BUFFER_LENGTH);
        }
    }

    /**
     * Unlike peerHelper's stopUDPSocket, it leaves isThreadRunning set, so both loops keep running
     * and idle until startUDPSocket opens new sockets.
     */
    public void stopUDPSocket() {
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

    /**
     * A send error is logged and the loop goes on; an interrupt only ends the current sleep early.
     */
    private void sendMessageThread() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (isThreadRunning) {
                    try {
                        if (sendClient != null && !TextUtils.isEmpty(serverIP) && !TextUtils.isEmpty(localIP)) {
                            // Starting from 0, the 11th round sends and resets, so heartbeats are
                            // about 11 × 300 ms = 3.3 s apart.
                            sendNum++;
                            if (sendNum > 10) {//心跳包发送 每计数超过10次（每次300ms）发送一次
                                InetAddress targetAddress = InetAddress.getByName(serverIP);//目标地址
                                byte[] buf = message.getBytes(StandardCharsets.UTF_8);
                                DatagramPacket sendPacket = new DatagramPacket(buf, buf.length, targetAddress, SEND_HEARTBEAT_PORT);//构建要发送的数据包
                                // The heartbeat leaves from the bound port 11000 and goes to the
                                // same port number on serverIP.
                                sendClient.send(sendPacket);//发送数据
                                sendNum = 0;
                            }
                            Thread.sleep(300);
                        } else {
                            Thread.sleep(1000);
                        }
                    } catch (UnknownHostException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                    }
                }
            }
        }).start();
    }
}
