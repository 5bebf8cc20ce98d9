// Replacement for the app's web service (Constants.url), which can't be had here. It takes the
// form posts that RequestTask sends (cmd, version, user, and regId / state / Notifications) and
// answers the JSON that util.GSonData reads, for the employees, notifications and tasks that it
// loads from a data file (data.json beside it). States change in memory only.
// Start: mvn -q compile exec:java -Dexec.mainClass=webservice.WebService
//        [-Dwebservice.port=8080] [-Dwebservice.data=stubs/webservice/data.json] [-Dwebservice.version=1.2]
package webservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class WebService {
    /**
     * The top-level "employees" array from the data file. answer reads and changes these objects
     * in place, for example notification states and regId, so changes last only as long as this
     * instance.
     */
    private final JsonArray employees;
    private final String version;
    private HttpServer server;

    public WebService(Path dataFile, String version) throws IOException {
        this.employees = JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject().getAsJsonArray("employees");
        this.version = version;
    }

    /** Listens on 127.0.0.1 (port 0: a free one) and gives the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // A single context on "/" serves every path and method alike. A GET with an empty body
        // gives an empty form, so the reply is an Error saying that cmd is missing.
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Every reply is HTTP 200; failures are reported inside the JSON, with cmd set to
            // "Error".
            byte[] reply = answer(parseForm(body)).toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            // The length is that of the UTF-8 bytes, not the characters, because accented text
            // such as "Petición" takes more bytes than characters.
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        // When port 0 was asked for, this gives the port that was actually bound.
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    // A form body (application/x-www-form-urlencoded): a pair whose encoding is malformed is left out.
    static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            try {
                if (equals > 0) form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                // left out, as form parsers do
            }
        }
        return form;
    }

    /**
     * Synchronized, so concurrent requests change the shared employee objects one at a time. The
     * reply echoes cmd and the server's version before any check, and error only adds to it.
     */
    synchronized JsonObject answer(Map<String, String> form) {
        JsonObject reply = new JsonObject();
        String cmd = form.get("cmd");
        reply.addProperty("cmd", cmd);
        reply.addProperty("version", version);
        try {
            for (String field : new String[]{"cmd", "version", "user"}) {
                if (!form.containsKey(field)) return error(reply, "Falta el campo " + field);
            }
            // Only the first two parts are compared, and a missing minor counts as "0". With
            // server "1.2", app "1.3" gets MinorVersionMismatch but the command still runs, app
            // "2.0" stops here, and app "1" matches server "1.0".
            String[] server = version.split("\\.");
            String[] app = form.get("version").split("\\.");
            if (!server[0].equals(app[0])) {
                reply.addProperty("version", "MajorVersionMismatch");
                return reply;
            }
            if (!(server.length > 1 ? server[1] : "0").equals(app.length > 1 ? app[1] : "0")) {
                reply.addProperty("version", "MinorVersionMismatch");
            }

            // user must be a JSON object holding IDEmpleado and Password. Bad JSON or a missing
            // key throws a RuntimeException, which the catch below turns into an Error reply.
            JsonObject employee = findEmployee(JsonParser.parseString(form.get("user")).getAsJsonObject());
            if (employee == null) {
                reply.addProperty("cmd", "Unauthorized");
                return reply;
            }

            switch (cmd) {
                case "getNotifications":
                    addNotifications(reply, employee);
                    break;
                case "getTasks":
                    reply.add("tasks", employee.getAsJsonArray("tasks"));
                    reply.addProperty("countNotifications", countNew(employee.getAsJsonArray("notifications")));
                    break;
                case "updateNotificationState":
                    if (!form.containsKey("state")) return error(reply, "Falta el campo state");
                    if (!form.containsKey("Notifications")) return error(reply, "Falta el campo Notifications");
                    // Every held notification whose id matches a sent one takes the new state, and
                    // unknown ids are ignored. The reply is then rebuilt, so setting state 2 drops
                    // those notifications from it.
                    int state = Integer.parseInt(form.get("state"));
                    for (JsonElement sent : JsonParser.parseString(form.get("Notifications")).getAsJsonArray()) {
                        int id = sent.getAsJsonObject().get("id").getAsInt();
                        for (JsonElement held : employee.getAsJsonArray("notifications")) {
                            if (held.getAsJsonObject().get("id").getAsInt() == id) held.getAsJsonObject().addProperty("state", state);
                        }
                    }
                    addNotifications(reply, employee);
                    break;
                case "setRegId":
                    if (!form.containsKey("regId")) return error(reply, "Falta el campo regId");
                    employee.addProperty("regId", form.get("regId"));
                    break;
                default:
                    return error(reply, "Comando desconocido: " + cmd);
            }
            return reply;
        } catch (RuntimeException e) {
            return error(reply, "Petición no válida: " + e);
        }
    }

    /** The user's IDEmpleado and Password must match an employee: md5(password + md5(ID)). */
    private JsonObject findEmployee(JsonObject user) {
        // The data file holds the plain password. The expected Password is the lowercase hex MD5
        // of that password followed by the hex MD5 of the id, and the first employee that matches
        // is returned.
        for (JsonElement element : employees) {
            JsonObject employee = element.getAsJsonObject();
            String id = employee.get("id").getAsString();
            if (id.equals(user.get("IDEmpleado").getAsString())
                    && md5(employee.get("password").getAsString() + md5(id)).equals(user.get("Password").getAsString())) {
                return employee;
            }
        }
        return null;
    }

    /** The notifications that are not filed (state 2), and the count of new tasks. */
    private static void addNotifications(JsonObject reply, JsonObject employee) {
        JsonArray notifications = new JsonArray();
        for (JsonElement notification : employee.getAsJsonArray("notifications")) {
            if (notification.getAsJsonObject().get("state").getAsInt() != 2) notifications.add(notification);
        }
        reply.add("notifications", notifications);
        // New tasks are counted here, beside the notification list.
        reply.addProperty("countTasks", countNew(employee.getAsJsonArray("tasks")));
    }

    /**
     * An item counts as new when its state is 0. Every item must have a numeric state, or the
     * request ends in an Error reply.
     */
    private static int countNew(JsonArray items) {
        int count = 0;
        for (JsonElement item : items) {
            if (item.getAsJsonObject().get("state").getAsInt() == 0) count++;
        }
        return count;
    }

    private static JsonObject error(JsonObject reply, String text) {
        reply.addProperty("cmd", "Error");
        reply.addProperty("error", text);
        return reply;
    }

    /**
     * Gives 32 lowercase hex characters, two per digest byte.
     */
    static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to provide MD5, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        WebService service = new WebService(Path.of(System.getProperty("webservice.data", "stubs/webservice/data.json")),
                System.getProperty("webservice.version", "1.2"));
        int port = service.start(Integer.getInteger("webservice.port", 8080));
        System.out.println("Web service replacement at http://127.0.0.1:" + port + "/NYT/service.php");
        // Joining its own thread blocks main forever, so the process serves until it is stopped.
        Thread.currentThread().join();
    }
}
