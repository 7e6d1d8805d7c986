/*
 * Stand-in for the crash report server, which can't be had here. It takes POSTed
 * application/octet-stream bodies on 127.0.0.1, checks the envelope that CrashReportFormat.seal
 * writes ("M2CR", version 1, a uint16 wrapped-key length and that many key bytes, then a 12-byte
 * nonce and a ciphertext at least as long as the 16-byte GCM tag), stores each good body as a
 * file in its folder and answers 204; a body that fails the check gets 400, one it can't store
 * 500. It has no private key and decrypts nothing. Run alone: java stubs.CrashServer FOLDER [PORT].
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

public final class CrashServer {

    public final String url;
    private final HttpServer http;

    private CrashServer(HttpServer http) {
        this.http = http;
        this.url = "http://127.0.0.1:" + http.getAddress().getPort() + "/crash";
    }

    public static CrashServer start(File folder, int port) throws IOException {
        AtomicInteger count = new AtomicInteger();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/crash", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            int code = 400;
            if (exchange.getRequestMethod().equals("POST") && sealed(body)) {
                try {
                    Files.write(new File(folder, count.incrementAndGet() + ".m2cr").toPath(), body);
                    code = 204;
                } catch (IOException error) {
                    code = 500;
                }
            }
            System.out.println("crash: POST " + body.length + " bytes " + code);
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
        });
        http.start();
        return new CrashServer(http);
    }

    /** MAGIC, VERSION, uint16 key length, key, nonce (12) and ciphertext with its tag (16 or more). */
    static boolean sealed(byte[] body) {
        if (body.length < 7 || body[0] != 'M' || body[1] != '2' || body[2] != 'C' || body[3] != 'R'
                || body[4] != 1) {
            return false;
        }
        int keyLength = ByteBuffer.wrap(body, 5, 2).getShort() & 0xFFFF;
        return keyLength > 0 && body.length >= 7 + keyLength + 12 + 16;
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        File folder = new File(args[0]);
        folder.mkdirs();
        CrashServer server = start(folder, args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("crash: url " + server.url);
    }
}
