// Stand-in for the outside servers the app talks to, which can't be had here: Catbox's upload API
// with the host of the uploaded files, the resolve API and the update host. JDK only.
// Start: java stubs/StubServer.java PORT FOLDER
//   POST /user/api.php      multipart reqtype=fileupload, fileToUpload: stores the file, answers its URL
//   GET  /api/resolve?url=  the link's last path segment names a stored file (with or without .mp4)
//   GET  /app.json          {version, downloadUrl} of the highest app-VERSION.apk in FOLDER
//   GET  /NAME              the file NAME in FOLDER
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.UUID;
import java.util.stream.Stream;

public class StubServer {
    static Path folder;

    public static void main(String[] args) throws IOException {
        folder = Files.createDirectories(Path.of(args[1]));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", StubServer::handle);
        server.start();
        System.out.println("StubServer on port " + args[0] + ", folder " + folder);
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
        if (ex.getRequestMethod().equals("POST")) {
            upload(ex, base);
        } else if (path.equals("/api/resolve")) {
            String query = ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery();
            String url = URLDecoder.decode(query.replaceFirst("^.*?url=", "").replaceFirst("&.*$", ""), StandardCharsets.UTF_8);
            String key = url.replaceAll("/+$", "").replaceFirst("^.*/", "");
            String found = Stream.of(key, key + ".mp4").filter(n -> isStored(n)).findFirst().orElse(null);
            send(ex, 200, "application/json", found == null
                    ? "{\"ok\":false,\"message\":\"No video found for " + key.replace("\"", "") + "\"}"
                    : "{\"ok\":true,\"videoUrl\":\"" + base + found + "\"}");
        } else if (path.equals("/app.json")) {
            try (Stream<Path> files = Files.list(folder)) {
                String version = files.map(p -> p.getFileName().toString())
                        .filter(n -> n.matches("app-[0-9.]+\\.apk"))
                        .map(n -> n.substring(4, n.length() - 4))
                        .max(Comparator.comparing(StubServer::versionParts, Arrays::compare)).orElse(null);
                if (version == null) send(ex, 404, "text/plain", "no update");
                else send(ex, 200, "application/json",
                        "{\"version\":\"" + version + "\",\"downloadUrl\":\"" + base + "app-" + version + ".apk\"}");
            }
        } else if (isStored(path.substring(1))) {
            ex.sendResponseHeaders(200, Files.size(folder.resolve(path.substring(1))));
            try (var out = ex.getResponseBody()) {
                Files.copy(folder.resolve(path.substring(1)), out);
            }
        } else {
            send(ex, 404, "text/plain", "not found");
        }
    }

    static boolean isStored(String name) {
        return !name.isEmpty() && !name.contains("/") && !name.startsWith(".") && Files.isRegularFile(folder.resolve(name));
    }

    static int[] versionParts(String version) {
        return Arrays.stream(version.split("\\.")).filter(s -> !s.isEmpty()).mapToInt(Integer::parseInt).toArray();
    }

    // Catbox-style multipart upload: the part "reqtype" must be "fileupload", the part "fileToUpload" is the file
    static void upload(HttpExchange ex, String base) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] body = ex.getRequestBody().readAllBytes();
        if (type == null || !type.contains("boundary=")) {
            send(ex, 400, "text/plain", "multipart body expected");
            return;
        }
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        // ISO-8859-1 keeps one char per byte, so indexes in the text are indexes in the body
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String reqtype = null, fileName = null;
        byte[] file = null;
        for (int at = text.indexOf(boundary); at >= 0; ) {
            int next = text.indexOf("\r\n" + boundary, at + boundary.length());
            int headersEnd = text.indexOf("\r\n\r\n", at);
            if (next < 0 || headersEnd < 0 || headersEnd > next) break;
            String headers = text.substring(at, headersEnd);
            String name = headers.replaceFirst("(?s).*?name=\"([^\"]*)\".*", "$1");
            if (name.equals("reqtype")) reqtype = text.substring(headersEnd + 4, next);
            if (name.equals("fileToUpload")) {
                fileName = headers.replaceFirst("(?s).*?filename=\"([^\"]*)\".*", "$1");
                file = Arrays.copyOfRange(body, headersEnd + 4, next);
            }
            at = next + 2;
        }
        if (!"fileupload".equals(reqtype) || file == null) {
            send(ex, 412, "text/plain", "reqtype=fileupload and fileToUpload expected");
            return;
        }
        String extension = fileName.contains(".") ? fileName.substring(fileName.lastIndexOf('.')) : ".mp4";
        String stored = UUID.randomUUID().toString().substring(0, 6) + extension.replaceAll("[^A-Za-z0-9.]", "");
        Files.write(folder.resolve(stored), file);
        send(ex, 200, "text/plain", base + stored);
    }

    static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (var out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
