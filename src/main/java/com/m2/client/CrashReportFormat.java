/*
 * Turns a raw syserr log into a short, masked excerpt, builds a small JSON report, and seals it
 * into an encrypted binary envelope for upload. It also decides which queued report files to send
 * and which to delete. sanitizeSyserr walks the log line by line with a small state machine: it
 * tracks traceback frames, joins exception lines that arrive split across lines, and passes each
 * kept line through redactLine. toJson and map build the report body, seal encrypts it with a key
 * read by publicKey, and sendOrder, dropAfterResponse and overflow manage the queue by file
 * timestamps and sizes.
 */
package com.m2.client;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

/**
 * Relatório de crash: sanitização do syserr, montagem do JSON e envelope cifrado.
 */
final class CrashReportFormat {

    /** Janela da sanitização: só os últimos caracteres do resultado são mantidos. */
    static final int MAX_SYSERR_CHARS = 64 * 1024;

    /** Limite de caracteres de um trace. */
    static final int MAX_TRACE_CHARS = 128 * 1024;

    /** Limite de bytes de um relatório. */
    static final int MAX_REPORT_BYTES = 256 * 1024;

    /** Política de fila: quantidade de arquivos, tamanho total e idade máxima. */
    static final int QUEUE_MAX_FILES = 20;

    /**
     * 2 * 1024 * 1024 = 2,097,152 bytes. overflow compares this against a running total that
     * starts from the newest file.
     */
    static final long QUEUE_MAX_BYTES = 2 * 1024 * 1024;
    /**
     * 7 * 24 * 3600 * 1000 = 604,800,000 ms, which is seven days.
     */
    static final long QUEUE_MAX_AGE_MS = 7L * 24 * 3600 * 1000;

    /** Máximo de relatórios enviados por inicialização. */
    static final int SEND_PER_START = 5;

    /**
     * Quais arquivos da fila enviar: dos mais antigos para os mais novos,
     * limitado a {@link #SEND_PER_START}.
     */
    static List<File> sendOrder(File[] files) {
        // A null array gives an empty, modifiable list rather than an exception.
        if (files == null) {
            return new ArrayList<File>();
        }
        List<File> ordered = new ArrayList<File>(Arrays.asList(files));
        // Sorts ascending by modification time, so the oldest files come first. Collections.sort
        // is stable, so files with equal times keep their array order.
        Collections.sort(ordered,
                (f1, f2) -> Long.compare(f1.lastModified(), f2.lastModified()));
        // The result is a subList view of the sorted copy. With 8 files it returns the 5 oldest;
        // with 3 it returns all of them.
        return ordered.subList(0, Math.min(ordered.size(), SEND_PER_START));
    }

    /**
     * Resposta do servidor após a qual o arquivo é apagado: 2xx, 400 e 413.
     * Qualquer outra resposta mantém o arquivo para nova tentativa.
     */
    static boolean dropAfterResponse(int code) {
        // For example, 204 or 413 deletes the file, while 500, 429 or a 3xx code keeps it queued.
        return (code >= 200 && code < 300) || code == 400 || code == 413;
    }

    /**
     * Written as the fifth byte of the envelope, right after MAGIC.
     */
    static final byte VERSION = 1;
    /** Identificador binário do envelope: "M2CR". */
    static final byte[] MAGIC = {'M', '2', 'C', 'R'};
    /** Qualquer linha com cara de erro é preservada. */
    private static final Pattern ERROR_WORDS =
            Pattern.compile("Traceback|Error|ERROR|Exception|error|exception|failed|falh");
    private static final Pattern IPV4 = Pattern.compile("\\b\\d{1,3}(?:\\.\\d{1,3}){3}\\b");
    private static final Pattern EMAIL =
            Pattern.compile("[\\w.+-]+@[\\w-]+(?:\\.[\\w-]+)+");
    /**
     * Case-insensitive. Group 1 is the key, group 2 the separator and group 3 the value. The value
     * runs until whitespace, a comma, a semicolon or a closing parenthesis, so "User=bob, x"
     * becomes "User=<redacted>, x".
     */
    private static final Pattern KEY_VALUE = Pattern.compile(
            "(?i)\\b(login|id|name|user\\w*|pass\\w*|pwd|account|conta|senha|nome"
                    + "|char\\w*|player)(\\s*[=:]\\s*)([^\\s,;)]+)");
    /**
     * Matches a whole single- or double-quoted span. redactLine replaces each match with '<str>'.
     */
    private static final Pattern QUOTED = Pattern.compile("'[^']*'|\"[^\"]*\"");
    // Frames e linhas com erro de CÓDIGO não têm os textos entre aspas mascarados.
    private static final Pattern FILE_LINE = Pattern.compile("^\\s*File \"");
    /**
     * When one of these code error types is present, quoted text stays visible in that line.
     */
    private static final Pattern CODE_ERROR = Pattern.compile(
            "\\b(NameError|AttributeError|ImportError|UnboundLocalError|SyntaxError"
                    + "|TypeError|IndentationError):");
    /** Prefixo de tempo de uma linha do syserr. */
    private static final Pattern LINE_TIME = Pattern.compile("^\\d{4}(?: [\\d:]+)? :: ");
    /** Nome de classe de exceção, que pode vir quebrado em linhas por um ponto solitário. */
    private static final Pattern EXC_TYPE = Pattern.compile("[A-Za-z_][\\w.]*");

    /**
     * Only static members are used; the class is never instantiated.
     */
    private CrashReportFormat() {
    }

    /**
     * Reduz o syserr ao que importa: tracebacks com seus frames e a linha da exceção,
     * e as demais linhas com cara de erro. Frames repetidos colapsam. O resultado é
     * limitado aos últimos {@link #MAX_SYSERR_CHARS} caracteres.
     */
    static String sanitizeSyserr(String syserr) {
        if (syserr == null || syserr.isEmpty()) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        StringBuilder pending = new StringBuilder();
        String pendingStart = null; // prefixo de tempo da linha que abriu a junta
        String lastFrame = null;
        int repeats = 0;
        boolean closedHadColon = false; // se a junta já recebeu o ":"
        boolean closedHadMessage = false; // se a junta já recebeu a mensagem
        boolean inTraceback = false;
        // The -1 limit keeps trailing empty strings, so a final empty line can still close an open
        // join.
        for (String line : syserr.split("\r?\n", -1)) {
            Matcher lt = LINE_TIME.matcher(line);
            // The time prefix is split off so every test below runs on the line's content. Kept
            // lines are still output with their prefix.
            String timePrefix = lt.find() ? line.substring(0, lt.end()) : "";
            String rest = line.substring(timePrefix.length());
            // Junta aberta: a linha da exceção pode vir quebrada em várias linhas
            // (tipo, ".", ":" e mensagem); junta tudo antes de redigir.
            if (pendingStart != null) {
                // Pieces are still joined only while no colon has arrived and the text so far is a
                // dotted identifier.
                boolean sameJoin = !closedHadColon && EXC_TYPE.matcher(pending).matches();
                if (sameJoin && rest.equals(".")) {
                    pending.append('.');
                    continue;
                } else if (sameJoin
                        && pending.charAt(pending.length() - 1) == '.'
                        && EXC_TYPE.matcher(rest).matches()) {
                    // The pattern "foo", ".", "Bar", ":", "msg" builds up as "foo", "foo.",
                    // "foo.Bar", then receives the colon and message to become "foo.Bar: msg".
                    pending.append(rest);
                    continue;
                } else if (sameJoin
                        && pending.charAt(pending.length() - 1) != '.'
                        && rest.trim().equals(":")) {
                    // The colon is only recorded here. It is written together with the message at
                    // the next step, so a join that gets no message is output without a colon.
                    closedHadColon = true;
                    continue;
                } else if (closedHadColon
                        && !closedHadMessage
                        && !rest.isEmpty()) {
                    pending.append(": ").append(rest);
                    closedHadMessage = true;
                    continue;
                } else {
                    // Any other line closes the join and writes it under the time prefix of the
                    // line that opened it. Unless it is empty, the closing line then goes through
                    // the normal checks below with inTraceback false.
                    out.append(redactLine(pendingStart + pending)).append('\n');
                    pendingStart = null;
                    if (rest.isEmpty()) {
                        continue;
                    }
                }
            }
            if (inTraceback) {
                if (rest.trim().isEmpty()) {
                    continue;
                }
                // A frame is a line whose content starts with whitespace. An identical frame
                // directly after another is only counted, not written again.
                if (Character.isWhitespace(rest.charAt(0))) { // frame do traceback
                    if (rest.equals(lastFrame)) {
                        repeats++;
                    } else {
                        appendRepeats(out, repeats);
                        out.append(redactLine(line)).append('\n');
                        lastFrame = rest;
                        repeats = 0;
                    }
                    continue;
                }
                // A non-frame line ends any run of repeated frames, so the count is written before
                // the line that follows it.
                appendRepeats(out, repeats); // linha não-frame: novo traceback ou linha da exceção
                // A nested Traceback keeps the traceback state and falls through to the check
                // below, which writes the line itself.
                if (rest.contains("Traceback")) {
                    repeats = 0;
                    lastFrame = null;
                } else {
                    // Any other non-frame line is taken as the exception line and opens a join.
                    // Even an empty time prefix is non-null, which marks the join as open.
                    pending.setLength(0);
                    pending.append(rest);
                    repeats = 0;
                    closedHadColon = false;
                    inTraceback = false;
                    closedHadMessage = false;
                    pendingStart = timePrefix;
                    lastFrame = null;
                    continue;
                }
            }
            if (rest.contains("Traceback")) {
                out.append(redactLine(line)).append('\n');
                inTraceback = true;
            } else if (ERROR_WORDS.matcher(line).find()) {
                out.append(redactLine(line)).append('\n');
            }
        }
        // Writes the count for a repeat run that was still open when the text ended.
        appendRepeats(out, repeats);
        if (pendingStart != null) { // texto terminou com a junta aberta
            out.append(redactLine(pendingStart + pending)).append('\n');
        }
        // Keeps the last 65,536 characters, so the cut can begin in the middle of a line.
        if (out.length() > MAX_SYSERR_CHARS) {
            return out.substring(out.length() - MAX_SYSERR_CHARS);
        }
        return out.toString();
    }

    private static void appendRepeats(StringBuilder out, int repeats) {
        if (repeats > 0) {
            // Appears after the first copy of a frame. Four identical frames in a row show the
            // frame once, then "mais 3 vezes".
            out.append("    (o frame acima se repete mais ").append(repeats).append(" vezes)\n");
        }
    }

    /**
     * Redige uma linha: linhas com "intrologin" (exceto frames) somem inteiras; IPs, e-mails
     * e valores de chave=valor são mascarados; textos entre aspas também, exceto em frames
     * e em linhas com erro de código.
     */
    static String redactLine(String linha) {
        Matcher t = LINE_TIME.matcher(linha);
        String content = t.find() ? linha.substring(t.end()) : linha;
        boolean fileLine = FILE_LINE.matcher(content).find();
        // The check is lowercased, so any casing matches. Frame lines that name a file are never
        // dropped by it.
        if (linha.toLowerCase(Locale.ROOT).contains("intrologin") && !fileLine) {
            return "<redacted>";
        }
        // The masks run in order on the full line, prefix included: IPs, then e-mails, then
        // key=value values.
        String out = IPV4.matcher(linha).replaceAll("<ip>");
        out = EMAIL.matcher(out).replaceAll("<email>");
        out = KEY_VALUE.matcher(out).replaceAll("$1$2<redacted>");
        // CODE_ERROR is tested on the already masked text.
        if (fileLine || CODE_ERROR.matcher(out).find()) {
            return out;
        }
        return QUOTED.matcher(out).replaceAll("'<str>'");
    }

    static boolean hasErrors(String syserr) {
        // True for any text with a non-blank character, even if it holds no error words.
        return syserr != null && !syserr.trim().isEmpty();
    }

    /** repeat_key: SHA-256 do texto sem os prefixos de tempo das linhas. */
    static String repeatKey(String text) {
        // Two logs that differ only in their timestamps give the same key. Null is hashed as the
        // empty string.
        return sha256Hex(SYSERR_TIME.matcher(text == null ? "" : text).replaceAll(""));
    }

    /**
     * Unlike LINE_TIME, the time part is required here, and (?m) lets it match at the start of
     * every line.
     */
    private static final Pattern SYSERR_TIME =
            Pattern.compile("(?m)^\\d{4} [\\d:]+ :: ");

    /** SHA-256 hex — fingerprint do {@link #repeatKey}. */
    static String sha256Hex(String text) {
        MessageDigest digest;
        try { digest = MessageDigest.getInstance("SHA-256"); }
        catch (GeneralSecurityException e) { throw new IllegalStateException(e); }
        // The 32-byte digest of the UTF-8 bytes becomes 64 lowercase hex characters.
        byte[] hash = digest.digest(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : hash) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    /** Só os últimos {@code max} caracteres. */
    static String tail(String text, int max) {
        if (text == null) {
            return "";
        }
        // For example, tail("abcdef", 4) returns "cdef".
        return text.length() <= max ? text : text.substring(text.length() - max);
    }

    /** Valor de uma linha "chave=valor" do texto da sessão, ou "" se ausente. */
    static String sessionValue(String session, String key) {
        if (session == null) {
            return "";
        }
        // The first matching line wins. The key comparison is case-sensitive and only the value is
        // trimmed, so "name= abc " gives "abc".
        for (String line : session.split("\r?\n")) {
            if (line.startsWith(key + "=")) {
                return line.substring(key.length() + 1).trim();
            }
        }
        return "";
    }

    /** Valor da linha "uptime N"; {@code -1} se ausente. */
    static long uptime(String trace) {
        // The line must be exactly "uptime" followed by digits. More digits than a long can hold
        // make parseLong throw NumberFormatException.
        Matcher m = Pattern.compile("(?m)^uptime (\\d+)$").matcher(trace == null ? "" : trace);
        return m.find() ? Long.parseLong(m.group(1)) : -1;
    }

    /**
     * JSON mínimo: mapas, números, booleanos e null; o resto vira string.
     */
    static String toJson(Map<String, ?> data) {
        StringBuilder out = new StringBuilder();
        appendValue(out, data);
        return out.toString();
    }

    private static void appendValue(StringBuilder out, Object value) {
        if (value == null) {
            out.append("null");
        } else if (value instanceof Number || value instanceof Boolean) {
            // Numbers and booleans are written through their toString. Lists and other objects
            // fall to the string branch.
            out.append(value);
        } else if (value instanceof Map) {
            out.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (!first) {
                    out.append(',');
                }
                first = false;
                // Keys pass through String.valueOf, so a null key is written as "null".
                appendString(out, String.valueOf(entry.getKey()));
                out.append(':');
                appendValue(out, entry.getValue());
            }
            out.append('}');
        } else {
            appendString(out, value.toString());
        }
    }

    private static void appendString(StringBuilder out, String text) {
        out.append('"');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '"':
                    out.append("\\\"");
                    break;
                case '\\':
                    out.append("\\\\");
                    break;
                case '\n':
                    out.append("\\n");
                    break;
                case '\r':
                    out.append("\\r");
                    break;
                case '\t':
                    out.append("\\t");
                    break;
                default:
                    if (c < 0x20) {
                        out.append(String.format("\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
            }
        }
        out.append('"');
    }

    /** LinkedHashMap para o {@link #toJson}, preservando a ordem das chaves. */
    static Map<String, Object> map() {
        // Insertion order is kept, so the JSON fields come out in the order they were put.
        return new LinkedHashMap<>();
    }

    /** Lê a chave pública RSA X.509 (DER em Base64). */
    static PublicKey publicKey(String base64Der) throws GeneralSecurityException {
        // The input is trimmed before Base64 decoding. Text that is not valid Base64 makes the
        // decoder throw IllegalArgumentException.
        byte[] der = Base64.getDecoder().decode(base64Der.trim());
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
    }

    /**
     * Sela o JSON: gzip, então AES-256-GCM com chave efêmera, e a chave AES cifrada com
     * RSA-OAEP-SHA256. Formato do envelope:
     *
     * <pre>
     *   [MAGIC "M2CR"][VERSION=1][uint16 len_wrapped_key][wrapped_key]
     *       [nonce GCM 12B][ciphertext+tag]
     * </pre>
     */
    static byte[] seal(String json, PublicKey publicKey) throws GeneralSecurityException, IOException {
        ByteArrayOutputStream gzipBytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(gzipBytes)) {
            gzip.write(json.getBytes(StandardCharsets.UTF_8));
        }
        KeyGenerator keyGen = KeyGenerator.getInstance("AES");
        keyGen.init(256);
        // A new AES key is made for every report, and only its RSA-wrapped form leaves this
        // method.
        SecretKey reportKey = keyGen.generateKey();
        byte[] nonce = new byte[12];
        // Each call draws a fresh 12-byte random nonce for the GCM key.
        new SecureRandom().nextBytes(nonce);
        Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
        gcm.init(Cipher.ENCRYPT_MODE, reportKey, new GCMParameterSpec(128, nonce));
        // doFinal appends the 128-bit authentication tag to the ciphertext.
        byte[] ciphertext = gcm.doFinal(gzipBytes.toByteArray());
        // OAEP com SHA-256 e MGF1-SHA256, label vazio.
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPPadding");
        rsa.init(Cipher.ENCRYPT_MODE, publicKey, new OAEPParameterSpec(
                "SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
        // Wraps the 32 raw AES key bytes. The wrapped length equals the RSA modulus size, for
        // example 256 bytes for a 2048-bit key.
        byte[] wrappedKey = rsa.doFinal(reportKey.getEncoded());
        // Size is 4 magic bytes plus 1 version byte plus 2 length bytes, then the key, nonce and
        // ciphertext. A 2048-bit key gives a 275-byte header before the ciphertext.
        ByteBuffer out = ByteBuffer.allocate(
                MAGIC.length + 3 + wrappedKey.length + nonce.length + ciphertext.length);
        // ByteBuffer writes the key length big-endian.
        out.put(MAGIC).put(VERSION).putShort((short) wrappedKey.length)
                .put(wrappedKey).put(nonce).put(ciphertext);
        return out.array();
    }

    /**
     * Quais arquivos da fila apagar: os velhos demais e, contando dos mais novos,
     * os que passam de {@link #QUEUE_MAX_FILES} ou de {@link #QUEUE_MAX_BYTES}.
     */
    static List<File> overflow(File[] files, long nowMs) {
        List<File> dead = new ArrayList<>();
        if (files == null) {
            return dead;
        }
        List<File> alive = new ArrayList<>();
        for (File file : files) {
            // Age must exceed seven days strictly. Files this old are removed before the count and
            // size checks.
            if (nowMs - file.lastModified() > QUEUE_MAX_AGE_MS) {
                dead.add(file);
            } else {
                alive.add(file);
            }
        }
        // Newest first, so the files beyond the limits are the oldest ones.
        alive.sort((f1, f2) -> Long.compare(f2.lastModified(), f1.lastModified()));
        long bytes = 0;
        for (int i = 0; i < alive.size(); i++) {
            File file = alive.get(i);
            bytes += file.length();
            // The total keeps growing, so once it passes the limit every older file is also
            // dropped. With 25 files of 102,400 bytes, the first 20 total 2,048,000 bytes, and the
            // 21st is over both limits.
            if (i >= QUEUE_MAX_FILES || bytes > QUEUE_MAX_BYTES) {
                dead.add(file);
            }
        }
        return dead;
    }
}
