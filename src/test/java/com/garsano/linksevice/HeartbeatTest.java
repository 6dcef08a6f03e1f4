/*
 * Checks the heartbeat datagrams that the program sends on port 11000 once pointAtConsole has
 * given it the console address. It also checks the id and message stored through main.
 * Program.console reads the beats from the console log, so each assertion waits for the first beat
 * whose key already carries the new value.
 */
package com.garsano.linksevice;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

/** The program starts once per JVM, in the first test (by name), which alone gets broadcasts. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HeartbeatTest {

    @Test
    public void a_heartbeatReachesTheConsoleWithPowerAndWear() throws Exception {
        Program.start();
        Program.pointAtConsole();
        JSONObject beat = Program.console(11000, "sn", Program.SN, 10000);
        assertEquals("10.11.0.1", beat.getString("ip"));
        assertEquals("Neo3 Pro", beat.getString("model"));
        assertEquals("1.0.0", beat.getString("ver"));
        assertEquals("OFF", beat.getString("id"));
        // Battery 64 with proximity 0 must show up as power "64" with wear "0"; proximity 5 then
        // turns wear to "1".
        Host.handle("battery 64");
        Host.handle("proximity 0");
        assertEquals("0", Program.console(11000, "power", "64", 10000).optString("wear"));
        Host.handle("proximity 5");
        Program.console(11000, "wear", "1", 10000);
    }

    @Test
    public void b_idAndMessageAreStoredAndMergedIntoHeartbeatAndStatus() throws Exception {
        Program.start();
        Program.pointAtConsole();
        // Copy-on-write because the MQTT callback thread adds to the list while waitFor reads it.
        List<String> status = new CopyOnWriteArrayList<>();
        Program.mqtt().subscribe("mentOnlie", (topic, message) -> status.add(new String(message.getPayload())));
        main.get().setID("17");
        main.get().setMessage("{\"seat\":\"A3\"}");
        assertEquals("A3", Program.console(11000, "id", "17", 10000).getString("seat"));
        // The id is kept under "id" in the "data" preferences as well as sent.
        assertEquals("17", main.context.getSharedPreferences("data", 0).getString("id", ""));
        Host.waitFor("the MQTT status", 12000, () -> status.stream().anyMatch(s -> s.contains("\"CentralNo\":\"17\"")));
    }
}
