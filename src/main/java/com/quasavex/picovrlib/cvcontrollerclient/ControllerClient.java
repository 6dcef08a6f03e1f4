/*
 * Bridges a static, Unity-facing API to a separate controller service reached over an AIDL binder,
 * and can also read controller data from a read-only memory-mapped file. bindControllerService
 * starts the binding. The ServiceConnection then stores the binder proxy, sets msIsBinded, probes
 * which shared-memory features the service supports and maps the file. Almost every other method
 * first checks msCVService and msIsBinded and returns a fixed default when either check fails.
 * Pose, velocity, key and touch getters read fixed byte offsets from the mapping when the matching
 * flags allow it, and otherwise ask the service. Key and touch getters turn raw values into press,
 * release, long-press and quick-release flags using static history arrays, so their results depend
 * on the order and timing of calls.
 */
package com.quasavex.picovrlib.cvcontrollerclient;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.quasavex.hummingbirdsvc.Utils.SwipeDataHelper;
import com.quasavex.picovrlib.cvcontrollerlib.CVControllerAIDLService;
import com.quasavex.picovrlib.cvcontrollerlib.ImuDataQuality;
import com.quasavex.picovrlib.cvcontrollerlib.PControllerTrackingData;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.List;

public class ControllerClient {
    public static final String TAG = "ControllerClient";
    /**
     * Length in bytes of the mapped region. The largest offset read anywhere in this class is 832,
     * for a four-byte value, so every read ends by byte 836, inside this length.
     */
    private static int sharmemSize = 1024;
    /**
     * Read-only mapping assigned in onServiceConnected. It stays null when the service lacks
     * shared-memory support or the file cannot be mapped. No byte order is set on it, so getInt
     * and getFloat decode big-endian, the ByteBuffer default, and the writer of the file must use
     * the same order.
     */
    static MappedByteBuffer sharmemBuffer;
    /**
     * Context passed to the most recent bind or unbind call. The connection callbacks send
     * broadcasts through it and startLauncher starts an activity through it, so it must be set
     * before the service connects.
     */
    public static Context mContext;
    /**
     * Binder proxy, set on connect and cleared on disconnect. unbindControllerService clears only
     * msIsBinded, so callers test both fields before making a service call.
     */
    public static CVControllerAIDLService msCVService;
    public static boolean msIsBinded;
    /**
     * Broadcast actions sent through mContext when the connection is established and when it is
     * lost.
     */
    public static final String ACION_CONTROLLER_SERVICE_BINDED = "com.quasavex.picovrlib.broadcast.controller.service.binded";
    public static final String ACION_CONTROLLER_SERVICE_UNBINDED = "com.quasavex.picovrlib.broadcast.controller.service.unbinded";
    public static final String CONTROLLER_SERVICE_CLASS_NAME = "com.quasavex.picovrlib.cvcontrollerlib.CVControllerService";
    public static final String CONTROLLER_SERVICE_PACKAGE_NAME = "com.quasavex.picovrlib.cvcontroller";
    private static AudioManager audioManager;
    public static final String ACTION_CONTROLLER_SERVICE = "com.quasavex.picovrlib.cvcontrollerlib.CVControllerAIDLService";
    public static final String SHARMEM_FILE_PATH = "/sdcard/CtrlShareMem";

    /**
     * Asks the service about shared-memory support, but only once a mapping exists. It returns
     * false when there is no mapping, when the service is unbound, or when the IPC call throws
     * RemoteException. Unlike the two helpers below, it does not consult sharmemEnabled.
     */
    public static boolean supportSharmem() {
        boolean isSupported = false;
        if (null == sharmemBuffer) {
            Log.d(TAG, "sharMemBuff is null ,don't support shareMem");
            isSupported = false;
        } else if (msCVService != null && msIsBinded) {
            try {
                isSupported = msCVService.supportSharmem();
                Log.d(TAG, "sharMemBuff ablity is " + isSupported);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not supportSharmem cause CvService not binded.");
        }
        return isSupported;
    }

    /**
     * Reports whether the service writes velocity data into shared memory. onServiceConnected
     * calls it after sharmemEnabled has been set from the mapping result, so it returns false
     * whenever the mapping failed. A RemoteException is printed and the result stays false.
     */
    static boolean isVelSharmemSupported(){
        boolean isVelSharmemSupported = false;
        if (null == sharmemBuffer) {
            Log.d(TAG, "sharMemBuff is null ,don't support shareMem");
            isVelSharmemSupported = false;
        } else if (sharmemEnabled && msCVService != null && msIsBinded) {
            try {
                isVelSharmemSupported = msCVService.supportVelSharmem();
                Log.d(TAG, "shareVelMemA ablity is " + isVelSharmemSupported);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not supportSharmem cause CvService not binded.");
        }
        return isVelSharmemSupported;
    }

    /**
     * Same gate as isVelSharmemSupported, here for the block of touch values. It decides
     * touchSharmemEnabled, which getControllerTouchValue, getControllerTouchEvent and
     * getControllerGripValue test before reading offsets 148, 304 to 320 and their counterparts
     * 512 bytes later.
     */
    static boolean isTouchSharmemSupported(){
        boolean isTouchSharmemSupported = false;
        if (null == sharmemBuffer) {
            Log.d(TAG, "sharMemBuff is null ,don't support shareMem");
            isTouchSharmemSupported = false;
        } else if (sharmemEnabled && msCVService != null && msIsBinded) {
            try {
                isTouchSharmemSupported = msCVService.supportTouchValueSharmem();
                Log.d(TAG, "shareTouchMem ablity is " + isTouchSharmemSupported);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not supportSharmem cause CvService not binded.");
        }
        return isTouchSharmemSupported;
    }

    /**
     * Maps the first sharmemSize bytes of SHARMEM_FILE_PATH read-only and returns the buffer. It
     * returns null when the file does not exist, cannot be opened, or mapping throws IOException.
     * Exceptions are printed and never propagate to onServiceConnected.
     */
    static MappedByteBuffer mapSharmemFile() {
        MappedByteBuffer sharebuffer = null;
        File sharemFile = new File(SHARMEM_FILE_PATH);
        if (sharemFile.exists()) {
            RandomAccessFile shareMemoryMappedFile = null;
            try {
                shareMemoryMappedFile = new RandomAccessFile(SHARMEM_FILE_PATH, "r");
                Log.d(TAG, "shareMemoryMappedFile = " + shareMemoryMappedFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            try {
                if (shareMemoryMappedFile != null) {
                    // The RandomAccessFile can be closed right after mapping because a
                    // MappedByteBuffer stays valid independently of the channel that created it.
                    sharebuffer = shareMemoryMappedFile.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, sharmemSize);
                    Log.d(TAG, "shareMemoryMappedFile sharebuffer = " + sharebuffer);
                    shareMemoryMappedFile.close();
                    Log.d(TAG, "shareMemoryMappedFile.close()");
                } else {
                    Log.d(TAG, "memoryMappedFile is null");
                }

            } catch (IOException e) {
                e.printStackTrace();
                // An IOException can only come from map or close, and both run only after the file
                // was opened, so shareMemoryMappedFile is not null when it is closed here.
                try {
                    shareMemoryMappedFile.close();
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                }
            }
        } else {
            Log.d(TAG, "memoryFile is not exits!");
        }
        return sharebuffer;
    }


    /**
     * Optional listener told about connect and disconnect. registerBindCallback replaces it, so
     * only the latest registration is kept. A null value means nobody is notified.
     */
    static BindControllerCallback bindCallback;

    static String unityObjectName = "";

    public static final String EXTRA_FROM_HOME_KEY = "android.intent.extra.FROM_HOME_KEY";

    /**
     * Native methods whose bodies live in the library loaded by the static initializer. Calling a
     * static native method first initializes the class, so the library is loaded before any of
     * these can run.
     */
    public static native void Init();

    public static native void ConnectStatus(int index, int state);

    public static native void ControllerStatus(int state);

    public static native void ControllerThreadStarted();

    public static native void ControllerUniqueIdentifier(String uniqueId);

    public static native void ControllerDeviceBleMac(int index, String mac);

    public static native void ControllerOTAProgress(int index, int mType, int progress);

    public static native void ControllerOTAErroCode(int index, int mType, int errorCode);

    public static native void ControllerOTAStatusCode(int index, int statusCode);

    public static native void ControllerNDIVersion(int index, String version);

    public static native void ControllerDeviceVersion(int index, String version);

    public static native void ControllerControllerSn(int index, String sn);

    public static native void ControllerDeviceVersionSN(int index, String sn);

    public static native void ControllerUnbind(int index);

    public static native void ControllerBusyStatus(int index);

    public static native void ControllerCombinedKeyUnbind(int index);

    public static native void StationOTAProgress(int progress);

    public static native void StationOTAErroCode(int errorCode);

    public static native void HandNessSerialNumChanged(int index);

    public static native void MainControllerSerialNumChanged(int index);

    public static native void DeviceChannel(int index, int channel);

    public static native void OTAComplete(int index);

    public static native void ControllerBlePacketLossRate(int index, float lossRate);

    /**
     * Shared-memory feature flags set in onServiceConnected. sharmemEnabled ends up true only when
     * the service reports support and the mapping succeeded. The velocity and touch flags are
     * probed only in that case, after sharmemEnabled has been settled.
     */
    static boolean sharmemEnabled;
    static boolean velSharmemEnabled;
    static boolean touchSharmemEnabled;

    /**
     * Read by getControllerGripValue, and controllerMode also by
     * getDoubleControllerKeyEventUnityExtBySharmem, to pick a data path or a swipe detector. A
     * value of 0 selects neither special case.
     */
    static int controllerType;
    static int controllerMode;

    /**
     * Classifies a pressed touch on a 0 to 255 square into region 1 (x 172 to 255), 2 (x 0 to 82),
     * 3 (y 0 to 82) or 4 (y 172 to 255). In each region the other coordinate must lie in 82 to
     * 172. It returns 0 when pressed is 0 or the point lies in no band, for example the center
     * (128,128) or the corner (10,10). Bounds are inclusive and shared, so the first matching test
     * wins: pressed at (172,82) gives 1, and (200,100) also gives 1.
     */
    private static int classifyRockerRegion(int pressed, int touchX, int touchY) {
        int direction = 0;
        if (pressed == 0) {
            return direction;
        }
        if (touchX >= 172 && touchX <= 255 &&
                touchY >= 82 && touchY <= 172) {
            direction = 1;
        } else if (touchX >= 0 && touchX <= 82 &&
                touchY >= 82 && touchY <= 172) {
            direction = 2;
        } else if (touchX >= 82 && touchX <= 172 &&
                touchY >= 0 && touchY <= 82) {
            direction = 3;
        } else if (touchX >= 82 && touchX <= 172 &&
                touchY >= 172 && touchY <= 255) {
            direction = 4;
        }
        return direction;
    }

    /**
     * Returns true when the package manager knows the package. An empty name returns false without
     * a lookup, and NameNotFoundException is printed and turned into false. A null name throws
     * NullPointerException at isEmpty.
     */
    private static boolean isPackageInstalled(Context context, String packageName) {
        if (packageName.isEmpty()) {
            return false;
        }
        PackageInfo info;
        try {
            PackageManager packageManager = context.getPackageManager();
            info = packageManager.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            info = null;
            e.printStackTrace();
        }

        return info != null;
    }


    /**
     * Checks only that the service package is installed. Whether the service is running is what
     * isServiceExisted checks.
     */
    public static boolean isControllerServiceExisted(Context context) {
        return isPackageInstalled(context, CONTROLLER_SERVICE_PACKAGE_NAME);
    }

    /**
     * Scans the running-service list for an entry whose class name and package name both match
     * exactly, logging the match. It returns false for an empty list or no match.
     * Integer.MAX_VALUE requests the list with no cap on its length.
     */
    public static boolean isServiceExisted(Context context, String className,
                                           String packageName) {
        ActivityManager activityManager = (ActivityManager) context.
                getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> serviceList
                = activityManager.getRunningServices(Integer.MAX_VALUE);

        if (!(serviceList.size() > 0)) {
            return false;
        }

        for (int i = 0; i < serviceList.size(); i++) {
            ComponentName service = serviceList.get(i).service;
            if (service.getClassName().equals(className) && service.getPackageName().equals(packageName)) {
                Log.d(TAG, "Controller Service Class Name=" + service.getClassName());
                Log.d(TAG, "Controller Service Package Name=" + service.getPackageName());
                return true;
            }
        }
        return false;
    }

    /**
     * Sets mContext and then binds. The intent names both the action and the package, so it
     * resolves only within that app. BIND_AUTO_CREATE creates the service if it is not running.
     * msIsBinded stays false until onServiceConnected runs, so calls made right after this return
     * their defaults.
     */
    public static void bindControllerService(Context context) {
        mContext = context;
        Intent serviceIntent = new Intent(ACTION_CONTROLLER_SERVICE);
        serviceIntent.setPackage(CONTROLLER_SERVICE_PACKAGE_NAME);
        context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        Log.d(TAG, "Bind CVControllerAIDLService.");
    }

    /**
     * Unbinds only while msIsBinded is true, then clears the flag. The platform does not call
     * onServiceDisconnected for an unbind the client requests itself. msCVService therefore keeps
     * its old proxy, no unbind broadcast is sent, and bindCallback is not told.
     */
    public static void unbindControllerService(Context context) {
        mContext = context;
        if (msIsBinded) {
            context.unbindService(serviceConnection);
            msIsBinded = false;
            Log.d(TAG, "unBind CVControllerAIDLService.");
        } else {
            Log.d(TAG, "CVControllerAIDLService already unbinded.");
        }
    }

    /**
     * Returns the service's connection state for the controller, or -1 when unbound or on
     * RemoteException. getControllerConnectionState below follows the same rules through a
     * different service method.
     */
    public static int getCV2ControllerConnectionState(int index) {
        int connectionState = -1;
        if (msCVService != null && msIsBinded) {
            try {
                connectionState = msCVService.getCV2ControllerConnectionState(index);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not get connectstate cause CvService not binded.");
        }
        return connectionState;
    }

    /**
     * Can return null: when unbound or when the call throws, no default object is built.
     */
    public static ImuDataQuality getControllerImuDataQuality(int index) {
        ImuDataQuality imuQuality = null;
        if (msCVService != null && msIsBinded) {
            try {
                imuQuality = msCVService.getControllerImuDataQuality(index);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return imuQuality;
    }

    public static int getControllerConnectionState(int index) {
        int connectionState = -1;
        if (msCVService != null && msIsBinded) {
            try {
                connectionState = msCVService.getControllerConnectionState(index);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not get connectstate cause CvService not binded.");
        }
        return connectionState;
    }

    /**
     * Falls back to 3 when unbound or when the call throws any Exception, not only
     * RemoteException. The local variable shadows the static controllerType field, which this
     * method leaves unchanged. getControllerKeyEventUnityExt calls this every time it runs.
     */
    public static int getType() {
        int controllerType = 3;
        if (msCVService != null && msIsBinded) {
            try {
                controllerType = msCVService.getType();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return controllerType;

    }

    /**
     * Returns three zeros unless the service answers. The service's array is returned as it is, so
     * its length is whatever the service sends.
     */
    public static float[] getControllerDistanceInfo(int index) {
        float[] distanceInfo = {0.0f, 0.0f, 0.0f};
        if (msCVService != null && msIsBinded) {
            try {
                distanceInfo = msCVService.getControllerDistanceInfo(index);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return distanceInfo;
    }

    /**
     * Returns nine key values for controller 0 or 1. With shared memory, controller 1's offsets
     * are controller 0's plus 512, and elements 5 and 6 are always 0. Without it, the service
     * array is fetched and its first two elements are swapped. Both paths return a clone, so the
     * caller cannot change keyEventCache. An index other than 0 or 1 on the shared path returns
     * nine zeros.
     */
    public static int[] getControllerKeyEvent(int index) {
        int[] keyEventValues = {0, 0, 0, 0, 0, 0, 0, 0, 0};
        // Clears whatever array keyEventCache holds at this moment, which after a service call is
        // the service's own array.
        Arrays.fill(keyEventCache, 0);
        if (sharmemEnabled && msCVService != null && msIsBinded && sharmemBuffer != null) {
            if (index == 0) {
                // Offset 108 goes into element 0 and offset 104 into element 1, the reverse of
                // memory order. This matches the position swap of the first two elements done on
                // the service path below.
                keyEventCache[0] = sharmemBuffer.getInt(108);
                keyEventCache[1] = sharmemBuffer.getInt(104);
                keyEventCache[2] = sharmemBuffer.getInt(112);
                keyEventCache[3] = sharmemBuffer.getInt(116);
                keyEventCache[4] = sharmemBuffer.getInt(120);
                keyEventCache[5] = 0;
                keyEventCache[6] = 0;
                keyEventCache[7] = sharmemBuffer.getInt(124);
                keyEventCache[8] = sharmemBuffer.getInt(128);
            } else if (index == 1) {
                keyEventCache[0] = sharmemBuffer.getInt(620);
                keyEventCache[1] = sharmemBuffer.getInt(616);
                keyEventCache[2] = sharmemBuffer.getInt(624);
                keyEventCache[3] = sharmemBuffer.getInt(628);
                keyEventCache[4] = sharmemBuffer.getInt(632);
                keyEventCache[5] = 0;
                keyEventCache[6] = 0;
                keyEventCache[7] = sharmemBuffer.getInt(636);
                keyEventCache[8] = sharmemBuffer.getInt(640);
            }
            keyEventValues = keyEventCache.clone();
        } else if (msCVService != null && msIsBinded) {
            try {
                // The service array replaces the cache, and the clone returned afterwards has the
                // service's length rather than nine.
                keyEventCache = msCVService.getControllerKeyEvent(index);
                int temp;
                temp = keyEventCache[0];
                keyEventCache[0] = keyEventCache[1];
                keyEventCache[1] = temp;
                keyEventValues = keyEventCache.clone();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return keyEventValues;
    }


    /**
     * Per-controller swipe trackers. Slots 0 and 1 serve getControllerSwipeEvent. Slots 2 and 3
     * serve getSwipeEventFromTouch, which adds 2 to the controller index. The two detectors
     * therefore never share timing or position state.
     */
    private static SwipeDataHelper[] swipeHelpers = {
            new SwipeDataHelper(1),
            new SwipeDataHelper(1),
            new SwipeDataHelper(0),
            new SwipeDataHelper(0)};

    /**
     * Touch-pad swipe detector, called once per key poll. While the position is non-zero it
     * records the first contact time and position once per touch, keeps updating the last
     * position, and returns 0. When the position returns to zero it measures the gesture, returns
     * a direction or 0, and resets the tracker. Example: first contact at (100,100), last position
     * (130,160), released 200 ms later. Then dx=30 and dy=60, both above 10, so isHorizontal is
     * set, and dy is positive, so the result is 4.
     */
    private static int getSwipeEventFromTouch(int touchX, int touchY, int index) {
        int swipeEvent = 2;

        swipeHelpers[index + 2].touchPosition.x = touchX;
        swipeHelpers[index + 2].touchPosition.y = touchY;

        if (swipeHelpers[index + 2].touchPosition.isZeroValue()) {

            swipeHelpers[index + 2].endTime = System.currentTimeMillis();

            // Measured from first contact to release. A gesture lasting more than 270 ms returns 0
            // whatever its path.
            if ((swipeHelpers[index + 2].endTime - swipeHelpers[index + 2].startTime) <= 270) {// more than 0.27s is not swipe.

                swipeHelpers[index + 2].swipeData = swipeHelpers[index + 2].touchUpPosition.sub(swipeHelpers[index + 2].touchDownPosition);

                // When either displacement is 10 or less, the orientation flags are not written
                // here, and the result comes from whatever reset() left in them.
                if (Math.abs(swipeHelpers[index + 2].swipeData.x) > 10 && Math.abs(swipeHelpers[index + 2].swipeData.y) > 10) {
                    // The ratio's size decides, whatever the signs. Example: dx=20, dy=40: ratio
                    // 2.0 sets isHorizontal. dx=-20, dy=40 likewise. dx=50, dy=20: ratio 0.4 sets
                    // isVertical. dx=-20, dy=30: ratio 1.5 sets isVertical.
                    if (Math.abs((float) swipeHelpers[index + 2].swipeData.y / (float) swipeHelpers[index + 2].swipeData.x) >= 1.732) {
                        swipeHelpers[index + 2].isVertical = false;
                        swipeHelpers[index + 2].isHorizontal = true;
                    } else {
                        swipeHelpers[index + 2].isVertical = true;
                        swipeHelpers[index + 2].isHorizontal = false;
                    }
                }

                // Vertical gestures give 1 or 2 by the sign of dx, and horizontal ones give 4 or 3
                // by the sign of dy. Anything else, including a zero displacement on the chosen
                // axis, gives 0.
                if ((swipeHelpers[index + 2].swipeData.x) > 0 && swipeHelpers[index + 2].isVertical) {
                    swipeEvent = 1;
                }
                else if ((swipeHelpers[index + 2].swipeData.x) < 0 && swipeHelpers[index + 2].isVertical) {
                    swipeEvent = 2;
                }
                else if ((swipeHelpers[index + 2].swipeData.y) > 0 && swipeHelpers[index + 2].isHorizontal) {
                    swipeEvent = 4;

                }
                else if ((swipeHelpers[index + 2].swipeData.y) < 0 && swipeHelpers[index + 2].isHorizontal) {
                    swipeEvent = 3;

                } else {
                    swipeEvent = 0;
                }

            } else {
                swipeEvent = 0;
            }
            // Reset on every release, swipe or not, so the next contact records a fresh startTime
            // and touchDownPosition.
            swipeHelpers[index + 2].reset();

        } else {
            // touchClock marks that this contact's start has been recorded. The start time and
            // first position are therefore captured once per touch, not on every call.
            if (!swipeHelpers[index + 2].touchClock) {
                swipeHelpers[index + 2].startTime = System.currentTimeMillis();
                swipeHelpers[index + 2].touchDownPosition.x = touchX;
                swipeHelpers[index + 2].touchDownPosition.y = touchY;
                swipeHelpers[index + 2].touchClock = true;
            }

            swipeHelpers[index + 2].touchUpPosition.x = touchX;
            swipeHelpers[index + 2].touchUpPosition.y = touchY;
            swipeEvent = 0;
        }

        return swipeEvent;
    }


    /**
     * Scratch arrays reused on every call; getters return clones so callers never see later
     * overwrites. The sizes follow the packed layouts. There are 13 keys: 9 regular values plus 4
     * CV2 values. 67 is 13 keys times 5 flags plus one swipe slot and one rocker slot, and 134
     * holds two 67-entry blocks.
     */
    private static int[] keyEventBuffer = {0, 0, 0, 0, 0, 0, 0, 0, 0};
    private static int[] keyEventCache = {0, 0, 0, 0, 0, 0, 0, 0, 0};
    private static int[] cv2KeyEventBuffer = {0, 0, 0, 0};
    private static int[] combinedKeyEventBuffer = new int[13];
    private static int[] doubleKeyEventBuffer = new int[134];
    private static int[] doubleKeyEventTemp = new int[13];
    private static int[] combinedKeyEventUnityBuffer = new int[67];
    private static float[] sensorStateBuffer = {0, 0, 0, 0, 0, 0, 0};
    private static float[] fixedSensorStateBuffer = {0, 0, 0, 0, 0, 0, 0};


    private static float[] sensorStateWithFsBuffer = {0, 0, 0, 0, 0, 0, 0};
    private static float[] angularVelocityBuffer = {0, 0, 0};
    private static float[] linearVelocityBuffer = {0, 0, 0};
    private static float[] angularAccelerationBuffer = {0, 0, 0};
    private static float[] accelerationBuffer = {0, 0, 0};
    /**
     * True once the service has accepted the request to write velocity data to shared memory.
     * startControllerThread clears it, so the request is sent again after each thread start.
     */
    private static boolean velSharmemWriteRequested = false;

    /**
     * Holds 28 floats: the 7-float fixed state and 7-float sensor state of controller 0, then the
     * same two groups for controller 1.
     */
    private static float[] sensorDataWithFsBuffer = new float[28];
    private static float[] dataInfoBuffer = {0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0};

    /**
     * Raw trigger values saved before they are reduced to 0 or 1, so the double-key method can put
     * the raw value back into flag slot 0 of key 7.
     */
    private static int leftKeyValue;
    private static int rightKeyValue;

    //state per key = [raw, press, release, long press, quick release]
    private static int[][] keyStates = new int[13][5];
    /**
     * Last combined key values per side, used to detect edges. Both getControllerKeyEventUnityExt
     * and getDoubleControllerKeyEventUnityExtBySharmem read and write these rows, so calling both
     * methods feeds each one's history into the other.
     */
    private static int[][] prevKeyStates = new int[2][13];
    private static int[][] doubleKeyStates = new int[13][5];
    /**
     * Press start times per side and key. A value of 0 means no press is being timed. These rows
     * are shared between the two key methods in the same way as prevKeyStates.
     */
    private static long[][] keyPressTimes = new long[2][13];

    /**
     * Holds 15 ints: five touch values, each expanded to [raw, down, up].
     */
    private static int[] touchEventBuffer = new int[15];
    private static int[][] touchStates = new int[5][3];
    /**
     * Touch values from the previous getControllerTouchEvent call, whichever pad that call read.
     */
    private static int[] prevTouchValues = new int[5];

    static {
        // Runs at class initialization, before any field is used or any native method is called.
        // If the library cannot be found, loadLibrary throws UnsatisfiedLinkError and the class
        // fails to initialize.
        Log.d(TAG, "LoadLibrary");
        System.loadLibrary("UnityQuasaVex");
    }

    /**
     * Returns four CV2 key values: for controller 0 from offsets 132 to 144, for controller 1 from
     * the same offsets plus 512, otherwise from the service, and finally four zeros. The shared
     * path returns a clone. The service's array is returned directly.
     */
    public static int[] getCV2ControllerKeyEvent(int index) {
        if (sharmemEnabled && msCVService != null && msIsBinded && sharmemBuffer != null) {
            Arrays.fill(cv2KeyEventBuffer, 0);
            if (index == 0) {
                cv2KeyEventBuffer[0] = sharmemBuffer.getInt(132);
                cv2KeyEventBuffer[1] = sharmemBuffer.getInt(136);
                cv2KeyEventBuffer[2] = sharmemBuffer.getInt(140);
                cv2KeyEventBuffer[3] = sharmemBuffer.getInt(144);
            } else if (index == 1) {
                cv2KeyEventBuffer[0] = sharmemBuffer.getInt(644);
                cv2KeyEventBuffer[1] = sharmemBuffer.getInt(648);
                cv2KeyEventBuffer[2] = sharmemBuffer.getInt(652);
                cv2KeyEventBuffer[3] = sharmemBuffer.getInt(656);
            }
            return cv2KeyEventBuffer.clone();
        } else if (msCVService != null && msIsBinded) {
            try {
                return msCVService.getCV2ControllerKeyEvent(index);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return new int[]{0, 0, 0, 0};
    }

    /**
     * Forwards the pairing request only while bound. Otherwise it just logs, so the caller gets no
     * signal that nothing happened. A RemoteException is printed and swallowed, which is the same
     * pattern for every command method below.
     */
    public static void startCV2PairingMode(int connectType) {
        if (msCVService != null && msIsBinded) {
            try {
                Log.d(TAG, "call client startParingMode");
                msCVService.startPairingMode(connectType);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not startParingMode cause CvService not binded.");
        }
    }

    public static void stopCV2PairingMode(int connectType) {
        if (msCVService != null && msIsBinded) {
            try {
                Log.d(TAG, "call client stopParingMode");
                msCVService.stopPairingMode(connectType);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not stopParingMode cause CvService not binded.");
        }
    }

    /**
     * Starts a controller firmware update inside the service. Progress is read separately through
     * getControllerOtaUpdateProgress, which returns -1 while unbound.
     */
    public static void startControllerOtaUpdate(int type, int deviceType) {
        if (msCVService != null && msIsBinded) {
            try {
                Log.d(TAG, "call client startControllerOtaUpdate(" + type + "," + deviceType + ")");
                msCVService.startControllerOtaUpdate(type, deviceType);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not startControllerOtaUpdate cause CvService not binded.");
        }
    }

    /**
     * filePath is passed to the service unchanged. No existence or format check is made on this
     * side.
     */
    public static void startCV2ControllerOtaUpdate(int type, int deviceType, String filePath) {
        if (msCVService != null && msIsBinded) {
            try {
                Log.d(TAG, "call client startCV2ControllerOtaUpdate(" + type + "," + deviceType + ")");
                msCVService.startCV2ControllerOtaUpdate(type, deviceType, filePath);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not startCV2ControllerOtaUpdate cause CvService not binded.");
        }
    }

    public static void startCV2StationOtaUpdate(String filePath) {
        if (msCVService != null && msIsBinded) {
            try {
                Log.d(TAG, "call client startCV2StationOtaUpdate");
                msCVService.startCV2StationOtaUpdate(filePath);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not startCV2StationOtaUpdate cause CvService not binded.");
        }
    }

    public static void resetStationPower() {
        if (msCVService != null && msIsBinded) {
            try {
                Log.d(TAG, "call client ResetStationPower");
                msCVService.resetStationPower();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not ResetStationPower cause CvService not binded.");
        }
    }

    public static void setStationRestart() {
        if (msCVService != null && msIsBinded) {
            try {
                Log.d(TAG, "call client setStationRestart");
                msCVService.setStationRestart();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not setStationRestart cause CvService not binded.");
        }
    }

    public static void setRFFixedFrequency(int frequency) {
        if (msCVService != null && msIsBinded) {
            try {
                Log.d(TAG, "call client setRFFixedFrequency");
                msCVService.setRFFixedFrequency(frequency);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not setRFFixedFrequency cause CvService not binded.");
        }
    }

    public static void startStationOtaUpdate() {
        if (msCVService != null && msIsBinded) {
            try {
                Log.d(TAG, "call client startStationOtaUpdate");
                msCVService.startStationOtaUpdate();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not startStationOtaUpdate cause CvService not binded.");
        }
    }

    /**
     * Returns -1 when unbound or when the call fails. Otherwise it returns the service's progress
     * value as is.
     */
    public static int getStationOtaUpdateProgress() {
        int otaUpdateProgress = -1;
        if (msCVService != null && msIsBinded) {
            try {
                Log.d(TAG, "call client getStationOtaUpdateProgress");
                otaUpdateProgress = msCVService.getStationOtaUpdateProgress();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not getStationOtaUpdateProgress cause CvService not binded.");
        }
        return otaUpdateProgress;
    }

    public static int getControllerOtaUpdateProgress() {
        int otaUpdateProgress = -1;
        if (msCVService != null && msIsBinded) {
            try {
                Log.d(TAG, "call client getControllerOtaUpdateProgress");
                otaUpdateProgress = msCVService.getControllerOtaUpdateProgress();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not getControllerOtaUpdateProgress cause CvService not binded.");
        }
        return otaUpdateProgress;
    }

    /**
     * Delegates to the shared-memory variant, which falls back to the service itself.
     */
    public static int getControllerSensorStatus(int index) {
        return getControllerSensorStatusBySharmem(index);
    }

    /**
     * With shared memory enabled, reads offset 72 for controller 0 and 584 for controller 1. Other
     * indices, and any unbound case, keep -1. There is no separate null test on sharmemBuffer,
     * because onServiceConnected sets sharmemEnabled true only together with a non-null mapping.
     */
    public static int getControllerSensorStatusBySharmem(int index) {
        int sensorState = -1;
        if (msCVService != null && msIsBinded && sharmemEnabled) {
            if (index == 0) {
                sensorState = sharmemBuffer.getInt(72);
            } else if (index == 1) {
                sensorState = sharmemBuffer.getInt(584);
            }
        } else if (msCVService != null && msIsBinded && !sharmemEnabled) {
            try {
                sensorState = msCVService.getCtrlerPoseStateStatus(index);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return sensorState;
    }


    /**
     * The shared path also needs velocity support. On first use it asks the service to start
     * writing velocity data. The flag becomes true only when that call succeeds, so a failed
     * request is retried on the next call. Controller 0 reads floats at 216 to 224 and controller
     * 1 at 728 to 736. Any other index returns zeros, and an unbound client gets zeros after a log
     * line.
     */
    public static float[] getControllerAcceleration(int index) {

        if (sharmemEnabled && velSharmemEnabled && sharmemBuffer != null && msCVService != null && msIsBinded) {
            if (!velSharmemWriteRequested) {
                velSharmemWriteRequested = requestVelSharmemWrite(true);
            }
            Arrays.fill(accelerationBuffer, 0);
            if (index == 0) {
                accelerationBuffer[0] = sharmemBuffer.getFloat(216);
                accelerationBuffer[1] = sharmemBuffer.getFloat(220);
                accelerationBuffer[2] = sharmemBuffer.getFloat(224);
            } else if (index == 1) {
                accelerationBuffer[0] = sharmemBuffer.getFloat(728);
                accelerationBuffer[1] = sharmemBuffer.getFloat(732);
                accelerationBuffer[2] = sharmemBuffer.getFloat(736);
            }
            return accelerationBuffer.clone();
        }
        if (msCVService != null && msIsBinded) {
            try {
                return msCVService.getControllerAcceleration(index);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not get acc cause CvService not binded.");
        }
        return new float[]{0, 0, 0};
    }

    /**
     * Same gate and retry rule as getControllerAcceleration, reading floats at 240 to 248 for
     * controller 0 and 752 to 760 for controller 1.
     */
    public static float[] getControllerAngularAcceleration(int index) {
        if (sharmemEnabled && velSharmemEnabled && sharmemBuffer != null && msCVService != null && msIsBinded) {
            if (!velSharmemWriteRequested) {
                velSharmemWriteRequested = requestVelSharmemWrite(true);
            }
            Arrays.fill(angularAccelerationBuffer, 0);
            if (index == 0) {
                angularAccelerationBuffer[0] = sharmemBuffer.getFloat(240);
                angularAccelerationBuffer[1] = sharmemBuffer.getFloat(244);
                angularAccelerationBuffer[2] = sharmemBuffer.getFloat(248);
            } else if (index == 1) {
                angularAccelerationBuffer[0] = sharmemBuffer.getFloat(752);
                angularAccelerationBuffer[1] = sharmemBuffer.getFloat(756);
                angularAccelerationBuffer[2] = sharmemBuffer.getFloat(760);
            }
            return angularAccelerationBuffer.clone();
        }
        if (msCVService != null && msIsBinded) {
            try {
                return msCVService.getControllerAngularAcceleration(index);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not get AngularAcceleration cause CvService not binded.");
        }
        return new float[]{0, 0, 0};
    }

    /**
     * Same pattern as the other velocity getters, with offsets 228 to 236 and 740 to 748. Each
     * call returns a fresh clone of the three-element buffer.
     */
    public static float[] getControllerAngularVelocity(int index) {
        if (sharmemEnabled && velSharmemEnabled && sharmemBuffer != null && msCVService != null && msIsBinded) {
            if (!velSharmemWriteRequested) {
                velSharmemWriteRequested = requestVelSharmemWrite(true);
            }
            Arrays.fill(angularVelocityBuffer, 0);
            if (index == 0) {
                angularVelocityBuffer[0] = sharmemBuffer.getFloat(228);
                angularVelocityBuffer[1] = sharmemBuffer.getFloat(232);
                angularVelocityBuffer[2] = sharmemBuffer.getFloat(236);
            } else if (index == 1) {
                angularVelocityBuffer[0] = sharmemBuffer.getFloat(740);
                angularVelocityBuffer[1] = sharmemBuffer.getFloat(744);
                angularVelocityBuffer[2] = sharmemBuffer.getFloat(748);
            }
            return angularVelocityBuffer.clone();
        }
        if (msCVService != null && msIsBinded) {
            try {
                return msCVService.getControllerAngularVelocity(index);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not get gyro cause CvService not binded.");
        }
        return new float[]{0, 0, 0};
    }

    /**
     * Same pattern again, with offsets 204 to 212 and 716 to 724. The service path returns the
     * service's array without copying it.
     */
    public static float[] getControllerLinearVelocity(int index) {
        if (sharmemEnabled && velSharmemEnabled && sharmemBuffer != null && msCVService != null && msIsBinded) {
            if (!velSharmemWriteRequested) {
                velSharmemWriteRequested = requestVelSharmemWrite(true);
            }
            Arrays.fill(linearVelocityBuffer, 0);
            if (index == 0) {
                linearVelocityBuffer[0] = sharmemBuffer.getFloat(204);
                linearVelocityBuffer[1] = sharmemBuffer.getFloat(208);
                linearVelocityBuffer[2] = sharmemBuffer.getFloat(212);
            } else if (index == 1) {
                linearVelocityBuffer[0] = sharmemBuffer.getFloat(716);
                linearVelocityBuffer[1] = sharmemBuffer.getFloat(720);
                linearVelocityBuffer[2] = sharmemBuffer.getFloat(724);
            }
            return linearVelocityBuffer.clone();
        }
        if (msCVService != null && msIsBinded) {
            try {
                return msCVService.getControllerLinearVelocity(index);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not get LinearVelocity cause CvService not binded.");
        }
        return new float[]{0, 0, 0};
    }

    /**
     * Delegates to getControllerSensorStateBySharmem with no head data.
     */
    public static float[] getControllerSensorState(int index) {
        return getControllerSensorStateBySharmem(index);
    }

    /**
     * Builds seven floats. Elements 0 to 2 come from offsets 60 to 68, element 3 from 56, and
     * elements 4 to 6 from 44 to 52, so the float stored before the triple moves after it.
     * Controller 1 uses the same offsets plus 512. This path checks only sharmemEnabled and the
     * mapping, not the binding, so it keeps reading the mapping after a disconnect.
     */
    public static float[] getControllerSensorStateBySharmem(int index) {
        Arrays.fill(sensorStateBuffer, 0);
        if (sharmemEnabled && sharmemBuffer != null) {
            if (index == 0) {
                sensorStateBuffer[0] = sharmemBuffer.getFloat(60);
                sensorStateBuffer[1] = sharmemBuffer.getFloat(64);
                sensorStateBuffer[2] = sharmemBuffer.getFloat(68);

                sensorStateBuffer[3] = sharmemBuffer.getFloat(56);

                sensorStateBuffer[4] = sharmemBuffer.getFloat(44);
                sensorStateBuffer[5] = sharmemBuffer.getFloat(48);
                sensorStateBuffer[6] = sharmemBuffer.getFloat(52);
            } else if (index == 1) {
                sensorStateBuffer[0] = sharmemBuffer.getFloat(572);
                sensorStateBuffer[1] = sharmemBuffer.getFloat(576);
                sensorStateBuffer[2] = sharmemBuffer.getFloat(580);

                sensorStateBuffer[3] = sharmemBuffer.getFloat(568);

                sensorStateBuffer[4] = sharmemBuffer.getFloat(556);
                sensorStateBuffer[5] = sharmemBuffer.getFloat(560);
                sensorStateBuffer[6] = sharmemBuffer.getFloat(564);
            }
        } else if (msCVService != null && msIsBinded) {
            try {
                // Replacing the field means later fills and clones act on the service's array,
                // whose length is whatever the service sends.
                sensorStateBuffer = msCVService.getControllerSensorState(index);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return sensorStateBuffer.clone();
    }

    /**
     * Delegates to the head-data shared-memory variant below.
     */
    public static float[] getControllerSensorState(int index, float[] mHMDSensorState) {
       return getControllerSensorStateBySharmem(index,mHMDSensorState);
    }

    /**
     * First sends the head data and preTime to the service, then reads the state computed from
     * them. The second call depends on the first having delivered its inputs.
     */
    public static float[] getControllerSensorState(int index, float[] mHMDSensorState, float preTime) {
        SetHeadDataAndPreTime(mHMDSensorState, preTime);
        return getControllerSensorStateWithHeadDataAndPreTime(index);
    }

    /**
     * Like the one-argument variant, but element 5 is shifted using head data. It becomes the
     * float at 48 (or 560) plus mHMDSensorState[5] times 1000, minus the float at 84. Example:
     * 0.20 + 0.001 × 1000 − 0.50 = 0.70. On this path mHMDSensorState must be non-null with at
     * least six elements.
     */
    public static float[] getControllerSensorStateBySharmem(int index, float[] mHMDSensorState) {
        Arrays.fill(sensorStateWithFsBuffer, 0);
        if (sharmemEnabled && sharmemBuffer != null) {
            // Offset 84 is read once and used for both controllers. It has no per-controller copy
            // 512 bytes later.
            float firState = sharmemBuffer.getFloat(84);
            if (index == 0) {
                sensorStateWithFsBuffer[0] = sharmemBuffer.getFloat(60);
                sensorStateWithFsBuffer[1] = sharmemBuffer.getFloat(64);
                sensorStateWithFsBuffer[2] = sharmemBuffer.getFloat(68);

                sensorStateWithFsBuffer[3] = sharmemBuffer.getFloat(56);

                sensorStateWithFsBuffer[4] = sharmemBuffer.getFloat(44);
                sensorStateWithFsBuffer[5] = sharmemBuffer.getFloat(48) +
                        (float) mHMDSensorState[5] * 1000 - firState;
                sensorStateWithFsBuffer[6] = sharmemBuffer.getFloat(52);
            } else if (index == 1) {
                sensorStateWithFsBuffer[0] = sharmemBuffer.getFloat(572);
                sensorStateWithFsBuffer[1] = sharmemBuffer.getFloat(576);
                sensorStateWithFsBuffer[2] = sharmemBuffer.getFloat(580);

                sensorStateWithFsBuffer[3] = sharmemBuffer.getFloat(568);

                sensorStateWithFsBuffer[4] = sharmemBuffer.getFloat(556);
                sensorStateWithFsBuffer[5] = sharmemBuffer.getFloat(560) +
                        (float) mHMDSensorState[5] * 1000 - firState;
                sensorStateWithFsBuffer[6] = sharmemBuffer.getFloat(564);
            }
        } else if (msCVService != null && msIsBinded) {
            try {
                // The service receives the head array and computes the whole result itself,
                // replacing sensorStateWithFsBuffer with its reply.
                sensorStateWithFsBuffer = msCVService.getControllerSensorData(index, mHMDSensorState);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return sensorStateWithFsBuffer.clone();
    }

    /**
     * Seven floats per controller from offsets 20 to 28, then 16, then 4 to 12, with controller 1
     * at the same offsets plus 512. This is the same reordering as the sensor state. The method
     * falls back to the service and then to seven zeros.
     */
    public static float[] getControllerFixedSensorState(int idx) {
        if (sharmemEnabled && msCVService != null && msIsBinded && sharmemBuffer != null) {
            Arrays.fill(fixedSensorStateBuffer, 0);
            if (idx == 0) {
                fixedSensorStateBuffer[0] = sharmemBuffer.getFloat(20);
                fixedSensorStateBuffer[1] = sharmemBuffer.getFloat(24);
                fixedSensorStateBuffer[2] = sharmemBuffer.getFloat(28);

                fixedSensorStateBuffer[3] = sharmemBuffer.getFloat(16);

                fixedSensorStateBuffer[4] = sharmemBuffer.getFloat(4);
                fixedSensorStateBuffer[5] = sharmemBuffer.getFloat(8);
                fixedSensorStateBuffer[6] = sharmemBuffer.getFloat(12);
            } else if (idx == 1) {
                fixedSensorStateBuffer[0] = sharmemBuffer.getFloat(532);
                fixedSensorStateBuffer[1] = sharmemBuffer.getFloat(536);
                fixedSensorStateBuffer[2] = sharmemBuffer.getFloat(540);

                fixedSensorStateBuffer[3] = sharmemBuffer.getFloat(528);

                fixedSensorStateBuffer[4] = sharmemBuffer.getFloat(516);
                fixedSensorStateBuffer[5] = sharmemBuffer.getFloat(520);
                fixedSensorStateBuffer[6] = sharmemBuffer.getFloat(524);
            }
            return fixedSensorStateBuffer.clone();
        } else if (msCVService != null && msIsBinded) {
            try {
                return msCVService.getControllerFixedSensorState(idx);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return new float[]{0, 0, 0, 0, 0, 0, 0};
    }

    /**
     * Packs 28 floats: fixed state 0, sensor state 0, fixed state 1, sensor state 1. With shared
     * memory it reads all four groups directly, and returns zeros when unbound or unmapped.
     * Without shared memory it concatenates the per-controller getters, each of which asks the
     * service.
     */
    public static float[] getControllerDataInfoBySharmem() {
        Arrays.fill(dataInfoBuffer, 0);
        if (sharmemEnabled) {
            if (msCVService != null && msIsBinded && sharmemBuffer != null) {
                dataInfoBuffer[0] = sharmemBuffer.getFloat(20);
                dataInfoBuffer[1] = sharmemBuffer.getFloat(24);
                dataInfoBuffer[2] = sharmemBuffer.getFloat(28);

                dataInfoBuffer[3] = sharmemBuffer.getFloat(16);

                dataInfoBuffer[4] = sharmemBuffer.getFloat(4);
                dataInfoBuffer[5] = sharmemBuffer.getFloat(8);
                dataInfoBuffer[6] = sharmemBuffer.getFloat(12);

                dataInfoBuffer[7] = sharmemBuffer.getFloat(60);
                dataInfoBuffer[8] = sharmemBuffer.getFloat(64);
                dataInfoBuffer[9] = sharmemBuffer.getFloat(68);

                dataInfoBuffer[10] = sharmemBuffer.getFloat(56);

                dataInfoBuffer[11] = sharmemBuffer.getFloat(44);
                dataInfoBuffer[12] = sharmemBuffer.getFloat(48);
                dataInfoBuffer[13] = sharmemBuffer.getFloat(52);

                dataInfoBuffer[14] = sharmemBuffer.getFloat(532);
                dataInfoBuffer[15] = sharmemBuffer.getFloat(536);
                dataInfoBuffer[16] = sharmemBuffer.getFloat(540);

                dataInfoBuffer[17] = sharmemBuffer.getFloat(528);

                dataInfoBuffer[18] = sharmemBuffer.getFloat(516);
                dataInfoBuffer[19] = sharmemBuffer.getFloat(520);
                dataInfoBuffer[20] = sharmemBuffer.getFloat(524);

                dataInfoBuffer[21] = sharmemBuffer.getFloat(572);
                dataInfoBuffer[22] = sharmemBuffer.getFloat(576);
                dataInfoBuffer[23] = sharmemBuffer.getFloat(580);

                dataInfoBuffer[24] = sharmemBuffer.getFloat(568);

                dataInfoBuffer[25] = sharmemBuffer.getFloat(556);
                dataInfoBuffer[26] = sharmemBuffer.getFloat(560);
                dataInfoBuffer[27] = sharmemBuffer.getFloat(564);
            }
        } else {
            // Destination offsets are computed from the returned lengths, so seven-float arrays
            // land at 0, 7, 14 and 21. Arrays that add up to more than 28 floats make arraycopy
            // throw IndexOutOfBoundsException.
            float[] fixedSensorState = getControllerFixedSensorState(0);
            System.arraycopy(fixedSensorState, 0, dataInfoBuffer, 0, fixedSensorState.length);
            float[] sensorState = getControllerSensorState(0);
            System.arraycopy(sensorState, 0, dataInfoBuffer, fixedSensorState.length, sensorState.length);
            float[] fixedSensorState2 = getControllerFixedSensorState(1);
            System.arraycopy(fixedSensorState2, 0, dataInfoBuffer, fixedSensorState.length + sensorState.length, fixedSensorState2.length);
            float[] sensorState2 = getControllerSensorState(1);
            System.arraycopy(sensorState2, 0, dataInfoBuffer, fixedSensorState.length + sensorState.length + fixedSensorState2.length, sensorState2.length);
        }
        return dataInfoBuffer.clone();
    }

    /**
     * Head-adjusted form of the 28-float pack: elements 12 and 26 get the same shift as in the
     * head-data sensor state. On the shared path, a null head array is replaced by
     * {1,0,0,0,0,0,0}, whose element 5 is 0, so the shift becomes minus the float at 84. Without
     * shared memory, the null is passed on to the per-controller variant.
     */
    public static float[] getControllerDataInfoBySharmem(float[] mHMDSensorState) {
        Arrays.fill(sensorDataWithFsBuffer, 0);
        if (sharmemEnabled) {
            if (msCVService != null && msIsBinded && sharmemBuffer != null) {
                if (mHMDSensorState == null) {
                    mHMDSensorState = new float[]{1, 0, 0, 0, 0, 0, 0};
                }
                float firState = sharmemBuffer.getFloat(84);
                sensorDataWithFsBuffer[0] = sharmemBuffer.getFloat(20);
                sensorDataWithFsBuffer[1] = sharmemBuffer.getFloat(24);
                sensorDataWithFsBuffer[2] = sharmemBuffer.getFloat(28);

                sensorDataWithFsBuffer[3] = sharmemBuffer.getFloat(16);

                sensorDataWithFsBuffer[4] = sharmemBuffer.getFloat(4);
                sensorDataWithFsBuffer[5] = sharmemBuffer.getFloat(8);
                sensorDataWithFsBuffer[6] = sharmemBuffer.getFloat(12);

                sensorDataWithFsBuffer[7] = sharmemBuffer.getFloat(60);
                sensorDataWithFsBuffer[8] = sharmemBuffer.getFloat(64);
                sensorDataWithFsBuffer[9] = sharmemBuffer.getFloat(68);

                sensorDataWithFsBuffer[10] = sharmemBuffer.getFloat(56);

                sensorDataWithFsBuffer[11] = sharmemBuffer.getFloat(44);
                sensorDataWithFsBuffer[12] = sharmemBuffer.getFloat(48)
                        + (float) mHMDSensorState[5] * 1000 - firState;
                sensorDataWithFsBuffer[13] = sharmemBuffer.getFloat(52);

                sensorDataWithFsBuffer[14] = sharmemBuffer.getFloat(532);
                sensorDataWithFsBuffer[15] = sharmemBuffer.getFloat(536);
                sensorDataWithFsBuffer[16] = sharmemBuffer.getFloat(540);

                sensorDataWithFsBuffer[17] = sharmemBuffer.getFloat(528);

                sensorDataWithFsBuffer[18] = sharmemBuffer.getFloat(516);
                sensorDataWithFsBuffer[19] = sharmemBuffer.getFloat(520);
                sensorDataWithFsBuffer[20] = sharmemBuffer.getFloat(524);

                sensorDataWithFsBuffer[21] = sharmemBuffer.getFloat(572);
                sensorDataWithFsBuffer[22] = sharmemBuffer.getFloat(576);
                sensorDataWithFsBuffer[23] = sharmemBuffer.getFloat(580);

                sensorDataWithFsBuffer[24] = sharmemBuffer.getFloat(568);

                sensorDataWithFsBuffer[25] = sharmemBuffer.getFloat(556);
                sensorDataWithFsBuffer[26] = sharmemBuffer.getFloat(560)
                        + (float) mHMDSensorState[5] * 1000 - firState;
                sensorDataWithFsBuffer[27] = sharmemBuffer.getFloat(564);
            }
        } else {
            float[] fixedSensorState = getControllerFixedSensorState(0);
            System.arraycopy(fixedSensorState, 0, sensorDataWithFsBuffer, 0, fixedSensorState.length);
            float[] sensorState = getControllerSensorState(0, mHMDSensorState);
            System.arraycopy(sensorState, 0, sensorDataWithFsBuffer, fixedSensorState.length, sensorState.length);
            float[] fixedSensorState2 = getControllerFixedSensorState(1);
            System.arraycopy(fixedSensorState2, 0, sensorDataWithFsBuffer, fixedSensorState.length + sensorState.length, fixedSensorState2.length);
            float[] sensorState2 = getControllerSensorState(1, mHMDSensorState);
            System.arraycopy(sensorState2, 0, sensorDataWithFsBuffer, fixedSensorState.length + sensorState.length + fixedSensorState2.length, sensorState2.length);
        }
        return sensorDataWithFsBuffer.clone();
    }

    /**
     * Returns a single-element {0} when unbound or when the call fails, unlike the seven-element
     * defaults elsewhere, so callers must check the length.
     */
    public static float[] getControllerSensorDataPredict(int index, float[] mHMDSensorState, float preTime) {
        float[] sensorState = {0};
        if (msCVService != null && msIsBinded) {
            try {
                sensorState = msCVService.getControllerSensorDataPredict(index, mHMDSensorState, preTime);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return sensorState;
    }

    /**
     * Only stores the name and logs it. No call is made to the service.
     */
    public static void setGameObjectCallback(String objectName) {
        unityObjectName = objectName;
        Log.d(TAG, "unityObjectName = " + unityObjectName);
    }

    /**
     * Pushes head data and a prediction time to the service. On RemoteException it calls
     * SetCenterTransfer with a zero position, the head array as the quaternion, and order 3. That
     * call goes through the same binder and catches its own failure.
     */
    public static void SetHeadDataAndPreTime(float[] mHMDSensorState, float preTime) {
        if (msCVService != null && msIsBinded) {
            try {
                msCVService.SetHeadDataAndPreTime(mHMDSensorState, preTime);
            } catch (RemoteException e) {
                SetCenterTransfer(new float[]{0, 0, 0}, mHMDSensorState, 3);
            }
        } else {
            Log.d(TAG, "Can not SetHeadDataAndPreTime cause CvService not binded.");
        }
    }

    public static void SetCenterTransfer(float[] position, float[] quaternion, int order) {
        if (msCVService != null && msIsBinded) {
            try {
                Log.d(TAG, "call client SetCenterTransfer");
                msCVService.SetCenterTransfer(position, quaternion, order);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not SetCenterTransfer cause CvService not binded.");
        }
    }


    /**
     * A RemoteException here is swallowed without logging, and seven zeros are returned.
     */
    public static float[] getControllerSensorStateWithHeadDataAndPreTime(int index) {
        if (msCVService != null && msIsBinded) {
            try {
                return msCVService.getControllerSensorStateWithHeadDataAndPreTime(index);
            } catch (RemoteException e) {
            }
        }
        return new float[]{0, 0, 0, 0, 0, 0, 0};
    }

    /**
     * Seven zeros when unbound or on failure. Otherwise the service's transferred state is
     * returned unchanged.
     */
    public static float[] getControllerSensorStateWithTransfer(int index) {
        if (msCVService != null && msIsBinded) {
            try {
                return msCVService.getControllerSensorDataTransfer(index);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return new float[]{0, 0, 0, 0, 0, 0, 0};
    }

    public static float[] getController6dofPose(int index) {
        if (msCVService != null && msIsBinded) {
            try {
                return msCVService.getController6dofPose(index);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return new float[]{0, 0, 0, 0, 0, 0, 0};
    }

    /**
     * Returns 0 when unbound or when the call fails, so 0 cannot be told apart from a real
     * timestamp of 0.
     */
    public static long getController6dofPoseTime(int index) {
        if (msCVService != null && msIsBinded) {
            try {
                return msCVService.getController6dofPoseTime(index);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    public static void resetControllerSensorState(int index) {
        if (msCVService != null && msIsBinded) {
            try {
                msCVService.resetControllerSensor(index);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not reset cause CvService not binded.");
        }
    }

    /**
     * Never returns null: a missing or failed reply becomes a default-constructed
     * PControllerTrackingData.
     */
    public static PControllerTrackingData getControllerTrackingData(int index, long timestamp) {
        PControllerTrackingData data = null;
        if (msCVService != null && msIsBinded) {
            try {
                data = msCVService.getControllerTrackingData(index, timestamp);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        if (data == null) {
            data = new PControllerTrackingData();
        }
        return data;
    }

    /**
     * Builds 67 ints for one controller: 13 keys times [raw, press, release, long press, quick
     * release], then the swipe event and the rocker region. Raw values are the service's nine key
     * values, with the first two swapped, followed by the four CV2 values. Any non-zero index is
     * treated as side 1 for the history arrays, but the raw index is still sent to the service.
     */
    public static int[] getControllerKeyEventUnityExt(int index) {
        int controllerSide = index != 0 ? 1 : 0;
        Arrays.fill(keyEventBuffer, 0);
        Arrays.fill(combinedKeyEventBuffer, 0);
        Arrays.fill(combinedKeyEventUnityBuffer, 0);
        for (int[] keyState : keyStates) {
            Arrays.fill(keyState, 0);
        }

        // When unbound, keyEventBuffer keeps the zeros from the fill above, so every key reads as
        // released and any timed press can end as a release.
        if (msCVService != null && msIsBinded) {
            try {
                keyEventBuffer = msCVService.getControllerKeyEvent(index);
                int temp;
                temp = keyEventBuffer[0];
                keyEventBuffer[0] = keyEventBuffer[1];
                keyEventBuffer[1] = temp;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        // This call uses shared memory when it is available. The nine regular values and the four
        // CV2 values can therefore come from different paths in the same poll.
        int[] cv2KeyEventValues = getCV2ControllerKeyEvent(index);

        System.arraycopy(keyEventBuffer, 0,
                combinedKeyEventBuffer, 0, keyEventBuffer.length);
        if (cv2KeyEventValues.length > 0) {
            System.arraycopy(cv2KeyEventValues, 0,
                    combinedKeyEventBuffer, keyEventBuffer.length, cv2KeyEventValues.length);
        }

        // trigger value above 170 counts as pressed
       float triggerValue=  combinedKeyEventBuffer[7];

        // Example: a trigger reading of 200 becomes 1, and 170 becomes 0.
        if (triggerValue > 170) {
            combinedKeyEventBuffer[7] = 1;
        } else {
            combinedKeyEventBuffer[7] = 0;
        }

        // Elements 0 and 1, which feed the swipe and rocker logic as coordinates, and element 8
        // keep only their raw slot. Every other key gets edge and timing flags.
        for (int i = 0; i < combinedKeyEventBuffer.length; i++) {
            keyStates[i][0] = combinedKeyEventBuffer[i];
            if (i == 0 || i == 1
                    || i == keyEventBuffer.length - 1) {
                continue;
            }

            // Edges need exact values of 0 and 1. A raw value of 2 never produces a press or a
            // release.
            keyStates[i][1] = (prevKeyStates[controllerSide][i] == 0 && combinedKeyEventBuffer[i] == 1) ? 1 : 0;
            keyStates[i][2] = (prevKeyStates[controllerSide][i] == 1 && combinedKeyEventBuffer[i] == 0) ? 1 : 0;

            // Timing example. A press at t=1000 ms stores 1000. If the key is released at t=1300,
            // 300 < 500, so quick release is set and the timer cleared. If it is still held at
            // t=1500, long press is set once and the timer cleared, so a later release sets only
            // the release flag.
            if (keyStates[i][1] == 1) {
                keyPressTimes[controllerSide][i] = System.currentTimeMillis();
            }

            long currentTimeMillis = System.currentTimeMillis();

            if (keyStates[i][2] == 1
                    && keyPressTimes[controllerSide][i] != 0
                    && currentTimeMillis - keyPressTimes[controllerSide][i] < 500) {
                keyPressTimes[controllerSide][i] = 0;
                keyStates[i][4] = 1;
            } else if (keyStates[i][2] == 1
                    && keyPressTimes[controllerSide][i] == 0) {
                keyStates[i][2] = 1;
                keyPressTimes[controllerSide][i] = 0;
            }

            if (keyPressTimes[controllerSide][i] != 0
                    && currentTimeMillis - keyPressTimes[controllerSide][i] >= 500) {
                keyStates[i][3] = 1;
                keyPressTimes[controllerSide][i] = 0;
            }
        }

        // Stored after the loop, so the next call compares against this poll. The trigger is
        // stored as 0 or 1.
        System.arraycopy(combinedKeyEventBuffer,
                0, prevKeyStates[controllerSide],
                0, combinedKeyEventBuffer.length);

        int swipeEvent = 0;
        // getType() is a service call on every poll. Type 4 selects the edge-zone rocker detector,
        // and any other type selects the touch-swipe detector. Element 1 is passed as X and
        // element 0 as Y.
        if (getType() == 4) {
            swipeEvent = getControllerSwipeEvent(keyEventBuffer[1], keyEventBuffer[0], controllerSide);
        } else {
            swipeEvent = getSwipeEventFromTouch(keyEventBuffer[1], keyEventBuffer[0], controllerSide);
        }

        // Element 4 acts as the pressed flag for the rocker region.
        int rockerDir = classifyRockerRegion(keyEventBuffer[4], keyEventBuffer[1], keyEventBuffer[0]);

        for (int i = 0; i < 13; i++) {
            for (int j = 0; j < 5; j++) {
                combinedKeyEventUnityBuffer[i * 5 + j] = keyStates[i][j];
            }
        }

        // These are slots 65 and 66, directly after the 13 × 5 = 65 key entries.
        combinedKeyEventUnityBuffer[combinedKeyEventUnityBuffer.length - 2] = swipeEvent;
        combinedKeyEventUnityBuffer[combinedKeyEventUnityBuffer.length - 1] = rockerDir;


        return combinedKeyEventUnityBuffer.clone();
    }

    /**
     * Returns five ints per pad, from offsets 304 to 320 for pad 0 or the same plus 512 for pad 1,
     * when touch shared memory is enabled. Otherwise it asks the service. Other indices, or an
     * unbound client, get five zeros. The service array is returned as is.
     */
    public static int[] getControllerTouchValue(int touchPadIndex) {
        int[] touchValue = new int[5];
        CVControllerAIDLService shared = ControllerClient.msCVService;
        MappedByteBuffer sharedBuffer = ControllerClient.sharmemBuffer;
        if (shared != null && ControllerClient.msIsBinded && sharmemEnabled && sharedBuffer != null && touchSharmemEnabled) {
            if (touchPadIndex == 0) {
                touchValue[0] = sharedBuffer.getInt(304);
                touchValue[1] = sharedBuffer.getInt(308);
                touchValue[2] = sharedBuffer.getInt(312);
                touchValue[3] = sharedBuffer.getInt(316);
                touchValue[4] = sharedBuffer.getInt(320);
            } else if (touchPadIndex == 1) {
                touchValue[0] = sharedBuffer.getInt(816);
                touchValue[1] = sharedBuffer.getInt(820);
                touchValue[2] = sharedBuffer.getInt(824);
                touchValue[3] = sharedBuffer.getInt(828);
                touchValue[4] = sharedBuffer.getInt(832);
            }
        } else if (msCVService != null && msIsBinded) {
            try {
                touchValue = msCVService.getControllerTouchValue(touchPadIndex);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return touchValue;
    }

    /**
     * Uses the same source as getControllerTouchValue, expanded to 15 ints as [raw, down, up] for
     * each value.
     */
    public static int[] getControllerTouchEvent(int touchPadIndex) {
        int[] touchValue = new int[5];
        CVControllerAIDLService shared = ControllerClient.msCVService;
        MappedByteBuffer sharedBuffer = ControllerClient.sharmemBuffer;
        Arrays.fill(touchEventBuffer, 0);
        for (int[] touchState : touchStates) {
            Arrays.fill(touchState, 0);
        }
        if (shared != null && ControllerClient.msIsBinded && sharmemEnabled && sharedBuffer != null && touchSharmemEnabled) {
            if (touchPadIndex == 0) {
                touchValue[0] = sharedBuffer.getInt(304);
                touchValue[1] = sharedBuffer.getInt(308);
                touchValue[2] = sharedBuffer.getInt(312);
                touchValue[3] = sharedBuffer.getInt(316);
                touchValue[4] = sharedBuffer.getInt(320);
            } else if (touchPadIndex == 1) {
                touchValue[0] = sharedBuffer.getInt(816);
                touchValue[1] = sharedBuffer.getInt(820);
                touchValue[2] = sharedBuffer.getInt(824);
                touchValue[3] = sharedBuffer.getInt(828);
                touchValue[4] = sharedBuffer.getInt(832);
            }
        } else if (shared != null && ControllerClient.msIsBinded) {
            try {
                touchValue = shared.getControllerTouchValue(touchPadIndex);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        for (int i = 0; i < touchValue.length; i++) {
            touchStates[i][0] = touchValue[i];
            // Edges compare against prevTouchValues, which holds the values from the previous call
            // whichever pad it read. Only exact 0 to 1 and 1 to 0 changes count.
            touchStates[i][1] = (prevTouchValues[i] == 0 && touchValue[i] == 1) ? 1 : 0;
            touchStates[i][2] = (prevTouchValues[i] == 1 && touchValue[i] == 0) ? 1 : 0;
        }

        System.arraycopy(touchValue, 0, prevTouchValues, 0, touchValue.length);

        for (int i = 0; i < touchValue.length; i++) {
            for (int j = 0; j < 3; j++) {
                touchEventBuffer[i * 3 + j] =
                        touchStates[i][j];
            }
        }
        return touchEventBuffer.clone();
    }

    /**
     * Seven zeros when unbound or when the call fails. Otherwise the service's shoulder pose is
     * returned as is.
     */
    public static float[] getControllerShoulderPose() {
        if (msCVService != null && msIsBinded) {
            try {
                return msCVService.getShoulderPose();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not getControllerShoulderPose cause CvService not binded.");
        }
        return new float[]{0, 0, 0, 0, 0, 0, 0};
    }

    /**
     * Returns false when unbound or on RemoteException, so false does not tell a disabled trigger
     * apart from an unavailable service.
     */
    public static boolean isEnbleTrigger() {
        boolean isEnbleTrigger = false;
        if (msCVService != null && msIsBinded) {
            try {
                isEnbleTrigger = msCVService.isEnbleTrigger();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not get isEnbleTrigger cause CvService not binded.");
        }
        return isEnbleTrigger;
    }

    /**
     * Builds 134 ints: a 67-int block for controller 0, then one for controller 1, in the same
     * layout as getControllerKeyEventUnityExt. With shared memory, both blocks come from the
     * mapping and run the same edge logic inline on rows 0 and 1 of prevKeyStates and
     * keyPressTimes. Without it, the method calls getControllerKeyEventUnityExt for indices 0 and
     * 1 and joins the results.
     */
    public static int[] getDoubleControllerKeyEventUnityExtBySharmem() {
        Arrays.fill(doubleKeyEventBuffer, 0);
        if (sharmemEnabled) {
            Arrays.fill(doubleKeyEventTemp, 0);
            CVControllerAIDLService shared = ControllerClient.msCVService;
            MappedByteBuffer sharedBuffer = ControllerClient.sharmemBuffer;
            if (shared != null && msIsBinded && sharedBuffer != null) {
                // Thirteen values: the nine key values at the same offsets as
                // getControllerKeyEvent, followed by the four CV2 values at 132 to 144.
                doubleKeyEventTemp[0] = sharedBuffer.getInt(108);
                doubleKeyEventTemp[1] = sharedBuffer.getInt(104);
                doubleKeyEventTemp[2] = sharedBuffer.getInt(112);
                doubleKeyEventTemp[3] = sharedBuffer.getInt(116);
                doubleKeyEventTemp[4] = sharedBuffer.getInt(120);
                doubleKeyEventTemp[5] = 0;
                doubleKeyEventTemp[6] = 0;
                doubleKeyEventTemp[7] = sharedBuffer.getInt(124);
                doubleKeyEventTemp[8] = sharedBuffer.getInt(128);
                doubleKeyEventTemp[9] = sharedBuffer.getInt(132);
                doubleKeyEventTemp[10] = sharedBuffer.getInt(136);
                doubleKeyEventTemp[11] = sharedBuffer.getInt(140);
                doubleKeyEventTemp[12] = sharedBuffer.getInt(144);

            }


            // The raw trigger is saved before being reduced to 0 or 1, so flag slot 0 can carry
            // the analog value here, unlike in the single-controller method.
            leftKeyValue = doubleKeyEventTemp[7];
            if (leftKeyValue > 170) {
                doubleKeyEventTemp[7] = 1;
            } else {
                doubleKeyEventTemp[7] = 0;
            }

            // Cleared before each controller because the same 13-by-5 array is reused for both
            // blocks.
            for (int[] doubleKeyState : doubleKeyStates) {
                Arrays.fill(doubleKeyState, 0);
            }

            for (int i = 0; i < doubleKeyEventTemp.length; i++) {
                doubleKeyStates[i][0] = doubleKeyEventTemp[i];
                // doubleKeyEventTemp.length − 1 − 4 is 8, so the same three indices are skipped as
                // in the single-controller method.
                if (i == 0 || i == 1
                        || i == doubleKeyEventTemp.length - 1 - 4) {
                    continue;
                }

                doubleKeyStates[i][1] = (prevKeyStates[0][i] == 0 && doubleKeyEventTemp[i] == 1) ? 1 : 0;
                doubleKeyStates[i][2] = (prevKeyStates[0][i] == 1 && doubleKeyEventTemp[i] == 0) ? 1 : 0;


                if (doubleKeyStates[i][1] == 1) {
                    keyPressTimes[0][i] = System.currentTimeMillis();
                }

                long currentTimeMillis = System.currentTimeMillis();

                if (doubleKeyStates[i][2] == 1
                        && keyPressTimes[0][i] != 0
                        && currentTimeMillis - keyPressTimes[0][i] < 500) {
                    keyPressTimes[0][i] = 0;
                    doubleKeyStates[i][4] = 1;
                } else if (doubleKeyStates[i][2] == 1
                        && keyPressTimes[0][i] == 0) {
                    doubleKeyStates[i][2] = 1;
                    keyPressTimes[0][i] = 0;
                }

                if (keyPressTimes[0][i] != 0
                        && currentTimeMillis - keyPressTimes[0][i] >= 500) {
                    doubleKeyStates[i][3] = 1;
                    keyPressTimes[0][i] = 0;
                }
                //trigger key keeps its raw analog value
                if (i == 7) {
                    doubleKeyStates[i][0] = leftKeyValue;
                }
            }

            // prevKeyStates receives the 0-or-1 trigger, not the raw value, so the next edge test
            // on the trigger again compares 0/1 against 0/1.
            System.arraycopy(doubleKeyEventTemp, 0,
                    prevKeyStates[0], 0, doubleKeyEventTemp.length);

            int swipeEvent = 0;

            // Here the detector is chosen by the static controllerMode field, not by a getType()
            // call.
            if (controllerMode == 4) {
                swipeEvent = getControllerSwipeEvent(doubleKeyEventTemp[1], doubleKeyEventTemp[0], 0);
            } else {
                swipeEvent = getSwipeEventFromTouch(doubleKeyEventTemp[1], doubleKeyEventTemp[0], 0);
            }
            int rockerDir = classifyRockerRegion(doubleKeyEventTemp[4], doubleKeyEventTemp[1], doubleKeyEventTemp[0]);


            for (int i = 0; i < 13; i++) {
                for (int j = 0; j < 5; j++) {
                    doubleKeyEventBuffer[i * 5 + j] = doubleKeyStates[i][j];
                }
            }
            // 134 / 2 − 2 = 65 and 134 / 2 − 1 = 66, the swipe and rocker slots of the first
            // block.
            doubleKeyEventBuffer[doubleKeyEventBuffer.length / 2 - 2] = swipeEvent;
            doubleKeyEventBuffer[doubleKeyEventBuffer.length / 2 - 1] = rockerDir;

            // The second controller's values overwrite doubleKeyEventTemp. The first block has
            // already been copied into doubleKeyEventBuffer.
            if (shared != null && msIsBinded && sharedBuffer != null) {
                doubleKeyEventTemp[0] = sharedBuffer.getInt(620);
                doubleKeyEventTemp[1] = sharedBuffer.getInt(616);
                doubleKeyEventTemp[2] = sharedBuffer.getInt(624);
                doubleKeyEventTemp[3] = sharedBuffer.getInt(628);
                doubleKeyEventTemp[4] = sharedBuffer.getInt(632);
                doubleKeyEventTemp[5] = 0;
                doubleKeyEventTemp[6] = 0;
                doubleKeyEventTemp[7] = sharedBuffer.getInt(636);
                doubleKeyEventTemp[8] = sharedBuffer.getInt(640);
                doubleKeyEventTemp[9] = sharedBuffer.getInt(644);
                doubleKeyEventTemp[10] = sharedBuffer.getInt(648);
                doubleKeyEventTemp[11] = sharedBuffer.getInt(652);
                doubleKeyEventTemp[12] = sharedBuffer.getInt(656);

            }

            // Saved before reduction for the same reason as leftKeyValue, so slot 0 of key 7 in
            // the second block holds the raw value.
            rightKeyValue = doubleKeyEventTemp[7];
            if (rightKeyValue > 170) {
                doubleKeyEventTemp[7] = 1;
            } else {
                doubleKeyEventTemp[7] = 0;
            }

            for (int[] doubleKeyState : doubleKeyStates) {
                Arrays.fill(doubleKeyState, 0);
            }

            for (int i = 0; i < doubleKeyEventTemp.length; i++) {
                doubleKeyStates[i][0] = doubleKeyEventTemp[i];
                if (i == 0 || i == 1
                        || i == doubleKeyEventTemp.length - 1 - 4) {
                    continue;
                }

                doubleKeyStates[i][1] = (prevKeyStates[1][i] == 0 && doubleKeyEventTemp[i] == 1) ? 1 : 0;
                doubleKeyStates[i][2] = (prevKeyStates[1][i] == 1 && doubleKeyEventTemp[i] == 0) ? 1 : 0;


                if (doubleKeyStates[i][1] == 1) {
                    keyPressTimes[1][i] = System.currentTimeMillis();
                }

                long currentTimeMillis = System.currentTimeMillis();

                if (doubleKeyStates[i][2] == 1
                        && keyPressTimes[1][i] != 0
                        && currentTimeMillis - keyPressTimes[1][i] < 500) {
                    keyPressTimes[1][i] = 0;
                    doubleKeyStates[i][4] = 1;
                } else if (doubleKeyStates[i][2] == 1
                        && keyPressTimes[1][i] == 0) {
                    doubleKeyStates[i][2] = 1;
                    keyPressTimes[1][i] = 0;
                }

                if (keyPressTimes[1][i] != 0
                        && currentTimeMillis - keyPressTimes[1][i] >= 500) {
                    doubleKeyStates[i][3] = 1;
                    keyPressTimes[1][i] = 0;
                }
                //trigger key keeps its raw analog value
                if (i == 7) {
                    doubleKeyStates[i][0] = rightKeyValue;
                }
            }

            System.arraycopy(doubleKeyEventTemp, 0,
                    prevKeyStates[1], 0, doubleKeyEventTemp.length);

            int swipeEvent1 = 0;

            if (controllerMode == 4) {
                swipeEvent1 = getControllerSwipeEvent(doubleKeyEventTemp[1], doubleKeyEventTemp[0], 1);
            } else {
                swipeEvent1 = getSwipeEventFromTouch(doubleKeyEventTemp[1], doubleKeyEventTemp[0], 1);
            }
            int rockerDir1 = classifyRockerRegion(doubleKeyEventTemp[4], doubleKeyEventTemp[1], doubleKeyEventTemp[0]);


            for (int i = 0; i < 13; i++) {
                for (int j = 0; j < 5; j++) {
                    // Offset 67 places the second block right after the first, so its swipe and
                    // rocker slots land at 132 and 133.
                    doubleKeyEventBuffer[i * 5 + j + 67] = doubleKeyStates[i][j];
                }
            }
            doubleKeyEventBuffer[doubleKeyEventBuffer.length - 2] = swipeEvent1;
            doubleKeyEventBuffer[doubleKeyEventBuffer.length - 1] = rockerDir1;
        } else {
            // Each call updates its own side's history, so this path leaves prevKeyStates in the
            // same state as calling the single-controller method twice.
            int[] keyEventValue = getControllerKeyEventUnityExt(0);
            System.arraycopy(keyEventValue, 0, doubleKeyEventBuffer, 0, keyEventValue.length);
            int[] keyEventValue1 = getControllerKeyEventUnityExt(1);
            System.arraycopy(keyEventValue1, 0, doubleKeyEventBuffer, keyEventValue.length, keyEventValue1.length);
        }
        return doubleKeyEventBuffer.clone();
    }

    /**
     * Returns 0 when unbound. With controllerType 5, it returns the grip value from offsets 148 or
     * 660 when touch shared memory is enabled, otherwise from the service. With controllerMode 4,
     * a CV2 key becomes 0 or 255. That key is the shared-memory int at 144 or 652, or on the
     * service path element 3 for controller 0 and element 2 for controller 1. Other types and
     * modes give 0.
     */
    public static int getControllerGripValue(int controllerIndex) {
        CVControllerAIDLService shared = ControllerClient.msCVService;
        int gripValue = 0;
        if (shared != null && ControllerClient.msIsBinded) {
            try {
                if (controllerType == 5) {
                    if (sharmemEnabled && sharmemBuffer != null && touchSharmemEnabled) {
                        if (controllerIndex == 0) {
                            gripValue = sharmemBuffer.getInt(148);
                        } else if (controllerIndex == 1) {
                            gripValue = sharmemBuffer.getInt(660);
                        } else {
                            gripValue = 0;
                        }
                    } else {
                        gripValue = shared.getControllerGripValue(controllerIndex);
                    }
                } else if (controllerMode == 4) {
                    if (shared != null && msIsBinded && sharmemBuffer != null) {
                        // This branch tests the mapping and the binding but not sharmemEnabled.
                        // Only a value of exactly 1 gives 255.
                        if ((controllerIndex == 0 && sharmemBuffer.getInt(144) == 1) ||
                                (controllerIndex == 1 && sharmemBuffer.getInt(652) == 1)) {
                            gripValue = 255;
                        } else {
                            gripValue = 0;
                        }
                    } else {
                        int[] cv2KeyEvent = shared.getCV2ControllerKeyEvent(controllerIndex);
                        if (controllerIndex == 0) {
                            if (cv2KeyEvent[3] == 1) {
                                gripValue = 255;
                            } else {
                                gripValue = 0;
                            }
                        } else if (controllerIndex == 1) {
                            if (cv2KeyEvent[2] == 1) {
                                gripValue = 255;
                            } else {
                                gripValue = 0;
                            }
                        }
                    }

                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return gripValue;
    }

    /**
     * Asks the service to write velocity data into shared memory. Returns true only when the call
     * completed without RemoteException, which is what the velocity getters store in
     * velSharmemWriteRequested.
     */
    private static boolean requestVelSharmemWrite(boolean onOff) {
        if (msCVService != null && msIsBinded) {
            try {
                msCVService.setIsWriteVelSharmemFlag(true);
                return true;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not setIsWriteVelSharmemFlag cause CvService not binded.");
        }
        return false;
    }

    public static void setIsEnbleHomeKey(boolean onOff) {
        if (msCVService != null && msIsBinded) {
            try {
                msCVService.setIsEnbleHomeKey(onOff);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Clears velSharmemWriteRequested only after a successful start, so the next velocity getter
     * sends the write request again.
     */
    public static void startControllerThread(int type, int isMaster) {
        if (msCVService != null && msIsBinded) {
            try {
                Log.d(TAG, "call client startControllerThread(" + type + "," + isMaster + ")");
                msCVService.startCVControllerThread(type, isMaster);
                velSharmemWriteRequested = false;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not startControllerThread cause CvService not binded.");
        }
    }

    /**
     * Stopping leaves velSharmemWriteRequested as it was. Only a later successful start clears it.
     */
    public static void stopControllerThread(int type, int isMaster) {
        if (msCVService != null && msIsBinded) {
            try {
                Log.d(TAG, "call client stopControllerThread(" + type + "," + isMaster + ")");
                msCVService.stopCVControllerThread(type, isMaster);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not stopControllerThread cause CvService not binded.");
        }
    }

    public static void startBlePacketLossRate(int index) {
        if (msCVService != null && msIsBinded) {
            try {
                Log.d(TAG, "call client startBlePacketLossRate(" + index + ")");
                msCVService.startBlePacketLossRate(index);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not startBlePacketLossRate cause CvService not binded.");
        }
    }

    public static void stopBlePacketLossRate(int index) {
        if (msCVService != null && msIsBinded) {
            try {
                Log.d(TAG, "call client stopBlePacketLossRate(" + index + ")");
                msCVService.stopBlePacketLossRate(index);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not stopBlePacketLossRate cause CvService not binded.");
        }
    }

    /**
     * Catches any Exception, not only RemoteException, so a failure here never reaches the caller.
     */
    public static void setUnityVersion(String unityVersion) {
        if (msCVService != null && msIsBinded) {
            try {
                msCVService.setUnityVersion(unityVersion);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not setUnityVersion cause CvService not binded.");
        }
    }

    /**
     * Returns -1 when unbound or on failure. Otherwise it returns the channel value the service
     * reports.
     */
    public static int getControllerChannel(int controllerIndex) {
        int channel = -1;
        if (msCVService != null && msIsBinded) {
            try {
                channel = msCVService.getCtrChannel(controllerIndex);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not getControllerChannel cause CvService not binded.");
        }
        return channel;
    }

    /**
     * Returns 0 when unbound or on failure, the same value a service reply of 0 would give.
     */
    public static int getControllerAbility(int controllerIndex) {
        int ability = 0;
        if (msCVService != null && msIsBinded) {
            try {
                ability = msCVService.GetControllerDofAbilityState(controllerIndex);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not getcontrollerdofability cause CvService not binded.");
        }
        return ability;
    }

    /**
     * Rocker-style detector for tracker slots 0 and 1; controllerIndex must be 0 or 1, since 2 and
     * 3 would use the touch detector's trackers. While touched, an edge band sets
     * swipeDirectionState, tested in this order: y ≥ 225 gives 4, y ≤ 30 gives 3, x ≥ 225 gives 1,
     * x ≤ 30 gives 2. rockerState keeps the last direction when the touch moves back inward.
     * Example: contact at (128,240) released 300 ms later returns 4.
     */
    public static int getControllerSwipeEvent(int touchPadX, int touchPadY, int controllerIndex) {


        int swipeEvent = 0;

        swipeHelpers[controllerIndex].touchPosition.x = touchPadX;
        swipeHelpers[controllerIndex].touchPosition.y = touchPadY;

        if (swipeHelpers[controllerIndex].touchPosition.isZeroValue()) {

            swipeHelpers[controllerIndex].endTime = System.currentTimeMillis();

            // A release counts only within 500 ms of first contact, and a first contact recorded
            // as the zero position never counts as a gesture.
            if ((swipeHelpers[controllerIndex].endTime - swipeHelpers[controllerIndex].startTime) <= 500
                    && !swipeHelpers[controllerIndex].touchDownPosition.isZeroValue()) {// more than 0.5s is not swipe.

                swipeEvent = swipeHelpers[controllerIndex].swipeDirectionState;
            }
            // Reset after every release, so the stored direction is returned at most once per
            // touch.
            swipeHelpers[controllerIndex].reset();

        } else {
            if (!swipeHelpers[controllerIndex].touchClock) {
                swipeHelpers[controllerIndex].startTime = System.currentTimeMillis();
                swipeHelpers[controllerIndex].touchDownPosition.x = touchPadX;
                swipeHelpers[controllerIndex].touchDownPosition.y = touchPadY;
                swipeHelpers[controllerIndex].touchClock = true;
            }

            swipeHelpers[controllerIndex].touchUpPosition.x = touchPadX;
            swipeHelpers[controllerIndex].touchUpPosition.y = touchPadY;

            // The bands are checked on the latest position. A touch that slides from the top band
            // to the left band ends with direction 2.
            if (swipeHelpers[controllerIndex].touchUpPosition.y >= 225) {
                swipeHelpers[controllerIndex].swipeDirectionState = 4;
                swipeHelpers[controllerIndex].rockerState = true;
            } else if (swipeHelpers[controllerIndex].touchUpPosition.y <= 30) {
                swipeHelpers[controllerIndex].swipeDirectionState = 3;
                swipeHelpers[controllerIndex].rockerState = true;
            } else if (swipeHelpers[controllerIndex].touchUpPosition.x >= 225) {
                swipeHelpers[controllerIndex].swipeDirectionState = 1;
                swipeHelpers[controllerIndex].rockerState = true;
            } else {
                if (swipeHelpers[controllerIndex].touchUpPosition.x <= 30) {
                    swipeHelpers[controllerIndex].swipeDirectionState = 2;
                    swipeHelpers[controllerIndex].rockerState = true;
                } else if (!swipeHelpers[controllerIndex].rockerState) {
                    swipeHelpers[controllerIndex].swipeDirectionState = 0;

                }
            }
            // repeat the held direction while the rocker stays at the edge
            swipeHelpers[controllerIndex].rtime -= 0.015f;

            // Starting from 0.5 and losing 0.015 per call, rtime reaches zero after 34 calls (0.5
            // / 0.015 ≈ 33.3). A held edge therefore fires a repeat event about every 34 calls.
            // The repeat uses the current position, not swipeDirectionState.
            if (swipeHelpers[controllerIndex].rtime <= 0) {
                swipeHelpers[controllerIndex].rtime = 0.5f;
                if (swipeHelpers[controllerIndex].touchUpPosition.y >= 225) {
                    swipeEvent = 4;
                    return swipeEvent;
                } else if (swipeHelpers[controllerIndex].touchUpPosition.y <= 30) {
                    swipeEvent = 3;
                    return swipeEvent;

                } else if (swipeHelpers[controllerIndex].touchUpPosition.x >= 225) {
                    swipeEvent = 1;
                    return swipeEvent;
                } else if (swipeHelpers[controllerIndex].touchUpPosition.x <= 30) {
                    swipeEvent = 2;
                    return swipeEvent;
                }
            }
        }
        return swipeEvent;
    }

    public static void resetHeadSensorForController() {
        if (msCVService != null && msIsBinded) {
            try {
                msCVService.resetHeadSensorForController();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not resetHeadSensorForController cause CvService not binded.");
        }
    }

    /**
     * Returns -1 when unbound or on failure. Otherwise it returns the service's main-controller
     * number.
     */
    public static int getMainControllerIndex() {
        int index = -1;
        if (msCVService != null && msIsBinded) {
            try {
                index = msCVService.getMainControllerSerialNum();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not getMainControllerIndex cause CvService not binded.");
        }
        return index;
    }


    public static void setMainController(int index) {
        if (msCVService != null && msIsBinded) {
            try {
                msCVService.setMainControllerSerialNum(index);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not setMainController cause CvService not binded.");
        }
    }

    /**
     * Returns -1 when unbound or on RemoteException. Otherwise it returns the service's result
     * code unchanged, and the same holds for the two channel methods below.
     */
    public static int setControllerChannel(int controllerId, int channel) {
        int result = -1;
        if (msCVService != null && msIsBinded) {
            try {
                result = msCVService.setControllerChannel(controllerId, channel);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public static int setAllControllerChannel(int startChannel, int categoryId) {
        int result = -1;
        if (msCVService != null && msIsBinded) {
            try {
                result = msCVService.setAllControllerChannel(startChannel, categoryId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public static int resetChannel() {
        int result = -1;
        if (msCVService != null && msIsBinded) {
            try {
                result = msCVService.resetChannel();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Logs every call, so polling it each frame fills the log. Returns false when unavailable.
     */
    public static boolean isChargeing(int controllerIndex) {
        boolean isChargeing = false;
        if (msCVService != null && msIsBinded) {
            try {
                Log.d(TAG, "call client isChargeing(" + controllerIndex + ")");
                isChargeing = msCVService.isChargeing(controllerIndex);

            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return isChargeing;
    }

    public static void vibrateControllerStrength(int strength, int type) {
        if (msCVService != null && msIsBinded) {
            try {
                msCVService.vibrateControllerStrength(strength, type);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not vibrateControllerStrength cause CvService not binded.");
        }
    }

    /**
     * Drops requests with frequency below 0.01 or amplitude of 0 or less before any binding check.
     * For example, (0.005, 100, 0) does nothing and logs nothing.
     */
    public static void vibrateCV2ControllerStrength(float frequency, int amplitude, int controllerIndex) {
        if (frequency < 0.01) {
            return;
        }
        if (amplitude <= 0) {
            return;
        }
        if (msCVService != null && msIsBinded) {
            try {
                msCVService.vibrateCV2ControllerStrength(frequency, amplitude, controllerIndex);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not vibrateCV2ControllerStrength cause CvService not binded.");
        }
    }


    /**
     * Single connection object shared by bind and unbind calls. The platform invokes its callbacks
     * on the main thread.
     */
    private static ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // asInterface wraps the raw binder in the AIDL proxy. msIsBinded is set even if the
            // proxy is null, while the rest of the setup runs only for a non-null proxy.
            msCVService = CVControllerAIDLService.Stub.asInterface(service);
            msIsBinded = true;

            if (msCVService != null) {
                Intent intent = new Intent();
                intent.setAction(ACION_CONTROLLER_SERVICE_BINDED);
                // mContext must already be set, which bindControllerService does before it binds.
                mContext.sendBroadcast(intent);

                try {
                    // Order matters here. sharmemEnabled is corrected to false when mapping fails,
                    // before the velocity and touch probes run, and those probes return false
                    // unless sharmemEnabled is true and the buffer exists.
                    sharmemEnabled = msCVService.supportSharmem();
                    if (sharmemEnabled) {
                        sharmemBuffer = mapSharmemFile();
                        sharmemEnabled = (sharmemBuffer != null);
                        velSharmemEnabled = isVelSharmemSupported();
                        touchSharmemEnabled = isTouchSharmemSupported();
                        Log.d(TAG, "sharMemEnabled=" + sharmemEnabled);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

                // Runs after the shared-memory flags are settled, so a listener can query them.
                if (bindCallback != null) {
                    bindCallback.onServiceBinded();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Leaves sharmemBuffer and the feature flags as they were. A later connection
            // recomputes sharmemEnabled from the service's answer.
            msCVService = null;
            msIsBinded = false;
            Intent intent = new Intent();
            intent.setAction(ACION_CONTROLLER_SERVICE_UNBINDED);
            mContext.sendBroadcast(intent);
            if (bindCallback != null) {
                bindCallback.onServiceUnbinded();
            }
        }
    };

    /**
     * Starts the home activity through mContext, which must be non-null. FLAG_ACTIVITY_NEW_TASK is
     * required when an activity is started from a non-activity context. The copied intent carries
     * EXTRA_FROM_HOME_KEY set to true.
     */
    public static void startLauncher() {
        Log.d(TAG, ">>>>>>>>>>>>>>>>>>>>>Launcher will be launched.");

        //Open home launcher
        Intent homeIntent = new Intent(Intent.ACTION_MAIN, null);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        Intent homeIntent2 = new Intent(homeIntent);
        homeIntent2.putExtra(EXTRA_FROM_HOME_KEY, true);
        mContext.startActivity(homeIntent2);

    }

    /**
     * Caches the AudioManager from the first context passed in. Later calls reuse it even when
     * given a different context. Each call lowers the music stream one step and plays the feedback
     * sound.
     */
    public static void turnDownVolume(Context context) {
        if (audioManager == null) {
            Log.d(TAG, " AudioManager is null and init it");
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
        if (audioManager != null) {
            Log.d(TAG, " Volume Down ");
            audioManager.adjustStreamVolume(
                    AudioManager.STREAM_MUSIC,
                    AudioManager.ADJUST_LOWER,
                    AudioManager.FLAG_PLAY_SOUND);
        } else {
            Log.d(TAG, "  AudioManager is NULL.");
        }
    }

    /**
     * Mirror of turnDownVolume, raising the music stream one step and sharing the same cached
     * AudioManager.
     */
    public static void turnUpVolume(Context context) {
        if (audioManager == null) {
            Log.d(TAG, " AudioManager is null and init it");
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }

        if (audioManager != null) {
            Log.d(TAG, " Volume Up ");
            audioManager.adjustStreamVolume(
                    AudioManager.STREAM_MUSIC,
                    AudioManager.ADJUST_RAISE,
                    AudioManager.FLAG_PLAY_SOUND);
        } else {
            Log.d(TAG, "  AudioManager is NULL.");
        }
    }

    /**
     * Returns -1 when unbound or on failure. Otherwise it returns the service's binding state
     * directly.
     */
    public static int getControllerBindingState(int controllerIndex) {
        if (msCVService != null && msIsBinded) {
            try {
                return msCVService.getControllerBindingState(controllerIndex);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not get ControllerBindingState cause CvService not binded.");
        }
        return -1;
    }

    public static void setControllerShutdown(int controllerIndex) {
        if (msCVService != null && msIsBinded) {
            try {
                Log.d(TAG, "call client setControllerShutdown(" + controllerIndex + ")");
                msCVService.setControllerShutdown(controllerIndex);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not setControllerShutdown cause CvService not binded.");
        }
    }

    public static int getStationPairState() {
        int pairState = -1;
        if (msCVService != null && msIsBinded) {
            try {
                Log.d(TAG, "call client getStationPairState");
                pairState = msCVService.getStationPairState();

            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not getStationPairState cause CvService not binded.");
        }
        return pairState;
    }

    /**
     * Only sends the query. Nothing is returned to the caller.
     */
    public static void getStationWhiteListNumber() {
        if (msCVService != null && msIsBinded) {
            try {
                Log.d(TAG, "call client getStationWhiteListNumber");
                msCVService.getStationWhiteListNumber();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not getStationWhiteListNumber cause CvService not binded.");
        }
    }

    public static void setControllerUnbind(int controllerIndex) {
        if (msCVService != null && msIsBinded) {
            try {
                Log.d(TAG, "call client setControllerUnbind(" + controllerIndex + ")");
                msCVService.setControllerUnbind(controllerIndex);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not setControllerUnbind cause CvService not binded.");
        }
    }

    public static void interruptStationPairMode() {
        if (msCVService != null && msIsBinded) {
            try {
                Log.d(TAG, "call client interruptStationPairMode");
                msCVService.interruptPairMode();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not interruptStationPairMode cause CvService not binded.");
        }
    }

    public static void registerBindCallback(BindControllerCallback callback) {
        bindCallback = callback;
        Log.i(TAG, "register bind callback");
    }

    public static void enterPairMode(int type) {
        if (msCVService != null && msIsBinded) {
            try {
                Log.d(TAG, "call client enterPairMode(" + type + ")");
                msCVService.enterPairMode(type);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not enterPairMode cause CvService not binded.");
        }
    }

    public static void enterUSBPairMode(String mac1, String mac2) {
        if (msCVService != null && msIsBinded) {
            try {
                Log.d(TAG, "call client enterUSBPairMode( bleMac1 " + mac1 + " bleMac2 " + mac2 + ")");
                msCVService.enterUSBPairMode(mac1, mac2);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not enterUSBPairMode cause CvService not binded.");
        }
    }

    /**
     * Only asks the service to query version and serial number. Nothing is returned here.
     */
    public static void getControllerVersionAndSN(int controllerIndex) {
        if (msCVService != null && msIsBinded) {
            try {
                Log.d(TAG, "call client getControllerVersionAndSN");
                msCVService.queryControllerVersionSN(controllerIndex);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not getControllerVersionAndSN cause CvService not binded.");
        }
    }

    /**
     * Only triggers the identifier query on the service side. The method returns nothing.
     */
    public static void getControllerUniqueID() {
        if (msCVService != null && msIsBinded) {
            try {
                Log.d(TAG, "call client getControllerUniqueID");
                msCVService.queryUniqueIdentifier();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not getControllerUniqueID cause CvService not binded.");
        }
    }

    public static void getControllerSnCode(int type) {
        if (msCVService != null && msIsBinded) {
            try {
                Log.d(TAG, "call client getControllerSnCode(" + type + ")");
                msCVService.getControllerSn(type);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not resetHeadSensorForController cause CvService not binded.");
        }
    }

    public static void getDeviceBleMac(int controllerIndex) {
        if (msCVService != null && msIsBinded) {
            try {
                Log.d(TAG, "call client getDeviceBleMac(" + controllerIndex + ")");
                msCVService.getDeviceBleMac(controllerIndex);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not getDeviceBleMac cause CvService not binded.");
        }
    }

    public static void getNDIVersion(int controllerIndex) {
        if (msCVService != null && msIsBinded) {
            try {
                Log.d(TAG, "call client getNDIVersion(" + controllerIndex + ")");
                msCVService.getNDIVersion(controllerIndex);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not getNDIVersion cause CvService not binded.");
        }
    }

    public static void getDeviceVersion(int controllerIndex) {
        if (msCVService != null && msIsBinded) {
            try {
                Log.d(TAG, "call client getDeviceVersion(" + controllerIndex + ")");
                msCVService.getDeviceVersion(controllerIndex);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not getDeviceVersion cause CvService not binded.");
        }
    }


    /**
     * Returns 0 when unbound, -1 when the call throws, and the service's value otherwise. The
     * local variable shadows the static controllerType field, which stays unchanged.
     */
    public static int getControllerType() {
        int controllerType = 0;

        if (msCVService != null && msIsBinded) {

            try {

                controllerType = msCVService.getControllerType();

            } catch (RemoteException e) {
                e.printStackTrace();
                controllerType = -1;
            }
        }

        Log.d(TAG, "CVClient getControllerType:" + controllerType);

        return controllerType;
    }
}
