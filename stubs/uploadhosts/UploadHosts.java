/*
 * Replacement, on this machine, for the upload services that the hosts talk to (Google's and
 * Tineye's image upload, uploads.im and SmartFile's API). Each uploaded image is stored and served
 * back under /img/<id>. It listens at the address of google_upload_url in remote_config.properties
 * and checks SmartFile's credentials against the key and secret there.
 * On its own: java -cp target/classes uploadhosts.UploadHosts
 */
package uploadhosts;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public final class UploadHosts implements HttpHandler {

    private static HttpServer server;

    private final Properties config;
    private final String address;
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();

    private UploadHosts(Properties config, String address) {
        this.config = config;
        this.address = address;
    }

    /** Starts the server once; later calls find it running. */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        Properties config = new Properties();
        try (InputStream in = UploadHosts.class.getResourceAsStream("/remote_config.properties")) {
            config.load(in);
        }
        URL url = new URL(config.getProperty("google_upload_url"));
        server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
        server.createContext("/", new UploadHosts(config, url.getHost() + ":" + url.getPort()));
        server.start();
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Upload hosts listening on " + server.getAddress());
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = readAll(exchange.getRequestBody());
        if (path.startsWith("/img/") && images.containsKey(path.substring(5))) {
            respond(exchange, 200, "image/jpeg", images.get(path.substring(5)));
        } else if (path.equals("/google/upload")) {
            redirect(exchange, store(exchange, body, "google_upload_key"), "/google/search?id=");
        } else if (path.equals("/google/search")) {
            String id = exchange.getRequestURI().getQuery().replaceAll("^(?:.*&)?id=([^&]*).*$", "$1");
            respond(exchange, 200, "text/html", ("<html><body><img id=\"uploaded-image\" src=\"//" + address
                    + "/img/" + id + "\"></body></html>").getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/tineye/upload")) {
            redirect(exchange, store(exchange, body, "tineye_upload_key"), "/tineye/search/");
        } else if (path.equals("/uploadsim/api")) {
            String id = store(exchange, body, "uploadsim_upload_key");
            String json = id == null
                    ? "{\"status_code\":400,\"status_txt\":\"No image was uploaded\"}"
                    : "{\"status_code\":200,\"status_txt\":\"OK\",\"data\":{\"thumb_url\":\"" + imageUrl(id) + "\"}}";
            respond(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/smartfile/api/2.1/")) {
            smartFile(exchange, path, body);
        } else {
            respond(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private void smartFile(HttpExchange exchange, String path, byte[] body) throws IOException {
        String credentials = config.getProperty("smartfile_api_key") + ":" + config.getProperty("smartfile_api_secret");
        String expected = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
        String json = null;
        int code = 200;
        if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            code = 401;
        } else if (path.endsWith("/path/data/image-search")) {
            String id = store(exchange, body, "smartfile_upload_key");
            json = id == null ? null : "[{\"path\":\"/image-search/" + id + "\",\"name\":\"" + id + "\"}]";
            code = id == null ? 400 : 200;
        } else if (path.endsWith("/link/")) {
            json = "{\"href\":\"http://" + address + "/img/\"}";
            code = 201;
        } else {
            code = 404;
        }
        byte[] answer = (json != null ? json : "Request refused").getBytes(StandardCharsets.UTF_8);
        respond(exchange, code, "application/json", answer);
    }

    /** Stores the multipart part named by the config key; returns its id, or null without one. */
    private String store(HttpExchange exchange, byte[] body, String configKey) {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.contains("boundary=")) {
            return null;
        }
        String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        String field = "; name=\"" + config.getProperty(configKey) + "\"";
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(Pattern.quote("--" + boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd > 0 && part.substring(0, headersEnd).contains(field) && part.endsWith("\r\n")) {
                String id = UUID.randomUUID() + ".jpg";
                images.put(id, part.substring(headersEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
                return id;
            }
        }
        return null;
    }

    private String imageUrl(String id) {
        return "http://" + address + "/img/" + id;
    }

    private void redirect(HttpExchange exchange, String id, String page) throws IOException {
        if (id == null) {
            respond(exchange, 400, "text/plain", "No image was uploaded".getBytes(StandardCharsets.UTF_8));
            return;
        }
        exchange.getResponseHeaders().set("Location", "http://" + address + page + id);
        respond(exchange, 302, "text/plain", new byte[0]);
    }

    private static void respond(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
