/*
 * Brings the installed game up to date and then launches it. onCreate builds the progress screen
 * and calls check, which runs update on a thread named "patcher". On success it opens
 * GameActivity; on failure it shows the error with retry and quit buttons. update fetches the
 * manifest and its signature and rejects an unsigned change. It then compares each listed file's
 * SHA-256 with what is on disk, using a hash cache keyed by path, downloads the files that differ
 * with one shared progress counter, and rewrites the cache. Every screen change from the worker
 * thread goes through runOnUiThread.
 */
package com.m2.client;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * O patcher: baixa o manifesto assinado, baixa os arquivos que faltam ou
 * mudaram e o motor, e então abre o jogo.
 */
public class PatchActivity extends Activity {

    /** Entrada do manifesto que é o motor; vai para filesDir/bin, não para a raiz do jogo. */
    private static final String ENGINE = "bin/libmetin2client.so";

    private PatchScreen screen;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        screen = new PatchScreen(this);
        setContentView(screen.build());
        check();
    }

    @Override
    protected void onDestroy() {
        screen.stop();
        super.onDestroy();
    }

    /**
     * check is also the retry action, so each retry starts a new worker thread and shows the
     * checking status again.
     */
    private void check() {
        screen.setStatus(getString(R.string.patch_checking), null, 0, -1);
        new Thread(() -> {
            try {
                update();
                runOnUiThread(() -> {
                    startActivity(new Intent(this, GameActivity.class));
                    // Finishing here removes the patcher from the back stack once the game is
                    // open.
                    finish();
                });
            } catch (Exception error) {
                // Any exception ends the whole run, including a bad signature, a malformed size or
                // a failed download. String.valueOf shows "null" when the exception has no
                // message.
                Log.w("m2client", "patch falhou", error);
                runOnUiThread(() -> {
                    screen.setStatus(getString(R.string.patch_failed), String.valueOf(error.getMessage()), 0, 0);
                    screen.showButtons(getString(R.string.patch_retry), this::check,
                            getString(R.string.options_quit), this::finishAndRemoveTask);
                });
            }
        }, "patcher").start();
    }

    /** Manifesto: uma linha por arquivo, "sha256 tamanho caminho". */
    private void update() throws Exception {
        // System properties override the build-time URL and key. File names are appended directly
        // to base, so base has to end with a slash.
        String base = System.getProperty("m2.patch.url", BuildConfig.PATCH_URL);
        String key = System.getProperty("m2.patch.key", BuildConfig.PATCH_PUBLIC_KEY);
        byte[] manifest = fetch(base + "manifest.txt");
        String signature = new String(fetch(base + "manifest.sig"), StandardCharsets.UTF_8).trim();
        // The signature is checked over the raw manifest bytes before any line is parsed.
        if (!PatchSignature.verify(key, signature, manifest)) {
            throw new IOException(getString(R.string.patch_bad_signature));
        }
        // Cache de hash: "sha256 tamanho mtime caminho", uma linha por arquivo.
        File cacheFile = GamePaths.hashCache(this);
        // LinkedHashMap keeps the order of the cache file when it is written back. Entries for
        // paths no longer in the manifest are carried over unchanged.
        Map<String, String[]> cache = new LinkedHashMap<>();
        if (cacheFile.exists()) {
            for (String line : Files.readAllLines(cacheFile.toPath(), StandardCharsets.UTF_8)) {
                // The split limit of 4 keeps a path that contains spaces in one piece. Lines with
                // fewer than four fields are dropped.
                String[] entry = line.split(" ", 4);
                if (entry.length == 4) {
                    cache.put(entry[3], entry);
                }
            }
        }
        List<String[]> missing = new ArrayList<>();
        long total = 0;
        for (String line : new String(manifest, StandardCharsets.UTF_8).split("\n")) {
            // The split limit of 3 keeps spaces in the path. Blank or short lines are skipped, and
            // a non-numeric size makes parseLong throw, which fails the update.
            String[] entry = line.trim().split(" ", 3);
            if (entry.length < 3) {
                continue;
            }
            File target = target(entry[2]);
            long size = Long.parseLong(entry[1]);
            // A cópia do jogador de um arquivo de configuração nunca é trocada.
            boolean fetch = GamePaths.isUserConfig(entry[2]) ? !target.exists()
                    : !entry[0].equals(hash(target, entry[2], cache));
            // The sizes of fetched files add up to the progress total. For example, two files of
            // 100 and 250 bytes give a total of 350, while skipped files add nothing.
            if (fetch) {
                missing.add(entry);
                total += size;
            }
        }
        // One counter is shared by all downloads, so the bar covers the whole batch rather than
        // restarting for each file.
        AtomicLong progress = new AtomicLong();
        for (int i = 0; i < missing.size(); i++) {
            String[] entry = missing.get(i);
            File target = target(entry[2]);
            String files = getString(R.string.patch_files, i + 1, missing.size());
            // The total is copied into a local variable because the lambda below can only capture
            // effectively final variables.
            long all = total;
            Runnable show = () -> runOnUiThread(() -> screen.setStatus(
                    getString(R.string.patch_downloading), files, progress.get(), all));
            show.run();
            PatchDownload.download(base + entry[2], target, Long.parseLong(entry[1]), entry[0],
                    progress, show, this::isFinishing);
            // The entry is recorded with the new mtime right after a successful download, so the
            // next run reuses the manifest hash instead of rehashing the file.
            cache.put(entry[2], new String[] {entry[0], entry[1], String.valueOf(target.lastModified()), entry[2]});
        }
        StringBuilder text = new StringBuilder();
        for (String[] entry : cache.values()) {
            text.append(String.join(" ", entry)).append('\n');
        }
        // The cache is written only after every download succeeds. If a download throws, hashes
        // computed during this run are not saved and are recomputed next time.
        Files.write(cacheFile.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
    }

    private File target(String path) {
        // The engine library goes to the engine loader's location; every other path is resolved
        // under the game root.
        return path.equals(ENGINE) ? EngineLoader.downloadedEngine(this) : new File(GamePaths.gameRoot(this), path);
    }

    /** SHA-256 do arquivo; do cache se o tamanho e a data não mudaram. null se falta ou mudou de tamanho. */
    private static String hash(File file, String path, Map<String, String[]> cache) throws IOException {
        // A missing file returns null, which never equals a manifest hash, so the file is fetched.
        if (!file.isFile()) {
            return null;
        }
        String[] cached = cache.get(path);
        String size = String.valueOf(file.length());
        String time = String.valueOf(file.lastModified());
        // The cached hash is reused only when both the size and the mtime match the stored strings
        // exactly. Otherwise the file is hashed again and the entry is replaced in the map.
        if (cached == null || !cached[1].equals(size) || !cached[2].equals(time)) {
            cached = new String[] {PatchDownload.sha256Of(file), size, time, path};
            cache.put(path, cached);
        }
        return cached[0];
    }

    /**
     * The whole response body is read into memory. The connection is disconnected in finally, even
     * when reading throws.
     */
    private static byte[] fetch(String url) throws IOException {
        HttpURLConnection connection = PatchDownload.open(url);
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        } finally {
            connection.disconnect();
        }
    }
}
