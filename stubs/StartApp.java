/*
 * The start's harness, standing in for what the Android host does when the player opens the app:
 * under Robolectric it asks the package manager for the app's launch intent, starts the activity
 * that it names and lets it run (the patcher, pointed at the stand-in servers by stubs/start),
 * printing what its screen shows as it changes, then starts the activity that the patcher opens
 * and prints that the game started; the stand-in engine prints its own lines. The device's
 * storage is kept in target/start/device between runs. Run by stubs/start, not by mvn test.
 */
package stubs;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private static final File DEVICE = new File("target/start/device");

    @Test
    public void start() throws Exception {
        // Frames come only as the clock moves, 20 ms a step, as a screen's vsync would.
        ShadowChoreographer.setPaused(true);
        Context app = RuntimeEnvironment.getApplication();
        File data = app.getDataDir();
        File external = app.getExternalFilesDir(null);
        copy(new File(DEVICE, "data"), data);
        copy(new File(DEVICE, "external"), external);
        try {
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            assertNotNull("o manifesto não tem launcher", launch);
            Activity patcher = open(launch);
            String shown = "";
            Intent next = null;
            for (int i = 0; i < 6000 && next == null; i++) {
                String screen = screen(patcher.getWindow().getDecorView());
                if (!screen.equals(shown)) {
                    System.out.println("screen: " + screen);
                    shown = screen;
                }
                if (screen.contains("[")) {
                    fail("o patcher parou: " + screen);
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                next = shadowOf(patcher).getNextStartedActivity();
                Thread.sleep(10);
            }
            assertNotNull("o patcher não abriu o jogo", next);
            Activity game = open(next);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            System.out.println("start: " + game.getClass().getSimpleName() + " started");
        } finally {
            copy(data, new File(DEVICE, "data"));
            copy(external, new File(DEVICE, "external"));
        }
    }

    private static Activity open(Intent intent) throws ClassNotFoundException {
        System.out.println("start: " + intent.getComponent().getClassName());
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
    }

    /** The visible texts, one " | " apart, buttons as [label]. */
    private static String screen(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof Button) {
            return "[" + ((Button) view).getText() + "] | ";
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            return text.length() == 0 ? "" : text + " | ";
        }
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(screen(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    private static void copy(File from, File to) throws IOException {
        if (!from.isDirectory()) {
            return;
        }
        Path source = from.toPath();
        try (Stream<Path> walk = Files.walk(source)) {
            for (Path path : (Iterable<Path>) walk::iterator) {
                Path target = to.toPath().resolve(source.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
        }
    }
}
