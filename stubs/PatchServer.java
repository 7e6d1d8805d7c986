/*
 * Stand-in for the game's patch server, which can't be had here. It serves one folder over HTTP
 * on 127.0.0.1: at start it writes the manifest ("sha256 size path" a line, paths relative and
 * '/'-separated) of the folder's files, signs it with a fresh EC P-256 key (SHA256withECDSA,
 * base64 DER in manifest.sig), and serves manifest.txt, manifest.sig and every file, honouring
 * "Range: bytes=N-" with 206. Run alone: java stubs.PatchServer FOLDER [PORT]; it prints its URL
 * and its public key (base64 X.509, for m2.patch.key).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class PatchServer {

    public final String url;
    public final String key;
    private final HttpServer http;

    private PatchServer(HttpServer http, String key) {
        this.http = http;
        this.key = key;
        this.url = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public static PatchServer start(File folder, int port) throws Exception {
        Path root = folder.toPath();
        StringBuilder manifest = new StringBuilder();
        List<Path> files;
        try (Stream<Path> walk = Files.walk(root)) {
            files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        for (Path file : files) {
            byte[] data = Files.readAllBytes(file);
            String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
            String path = root.relativize(file).toString().replace(File.separatorChar, '/');
            manifest.append(sha).append(' ').append(data.length).append(' ').append(path).append('\n');
        }
        byte[] manifestBytes = manifest.toString().getBytes(StandardCharsets.UTF_8);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair pair = generator.generateKeyPair();
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(pair.getPrivate());
        signer.update(manifestBytes);
        byte[] signature = Base64.getEncoder().encode(signer.sign());

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath().substring(1);
            Path file = root.resolve(path).normalize();
            if (path.equals("manifest.txt")) {
                answer(exchange, manifestBytes, path);
            } else if (path.equals("manifest.sig")) {
                answer(exchange, signature, path);
            } else if (file.startsWith(root) && Files.isRegularFile(file)) {
                answer(exchange, Files.readAllBytes(file), path);
            } else {
                System.out.println("patch: GET /" + path + " 404");
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        });
        http.start();
        return new PatchServer(http, Base64.getEncoder().encodeToString(pair.getPublic().getEncoded()));
    }

    private static void answer(HttpExchange exchange, byte[] data, String path) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        int from = 0;
        if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
            from = Integer.parseInt(range.substring(6, range.length() - 1));
        }
        int code = from > 0 && from < data.length ? 206 : 200;
        if (code == 206) {
            exchange.getResponseHeaders().set("Content-Range",
                    "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
        } else {
            from = 0;
        }
        System.out.println("patch: GET /" + path + " " + code + (code == 206 ? " " + range : ""));
        exchange.sendResponseHeaders(code, data.length - from);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data, from, data.length - from);
        }
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws Exception {
        PatchServer server = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("patch: url " + server.url);
        System.out.println("patch: key " + server.key);
    }
}
