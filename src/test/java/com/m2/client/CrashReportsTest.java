/*
 * Robolectric tests that run CrashReports.onAppStart end to end against a local CrashServer, which
 * stores each received body as a file in stored. Before each test, m2.crash.url points uploads at
 * that server. appStart resets the private static started flag by reflection so that each call
 * acts like a new process, then waits for the "crash-reports" thread. The tests then check the
 * queue directory, the server's folder and the source files.
 */
package com.m2.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubs.CrashServer;

/** Os relatórios de erro pelo CrashReports.onAppStart, como o GameActivity o chama, até o servidor de mentira. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportsTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each file in this folder is one report the server accepted, which sent() counts.
     */
    private File stored;
    private CrashServer server;

    @Before
    public void serve() throws IOException {
        stored = temp.newFolder("stored");
        server = CrashServer.start(stored, 0);
        System.setProperty("m2.crash.url", server.url);
    }

    @After
    public void stop() {
        server.stop();
        // The property is cleared so later tests do not upload to a stopped server.
        System.clearProperty("m2.crash.url");
    }

    /** Um novo início de processo: onAppStart, e espera a coleta e o envio. */
    private void appStart() throws Exception {
        Field started = CrashReports.class.getDeclaredField("started");
        started.setAccessible(true);
        // Resetting started lets onAppStart collect and send again within the same test JVM.
        started.set(null, false);
        CrashReports.onAppStart(app);
        waitForWorker();
    }

    private static void waitForWorker() throws InterruptedException {
        // Only threads alive at this snapshot are joined, each for at most 20 seconds. If no
        // worker is running, the method returns at once.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("crash-reports")) {
                thread.join(20_000);
            }
        }
    }

    private static void write(File file, String text) throws IOException {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private File queue() {
        return CrashReports.queueDir(CrashReports.reportsDir(app));
    }

    private int sent() {
        return stored.list().length;
    }

    @Test
    public void previousSessionCrashesAreSealedQueuedAndSent() throws Exception {
        File dir = CrashReports.reportsDir(app);
        // The setup is a Java crash, a native crash, session details and a Python traceback from
        // the previous run. Two reports are expected to reach the server.
        write(new File(dir, "java-crash.txt"), "thread main\nuptime 12\njava.lang.IllegalStateException: x\n");
        write(new File(dir, "native-crash.txt"), "signal 11\nuptime 30\n#00 pc 0001 libmetin2client.so\n");
        write(new File(dir, "session.txt"), "buildid=b15\ngpu=Mali\n");
        write(new File(GamePaths.gameRoot(app), "syserr.txt"), "0101 10:00:00 :: Traceback (most recent call last):\n"
                + "0101 10:00:00 ::   File \"game.py\", line 1, in Loop\n0101 10:00:00 :: KeyError: 3\n");
        appStart();
        assertEquals(2, sent());
        for (File report : stored.listFiles()) {
            // Every stored body starts with the M2CR magic, so reports are sealed before upload.
            assertEquals("M2CR", new String(Files.readAllBytes(report.toPath()), 0, 4, StandardCharsets.US_ASCII));
        }
        assertEquals(0, queue().list().length);
        // After a successful send the queue is empty and the source crash file has been removed.
        assertFalse(new File(dir, "java-crash.txt").exists());
    }

    @Test
    public void serverErrorKeepsReportAndBadRequestDropsIt() throws Exception {
        server.stop();
        File notAFolder = temp.newFile("not-a-folder");
        // The server is given a plain file as its storage folder, so storing fails. The report is
        // then expected to stay queued.
        server = CrashServer.start(notAFolder, 0);
        System.setProperty("m2.crash.url", server.url);
        write(new File(CrashReports.reportsDir(app), "java-crash.txt"), "thread main\nuptime 1\nError\n");
        appStart();
        assertEquals(1, queue().list().length);

        server.stop();
        server = CrashServer.start(stored, 0);
        System.setProperty("m2.crash.url", server.url);
        // A queued file that starts with the magic but is not a valid envelope is expected to be
        // dropped after a bad-request answer. Meanwhile the real report is sent, leaving the queue
        // empty.
        File broken = new File(queue(), "1-broken.m2cr");
        write(broken, "M2CR não é um envelope");
        broken.setLastModified(System.currentTimeMillis() - 60_000);
        appStart();
        assertEquals(1, sent());
        assertEquals(0, queue().list().length);
    }

    @Test
    public void anrAfterTheBaselineIsReported() throws Exception {
        ActivityManager manager = app.getSystemService(ActivityManager.class);
        // The first ANR predates the first start and is expected to be ignored. The second is
        // expected to be reported.
        shadowOf(manager).addApplicationExitInfo(anr(System.currentTimeMillis() - 60_000));
        appStart();
        assertEquals(0, sent());

        // The 5 ms sleep makes the second ANR timestamp later than the first start.
        Thread.sleep(5);
        shadowOf(manager).addApplicationExitInfo(anr(System.currentTimeMillis()));
        appStart();
        assertEquals(1, sent());
    }

    private ApplicationExitInfo anr(long time) {
        return ApplicationExitInfoBuilder.newBuilder().setProcessName(app.getPackageName())
                .setReason(ApplicationExitInfo.REASON_ANR).setTimestamp(time)
                .setTraceInputStream(new ByteArrayInputStream("\"main\" tid=1 Blocked".getBytes(StandardCharsets.UTF_8)))
                .build();
    }

    @Test
    public void pythonErrorsAreReportedOncePerLog() throws Exception {
        File syserr = new File(GamePaths.gameRoot(app), "syserr.txt");
        write(syserr, "0101 10:00:00 :: Traceback (most recent call last):\n0101 10:00:00 :: NameError: name 'x'\n");
        appStart();
        assertEquals(1, sent());
        // The same error with a different date prefix is expected not to produce a second report.
        write(syserr, "0202 11:30:00 :: Traceback (most recent call last):\n0202 11:30:00 :: NameError: name 'x'\n");
        appStart();
        assertEquals(1, sent());
    }

    @Test
    public void turnedOffCollectsNothingAndPurgesTheQueue() throws Exception {
        File dir = CrashReports.reportsDir(app);
        write(new File(queue(), "1-old.m2cr"), "M2CR");
        write(new File(dir, "java-crash.txt"), "thread main\nuptime 1\nError\n");
        // Turning reports off runs a purge on the worker thread. The test waits for it, then
        // checks that a later start sends nothing and leaves the reports folder empty.
        CrashReports.setEnabled(app, false);
        waitForWorker();
        assertEquals(0, queue().list().length);
        appStart();
        assertEquals(0, sent());
        assertEquals(0, dir.list().length);
    }
}
