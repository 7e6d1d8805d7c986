package com.m2.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import stubs.PatchServer;

@RunWith(RobolectricTestRunner.class)
public class PatchActivityTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private File served;
    private PatchServer server;

    @Before
    public void serve() throws Exception {
        // A barra indeterminada pede quadro após quadro: o vsync só anda com o relógio, e o run o
        // adianta de 20 ms em 20 ms.
        ShadowChoreographer.setPaused(true);
        TestEngine.install();
        served = temp.newFolder("served");
        write(new File(served, "bin/libmetin2client.so"), Files.readAllBytes(EngineLoader.downloadedEngine(app).toPath()));
        EngineLoader.downloadedEngine(app).delete();
        // The served WIDTH 1280 differs from the player's WIDTH 800 written in the first test,
        // which lets that test tell whether the player's config was overwritten.
        write(new File(served, "metin2.cfg"), "WIDTH 1280\n".getBytes(StandardCharsets.UTF_8));
        write(new File(served, "pack/locale.txt"), "pt\n".getBytes(StandardCharsets.UTF_8));
        // Port 0 takes any free port. The manifest is hashed and signed inside start, so every
        // served file must be written before this call.
        server = PatchServer.start(served, 0);
        System.setProperty("m2.patch.url", server.url);
        System.setProperty("m2.patch.key", server.key);
    }

    @After
    public void stop() {
        server.stop();
        // Clearing both properties keeps a key set inside a test from leaking into the next one.
        System.clearProperty("m2.patch.url");
        System.clearProperty("m2.patch.key");
    }

    private static void write(File file, byte[] data) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
    }

    /** Roda o looper até o patcher abrir outra tela (devolvida) ou mostrar os botões (null). */
    private static Intent run(PatchActivity patcher) throws InterruptedException {
        // idleFor advances only the looper's virtual clock, while the 10 ms sleep lets real time
        // pass between steps. This caps a run at 1000 steps, about 10 s of real sleep.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Intent next = shadowOf(patcher).getNextStartedActivity();
            // Either a started activity or any visible button ends the wait. A null return
            // therefore means buttons appeared and no activity was started.
            if (next != null || !buttons(patcher.getWindow().getDecorView()).isEmpty()) {
                return next;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("o patcher não terminou");
    }

    private static List<Button> buttons(View view) {
        List<Button> found = new ArrayList<>();
        // Only visible buttons count, so buttons that exist but are hidden do not end run early.
        if (view instanceof Button && view.getVisibility() == View.VISIBLE) {
            found.add((Button) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(buttons(((ViewGroup) view).getChildAt(i)));
            }
        }
        return found;
    }

    @Test
    public void updatesKeepsPlayerConfigAndStartsTheGame() throws Exception {
        File root = GamePaths.gameRoot(app);
        write(new File(root, "metin2.cfg"), "WIDTH 800\n".getBytes(StandardCharsets.UTF_8));
        Intent next = run(Robolectric.buildActivity(PatchActivity.class).setup().get());
        assertEquals(GameActivity.class.getName(), next.getComponent().getClassName());
        assertArrayEquals(Files.readAllBytes(new File(served, "bin/libmetin2client.so").toPath()),
                Files.readAllBytes(EngineLoader.downloadedEngine(app).toPath()));
        assertEquals("pt\n", new String(Files.readAllBytes(new File(root, "pack/locale.txt").toPath()), StandardCharsets.UTF_8));
        assertEquals("WIDTH 800\n", new String(Files.readAllBytes(new File(root, "metin2.cfg").toPath()), StandardCharsets.UTF_8));
        String cache = new String(Files.readAllBytes(GamePaths.hashCache(app).toPath()), StandardCharsets.UTF_8);
        assertTrue(cache, cache.contains(" pack/locale.txt\n") && cache.contains(" bin/libmetin2client.so\n"));

        // This call only empties the capture, so printed at 121 holds just the second launch's
        // output, including the server's "patch: GET /path code" lines.
        TestEngine.printed();
        next = run(Robolectric.buildActivity(PatchActivity.class).setup().get());
        String printed = TestEngine.printed();
        // With the hash cache written by the first launch, the second launch must not request any
        // file under pack or bin again.
        assertFalse(printed, printed.contains("GET /pack") || printed.contains("GET /bin"));
        Robolectric.buildActivity(GameActivity.class, next).setup();
        assertTrue(GameActivity.isAlive());
    }

    @Test
    public void screenStartsOneBackgroundFurtherEachLaunchAndTruncatesPercent() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Each new PatchScreen on the same activity is expected to start one background further:
        // the first build shows patch_bg_0 and the second shows patch_bg_1.
        for (int background : new int[] {R.drawable.patch_bg_0, R.drawable.patch_bg_1}) {
            ImageView first = TestEngine.find(new PatchScreen(activity).build(), ImageView.class);
            assertEquals(background, shadowOf(first.getDrawable()).getCreatedFromResId());
        }
        PatchScreen screen = new PatchScreen(activity);
        View root = screen.build();
        // 999 of 1000 is 99.9%, so the screen must show 99% (truncated), not 100%.
        screen.setStatus("Baixando", "1 de 1 arquivos", 999, 1000);
        assertTrue(texts(root).contains("99%"));
        screen.stop();
    }

    private static List<String> texts(View view) {
        List<String> found = new ArrayList<>();
        if (view instanceof TextView) {
            found.add(((TextView) view).getText().toString());
        }
        // The instanceof test in the loop condition skips non-groups. Unlike buttons, this
        // collects invisible views and buttons too, because Button is a TextView.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return found;
    }

    @Test
    public void failureShowsRetryAndLeave() throws Exception {
        // The build's public key did not sign this server's manifest, since PatchServer signs with
        // a fresh key pair at each start, so the update must fail and leave the buttons.
        System.setProperty("m2.patch.key", BuildConfig.PATCH_PUBLIC_KEY);
        PatchActivity patcher = Robolectric.buildActivity(PatchActivity.class).setup().get();
        assertEquals(null, run(patcher));
        List<Button> buttons = buttons(patcher.getWindow().getDecorView());
        assertEquals("Tentar de novo", buttons.get(0).getText().toString());
        assertEquals("Sair", buttons.get(1).getText().toString());
        // After a failure, no engine may be left in place.
        assertFalse(EngineLoader.downloadedEngine(app).exists());

        // With the matching key restored, a click on the first button retries within the same
        // patcher instance, and the retry must reach the game.
        System.setProperty("m2.patch.key", server.key);
        buttons.get(0).performClick();
        assertEquals(GameActivity.class.getName(), run(patcher).getComponent().getClassName());
        assertTrue(EngineLoader.downloadedEngine(app).exists());
    }

    @Test
    public void downloadResumesPartAndRejectsWrongHash() throws Exception {
        byte[] data = Files.readAllBytes(new File(served, "bin/libmetin2client.so").toPath());
        String sha = PatchDownload.sha256Of(new File(served, "bin/libmetin2client.so"));
        File target = new File(temp.getRoot(), "engine.so");
        // A .part file holding the first 100 bytes stands for an interrupted download of target.
        write(new File(target.getPath() + ".part"), java.util.Arrays.copyOf(data, 100));
        AtomicLong progress = new AtomicLong();
        TestEngine.printed();
        PatchDownload.download(server.url + "bin/libmetin2client.so", target, data.length, sha,
                progress, () -> { }, () -> false);
        // PatchServer logs "206 bytes=100-" only for a Range of bytes=100- with 100 below the file
        // length. This proves the download resumed from the part's length instead of starting
        // over.
        assertTrue(TestEngine.printed().contains("206 bytes=100-"));
        assertArrayEquals(data, Files.readAllBytes(target.toPath()));
        // Progress must reach the full length, including the 100 bytes already in the part.
        assertEquals(data.length, progress.get());

        File wrong = new File(temp.getRoot(), "wrong.so");
        try {
            PatchDownload.download(server.url + "bin/libmetin2client.so", wrong, data.length,
                    sha.replace(sha.charAt(0), sha.charAt(0) == '0' ? '1' : '0'), new AtomicLong(), () -> { }, () -> false);
            fail("SHA-256 divergente aceito");
        } catch (IOException expected) {
            // A rejected hash must leave neither the target nor its .part file behind.
            assertFalse(wrong.exists() || new File(wrong.getPath() + ".part").exists());
        }
    }

    @Test
    public void signatureVerifiesOnlyTheSignedManifest() throws Exception {
        byte[] manifest = PatchDownload.open(server.url + "manifest.txt").getInputStream().readAllBytes();
        String signature = new String(PatchDownload.open(server.url + "manifest.sig").getInputStream().readAllBytes(),
                StandardCharsets.UTF_8);
        assertTrue(PatchSignature.verify(server.key, signature, manifest));
        // Flipping the low bit of the first byte, for example turning the hex digit '3' (0x33)
        // into '2' (0x32), must make the same signature fail.
        manifest[0] ^= 1;
        assertFalse(PatchSignature.verify(server.key, signature, manifest));
    }
}
