package com.garsano.linksevice;

import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowLog;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Starts the program once per test JVM through the host, with this test device's settings, and
 * talks to it as the classroom does: UDP commands, screen-cast datagrams, MQTT messages, and the
 * console stand-in's lines (stubs/netns).
 */
final class Program {
    static final String SN = "PA7L-TEST-01";
    static final String CONSOLE_IP = "10.11.0.2";
    static final String OSS_ROOT = "target/test-oss";
    static final String RES = "/storage/emulated/0/usControl/res/";

    static main start() throws InterruptedException {
        if (MyService.context == null) {
            System.setProperty("tob.sn", SN);
            System.setProperty("tob.model", "Neo3 Pro");
            System.setProperty("tob.wifi", "\"classroom\"");
            System.setProperty("tob.ip", "10.11.0.1");
            System.setProperty("oss.root", OSS_ROOT);
            Host.start();
            unity("wifiname", 30000);
        }
        Host.waitFor("the MQTT connection", 30000, () -> usControl.get().http != null);
        return main.get();
    }

    /** The first state pushed to Unity after this call that holds the text. */
    static JSONObject unity(String text, long timeoutMillis) throws InterruptedException {
        try {
            return new JSONObject(Host.await("unity: ", text, timeoutMillis).substring("unity: ".length()));
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    static JSONObject state(String text) throws Exception {
        return unity(text, 20000).getJSONObject("actionString");
    }

    /** Forgets what was printed so far, so that the next wait sees only what comes after. */
    static void fresh() {
        Host.printed.clear();
    }

    private static String code;

    /** Authorises the device at the portal, once per JVM, and returns its code. */
    static String authorise() throws Exception {
        if (code != null) {
            return code;
        }
        main.get().getDevcode();
        Pattern authorised = Pattern.compile("unity: .*\"authentication\":\"([0-9a-f]+)\".*");
        Matcher line = authorised.matcher(Host.await("the device authorisation", text -> authorised.matcher(text).matches(), 20000));
        line.matches();
        code = line.group(1);
        return code;
    }

    /** Calls the portal stand-in as a console or an earlier session would. */
    static JSONObject portal(String path, String header, String value, String body) throws Exception {
        Request request = new Request.Builder().url("http://127.0.0.1:8080/VrServer/" + path).header(header, value)
                .post(RequestBody.create(MediaType.get("application/json"), body)).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return new JSONObject(response.body().string());
        }
    }

    /** A token of the user alice, from the portal, for the device with this code. */
    static String userToken(String code) throws Exception {
        return portal("vrController.init/VrOrdinaryUserLogin.VRserver", "authentication", code,
                "{\"username\":\"alice\",\"password\":\"secret\"}").getString("token");
    }

    static void adminLogin() throws Exception {
        authorise();
        main.get().AdminLogin("teacher", "teach123");
        Host.waitFor("the admin's pid in the status", 20000, () -> usMqttClient.statusMessage.contains("\"adminUser\":\"A100\""));
    }

    static void courseList() throws Exception {
        adminLogin();
        fresh();
        main.get().updateSubjectlist();
        unity("\"actionId\":11", 20000);
    }

    /** A classroom command as the console multicasts it, with TTL 0. */
    static void command(int actionId, int actionParam, String json) throws IOException {
        byte[] text = json.getBytes(StandardCharsets.UTF_8);
        ByteBuffer packet = ByteBuffer.allocate(13 + text.length).order(ByteOrder.LITTLE_ENDIAN);
        packet.putShort((short) packet.capacity()).putShort((short) 0).putInt(actionId).putInt(actionParam).put(text).put((byte) 0);
        try (MulticastSocket socket = new MulticastSocket()) {
            socket.setTimeToLive(0);
            socket.send(new DatagramPacket(packet.array(), packet.capacity(), InetAddress.getByName("238.168.100.2"), 11001));
        }
    }

    /** Command 0: the console's address, for the heartbeat and the screen cast. */
    static void pointAtConsole() throws Exception {
        command(0, 0, "{\"ip\":\"" + CONSOLE_IP + "\"}");
        Host.waitFor("the console's address", 10000, () -> CONSOLE_IP.equals(peerHelper.ServerIP));
    }

    /** A screen-cast signalling datagram from the console. */
    static void cast(String json) throws IOException {
        byte[] text = json.getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(text, text.length, InetAddress.getLoopbackAddress(), 11034));
        }
    }

    /** Waits for a datagram that reached the console stand-in on the port with key = value. */
    static JSONObject console(int port, String key, String value, long timeoutMillis) throws InterruptedException {
        JSONObject[] found = new JSONObject[1];
        Host.waitFor("the console's " + key + " " + value, timeoutMillis, () -> {
            try {
                for (String line : Files.readAllLines(Paths.get(System.getenv("CONSOLE_LOG")))) {
                    String[] words = line.split(" ", 4);
                    if (words[1].equals(String.valueOf(port))) {
                        JSONObject json = new JSONObject(words[3]);
                        if (value.equals(json.optString(key, null))) {
                            found[0] = json;
                            return true;
                        }
                    }
                }
            } catch (IOException | JSONException e) {
                throw new AssertionError(e);
            }
            return false;
        });
        return found[0];
    }

    /** Fails if a thread ended with an exception that nothing caught (the host's "crash: " lines). */
    static void noCrash() {
        synchronized (Host.printed) {
            assertTrue(Host.printed.stream().noneMatch(line -> line.startsWith("crash: ")));
        }
    }

    static void log(String tag, String text, long timeoutMillis) throws InterruptedException {
        Host.waitFor(tag + ": " + text, timeoutMillis, () -> logged(tag, text));
    }

    static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(text));
    }

    static MqttClient mqtt() throws MqttException {
        MqttClient client = new MqttClient(usMqttClient.HOST, MqttClient.generateClientId(), new MemoryPersistence());
        client.connect();
        return client;
    }
}
