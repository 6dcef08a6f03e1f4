package com.garsano.linksevice;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class AdminLoginErrorsTest {

    @Test
    public void unauthorisedRefusedAndUnreachableAnswers() throws Exception {
        MockWebServer portal = new MockWebServer();
        portal.start();
        System.setProperty("portal.url", "http://127.0.0.1:" + portal.getPort());
        main running = Program.start();
        running.AdminLogin("teacher", "teach123");
        assertEquals("8000", Program.state("companyinfo").getJSONObject("companyinfo").getString("data"));

        portal.enqueue(new MockResponse().setHeader("Content-Type", "application/json")
                .setBody("{\"message\":\"true\",\"authentication\":\"c0de\"}"));
        running.getDevcode();
        Program.state("c0de");
        portal.enqueue(new MockResponse().setHeader("Content-Type", "application/json")
                .setBody("{\"message\":\"false\",\"data\":\"wrong username or password\"}"));
        Program.fresh();
        running.AdminLogin("teacher", "wrong");
        JSONObject refused = Program.state("wrong username or password");
        assertEquals("false", refused.getJSONObject("companyinfo").getString("message"));
        assertEquals("0", refused.getString("loading"));

        portal.shutdown();
        Program.fresh();
        running.AdminLogin("teacher", "teach123");
        assertEquals("9000", Program.state("9000").getJSONObject("companyinfo").getString("data"));
    }
}
