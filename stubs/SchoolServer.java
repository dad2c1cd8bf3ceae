/*
 * Stand-in for the school's web server (school.example, portal.example and the report API's
 * address), which can't be had here. It answers every call the app makes, computed from the data
 * in school.json beside it and from what the app sends, and prints each request it serves.
 * HTTPS on 127.0.0.1:443 with the key that prepare-android.sh makes. The port stub.proxy.port is the
 * test JVM's proxy: it tunnels each CONNECT to that HTTPS server and refuses plain http. Maven's
 * surefire starts it as a JUnit listener (pom.xml).
 */
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

public class SchoolServer extends RunListener {

    private static final char[] PASSWORD = "changeit".toCharArray();
    private static Path folder;
    private static JsonObject data;
    private static final JsonArray tokens = new JsonArray();
    private static HttpsServer server;
    private static ServerSocket proxy;

    @Override
    public void testRunStarted(Description description) throws Exception {
        Path file = Path.of(System.getProperty("stub.data"));
        folder = file.getParent();
        try (FileReader reader = new FileReader(file.toFile(), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        // Sets up the JDK's TLS classes now: that fails once Robolectric has put Conscrypt first.
        tls.createSSLEngine();
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", SchoolServer::handle);
        server.start();
        proxy = new ServerSocket(Integer.getInteger("stub.proxy.port"), 50, InetAddress.getLoopbackAddress());
        new Thread(SchoolServer::proxy).start();
    }

    @Override
    public void testRunFinished(Result result) throws IOException {
        server.stop(0);
        proxy.close();
    }

    private static void proxy() {
        while (!proxy.isClosed()) {
            try {
                Socket client = proxy.accept();
                new Thread(() -> tunnel(client)).start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    /** Answers one proxy connection: a CONNECT becomes a tunnel to the HTTPS server. */
    private static void tunnel(Socket client) {
        try (client; Socket https = new Socket(InetAddress.getLoopbackAddress(), 443)) {
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            StringBuilder head = new StringBuilder();
            for (int b; !head.toString().endsWith("\r\n\r\n") && (b = in.read()) != -1; ) head.append((char) b);
            System.out.println("school server proxy: " + head.toString().lines().findFirst().orElse(""));
            if (!head.toString().startsWith("CONNECT ")) {
                out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            new Thread(() -> {
                try (client) {
                    https.getInputStream().transferTo(out);
                } catch (IOException closed) {
                    // the tunnel ends
                }
            }).start();
            in.transferTo(https.getOutputStream());
        } catch (IOException closed) {
            // the tunnel ends
        }
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        System.out.println("school server: " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
        String path = exchange.getRequestURI().getPath();
        Map<String, String> in = form(exchange.getRequestURI().getRawQuery());
        in.putAll(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        JsonObject out = new JsonObject();
        switch (path) {
            case "/online/api/get_students_by_parent.php": {
                JsonArray students = new JsonArray();
                for (JsonObject s : rows("students", "parent_id", in.get("id"))) {
                    JsonObject student = new JsonObject();
                    for (String key : List.of("enroll", "studentName", "className")) student.add(key, s.get(key));
                    students.add(student);
                }
                out.add("students", students);
                break;
            }
            case "/kmbonline/school_api/admin/get_exam_subject_marks.php": {
                JsonArray subjects = new JsonArray();
                for (JsonObject m : marks(in.get("enroll"), in.get("year"), in.get("exam"))) {
                    JsonObject subject = m.deepCopy();
                    for (String key : List.of("enroll", "year", "exam")) subject.remove(key);
                    subjects.add(subject);
                }
                out.addProperty("error", subjects.isEmpty());
                out.add("subjects", subjects);
                break;
            }
            case "/kmbonline/school_api/admin/get_exam_result.php": {
                JsonObject result = result(in.get("enroll"), in.get("year"), in.get("exam"));
                out.addProperty("error", result == null);
                out.add("data", result);
                break;
            }
            case "/online/api/get_messages.php": {
                JsonArray messages = new JsonArray();
                for (JsonObject m : rows("messages", "enroll", in.get("enroll"))) {
                    JsonObject message = m.deepCopy();
                    message.remove("enroll");
                    messages.add(message);
                }
                out.add("messages", messages);
                break;
            }
            case "/online/admin/get_notifications.php":
                out.add("notifications", data.get("notifications"));
                break;
            case "/data/studentNotification.json":
                out.add("notifications", data.get("student_notices"));
                break;
            case "/online/api/submit_feedback.php": {
                JsonArray all = data.getAsJsonArray("feedback");
                JsonObject feedback = new JsonObject();
                feedback.addProperty("id", all.size() + 1);
                for (String key : List.of("parent_id", "enroll", "message")) feedback.addProperty(key, in.get(key));
                feedback.addProperty("created_at", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date()));
                feedback.add("admin_reply", null);
                feedback.add("replied_at", null);
                all.add(feedback);
                out.addProperty("success", true);
                break;
            }
            case "/online/api/get_parent_feedback.php": {
                JsonArray feedback = new JsonArray();
                rows("feedback", "parent_id", in.get("parent_id")).forEach(feedback::add);
                out.add("feedback", feedback);
                break;
            }
            case "/online/admin/save_token.php":
                // POST keeps a device's token; GET lists the kept ones.
                if (exchange.getRequestMethod().equals("POST")) {
                    JsonObject token = new JsonObject();
                    for (String key : List.of("enroll", "token", "role")) token.addProperty(key, in.get(key));
                    tokens.add(token);
                }
                out.add("tokens", tokens);
                break;
            default: {
                Path image = folder.resolve(Path.of(path).getFileName().toString());
                if (path.startsWith("/images/") && Files.isRegularFile(image)) {
                    send(exchange, 200, "image/png", Files.readAllBytes(image));
                } else {
                    send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                }
                return;
            }
        }
        String json = new GsonBuilder().serializeNulls().create().toJson(out);
        send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    /** The report of one child for a year and exam; the rank is among the children of its class. */
    private static JsonObject result(String enroll, String year, String exam) {
        List<JsonObject> own = rows("students", "enroll", enroll);
        if (own.isEmpty() || marks(enroll, year, exam).isEmpty()) return null;
        JsonObject student = own.get(0);
        int[] totals = totals(enroll, year, exam);
        int rank = 1;
        for (JsonObject other : rows("students", "className", student.get("className").getAsString())) {
            if (totals(other.get("enroll").getAsString(), year, exam)[0] > totals[0]) rank++;
        }
        double percentage = 100.0 * totals[0] / totals[1];
        JsonObject result = new JsonObject();
        result.add("student_name", student.get("studentName"));
        result.add("class", student.get("className"));
        result.add("section", student.get("section"));
        result.add("roll_no", student.get("roll_no"));
        result.addProperty("total_obtained", totals[0]);
        result.addProperty("total_full", totals[1]);
        result.addProperty("percentage", String.format(Locale.ROOT, "%.2f", percentage));
        result.addProperty("result", percentage >= 33 ? "PASS" : "FAIL");
        result.addProperty("rank", String.valueOf(rank));
        return result;
    }

    /** Obtained and full marks added up over a child's subjects in one exam. */
    private static int[] totals(String enroll, String year, String exam) {
        int[] totals = new int[2];
        for (JsonObject m : marks(enroll, year, exam)) {
            totals[0] += m.get("obtained_marks").getAsInt();
            totals[1] += m.get("full_marks").getAsInt();
        }
        return totals;
    }

    private static List<JsonObject> marks(String enroll, String year, String exam) {
        return rows("marks", "enroll", enroll).stream()
                .filter(m -> m.get("year").getAsString().equals(year) && m.get("exam").getAsString().equals(exam))
                .toList();
    }

    /** The rows of one table of school.json whose key has the given value. */
    private static List<JsonObject> rows(String table, String key, String value) {
        return data.getAsJsonArray(table).asList().stream()
                .map(JsonElement::getAsJsonObject)
                .filter(row -> row.get(key).getAsString().equals(value))
                .toList();
    }

    /** Form fields of a query string or a form-encoded body. */
    private static Map<String, String> form(String encoded) {
        Map<String, String> fields = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) return fields;
        for (String pair : encoded.split("&")) {
            String[] kv = pair.split("=", 2);
            fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return fields;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
