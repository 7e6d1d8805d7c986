/*
 * Downloads one file over HTTP into a sibling ".part" file, resuming with a Range request when
 * bytes remain from an earlier attempt, and renames the part onto the target only after its
 * SHA-256 matches the expected hex string. download drives up to three attempts, open configures
 * each connection and sha256Of hashes the finished part. The shared progress counter is credited
 * with the retained bytes at the start of each attempt and debited on failure, so it tracks what
 * the current attempt holds. cancelled is polled after each read and before every retry, and
 * onBytes fires at most about every 250 ms.
 */
package com.m2.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

/**
 * Downloads one patch artifact into its final file, resuming an interrupted download from its
 * {@code .part} file, and verifying the SHA-256 before the file replaces the target.
 */
final class PatchDownload {

    private PatchDownload() {
    }

    /**
     * Downloads the artifact into {@code target}, accounting every written byte in {@code progress}.
     * @throws IOException on network failure (after three attempts), length overrun, SHA mismatch or
     *         cancellation.
     */
    static void download(String url, File target, long size, String sha256,
                         AtomicLong progress, Runnable onBytes,
                         BooleanSupplier cancelled) throws IOException {
        // The part file sits beside the target, so the final renameTo stays within one directory.
        File part = new File(target.getPath() + ".part");
        File parent = target.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("não foi possível criar " + parent);
        }
        for (int attempt = 0; ; attempt++) {
            // A part longer than size cannot be a prefix of the artifact; e.g. size 1000 and a
            // 1200-byte part give offset 0, and the part is deleted.
            long offset = part.length() > size ? 0 : part.length();
            if (offset == 0) {
                part.delete(); // empty or oversized .part
            }
            // Crediting the kept bytes up front lets the catch block subtract the whole offset and
            // stay balanced.
            progress.addAndGet(offset); // bytes retained from the interrupted attempt
            try {
                // A part already holding exactly size bytes skips the network and goes straight to
                // the hash check.
                if (offset <= 0 || offset != size) { // a complete .part only needs its hash checked
                    HttpURLConnection connection = open(url);
                    if (offset > 0) {
                        // For example, 400 kept bytes send "bytes=400-", asking for the rest of
                        // the file.
                        connection.setRequestProperty("Range", "bytes=" + offset + "-");
                    }
                    int code = connection.getResponseCode();
                    // Besides accepting the reply, ranged selects append mode for the part file
                    // below.
                    boolean ranged = code == HttpURLConnection.HTTP_PARTIAL;
                    // Redirects are not followed (see open), so a 3xx reply also ends up here as
                    // an error.
                    if (code != HttpURLConnection.HTTP_OK && !ranged) {
                        connection.disconnect();
                        throw new IOException("HTTP " + code);
                    }
                    // A 200 reply carries the whole file, so the kept bytes are withdrawn from
                    // progress and the non-appending stream below truncates the part.
                    if (!ranged && offset > 0) { // origin ignored Range — start over cleanly
                        progress.addAndGet(-offset);
                        offset = 0;
                    }
                    try (InputStream in = connection.getInputStream();
                         OutputStream out = new FileOutputStream(part, ranged)) {
                        byte[] buffer = new byte[65536];
                        int read;
                        long lastTick = System.nanoTime();
                        while ((read = in.read(buffer)) > 0) {
                            // A cancel thrown here reaches the catch, where the cancelled check
                            // stops further retries.
                            if (cancelled.getAsBoolean()) {
                                throw new IOException("cancelado");
                            }
                            out.write(buffer, 0, read);
                            offset += read;
                            progress.addAndGet(read);
                            // The overrun is detected after the write, so the part may exceed
                            // size; the next attempt's length check discards it.
                            if (offset > size) {
                                throw new IOException("maior que o esperado");
                            }
                            // 250_000_000 ns is 250 ms between onBytes calls.
                            if (System.nanoTime() - lastTick > 250_000_000L) {
                                onBytes.run();
                                lastTick = System.nanoTime();
                            }
                        }
                    } finally {
                        connection.disconnect();
                    }
                }
                if (offset == size) {
                    // sha256Of yields lowercase hex and equals is case-sensitive, so the expected
                    // hash must be lowercase to match.
                    if (!sha256.equals(sha256Of(part))) {
                        part.delete(); // corrupt data — the retry starts from zero
                        throw new IOException("SHA-256 divergente");
                    }
                    // renameTo's behaviour with an existing destination depends on the platform,
                    // so the old target is removed first.
                    target.delete();
                    if (!part.renameTo(target)) {
                        throw new IOException("não foi possível gravar " + target);
                    }
                    return;
                }
                // A stream that ended early leaves the part in place, so the next attempt resumes
                // from its length.
                throw new IOException("incompleto (" + offset + "/" + size + ")");
            } catch (IOException error) {
                // After a hash mismatch the part is already gone, so the next attempt restarts at
                // zero.
                progress.addAndGet(-offset); // give back this attempt's progress; retry keeps the .part
                // attempt 2 is the third try; a cancelled download rethrows at once instead of
                // waiting.
                if (attempt >= 2 || cancelled.getAsBoolean()) {
                    throw error;
                }
                try {
                    Thread.sleep(800L);
                } catch (InterruptedException interrupted) {
                    throw new IOException("cancelado");
                }
            }
        }
    }

    /**
     * The connection is returned unconnected, so callers can still add headers such as Range
     * before getResponseCode sends the request.
     */
    static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(8_000);
        connection.setReadTimeout(20_000);
        connection.setInstanceFollowRedirects(false);
        // Identity encoding keeps byte counts and range offsets equal to the stored file's bytes.
        connection.setRequestProperty("Accept-Encoding", "identity"); // exact bytes, Range-safe
        connection.setUseCaches(false);
        return connection;
    }

    static String sha256Of(File file) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException impossible) {
            // Every Java platform must provide SHA-256; the checked exception is only wrapped to
            // fit the IOException signature.
            throw new IOException(impossible);
        }
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = in.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
        }
        StringBuilder hex = new StringBuilder(64);
        for (byte b : digest.digest()) {
            // The mask turns a signed byte into 0..255, so -1 prints "ff" rather than "ffffffff".
            hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        }
        return hex.toString();
    }
}
