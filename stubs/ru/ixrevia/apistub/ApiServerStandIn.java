/*
 * Stand-in for the app's API server (the host that network/api/ApiRequest names; it can't be had
 * here). A small HTTP server on the loopback address that serves the commands the app posts:
 * information, measurement_notify, request (multipart upload), payment_notify, push_token and
 * push_token_changed. Its answers are computed from the requests: it stores the uploads, assigns
 * measurement, request and client ids, prices an analysis (a promocode the server knows makes it
 * free, an unknown one is flagged invalid), reports every request unpaid until a test marks it
 * paid, and answers `information` with the messages it holds.
 * Point the app at it with the system property ecgdongle.api.url = baseUrl().
 */
package ru.ixrevia.apistub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiServerStandIn implements AutoCloseable {

    /** One stored upload: the data_header JSON and the bytes of each file part by part name. */
    public static class Upload {
        public final String requestId;
        public final JSONObject header;
        public final Map<String, byte[]> files;

        Upload(String requestId, JSONObject header, Map<String, byte[]> files) {
            this.requestId = requestId;
            this.header = header;
            this.files = files;
        }
    }

    private static final double ANALYSIS_PRICE = 300;
    private static final String ANALYSIS_SKU = "ecg_analyze_10mins";

    private final HttpServer server;
    private final List<JSONObject> messages = new ArrayList<>();
    private final List<Upload> uploads = new ArrayList<>();
    private final Map<String, String> measurements = new LinkedHashMap<>();
    private final Set<String> knownPromocodes = new HashSet<>();
    private final Set<String> paidRequests = new HashSet<>();
    private final Set<String> pushTokens = new HashSet<>();
    private final List<String> calls = new ArrayList<>();
    private int nextId = 1;

    public ApiServerStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL the app joins its command names to (ends with "/"). */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    // ---- what a test may set ----

    public synchronized void addMessage(String id, String title, String body, int priority, String link)
            throws JSONException {
        JSONObject message = new JSONObject();
        message.put("id", id);
        message.put("title", title);
        message.put("body", body);
        message.put("priority", priority);
        message.put("link", link == null ? JSONObject.NULL : link);
        messages.add(message);
    }

    public synchronized void addPromocode(String promocode) {
        knownPromocodes.add(promocode);
    }

    public synchronized void markPaid(String requestId) {
        paidRequests.add(requestId);
    }

    // ---- what a test may read ----

    public synchronized List<Upload> uploads() {
        return new ArrayList<>(uploads);
    }

    public synchronized Map<String, String> measurements() {
        return new LinkedHashMap<>(measurements);
    }

    /** Command names in the order they arrived. */
    public synchronized List<String> calls() {
        return new ArrayList<>(calls);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    // ---- serving ----

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        JSONObject answer;
        try {
            String command = exchange.getRequestURI().getPath().substring(1);
            byte[] body = readAll(exchange.getRequestBody());
            synchronized (this) {
                calls.add(command);
            }
            if (!"POST".equals(exchange.getRequestMethod())) {
                code = 405;
                answer = error("method not allowed");
            } else if ("request".equals(command)) {
                answer = upload(exchange.getRequestHeaders().getFirst("Content-Type"), body);
            } else {
                JSONObject json = new JSONObject(new String(body, StandardCharsets.UTF_8));
                switch (command) {
                    case "information": answer = information(json); break;
                    case "measurement_notify": answer = measurementNotify(json); break;
                    case "payment_notify": answer = paymentNotify(json); break;
                    case "push_token": answer = pushToken(json); break;
                    case "push_token_changed": answer = pushTokenChanged(json); break;
                    default: code = 404; answer = error("unknown command " + command);
                }
            }
        } catch (BadRequest | JSONException e) {
            code = 400;
            answer = error(e.getMessage());
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(code, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static JSONObject error(String text) {
        try {
            return new JSONObject().put("error", text);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject requireDevice(JSONObject json) throws JSONException, BadRequest {
        JSONObject device = json.optJSONObject("device");
        if (device == null || !"android".equals(device.optString("platform"))) {
            throw new BadRequest("device missing");
        }
        return device;
    }

    private synchronized JSONObject information(JSONObject json) throws JSONException, BadRequest {
        requireDevice(json);
        return new JSONObject().put("messages", new JSONArray(messages));
    }

    private synchronized JSONObject measurementNotify(JSONObject json) throws JSONException, BadRequest {
        requireDevice(json);
        JSONArray devices = json.getJSONArray("devices");
        if (devices.length() == 0) {
            throw new BadRequest("no devices");
        }
        String id = "m" + (nextId++);
        measurements.put(id, devices.getJSONObject(0).optString("serialnum"));
        return new JSONObject().put("errorCode", 0).put("measurementId", id);
    }

    private synchronized JSONObject upload(String contentType, byte[] body) throws JSONException, BadRequest {
        Map<String, byte[]> parts = parseMultipart(contentType, body);
        byte[] headerBytes = parts.remove("data_header");
        if (headerBytes == null) {
            throw new BadRequest("data_header missing");
        }
        JSONObject header = new JSONObject(new String(headerBytes, StandardCharsets.UTF_8));
        requireDevice(header);
        JSONArray files = header.getJSONArray("files");
        for (int i = 0; i < files.length(); i++) {
            String name = files.getJSONObject(i).getString("filename");
            if (!parts.containsKey(name)) {
                throw new BadRequest("file " + name + " missing");
            }
        }
        String requestId = "r" + (nextId++);
        String clientId = header.optString("clientid", "");
        if (clientId.isEmpty()) {
            clientId = "c" + (nextId++);
        }
        uploads.add(new Upload(requestId, header, parts));

        double amount = ANALYSIS_PRICE;
        boolean invalidPromocode = false;
        if (header.has("promocode")) {
            if (knownPromocodes.contains(header.getString("promocode"))) {
                amount = 0;
            } else {
                invalidPromocode = true;
            }
        }
        JSONObject cost = new JSONObject()
                .put("currency", "RUB")
                .put("amount", amount)
                .put("in_app_purchase", amount == 0 ? JSONObject.NULL : ANALYSIS_SKU);
        JSONObject answer = new JSONObject()
                .put("requestId", requestId)
                .put("clientid", clientId)
                .put("cost", cost)
                .put("invalidPromocode", invalidPromocode)
                .put("paymentUrl", baseUrl() + "pay/" + requestId);
        JSONObject preferences = header.getJSONObject("personal").optJSONObject("preferences");
        if (preferences != null && preferences.has("processing_center")) {
            answer.put("processing_center", preferences.getString("processing_center"));
        }
        if (header.has("doctorid")) {
            answer.put("doctorid", header.getString("doctorid"));
        }
        return answer;
    }

    private synchronized JSONObject paymentNotify(JSONObject json) throws JSONException, BadRequest {
        requireDevice(json);
        String requestId = json.optString("requestId", "");
        json.getJSONObject("purchase").getString("purchase_token");
        boolean known = false;
        for (Upload upload : uploads) {
            known |= upload.requestId.equals(requestId);
        }
        String result = !known ? "unknown" : paidRequests.contains(requestId) ? "paid" : "unpaid";
        return new JSONObject().put("result", result);
    }

    private synchronized JSONObject pushToken(JSONObject json) throws JSONException, BadRequest {
        if (!"android".equals(json.optString("platform")) || json.isNull("push_token")) {
            throw new BadRequest("push token missing");
        }
        pushTokens.add(json.getString("push_token"));
        return new JSONObject().put("result", "ok");
    }

    private synchronized JSONObject pushTokenChanged(JSONObject json) throws JSONException, BadRequest {
        JSONObject device = requireDevice(json);
        if (device.isNull("push_token")) {
            throw new BadRequest("push token missing");
        }
        pushTokens.add(device.getString("push_token"));
        return new JSONObject().put("result", "ok");
    }

    /** Splits a multipart/form-data body into its parts, keyed by the part's form name. */
    private static Map<String, byte[]> parseMultipart(String contentType, byte[] body) throws BadRequest {
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0) {
            throw new BadRequest("not multipart");
        }
        byte[] delimiter = ("--" + contentType.substring(at + 9).trim()).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new LinkedHashMap<>();
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2; // CRLF after the delimiter
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delimiter, headersEnd);
            if (headersEnd < 0 || next < 0) {
                throw new BadRequest("broken multipart body");
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            int nameAt = headers.indexOf("name=\"");
            if (nameAt < 0) {
                throw new BadRequest("part without name");
            }
            String name = headers.substring(nameAt + 6, headers.indexOf('"', nameAt + 6));
            byte[] content = new byte[next - 2 - (headersEnd + 4)];
            System.arraycopy(body, headersEnd + 4, content, 0, content.length);
            parts.put(name, content);
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static class BadRequest extends Exception {
        BadRequest(String message) {
            super(message);
        }
    }
}
