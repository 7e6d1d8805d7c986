/*
 * Robolectric tests of GameActivity's lifecycle on top of TestEngine, which prints a line for each
 * native call the activity makes. They cover immersive mode and the input view at start, the
 * background keep-alive session and its deadline, engine notifications, and restarting through
 * RestartActivity.
 */
package com.m2.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Process;
import android.os.SystemClock;
import android.view.WindowInsetsController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void startsOnTheEngineFromFilesDir() throws Exception {
        GameActivity game = TestEngine.start().get();
        assertTrue(GameActivity.isAlive());
        assertNotNull(TestEngine.find(game.getWindow().getDecorView(), GameActivity.TextSink.class));
        // This checks that Immersive took the insets controller path on this API level.
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
                game.getWindow().getInsetsController().getSystemBarsBehavior());
        GameActivity.nativeKeyDown(13);
        String printed = TestEngine.printed();
        assertTrue(printed, printed.contains("engine: nativeKeyDown 13"));
    }

    @Test
    public void backgroundSessionKeepsAliveThenDisconnects() throws Exception {
        ActivityController<GameActivity> controller = TestEngine.start();
        GameActivity game = controller.get();
        // Pausing with background sessions on sets a deadline 120 s from now and asks for the
        // keep-alive service.
        controller.pause();
        assertEquals(SystemClock.elapsedRealtime() + 120_000L, game.getBackgroundDeadlineMs());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SessionKeepAliveService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records the start intent, so the service is built and started by hand
        // with that intent.
        SessionKeepAliveService service = Robolectric.buildService(SessionKeepAliveService.class, started)
                .create().startCommand(0, 1).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // Earlier output is consumed here, so the next checks only see lines printed after this
        // point.
        TestEngine.printed();

        // Nothing happens at 119 s. At 120 s the engine is asked to disconnect and the service
        // stops itself.
        ShadowLooper.idleMainLooper(119, java.util.concurrent.TimeUnit.SECONDS);
        assertFalse(TestEngine.printed().contains("nativeRequestBackgroundDisconnect"));
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(TestEngine.printed().contains("engine: nativeRequestBackgroundDisconnect"));
        assertTrue(shadowOf(service).isStoppedBySelf());

        controller.resume();
        // Resuming clears the deadline to 0 and stops the service.
        assertEquals(0, game.getBackgroundDeadlineMs());
        assertEquals(SessionKeepAliveService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // Desligada: a desconexão sai na hora e nenhum serviço começa.
        app.getSharedPreferences("options", 0).edit().putBoolean("background_session", false).commit();
        // With the preference off, the deadline is set to now, the disconnect is sent at once, and
        // no service is started.
        controller.pause();
        assertEquals(SystemClock.elapsedRealtime(), game.getBackgroundDeadlineMs());
        assertTrue(TestEngine.printed().contains("engine: nativeRequestBackgroundDisconnect"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void postsNotificationForTheEngine() throws Exception {
        TestEngine.start().get().postNotification("Evento", "O chefe apareceu");
        // The engine's notification is checked through its title and text extras.
        Notification posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Evento", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("O chefe apareceu", posted.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void restartOpensRestartActivityWhichOpensTheLauncher() throws Exception {
        GameActivity game = TestEngine.start().get();
        // Runtime.exit do restartApp não pode encerrar a JVM dos testes.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission permission) {
            }
        });
        try {
            game.restartApp();
            fail("restartApp não encerrou o processo");
        } catch (SecurityException exited) {
            assertEquals("exit 0", exited.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
        // Before exiting with status 0, restartApp finishes the activity and starts
        // RestartActivity with this process's pid.
        assertTrue(game.isFinishing());
        Intent restart = shadowOf(game).getNextStartedActivity();
        assertEquals(RestartActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(Process.myPid(), restart.getIntExtra("pid", 0));

        // Here the pid equals the test's own process, so RestartActivity skips the kill and only
        // opens the launch activity, PatchActivity.
        RestartActivity restarter = Robolectric.buildActivity(RestartActivity.class, restart).setup().get();
        Intent launch = shadowOf(restarter).getNextStartedActivity();
        assertEquals(PatchActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(restarter.isFinishing());
    }
}
