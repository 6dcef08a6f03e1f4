/*
 * Runs one shared controller that keeps this device's control state (id, controlled or free mode,
 * selected package, admin and user login, subject list) and publishes it to two local Messenger
 * peers, a UDP status string and an MQTT status payload. Commands from the socket and MQTT
 * listeners and from doHandleMessage all go through dispose into a concurrent queue, and one
 * background thread drains it in sendcom. sendcom acts on some ids and forwards the rest to main
 * and client, adding the current login, company and package state. HTTP calls for device
 * authorization, admin and user login and the subject list run asynchronously once MQTT connects.
 * Their callbacks update shared fields and preferences, then queue id 1000 so the new state is
 * published. MyService.context must be set before get() first runs, and init must be called to
 * start the network-driven sockets.
 */
package com.garsano.linksevice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.ejlchina.data.Mapper;
import com.ejlchina.okhttps.AHttpTask;
import com.ejlchina.okhttps.HTTP;
import com.ejlchina.okhttps.HttpResult;
import com.ejlchina.okhttps.gson.GsonMsgConvertor;
import com.google.gson.Gson;
import com.pvr.tobservice.ToBServiceHelper;
import com.pvr.tobservice.enums.PBS_SystemInfoEnum;
import com.pvr.tobservice.interfaces.IIntCallback;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton. All mutable fields are written from the queue thread, HTTP callbacks, network
 * callbacks and Android callbacks without locking, so ordering between them is not guaranteed.
 */
public class usControl extends MyService implements Serializable {
    /**
     * Preferences file "data". It holds id, serveraddress, mainaddress, SubjectList, devAuthCode,
     * pid, companyinfo and usertoken, so their values survive a restart and are reloaded in the
     * constructor.
     */
    private static SharedPreferences pref;

    /**
     * Created lazily by get() under double-checked locking. It is a plain static field, not
     * volatile.
     */
    private static usControl instance;
    /**
     * True while the device is in controlled mode. setMode turns it on, and the handler runnable
     * turns it off 10 seconds after the last setMode call.
     */
    private boolean isControl = false;
    /**
     * Device id shown in status. "OFF" until setID stores one or a saved value is loaded.
     */
    private String id = "OFF";

    /**
     * Package reported as "pkg" in every forwarded message. doCallApp and id 222 change it.
     */
    private String currentPkg = "com.picovrtob.vrlauncher";
    /**
     * Base URL for device authorization, admin login and subject-list calls. A stored
     * "mainaddress" overrides it.
     */
    private String mainUrl = "https://portal.example";
    /**
     * Base URL for ordinary-user login, user info and logout. Replaced by the "serveraddress"
     * returned from a successful admin login.
     */
    private String serverUrl = "https://portal.example";

    /**
     * Empty while no network is available. setMessage does nothing while it is empty.
     */
    private String localIP = "";
    private String wifiname = "";
    /**
     * Authorization string from getDevAuthCode. Most HTTP calls return early or are skipped while
     * it is empty.
     */
    private String devAuthCode = "";
    /**
     * Version name of the launcher package, filled by getMyVer. Stays "0" if that package is
     * missing.
     */
    private String ver = "0";

    /**
     * Peer registered by message what 7. It receives every forwarded message.
     */
    Messenger main;
    /**
     * Peer registered by message what 1. A failed send in sendcom clears it until what 1 arrives
     * again.
     */
    Messenger client;

    /**
     * Null until MQTT reports a connection. The login and list methods check it before sending a
     * request.
     */
    HTTP http;

    /**
     * Reused object that setMessage fills and serializes with Gson into
     * usMqttClient.statusMessage.
     */
    private msg_send statusPayload = new msg_send();

    /**
     * Last successful subject-list response as JSON text. "{}" means none, and getCheck treats
     * that as no match.
     */
    private String subjectlist = "{}";
    /**
     * Admin login result as JSON text. Non-empty values are parsed and attached to forwarded
     * messages, so it must always hold valid JSON or be empty.
     */
    private static String companyinfo;
    /**
     * Admin pid from getAdminLoginUserInfo. "OFF" after admin logout.
     */
    private static String pid = "OFF";
    /**
     * Template for a logged-out user. doLogin copies it into userjson before each attempt.
     */
    private String user = "{\"pid\":\"OFF\",\"message\":\"OFF\"}";
    /**
     * Current ordinary-user state. A "pid" of "OFF" means no user is logged in, and setMessage
     * then blanks the user fields.
     */
    private static JSONObject userjson;
    /**
     * Loop flag for readQueue. It is set true just before the queue thread starts.
     */
    private boolean isThreadRunning = false;
    /**
     * "1" while an admin login is in progress. It is reset to "0" on login failure and when
     * getSubjectList finishes or fails, and it is sent with every forwarded message.
     */
    private static String loading = "0";

    /**
     * Scratch object that the battery and proximity callbacks use to patch usSocket.message.
     */
    private JSONObject statusJson;

    /**
     * Forwarded as "saomapkg" only when non-empty.
     */
    private static String saomapkg = "";


    /**
     * Last requested control target, used by doCallApp to skip repeated requests.
     */
    private String lastControlPkg;
    /**
     * Value of currentPkg after doCallApp last completed. If currentPkg changes elsewhere, the two
     * values differ and the next request is evaluated again.
     */
    private String lastPkg;

    private AudioManager audioManager;


    /**
     * Returns the shared controller and creates it on first use. The constructor reads
     * MyService.context, registers receivers and starts the queue thread, so the first call must
     * come after that context exists.
     */
    public static usControl get() {
        if (instance == null) {
            synchronized (usControl.class) {
                if (instance == null) {
                    instance = new usControl();
                }
            }
        }
        return instance;
    }

    /**
     * Loads saved state, wires the socket and MQTT listeners, registers the battery and proximity
     * listeners and starts the queue thread. pref is assigned before any saved value is read, and
     * the listeners are set before the thread runs.
     */
    private usControl() {
        try {
            userjson = new JSONObject(user);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Handler on the creating thread's looper. It runs the runnable that drops controlled mode
        // 10 seconds after the last setMode call.
        handler = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {
                isControl = false;
                setMessage("");
            }
        };

        pref = MyService.context.getSharedPreferences("data", Context.MODE_PRIVATE);

        // Creates the picture and resource folders. downloadpic writes into the pic folder, so it
        // must exist before the first download.
        CreateDirectoryRecursive("/storage/emulated/0/usControl/pic/");
        CreateDirectoryRecursive("/storage/emulated/0/usControl/res/");


        if (pref.contains("id")) {
            id = pref.getString("id", "");
        }

        if (pref.contains("serveraddress")) {
            serverUrl = pref.getString("serveraddress", "");
        }
        // Unlike the other keys, a missing "mainaddress" keeps the built-in URL instead of
        // requiring a contains check.
        mainUrl = pref.getString("mainaddress", mainUrl);

        try {
            audioManager = (AudioManager) MyService.context.getSystemService(Context.AUDIO_SERVICE);
        } catch (Exception e) {

            Log.d("tag", "create audiomanager failule");

        }

        getMyVer();

        if (pref.contains("SubjectList")) {
            subjectlist = pref.getString("SubjectList", "");
        }

        if (pref.contains("devAuthCode")) {
            devAuthCode = pref.getString("devAuthCode", "");
        }
        if (pref.contains("pid")) {
            pid = pref.getString("pid", "");
        }
        if (pref.contains("companyinfo")) {
            companyinfo = pref.getString("companyinfo", "");
        }

        // Both receive listeners feed dispose, so remote commands are queued and handled in order
        // on the queue thread, not on the listener threads.
        usSocket.get().setReceiveListener(new receveListener() {
            @Override
            public void onSuccess(int actionId, int actionParam, String actionString) throws JSONException {
                dispose(actionId, actionParam, actionString);
            }
        });
        usMqttClient.get().setReceiveListener(new receveListener() {
            @Override
            public void onSuccess(int actionId, int actionParam, String actionString) throws JSONException {
                dispose(actionId, actionParam, actionString);
            }
        });


        // Both registrations patch usSocket.message from Android callbacks as events arrive.
        getPowerInfo();
        getSensor();

        startQueueThread();

    }

    /**
     * Registers a callback for a default network request. Every time a network becomes available,
     * it reads the IP and Wi-Fi name, starts the UDP sockets and MQTT, and builds the HTTP client
     * once MQTT connects. Losing the network clears the IP and stops the socket. Before Lollipop
     * nothing is registered.
     */
    public void init() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ConnectivityManager connectivityManager = (ConnectivityManager) MyService.context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (null != connectivityManager) {
                NetworkRequest.Builder builder = new NetworkRequest.Builder();
                NetworkRequest request = builder.build();
                connectivityManager.requestNetwork(request, new ConnectivityManager.NetworkCallback() {
                    // Runs on a ConnectivityManager callback thread, so the state it writes is
                    // also read by the queue thread.
                    @Override
                    public void onAvailable(Network network) {
                        super.onAvailable(network);
                        android.util.Log.d("tag", "onAvailable");

                        try {

                            // Both values come from the device service binder. A RemoteException
                            // here skips the socket and MQTT startup, but setMessage below still
                            // runs.
                            localIP = ToBServiceHelper.getInstance().getServiceBinder().pbsStateGetDeviceInfo(PBS_SystemInfoEnum.DEVICE_IP, 0);
                            wifiname = ToBServiceHelper.getInstance().getServiceBinder().pbsStateGetDeviceInfo(PBS_SystemInfoEnum.WIFI_NAME_CONNECTED, 0);
                            // Quotes are stripped so the name is sent as plain text. For example,
                            // "\"Lab\"" becomes "Lab".
                            wifiname = wifiname.replace("\"", "");
                            android.util.Log.d("tag", "wifiname:" + wifiname);
                            try {

                                dispose(1000, 0, "{}");

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // The IP is copied before the sockets start so their status uses the
                            // new address.
                            usSocket.localIP = localIP;
                            usSocket.get().startUDPSocket();
                            peerHelper.get().startUDPSocket();

                            usMqttClient.get().initMqtt();

                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        // Runs after localIP is set, so the status message is rebuilt with the new
                        // IP. While the IP is empty the call does nothing.
                        setMessage("");

                        usMqttClient.get().setOnConnectListener(new OnConnected() {
                            @Override
                            public void onSuccess(boolean isConnected) {
                                if (isConnected) {
                                    // The HTTP client is rebuilt on each successful connect, with
                                    // 60-second connect, write and read timeouts.
                                    http = HTTP.builder()
                                            .addMsgConvertor(new GsonMsgConvertor())
                                            .config(hb -> {
                                                hb.connectTimeout(60, TimeUnit.SECONDS)        // 连接超时
                                                        .writeTimeout(60, TimeUnit.SECONDS)          // 写入超时
                                                        .readTimeout(60, TimeUnit.SECONDS);
                                            })
                                            .build();

                                    // Restores the last ordinary-user login from the saved token
                                    // without asking for credentials again.
                                    if (pref.contains("usertoken")) {
                                        getLoginUserInfo(pref.getString("usertoken", ""));
                                    }

                                }

                            }
                        });

                    }

                    @Override
                    public void onLost(Network network) {
                        super.onLost(network);

                        // Clearing the Wi-Fi name first means the queued 353 message, sent later
                        // by the queue thread, goes out without "wifiname".
                        wifiname = "";
                        try {

                            dispose(353, 0, "{}");

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // An empty IP also makes later setMessage calls return early until the
                        // network returns.
                        localIP = "";
                        usSocket.localIP = "";
                        usSocket.get().stopUDPSocket();

                        peer.get().hangUp();

                        android.util.Log.e("tag", "onLost");
                    }

                    @Override
                    public void onLosing(Network network, int maxMsToLive) {
                        super.onLosing(network, maxMsToLive);
                        android.util.Log.e("tag", "onLosing");
                    }

                    @Override
                    public void onUnavailable() {
                        super.onUnavailable();
                        android.util.Log.e("tag", "onUnavailable");
                    }
                });
            }
        }
    }


    private static meg messageHolder = new meg();

    /**
     * Dispatches commands from the local Messenger peers by msg.what. Each case either records a
     * reply messenger, queues a reply or starts an HTTP flow. Unknown codes are ignored.
     */
    public void doHandleMessage(Message msg) {
        if (msg != null) {
            switch (msg.what) {
                // Registers the client messenger and queues id 350. Its value is the subject entry
                // for the given package with a validity code, or "{}" when there is no match.
                case 1:
                    client = msg.replyTo;
                    if (client == null) {
                        android.util.Log.d("tag", "client is null!!!");
                    }
                    try {
                        dispose(350, 0, getCheck(msg.getData().getString("pkg")));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 2:
                    setMessage(msg.getData().getString("setMessage"));
                    break;
                case 3:
                    doLogin(msg.getData().getString("name"), msg.getData().getString("pass"));
                    break;
                case 4:
                    doLogout();
                    break;
                case 5:
                    setID(msg.getData().getString("id"));
                    break;
                // Registers main and queues 1000 so main receives the current state right away.
                case 7:
                    main = msg.replyTo;
                    try {
                        dispose(1000, 0, "{}");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                // Requests the subject list only when an admin pid has been saved. Otherwise
                // nothing is sent back.
                case 8:
                    String temppid;
                    if (pref.contains("pid")) {
                        temppid = pref.getString("pid", "");
                        getSubjectList(temppid);
                    }
                    break;

                case 11:
                    getAdminLogin(msg.getData().getString("name"), msg.getData().getString("pass"));
                    break;
                case 12:
                    getAdminLoginOut();
                    break;

                case 13:
                    try {
                        getDevAuthCode();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

            }
        } else {
            Log.e("TAG", "handle client empty msg");
        }
    }


    /**
     * Posted with a 10-second delay by setMode. When it runs, it ends controlled mode.
     */
    Handler handler;
    Runnable runnable;

    Queue<QueueInfo> queue = new ConcurrentLinkedQueue<QueueInfo>();//dispose由多个线程调用

    /**
     * Starts the single consumer thread. Because there is only one, queued commands are handled
     * one at a time in the order they were added.
     */
    private void startQueueThread() {
        Thread queueThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d("Tag", "queueThread is running...");
                readQueue();
            }
        });
        isThreadRunning = true;
        queueThread.start();
    }


    /**
     * Drains the queue in batches. When the queue is empty it sleeps in 100 ms steps and sends a
     * heartbeat (id 1000) roughly every 3.1 seconds, after 31 sleeps. Exceptions from sendcom,
     * such as invalid JSON in a value, are logged and the loop continues.
     */
    void readQueue() {
        while (isThreadRunning) {
            try {
                // The size is read once, so items added while this batch runs wait for the next
                // pass.
                int size = queue.size();
                int i;
                if (size != 0) {
                    for (i = 0; i < size; i++) {
                        QueueInfo queobj = queue.poll();
                        if (queobj != null) {
                            sendcom(queobj.actionId, queobj.actionParam, queobj.actionString);
                            // Adds a 10 ms gap between forwarded messages.
                            Thread.sleep(10);
                        }
                    }

                } else {
                    int t = 0;
                    // Leaves the wait as soon as anything is queued. The counter keeps heartbeats
                    // spaced apart even though the loop checks every 100 ms.
                    while (queue.size() == 0) {
                        // t starts at 0 and increases after each check, so the heartbeat first
                        // fires at t = 31. After the reset, t is increased again before the next
                        // sleep, so the heartbeats keep a steady spacing.
                        if (t > 30) {
                            sendcom(1000, 0, "{}");
                            t = 0;
                        }
                        t++;
                        Thread.sleep(100);
                    }
                }
            } catch (Exception e) {
                Log.d("Tag", e.toString());
            }
        }
    }

    /**
     * Runs only on the queue thread. value must be JSON object text, or the constructor below
     * throws. Ids 0, 221 and 306 are handled locally and not forwarded. Every other id, including
     * 1000, 11, 350 and 353, gets the shared state added and is sent to main and client.
     */
    private void sendcom(int id, int param, String value) throws JSONException {
        JSONObject json = new JSONObject(value);
        android.util.Log.d("Tag", id + " " + param);

        switch (id) {
            // Id 0 only records the server IP for the socket and peer helper and sends nothing.
            case 0:

                usSocket.serverIP = json.optString("ip");
                peerHelper.ServerIP =usSocket.serverIP;
                return;
            // Id 1 may carry a control target, a mode switch, or both. Both are applied before the
            // message is forwarded.
            case 1:
                if (json.has("controlPkg")) {
                    try {
                        //要检测的pkg
                        doCallApp(json.optString("controlPkg"));

                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }

                if (json.has("isControl")) {
                    //模式切换
                    setMode(json.optBoolean("isControl"));
                }

                break;
            // Starts the user-info request, then forwards the message at once with the state as it
            // is now. The result arrives later through its own 1000.
            case 220:
                getLoginUserInfo(json.optString("token"));
                break;
            case 221:
                doLogout();
                return;
            // Sets the package directly. This makes lastPkg differ, so doCallApp handles the next
            // request again.
            case 222:
                currentPkg = json.optString("controlPkg");
                break;

            // Volume level: see doVolume for the scaling.
            case 303:
                doVolume(param);
                break;
            // Param 1 logs the user out. Any other param is dropped without effect.
            case 306:
                if (param == 1) {
                    doLogout();
                }
                return;
        }

        // Added to every forwarded message, so a 1000 with "{}" acts as a full snapshot of login,
        // authorization, company, loading and package state.
        json.putOpt("normaluser", userjson);
        json.putOpt("authentication", devAuthCode);
        // Parsed into an object, so companyinfo must be valid JSON whenever it is non-empty.
        if (!TextUtils.isEmpty(companyinfo)) {
            json.putOpt("companyinfo", new JSONObject(companyinfo));
        }
        if (!TextUtils.isEmpty(wifiname)) {
            json.putOpt("wifiname", wifiname);
        }
        if (!TextUtils.isEmpty(loading)) {
            json.putOpt("loading", loading);
        }
        if (!TextUtils.isEmpty(saomapkg)) {
            json.putOpt("saomapkg", saomapkg);
        }
        json.putOpt("pkg", currentPkg);


        // Static holder reused for every send. It is only written here, on the queue thread.
        messageHolder.id = id;
        messageHolder.param = param;
        messageHolder.value = json.toString();


        // A failure on either messenger clears client. After that, only main receives messages
        // until client registers again with what 1.
        try {

            if (main != null) {//main还未发来7时只发给client
                sendMessage(main, messageHolder.id, messageHolder.param, messageHolder.value);
            }

            if (client != null) {
                sendMessage(client, messageHolder.id, messageHolder.param, messageHolder.value);
            } else {
                android.util.Log.d("tag", "client is null");
            }


        } catch (Exception e) {
            client = null;
            e.printStackTrace();
        }
    }


    /**
     * Only queues the command and never runs it directly, so callers on any thread return at once
     * and sendcom handles the command later on the queue thread.
     */
    private void dispose(int id, int param, String value) throws JSONException {
        QueueInfo queobj = new QueueInfo();
        queobj.actionId = id;
        queobj.actionParam = param;
        queobj.actionString = value;
        queue.add(queobj);

    }

    /**
     * Rebuilds the UDP status string from usSocket.message and the current fields, and the MQTT
     * status JSON from statusPayload. Keys in json overwrite existing ones, and their values are
     * stored as strings. For example, {"a":5} becomes "a":"5". It does nothing while the device
     * has no IP.
     */
    private void setMessage(String json) {
        if (localIP.equals("")) {
            return;
        }
        try {
            // Starts from the current socket message, so keys added elsewhere, such as "power" and
            // "wear", are kept.
            JSONObject obj = new JSONObject(usSocket.message);

            if (!TextUtils.isEmpty(json)) {
                JSONObject jsonobj = new JSONObject(json);
                Iterator<String> iterator = jsonobj.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    obj.putOpt(key, jsonobj.get(key).toString());
                }
            }

            obj.put("ip", localIP);

            obj.put("id", id);
            obj.put("model", model);
            obj.put("sn", pn);
            obj.put("open", "open");
            obj.put("ver", ver);

            // Checks the user pid, not the admin pid. A logged-in user must have "name", "part"
            // and "logintime", which getLoginUserInfo sets together, or getString throws and the
            // rebuild is dropped.
            if (!userjson.getString("pid").equals("OFF")) {

                obj.putOpt("username", userjson.getString("name"));
                obj.putOpt("part", userjson.getString("part"));
                obj.putOpt("time", userjson.getString("logintime"));
            } else {
                obj.putOpt("username", "");
                obj.putOpt("part", "");
                obj.putOpt("time", "");

            }


            // Indent 0 yields compact text with newlines between keys.
            usSocket.message = obj.toString(0);
            // Reset to 10 each time the message changes. The proximity callback does the same.
            usSocket.sendNum = 10;


            statusPayload.mentmid = pn;
            // Battery level with a percent sign, for example 80 becomes "80%". Before the first
            // battery broadcast it is "0%".
            statusPayload.mentquantity = batteryLevel + "%";
            statusPayload.CentralNo = id;
            statusPayload.adminUser = pid;
            statusPayload.userPid = userjson.getString("pid");

            // The mark is one of two fixed labels, chosen by isControl.
            if (isControl) {
                statusPayload.mark = "受控模式";
            } else {
                statusPayload.mark = "自由模式";
            }
            statusPayload.version = ver;

            Gson gson = new Gson();
            usMqttClient.statusMessage = gson.toJson(statusPayload);


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Stores the id in memory and in preferences, then republishes the status.
     */
    private void setID(String id) {
        this.id = id;
        pref.edit().putString("id", id).apply();
        setMessage("");
    }

    /**
     * Acts as a keep-alive. Every call pushes the 10-second reset back, so controlled mode lasts
     * only while setMode keeps being called. The keys are changed only when the mode actually
     * changes, so repeated calls with the same value only refresh the timer.
     */
    private void setMode(boolean mode) {

        handler.removeCallbacks(runnable);
        handler.postDelayed(runnable, 10000);

        if (isControl != mode) {
            isControl = mode;
            setMessage("");
            // Entering controlled mode disables the back key and changes the power key setting
            // through the device service. Leaving it enables the back key again and changes the
            // power key setting again.
            if (isControl) {
                try {
                    ToBServiceHelper.getInstance().getServiceBinder().pbsDisableBackKey();
                    ToBServiceHelper.getInstance().getServiceBinder().pbsPropertyDisablePowerKey(true, false, new IIntCallback.Stub() {
                        @Override
                        public void callback(int i) throws RemoteException {

                        }
                    });
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

            } else {
                try {
                    ToBServiceHelper.getInstance().getServiceBinder().pbsEnableBackKey();
                    ToBServiceHelper.getInstance().getServiceBinder().pbsPropertyDisablePowerKey(true, true, new IIntCallback.Stub() {
                        @Override
                        public void callback(int i) throws RemoteException {

                        }
                    });

                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Asks the main server to authorize this device. On a "true" reply it stores the returned
     * authentication value in memory and preferences and queues 1000 so peers see it. It does
     * nothing before the HTTP client exists.
     */
    private void getDevAuthCode() {

        Log.d("tag", pn + model);
        if (http == null) {
            return;
        }
        AHttpTask hTask = http.async(mainUrl + "/VrServer/vrin/VRdoFristLoginFuntion")
                .bodyType("json")            // 请求内容格式
                .addHeader("code", pn)
                .addBodyPara("codeName", model);
        hTask.setOnResponse(result -> {
            Mapper map = result.getBody().toMapper();
            if (map.getString("message").equals("true")) {
                devAuthCode = map.getString("authentication");
                pref.edit().putString("devAuthCode", devAuthCode).apply();
                Log.d("tag", "设备授权成功");

                try {
                    dispose(1000, 0, "{}");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                Log.d("tag", "设备授权失败");
            }
        }).setOnException(e -> {
            //网络错误，网络一切正常情况下无异常
            e.printStackTrace();
        }).post();

    }

    /**
     * Logs in an admin against mainUrl. Without a device authorization it publishes a fixed
     * failure object. Otherwise it sets loading to "1", clears companyinfo and publishes that,
     * then posts the credentials. On success it saves the returned server address and company
     * info, downloads the returned image and fetches the admin pid. On failure or a network error,
     * companyinfo holds the reply or a fixed error object and loading goes back to "0".
     */
    private void getAdminLogin(String username, String pass) {

        if (TextUtils.isEmpty(devAuthCode)) {
            companyinfo = "{\"message\":\"false\",\"data\":\"8000\"}";
            try {
                dispose(1000, 0, "{}");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return;
        }


        // Empty credentials or no HTTP client end the call silently, after the authorization
        // check.
        if ((TextUtils.isEmpty(username) || TextUtils.isEmpty(pass)) || http == null) {
            return;
        }
        Log.d("tag", "adminlogin");
        // Nothing in the success path resets this. It returns to "0" when getSubjectList finishes
        // or fails.
        loading = "1";
        companyinfo = "";

        try {
            dispose(1000, 0, "{}");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AHttpTask hTask = http.async(mainUrl + "/VrServer/vrController.init/VrAdminUserLogin.VRserver")
                .bodyType("json")
                .addHeader("code", pn)
                .addHeader("authentication", devAuthCode)
                .addBodyPara("username", username)
                .addBodyPara("password", pass);


        hTask.setOnResponse(result -> {

            HttpResult.Body body = result.getBody();
            // An empty body leaves loading at "1" and publishes nothing.
            if (body == null) return;

            Mapper map = body.toMapper();

            if (map.getString("message").equals("true")) {

                // Later ordinary-user calls go to this address instead of mainUrl.
                serverUrl = map.getString("serveraddress");
                pref.edit().putString("serveraddress", serverUrl).apply();

                companyinfo = map.toString();
                pref.edit().putString("companyinfo", companyinfo).apply();

                try {
                    dispose(1000, 0, "{}");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The image file is fetched on the HTTP callback thread before the pid lookup
                // starts.
                if (map.has("srcas")) {
                    downloadpic(map.getMapper("srcas").getString("srcASimg"));
                }

                getAdminLoginUserInfo(map.getString("token"));

            } else {

                companyinfo = map.toString();
                loading = "0";

                try {
                    dispose(1000, 0, "{}");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Log.d("tag", "管理员用户登录失败");
            }
        }).setOnException(e -> {
            //网络错误，网络一切正常情况下无异常
            e.printStackTrace();
            companyinfo = "{\"message\":\"false\",\"data\":\"9000\"}";
            loading = "0";

            try {
                dispose(1000, 0, "{}");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

        }).post();
    }

    /**
     * Exchanges the admin token for the admin pid, saves it and republishes the status. It returns
     * early when either the token or the device authorization is empty.
     */
    private void getAdminLoginUserInfo(String token) {

        if (TextUtils.isEmpty(token)) {
            return;
        }

        if (TextUtils.isEmpty(devAuthCode)) {
            return;
        }

        AHttpTask hTask = http.async(mainUrl + "/VrServer/vrTokenController.init/VrTokenGetObject.VRserver")
                .bodyType("json")
                .addHeader("token", token)
                .addHeader("authentication", devAuthCode);
        hTask.setOnResponse(result -> {
            Mapper map = result.getBody().toMapper();

            if (map.getString("message").equals("true")) {

                pid = map.getMapper("data").getString("pid");
                pref.edit().putString("pid", pid).apply();
                Log.d("tag", "管理员用户信息");

                setMessage("");

            } else {
                Log.d("tag", "获取管理员用户信息失败");
            }
        }).setOnException(e -> {
            //网络错误，网络一切正常情况下无异常
            e.printStackTrace();
        }).post();
    }


    /**
     * Clears the admin session in memory and preferences and publishes the empty state. The server
     * is not contacted.
     */
    private void getAdminLoginOut() {
        companyinfo = "";
        pid = "OFF";
        pref.edit().remove("companyinfo").remove("pid").apply();

        try {
            dispose(1000, 0, "{}");
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    /**
     * Logs in an ordinary user against serverUrl. userjson is reset to the logged-out template
     * first, so a failed attempt leaves pid "OFF" and message "loginerror". A successful reply
     * passes its token to getLoginUserInfo, which fills in the user.
     */
    private void doLogin(String account, String password) {
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(devAuthCode) || TextUtils.isEmpty(password) || http == null) {
            return;
        }

        try {
            userjson = new JSONObject(user);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AHttpTask hTask = http.async(serverUrl + "/VrServer/vrController.init/VrOrdinaryUserLogin.VRserver")
                .bodyType("json")            // 请求内容格式
                .addHeader("authentication", devAuthCode)
                .addBodyPara("username", account)
                .addBodyPara("password", password);
        hTask.setOnResponse(result -> {
            Mapper map = result.getBody().toMapper();


            if (map.getString("message").equals("true")) {

                getLoginUserInfo(map.getString("token"));

            } else {
                try {
                    userjson.putOpt("pid", "OFF");
                    userjson.putOpt("message", "loginerror");
                    dispose(1000, 0, "{}");
                    setMessage("");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.d("tag", "用户登录失败");
            }
        }).setOnException(e -> {
            //网络错误，网络一切正常情况下无异常
            e.printStackTrace();
            try {
                userjson.putOpt("pid", "OFF");
                userjson.putOpt("message", "loginerror");
                dispose(1000, 0, "{}");
                setMessage("");

            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            Log.d("tag", "用户登录失败");
        }).post();

    }


    /**
     * Saves the token and fetches the user's details. On a "true" reply it fills userjson, stamps
     * the login time and publishes. A missing or empty body discards the saved token, so it is not
     * tried again at the next connect. Nothing happens without a device authorization.
     */
    private void getLoginUserInfo(String token) {
        Log.d("tag", "取用户信息");

        if (!devAuthCode.equals("")) {

            if (token == null) {
                return;
            }
            // The token is saved before the request, so a network error keeps it for the next MQTT
            // connect.
            pref.edit().putString("usertoken", token).apply();


            AHttpTask hTask = http.async(serverUrl + "/VrServer/vrTokenController.init/VrTokenGetObject.VRserver")
                    .bodyType("json")
                    .addHeader("authentication", devAuthCode)
                    .addHeader("token", token);
            hTask.setOnResponse(result -> {


                Mapper map = null;
                try {
                    if (result.getBody() != null) {
                        map = result.getBody().toMapper();
                    }

                    if (map != null && !map.isEmpty()) {
                        if (map.has("message")) {
                            if (map.getString("message").equals("true")) {

                                userjson.putOpt("token", token);
                                userjson.putOpt("message", "logined");
                                userjson.putOpt("pid", map.getMapper("data").getString("pid"));
                                userjson.putOpt("name", map.getMapper("data").getString("realname"));
                                // Part and the second data field are joined with one space into a
                                // single display string.
                                userjson.putOpt("part", map.getMapper("data").getString("part") + " " + map.getMapper("data").getString("weixinPublicId"));
                                // Login time is local time in the pattern
                                // year/month/day/hour:minute.
                                SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd/HH:mm");
                                Date curDate = new Date(System.currentTimeMillis());
                                userjson.putOpt("logintime", formatter.format(curDate));
                                userjson.putOpt("info", new JSONObject(map.getMapper("data").toString()));
                                dispose(1000, 0, "{}");
                                setMessage("");
                            } else {

                                Log.d("tag", "获取用户信息失败");
                            }
                        }
                    } else {
                        pref.edit().remove("usertoken").apply();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }).setOnException(e -> {
                //网络错误，网络一切正常情况下无异常
                e.printStackTrace();

            }).post();

        }
    }

    /**
     * Marks the user as logged out locally and republishes before any network step, so the device
     * shows logged out even without a token or if the request fails. The server logout runs only
     * when a token and a device authorization exist. Its response removes the token and details
     * and sets message to "loginout".
     */
    private void doLogout() {
        try {
            userjson.putOpt("pid", "OFF");
            setMessage("");
            if (!userjson.has("token")) {
                Log.d("tag", "token is null");
                return;
            }
            if (devAuthCode.equals("")) {
                Log.d("tag", "AuthCode is null");
                return;
            }

            AHttpTask hTask = http.async(serverUrl + "/VrServer/vrTokenController.init/VrLoginOut.VRserver")
                    .bodyType("json")
                    .addHeader("authentication", devAuthCode)
                    .addHeader("token", userjson.getString("token"));
            hTask.setOnResponse(result -> {


                userjson.remove("token");
                userjson.remove("info");
                try {
                    userjson.putOpt("message", "loginout");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                pref.edit().remove("usertoken").apply();

                Log.d("tag", "登出成功");


                try {
                    dispose(1000, 0, "{}");
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }).setOnException(e -> {
                //网络错误，网络一切正常情况下无异常
                e.printStackTrace();

            }).post();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Fetches the subject list for the given pid from mainUrl. On success it saves the list, sends
     * id 11 with param 0 and the list, then downloads all referenced images on a new thread,
     * clears loading and publishes. Every failure path sends id 11 with param 1 and clears
     * loading.
     */
    private void getSubjectList(String pid) {
        if (TextUtils.isEmpty(devAuthCode) || http == null) {
            return;
        }

        AHttpTask hTask = http.async(mainUrl + "/VrServer/vrController.init/VrCLassGreant.VRserver")
                .bodyType("json")            // 请求内容格式
                .addHeader("authentication", devAuthCode)
                .addBodyPara("uid", pid)
                .addBodyPara("code", pn)
                .addBodyPara("type", "0")
                .addBodyPara("init", "0")
                .addBodyPara("display", "ON");
        hTask.setOnResponse(result -> {
            Mapper map = null;
            if (result.getBody() != null) {
                map = result.getBody().toMapper();
            }
            if (map != null && map.getString("message").equals("true")) {

                try {
                    subjectlist = map.toString();
                    pref.edit().putString("SubjectList", subjectlist).apply();

                    try {

                        // The list goes out before the arrays are read. If reading them then
                        // fails, a second 11 with param 1 follows.
                        dispose(11, 0, "{\"subjectlist\":" + map.toString() + "}");

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    JSONObject jsonObject = new JSONObject(map.toString());

                    JSONArray classOnList = jsonObject.getJSONObject("data").getJSONArray("classOnGreaddata");
                    JSONArray categoryList = jsonObject.getJSONObject("data").getJSONArray("classCategoryList");
                    JSONArray classOffList = jsonObject.getJSONObject("data").getJSONArray("classOffGreaddata");
                    // Downloads run one after another off the HTTP callback thread. loading stays
                    // "1" until all three arrays have been processed.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            for (int i = 0; i < classOnList.length(); i++) {
                                try {
                                    downloadpic(((JSONObject) classOnList.get(i)).getJSONObject("yBClassPager").optString("classImgAddress"));
                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                }
                            }
                            for (int i = 0; i < categoryList.length(); i++) {
                                try {
                                    downloadpic(((JSONObject) categoryList.get(i)).optString("text_default"));
                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                }
                            }
                            for (int i = 0; i < classOffList.length(); i++) {
                                try {
                                    downloadpic(((JSONObject) classOffList.get(i)).getJSONObject("yBClassPager").optString("classImgAddress"));
                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                }
                            }

                            loading = "0";

                            try {
                                dispose(1000, 0, "{}");
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }

                        }
                    }).start();
                } catch (JSONException e) {
                    e.printStackTrace();
                    loading = "0";
                    try {
                        dispose(11, 1, "{}");
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }

            } else {
                Log.d("tag", "获取课件列表信息失败");
                loading = "0";
                try {
                    dispose(11, 1, "{}");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).setOnException(e -> {
            //网络错误，网络一切正常情况下无异常
            e.printStackTrace();
            loading = "0";

            try {
                dispose(11, 1, "{}");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }).post();
    }


    /**
     * Downloads an image only if it is not yet cached. The local name is the part after the last
     * separator, with '*' replaced by '_'. For example, ".../img/a*b.png" is stored as "a_b.png".
     * A null url throws here.
     */
    private void downloadpic(String url) {
        // 文件名取地址最后一段，本地已有则不再下载
        String name = url.replace("*", "_").substring(url.replace("*", "_").lastIndexOf(File.separator) + 1);
        if (!new File("/storage/emulated/0/usControl/pic/" + name).exists()) {
            _download(url, name);
        }
    }


    // 下载资源到sd卡指定路径
    private void _download(String path, String name) {

        // A malformed URL or a connection that cannot be opened returns without creating a file,
        // so the next downloadpic call tries again.
        URL url = null;
        try {
            url = new URL(path);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        if (url == null) {
            return;
        }
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) url.openConnection();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (con == null) {
            return;
        }
        // 获取文件大小
        con.getContentLength();
        try (BufferedInputStream bin = new BufferedInputStream(con.getInputStream());

        ) {
            try (
                    FileOutputStream fileOutputStream = new FileOutputStream("/storage/emulated/0/usControl/pic/" + name);
                    BufferedOutputStream bout = new BufferedOutputStream(fileOutputStream, 1024);) {
                byte[] buffer = new byte[1024];
                int length;
                // read returns -1 at end of stream. A 0-length read writes nothing and the loop
                // continues.
                while ((length = bin.read(buffer, 0, buffer.length)) >= 0) {
                    bout.write(buffer, 0, length);
                }

            }
        } catch (IOException e1) {
            e1.printStackTrace();
            new File("/storage/emulated/0/usControl/pic/" + name).delete();//下载中断：删掉不完整的图片，下次重新下载
        }

    }


    /**
     * Finds the open subject whose classPackageName equals pkg and returns its class object with
     * "code" added: 1 if today is before classEndTime, 3 otherwise. The end date parses to
     * midnight at the start of that day, so on the end date itself the code is already 3. No list,
     * no match or bad data returns "{}".
     */
    private String getCheck(String pkg) {

        if (subjectlist.equals("{}")) {
            return "{}";
        }

        JSONObject object;
        try {
            object = new JSONObject(subjectlist);
            JSONArray array = object.optJSONObject("data").getJSONArray("classOnGreaddata");

            for (int i = 0; i < array.length(); i++) {

                JSONObject json = array.getJSONObject(i);
                if (json.getJSONObject("yBClassPager").getString("classPackageName").equals(pkg)) {
                    //检测合法性，有没有到期

                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    Date probationDate = sdf.parse(json.getJSONObject("yBClassPager").optString("classEndTime"));
                    if (new Date().before(probationDate)) {
                        // Changes only the parsed copy. subjectlist keeps its original text.
                        json.getJSONObject("yBClassPager").putOpt("code", 1);
                    } else {
                        json.getJSONObject("yBClassPager").putOpt("code", 3);
                    }

                    return json.getJSONObject("yBClassPager").toString();
                }
            }
        } catch (JSONException | ParseException e) {
            e.printStackTrace();
        }
        return "{}";
    }


    /**
     * Applies a control request while in controlled mode. The launcher package is taken as is. Any
     * other value is looked up by classPid among the open subjects, and it becomes currentPkg only
     * if that subject has status "normal" and its end date has not started. If the request matches
     * the last one and currentPkg has not changed since, it is skipped.
     */
    private void doCallApp(String cpkg) throws RemoteException {

        if (!isControl) {
            return;
        }
        if (currentPkg.equals(lastPkg) && cpkg.equals(lastControlPkg)) {
            return;
        }


        // Recorded before validation. A rejected or unmatched request leaves currentPkg and
        // lastPkg unchanged, so sending the same value again is skipped.
        lastControlPkg = cpkg;
        if (!cpkg.equals("com.picovrtob.vrlauncher")) {
            //去检测本地列表
            try {
                JSONArray array = new JSONObject(subjectlist).optJSONObject("data").getJSONArray("classOnGreaddata");

                for (int i = 0; i < array.length(); i++) {
                    JSONObject json = array.getJSONObject(i);
                    if (json.getJSONObject("yBClassPager").getString("classPid").equals(cpkg)) {
                        //检测合法性，有没有到期
                        if (!json.getString("classStatus").equals("normal")) {
                            return;
                        }

                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        Date probationDate = sdf.parse(json.getJSONObject("yBClassPager").optString("classEndTime"));
                        // As in getCheck, the end date counts from its first moment, so a subject
                        // ending today is rejected.
                        if (new Date().after(probationDate)) {
                            return;
                        }
                        currentPkg = json.getJSONObject("yBClassPager").getString("classPackageName");
                        break;
                    }
                }
            } catch (JSONException | ParseException e) {
                e.printStackTrace();
            }

        } else {
            currentPkg = cpkg;
        }

        // Also stored when no subject matched, so lastPkg always equals currentPkg after a
        // completed call.
        lastPkg = currentPkg;
        Log.d("tag", "--currentpkg:" + currentPkg);
    }


    private void doVolume(int level) {
        // Maps the level to a music-stream volume by multiplying by 0.15 and truncating. For
        // example, 100 gives 15 and 50 gives 7. audioManager is null if the constructor could not
        // get it.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (level * 0.15), AudioManager.FLAG_PLAY_SOUND);
    }


    /**
     * Last battery level from the broadcast, or -1 if the broadcast had no level extra.
     */
    private int batteryLevel;

    /**
     * Listens for battery changes, stores the level and writes it as "power" into the socket
     * status string. It does not reset sendNum.
     */
    private void getPowerInfo() {

        BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                batteryLevel = intent.getIntExtra("level", -1);

                try {
                    statusJson = new JSONObject(usSocket.message);
                    statusJson.put("power", "" + batteryLevel);
                    usSocket.message = statusJson.toString();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        MyService.context.registerReceiver(batteryReceiver, batteryFilter);
    }


    /**
     * Listens to the proximity sensor and writes "wear" into the socket status: "0" when the
     * reading is exactly 0.0, "1" otherwise. sendNum is reset to 10, as in setMessage.
     */
    private void getSensor() {
        SensorManager sensorManager = (SensorManager) MyService.context.getSystemService(Context.SENSOR_SERVICE);
        Sensor prox = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        sensorManager.registerListener(new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
                    try {
                        statusJson = new JSONObject(usSocket.message);

                        if (event.values[0] == 0.0) {
                            Log.d("Tag", "佩戴");
                            statusJson.put("wear", "0");
                        } else {
                            Log.d("Tag", "未佩戴");
                            statusJson.put("wear", "1");
                        }
                        usSocket.message = statusJson.toString();
                        usSocket.sendNum = 10;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }

        }, prox, SensorManager.SENSOR_DELAY_NORMAL);
    }


    /**
     * Reads the launcher package's version name into ver and returns it. If the package is not
     * installed, the previous value, initially "0", is kept.
     */
    private String getMyVer() {

        try {
            PackageManager pm = MyService.context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo("com.picovrtob.vrlauncher", 0);
            ver = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return ver;
    }


    /**
     * Sends one string in a Bundle under the given key, with what set to the given code. Send
     * errors are only logged.
     */
    private void sendByMessenger(Messenger messenger, int what, String key, String msg) {
        Message message = Message.obtain(null, what);
        Bundle data = new Bundle();
        data.putString(key, msg);
        message.setData(data);
        try {
            messenger.send(message);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }


    /**
     * Sends the action as both the message's what and Bundle ints, with the JSON under
     * "actionString". A messenger without a binder is skipped silently. A RemoteException is
     * turned into a plain Exception so that sendcom clears client.
     */
    private void sendMessage(Messenger messenger, int actionid, int actionParam, String json) throws Exception {

        Message message = Message.obtain(null, actionid);
        Bundle data = new Bundle();
        data.putInt("actionId", actionid);
        data.putInt("actionParam", actionParam);
        data.putString("actionString", json);

        message.setData(data);
        try {
            if (messenger.getBinder() != null) {
                messenger.send(message);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            throw new Exception();
        }
    }


    /**
     * mkdirs also creates any missing parent folders, and an existing folder is left as is.
     */
    private void CreateDirectoryRecursive(String PathAndName) {
        File file = new File(PathAndName);
        file.mkdirs();
    }


}
