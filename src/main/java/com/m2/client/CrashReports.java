/*
 * Collects crash evidence from the previous run and uploads it as sealed blobs. onAppStart runs
 * once per process. It moves the last session's native, Java and session files, plus the tail of
 * the game's syserr.txt, into reports/prev. It then installs a default uncaught-exception handler
 * that writes java-crash.txt for the next start, and on a background thread calls collect and then
 * send. collect turns the prev files and recent system ANR exits into JSON, seals each with the
 * public key and writes it to reports/queue. send posts the queued files until one is not
 * accepted, and a separate preferences file keeps collection state across runs.
 */
package com.m2.client;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;

/**
 * Coleta e envio de relatórios de erro (Java, nativo, ANR, logs do
 * Python), controlados pela preferência PREF_ENABLED (ligada por padrão;
 * desligá-la apaga os relatórios guardados).
 */
final class CrashReports {

    private static final String TAG = "m2crash";

    /** Preferência "options": relatórios habilitados (padrão: sim). */
    static final String PREF_ENABLED = "crash_reports";

    static final boolean SEND_ENABLED = true;

    /** Chave pública (base64 da DER) usada para selar os relatórios. */
    static final String PUBLIC_KEY = "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEA5zSnKGXshz+gEwlYRms2KDPVtnxAlXJTIiwvkgUK81Rb8Oub5tuROB0y09rL6MBEwrqw0ZoadLX3jUF0KLiTYr236ESOGiiTgiawpaozor6JyX/MG2NuTbScNYopqp+WfNAPaa1WC0OYUCjtbVesmaL4RpsRJG+LljPPS5gQeBpGjVD/JhtvZdUfI816CN09RIZGGwYw7LelY4DUVc5fbo5bAYfwKm+nu9RtjI6uanB5Fu/NYHw4v4DMAODh6tWsbXpj6SnMV/BDgEPELXNCIvbugm9m67XZn8zDIKghoJqNFI6rkGSLuVfd3y+iGMuQUMA6lb9cb3HFstSgystkn1xNvGTzP3IreMWHu79MuPkUQUMU4bVfyliIeVrBvKnZghZZo+kFcVk9PyZO1Pkto2kv1A7HagJmV2WGhajDOyEfzaMu/NBZ9MJosAh8LtxvCEp86J+iFX5+BwtG8hY3KDw6mn+wtNuVk8a6rkj/3RSA+2Vc7SDk6OwiOI4ndenpAgMBAAE=";

    /**
     * Default upload target; post lets the system property m2.crash.url replace it.
     */
    static final String ENDPOINT = "https://reports.example/crash";

    // limite de bytes copiados e lidos por arquivo de sessão
    private static final long MAX_COPY_BYTES = 1024 * 1024;

    /**
     * Preferences file separate from "options", holding state that must outlive purges of the
     * reports directory.
     */
    private static final String STATE = "crash_reports_state";
    /**
     * Newest ApplicationExitInfo timestamp already considered by collectAnr; absent (-1) means no
     * baseline yet.
     */
    private static final String STATE_LAST_EXIT = "last_exit_ts";
    /**
     * Repeat key of the last Python log already handled, compared in collect so the same errors
     * are not reported again in later sessions.
     */
    private static final String STATE_LAST_SYSERR = "last_syserr_sha256";

    /**
     * Read and set under the class lock in onAppStart, so later calls in the same process return
     * at once.
     */
    private static boolean started;

    private CrashReports() {}

    /**
     * A missing preference counts as enabled.
     */
    static boolean enabled(Context context) {
        return context.getSharedPreferences("options", Context.MODE_PRIVATE)
                .getBoolean(PREF_ENABLED, true);
    }

    /** Ligar não precisa fazer mais nada: a coleta roda a cada início; desligar apaga os relatórios em segundo plano. */
    static void setEnabled(Context context, boolean on) {
        context.getSharedPreferences("options", Context.MODE_PRIVATE)
                .edit().putBoolean(PREF_ENABLED, on).apply();
        if (!on) {
            // Deletion runs on its own thread because purge walks the whole reports tree.
            new Thread(() -> purge(reportsDir(context)), "crash-reports").start();
        }
    }

    static File reportsDir(Context context) {
        File dir = new File(context.getApplicationContext().getFilesDir(), "reports");
        // Created on each call so callers can write into it right away; the mkdirs result is not
        // checked.
        dir.mkdirs();
        return dir;
    }

    /**
     * Início da sessão: guarda a sessão anterior (reports/prev), instala
     * o handler de crash Java, e, em outra thread, coleta os relatórios
     * e tenta enviar a fila.
     */
    static synchronized void onAppStart(Context context) {
        if (started) {
            return;
        }
        started = true;
        Context app = context.getApplicationContext();
        File dir = reportsDir(app);

        // When disabled, queue, prev and current-session files are cleared and no handler is
        // installed, so nothing is written for the next start either.
        if (!enabled(app)) {
            // off: nada é coletado nem enviado, e tudo volta a zero (fila e prev)
            purge(dir);
            return;
        }

        File prev = new File(dir, "prev");
        prev.mkdirs();
        try {
            // a sessão anterior, separada da atual, cujos arquivos serão
            // reescritos nesta execução
            moveTo(new File(dir, "native-crash.txt"), new File(prev, "native-crash.txt"));
            moveTo(new File(dir, "java-crash.txt"), new File(prev, "java-crash.txt"));
            moveTo(new File(dir, "session.txt"), new File(prev, "session.txt"));
            // Only the last MAX_COPY_BYTES of syserr.txt are kept, with its modification time,
            // which collect later uses as the Python report time.
            copyTail(new File(GamePaths.gameRoot(app), "syserr.txt"),
                    new File(prev, "syserr.txt"));
        } catch (IOException e) {
            Log.w(TAG, "falha ao guardar a sessão anterior", e);
        }
        installJavaHandler(dir);

        // Collection and upload run off the caller's thread since they read files and use the
        // network; any Throwable is only logged.
        new Thread(() -> {
            try {
                collect(app, dir, prev);
                send(queueDir(dir));
            } catch (Throwable t) {
                Log.w(TAG, "falha nos relatórios de erro", t);
            }
        }, "crash-reports").start();
    }

    // ---------- coleta de crash java ----------

    private static void installJavaHandler(File dir) {
        Thread.UncaughtExceptionHandler prior = Thread.getDefaultUncaughtExceptionHandler();
        // The handler writes into dir, not prev, so this trace becomes the previous session's
        // java-crash.txt on the next start.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            try (OutputStream out = new FileOutputStream(new File(dir, "java-crash.txt"))) {
                StringWriter sw = new StringWriter();
                error.printStackTrace(new PrintWriter(sw));
                // Seconds since the process started, e.g. started at 5000 ms of uptime and
                // crashing at 65000 ms gives 60; the written text is later passed to
                // CrashReportFormat.uptime.
                long uptimeSecs = (SystemClock.uptimeMillis() - android.os.Process.getStartUptimeMillis()) / 1000;
                out.write(("thread " + thread.getName() + "\n"
                        + "uptime " + uptimeSecs + "\n" + sw).getBytes(StandardCharsets.UTF_8));
            } catch (Throwable ignored) {}
            // Write errors are swallowed above, so the previous handler still runs and the usual
            // crash handling goes on.
            if (prior != null) {
                prior.uncaughtException(thread, error);
            }
        });
    }

    // ---------- varredura e montagem dos relatórios ----------

    private static void collect(Context context, File dir, File prev) throws Exception {
        // One key and one queue serve every report built in this pass.
        PublicKey key = CrashReportFormat.publicKey(PUBLIC_KEY);
        File queue = queueDir(dir);
        SharedPreferences state = context.getSharedPreferences(STATE, Context.MODE_PRIVATE);

        // The session text and the sanitized syserr are attached to every report of this pass;
        // missing files read as empty strings.
        String session = read(new File(prev, "session.txt"));
        String syserr = CrashReportFormat.sanitizeSyserr(read(new File(prev, "syserr.txt")));
        boolean crashed = false;

        File nativeCrash = new File(prev, "native-crash.txt");
        if (nativeCrash.exists()) {
            String trace = read(nativeCrash);
            // The file's modification time stands for the crash time.
            enqueue(context, queue, key, "native", nativeCrash.lastModified(),
                    session, CrashReportFormat.uptime(trace), trace, syserr);
            crashed = true;
        }
        File javaCrash = new File(prev, "java-crash.txt");
        if (javaCrash.exists()) {
            String trace = read(javaCrash);
            enqueue(context, queue, key, "java", javaCrash.lastModified(),
                    session, CrashReportFormat.uptime(trace), trace, syserr);
            crashed = true;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // ApplicationExitInfo and the exit history need API 30 (R).
            crashed |= collectAnr(context, queue, key, state, session, syserr);
        }

        // logs do Python fora de crash, deduplicados entre sessões
        String repeatKey = CrashReportFormat.repeatKey(syserr);
        // A Python report needs errors in the log and a repeat key that differs from the stored
        // one.
        if (CrashReportFormat.hasErrors(syserr)
                && !repeatKey.equals(state.getString(STATE_LAST_SYSERR, ""))) {
            // If a native, Java or ANR report was queued, it already carries this syserr, so no
            // separate Python report is made; the key is still stored so the next session skips
            // these errors.
            if (!crashed) {
                enqueue(context, queue, key, "python", new File(prev, "syserr.txt").lastModified(),
                        session, -1L, "", syserr);
            }
            state.edit().putString(STATE_LAST_SYSERR, repeatKey).apply();
        }

        // a sobra da sessão anterior é descartável após a varredura
        File[] old = prev.listFiles();
        if (old != null) {
            for (File file : old) {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            }
        }

        // descarta o excesso da fila
        for (File extra : CrashReportFormat.overflow(queue.listFiles(), System.currentTimeMillis())) {
            //noinspection ResultOfMethodCallIgnored
            extra.delete();
        }
    }

    // ---------- ANR: históricos do sistema desde o último salvo ----------

    private static boolean collectAnr(Context context, File queue, PublicKey key,
            SharedPreferences state, String session, String syserr) throws Exception {
        ActivityManager am = context.getSystemService(ActivityManager.class);
        if (am == null) {
            return false;
        }
        List<ApplicationExitInfo> exits = am.getHistoricalProcessExitReasons(context.getPackageName(), 0, 10);
        // Example: stored 1000, exits at 900 and 1500 with 1500 an ANR; only 1500 is queued and
        // the new baseline is at least 1500.
        long lastTs = state.getLong(STATE_LAST_EXIT, -1);
        long maxTs = lastTs;
        boolean enqueued = false;
        for (ApplicationExitInfo exit : exits) {
            maxTs = Math.max(maxTs, exit.getTimestamp());
            // sem baseline (-1) nada entra; depois, só ANRs posteriores à última coleta
            if (lastTs < 0 || exit.getTimestamp() <= lastTs || exit.getReason() != ApplicationExitInfo.REASON_ANR) {
                continue;
            }
            String trace;
            try (InputStream in = exit.getTraceInputStream()) {
                // Without a trace stream the exit description is used; otherwise only the tail up
                // to MAX_TRACE_CHARS is kept.
                trace = in == null ? exit.getDescription() : readTail(in, CrashReportFormat.MAX_TRACE_CHARS);
            }
            enqueue(context, queue, key, "anr", exit.getTimestamp(),
                    session, -1L, trace == null ? "" : trace, syserr);
            enqueued = true;
        }
        // avança a baseline até o relógio atual do aparelho
        long justBeforeNow = System.currentTimeMillis() - 1;
        // Using now minus one moves the baseline forward even when the list is empty, so later
        // starts only look at exits after this collection.
        state.edit().putLong(STATE_LAST_EXIT, Math.max(maxTs, justBeforeNow)).apply();
        return enqueued;
    }

    // ---------- fila ----------

    private static void enqueue(Context context, File queue, PublicKey key,
            String kind, long time, String session, long uptimeSecs, String trace, String syserr) throws Exception {
        // The trace is trimmed before sealing; the sealed size is checked against
        // MAX_REPORT_BYTES, the same limit post uses when reading a file back.
        byte[] blob = CrashReportFormat.seal(json(context, kind, time, session, uptimeSecs,
                CrashReportFormat.tail(trace, CrashReportFormat.MAX_TRACE_CHARS),
                syserr), key);
        // The second attempt cuts the trace to 32 KiB and syserr to 16 KiB; if the blob is still
        // too big, the report is dropped without a file.
        if (blob.length > CrashReportFormat.MAX_REPORT_BYTES) {
            // estoura o limite (trace absurdo): refaz com versões mais curtas
            blob = CrashReportFormat.seal(json(context, kind, time, session, uptimeSecs,
                    CrashReportFormat.tail(trace, 32 * 1024),
                    CrashReportFormat.tail(syserr, 16 * 1024)), key);
            if (blob.length > CrashReportFormat.MAX_REPORT_BYTES) {
                return;
            }
        }
        // The name is the current millis plus 12 hex chars from 6 random bytes, e.g.
        // "<millis>-0a1b2c3d4e5f", so reports made in the same millisecond do not collide.
        byte[] rnd = new byte[6];
        new SecureRandom().nextBytes(rnd);
        StringBuilder name = new StringBuilder().append(System.currentTimeMillis()).append('-');
        for (byte b : rnd) {
            name.append(String.format("%02x", b & 0xFF));
        }
        // Written as .tmp then renamed to .m2cr, so send, which lists only .m2cr, never reads a
        // half-written file; a failed rename removes the temp file.
        File tmp = new File(queue, name + ".tmp");
        try (OutputStream out = new FileOutputStream(tmp)) {
            out.write(blob);
        }
        if (!tmp.renameTo(new File(queue, name + ".m2cr"))) {
            tmp.delete();
        }
    }

    private static String json(Context context, String kind, long time, String session, long uptimeSecs,
            String trace, String syserr) {
        // Version fields are left out if the package lookup throws.
        Map<String, Object> app = CrashReportFormat.map();
        app.put("package", context.getPackageName());
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            app.put("versionName", info.versionName);
            // getLongVersionCode exists from API 28 (P); older devices use the int versionCode.
            app.put("versionCode", Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode);
        } catch (Exception ignored) {}
        Map<String, Object> device = CrashReportFormat.map();
        device.put("manufacturer", Build.MANUFACTURER);
        device.put("model", Build.MODEL);
        device.put("sdk", Build.VERSION.SDK_INT);

        Map<String, Object> root = CrashReportFormat.map();
        root.put("kind", kind);
        root.put("time", time);
        root.put("app", app);
        // buildId and gpu are looked up in the previous session's session.txt text.
        root.put("buildId", CrashReportFormat.sessionValue(session, "buildid"));
        root.put("device", device);
        root.put("gpu", CrashReportFormat.sessionValue(session, "gpu"));
        root.put("uptime", uptimeSecs);
        root.put("trace", trace);
        root.put("syserr", syserr);
        return CrashReportFormat.toJson(root);
    }

    static File queueDir(File dir) {
        File queue = new File(dir, "queue");
        queue.mkdirs();
        return queue;
    }

    // ---------- envio (melhor esforço) ----------

    private static void send(File queue) {
        File[] files = queue.listFiles((directory, name) -> name.endsWith(".m2cr"));
        for (File file : CrashReportFormat.sendOrder(files)) {
            final int code;
            try {
                code = post(file);
            } catch (IOException e) {
                // A network error stops the whole pass, leaving this file and the later ones for
                // the next start.
                Log.i(TAG, "envio adiado: " + e);
                return;
            }
            if (!CrashReportFormat.dropAfterResponse(code)) {
                // resposta que não permite descartar: permanece, tenta de novo depois
                return;
            }
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        }
    }

    private static int post(File file) throws IOException {
        byte[] body = readBytes(file, CrashReportFormat.MAX_REPORT_BYTES);
        // The system property m2.crash.url, if set, replaces ENDPOINT.
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("m2.crash.url", ENDPOINT)).openConnection();
        try {
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(10_000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            // The body size is known up front, so the request is streamed with a fixed length.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            // Only the status code is read; the finally block disconnects in every case.
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Deletes everything beneath dir, depth first so each directory is empty before its own
     * delete; dir itself stays.
     */
    private static void purge(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    purge(child);
                }
                //noinspection ResultOfMethodCallIgnored
                child.delete();
            }
        }
    }

    private static void moveTo(File from, File to) throws IOException {
        if (!from.exists()) {
            return;
        }
        //noinspection ResultOfMethodCallIgnored
        to.delete();
        // Any leftover target was deleted first; a failed rename throws so onAppStart logs it.
        if (!from.renameTo(to)) {
            throw new IOException("não moveu " + from);
        }
    }

    private static void copyTail(File from, File to) throws IOException {
        if (!from.exists() || from.length() == 0) {
            return;
        }
        try (RandomAccessFile in = new RandomAccessFile(from, "r");
             OutputStream out = new FileOutputStream(to)) {
            // Starts MAX_COPY_BYTES before the end, e.g. a 3 MiB file is copied from offset 2 MiB;
            // smaller files are copied whole.
            in.seek(Math.max(0, in.length() - MAX_COPY_BYTES));
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        }
        //noinspection ResultOfMethodCallIgnored
        to.setLastModified(from.lastModified());
    }

    private static String read(File file) throws IOException {
        if (!file.exists()) {
            return "";
        }
        // Reads at most MAX_COPY_BYTES, the same bound copyTail keeps.
        return new String(readBytes(file, (int) MAX_COPY_BYTES), StandardCharsets.UTF_8);
    }

    private static byte[] readBytes(File file, int max) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return readAll(in, max);
        }
    }

    private static byte[] readAll(InputStream in, int max) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16 * 1024];
        int read;
        // Stops once max bytes are held, and the last chunk is cut to fit, e.g. max 20 KiB with 16
        // KiB chunks keeps 16 + 4 KiB.
        while ((read = in.read(buffer)) > 0 && out.size() < max) {
            out.write(buffer, 0, Math.min(read, max - out.size()));
        }
        return out.toByteArray();
    }

    /** Lê o stream inteiro e devolve só a cauda, limitada a tailBytes. */
    private static String readTail(InputStream in, int tailBytes) throws IOException {
        // The whole stream is buffered, and only the decoded string is cut by
        // CrashReportFormat.tail.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16 * 1024];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        return CrashReportFormat.tail(new String(out.toByteArray(), StandardCharsets.UTF_8), tailBytes);
    }
}
