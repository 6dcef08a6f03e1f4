/*
 * Runs a foreground service that, on its first creation, starts peer, binds to the device service
 * to read the equipment serial number and model into static fields, and then runs usControl's
 * init. It also forwards screen-on and screen-off broadcasts to peer's onStart and onStop. Each
 * client that binds gets a Messenger whose main-thread handler passes every incoming Message to
 * usControl. The static isCreated flag limits this setup to one run per process.
 */
package com.garsano.linksevice;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.pvr.tobservice.ToBServiceHelper;
import com.pvr.tobservice.enums.PBS_SystemInfoEnum;

public class MyService extends Service {
    /**
     * Set on the first onCreate and never cleared in this class, so any later onCreate in the same
     * process only logs and skips all setup.
     */
    public static boolean isCreated = false;
    /**
     * Serial number read once the device-service binding reports success; null until then, and
     * left null if that read throws.
     */
    public static String pn;
    /**
     * Model read right after pn in the same callback; stays null if either read throws.
     */
    public static String model;
    /**
     * Application context stored in onCreate before the binding starts; null until the first
     * onCreate runs.
     */
    public static Context context;

    private static final int SERVICE_ID = 123;
    private static final String NOTIFICATION_CHANNEL_ID = "RtcService";

    /**
     * The handler runs on the main looper, so messages from every client are handled one at a time
     * on the UI thread.
     */
    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            usControl.get().doHandleMessage(msg);
        }
    });

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d("Tag", "create Myservice");
        if (!isCreated) {
            isCreated = true;

            // 创建通知渠道
            createNotificationChannel();
            // 构建通知
            Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)

                    .build();
            // 启动为前台服务
            startForeground(SERVICE_ID, notification);

            // The application context, not the service itself, is stored and passed to the binding
            // helper.
            context = this.getApplicationContext();
            // Runs before binding, so it does not wait for pn or model.
            peer.get().Create();

            // Binding is asynchronous; the callback fires later, so pn and model are still unset
            // when onCreate returns.
            ToBServiceHelper.getInstance().bindTobService(context, new ToBServiceHelper.BindCallBack() {
                @Override
                public void bindCallBack(Boolean bound) {
                    Log.i("TAG", "servicebindCallBack : " + bound);
                    if (bound) {
                        try {
                            // Both reads must succeed before init runs; if the model read throws,
                            // pn stays set, model stays null and init is skipped.
                            pn = ToBServiceHelper.getInstance().getServiceBinder().pbsStateGetDeviceInfo(PBS_SystemInfoEnum.EQUIPMENT_SN, 0);
                            Log.d("tag", "service获取机器码" + pn);
                            model = ToBServiceHelper.getInstance().getServiceBinder().pbsStateGetDeviceInfo(PBS_SystemInfoEnum.EQUIPMENT_MODEL, 0);
                            usControl.get().init();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }

                }
            });
            // The same receiver is registered once for each action, so one instance gets both
            // screen-on and screen-off broadcasts.
            IntentFilter onFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            registerReceiver(mScreenOReceiver, onFilter);
            IntentFilter offFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
            registerReceiver(mScreenOReceiver, offFilter);
        } else {
            Log.d("tag", "Myservice created");

        }
    }

    /**
     * 注册屏幕广播的BroadcastReceiver
     */
    private BroadcastReceiver mScreenOReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any other action is ignored.
            if (action.equals(Intent.ACTION_SCREEN_ON)) {
                // 打开屏幕时执行的操作
                peer.get().onStart();
            } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                // 关闭屏幕时执行的操作
                peer.get().onStop();
            }
        }
    };

    /**
     * 创建通知通道
     */
    private void createNotificationChannel() {
        // onCreate calls this before building the notification, so the channel named by
        // NOTIFICATION_CHANNEL_ID exists when startForeground shows it.
        NotificationChannel channel = new NotificationChannel(
                NOTIFICATION_CHANNEL_ID, "Rtc Service", NotificationManager.IMPORTANCE_DEFAULT);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // With no NotificationManager the channel is simply not created.
        if (manager != null) {
            manager.createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d("Tag", "bind chenggong");
        // Every client that binds gets the same Messenger binder, so all their messages reach the
        // single handler above.
        return messenger.getBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {


        Log.d("Tag", "onStartCommand Myservice");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
    }

}
