/*
 * Runs the portal flows through main: device authorisation, admin and user login and logout, and
 * the course list. Results are read from the states pushed to Unity, where Program.state returns
 * the actionString of the first "unity: " line holding the given text. Program.fresh comes before
 * each action so that a state printed earlier cannot satisfy the wait. The tests share one program
 * in name order, and Program.authorise returns the code cached by the first test.
 */
package com.garsano.linksevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Messenger;

import java.io.File;

import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

/** The program starts once per JVM, in the first test (by name), against the portal stand-in. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PortalTest {

    @Test
    public void a_devcodeAuthorisesTheDevice() throws Exception {
        Program.start();
        // Clears earlier lines so that the authorisation line awaited is a new one.
        Program.fresh();
        String code = Program.authorise();
        assertEquals(code, main.context.getSharedPreferences("data", 0).getString("devAuthCode", ""));
    }

    @Test
    public void b_adminLoginBringsCompanyServerLogoAndPid() throws Exception {
        Program.start();
        File logo = new File("/storage/emulated/0/usControl/pic/logo-RMS-01.png");
        // Deleted first so that the wait below proves the logo was fetched again.
        logo.delete();
        Program.fresh();
        Program.adminLogin();
        JSONObject company = Program.state("Riverside").getJSONObject("companyinfo");
        assertEquals("true", company.getString("message"));
        assertEquals("http://127.0.0.1:8080", company.getString("serveraddress"));
        Host.waitFor("the logo picture", 10000, logo::isFile);
        Program.fresh();
        main.get().AdminLoginOut();
        // After logout, any Unity state without companyinfo satisfies the wait.
        Host.await("a state without the company", line -> line.startsWith("unity: ") && !line.contains("companyinfo"), 10000);
    }

    @Test
    public void c_userLoginAndLogout() throws Exception {
        Program.start();
        Program.authorise();
        Program.fresh();
        main.get().UserLogin("alice", "secret");
        JSONObject user = Program.state("logined").getJSONObject("normaluser");
        assertEquals("U200", user.getString("pid"));
        assertEquals("Alice Zhang", user.getString("name"));
        assertEquals("Class 3 wx-u200", user.getString("part"));
        Program.fresh();
        main.get().UserLogOut();
        assertEquals("OFF", Program.state("loginout").getJSONObject("normaluser").getString("pid"));
    }

    @Test
    public void d_userLoginIgnoresAnEmptyFieldAndReportsAWrongPassword() throws Exception {
        Program.start();
        Program.authorise();
        Program.fresh();
        main.get().UserLogin("alice", "secret");
        Program.state("logined");
        // An empty password is ignored: the later state with actionId 1000 still carries pid U200.
        main.get().UserLogin("alice", "");
        Program.fresh();
        assertEquals("U200", Program.state("\"actionId\":1000").getJSONObject("normaluser").getString("pid"));
        Program.fresh();
        main.get().UserLogin("alice", "wrong");
        // A wrong password yields loginerror and resets pid to OFF.
        assertEquals("OFF", Program.state("loginerror").getJSONObject("normaluser").getString("pid"));
    }

    @Test
    public void e_courseListIsKeptByBothSidesWithItsPictures() throws Exception {
        Program.start();
        File picture = new File("/storage/emulated/0/usControl/pic/geography.png");
        picture.delete();
        Program.courseList();
        String list = main.get().getSubjectlist();
        assertTrue(list.contains("com.school.physicslab"));
        // The list that main returns is the same text saved under subjectlist.
        assertEquals(list, main.pref.getString("subjectlist", ""));
        Host.waitFor("the course pictures", 10000, picture::isFile);
        Program.fresh();
        Program.state("\"loading\":\"0\"");
    }

    @Test
    public void f_anotherAppLearnsWhetherItsCourseIsValidOrExpired() throws Exception {
        Program.start();
        Program.courseList();
        Host.handle("app com.school.physicslab");
        // A listed course answers with code 1, and the expired one with code 3.
        assertTrue(Host.await("app: 350 ", "com.school.physicslab", 10000).contains("\"code\":1"));
        Host.handle("app com.school.oldchem");
        assertTrue(Host.await("app: 350 ", "com.school.oldchem", 10000).contains("\"code\":3"));
        // an app that asks before main has bound still gets its answer
        Messenger bound = usControl.get().main;
        // Clearing the bound messenger makes the request arrive as if main had not bound yet;
        // finally puts it back for the rest of the run.
        usControl.get().main = null;
        try {
            Program.fresh();
            Host.handle("app com.school.physicslab");
            assertTrue(Host.await("app: 350 ", "com.school.physicslab", 10000).contains("\"code\":1"));
        } finally {
            usControl.get().main = bound;
        }
    }
}
