/*
 * Stand-in for the app's backend (feeds, media, uploads and the user account), which is not part
 * of this project. A small HTTP server on 127.0.0.1 that serves a folder:
 *   GET  feed/<path>   -> <folder>/<path>.json
 *   GET/HEAD media/<path> -> <folder>/media/<path>
 *   POST upload        -> applies DELETE / UPDATE items to a notes feed file <folder>/<feedSource>.json
 *                         (an UPDATE of a note the file lacks adds it as a new row; an UPDATE sets the
 *                         row's preview from the new text and stamps the note's dates with the time)
 *   POST account       -> changes the email or password of the one account it keeps in memory
 *                         (seeded from <folder>/account.json when present)
 * Start: java backend.BackendServer <port> <folder>   (port 0 = any free port)
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Iterator;

public class BackendServer {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private final HttpServer server;
    private final File folder;
    private String email = "";
    private String password = "";

    private BackendServer(HttpServer server, File folder) throws IOException {
        this.server = server;
        this.folder = folder;
        File seed = new File(folder, "account.json");
        if (seed.isFile()) {
            JsonObject account = JsonParser.parseString(read(seed)).getAsJsonObject();
            if (account.has("email")) {
                email = account.get("email").getAsString();
            }
            if (account.has("password")) {
                password = account.get("password").getAsString();
            }
        }
    }

    public static BackendServer start(int port, File folder) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        final BackendServer backend = new BackendServer(http, folder);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                backend.handle(exchange);
            }
        });
        http.start();
        return backend;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        BackendServer backend = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Backend serving " + new File(args[1]).getAbsolutePath()
                + " at http://127.0.0.1:" + backend.getPort() + "/");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        String method = exchange.getRequestMethod();
        try {
            if (method.equals("GET") && path.startsWith("feed/")) {
                sendFile(exchange, new File(folder, path.substring(5) + ".json"), "application/json; charset=utf-8");
            } else if ((method.equals("GET") || method.equals("HEAD")) && path.startsWith("media/")) {
                File file = new File(folder, path);
                sendFile(exchange, file, URLConnection.guessContentTypeFromName(file.getName()));
            } else if (method.equals("POST") && path.equals("upload")) {
                JsonArray items = JsonParser.parseString(readBody(exchange)).getAsJsonArray();
                for (JsonElement item : items) {
                    applyUpload(item.getAsJsonObject());
                }
                sendJson(exchange, result(null));
            } else if (method.equals("POST") && path.equals("account")) {
                sendJson(exchange, changeAccount(JsonParser.parseString(readBody(exchange)).getAsJsonObject()));
            } else {
                send(exchange, 404, null, null);
            }
        } catch (RuntimeException e) {
            send(exchange, 400, null, null);
        } finally {
            exchange.close();
        }
    }

    /** Applies one upload item to the notes feed file it names; items for missing files or rows change nothing. */
    private synchronized void applyUpload(JsonObject item) throws IOException {
        File feed = new File(folder, item.get("feedSource").getAsString() + ".json");
        if (!feed.isFile()) {
            return;
        }
        JsonObject table = JsonParser.parseString(read(feed)).getAsJsonObject();
        String itemId = item.get("itemId").getAsString();
        String operation = item.get("operation").getAsString();
        boolean changed = false;
        for (Iterator<JsonElement> rows = table.getAsJsonArray("tableRows").iterator(); rows.hasNext(); ) {
            JsonObject row = rows.next().getAsJsonObject();
            JsonObject handler = row.getAsJsonObject("handler");
            if (handler == null || !handler.has("sapId") || !handler.get("sapId").getAsString().equals(itemId)) {
                continue;
            }
            if (operation.equals("DELETE")) {
                rows.remove();
            } else if (operation.equals("UPDATE")) {
                updateNote(row, handler, item);
            } else {
                continue;
            }
            changed = true;
        }
        if (!changed && operation.equals("UPDATE")) {
            // A note the feed does not hold yet (made in the editor) is added as a new row.
            JsonObject row = new JsonObject();
            JsonObject handler = new JsonObject();
            handler.addProperty("handlerName", "note");
            handler.addProperty("sapId", itemId);
            handler.add("feedSource", item.get("feedSource"));
            handler.add("authProviderId", item.get("providerId"));
            row.add("handler", handler);
            table.getAsJsonArray("tableRows").add(row);
            updateNote(row, handler, item);
            changed = true;
        }
        if (changed) {
            // Written beside the feed, then moved over it, so a reader never sees half a file.
            File written = new File(feed.getPath() + ".new");
            Files.write(written.toPath(), GSON.toJson(table).getBytes(StandardCharsets.UTF_8));
            Files.move(written.toPath(), feed.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        }
    }

    private static void updateNote(JsonObject row, JsonObject handler, JsonObject item) {
        JsonElement data = item.get("data");
        JsonObject note = data.isJsonPrimitive() ? JsonParser.parseString(data.getAsString()).getAsJsonObject()
                : data.getAsJsonObject();
        if (note.has("title")) {
            row.add("name", note.get("title"));
            handler.add("currentTitle", note.get("title"));
        }
        if (note.has("markdown")) {
            handler.add("currentMarkdown", note.get("markdown"));
            // The list's preview: the text without list marks, headings and emphasis.
            row.addProperty("alternative", note.get("markdown").getAsString()
                    .replaceAll("(?m)^\\s*(#+|[-*+>]|\\d+\\.)\\s+|[*_`]", "").trim());
        }
        // The row shows the edited date; a new note is created now.
        String now = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
        if (!handler.has("createdDate")) {
            handler.addProperty("createdDate", now);
        }
        handler.addProperty("updatedDate", now);
        row.addProperty("date", now);
    }

    /**
     * EMAIL: the value is the new address; it must look like one and differ from the kept one.
     * PASSWORD: the value is [current password, new password]; the current one must match.
     */
    private synchronized JsonObject changeAccount(JsonObject request) {
        String type = request.has("settingType") ? request.get("settingType").getAsString() : "";
        JsonElement value = request.get("value");
        if (type.equals("EMAIL")) {
            String address = value != null && value.isJsonPrimitive() ? value.getAsString().trim() : "";
            if (!address.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s.]+")) {
                return result("\"" + address + "\" is not a valid email address.");
            }
            if (address.equalsIgnoreCase(email)) {
                return result("This is already the account's email address.");
            }
            email = address;
            return result(null);
        }
        if (type.equals("PASSWORD")) {
            if (value == null || !value.isJsonArray() || value.getAsJsonArray().size() != 2) {
                return result("Enter the current and the new password.");
            }
            String current = value.getAsJsonArray().get(0).getAsString();
            String next = value.getAsJsonArray().get(1).getAsString();
            if (!current.equals(password)) {
                return result("The current password is not correct.");
            }
            password = next;
            return result(null);
        }
        return result("Unknown setting type.");
    }

    private static JsonObject result(String error) {
        JsonObject result = new JsonObject();
        result.addProperty("success", error == null);
        if (error != null) {
            result.addProperty("error_description", error);
        }
        return result;
    }

    private static void sendFile(HttpExchange exchange, File file, String contentType) throws IOException {
        if (!file.isFile()) {
            send(exchange, 404, null, null);
        } else {
            send(exchange, 200, Files.readAllBytes(file.toPath()), contentType);
        }
    }

    private static void sendJson(HttpExchange exchange, JsonObject body) throws IOException {
        send(exchange, 200, body.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String contentType) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        boolean head = exchange.getRequestMethod().equals("HEAD");
        if (body != null && head) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
        }
        exchange.sendResponseHeaders(status, body == null || head ? -1 : body.length);
        if (body != null && !head) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
