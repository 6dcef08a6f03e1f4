/*
 * Checks through Robolectric that starting the program drives the ToB service, takes serial, model
 * and Wi-Fi name from the device, binds two UDP ports, closes the first screen when screen capture
 * is declined, sends JSON pushes to Unity and saves serial and model.
 */
package com.garsano.linksevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import java.net.BindException;
import java.net.DatagramSocket;

import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The program starts once per JVM, in the first test (by name). */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    @Test
    public void a_startSetsUpTheDeviceBindsTheServiceAndReportsToUnity() throws Exception {
        Program.start();
        assertTrue(Program.logged("ToBService", "pbsAcquireWakeLock"));
        assertTrue(Program.logged("ToBService", "pbsPropertySetSleepDelay NEVER"));
        assertEquals(Program.SN, MyService.pn);
        assertEquals("Neo3 Pro", MyService.model);
        JSONObject state = Program.state("wifiname");
        assertEquals("classroom", state.getString("wifiname"));
        assertEquals("OFF", state.getJSONObject("normaluser").getString("pid"));
        // the command and screen-cast sockets are bound
        assertThrows(BindException.class, () -> new DatagramSocket(usSocket.SEND_HEARTBEAT_PORT));
        assertThrows(BindException.class, () -> new DatagramSocket(peerHelper.get().RECEIVE_MESSAGE_PORT));
    }

    @Test
    public void b_aDeclinedScreenCaptureClosesTheFirstScreen() {
        zhongzhuan first = Robolectric.buildActivity(zhongzhuan.class).setup().get();
        ShadowActivity capture = shadowOf(first);
        // The activity that was started for a result is answered with RESULT_CANCELED and no data,
        // which is how the user's refusal is played here.
        capture.receiveResult(capture.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(first.isFinishing());
    }

    @Test
    public void unityGetsEachReplyAsOneJsonAndThePeriodicPushes() throws Exception {
        main running = Program.start();
        Program.fresh();
        running.update();
        // Each printed line begins with "unity: ", so that prefix is cut off before the rest is
        // parsed as JSON.
        JSONObject pushed = new JSONObject(Host.printed.get(0).substring("unity: ".length()));
        assertEquals(1000, pushed.getInt("actionId"));
        assertEquals(0, pushed.getInt("actionParam"));
        assertEquals("com.picovrtob.vrlauncher", pushed.getJSONObject("actionString").getString("pkg"));
        Program.fresh();
        Host.waitFor("two periodic pushes", 10000, () -> Host.printed.size() >= 2);
    }

    @Test
    public void serialAndModelComeFromTheDeviceAndAreSaved() throws Exception {
        main running = Program.start();
        assertEquals(Program.SN, running.getSN());
        assertEquals("Neo3 Pro", running.getMode());
        // Serial and model are also stored under the keys sn and mode in main.pref; the empty
        // default makes a missing key fail the check.
        assertEquals(Program.SN, main.pref.getString("sn", ""));
        assertEquals("Neo3 Pro", main.pref.getString("mode", ""));
    }
}
