/*
 * Stand-in for the config and file server that UpdateJobService reaches through ServerLink: a
 * small HTTP server on this machine, at the host, port and path that the server_url resource
 * names. It serves only what the host publishes into it:
 * - GET <path><item>%7c<version> with the config key answers the config JSON
 *   {item: {version: {key: fileUrl}}} of the files published for that item and version, 200 with
 *   an empty body when the item has no file of that version, 400 for an item that nothing was
 *   published under;
 * - GET /files/<name> with the file key answers the file with the headers UpdateJobService reads:
 *   etag (MD5 of the file), Expires (now plus the server's max age) and revision (how many times
 *   the name was published); 304 when If-None-Match is the etag, 404 for an unknown name;
 * - any other x-api-key gets 403.
 * It writes its own responses on a plain socket: the JDK's HttpServer rewrites header names
 * ("etag" to "Etag"), and the JVM's HttpURLConnection, which the code runs on under Robolectric,
 * looks names up case-sensitively (Android's does not), so the names go out as the code reads them.
 */
package com.qualcomm.qti.qms.service.connectionsecurity.cloud;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

public class ConfigServer implements AutoCloseable {
    private final URI base;
    private final String configKey;
    private final String fileKey;
    private final long maxAgeMillis;
    private final ServerSocket socket;
    private final Thread thread;
    /** item -> version -> key -> file URL */
    private final Map<String, Map<String, Map<String, String>>> config = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, String> etags = new HashMap<>();
    private final Map<String, Integer> revisions = new HashMap<>();

    public ConfigServer(String serverUrl, String configKey, String fileKey, long maxAgeMillis)
            throws IOException {
        this.base = URI.create(serverUrl);
        this.configKey = configKey;
        this.fileKey = fileKey;
        this.maxAgeMillis = maxAgeMillis;
        socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getByName(base.getHost()), base.getPort()));
        thread = new Thread(this::serve, "config-server");
        thread.setDaemon(true);
        thread.start();
    }

    /** Publishes a file and names its URL under key in the config of item and version. */
    public synchronized void publish(String item, String version, String key, String name,
            byte[] content) {
        files.put(name, content);
        etags.put(name, md5(content));
        revisions.merge(name, 1, Integer::sum);
        config.computeIfAbsent(item, i -> new HashMap<>()).computeIfAbsent(version,
                v -> new HashMap<>()).put(key, base.resolve("/files/" + name).toString());
    }

    /** A transfer fault: the file's bytes arrive as these, under the published file's etag. */
    public synchronized void damage(String name, byte[] content) {
        files.put(name, content);
    }

    @Override
    public void close() throws Exception {
        socket.close();
        thread.join();
    }

    private void serve() {
        while (!socket.isClosed()) {
            try (Socket s = socket.accept()) {
                Map<String, String> headers = new HashMap<>();
                String[] request = readLine(s.getInputStream()).split(" ");
                for (String line; !(line = readLine(s.getInputStream())).isEmpty(); ) {
                    int colon = line.indexOf(':');
                    headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT),
                            line.substring(colon + 1).trim());
                }
                answer(URLDecoder.decode(URI.create(request[1]).getRawPath(), "UTF-8"),
                        headers, s.getOutputStream());
            } catch (Exception e) {
                // closed, or the client went away
            }
        }
    }

    private synchronized void answer(String path, Map<String, String> headers, OutputStream out)
            throws Exception {
        String apiKey = headers.get("x-api-key");
        if (path.startsWith(base.getPath())) {
            if (!configKey.equals(apiKey)) {
                fail(out, 403, "Forbidden");
                return;
            }
            String[] itemVersion = path.substring(base.getPath().length()).split("\\|");
            Map<String, Map<String, String>> versions = config.get(itemVersion[0]);
            if (versions == null || itemVersion.length != 2) {
                fail(out, 400, "Bad Request");
                return;
            }
            Map<String, String> keys = versions.get(itemVersion[1]);
            String body = keys == null ? "" : new JSONObject().put(itemVersion[0],
                    new JSONObject().put(itemVersion[1], new JSONObject(keys))).toString();
            respond(out, 200, "OK", "", body.getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/files/")) {
            String name = path.substring("/files/".length());
            if (!fileKey.equals(apiKey)) {
                fail(out, 403, "Forbidden");
            } else if (!files.containsKey(name)) {
                fail(out, 404, "Not Found");
            } else if (etags.get(name).equals(headers.get("if-none-match"))) {
                respond(out, 304, "Not Modified", "etag: " + etags.get(name) + "\r\n", null);
            } else {
                SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz",
                        Locale.US);
                http.setTimeZone(TimeZone.getTimeZone("GMT"));
                respond(out, 200, "OK", "etag: " + etags.get(name) + "\r\nExpires: "
                        + http.format(new Date(System.currentTimeMillis() + maxAgeMillis))
                        + "\r\nrevision: " + revisions.get(name) + "\r\n", files.get(name));
            }
        } else {
            fail(out, 404, "Not Found");
        }
    }

    /** Error answers carry their reason as the body, as servers do. */
    private static void fail(OutputStream out, int code, String reason) throws IOException {
        respond(out, code, reason, "", reason.getBytes(StandardCharsets.UTF_8));
    }

    private static void respond(OutputStream out, int code, String reason, String headers,
            byte[] body) throws IOException {
        String head = "HTTP/1.1 " + code + " " + reason + "\r\n" + headers + "Connection: close\r\n"
                + (body == null ? "" : "Content-Length: " + body.length + "\r\n") + "\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        if (body != null) {
            out.write(body);
        }
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != '\n'; ) {
            if (b < 0) {
                throw new IOException("connection closed");
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    private static String md5(byte[] content) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(content)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
