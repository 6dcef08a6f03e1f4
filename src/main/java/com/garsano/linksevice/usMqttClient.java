/*
 * Keeps one MQTT connection for the device and turns incoming JSON commands into numeric codes for
 * the receveListener. initMqtt builds a client whose ID is derived from build fields, then
 * connects with automatic reconnect and subscribes. A background thread started by the constructor
 * publishes statusMessage every five seconds while connected, and connection changes are reported
 * to OnConnected. Both listeners must be set before initMqtt runs, because the callbacks call them
 * directly.
 */
package com.garsano.linksevice;

import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.UUID;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONException;

public class usMqttClient {
    private msg_send msgobj = new msg_send();
    /**
     * While this is empty the publish loop sends nothing; it is static, so it can be updated
     * without the instance.
     */
    public static String statusMessage = "";
    public static MemoryPersistence persistence = new MemoryPersistence();
    public static String HOST = "tcp://mqtt.vendor.example:9091";
    /**
     * Used only for the subscription; topublish always sets 0 on its messages.
     */
    public static int qos = 0;// 分为三种0,1,2  分别表示"至多一次"，"至少一次"，"只有一次"
    static final String user = "mqtt_user";//服务器用户名
    static final String password = "<MQTT_PASSWORD>";//服务器密码
    MqttClient client;
    /**
     * Only ever set to true in this class, so the publish loop runs for the life of the process.
     */
    private boolean isThreadRunning = true;//发布线程开关
    /**
     * Written from the init thread and the MQTT callbacks, and read by the publish loop.
     */
    private boolean isConnect=false;//是否已连接
    private receveListener listener = null;
    private OnConnected onConnected;

    private static usMqttClient instance;

    /**
     * The publisher exists before any connection and idles until isConnect becomes true.
     */
    private usMqttClient() {
        publishThread();//初始化时开启发布线程
    }

    /**
     * Creates the instance on first call under the class lock, so only one publish thread is ever
     * started.
     */
    public static usMqttClient get() {
        if (instance == null) {
            synchronized (usMqttClient.class) {
                if (instance == null) {
                    instance = new usMqttClient();
                }
            }
        }
        return instance;
    }

    static final String TAG = "MQTTClient";

    public void setReceiveListener(receveListener listener) {
        this.listener = listener;
    }

    public void setOnConnectListener(OnConnected listener){
        this.onConnected=listener;
    }

    //获取设备uuid
    private static String getDeviceUUID() {
        // The hash of the joined build fields and MyService.pn forms the high 64 bits, and the
        // hash of MyService.pn alone forms the low 64 bits, so the same device gives the same ID
        // on each run. Each half is an int hash widened to long, so only 32 bits of it vary.
        String deviceInfo = "100001" + Build.BOARD + Build.BRAND + Build.DEVICE + Build.HARDWARE + Build.ID + Build.MODEL + Build.PRODUCT + MyService.pn;
        return new UUID(deviceInfo.hashCode(), MyService.pn.hashCode()).toString();
    }

    public void topublish(String topic, String message) throws MqttException {
        // When no connected client exists the message is dropped silently; publish errors
        // propagate to the caller.
        if (client != null && client.isConnected()) {
            MqttMessage mqttMessage = new MqttMessage(message.getBytes());
            mqttMessage.setQos(0); // 设置发布消息质量,可选项0、1、2，其中2最高
            client.publish(topic, mqttMessage);
        }
    }

    /**
     * Runs on a new thread and first disconnects and closes any earlier client, so a second call
     * replaces the connection instead of adding one. A failed connect is reported as false, but
     * the subscribe is still attempted and its failure is only logged.
     */
    public void initMqtt() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String uuid = getDeviceUUID();
                Log.d(TAG, uuid);
                try {
                    if (client != null) {
                        try {
                            client.disconnect();
                        } catch (MqttException e) {
                            e.printStackTrace();
                        }
                        try {
                            client.close();//释放旧客户端的线程和资源
                        } catch (MqttException e) {
                            e.printStackTrace();
                        }
                        client = null;
                    }
                    client = new MqttClient(HOST, uuid, persistence);
                    //MQTT配置信息
                    MqttConnectOptions options = new MqttConnectOptions();
                    // A clean session keeps no subscriptions on the broker between connections, so
                    // each new client must subscribe again.
                    options.setCleanSession(true);
                    options.setUserName(user);
                    options.setPassword(password.toCharArray());
                    options.setConnectionTimeout(10);// 设置超时时间，单位为秒
                    options.setKeepAliveInterval(20); // 设置心跳包发送间隔，单位为秒
                    // After a drop the library reconnects on its own and calls connectComplete
                    // with reconnect set to true.
                    options.setAutomaticReconnect(true);

                    //设置回调函数
                    client.setCallback(new MqttCallbackExtended() {
                        @Override
                        public void connectComplete(boolean reconnect, String serverURI) {
                            isConnect=true;
                            // On an automatic reconnect the client is rebuilt through initMqtt.
                            // The new client's first connect arrives with reconnect false, so it
                            // reports success here and subscribes again.
                            if (reconnect) {
                                Log.d(TAG, "reconnect");
                                initMqtt();
                            } else {
                                onConnected.onSuccess(isConnect);
                                Log.d(TAG, "connectComplete");
                            }
                        }

                        @Override
                        public void connectionLost(Throwable throwable) {
                            isConnect=false;
                            onConnected.onSuccess(isConnect);
                            Log.d(TAG, "connectionLost");
                        }

                        @Override
                        public void messageArrived(String topic, MqttMessage message) throws Exception {
                            Log.d(TAG, "topic:" + topic);
                            Log.d(TAG, "message content:" + new String(message.getPayload()));
                            // The payload is decoded with the platform charset; exceptions from
                            // parse or the listener propagate out of this callback.
                            parse(new String(message.getPayload()));
                        }

                        @Override
                        public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {

                        }
                    });
                    try {
                        // Blocks this thread for up to the 10-second timeout set above.
                        client.connect(options);
                    } catch (MqttException e) {
                        e.printStackTrace();
                        isConnect=false;
                        onConnected.onSuccess(isConnect);
                    }
                    Log.d(TAG, "订阅:" + MyService.pn);
                    try {
                        client.subscribe(MyService.pn, qos);
                    } catch (MqttException e) {
                        e.printStackTrace();
                    }
                } catch (MqttException e) {
                    e.printStackTrace();
                    isConnect=false;
                    onConnected.onSuccess(isConnect);
                }
            }
        }).start();
    }

    //解析json
    public void parse(String obj) throws JSONException {
        // Maps sign to listener codes: Restart gives 300 and 0, Shutdown 300 and 1, Token failure
        // 221, Ordinarylogin 220 with the token, reset 302, and openClass 222 with msg as
        // controlPkg. Any other sign is ignored.
        Log.d(TAG, "onPublish: " + obj);
        msg_rec getdata;
        try {
            getdata = new Gson().fromJson(obj, msg_rec.class);
        } catch (JsonSyntaxException e) {//不是JSON的消息丢弃，不断开连接
            e.printStackTrace();
            return;
        }
        // Covers a null result from Gson as well as a message with no sign.
        if (getdata != null && getdata.sign != null) {
            switch (getdata.sign) {
                case "Restart"://重启
                    listener.onSuccess(300, 0, "{}");
                    break;
                case "Token failure"://Token过期
                    listener.onSuccess(221, 0, "{}");
                    break;
                case "Ordinarylogin"://已有用户登录返回成功  获取Token
                    // Ordinarylogin and openClass read getdata.data, so these messages must carry
                    // a data object.
                    listener.onSuccess(220, 0, "{\"token\":\"" + getdata.data.token + "\"}");
                    break;
                case "Shutdown"://关机
                    listener.onSuccess(300, 1, "{}");
                    break;
                case "reset"://重置
                    listener.onSuccess(302, 0, "{}");
                    break;
                case "openClass"://授课
                    listener.onSuccess(222, 0, "{\"controlPkg\":\"" + getdata.data.msg + "\"}");
                    break;
            }
        }
    }

    /**
     * Every five seconds it publishes statusMessage to the mentOnlie topic if connected and the
     * text is not empty.
     */
    void publishThread() {
        isThreadRunning = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d("Tag", "publishThread is running...");
                while (isThreadRunning) {
                    try {
                        if (isConnect&&!statusMessage.equals("")) {
                            topublish("mentOnlie",statusMessage);
                        }
                    } catch (MqttException e) {
                        e.printStackTrace();//本次发布失败，5秒后再发
                    }
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }
}
