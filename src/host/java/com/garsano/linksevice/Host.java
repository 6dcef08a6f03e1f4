package com.garsano.linksevice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowSensor;

/**
 * The program's host under Robolectric (README.md): it does Android's and Unity's part and no
 * more. Android's part: zhongzhuan's screen-capture request is answered, main is started with the
 * result, bindService is served by the created MyService, the network is given when usControl asks
 * for it, Log output is printed, and so is an exception that no thread catches ("crash: ").
 * Unity's part: every string that main hands to its callbacks is printed. Lines of standard input
 * drive it until the input ends:
 * <pre>
 *   screen off | screen on        the screen broadcasts
 *   battery LEVEL                 a battery level broadcast
 *   proximity VALUE               a proximity sensor value (0: worn)
 *   network lost                  the network goes away
 *   app PACKAGE                   another app asks for its course (code 1) and prints the replies
 *   websocket URL                 Unity opens the screen-cast signalling WebSocket
 *   METHOD [ARGS...]              a public method of main, called on the main thread
 * </pre>
 * Settings (system properties): portal.url (default http://127.0.0.1:8080), mqtt.host (default
 * tcp://127.0.0.1:1883); the ToB and OSS stand-ins read their own.
 */
@RunWith(RobolectricTestRunner.class)
public class Host {
    /** Every line that the host printed, for tests to read. */
    public static final List<String> printed = Collections.synchronizedList(new ArrayList<>());
    private static final Set<ConnectivityManager.NetworkCallback> served = new HashSet<>();
    private static long stepped;
    private static Messenger appMessenger;

    public static void print(String line) {
        printed.add(line);
        System.out.println(line);
    }

    /** Starts the program as the headset does and returns the running main. */
    public static main start() {
        ShadowLog.stream = System.out;
        // On the headset an exception that no code catches ends the program.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> print("crash: " + thread.getName() + ": " + e));
        System.setProperty("robolectric.bindRealServices", "true");
        Application app = RuntimeEnvironment.getApplication();
        String portal = System.getProperty("portal.url", "http://127.0.0.1:8080");
        app.getSharedPreferences("data", Context.MODE_PRIVATE).edit()
                .putString("mainaddress", portal).putString("serveraddress", portal).commit();
        usMqttClient.HOST = System.getProperty("mqtt.host", "tcp://127.0.0.1:1883");
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
        new File("/storage/emulated/0").mkdirs(); // the headset's shared storage
        stepped = System.currentTimeMillis();

        ShadowActivity capture = shadowOf(Robolectric.buildActivity(zhongzhuan.class).setup().get());
        capture.receiveResult(capture.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent("screen-capture-permission"));
        Intent started;
        do {
            started = shadowOf(app).getNextStartedActivity();
        } while (!started.getComponent().getClassName().equals(main.class.getName()));
        main running = Robolectric.buildActivity(main.class, started).setup().get();
        running.setCallBack(content -> print("unity: " + content));
        running.setdownloadCallBack(content -> print("download: " + content));
        return running;
    }

    /** Runs the main looper in step with real time and gives the network when it is asked for. */
    public static void step() {
        long now = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - stepped));
        stepped = now;
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity()).getNetworkCallbacks()) {
            if (served.add(callback)) {
                callback.onAvailable(ShadowNetwork.newInstance(1));
            }
        }
    }

    /** Steps until the condition holds; fails after the timeout. */
    public static void waitFor(String what, long timeoutMillis, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
            step();
        }
    }

    /** Waits for a printed line that starts with the prefix and contains the text; returns it. */
    public static String await(String prefix, String text, long timeoutMillis) throws InterruptedException {
        return await(prefix + "..." + text, line -> line.startsWith(prefix) && line.contains(text), timeoutMillis);
    }

    /** Waits for a printed line that matches; returns it. */
    public static String await(String what, Predicate<String> matches, long timeoutMillis) throws InterruptedException {
        String[] found = new String[1];
        waitFor(what, timeoutMillis, () -> {
            synchronized (printed) {
                found[0] = printed.stream().filter(matches).findFirst().orElse(null);
                return found[0] != null;
            }
        });
        return found[0];
    }

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) MyService.context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** Does what one line of input asks. */
    public static void handle(String line) throws Exception {
        String[] words = line.trim().split("\\s+");
        Context context = MyService.context;
        switch (line.trim()) {
            case "screen off":
                context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
                return;
            case "screen on":
                context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
                return;
            case "network lost":
                for (ConnectivityManager.NetworkCallback callback : served) {
                    callback.onLost(ShadowNetwork.newInstance(1));
                }
                return;
        }
        switch (words[0]) {
            case "":
                return;
            case "battery":
                context.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", Integer.parseInt(words[1])));
                return;
            case "proximity":
                SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
                shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
                        sensors.getDefaultSensor(Sensor.TYPE_PROXIMITY), new float[]{Float.parseFloat(words[1])})
                        .setTimestamp(System.nanoTime()).build());
                return;
            case "app":
                askAsApp(words[1]);
                return;
            case "websocket":
                WebSocketChannelClient.get().connect(words[1]);
                return;
        }
        for (Method method : main.class.getMethods()) {
            if (method.getName().equals(words[0]) && method.getParameterCount() == words.length - 1) {
                Object result = method.invoke(main.get(), (Object[]) java.util.Arrays.copyOfRange(words, 1, words.length));
                if (result != null) {
                    print("return: " + result);
                }
                return;
            }
        }
        print("host: no such input: " + line);
    }

    /** Another app binds MyService and sends code 1 with its package; replies are printed. */
    private static void askAsApp(String pkg) throws Exception {
        if (appMessenger == null) {
            MyService.context.bindService(new Intent(MyService.context, MyService.class), new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    appMessenger = new Messenger(binder);
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            }, Context.BIND_AUTO_CREATE);
            waitFor("the app's binding", 5000, () -> appMessenger != null);
        }
        Message msg = Message.obtain(null, 1);
        msg.getData().putString("pkg", pkg);
        msg.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message reply) {
                print("app: " + reply.what + " " + reply.getData().getString("actionString"));
            }
        });
        try {
            appMessenger.send(msg);
        } catch (RemoteException e) {
            print("app: " + e);
        }
    }

    @Test
    public void run() throws Exception {
        BlockingQueue<String> input = new LinkedBlockingQueue<>();
        String end = new String("end of input");
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) {
                    input.add(line);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            input.add(end);
        });
        reader.setDaemon(true);
        reader.start();
        start();
        while (true) {
            String line = input.poll(20, TimeUnit.MILLISECONDS);
            if (line == end) {
                return;
            }
            if (line != null) {
                try {
                    handle(line);
                } catch (Exception e) {
                    print("host: " + line + ": " + e);
                }
            }
            step();
        }
    }
}
