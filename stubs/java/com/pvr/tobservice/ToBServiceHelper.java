/*
 * One shared helper hands out one binder; any info besides serial, model and IP reads tob.wifi,
 * unset tob.sn, tob.model or tob.wifi give an empty string, and power-key and device-action
 * callbacks always get 0, home-key ones true.
 */
package com.pvr.tobservice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.pvr.tobservice.enums.PBS_DeviceControlEnum;
import com.pvr.tobservice.enums.PBS_HomeEventEnum;
import com.pvr.tobservice.enums.PBS_HomeFunctionEnum;
import com.pvr.tobservice.enums.PBS_PackageControlEnum;
import com.pvr.tobservice.enums.PBS_SleepDelayTimeEnum;
import com.pvr.tobservice.enums.PBS_SwitchEnum;
import com.pvr.tobservice.enums.PBS_SystemFunctionSwitchEnum;
import com.pvr.tobservice.enums.PBS_SystemInfoEnum;
import com.pvr.tobservice.interfaces.IBoolCallback;
import com.pvr.tobservice.interfaces.IIntCallback;

import java.io.File;

/**
 * Stand-in for the headset vendor's ToB service (a device, not rebuilt here). Binding always
 * succeeds; each device action is one log line (tag "ToBService") naming it and its arguments, and
 * each callback gets its answer. Device facts come from system properties: tob.sn, tob.model,
 * tob.ip (default 127.0.0.1) and tob.wifi.
 */
public class ToBServiceHelper {
    private static final String TAG = "ToBService";
    private static final ToBServiceHelper instance = new ToBServiceHelper();
    private final ServiceBinder binder = new ServiceBinder();

    public interface BindCallBack {
        void bindCallBack(Boolean aBoolean);
    }

    public static ToBServiceHelper getInstance() {
        return instance;
    }

    /** Answers true on the main thread, as a service connection would. */
    public void bindTobService(Context context, BindCallBack callBack) {
        // The context is ignored and no service connects, so the callback fires once the main
        // looper runs the posted task.
        new Handler(Looper.getMainLooper()).post(() -> callBack.bindCallBack(true));
    }

    public ServiceBinder getServiceBinder() {
        return binder;
    }

    private static void log(String action, Object... args) {
        StringBuilder line = new StringBuilder(action);
        for (Object arg : args) {
            line.append(' ').append(arg);
        }
        Log.i(TAG, line.toString());
    }

    public static class ServiceBinder {
        public String pbsStateGetDeviceInfo(PBS_SystemInfoEnum info, int ext) throws RemoteException {
            switch (info) {
                case EQUIPMENT_SN:
                    return System.getProperty("tob.sn", "");
                case EQUIPMENT_MODEL:
                    return System.getProperty("tob.model", "");
                case DEVICE_IP:
                    return System.getProperty("tob.ip", "127.0.0.1");
                default:
                    return System.getProperty("tob.wifi", "");
            }
        }

        public void pbsAcquireWakeLock() throws RemoteException {
            log("pbsAcquireWakeLock");
        }

        public void pbsScreenOn() throws RemoteException {
            log("pbsScreenOn");
        }

        public void pbsAppKeepAlive(String process, boolean keepAlive, int ext) throws RemoteException {
            log("pbsAppKeepAlive", process, keepAlive, ext);
        }

        public void pbsEnableBackKey() throws RemoteException {
            log("pbsEnableBackKey");
        }

        public void pbsDisableBackKey() throws RemoteException {
            log("pbsDisableBackKey");
        }

        public void pbsPropertyDisablePowerKey(boolean isSingleTap, boolean enable, IIntCallback callback) throws RemoteException {
            log("pbsPropertyDisablePowerKey", isSingleTap, enable);
            callback.callback(0);
        }

        public void pbsPropertySetHomeKeyAll(PBS_HomeEventEnum event, PBS_HomeFunctionEnum function, int timesetup,
                                             String pkg, String className, IBoolCallback callback) throws RemoteException {
            log("pbsPropertySetHomeKeyAll", event, function, timesetup, pkg, className);
            callback.callBack(true);
        }

        public void pbsPropertySetSleepDelay(PBS_SleepDelayTimeEnum delay) throws RemoteException {
            log("pbsPropertySetSleepDelay", delay);
        }

        public void pbsAppSetAPPAsHomeTwo(PBS_SwitchEnum switchEnum, String pkg) throws RemoteException {
            log("pbsAppSetAPPAsHomeTwo", switchEnum, pkg);
        }

        public void pbsSwitchSystemFunction(PBS_SystemFunctionSwitchEnum function, PBS_SwitchEnum switchEnum, int ext) throws RemoteException {
            log("pbsSwitchSystemFunction", function, switchEnum, ext);
        }

        /**
         * A reboot or shutdown only logs here and answers 0, where a headset would restart or
         * power off.
         */
        public void pbsControlSetDeviceAction(PBS_DeviceControlEnum action, IIntCallback callback) throws RemoteException {
            log("pbsControlSetDeviceAction", action);
            callback.callback(0);
        }

        /** A silent install answers 0 when the APK can be read, else 1; an uninstall answers 0. */
        public void pbsControlAPPManger(PBS_PackageControlEnum control, String path, int ext, IIntCallback callback) throws RemoteException {
            log("pbsControlAPPManger", control, path, ext);
            if (control == PBS_PackageControlEnum.PACKAGE_SILENCE_INSTALL) {
                File apk = new File(path);
                callback.callback(apk.isFile() && apk.canRead() ? 0 : 1);
            } else {
                callback.callback(0);
            }
        }
    }
}
