/*
 * Stand-in for the VK API and its sign-in host, which cannot be had here: a small working server
 * on 127.0.0.1 for runs and tests only. Users and tracks come from vk-data.tsv beside this file.
 * Run: java stubs/VKStub.java PORT (from the project's folder); tests call VKStub.start(0).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class VKStub {
    record Track(long id, long owner, String artist, String title, int duration) {
    }

    private final Map<String, String[]> mUsers = new HashMap<>();
    private final List<Track> mTracks = new ArrayList<>();
    private final Map<String, Long> mTokens = new ConcurrentHashMap<>();
    private final HttpServer mServer;

    private VKStub(int port) throws IOException {
        for (String line : Files.readAllLines(Path.of("stubs", "vk-data.tsv"))) {
            String[] f = line.split("\t");
            if (f[0].equals("user")) mUsers.put(f[1], new String[]{f[2], f[3]});
            if (f[0].equals("track")) {
                mTracks.add(new Track(Long.parseLong(f[1]), Long.parseLong(f[2]), f[3], f[4],
                        Integer.parseInt(f[5])));
            }
        }
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public static VKStub start(int port) throws IOException {
        return new VKStub(port);
    }

    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The bytes served for a track: made from its id, some tens of KB. */
    static byte[] trackBytes(long id) {
        byte[] bytes = new byte[20000 + (int) (id % 20) * 1000];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (id * 7 + i * 13);
        return bytes;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        if (path.equals("/token")) {
            // Only username and password are checked. VK's direct-auth token endpoint also
            // requires client_id, client_secret and grant_type, which this stub ignores.
            String[] user = mUsers.get(query.getOrDefault("username", ""));
            if (user != null && user[0].equals(query.get("password"))) {
                String token = UUID.randomUUID().toString().replace("-", "");
                mTokens.put(token, Long.parseLong(user[1]));
                send(exchange, 200, "{\"access_token\": \"" + token + "\", \"expires_in\": 0, \"user_id\": " + user[1] + "}");
            } else {
                send(exchange, 401, "{\"error\": \"invalid_client\", \"error_description\": \"Username or password is incorrect\"}");
            }
        } else if (path.startsWith("/audio/")) {
            String name = path.substring("/audio/".length());
            Track track = mTracks.stream().filter(t -> name.equals(t.owner() + "_" + t.id() + ".mp3"))
                    .findFirst().orElse(null);
            if (track == null) {
                send(exchange, 404, "");
            } else {
                send(exchange, 200, trackBytes(track.id()));
            }
        } else if (!mTokens.containsKey(query.getOrDefault("access_token", ""))) {
            send(exchange, 200, error(5, "User authorization failed: invalid access_token"));
        } else if (path.equals("/method/audio.get")) {
            // A missing owner_id matches no track here and gives an empty page, whereas VK's
            // audio.get defaults to the current user.
            String owner = query.getOrDefault("owner_id", "");
            sendPage(exchange, query, mTracks.stream().filter(t -> owner.equals(String.valueOf(t.owner())))
                    .collect(Collectors.toList()));
        } else if (path.equals("/method/audio.search")) {
            String q = query.getOrDefault("q", "").toLowerCase(Locale.ROOT);
            if (q.isEmpty()) {
                send(exchange, 200, error(100, "One of the parameters specified was missing or invalid: q is undefined"));
                return;
            }
            sendPage(exchange, query, mTracks.stream().filter(t -> (t.artist() + "\n" + t.title())
                    .toLowerCase(Locale.ROOT).contains(q)).collect(Collectors.toList()));
        } else {
            send(exchange, 200, error(3, "Unknown method passed"));
        }
    }

    private void sendPage(HttpExchange exchange, Map<String, String> query, List<Track> found)
            throws IOException {
        int offset = Math.min(Integer.parseInt(query.getOrDefault("offset", "0")), found.size());
        int count = Integer.parseInt(query.getOrDefault("count", "100"));
        String items = found.subList(offset, Math.min(found.size(), offset + count)).stream()
                .map(t -> "{\"id\": " + t.id() + ", \"owner_id\": " + t.owner() + ", \"artist\": " + quote(t.artist())
                        + ", \"title\": " + quote(t.title()) + ", \"duration\": " + t.duration() + ", \"url\": \""
                        + url() + "/audio/" + t.owner() + "_" + t.id() + ".mp3\"}")
                .collect(Collectors.joining(", "));
        send(exchange, 200, "{\"response\": {\"count\": " + found.size() + ", \"items\": [" + items + "]}}");
    }

    private static String error(int code, String message) {
        return "{\"error\": {\"error_code\": " + code + ", \"error_msg\": " + quote(message) + "}}";
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(exchange, status, json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        System.out.println("VK stand-in on " + start(Integer.parseInt(args[0])).url());
    }
}
