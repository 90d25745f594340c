// Stand-in for the Ixnonia chat server, NOT the real one: a small JDK-only HTTP server with just the
// endpoints the app calls (send text, mark read, call decline, files by token, downloads, a start
// page), written from the app's callers for tests and local runs. It keeps what it was sent so tests
// can check it, and prints one line per request.
// Run: java stubs/server/ru/ixnonia/stubs/ChatServer.java [port] [files-folder]
//   port: first argument, else env IXNONIA_STUB_PORT, else 8088 (bound on 127.0.0.1 only);
//   tokens accepted by /api/files: env IXNONIA_STUB_TOKENS, comma-separated.
package ru.ixnonia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChatServer {
    public record Message(String token, int chatId, String text) {}
    public record Decline(String token, String callId, int chatId, int userId) {}

    private static final Pattern CHAT = Pattern.compile("/api/chats/(\\d{1,9})/(messages|read)");

    private final List<Message> messages = new CopyOnWriteArrayList<>();
    private final Map<String, Long> readMarkers = new ConcurrentHashMap<>();
    private final List<Decline> declines = new CopyOnWriteArrayList<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private HttpServer server;
    private ExecutorService pool;
    private Path folder;

    /** Starts on 127.0.0.1; port 0 takes any free port. folder may be null. Returns the bound port. */
    public int start(int port, Path folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newCachedThreadPool();
        server.setExecutor(pool);
        server.createContext("/", ex -> {
            try {
                handle(ex);
            } catch (Exception e) {
                send(ex, 500, "text/plain", "error: " + e, null);
            }
        });
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) server.stop(0);
        if (pool != null) pool.shutdownNow();
    }

    /** A token that GET /api/files accepts. */
    public ChatServer addToken(String token) { tokens.add(token); return this; }

    /** A file served by GET /api/files/{id} and /files/{id}, ahead of the folder. */
    public ChatServer putFile(String id, byte[] data) { files.put(id, data); return this; }

    public List<Message> messages() { return List.copyOf(messages); }

    /** The last message_id marked read by this token in this chat, or null. */
    public Long readMarker(String token, int chatId) { return readMarkers.get(token + "\n" + chatId); }

    public List<Decline> declines() { return List.copyOf(declines); }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        Matcher chat = CHAT.matcher(path);
        if (method.equals("POST") && chat.matches()) {
            String token = bearer(ex);
            if (token == null) { send(ex, 401, "text/plain", "no bearer token", null); return; }
            int chatId = Integer.parseInt(chat.group(1));
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (chat.group(2).equals("messages")) {
                String text = str(body, "text");
                if (text == null || text.isBlank()) { send(ex, 400, "text/plain", "no text", null); return; }
                messages.add(new Message(token, chatId, text));
                send(ex, 200, "application/json", "{\"ok\":true,\"id\":" + messages.size() + "}",
                        "message #" + messages.size() + " chat=" + chatId + " token=" + token + " text=" + text);
            } else {
                Long id = num(body, "message_id");
                if (id == null) { send(ex, 400, "text/plain", "no message_id", null); return; }
                readMarkers.put(token + "\n" + chatId, id);
                send(ex, 200, "application/json", "{\"ok\":true}",
                        "read chat=" + chatId + " token=" + token + " message_id=" + id);
            }
        } else if (method.equals("POST") && path.equals("/api/calls/decline")) {
            String token = bearer(ex);
            if (token == null) { send(ex, 401, "text/plain", "no bearer token", null); return; }
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String callId = str(body, "call_id");
            Long chatId = num(body, "chat_id"), userId = num(body, "user_id");
            Decline d = new Decline(token, callId == null ? "" : callId,
                    chatId == null ? 0 : chatId.intValue(), userId == null ? 0 : userId.intValue());
            if (d.callId().isBlank() && d.chatId() <= 0) {
                send(ex, 400, "text/plain", "no call_id or chat_id", null);
                return;
            }
            declines.add(d);
            send(ex, 200, "application/json", "{\"ok\":true}", "decline " + d);
        } else if (method.equals("GET") && path.startsWith("/api/files/")) {
            String token = query(ex, "token");
            if (token == null || !tokens.contains(token)) { send(ex, 403, "text/plain", "bad token", null); return; }
            serveFile(ex, path.substring("/api/files/".length()));
        } else if (method.equals("GET") && path.startsWith("/files/")) {
            serveFile(ex, path.substring("/files/".length()));
        } else if (method.equals("GET") && path.equals("/")) {
            send(ex, 200, "text/html; charset=utf-8", "<!doctype html><html><head><meta charset=\"utf-8\">"
                    + "<title>Ixnonia stub</title></head><body><h1>Ixnonia stub</h1>"
                    + "<p>A stand-in for the chat server, not the real one.</p></body></html>", null);
        } else {
            send(ex, 404, "text/plain", "not found", null);
        }
    }

    private void serveFile(HttpExchange ex, String name) throws IOException {
        if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.contains("..")) {
            send(ex, 400, "text/plain", "bad name", null);
            return;
        }
        byte[] data = files.get(name);
        if (data == null && folder != null && Files.isRegularFile(folder.resolve(name))) {
            data = Files.readAllBytes(folder.resolve(name));
        }
        if (data == null) { send(ex, 404, "text/plain", "no such file", null); return; }
        send(ex, 200, mime(name), data, null);
    }

    private static String mime(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        return switch (ext) {
            case "png" -> "image/png";
            case "jpg", "jpeg" -> "image/jpeg";
            case "mp4" -> "video/mp4";
            case "apk" -> "application/vnd.android.package-archive";
            case "html" -> "text/html; charset=utf-8";
            default -> "application/octet-stream";
        };
    }

    private static String bearer(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        if (h == null || !h.startsWith("Bearer ")) return null;
        String t = h.substring(7).trim();
        return t.isEmpty() ? null : t;
    }

    private static String query(HttpExchange ex, String key) {
        String q = ex.getRequestURI().getRawQuery();
        if (q == null) return null;
        for (String part : q.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0 && part.substring(0, eq).equals(key)) {
                return URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    /** A string field of a flat JSON object, unescaped; null when absent. */
    private static String str(String json, String key) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!m.find()) return null;
        String s = m.group(1);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\') { sb.append(c); continue; }
            char e = s.charAt(++i);
            switch (e) {
                case 'n' -> sb.append('\n');
                case 't' -> sb.append('\t');
                case 'r' -> sb.append('\r');
                case 'b' -> sb.append('\b');
                case 'f' -> sb.append('\f');
                case 'u' -> { sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; }
                default -> sb.append(e);
            }
        }
        return sb.toString();
    }

    /** An integer field of a flat JSON object; null when absent. */
    private static Long num(String json, String key) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*(-?\\d{1,18})\\b").matcher(json);
        return m.find() ? Long.valueOf(m.group(1)) : null;
    }

    private static void send(HttpExchange ex, int code, String type, String body, String kept) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8), kept);
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body, String kept) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " -> " + code
                + " (" + body.length + " bytes)" + (kept == null ? "" : " kept " + kept.replace("\n", "\\n")));
    }

    public static void main(String[] args) throws IOException {
        String env = System.getenv("IXNONIA_STUB_PORT");
        int port = Integer.parseInt(args.length > 0 ? args[0] : env != null && !env.isBlank() ? env.trim() : "8088");
        Path folder = args.length > 1 ? Path.of(args[1]) : null;
        ChatServer s = new ChatServer();
        String toks = System.getenv("IXNONIA_STUB_TOKENS");
        if (toks != null) for (String t : toks.split(",")) if (!t.isBlank()) s.addToken(t.trim());
        int bound = s.start(port, folder);
        System.out.println("Ixnonia stub chat server on http://127.0.0.1:" + bound + " files=" + folder
                + " tokens=" + s.tokens.size());
    }
}
