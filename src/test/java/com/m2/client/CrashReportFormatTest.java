/*
 * Unit tests for the pure helpers in CrashReportFormat: cleaning up syserr logs, trimming the
 * report queue and ordering it for sending, deciding which HTTP codes discard a report, and the
 * sealed envelope format. Queue files are made in a TemporaryFolder with chosen sizes and mtimes.
 * The seal test decrypts the envelope with a freshly generated RSA key pair to prove the layout.
 */
package com.m2.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.MGF1ParameterSpec;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

public class CrashReportFormatTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void syserrKeepsTracebacksCollapsedJoinedAndMasked() {
        // The input has one frame repeated three times, an exception name split over four lines,
        // personal data, an ordinary line, a plain Python error and a login line.
        String log = String.join("\n",
                "0101 10:00:00 :: Traceback (most recent call last):",
                "0101 10:00:00 ::   File \"game.py\", line 10, in Loop",
                "0101 10:00:00 ::   File \"ui.py\", line 5, in Draw",
                "0101 10:00:00 ::   File \"ui.py\", line 5, in Draw",
                "0101 10:00:00 ::   File \"ui.py\", line 5, in Draw",
                "0101 10:00:00 :: exceptions",
                "0101 10:00:00 :: .",
                "0101 10:00:00 :: RuntimeError",
                "0101 10:00:00 :: :",
                "0101 10:00:00 :: conta=bob caiu em 10.0.0.5 'segredo' bob@mail.com",
                "0101 10:00:01 :: tudo certo",
                "0101 10:00:02 :: NameError: name 'x' is not defined",
                "0101 10:00:03 :: intrologin error user=ana");
        // Expected output: the repeats collapse into one frame plus a count note, and the split
        // name is joined into one line. The account value, IP, quoted string and email are masked.
        // The ordinary line is dropped, the login line is replaced whole by <redacted>, and the
        // output ends with a newline.
        assertEquals(String.join("\n",
                "0101 10:00:00 :: Traceback (most recent call last):",
                "0101 10:00:00 ::   File \"game.py\", line 10, in Loop",
                "0101 10:00:00 ::   File \"ui.py\", line 5, in Draw",
                "    (o frame acima se repete mais 2 vezes)",
                "0101 10:00:00 :: exceptions.RuntimeError: conta=<redacted> caiu em <ip> '<str>' <email>",
                "0101 10:00:02 :: NameError: name 'x' is not defined",
                "<redacted>", ""), CrashReportFormat.sanitizeSyserr(log));
    }

    /**
     * The file is filled with size zero bytes and its mtime is set, so the helpers can be driven
     * by size and age.
     */
    private File file(String name, long modified, int size) throws IOException {
        File file = temp.newFile(name);
        Files.write(file.toPath(), new byte[size]);
        file.setLastModified(modified);
        return file;
    }

    @Test
    public void queueLimitsAndSendOrder() throws IOException {
        // A fixed clock keeps file ages independent of the real time.
        long now = 1_800_000_000_000L;
        // This file is one second past the maximum queue age.
        File old = file("old", now - CrashReportFormat.QUEUE_MAX_AGE_MS - 1000, 1);
        File[] recent = new File[22];
        for (int i = 0; i < recent.length; i++) {
            // recent[i] is i seconds old, so recent[0] is the newest.
            recent[i] = file("r" + i, now - i * 1000L, 10);
        }
        File[] all = Arrays.copyOf(recent, 23);
        all[22] = old;
        // Os 20 mais novos ficam; os 2 mais velhos passam da contagem, e o antigo da idade.
        assertEquals(Arrays.asList(old, recent[20], recent[21]), CrashReportFormat.overflow(all, now));
        // big has an mtime in the future, so it is the newest, and on its own it reaches the byte
        // limit. The two older 10-byte files are therefore the ones expected to be trimmed.
        File big = file("big", now + 1000, (int) CrashReportFormat.QUEUE_MAX_BYTES);
        assertEquals(Arrays.asList(recent[0], recent[1]), CrashReportFormat.overflow(new File[] {recent[0], big, recent[1]}, now));

        List<File> order = CrashReportFormat.sendOrder(new File[] {recent[0], recent[6], old, recent[2], recent[9], recent[1]});
        // The expected order is oldest first, and the newest file, recent[0], is expected to be
        // left out.
        assertEquals(Arrays.asList(old, recent[9], recent[6], recent[2], recent[1]), order);
        // A null listing gives an empty list rather than throwing.
        assertTrue(CrashReportFormat.sendOrder(null).isEmpty());
    }

    @Test
    public void responsesThatDropTheReport() {
        // Success codes and rejected requests (400, 413) drop the report. Redirects, rate limiting
        // and server errors keep it for a later retry.
        for (int code : new int[] {200, 204, 400, 413}) {
            assertTrue(code + "", CrashReportFormat.dropAfterResponse(code));
        }
        for (int code : new int[] {301, 429, 500, 503}) {
            assertFalse(code + "", CrashReportFormat.dropAfterResponse(code));
        }
    }

    @Test
    public void sealWritesTheEnvelopeThatThePrivateKeyOpens() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        byte[] sealed = CrashReportFormat.seal("{\"kind\":\"java\"}", pair.getPublic());
        // ByteBuffer reads big-endian. The expected layout is a 4-byte magic, a version byte of 1,
        // a 2-byte length of the wrapped key, the wrapped key, a 12-byte nonce, and the rest as
        // ciphertext.
        ByteBuffer in = ByteBuffer.wrap(sealed);
        byte[] magic = new byte[4];
        in.get(magic);
        assertArrayEquals(CrashReportFormat.MAGIC, magic);
        assertEquals(1, in.get());
        byte[] wrapped = new byte[in.getShort()];
        // A 2048-bit RSA key wraps into 256 bytes.
        assertEquals(256, wrapped.length);
        in.get(wrapped);
        byte[] nonce = new byte[12];
        in.get(nonce);
        byte[] ciphertext = new byte[in.remaining()];
        in.get(ciphertext);

        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPPadding");
        // The OAEP parameters are given explicitly so that both the digest and MGF1 use SHA-256
        // when unwrapping the AES key.
        rsa.init(Cipher.DECRYPT_MODE, pair.getPrivate(), new OAEPParameterSpec(
                "SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
        Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
        gcm.init(Cipher.DECRYPT_MODE, new SecretKeySpec(rsa.doFinal(wrapped), "AES"), new GCMParameterSpec(128, nonce));
        // The GCM plaintext is gzip data, and unpacking it gives back the original JSON.
        byte[] json = new GZIPInputStream(new ByteArrayInputStream(gcm.doFinal(ciphertext))).readAllBytes();
        assertEquals("{\"kind\":\"java\"}", new String(json, StandardCharsets.UTF_8));
    }
}
