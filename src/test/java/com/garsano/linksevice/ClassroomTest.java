/*
 * Exercises the program's numbered classroom commands, their MQTT forms and controlled mode
 * through the Program helpers, reading results from the state lines the program prints. Tests run
 * in name order: the first loads the course list, and later ones share the same program, main
 * looper clock and MQTT broker. Each command is preceded by Program.fresh so the following wait
 * matches a line produced by that command.
 */
package com.garsano.linksevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

/** The program starts once per JVM, in the first test (by name), with the course list loaded. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ClassroomTest {

    /**
     * Sends the command, waits for a state line with this actionId and returns its pkg; the
     * trailing comma stops code 1 matching a line with actionId 11 or 100.
     */
    private static String pkgAfter(int actionId, int actionParam, String json) throws Exception {
        Program.fresh();
        Program.command(actionId, actionParam, json);
        return Program.state("\"actionId\":" + actionId + ",").getString("pkg");
    }

    @Test
    public void a_classroomCommandsChangeTheStateOrReachUnity() throws Exception {
        Program.start();
        Program.courseList();
        // Code 222 with controlPkg makes that package current.
        assertEquals("com.school.biology", pkgAfter(222, 0, "{\"controlPkg\":\"com.school.biology\"}"));
        // Param 40 of code 303 is expected to leave the music stream at 6.
        pkgAfter(303, 40, "{}");
        AudioManager audio = (AudioManager) MyService.context.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // A user token from the portal; code 220 with it logs in as U200, and code 306 then logs
        // out, leaving pid OFF.
        String token = Program.userToken(Program.authorise());
        Program.fresh();
        Program.command(220, 0, "{\"token\":\"" + token + "\"}");
        assertEquals("U200", Program.state("logined").getJSONObject("normaluser").getString("pid"));
        Program.fresh();
        Program.command(306, 1, "{}");
        assertEquals("OFF", Program.state("loginout").getJSONObject("normaluser").getString("pid"));
        // Code 302 only has to produce a state line.
        pkgAfter(302, 0, "{}");
    }

    @Test
    public void b_controlledModeTakesTheKeysUntilTenSecondsWithoutIt() throws Exception {
        Program.start();
        // Controlled mode must disable the back and power keys through ToBService and put the
        // controlled-mode label into the MQTT status.
        pkgAfter(1, 0, "{\"isControl\":true}");
        assertTrue(Program.logged("ToBService", "pbsDisableBackKey"));
        assertTrue(Program.logged("ToBService", "pbsPropertyDisablePowerKey true false"));
        assertTrue(usMqttClient.statusMessage.contains("受控模式"));
        // Worked timing: 6 s pass, control is renewed, 6 s more keep it controlled, and 5 s after
        // that make 11 s since the renewal, past ten, so the status shows free mode.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        pkgAfter(1, 0, "{\"isControl\":true}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(usMqttClient.statusMessage.contains("受控模式"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(usMqttClient.statusMessage.contains("自由模式"));
    }

    @Test
    public void c_aCourseIsSwitchedToOnlyInControlWhenNormalAndNotExpired() throws Exception {
        Program.start();
        Program.courseList();
        // Outside controlled mode, asking for C1 leaves the package unchanged.
        String before = pkgAfter(1, 0, "{\"controlPkg\":\"C1\"}");
        assertFalse(before.equals("com.school.physicslab"));
        pkgAfter(1, 0, "{\"isControl\":true}");
        // In controlled mode C3 and C2 still leave it unchanged, and only C1 switches to
        // com.school.physicslab.
        assertEquals(before, pkgAfter(1, 0, "{\"controlPkg\":\"C3\"}"));
        assertEquals(before, pkgAfter(1, 0, "{\"controlPkg\":\"C2\"}"));
        assertEquals("com.school.physicslab", pkgAfter(1, 0, "{\"controlPkg\":\"C1\"}"));
    }

    @Test
    public void d_mainRunsPowerScreenAndUpdateCodes() throws Exception {
        Program.start();
        Program.courseList();
        Program.fresh();
        // Param 0 of code 300 must reach ToBService as a reboot and param 1 as a shutdown.
        Program.command(300, 0, "{}");
        Program.log("ToBService", "pbsControlSetDeviceAction DEVICE_CONTROL_REBOOT", 10000);
        Program.command(300, 1, "{}");
        Program.log("ToBService", "pbsControlSetDeviceAction DEVICE_CONTROL_SHUTDOWN", 10000);
        pkgAfter(353, 0, "{}");
        // Code 353 must turn the screen on through ToBService.
        assertTrue(Program.logged("ToBService", "pbsScreenOn"));
        // Streaming a synchronizedList needs its lock held, since the program's threads keep
        // adding lines.
        synchronized (Host.printed) {
            assertTrue(Host.printed.stream().noneMatch(line -> line.contains("\"actionId\":300")));
        }
        pkgAfter(301, 0, "{}");
        pkgAfter(301, 3, "{}");
        // After the two code 301 commands, the callback must get a line with actionId 11.
        Program.unity("\"actionId\":11,", 20000);
    }

    @Test
    public void e_mqttCommandsReachTheProgramAndTheStatusIsPublished() throws Exception {
        Program.start();
        List<String> status = new ArrayList<>();
        // A second MQTT client acts as the console: it listens on mentOnlie for status and
        // publishes commands to the topic named by the device SN.
        MqttClient console = Program.mqtt();
        console.subscribe("mentOnlie", (topic, message) -> {
            // The MQTT client delivers on its own thread while waitFor reads the list, hence the
            // lock.
            synchronized (status) {
                status.add(new String(message.getPayload(), "UTF-8"));
            }
        });
        // A Restart sign over MQTT must end in a reboot logged by ToBService.
        console.publish(Program.SN, "{\"sign\":\"Restart\"}".getBytes(), 0, false);
        Program.log("ToBService", "DEVICE_CONTROL_REBOOT", 10000);
        String token = Program.userToken(Program.authorise());
        Program.fresh();
        console.publish(Program.SN, ("{\"sign\":\"Ordinarylogin\",\"data\":{\"token\":\"" + token + "\"}}").getBytes(), 0, false);
        assertEquals("U200", Program.state("logined").getJSONObject("normaluser").getString("pid"));
        // The status must name both the logged-in user and this device within 12 s.
        Host.waitFor("the status with the user", 12000, () -> {
            synchronized (status) {
                return status.stream().anyMatch(s -> s.contains("\"userPid\":\"U200\"") && s.contains("\"mentmid\":\"" + Program.SN + "\""));
            }
        });
    }

    @Test
    public void f_mqttSignsBecomeCodes() throws Exception {
        Program.start();
        List<String> codes = new ArrayList<>();
        // parse is called directly, and the listener records each code as code/param data.
        usMqttClient.get().setReceiveListener((code, param, data) -> codes.add(code + "/" + param + " " + data));
        usMqttClient.get().parse("{\"sign\":\"Restart\"}");
        usMqttClient.get().parse("{\"sign\":\"Shutdown\"}");
        usMqttClient.get().parse("{\"sign\":\"Token failure\"}");
        usMqttClient.get().parse("{\"sign\":\"Ordinarylogin\",\"data\":{\"token\":\"t1\"}}");
        usMqttClient.get().parse("{\"sign\":\"reset\"}");
        usMqttClient.get().parse("{\"sign\":\"openClass\",\"data\":{\"msg\":\"com.school.x\"}}");
        usMqttClient.get().parse("{\"sign\":\"unknown\"}");
        // Restart and Shutdown become 300 with param 0 and 1, Token failure 221, Ordinarylogin 220
        // with its data, reset 302, openClass 222 with msg as controlPkg; the unknown sign adds
        // nothing, so seven signs give six codes.
        assertEquals(List.of("300/0 {}", "300/1 {}", "221/0 {}", "220/0 {\"token\":\"t1\"}", "302/0 {}",
                "222/0 {\"controlPkg\":\"com.school.x\"}"), codes);
    }
}
