/*
 * Drives the course and launcher download path through main and judges it by the host's "download:
 * " lines, each a JSON object with an objectName and a progress value. Objects are written as
 * zero-filled files under the OSS root before a download asks for them. The versions file records
 * installed packages as "package,version" lines. The tests run in name order against one program
 * started by the first, so d_ needs the launcher object that e_ later deletes, and h_ and i_ share
 * the chemistry object.
 */
package com.garsano.linksevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

/** The program starts once per JVM, in the first test (by name), before any admin login. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DownloadTest {
    /**
     * Holds one "package,version" line per installed package; the first test seeds it before the
     * program starts, and the second checks that it kept that line and gained one more.
     */
    private static final File VERSIONS = new File("/storage/emulated/0/usControl/json1.json");
    /**
     * Launcher object at version 1.1.0, created in the first test and deleted in e_ so that the
     * same installself call then fails.
     */
    private static final File LAUNCHER = new File(Program.OSS_ROOT + "/example-class-bucket/launcher/vrlauncher-1.1.0.apk");

    /**
     * Writes size zero bytes, making parent directories first so that a bucket path not yet on
     * disk works.
     */
    private static void object(File file, int size) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[size]);
    }

    /**
     * Waits for a download line that holds objectName and progress together, in exactly this order
     * and spacing, so a progress value reported for another object does not match.
     */
    private static String progress(String objectName, String value, long timeoutMillis) throws Exception {
        return Host.await("download: ", "{\"objectName\":\"" + objectName + "\",\"progress\":\"" + value + "\"}", timeoutMillis);
    }

    @Test
    public void a_installselfWithoutACourseListAnswers4() throws Exception {
        object(new File(Program.OSS_ROOT + "/example-class-bucket/courses/physicslab.apk"), 10000);
        object(LAUNCHER, 5000);
        VERSIONS.getParentFile().mkdirs();
        // Program.start only starts the program while MyService.context is still null, so anything
        // it must find on startup has to exist before the start call below.
        Files.write(VERSIONS.toPath(), "com.school.biology,1.0.0\n".getBytes());
        Program.start();
        main.get().installself();
        progress("", "4.0", 70000);
    }

    @Test
    public void b_aCourseDownloadShowsProgressThenInstallsAndIsListed() throws Exception {
        Program.start();
        File apk = new File(Program.RES + "physicslab.apk");
        // Removes any earlier copy, and fresh clears the printed lines so that the parse below
        // sees only this download's progress.
        apk.delete();
        Program.fresh();
        main.get().addDownloadapk("courses/physicslab.apk", "com.school.physicslab", "1.2.0");
        progress("courses/physicslab.apk", "2.0", 20000);
        List<Float> steps = new ArrayList<>();
        // Collects every progress value printed since the fresh call, in order; printed lines
        // without a progress field do not match.
        Matcher value = Pattern.compile("\"progress\":\"([0-9.]+)\"").matcher(String.join("\n", Host.printed));
        while (value.find()) {
            steps.add(Float.parseFloat(value.group(1)));
        }
        // The run must end with 1.0 then 2.0 and rise strictly throughout, so 0.4, 1.0, 2.0 passes
        // while 1.0, 1.0, 2.0 fails on the repeat.
        assertEquals(Float.valueOf(2.0f), steps.get(steps.size() - 1));
        assertEquals(Float.valueOf(1.0f), steps.get(steps.size() - 2));
        for (int i = 1; i < steps.size(); i++) {
            assertTrue(steps.get(i) > steps.get(i - 1));
        }
        // The downloaded package file must be gone once it has been installed.
        Host.waitFor("the installed package to be removed", 5000, () -> !apk.exists());
        String versions = new String(Files.readAllBytes(VERSIONS.toPath()));
        assertTrue(versions.contains("com.school.biology,1.0.0\n"));
        assertTrue(versions.contains("com.school.physicslab,1.2.0\n"));
    }

    @Test
    public void c_aFailedInstallAnswers3() throws Exception {
        Program.start();
        File unreadable = new File(Program.RES + "broken.apk");
        // A directory at the target path makes writing the package fail; deleting it in finally
        // keeps it from disturbing later tests even when the wait times out.
        unreadable.mkdirs();
        try {
            main.get().addDownloadapk("courses/broken.apk", "com.school.broken", "1.0.0");
            progress("courses/broken.apk", "3.0", 20000);
        } finally {
            unreadable.delete();
        }
    }

    @Test
    public void f_closeDownloadapkRemovesThePackages() throws Exception {
        Program.start();
        File left = new File(Program.RES + "left.apk");
        Files.write(left.toPath(), new byte[10]);
        main.get().closeDownloadapk();
        assertFalse(left.exists());
    }

    @Test
    public void d_installselfInstallsANewerLauncher() throws Exception {
        Program.start();
        Program.adminLogin();
        main.get().installself();
        progress("launcher/vrlauncher-1.1.0.apk", "2.0", 30000);
    }

    @Test
    public void e_installselfAnswers5WhenTheDownloadFails() throws Exception {
        Program.start();
        Program.adminLogin();
        LAUNCHER.delete();
        main.get().installself();
        progress("", "5.0", 30000);
    }

    @Test
    public void g_versionsCompareByTheirParts() throws Exception {
        Program.start();
        // compareVersion is private, so it is reached by reflection; the cases show true when the
        // first version is newer and false when it is equal or older, with parts compared by
        // position, so "2" beats "1.0.0".
        Method newer = installapk.class.getDeclaredMethod("compareVersion", String.class, String.class);
        newer.setAccessible(true);
        assertEquals(true, newer.invoke(installapk.get(), "1.1.0", "1.0.0"));
        assertEquals(true, newer.invoke(installapk.get(), "1.0.1", "1.0.0"));
        assertEquals(true, newer.invoke(installapk.get(), "", "1.0.0"));
        assertEquals(true, newer.invoke(installapk.get(), "2", "1.0.0"));
        assertEquals(false, newer.invoke(installapk.get(), "1.0.0", "1.0.0"));
        assertEquals(false, newer.invoke(installapk.get(), "1.0.0", "1.0.1"));
    }

    @Test
    public void h_aDownloadCutShortLeavesNoFile() throws Exception {
        Program.start();
        File object = new File(Program.OSS_ROOT + "/example-class-bucket/courses/chemistry.apk");
        object(object, 10000);
        // The replaced callback still prints the usual line, and on each call it truncates the
        // bucket object to 2048 bytes, so the transfer gets fewer bytes than the 10000 it started
        // with.
        main.get().setdownloadCallBack(content -> {
            Host.print("download: " + content);
            try (RandomAccessFile cut = new RandomAccessFile(object, "rw")) {
                cut.setLength(2048); // the transfer ends early
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        try {
            main.get().addDownloadapk("courses/chemistry.apk", "com.school.chemistry", "1.0.0");
            // Progress 0.2048 is 2048 of the 10000 expected bytes, the point where the cut
            // transfer stops.
            progress("courses/chemistry.apk", "0.2048", 10000);
            Host.waitFor("the partial file to go", 5000, () -> !new File(Program.RES + "chemistry.apk").exists());
        } finally {
            // Restores a printing callback so that later tests still see "download: " lines.
            main.get().setdownloadCallBack(content -> Host.print("download: " + content));
        }
    }

    @Test
    public void i_aDownloadStoppedBeforeItRunsStaysStopped() throws Exception {
        Program.start();
        // Rewritten at full size because h_ truncated this object.
        object(new File(Program.OSS_ROOT + "/example-class-bucket/courses/chemistry.apk"), 3000);
        CountDownLatch busy = new CountDownLatch(1);
        // Keeps a pool thread blocked on the latch until the countDown below; the test relies on
        // this to queue both downloads and the close before either download runs.
        installapk.THREAD_POOL_EXECUTOR.execute(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        Program.fresh();
        main.get().addDownloadapk("courses/physicslab.apk", "com.school.physicslab", "1.2.0");
        main.get().closeDownloadapk();
        main.get().addDownloadapk("courses/chemistry.apk", "com.school.chemistry", "1.0.0");
        busy.countDown();
        progress("courses/chemistry.apk", "2.0", 20000);
        // Nothing about the stopped download may be printed after the fresh call.
        assertFalse(String.join("\n", Host.printed).contains("physicslab"));
    }
}
