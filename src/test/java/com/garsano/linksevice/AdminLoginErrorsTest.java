/*
 * Drives the program's admin login, logo download and self-update against a MockWebServer that
 * serves the portal. Tests run in name order because only the first starts the server and sets
 * portal.url; later tests reuse the same program and server, and the last shuts the server down.
 * The server answers requests in queue order, so each test enqueues exactly the responses its
 * calls will ask for.
 */
package com.garsano.linksevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ejlchina.okhttps.HTTP;

import java.io.File;

import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;

/** The portal is a MockWebServer here; the program starts once per JVM, in the first test (by name). */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AdminLoginErrorsTest {

    /**
     * The JSON content type lets the client parse the body as JSON.
     */
    private static MockResponse json(String body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body);
    }

    /**
     * Static, so every test reaches the same server on the same port.
     */
    private static final MockWebServer portal = new MockWebServer();

    @Test
    public void a_unauthorisedAndRefusedAnswers() throws Exception {
        // The port exists only once the server starts, and the property is set before
        // Program.start so the program is pointed at this server.
        portal.start();
        System.setProperty("portal.url", "http://127.0.0.1:" + portal.getPort());
        main running = Program.start();
        running.AdminLogin("teacher", "teach123");
        // The first login, made before anything is queued, is expected to report 8000 in
        // companyinfo.data.
        assertEquals("8000", Program.state("companyinfo").getJSONObject("companyinfo").getString("data"));

        portal.enqueue(json("{\"message\":\"true\",\"authentication\":\"c0de\"}"));
        // getDevcode takes the queued authentication answer, and the state must then show c0de.
        running.getDevcode();
        Program.state("c0de");
        portal.enqueue(json("{\"message\":\"false\",\"data\":\"wrong username or password\"}"));
        Program.fresh();
        running.AdminLogin("teacher", "wrong");
        JSONObject refused = Program.state("wrong username or password");
        assertEquals("false", refused.getJSONObject("companyinfo").getString("message"));
        // A refused login reports message false and loading 0.
        assertEquals("0", refused.getString("loading"));
    }

    @Test
    public void b_aLogoCutShortIsNotKept() throws Exception {
        Program.start();
        String portalUrl = System.getProperty("portal.url");
        // The path matches the srcASimg URL's /pic/cut.png under usControl in the shared storage;
        // deleted first so the final check sees only this test's outcome.
        File logo = new File("/storage/emulated/0/usControl/pic/cut.png");
        logo.delete();
        portal.enqueue(json("{\"message\":\"true\",\"serveraddress\":\"" + portalUrl + "\",\"token\":\"t1\","
                + "\"srcas\":{\"srcASimg\":\"" + portalUrl + "/pic/cut.png\"}}"));
        // 20000 characters sent in 1024-character chunks, with the connection dropped mid-body, so
        // the logo arrives cut short.
        portal.enqueue(new MockResponse().setChunkedBody(new String(new char[20000]).replace('\0', 'x'), 1024)
                .setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
        // The third answer carries pid A7; seeing A7 in the MQTT status shows the login went on
        // past the failed logo.
        portal.enqueue(json("{\"message\":\"true\",\"data\":{\"pid\":\"A7\"}}"));
        int requests = portal.getRequestCount();
        main.get().AdminLogin("teacher", "teach123");
        Host.waitFor("the admin's pid", 20000, () -> usMqttClient.statusMessage.contains("\"adminUser\":\"A7\""));
        assertEquals(requests + 3, portal.getRequestCount()); // the login, the logo, the admin's details
        assertFalse(logo.exists());
    }

    @Test
    public void c_requestsBeforeThePortalClientIsBuiltAreDropped() throws Exception {
        Program.start();
        HTTP http = usControl.get().http;
        // With no portal client, the three calls must return without throwing; finally puts the
        // client back for later tests.
        usControl.get().http = null;
        try {
            main.get().AdminLogin("teacher", "teach123");
            main.get().UserLogin("alice", "secret");
            main.get().updateSubjectlist();
            Thread.sleep(500);
            Host.step();
        } finally {
            usControl.get().http = http;
        }
    }

    @Test
    public void d_aCourseListWithoutCoursesStopsTheSelfUpdateQuietly() throws Exception {
        Program.start();
        // A course list answer with message true and no courses.
        portal.enqueue(json("{\"message\":\"true\"}"));
        Program.fresh();
        main.get().installself();
        Program.unity("\"actionId\":11,", 20000);
        long settled = System.currentTimeMillis() + 2000;
        // Used as a stepped pause: the condition turns true only 2000 ms after the callback line,
        // well inside the 5000 ms timeout.
        Host.waitFor("the self-update to read the list", 5000, () -> System.currentTimeMillis() > settled);
        Program.noCrash();
    }

    @Test
    public void e_anUnreachablePortalAnswers9000() throws Exception {
        Program.start();
        // Closing the server makes the portal unreachable, reported as 9000; this runs last by
        // name so no later test needs it.
        portal.shutdown();
        Program.fresh();
        main.get().AdminLogin("teacher", "teach123");
        assertEquals("9000", Program.state("9000").getJSONObject("companyinfo").getString("data"));
    }
}
