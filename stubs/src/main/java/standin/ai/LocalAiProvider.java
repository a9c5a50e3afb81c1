// Stand-in for the AI provider in this project: a local OpenAI-compatible HTTP server (chat, transcription, speech) whose answers are computed from each request.
package standin.ai;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Listens on 127.0.0.1, port from the setting lanrerex.ai.port (0 or unset: any free port). Point
 * the voice config's CUSTOM endpoint at {@link #baseUrl()}. Endpoints:
 * POST /v1/chat/completions, POST /v1/audio/transcriptions (multipart, "file" and "model"),
 * POST /v1/audio/speech (JSON "model", "input", "voice"; WAV only). A missing or malformed field
 * gets 400 with {"error":{"message":...}}.
 */
public final class LocalAiProvider {
    /**
     * No Authorization header is read by any handler, so requests without an API key succeed here,
     * unlike the OpenAI API, which answers 401.
     */
    public static final String PORT_PROPERTY = "lanrerex.ai.port";
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");
    private static final AtomicLong IDS = new AtomicLong();

    private static HttpServer server;
    private static ExecutorService workers;

    private LocalAiProvider() {
    }

    /** A field the client got wrong: answered with 400. */
    private static final class BadRequest extends RuntimeException {
        BadRequest(String message) {
            super(message);
        }
    }

    /** Starts on the port the setting names; returns the bound port. Starting twice keeps the first server. */
    public static int start() {
        return start(Integer.getInteger(PORT_PROPERTY, 0));
    }

    public static synchronized int start(int port) {
        if (server != null) return port();
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException("AI provider stand-in cannot listen on port " + port, e);
        }
        workers = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "AI-Provider-StandIn");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(workers);
        server.createContext("/", LocalAiProvider::handle);
        server.start();
        return port();
    }

    public static synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        workers.shutdownNow();
        server = null;
        workers = null;
    }

    /** The bound port, or -1 when not running. */
    public static synchronized int port() {
        return server == null ? -1 : server.getAddress().getPort();
    }

    /** The base URL for the voice config's custom endpoint, e.g. http://127.0.0.1:8787/v1. */
    public static String baseUrl() {
        return "http://127.0.0.1:" + port() + "/v1";
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("AI provider stand-in listening on " + baseUrl() + " (Ctrl-C stops it)");
        Runtime.getRuntime().addShutdownHook(new Thread(LocalAiProvider::stop));
        new CountDownLatch(1).await();
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (!path.equals("/v1/chat/completions") && !path.equals("/v1/audio/transcriptions")
                    && !path.equals("/v1/audio/speech")) {
                sendError(ex, 404, "Unknown path " + path);
                return;
            }
            if (!"POST".equals(ex.getRequestMethod())) {
                sendError(ex, 405, path + " takes POST, not " + ex.getRequestMethod());
                return;
            }
            byte[] body;
            try (InputStream in = ex.getRequestBody()) {
                body = in.readAllBytes();
            }
            try {
                switch (path) {
                    case "/v1/chat/completions" -> chat(ex, jsonBody(body));
                    case "/v1/audio/transcriptions" -> transcription(ex, body);
                    default -> speech(ex, jsonBody(body));
                }
            } catch (BadRequest bad) {
                sendError(ex, 400, bad.getMessage());
            } catch (RuntimeException failure) {
                sendError(ex, 500, "Stand-in failure: " + failure);
            }
        } finally {
            ex.close();
        }
    }

    private static void chat(HttpExchange ex, JsonObject req) throws IOException {
        // Any non-blank model name is accepted and echoed back in the reply, where the public API
        // answers 404 for a model it does not know.
        String model = requireString(req, "model");
        if (!req.has("messages") || !req.get("messages").isJsonArray() || req.getAsJsonArray("messages").isEmpty()) {
            throw new BadRequest("'messages' must be a non-empty array");
        }
        String system = "";
        JsonElement lastUser = null;
        for (JsonElement el : req.getAsJsonArray("messages")) {
            if (!el.isJsonObject()) throw new BadRequest("Each message must be an object");
            JsonObject msg = el.getAsJsonObject();
            String role = requireString(msg, "role");
            if (!msg.has("content")) throw new BadRequest("Message is missing 'content'");
            if (role.equals("system") && msg.get("content").isJsonPrimitive()) system = msg.get("content").getAsString();
            if (role.equals("user")) lastUser = msg.get("content");
        }
        if (lastUser == null) throw new BadRequest("No message with role 'user'");

        StringBuilder text = new StringBuilder();
        String imageNote = null;
        if (lastUser.isJsonPrimitive()) {
            text.append(lastUser.getAsString());
        } else if (lastUser.isJsonArray()) {
            for (JsonElement partEl : lastUser.getAsJsonArray()) {
                JsonObject part = partEl.isJsonObject() ? partEl.getAsJsonObject() : null;
                String type = part != null && part.has("type") ? part.get("type").getAsString() : "";
                if (type.equals("text")) {
                    text.append(requireString(part, "text"));
                } else if (type.equals("image_url") && part.has("image_url") && part.get("image_url").isJsonObject()) {
                    imageNote = describeImage(requireString(part.getAsJsonObject("image_url"), "url"));
                } else {
                    throw new BadRequest("Unsupported content part: " + partEl);
                }
            }
        } else {
            throw new BadRequest("'content' must be a string or an array of parts");
        }

        JsonObject message = new JsonObject();
        message.addProperty("role", "assistant");
        message.addProperty("content", ChatTurns.turn(system, text.toString(), imageNote).toString());
        JsonObject choice = new JsonObject();
        choice.addProperty("index", 0);
        choice.add("message", message);
        choice.addProperty("finish_reason", "stop");
        JsonArray choices = new JsonArray();
        choices.add(choice);
        JsonObject out = new JsonObject();
        out.addProperty("id", "chatcmpl-standin-" + IDS.incrementAndGet());
        out.addProperty("object", "chat.completion");
        out.addProperty("created", System.currentTimeMillis() / 1000);
        out.addProperty("model", model);
        // The reply carries no usage block with token counts, which the public chat completions
        // API includes.
        out.add("choices", choices);
        send(ex, 200, "application/json", out.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** "WxH image/jpeg" for a data URL holding an image; a plain URL is not fetched. */
    private static String describeImage(String url) {
        // The public API downloads a plain image URL; here it is never fetched, so whether the
        // link is reachable or points to an image is not checked.
        if (!url.startsWith("data:")) return "an image link";
        int comma = url.indexOf(',');
        String meta = comma > 0 ? url.substring(5, comma) : "";
        if (!meta.endsWith(";base64")) throw new BadRequest("Image data URL must be base64");
        try {
            byte[] bytes = Base64.getDecoder().decode(url.substring(comma + 1));
            var img = ImageIO.read(new ByteArrayInputStream(bytes));
            if (img == null) throw new BadRequest("Image data is not a readable image");
            return img.getWidth() + "x" + img.getHeight() + " " + meta.substring(0, meta.length() - 7);
        } catch (IllegalArgumentException | IOException e) {
            throw new BadRequest("Invalid image data: " + e.getMessage());
        }
    }

    private static void transcription(HttpExchange ex, byte[] body) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.toLowerCase(java.util.Locale.ROOT).startsWith("multipart/form-data")) {
            throw new BadRequest("Content-Type must be multipart/form-data");
        }
        Matcher b = BOUNDARY.matcher(type);
        if (!b.find()) throw new BadRequest("multipart/form-data without a boundary");
        // Fields other than model and file, such as language, prompt or response_format, are
        // ignored, and the answer is always JSON holding only text.
        Map<String, byte[]> parts = multipart(body, b.group(1));
        byte[] model = parts.get("model");
        if (model == null || new String(model, StandardCharsets.UTF_8).isBlank()) throw new BadRequest("'model' is required");
        byte[] file = parts.get("file");
        if (file == null || file.length == 0) throw new BadRequest("'file' is required");

        short[] mono;
        int rate;
        // Only formats the JDK's AudioSystem can read are accepted, which without extra audio
        // plugins means WAV, AIFF and AU; MP3, M4A or WebM uploads, which the public API
        // transcribes, get 400 here.
        try (AudioInputStream in = AudioSystem.getAudioInputStream(new ByteArrayInputStream(file))) {
            rate = Math.round(in.getFormat().getSampleRate());
            AudioFormat pcm16 = new AudioFormat(rate, 16, 1, true, false);
            try (AudioInputStream conv = in.getFormat().matches(pcm16) ? in : AudioSystem.getAudioInputStream(pcm16, in)) {
                byte[] bytes = conv.readAllBytes();
                mono = new short[bytes.length / 2];
                ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(mono);
            }
        } catch (Exception e) {
            throw new BadRequest("Unsupported audio file: " + e.getMessage());
        }
        JsonObject out = new JsonObject();
        out.addProperty("text", ToneSpeech.transcribe(mono, rate));
        send(ex, 200, "application/json", out.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Parts by field name; each part's content runs from its blank line to the CRLF before the next delimiter. */
    private static Map<String, byte[]> multipart(byte[] body, String boundary) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] nextDelim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new HashMap<>();
        int pos = indexOf(body, delim, 0);
        if (pos < 0) throw new BadRequest("Multipart body holds no boundary");
        pos += delim.length;
        while (pos + 1 < body.length && !(body[pos] == '-' && body[pos + 1] == '-')) {
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
            if (headEnd < 0) throw new BadRequest("Multipart part without headers");
            String headers = new String(body, pos, headEnd - pos, StandardCharsets.UTF_8);
            int end = indexOf(body, nextDelim, headEnd + 4);
            if (end < 0) throw new BadRequest("Multipart part without a closing boundary");
            Matcher name = PART_NAME.matcher(headers);
            if (!name.find()) throw new BadRequest("Multipart part without a field name");
            parts.put(name.group(1), java.util.Arrays.copyOfRange(body, headEnd + 4, end));
            pos = end + nextDelim.length;
        }
        if (pos + 1 >= body.length) throw new BadRequest("Multipart body without its closing boundary");
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i + pattern.length <= data.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static void speech(HttpExchange ex, JsonObject req) throws IOException {
        requireString(req, "model");
        // The voice is not checked against a list of known voices and does not change the sound,
        // and any speed field is ignored.
        requireString(req, "voice");
        String input = requireString(req, "input");
        if (input.length() > 4096) throw new BadRequest("'input' is longer than 4096 characters");
        // Without response_format this answers WAV, where the public API defaults to MP3, and
        // every other format, MP3 included, gets 400.
        if (req.has("response_format") && !"wav".equals(req.get("response_format").isJsonPrimitive()
                ? req.get("response_format").getAsString() : null)) {
            throw new BadRequest("This stand-in answers response_format 'wav' only");
        }
        send(ex, 200, "audio/wav", ToneSpeech.speechWav(input));
    }

    private static JsonObject jsonBody(byte[] body) {
        try {
            JsonElement el = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            if (!el.isJsonObject()) throw new BadRequest("Request body must be a JSON object");
            return el.getAsJsonObject();
        } catch (RuntimeException e) {
            if (e instanceof BadRequest bad) throw bad;
            throw new BadRequest("Request body is not valid JSON: " + e.getMessage());
        }
    }

    /** The field as a non-blank string, or 400. */
    private static String requireString(JsonObject obj, String key) {
        JsonElement el = obj.get(key);
        if (el == null || !el.isJsonPrimitive() || !el.getAsJsonPrimitive().isString() || el.getAsString().isBlank()) {
            throw new BadRequest("'" + key + "' is required and must be a non-empty string");
        }
        return el.getAsString();
    }

    private static void sendError(HttpExchange ex, int status, String message) throws IOException {
        JsonObject err = new JsonObject();
        err.addProperty("message", message);
        err.addProperty("type", status < 500 ? "invalid_request_error" : "server_error");
        JsonObject out = new JsonObject();
        out.add("error", err);
        send(ex, status, "application/json", out.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
    }
}
