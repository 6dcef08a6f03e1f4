/*
 * Stores in the "data" preferences a device code and a user token taken from the portal, as an
 * earlier session would have left them, and then starts the program. The test passes once the
 * program pushes a logined state with the user's pid without any login call.
 */
package com.garsano.linksevice;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SavedLoginTest {

    @Test
    public void theSavedTokenLogsInAgainWhenMqttConnects() throws Exception {
        // what an earlier session saved: the device's code and a user's token
        String code = Program.portal("vrin/VRdoFristLoginFuntion", "code", Program.SN, "{\"codeName\":\"Neo3 Pro\"}")
                .getString("authentication");
        String token = Program.userToken(code);
        // commit writes synchronously, so both values are in place before the program starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("data", Context.MODE_PRIVATE).edit()
                .putString("devAuthCode", code).putString("usertoken", token).commit();
        Program.start();
        assertEquals("U200", Program.state("logined").getJSONObject("normaluser").getString("pid"));
    }
}
