/*
 * Unity activity that sets up the headset through the ToB service binder, talks to a local
 * MyService over a Messenger channel, and passes the service's replies to Unity as JSON. onCreate
 * must run first: it sets the static instance, context and pref that the getters read, and it
 * binds MyService, which later sets mServer; until then every send returns without doing anything.
 * Requests are Messages with a numeric what code and a Bundle; replies come back on the
 * main-thread handlerClient. That handler acts on a few codes, overwrites the shared static
 * messagejson and hands its text to the registered UnityCallBack.
 */
package com.garsano.linksevice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.pvr.tobservice.ToBServiceHelper;
import com.pvr.tobservice.enums.PBS_DeviceControlEnum;
import com.pvr.tobservice.enums.PBS_HomeEventEnum;
import com.pvr.tobservice.enums.PBS_HomeFunctionEnum;
import com.pvr.tobservice.enums.PBS_SleepDelayTimeEnum;
import com.pvr.tobservice.enums.PBS_SwitchEnum;
import com.pvr.tobservice.enums.PBS_SystemFunctionSwitchEnum;
import com.pvr.tobservice.enums.PBS_SystemInfoEnum;
import com.pvr.tobservice.interfaces.IBoolCallback;
import com.pvr.tobservice.interfaces.IIntCallback;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class main extends UnityPlayerActivity
{
    private static main instance = null;
    /**
     * Call this only after onCreate has run. Before that it builds a plain instance that is not an
     * attached activity, and the static pref is still null.
     */
    public static main get() {
        if(null == instance) {
            synchronized (main.class)  {
                if(null ==  instance) {
                    instance = new main();
                }
            }
        }
        return instance;
    }

    /**
     * Application context, set in onCreate, so it outlives the activity.
     */
    public static Context context;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("tag","main create");
        instance = this;
        context = getApplicationContext();
        // One private preferences file holds the cached sn, mode and subjectlist values.
        pref = getApplicationContext().getSharedPreferences("main", Context.MODE_PRIVATE);
        // Binding is asynchronous. The device setup below runs only when the callback reports
        // true, and it is skipped entirely on false.
        ToBServiceHelper.getInstance().bindTobService(getApplicationContext(), new ToBServiceHelper.BindCallBack() {
            @Override
            public void bindCallBack(Boolean bound) {
                Log.i("TAG", "bindCallBack : " + bound);

                if(bound){
                    try {
                        // The wake lock and screen-on, together with sleep delay NEVER and
                        // autosleep off below, keep the headset awake.
                        ToBServiceHelper.getInstance().getServiceBinder().pbsAcquireWakeLock();
                        ToBServiceHelper.getInstance().getServiceBinder().pbsScreenOn();

                        // Asks the service to keep the named process alive. The result is not
                        // checked.
                        ToBServiceHelper.getInstance().getServiceBinder().pbsAppKeepAlive("com.picovrtob.vrlauncher:remote",true,0);
                        ToBServiceHelper.getInstance().getServiceBinder().pbsEnableBackKey();

                        // Disables the power key. The callback ignores the returned code.
                        ToBServiceHelper.getInstance().getServiceBinder().pbsPropertyDisablePowerKey(true,true, new IIntCallback.Stub() {
                            @Override
                            public void callback(int i) throws RemoteException {

                            }
                        });
                        //disable short click home key.
                        ToBServiceHelper.getInstance().getServiceBinder().pbsPropertySetHomeKeyAll(PBS_HomeEventEnum.SINGLE_CLICK, PBS_HomeFunctionEnum.VALUE_HOME_DISABLE, 0, "", "", new IBoolCallback.Stub() {
                            @Override
                            public void callBack(boolean b) throws RemoteException {
                                Log.d("TAG", "callBack: 快捷应用"+b);
                            }
                        });
                        //clear memory when double click home key
                        ToBServiceHelper.getInstance().getServiceBinder().pbsPropertySetHomeKeyAll(PBS_HomeEventEnum.DOUBLE_CLICK, PBS_HomeFunctionEnum.VALUE_HOME_CLEAN_MEMORY, 500, "", "", new IBoolCallback.Stub() {
                            @Override
                            public void callBack(boolean b) throws RemoteException {
                                Log.d("TAG", "callBack: 快捷应用"+b);
                            }
                        });

                        // Delays between calls do not matter here. Each call is a separate binder
                        // request issued in sequence.
                        ToBServiceHelper.getInstance().getServiceBinder().pbsPropertySetSleepDelay(PBS_SleepDelayTimeEnum.NEVER);
                        ToBServiceHelper.getInstance().getServiceBinder().pbsAppSetAPPAsHomeTwo(PBS_SwitchEnum.S_OFF,"com.picovrtob.vrlauncher");
                        // Each switch call takes a function, on or off, and 0 as its last
                        // argument. Shortcut record UI, autosleep, system update and the permanent
                        // security zone are turned off. Wi-Fi power control, the default safety
                        // zone and the combination key are turned on.
                        ToBServiceHelper.getInstance().getServiceBinder().pbsSwitchSystemFunction(PBS_SystemFunctionSwitchEnum.SFS_SHORTCUT_SHOW_RECORD_UI,PBS_SwitchEnum.S_OFF,0);
                        ToBServiceHelper.getInstance().getServiceBinder().pbsSwitchSystemFunction(PBS_SystemFunctionSwitchEnum.SFS_AUTOSLEEP,PBS_SwitchEnum.S_OFF,0);
                        ToBServiceHelper.getInstance().getServiceBinder().pbsSwitchSystemFunction(PBS_SystemFunctionSwitchEnum.SFS_POWER_CTRL_WIFI_ENABLE,PBS_SwitchEnum.S_ON,0);
                        ToBServiceHelper.getInstance().getServiceBinder().pbsSwitchSystemFunction(PBS_SystemFunctionSwitchEnum.SFS_SYSTEM_UPDATE,PBS_SwitchEnum.S_OFF,0);
                        ToBServiceHelper.getInstance().getServiceBinder().pbsSwitchSystemFunction(PBS_SystemFunctionSwitchEnum.SFS_SECURITY_ZONE_PERMANENTLY,PBS_SwitchEnum.S_OFF,0);
                        ToBServiceHelper.getInstance().getServiceBinder().pbsSwitchSystemFunction(PBS_SystemFunctionSwitchEnum.SFS_SET_DEFAULT_SAFETY_ZONE,PBS_SwitchEnum.S_ON,0);
                        ToBServiceHelper.getInstance().getServiceBinder().pbsSwitchSystemFunction(PBS_SystemFunctionSwitchEnum.SFS_COMBINATION_KEY,PBS_SwitchEnum.S_ON,0);


                        // sn and mode are also saved, so the getters can fall back to the
                        // preferences while these are still empty.
                        sn = ToBServiceHelper.getInstance().getServiceBinder().pbsStateGetDeviceInfo(PBS_SystemInfoEnum.EQUIPMENT_SN,0);
                        Log.d("tag","获取机器码"+sn);
                        mode = ToBServiceHelper.getInstance().getServiceBinder().pbsStateGetDeviceInfo(PBS_SystemInfoEnum.EQUIPMENT_MODEL,0);
                        // apply writes in the background. The static fields are already set, so
                        // the getters return them without reading the preferences.
                        pref.edit().putString("sn", sn).putString("mode", mode).apply();


                    } catch (RemoteException e) {
                        // A failure in any call skips every later setting and the sn/mode read.
                        // The getters then rely on values saved by an earlier run.
                        e.printStackTrace();

                    }
                }
            }
        });do

        {
            // The do-while(false) block runs once. BIND_AUTO_CREATE starts MyService if it is not
            // running, and onServiceConnected then sets mServer.
            Intent intent = new Intent(this,MyService.class);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }while(false);

        // Forwards download progress as a hand-built JSON string. For example, message "app" with
        // progress 0.5 gives {"objectName":"app","progress":"0.5"}, so progress arrives as a
        // string.
        installapk.get().setReceiveListener(new installreceveListener() {
            @Override
            public void onSuccess(String message,float progress) throws JSONException {
                // With no download callback registered, progress updates are dropped.
                if(unityDownloadCallBack != null) {
                    //json处理
                    unityDownloadCallBack.downloadProgress("{\"objectName\":\"" + message + "\",\"progress\":\"" + progress + "\"}");
                }
            }
        });
    }

    /**
     * The callback is stored statically, and each call replaces the previous one. Only one Unity
     * listener is kept.
     */
    public void setCallBack(UnityCallBack callBack) {
        unityCallBack = callBack;
    }
    public void setdownloadCallBack(UnityDownloadCallBack cb) {unityDownloadCallBack = cb;}
    /**
     * Re-sends the last message state. Before any reply arrives, this is the default with actionId
     * 1000.
     */
    public void update() {
        if(unityCallBack != null) {
            unityCallBack.OnSuccess(messagejson.toString());
        }
    }
    private static UnityCallBack unityCallBack;
    private static UnityDownloadCallBack unityDownloadCallBack;
    //json消息处理
    static private JSONObject messagejson;
    static {
        try {
            // The starting state is actionId 1000, actionParam 0, and both normaluser fields OFF.
            messagejson = new JSONObject("{\"actionId\":1000,\"actionParam\":0,\"actionString\":{\"normaluser\":{\"pid\":\"OFF\",\"message\":\"OFF\"}}}");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Null until the service connects and again after onDestroy. Every sender checks it and
     * returns quietly while it is null.
     */
    private static  Messenger mServer;
    public void setID(String id) {
        // Code 5, with the value under the key "id".
        sendByMessenger(5, "id", id);
    }
    public void setMessage(String value) {
        sendByMessenger(2, "setMessage", value);
    }
    static private String sn = "";
    static private String mode = "";
    static SharedPreferences pref;
    public String getSN() {
        // An empty string means the value has not been loaded yet. In that case the saved copy is
        // used, if there is one.
        if( sn.equals("") && pref.contains("sn")) {
            sn = pref.getString("sn","");
        }
        return sn;
    }
    public String getMode() {
        if( mode.equals("") && pref.contains("mode")) {
            mode = pref.getString("mode","");
        }
        return mode;
    }
    public void getDevcode() {
        // Code 13 with an empty key and value. Any answer comes back through handlerClient.
        sendByMessenger(13, "", "");
    }
    public void installself() {
        installapk.get().Downloadself();
    }

    public void addDownloadapk(String name,String path,String url) {
        installapk.get().addDownloadTask(name,path,url);
    }
    public void closeDownloadapk() {
        installapk.get().stopDownloadTask();
    }

    /**
     * Only onServiceConnected changes state. The other callbacks just log, so mServer keeps the
     * old Messenger after a disconnect, and later send errors are only printed.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {

            Log.d("Tag", "本地服务绑定成功并获取到IBinder的子类对象:"+name);
            // 获取远程服务的信息
            mServer = new Messenger(binder);
            // Sends code 7 as soon as the channel exists.
            sendByMessenger(7, "", "");
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d("Tag", "onServiceDisconnected:" + name);
        }

        @Override
        public void onBindingDied(ComponentName name) {
            Log.d("Tag", "onBindingDied:" + name);
        }

        @Override
        public void onNullBinding(ComponentName name) {
            Log.d("Tag", "onNullBinding:" + name);
        }
    };

    @Override
    protected void onDestroy() {
        // Unbinding before clearing mServer means later calls return early instead of using the
        // released binder.
        unbindService(serviceConnection);//释放服务绑定，下次创建时重新绑定
        mServer = null;
        super.onDestroy();
    }

    public static  String subjectlist = "";
    /**
     * Code 3 needs two keys, name and pass, so it builds the Message itself. sendByMessenger only
     * stores one key.
     */
    public void UserLogin(String user,String psd) {
        if (null == mServer) {
            return;
        } // 构建消息对象
        Message msg = Message.obtain(null, 3);
        Bundle data = new Bundle();
        data.putString("name", user);
        data.putString("pass", psd);
        msg.setData(data); // 将Handler包装成Messenger
        msg.replyTo = clientMessenger; // 通过服务对象向服务传递数据
        try {
            mServer.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    /**
     * The same as UserLogin but with code 11.
     */
    public void AdminLogin(String user,String psd) {
        if (null == mServer) {
            return;
        } // 构建消息对象
        Message msg = Message.obtain(null, 11);
        Bundle data = new Bundle();
        data.putString("name", user);
        data.putString("pass", psd);
        msg.setData(data); // 将Handler包装成Messenger
        msg.replyTo = clientMessenger; // 通过服务对象向服务传递数据
        try {
            mServer.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    public void AdminLoginOut() {
        // Code 12; 8 in updateSubjectlist and 4 in UserLogOut.
        sendByMessenger(12, "", "");
    }
    public  String getSubjectlist() {
        Log.d("tag","subjectlist");
        if( subjectlist.equals("") && pref.contains("subjectlist")) {
            subjectlist = pref.getString("subjectlist","");
        }
        return subjectlist;
    }
    public  void updateSubjectlist() {
        sendByMessenger(8, "", "");
    }
    public void UserLogOut() {
        sendByMessenger(4, "", "");
    }
    /**
     * Option 0 reboots the device. Any other value, for example 1 or -1, shuts it down.
     */
    private void doPower(int option) throws  RemoteException {
        if(option == 0) {
            androidReBoot();
        }
        else {
            androidShutDown();
        }
    }
    private void androidShutDown() throws RemoteException {
        Log.i("TAG","androidShutDown");
        // The screen is turned on before the device action is requested. The same order is used
        // for reboot.
        ToBServiceHelper.getInstance().getServiceBinder().pbsScreenOn();
        ToBServiceHelper.getInstance().getServiceBinder().pbsControlSetDeviceAction(PBS_DeviceControlEnum.DEVICE_CONTROL_SHUTDOWN, new IIntCallback.Stub() {
            @Override
            public void callback(int i) throws RemoteException {
                Log.d("TAG", "callback: "+  i);
            }
        });
    }
    private void androidReBoot() throws RemoteException {
        Log.i("TAG","androidReBoot");
        ToBServiceHelper.getInstance().getServiceBinder().pbsScreenOn();
        ToBServiceHelper.getInstance().getServiceBinder().pbsControlSetDeviceAction(PBS_DeviceControlEnum.DEVICE_CONTROL_REBOOT, new IIntCallback.Stub() {
            @Override
            public void callback(int i) throws RemoteException {
                Log.d("TAG", "callback: "+  i);
            }
        });

    }
    private void sreenon() {
        try {
            ToBServiceHelper.getInstance().getServiceBinder().pbsScreenOn();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    /**
     * Puts a single key and value into the Bundle. With an empty key, as for codes 7, 8, 12 and
     * 13, only the what code carries meaning.
     */
    private void sendByMessenger(int what, String strKey, String strData) {
        if (null == mServer) {
            return;
        } // 构建消息对象
        Message msg = Message.obtain(null, what);
        if (null == msg) { // 消息为空时不再继续操作
            return;
        } // 封装数据
        Bundle data = new Bundle();
        data.putString(strKey, strData);
        msg.setData(data); // 将Handler包装成Messenger
        // Setting replyTo makes the service's answers arrive on handlerClient.
        msg.replyTo = clientMessenger; // 通过服务对象向服务传递数据
        try {
            mServer.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    // 创建客户端的Handler对象，并关联主线程的Looper对象
    private final Handler handlerClient = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Runs on the main looper, so reply handling and the Unity callback happen on the main
            // thread.
            doHandlerMessenge(msg);
        }
    };
    private  final  Messenger clientMessenger = new Messenger(handlerClient);
    private void	doHandlerMessenge(Message msg) {
        JSONObject jsonobj = null;
        if(msg != null){
            // Bundle.getInt returns 0 when actionId is absent.
            Log.d("tag","zhuomian:"+msg.getData().getInt("actionId"));
            try {
                // If actionString is not valid JSON, jsonobj stays null, and the code 11 branch
                // and the forwarding below then treat it as missing.
                jsonobj = new JSONObject(msg.getData().getString("actionString"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        switch (msg.what)
        {
            // A code 11 reply carries the subject list. It is cached in memory and in preferences,
            // so getSubjectlist works after a restart. If the key is missing, or actionString is not
            // JSON, the previous value is committed again.
            case 11:
                try {
                    if (jsonobj != null)
                        subjectlist = jsonobj.getJSONObject("subjectlist").toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                pref.edit().putString("subjectlist",subjectlist).commit();
                break;
            // Code 353 turns the screen on and is then forwarded to Unity like other codes.
            case 353:
                sreenon();
                break;
            // Code 300 returns here, so power replies never change messagejson or reach Unity.
            case 300:
                try {
                    doPower(msg.getData().getInt("actionParam"));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                return;
            // Code 301 starts the self-download only when actionParam is 3. Other values are just
            // forwarded.
            case 301:
                if(msg.getData().getInt("actionParam") == 3) {
                    installapk.get().Downloadself();
                }
                break;
        }
        try {
            // Missing ints become 0. putOpt skips a null jsonobj, so the previous actionString
            // stays in messagejson. For example, a reply with invalid JSON still shows the last
            // valid payload.
            messagejson.putOpt("actionId",msg.getData().getInt("actionId"));
            messagejson.putOpt("actionParam",msg.getData().getInt("actionParam"));
            messagejson.putOpt("actionString",jsonobj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The whole shared JSON text is sent each time, not just the changed fields.
        if(unityCallBack != null)
        {
            unityCallBack.OnSuccess(messagejson.toString());
        }
    }





}
