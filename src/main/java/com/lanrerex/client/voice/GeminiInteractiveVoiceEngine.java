/*
 * Runs companion conversation, transcription and voice synthesis work on a small background pool,
 * so callers on the game thread return at once. A chat turn starts from a server context packet, a
 * typed prompt or a vision look. It builds a system instruction, sends it to the configured
 * provider's chat endpoint and parses the JSON reply into an AiTurnResult. That result is sent to
 * the server on the client thread and then, unless TTS is muted, turned into audio for
 * ClientVoicePlayer. Per-bot Gemini continuation IDs, an eight-turn rolling memory and the
 * volatile status line are static state shared by every worker. All network calls go through a
 * swappable HttpTransport.
 */
package com.lanrerex.client.voice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import com.lanrerex.client.BlueprintPreviewManager;
import com.lanrerex.client.ClientGuiHooks;
import com.lanrerex.entity.LanrerexEntity;
import com.lanrerex.network.LanrerexNetwork;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Base64;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.slf4j.Logger;

/**
 * Client-side AI voice conversational engine for Lanrerex bots.
 *
 * <p>Sends chat turns to the configured AI provider (Gemini, OpenAI or a custom
 * OpenAI-compatible endpoint), parses the structured JSON reply, forwards it to the
 * server and, unless TTS is muted, synthesizes the cloud voice and plays it via
 * {@link ClientVoicePlayer}.
 */
public final class GeminiInteractiveVoiceEngine {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Matches the word Bearer, the whitespace after it and the token that follows, up to the next
     * whitespace or quote. redactSecrets uses it to mask authorization values that appear inside
     * error text.
     */
    private static final Pattern BEARER_SECRET_PATTERN = Pattern.compile(
            "Bearer\\s+[^\\s\"']+",
            Pattern.CASE_INSENSITIVE
    );
    /**
     * Group 1 captures the preceding ? or & (or nothing at a word boundary), so the replacement
     * "$1key=[REDACTED]" keeps the query separator in place and masks only the value. The value
     * ends at &, whitespace or a quote.
     */
    private static final Pattern QUERY_KEY_SECRET_PATTERN = Pattern.compile(
            "([?&]|\\b)key=[^&\\s\"']+",
            Pattern.CASE_INSENSITIVE
    );
    /**
     * Any run of letters, digits, underscores or hyphens after this literal prefix is replaced in
     * full by redactSecrets.
     */
    private static final Pattern GEMINI_KEY_SECRET_PATTERN = Pattern.compile("AIza[0-9A-Za-z_-]+");
    /**
     * Same rule as the previous pattern for tokens starting with this prefix. This pass runs last
     * in redactSecrets, after the Bearer and query-key passes.
     */
    private static final Pattern OPENAI_KEY_SECRET_PATTERN = Pattern.compile("sk-[0-9A-Za-z_-]+");

    /**
     * Single POST target for the Interactions-style calls: the chat brain, both speech-to-text
     * paths and the primary TTS path.
     */
    private static final String GEMINI_INTERACTIONS_URL =
            "https://generativelanguage.googleapis.com/v1beta/interactions";
    /**
     * The %s is filled with the model name through String.format, so the model becomes a path
     * segment of the URL.
     */
    private static final String GEMINI_GENERATE_CONTENT_FMT =
            "https://generativelanguage.googleapis.com/v1beta/models/%s:generateContent";

    // ── HTTP Transport abstraction (for testability) ──────────────────────────

    public interface HttpTransport {
        /**
         * Implementations return the status code and raw body for every response, successful or
         * not. Every caller checks for 2xx itself and builds its own error message from the body.
         * The timeout is chosen per call, between 20 and 25 seconds.
         */
        Response post(String url, Map<String, String> headers, byte[] requestBody, Duration timeout)
                throws Exception;

        /**
         * bodyText decodes as UTF-8 and turns a null body into an empty string, so error
         * extraction never sees null.
         */
        record Response(int statusCode, byte[] bodyBytes) {
            public String bodyText() {
                return bodyBytes == null ? "" : new String(bodyBytes, StandardCharsets.UTF_8);
            }
        }
    }

    /**
     * Single-instance default transport; the one HttpClient below is shared by every request made
     * through it.
     */
    private enum DefaultHttpTransport implements HttpTransport {
        INSTANCE;

        /**
         * The 10-second connect timeout is fixed for the client; the per-request timeout set in
         * post bounds the whole exchange.
         */
        private final HttpClient client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .build();

        @Override
        public Response post(String url, Map<String, String> headers, byte[] requestBody, Duration timeout)
                throws Exception {
            // A null timeout becomes 25 seconds and a null body becomes an empty POST body, so
            // callers may omit either.
            HttpRequest.Builder rb = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .timeout(timeout != null ? timeout : Duration.ofSeconds(25))
                    .POST(HttpRequest.BodyPublishers.ofByteArray(
                            requestBody != null ? requestBody : new byte[0]));
            // Header entries whose key or value is null are skipped rather than passed to the
            // builder.
            if (headers != null) {
                for (Map.Entry<String, String> e : headers.entrySet()) {
                    if (e.getKey() != null && e.getValue() != null) {
                        rb.header(e.getKey(), e.getValue());
                    }
                }
            }
            // send blocks the calling thread until the response arrives. That is why every caller
            // runs on EXECUTOR. Non-2xx statuses come back as ordinary responses; only transport
            // failures throw.
            HttpResponse<byte[]> resp = client.send(rb.build(), HttpResponse.BodyHandlers.ofByteArray());
            return new Response(resp.statusCode(), resp.body());
        }
    }

    // ── Inner data types ──────────────────────────────────────────────────────

    private record TurnMemory(String user, String assistant) {}

    /**
     * Structured AI brain response.
     *
     * @param cleanReply    plain text with inline vocal tags removed — safe for chat
     * @param ttsTranscript transcript with inline vocal tags + prosodic cues — fed to TTS
     * @param emotion       upper-cased emotion name, e.g. JOYFUL, LAUGHING, CALM, ANGRY, SAD
     * @param prosodyStyle  short delivery descriptor for TTS config, e.g. "cheerful, warm and laughing"
     * @param actionCommand upper-cased in-game command name, or NONE
     * @param emote         upper-cased emote name, or NONE
     */
    public record AiTurnResult(
            String cleanReply,
            String ttsTranscript,
            String emotion,
            String prosodyStyle,
            String actionCommand,
            String emote
    ) {}

    /**
     * Raw audio bytes plus the MIME type reported by the provider. OpenAI-compatible speech is
     * always labelled audio/wav.
     */
    public record SpeechAudio(byte[] bytes, String mimeType) {}

    /**
     * Structured connection-test result.
     *
     * @param ok           true if the AI chat call (and TTS, unless muted) succeeded
     * @param latencyMs    round-trip latency in milliseconds (never 0 for completed calls)
     * @param chatSummary  human-readable summary of AI chat capability
     * @param ttsSummary   human-readable summary of TTS capability (empty on failure)
     * @param errorMessage non-empty only when ok == false
     */
    public record ConnectionTestResult(boolean ok, long latencyMs, String chatSummary,
                                       String ttsSummary, String errorMessage) {}

    // ── Engine state ──────────────────────────────────────────────────────────

    private static volatile HttpTransport transport = DefaultHttpTransport.INSTANCE;

    /**
     * Two daemon worker threads: at most two turns, transcriptions or syntheses run at once and
     * later submissions queue. Being daemon threads, they do not keep the JVM alive on exit.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "Lanrerex-AI-Voice-Worker");
        t.setDaemon(true);
        return t;
    });

    /** Per-bot Gemini Interactions API continuation IDs (for multi-turn persistence). */
    private static final Map<Integer, String> GEMINI_PREV_INTERACTION_IDS = new ConcurrentHashMap<>();

    /** Per-bot rolling 8-turn conversation memory (used by the OpenAI-compatible and generateContent brains). */
    private static final Map<Integer, Deque<TurnMemory>> ROLLING_CHAT_MEMORY = new ConcurrentHashMap<>();

    /**
     * Written by worker threads and read by the UI, hence volatile. Holds Minecraft § colour
     * codes. Each step of a turn overwrites it, so only the latest step is visible.
     */
    private static volatile String liveStatusLine = "§7Idle — Ready when API key is configured";

    private GeminiInteractiveVoiceEngine() {}

    // ── Test / integration helpers ────────────────────────────────────────────

    /** Inject a custom HTTP transport for unit testing. Call {@link #resetTransportForTesting} afterwards. */
    public static void setTransportForTesting(HttpTransport customTransport) {
        // Passing null restores the default transport instead of storing null, so later calls
        // always have a transport.
        transport = customTransport != null ? customTransport : DefaultHttpTransport.INSTANCE;
    }

    public static void resetTransportForTesting() {
        transport = DefaultHttpTransport.INSTANCE;
    }

    /** Reports an audio playback error to the status line. */
    public static void reportPlaybackError(String message) {
        // The message passes through trimErr, so it is redacted, flattened to one line and capped
        // at 90 characters before display.
        liveStatusLine = "§c⚠ Audio Playback Error: " + trimErr(message);
    }

    // ── Status API ────────────────────────────────────────────────────────────

    public static String getLiveStatusLine() {
        // Priority order: an active mic recording wins, then any playing speech with its emotion
        // badge, and only then the stored status line.
        if (ClientMicPushToTalk.isRecording()) {
            return "§c🎙 Listening (Release [Z] to send)...";
        }
        if (ClientVoicePlayer.isAnyPlaying()) {
            String emo = ClientVoicePlayer.getActiveEmotion();
            return "§b🔊 Speaking [" + emotionBadge(emo) + "§b]...";
        }
        return liveStatusLine;
    }

    /** Converts an emotion name to a colored Minecraft badge string. */
    public static String emotionBadge(String emotion) {
        // A null emotion yields "§aCALM" without the dot icon, while any unknown name falls to the
        // default "§a● CALM". Matching ignores case; for example "happy" becomes "§e😄 HAPPY".
        if (emotion == null) return "§aCALM";
        return switch (emotion.toUpperCase(Locale.ROOT)) {
            case "JOYFUL", "HAPPY", "EXCITED" -> "§e😄 " + emotion.toUpperCase(Locale.ROOT);
            case "LAUGHING" -> "§6😂 LAUGHING";
            case "ANGRY", "URGENT", "FIERCE" -> "§c😠 " + emotion.toUpperCase(Locale.ROOT);
            case "SAD", "WORRIED" -> "§9😔 " + emotion.toUpperCase(Locale.ROOT);
            case "PROUD" -> "§d✦ PROUD";
            default -> "§a● CALM";
        };
    }

    /**
     * Drops every bot's continuation ID and rolling memory, so the next turn for any bot starts a
     * fresh conversation. It also stops any speech in progress.
     */
    public static void clearSessionState() {
        GEMINI_PREV_INTERACTION_IDS.clear();
        ROLLING_CHAT_MEMORY.clear();
        ClientVoicePlayer.stopCurrentSpeech();
        liveStatusLine = "§7Idle — Ready";
    }

    // ── Public entry points ───────────────────────────────────────────────────

    /** Handles incoming player-bot chat context received from the server via S2C packet. */
    public static void handleIncomingContext(LanrerexNetwork.S2CCompanionAiContextPacket pkt) {
        // The config obtained here is the one the worker uses. If chat is not ready the packet is
        // dropped silently, without touching the status line.
        ClientAiVoiceConfig cfg = ClientAiVoiceConfig.get().copySnapshotConfig();
        if (!cfg.isReadyForAiChat()) return;
        EXECUTOR.submit(() -> processConversationTurn(pkt, cfg, false));
    }

    /**
     * Directly prompts a specific companion bot face-to-face.
     *
     * @param botEntityId  target bot entity ID
     * @param botName      bot's display name
     * @param survivalMode true if talking in Survival face-to-face mode, false for Creative Studio
     * @param hp           current health
     * @param maxHp        max health
     * @param food         food level (0-20)
     * @param promptText   user spoken/typed prompt
     */
    public static void triggerDirectStudioPrompt(
            int botEntityId,
            String botName,
            boolean survivalMode,
            float hp,
            float maxHp,
            int food,
            String promptText
    ) {
        // Null or blank prompts are ignored before any config check, so they leave the status line
        // unchanged.
        if (promptText == null || promptText.isBlank()) return;

        ClientAiVoiceConfig cfg = ClientAiVoiceConfig.get().copySnapshotConfig();
        if (!cfg.isReadyForAiChat()) {
            liveStatusLine = "§c⚠ Configure your API Key (or localhost URL) first!";
            return;
        }

        // Falls back to the name "Player" when there is no client or no local player, for example
        // outside a world.
        Minecraft mc = Minecraft.getInstance();
        String playerName = mc != null && mc.player != null
                ? mc.player.getName().getString() : "Player";

        // Build synthetic context packet
        String stateSummary = String.format(Locale.ROOT,
                "Mode=%s | HP=%.0f/%.0f | Food=%d/20 | Talking face-to-face with %s",
                survivalMode ? "Survival 1:1 Player" : "Creative Studio",
                hp, maxHp, food, playerName
        );

        // The synthetic packet has situationalEvent false, so processConversationTurn treats it as
        // a direct player message. Vision may attach according to the vision mode, the prompt is
        // prefixed with "<player> says:", and the reply packet's last flag is true.
        LanrerexNetwork.S2CCompanionAiContextPacket syntheticPkt =
                new LanrerexNetwork.S2CCompanionAiContextPacket(
                        botEntityId,
                        botName != null && !botName.isBlank() ? botName : "Lanrerex",
                        playerName,
                        promptText.trim(),
                        stateSummary,
                        false
                );

        EXECUTOR.submit(() -> processConversationTurn(syntheticPkt, cfg, false));
    }

    /**
     * One-click live world vision look.
     * <p>
     * Asynchronously captures a frame of the player's view and sends it to the configured
     * AI provider along with a prompt asking the bot to look at whatever is in front of the
     * player and comment on it.
     *
     * @param botEntityId  target bot entity ID
     * @param botName      bot's display name
     * @param survivalMode true if in Survival 1:1 player mode
     * @param hp           current health
     * @param maxHp        max health
     * @param food         food level (0-20)
     */
    public static void triggerLiveWorldVisionLook(
            int botEntityId,
            String botName,
            boolean survivalMode,
            float hp,
            float maxHp,
            int food
    ) {
        // Unlike a direct prompt, there is no text to check here; only chat readiness gates the
        // capture.
        ClientAiVoiceConfig cfg = ClientAiVoiceConfig.get().copySnapshotConfig();
        if (!cfg.isReadyForAiChat()) {
            liveStatusLine = "§c⚠ Configure your API Key (or localhost URL) first!";
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        String playerName = mc != null && mc.player != null
                ? mc.player.getName().getString() : "Player";

        // %.0f rounds the health values. For example hp 17.6 and maxHp 20 give "HP=18/20", and
        // food 14 gives "Food=14/20".
        String stateSummary = String.format(Locale.ROOT,
                "Mode=%s | HP=%.0f/%.0f | Food=%d/20 | Looking at %s's live Minecraft view",
                survivalMode ? "Survival 1:1 Player" : "Creative Studio",
                hp, maxHp, food, playerName
        );

        // Bilingual Arabic/English prompt so bot responds naturally in user's language
        LanrerexNetwork.S2CCompanionAiContextPacket lookPkt =
                new LanrerexNetwork.S2CCompanionAiContextPacket(
                        botEntityId,
                        botName != null && !botName.isBlank() ? botName : "Lanrerex",
                        playerName,
                        "شوف شو قدامي الحين وقول لي رأيك بصراحة! (Look at what is right in front of me and tell me what you think!)",
                        stateSummary,
                        false
                );

        // Process the turn with vision forced on
        EXECUTOR.submit(() -> {
            // Short delay before the frame is captured
            try { Thread.sleep(140L); } catch (InterruptedException ignored) {}
            // forceVision is true, so a frame is requested even if the vision mode would not
            // attach one for this message. The 140 ms sleep above runs on the worker, not the
            // caller.
            processConversationTurn(lookPkt, cfg, true);
        });
    }

    /** Clamps transcript to <=280 chars for C2S packet safety while preserving UTF-16 surrogate pairs. */
    public static String clampTranscriptForPacket(String transcript) {
        // Null becomes an empty string, which handlePushToTalkAudio treats as "no speech".
        if (transcript == null) return "";
        // Every run of whitespace, newlines included, becomes one space before clamping. A
        // 300-character transcript is then cut to 280 UTF-16 units, or 279 if unit 280 would be
        // the first half of a surrogate pair.
        String normalized = transcript.replaceAll("\\s+", " ").trim();
        return clampUtf16Safe(normalized, 280);
    }

    /**
     * Processes WAV bytes captured from the microphone and transcribes them
     * using the appropriate STT endpoint based on the active provider.
     */
    public static void handlePushToTalkAudio(byte[] wavBytes) {
        // Null buffers and buffers under 128 bytes are dropped, as are calls made while chat is
        // not ready, with no status change.
        if (wavBytes == null || wavBytes.length < 128) return;
        ClientAiVoiceConfig cfg = ClientAiVoiceConfig.get().copySnapshotConfig();
        if (!cfg.isReadyForAiChat()) return;

        EXECUTOR.submit(() -> {
            try {
                liveStatusLine = "§e🎙 Transcribing your voice...";
                // Blocking call on the worker thread. It uses the static transport, so a test
                // transport also intercepts microphone transcription.
                String transcript = transcribeAudio(cfg, wavBytes, transport);
                String clean = clampTranscriptForPacket(transcript);
                if (clean.isEmpty()) {
                    liveStatusLine = "§7🎙 Didn't catch any speech — hold [Z] & speak clearly!";
                    return;
                }

                // The status preview keeps transcripts of up to 38 characters whole. Longer ones
                // show their first 36 characters plus "..". For example, a 50-character transcript
                // shows 36 characters and the dots.
                liveStatusLine = "§a🎙 Heard: §f" +
                        (clean.length() > 38 ? clean.substring(0, 36) + ".." : clean);

                // Send the transcribed text to the server on the client thread
                Minecraft mc = Minecraft.getInstance();
                if (mc != null) {
                    // Finding the target bot, showing the toast and sending the packet touch game
                    // state, so they are queued onto the client thread. They run only while a
                    // player and a server connection exist.
                    mc.execute(() -> {
                        if (mc.player != null && mc.getConnection() != null) {
                            LanrerexEntity target = ClientGuiHooks.findTargetBotClient();
                            // With no targeted bot the packet carries -1 and the server receives
                            // the transcript without a bot ID.
                            int botId = target != null ? target.getId() : -1;

                            // Show toast notification of heard transcription
                            BlueprintPreviewManager.pushCompanionToast(
                                    "You (🎙 Mic)", 1, "§f" + clean
                            );

                            // Send packet to server for companion chat processing
                            com.lanrerex.network.LanrerexNetwork.CHANNEL.sendToServer(
                                    new com.lanrerex.network.LanrerexNetwork.C2SVoiceTranscriptPacket(botId, clean)
                            );
                        }
                    });
                }
            } catch (Exception ex) {
                // The message is redacted and shortened once and reused for the status line, the
                // log and the overlay, so the raw exception text is not shown.
                String err = trimErr(ex.getMessage());
                liveStatusLine = "§c⚠ Mic STT Error: " + err;
                LOGGER.warn("Push-to-talk transcription failed: {}", err);

                Minecraft mc = Minecraft.getInstance();
                if (mc != null && mc.player != null) {
                    mc.execute(() -> mc.player.sendOverlayMessage(
                            Component.literal("§c⚠ [Voice Mic] " + err)
                    ));
                }
            }
        });
    }

    /**
     * Dispatches Speech-to-Text transcription synchronously based on active API Provider:
     * <ul>
     *   <li>{@link com.lanrerex.client.voice.ClientAiVoiceConfig.AiProvider#GEMINI} — queries `gemini-3.5-transcribe`
     *       through the Interactions API, then falls back to the configured
     *       active Gemini chat model if the transcribe model fails or returns nothing.</li>
     *   <li>{@link com.lanrerex.client.voice.ClientAiVoiceConfig.AiProvider#OPENAI} and {@link com.lanrerex.client.voice.ClientAiVoiceConfig.AiProvider#CUSTOM}
     *       — sends an OpenAI-compatible Whisper multipart POST request.</li>
     * </ul>
     */
    public static String transcribeAudio(ClientAiVoiceConfig cfg, byte[] wavBytes, HttpTransport httpTransport) throws Exception {
        // A null transport argument falls back to the static transport, letting tests pass their
        // own one per call.
        if (cfg == null) throw new IllegalArgumentException("Config is null");
        HttpTransport t = httpTransport != null ? httpTransport : transport;

        // Gemini uses the key and chat model. OpenAI uses the provider's default endpoint. CUSTOM
        // uses the user's endpoint URL with the same Whisper-style request.
        return switch (cfg.getProvider()) {
            case GEMINI -> transcribeGeminiAudio(cfg.getApiKey(), cfg.activeChatModelName(), wavBytes, t);
            case OPENAI -> transcribeOpenAiAudio(ClientAiVoiceConfig.AiProvider.OPENAI.defaultEndpoint(), cfg.getApiKey(), wavBytes, t);
            case CUSTOM -> transcribeOpenAiAudio(cfg.getCustomEndpointUrl(), cfg.getApiKey(), wavBytes, t);
        };
    }

    private static String transcribeGeminiAudio(String apiKey, String fallbackChatModel, byte[] wavBytes,
                                                 HttpTransport httpTransport) throws Exception {
        // The WAV is Base64-encoded once and reused by both the dedicated model attempt and the
        // fallback.
        String b64 = Base64.getEncoder().encodeToString(wavBytes);
        Exception primaryError = null;

        // A blank result or an exception here moves on to the fallback. The exception is kept so
        // it can be rethrown if there is no fallback to try.
        try {
            // First attempt dedicated STT model gemini-3.5-transcribe via Interactions API
            String res = callGeminiTranscribeModel(apiKey, "gemini-3.5-transcribe", b64, httpTransport);
            if (!res.isBlank()) {
                return res;
            }
        } catch (Exception ex) {
            primaryError = ex;
            LOGGER.warn("gemini-3.5-transcribe failed ({}), trying chat model fallback {}", redactSecrets(ex.getMessage()), fallbackChatModel);
        }

        // Fallback to active chat model with an audio part
        if (fallbackChatModel != null && !fallbackChatModel.isBlank() && !"gemini-3.5-transcribe".equals(fallbackChatModel)) {
            // The fallback result is returned as is, even when blank, and its exceptions
            // propagate. The first error is then lost except in the log.
            String prompt = "Transcribe the spoken speech verbatim in its original language (Arabic or English). Output ONLY the spoken words with no extra commentary.";
            return callGeminiAudioModel(apiKey, fallbackChatModel, prompt, b64, httpTransport);
        }

        // Reached only when no usable fallback model exists: the first error is rethrown, or "" is
        // returned if the first call simply came back blank.
        if (primaryError != null) {
            throw primaryError;
        }
        return "";
    }

    private static String callGeminiTranscribeModel(String apiKey, String model, String base64Wav,
                                                     HttpTransport httpTransport) throws Exception {
        // One audio part holding the Base64 WAV, sent with an empty language_codes list in
        // transcription_config.
        JsonArray inputArr = new JsonArray();
        JsonObject audioPart = new JsonObject();
        audioPart.addProperty("type", "audio");
        audioPart.addProperty("data", base64Wav);
        audioPart.addProperty("mime_type", "audio/wav");
        inputArr.add(audioPart);

        JsonObject transcriptionCfg = new JsonObject();
        transcriptionCfg.add("language_codes", new JsonArray());

        JsonObject genCfg = new JsonObject();
        genCfg.add("transcription_config", transcriptionCfg);

        JsonObject body = new JsonObject();
        body.addProperty("model", model);
        body.add("input", inputArr);
        body.add("generation_config", genCfg);

        // Sent with the Api-Revision header and a 20-second timeout. A non-2xx status becomes an
        // exception whose text starts with "STT HTTP" and the status code.
        HttpTransport.Response resp = httpTransport.post(
                GEMINI_INTERACTIONS_URL,
                geminiHeaders(apiKey, true),
                body.toString().getBytes(StandardCharsets.UTF_8),
                Duration.ofSeconds(20)
        );

        if (resp.statusCode() >= 200 && resp.statusCode() < 300) {
            JsonObject root = JsonParser.parseString(resp.bodyText()).getAsJsonObject();
            return extractInteractionOutputText(root);
        }
        throw new RuntimeException("STT HTTP " + resp.statusCode() + ": " + extractApiErrorMessage(resp.bodyText()));
    }

    private static String callGeminiAudioModel(String apiKey, String model, String prompt, String base64Wav,
                                                HttpTransport httpTransport) throws Exception {
        // Puts the transcription instruction as a text part before the audio part, and sends no
        // transcription_config. It otherwise uses the same endpoint, headers and timeout as the
        // dedicated model call.
        JsonArray inputArr = new JsonArray();
        JsonObject textPart = new JsonObject();
        textPart.addProperty("type", "text");
        textPart.addProperty("text", prompt);
        inputArr.add(textPart);

        JsonObject audioPart = new JsonObject();
        audioPart.addProperty("type", "audio");
        audioPart.addProperty("data", base64Wav);
        audioPart.addProperty("mime_type", "audio/wav");
        inputArr.add(audioPart);

        JsonObject body = new JsonObject();
        body.addProperty("model", model);
        body.add("input", inputArr);

        HttpTransport.Response resp = httpTransport.post(
                GEMINI_INTERACTIONS_URL,
                geminiHeaders(apiKey, true),
                body.toString().getBytes(StandardCharsets.UTF_8),
                Duration.ofSeconds(20)
        );

        if (resp.statusCode() >= 200 && resp.statusCode() < 300) {
            JsonObject root = JsonParser.parseString(resp.bodyText()).getAsJsonObject();
            return extractInteractionOutputText(root);
        }
        throw new RuntimeException("STT HTTP " + resp.statusCode() + ": " + extractApiErrorMessage(resp.bodyText()));
    }

    private static String transcribeOpenAiAudio(String baseEndpoint, String apiKey, byte[] wavBytes,
                                                 HttpTransport httpTransport) throws Exception {
        String url = resolveOpenAiTranscribeUrl(baseEndpoint);
        // The boundary gets the current time in milliseconds as a suffix. It must be the same
        // string in the parts below and in the Content-Type header.
        String boundary = "----LanrerexMicBoundary" + System.currentTimeMillis();
        // Sized to the WAV length plus 512 bytes for the part headers and footer, so the buffer
        // does not grow while writing.
        ByteArrayOutputStream mp = new ByteArrayOutputStream(wavBytes.length + 512);
        String partModel = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"model\"\r\n\r\nwhisper-1\r\n";
        String partFileHdr = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"speech.wav\"\r\nContent-Type: audio/wav\r\n\r\n";
        String footer = "\r\n--" + boundary + "--\r\n";

        // Order is fixed by multipart form encoding: the model field part, the file part header,
        // the raw WAV bytes, then the closing boundary with its trailing "--".
        mp.write(partModel.getBytes(StandardCharsets.UTF_8));
        mp.write(partFileHdr.getBytes(StandardCharsets.UTF_8));
        mp.write(wavBytes);
        mp.write(footer.getBytes(StandardCharsets.UTF_8));

        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Content-Type", "multipart/form-data; boundary=" + boundary);
        // A blank key sends no Authorization header at all, rather than an empty Bearer value.
        if (apiKey != null && !apiKey.isBlank()) {
            headers.put("Authorization", "Bearer " + apiKey.trim());
        }

        HttpTransport.Response resp = httpTransport.post(url, headers, mp.toByteArray(), Duration.ofSeconds(22));

        // Returns the trimmed text field of the JSON reply, or "" if it is absent, null or not a
        // primitive.
        if (resp.statusCode() >= 200 && resp.statusCode() < 300) {
            JsonObject obj = JsonParser.parseString(resp.bodyText()).getAsJsonObject();
            return getStr(obj, "text", "");
        }
        throw new RuntimeException("STT HTTP " + resp.statusCode() + ": " + extractApiErrorMessage(resp.bodyText()));
    }

    /**
     * Triggers a showcase voice emotion demo using the configured cloud TTS.
     * If {@code joyfulLaughDemo} is set, demonstrates laughing/joy; otherwise angry/urgent.
     */
    public static void runEmotionVoiceDemo(int botEntityId, String botName, boolean joyfulLaughDemo) {
        ClientAiVoiceConfig cfg = ClientAiVoiceConfig.get().copySnapshotConfig();
        // Muted mode is checked first and reported with its own message, before cloud TTS
        // readiness.
        if (cfg.getTtsMode() == ClientAiVoiceConfig.TtsMode.MUTED) {
            liveStatusLine = "§e⚠ Switch TTS Mode from Text Only to Smart AI or Lite AI first!";
            return;
        }
        if (!cfg.isReadyForCloudTts()) {
            liveStatusLine = "§c⚠ Configure your Cloud AI / TTS Key or Endpoint first!";
            return;
        }

        final String displayBotName = botName != null && !botName.isBlank() ? botName : "Lanrerex";
        // The plain line is what the toast shows. The expressive script, with its inline vocal
        // tags, is what goes to TTS.
        final String cleanLine = joyfulLaughDemo
                ? "يا هلا والله بصديقي! والله فرحت بشوفتك، يلا ننطلق نجيب ألماس سوا!"
                : "انتبه وراك! مستحيل أخلي أي وحش يقرب منك وأنا موجود!";
        final String expressiveScript = joyfulLaughDemo
                ? "<laugh> يا هلا والله بصديقي! <short pause> والله فرحت بشوفتك، يلا ننطلق نجيب ألماس سوا!"
                : "<gasp> انتبه وراك! مستحيل أخلي أي وحش يقرب منك وأنا موجود!";
        final String emotion = joyfulLaughDemo ? "LAUGHING" : "ANGRY";
        final String style = joyfulLaughDemo
                ? "joyful, warm, laughing and enthusiastic"
                : "fierce, urgent and protective";

        // Synthesis runs before the toast. A TTS failure therefore shows neither toast nor audio,
        // only the error status and overlay.
        EXECUTOR.submit(() -> {
            try {
                liveStatusLine = "§d✦ Synthesizing Cloud Emotional Voice (" + emotion + ")...";
                SpeechAudio audio = synthesizeCloudSpeech(cfg, expressiveScript, cleanLine, style, transport);

                // The toast appears in the same step as playback starts, and only after audio was
                // obtained.
                BlueprintPreviewManager.pushCompanionToast(
                        displayBotName,
                        1,
                        emotionBadge(emotion) + " §f" + cleanLine
                );

                ClientVoicePlayer.playAudioBytesAsync(
                        botEntityId, emotion, audio.bytes(), audio.mimeType()
                );
                liveStatusLine = "§a✔ Cloud AI TTS Active (" + emotion + ")";
            } catch (Exception ex) {
                String err = trimErr(ex.getMessage());
                liveStatusLine = "§c⚠ Cloud TTS Error: " + err;
                LOGGER.warn("Cloud TTS demo failed: {}", redactSecrets(ex.getMessage()));
                Minecraft mc = Minecraft.getInstance();
                if (mc != null && mc.player != null) {
                    mc.execute(() -> mc.player.sendOverlayMessage(
                            Component.literal("§c⚠ [Lanrerex Cloud TTS] " + err)));
                }
            }
        });
    }

    /**
     * Asynchronously tests the AI chat + TTS connection on the worker executor
     * and pushes the result to the status line and a companion toast.
     */
    public static void runConnectionDiagnosticAsync(int botEntityId, String botName) {
        ClientAiVoiceConfig cfg = ClientAiVoiceConfig.get().copySnapshotConfig();
        // The status line changes on the caller's thread before the test is queued, so the UI
        // shows progress at once.
        liveStatusLine = "§e✦ Testing AI Chat & Cloud TTS connection...";
        EXECUTOR.submit(() -> {
            // testConnection catches its own exceptions and returns a result, so this task always
            // reaches one of the two branches below.
            ConnectionTestResult res = testConnection(cfg, transport);
            String title = botName != null && !botName.isBlank() ? botName : "Lanrerex AI";
            if (res.ok()) {
                liveStatusLine = "§a✔ Connected (" + res.latencyMs() + "ms) — " + res.chatSummary();
                BlueprintPreviewManager.pushCompanionToast(title, 1,
                        "§a✔ " + res.chatSummary() + " (" + res.latencyMs() + "ms)");
            } else {
                liveStatusLine = "§c⚠ Test Failed: " + trimErr(res.errorMessage());
                BlueprintPreviewManager.pushCompanionToast(title, 1,
                        "§c⚠ " + trimErr(res.errorMessage()));
            }
        });
    }

    public static ConnectionTestResult testConnection(ClientAiVoiceConfig cfg, HttpTransport httpTransport) {
        // The two pre-checks return latency 0. Every other outcome reports at least 1 ms because
        // of the Math.max below.
        if (cfg == null) {
            return new ConnectionTestResult(false, 0L, "", "", "Config is null");
        }
        if (!cfg.isReadyForAiChat()) {
            return new ConnectionTestResult(false, 0L, "", "",
                    "AI is disabled or API key/localhost URL is missing");
        }

        HttpTransport t = httpTransport != null ? httpTransport : transport;
        long startNs = System.nanoTime();
        try {
            // Bot ID -1 keeps the test out of per-bot state: no continuation ID or memory is read,
            // and no interaction ID is stored from the reply.
            AiTurnResult turn = requestAiTurn(
                    cfg,
                    -1,
                    "Lanrerex",
                    "Player",
                    "Reply with a short friendly greeting.",
                    "Diagnostic Check",
                    null,
                    t
            );
            if (turn == null || turn.cleanReply().isBlank()) {
                // Sub-millisecond durations round down to 0 in integer division, so Math.max lifts
                // them to 1; for example 400 µs reports 1 ms.
                long ms = Math.max(1L, (System.nanoTime() - startNs) / 1_000_000L);
                return new ConnectionTestResult(false, ms, "", "",
                        "Empty reply from AI chat endpoint");
            }

            String chatSummary = cfg.getProvider().label() + " OK";
            String ttsSummary = "TTS Muted";
            // When TTS is muted, chat success alone makes the test pass and the summary reads "...
            // OK + TTS Muted".
            if (cfg.getTtsMode() != ClientAiVoiceConfig.TtsMode.MUTED) {
                if (!cfg.isReadyForCloudTts()) {
                    long ms = Math.max(1L, (System.nanoTime() - startNs) / 1_000_000L);
                    return new ConnectionTestResult(false, ms, chatSummary, "",
                            "Cloud TTS endpoint/key not configured");
                }

                SpeechAudio audio = synthesizeCloudSpeech(
                        cfg,
                        turn.cleanReply(),
                        turn.cleanReply(),
                        "friendly",
                        t
                );
                // The audio is passed through the player's decoder, so a format it cannot handle
                // throws into the catch below and fails the test.
                ClientVoicePlayer.decodePcmForPlayback(audio.bytes(), audio.mimeType());
                // The summary includes the byte count, for example "... TTS OK (48000B)".
                ttsSummary = cfg.effectiveTtsProvider().label() + " TTS OK ("
                        + audio.bytes().length + "B)";
            }

            long ms = Math.max(1L, (System.nanoTime() - startNs) / 1_000_000L);
            return new ConnectionTestResult(
                    true,
                    ms,
                    chatSummary + " + " + ttsSummary,
                    ttsSummary,
                    ""
            );
        } catch (Exception ex) {
            long ms = Math.max(1L, (System.nanoTime() - startNs) / 1_000_000L);
            // Some exceptions have a null message, so the class's simple name is used instead.
            // Either way the text is redacted before it is returned.
            String rawErr = ex.getMessage() != null
                    ? ex.getMessage()
                    : ex.getClass().getSimpleName();
            return new ConnectionTestResult(false, ms, "", "", redactSecrets(rawErr));
        }
    }

    // ── Primary conversation processor ────────────────────────────────────────

    /** Executes one AI conversation turn: brain call (optionally with vision) → reply packet to the server → cloud TTS. */
    private static void processConversationTurn(
            LanrerexNetwork.S2CCompanionAiContextPacket pkt,
            ClientAiVoiceConfig cfg,
            boolean forceVision
    ) {
        try {
            // ── Resolve vision frame ──────────────────────────────────────────
            boolean wantVision = !pkt.situationalEvent() && (forceVision
                    || ClientVisionCapture.shouldAttachVision(cfg.getVisionMode(), pkt.playerMessage()));

            // Situational events never get vision. Otherwise vision is used when forced or when
            // ClientVisionCapture decides from the vision mode and message. A null frame leaves
            // the turn text-only.
            ClientVisionCapture.VisionFrame visionFrame = null;
            if (wantVision) {
                liveStatusLine = "§b👁 Capturing live world vision...";
                // Captured synchronously on the worker thread before the brain call, so the image
                // matches the moment the turn started.
                visionFrame = ClientVisionCapture.captureWorldFrameSync();
            }

            // ── Brain call ────────────────────────────────────────────────────
            liveStatusLine = "§e✦ Thinking (" + cfg.activeChatModelName()
                    + (visionFrame != null ? " + 👁Vision" : "") + ")...";
            // Situational events are wrapped in an instruction for a short spontaneous reaction.
            // Player messages become "<player> says: <message>". The live context and frame go
            // into the system instruction and request body.
            AiTurnResult turn = requestAiTurn(cfg, pkt.botEntityId(),
                    pkt.companionName(), pkt.playerName(),
                    pkt.situationalEvent()
                            ? "[In-Game Moment] React spontaneously in 1 short emotional spoken sentence (use Arabic if player's name/recent chat is Arabic, else natural Arabic/English): " + pkt.playerMessage()
                            : pkt.playerName() + " says: " + pkt.playerMessage(), pkt.liveContext(), visionFrame, transport);

            // An empty reply ends the turn here: nothing is remembered, sent to the server or
            // spoken. After this check the raw player message, without the "says:" prefix, is
            // stored with the clean reply in the rolling memory, for situational events too.
            if (turn == null || turn.cleanReply().isBlank()) {
                liveStatusLine = "§c⚠ Empty response from AI provider.";
                return;
            }

            // Remember this exchange in the rolling chat memory
            recordRollingTurn(pkt.botEntityId(), pkt.playerMessage(), turn.cleanReply());

            // ── 1. Send text & emotional state back to Server first ──
            Minecraft mc = Minecraft.getInstance();
            if (mc != null) {
                // The reply packet is queued to the client thread before TTS starts, so chat text
                // reaches the server even if synthesis later fails. The last argument is true only
                // for player messages.
                mc.execute(() -> {
                    if (mc.getConnection() != null) {
                        com.lanrerex.network.LanrerexNetwork.CHANNEL.sendToServer(
                                new com.lanrerex.network.LanrerexNetwork.C2SAiCompanionReplyPacket(
                                        pkt.botEntityId(),
                                        turn.cleanReply(),
                                        turn.emotion(),
                                        turn.actionCommand(),
                                        turn.emote(),
                                        !pkt.situationalEvent()
                                )
                        );
                    }
                });
            }

            // ── 2. Handle Cloud TTS ONLY ──────────────────────────────────────
            ClientAiVoiceConfig.TtsMode ttsMode = cfg.getTtsMode();
            // In muted mode the turn finishes after the reply packet; no audio request is made.
            if (ttsMode == ClientAiVoiceConfig.TtsMode.MUTED) {
                liveStatusLine = "§a✔ Replied (" + turn.emotion() + ")";
                return;
            }

            liveStatusLine = "§d✦ Synthesizing Cloud Voice [" + turn.emotion() + "]...";
            // The inner try keeps TTS failures from reaching the outer handler. The text reply
            // already sent stays valid, and only the status and an optional overlay report the
            // audio error.
            try {
                SpeechAudio audio = synthesizeCloudSpeech(
                        cfg,
                        turn.ttsTranscript(),
                        turn.cleanReply(),
                        turn.prosodyStyle(),
                        transport
                );
                
                ClientVoicePlayer.playAudioBytesAsync(pkt.botEntityId(), turn.emotion(), audio.bytes(), audio.mimeType());
                liveStatusLine = "§a✔ Cloud AI Voice [" + turn.emotion() + "]";

            } catch (Exception ttsEx) {
                String ttsErr = trimErr(ttsEx.getMessage());
                liveStatusLine = "§c⚠ Cloud TTS Failed (text delivered): " + ttsErr;
                LOGGER.warn("Cloud TTS synthesis failed (text reply delivered without audio): {}", redactSecrets(ttsEx.getMessage()));
                
                // Situational events fail quietly, with the status line and log only, so
                // spontaneous reactions never pop overlay errors.
                if (mc != null && mc.player != null && !pkt.situationalEvent()) {
                    mc.execute(() -> mc.player.sendOverlayMessage(
                            Component.translatable("gui.lanrerex.tts.cloud_only_error", ttsErr)));
                }
            }
        } catch (Exception ex) {
            // Covers capture, brain call and packet-building failures. The overlay points the
            // player at the voice settings, except for situational events.
            String errMsg = trimErr(ex.getMessage());
            liveStatusLine = "§c⚠ AI Error: " + errMsg;
            LOGGER.warn("AI conversation turn failed: {}", redactSecrets(ex.getMessage()));

            Minecraft mc = Minecraft.getInstance();
            if (mc != null && mc.player != null && !pkt.situationalEvent()) {
                mc.execute(() -> mc.player.sendOverlayMessage(
                        Component.literal("§c⚠ [Lanrerex AI] " + errMsg + " §7(Check [G] → ✦ Voice)")
                ));
            }
        }
    }

    // ──────────────────────────────────────────────────────────────────────────
    // Provider-agnostic entry points for AI chat and TTS
    // ──────────────────────────────────────────────────────────────────────────

    public static AiTurnResult requestAiTurn(
            ClientAiVoiceConfig cfg, int botId,
            String botName, String playerName,
            String userInput, String liveContext,
            ClientVisionCapture.VisionFrame visionFrame,
            HttpTransport httpTransport
    ) throws Exception {
        // A null or blank bot or player name falls back to a default, and a null live context
        // becomes empty text. The vision hint is included only when a frame is present.
        HttpTransport t = httpTransport != null ? httpTransport : transport;
        String sysPrompt = buildSystemInstruction(
                botName != null && !botName.isBlank() ? botName : "Lanrerex",
                playerName != null && !playerName.isBlank() ? playerName : "Player",
                liveContext == null ? "" : liveContext,
                cfg,
                visionFrame != null
        );

        // Gemini goes to the Interactions brain. OpenAI and CUSTOM share the OpenAI-compatible
        // brain and differ only in the base endpoint.
        return switch (cfg.getProvider()) {
            case GEMINI -> callGeminiInteractionsBrain(botId, cfg, sysPrompt, userInput, visionFrame, t);
            case OPENAI -> callOpenAiCompatibleBrain(botId,
                    ClientAiVoiceConfig.AiProvider.OPENAI.defaultEndpoint(),
                    cfg.activeChatModelName(), cfg.getApiKey(), sysPrompt, userInput, visionFrame, t);
            case CUSTOM -> callOpenAiCompatibleBrain(botId,
                    cfg.getCustomEndpointUrl(),
                    cfg.activeChatModelName(), cfg.getApiKey(), sysPrompt, userInput, visionFrame, t);
        };
    }

    /**
     * Builds the master system instruction. The structured JSON format is non-negotiable —
     * every brain call path expects the AI to return {@code {reply, tts_script, emotion, style, command, emote}}.
     */
    private static String buildSystemInstruction(String companionName, String playerName,
                                                  String liveContext, ClientAiVoiceConfig cfg,
                                                  boolean hasLiveImage) {
        // The hint is added only when a frame is attached, so the model is told about an image
        // only when one is sent.
        String visionHint = hasLiveImage
                ? "An authentic live screenshot of what the player is currently seeing in Minecraft is attached — observe real blocks, builds, mobs, terrain, or items in the image and comment specifically on them! "
                : "";
        // parseStructuredTurn reads exactly the keys reply, tts_script, emotion, style, command
        // and emote, so renaming a key here without changing the parser silently loses that field.
        // The emotion names listed match those that emotionBadge and inferStyleFromEmotion
        // recognise.
        return "You are '" + companionName + "', a real intelligent Minecraft companion playing alongside '" + playerName + "'. "
                + "Personality: " + cfg.getPersona().promptPersona() + ". "
                + "Live state: [" + liveContext + "]. "
                + visionHint
                + "Speak naturally like a real human friend (never robotic), matching the player's exact language and dialect (Arabic or English). "
                + "Keep replies concise (1 to 2 short spoken sentences, under 220 characters). "
                + "Respond ONLY with a valid single-line JSON object having these exact keys: "
                + "{\"reply\":\"clean chat text without angle tags\","
                + "\"tts_script\":\"same spoken text enriched with natural punctuation, emphatic CAPS, and English Gemini 3.8 vocal tags like <laugh>, <chuckle>, <sigh>, <gasp>, <phew>, <cheer>, <whispers>, <short pause> matching the emotion\","
                + "\"emotion\":\"JOYFUL|EXCITED|LAUGHING|CALM|ANGRY|URGENT|SAD|WORRIED|PROUD\","
                + "\"style\":\"2 to 5 word vocal delivery style, e.g. cheerful and warm, playful and laughing, fierce and urgent, soft and sad\","
                + "\"emote\":\"NONE or WAVE, CHEER, SALUTE, SIT when greeting, celebrating, accepting orders, or relaxing\","
                + "\"command\":\"NONE or one of FOLLOW, GUARD, PATROL, COOK, RECOVER_LOOT, MINE_DIAMOND, MINE_IRON, MINE_GOLD, MINE_DEBRIS, CHOP, FARM, FISH, LIGHT_AREA, BUILD_HOUSE, BUILD_PALACE, STORE, GIVE, EAT_NOW, EQUIP_BEST, COME_HERE, OPEN_INVENTORY, OPEN_GUI, DEPLOY_SQUAD, STOP, BEATGAME if the player asked you to perform an in-game action\"}";
    }

    // ── Gemini Interactions API brain ─────────────────────────────────────────

    private static AiTurnResult callGeminiInteractionsBrain(
            int botId, ClientAiVoiceConfig cfg, String sysInstruction, String userInput,
            ClientVisionCapture.VisionFrame visionFrame,
            HttpTransport httpTransport
    ) throws Exception {
        // This path sends no rolling memory; multi-turn context comes only from the stored
        // previous interaction ID.
        JsonObject body = new JsonObject();
        body.addProperty("model", cfg.activeChatModelName());
        body.addProperty("system_instruction", sysInstruction);

        // Build input: multimodal array if vision frame is present, plain string otherwise
        if (visionFrame != null) {
            // With a frame, input is an array of a text part followed by an image part; without
            // one it is a plain string.
            JsonArray inputArr = new JsonArray();
            JsonObject textPart = new JsonObject();
            textPart.addProperty("type", "text");
            textPart.addProperty("text", userInput);
            inputArr.add(textPart);
            JsonObject imgPart = new JsonObject();
            imgPart.addProperty("type", "image");
            imgPart.addProperty("mime_type", visionFrame.mimeType());
            imgPart.addProperty("data", visionFrame.base64Data());
            inputArr.add(imgPart);
            body.add("input", inputArr);
        } else {
            body.addProperty("input", userInput);
        }

        // A continuation ID is looked up only for real bots (ID 0 or more) and sent only if
        // non-empty.
        String prevId = botId >= 0 ? GEMINI_PREV_INTERACTION_IDS.get(botId) : null;
        if (prevId != null && !prevId.isEmpty()) {
            body.addProperty("previous_interaction_id", prevId);
        }

        JsonObject genCfg = new JsonObject();
        // Low thinking level and a 320-token output cap keep replies short and responses quick.
        genCfg.addProperty("thinking_level", "low");
        genCfg.addProperty("max_output_tokens", 320);
        body.add("generation_config", genCfg);

        Map<String, String> headers = geminiHeaders(cfg.getApiKey(), true);
        HttpTransport.Response resp = httpTransport.post(
                GEMINI_INTERACTIONS_URL, headers,
                body.toString().getBytes(StandardCharsets.UTF_8), Duration.ofSeconds(22)
        );

        // Graceful continuation fallback: if the stored interaction ID caused a 4xx, clear it and retry
        if (resp.statusCode() >= 400 && prevId != null) {
            // Any status of 400 or above while a continuation ID was sent triggers one retry
            // without it. The stored ID is removed first, so a second failure does not reuse it.
            GEMINI_PREV_INTERACTION_IDS.remove(botId);
            body.remove("previous_interaction_id");
            resp = httpTransport.post(GEMINI_INTERACTIONS_URL, headers,
                    body.toString().getBytes(StandardCharsets.UTF_8), Duration.ofSeconds(22));
        }

        // Checked after the possible retry: 400, 404, 405 or 501 switch to generateContent, which
        // carries context through the rolling memory. Other non-2xx statuses throw below.
        if (isFallbackEligibleStatus(resp.statusCode())) {
            return callGeminiGenerateContentBrain(botId, cfg, sysInstruction, userInput, visionFrame, httpTransport);
        }

        if (resp.statusCode() >= 200 && resp.statusCode() < 300) {
            JsonObject root = JsonParser.parseString(resp.bodyText()).getAsJsonObject();
            // The new interaction ID is stored only for real bots and only when it is a JSON
            // primitive. The next turn for that bot then continues this interaction.
            if (botId >= 0 && root.has("id") && !root.get("id").isJsonNull()
                    && root.get("id").isJsonPrimitive()) {
                GEMINI_PREV_INTERACTION_IDS.put(botId, root.get("id").getAsString());
            }
            String rawText = extractInteractionOutputText(root);
            return parseStructuredTurn(rawText);
        }
        throw new RuntimeException("HTTP " + resp.statusCode() + ": " + extractApiErrorMessage(resp.bodyText()));
    }

    // ── Gemini generateContent multimodal fallback ────────────────────────────

    public static AiTurnResult callGeminiGenerateContentBrain(
            int botId, ClientAiVoiceConfig cfg, String sysInstruction, String userInput,
            ClientVisionCapture.VisionFrame visionFrame,
            HttpTransport httpTransport
    ) throws Exception {
        // The model name goes into the URL path, and the headers omit Api-Revision.
        String model = cfg.activeChatModelName();
        String url = String.format(Locale.ROOT, GEMINI_GENERATE_CONTENT_FMT, model);

        JsonObject body = new JsonObject();
        JsonObject sysPartsObj = new JsonObject();
        JsonArray sysParts = new JsonArray();
        JsonObject sysText = new JsonObject();
        sysText.addProperty("text", sysInstruction);
        sysParts.add(sysText);
        sysPartsObj.add("parts", sysParts);
        body.add("systemInstruction", sysPartsObj);

        // Multi-turn rolling memory
        JsonArray contents = new JsonArray();
        // Earlier turns are sent as alternating user and model text messages, oldest first; only
        // the current turn can carry an image.
        Deque<TurnMemory> history = botId >= 0 ? ROLLING_CHAT_MEMORY.get(botId) : null;
        if (history != null) {
            // Locks the same deque that recordRollingTurn locks, so the history is not read while
            // a turn is being appended or evicted.
            synchronized (history) {
                for (TurnMemory m : history) {
                    contents.add(buildGenerateContentMessage("user", m.user(), null));
                    contents.add(buildGenerateContentMessage("model", m.assistant(), null));
                }
            }
        }

        // Current user turn (with vision frame if present)
        contents.add(buildGenerateContentMessage("user", userInput, visionFrame));
        body.add("contents", contents);

        JsonObject genCfg = new JsonObject();
        genCfg.addProperty("maxOutputTokens", 320);
        body.add("generationConfig", genCfg);

        // 2xx replies are parsed from the first candidate that has text. Other statuses throw with
        // the API's error message.
        HttpTransport.Response resp = httpTransport.post(
                url, geminiHeaders(cfg.getApiKey(), false),
                body.toString().getBytes(StandardCharsets.UTF_8), Duration.ofSeconds(22)
        );
        if (resp.statusCode() >= 200 && resp.statusCode() < 300) {
            JsonObject root = JsonParser.parseString(resp.bodyText()).getAsJsonObject();
            String rawText = extractGenerateContentText(root);
            return parseStructuredTurn(rawText);
        }
        throw new RuntimeException("HTTP " + resp.statusCode() + ": " + extractApiErrorMessage(resp.bodyText()));
    }

    /**
     * Builds a Gemini generateContent message, optionally embedding a vision frame as an
     * {@code inlineData} part after the text part.
     */
    private static JsonObject buildGenerateContentMessage(String role, String text,
                                                           ClientVisionCapture.VisionFrame visionFrame) {
        JsonObject msg = new JsonObject();
        msg.addProperty("role", role);
        JsonArray parts = new JsonArray();
        JsonObject textPart = new JsonObject();
        // A null text becomes an empty text part, so the parts array is never empty.
        textPart.addProperty("text", text != null ? text : "");
        parts.add(textPart);
        // The image goes after the text as an inlineData part, with camelCase keys as
        // generateContent uses them.
        if (visionFrame != null) {
            JsonObject inline = new JsonObject();
            inline.addProperty("mimeType", visionFrame.mimeType());
            inline.addProperty("data", visionFrame.base64Data());
            JsonObject imgPart = new JsonObject();
            imgPart.add("inlineData", inline);
            parts.add(imgPart);
        }
        msg.add("parts", parts);
        return msg;
    }

    // ── OpenAI / Custom endpoint brain ────────────────────────────────────────

    private static AiTurnResult callOpenAiCompatibleBrain(
            int botId, String baseEndpoint, String model, String apiKey,
            String sysInstruction, String userInput,
            ClientVisionCapture.VisionFrame visionFrame,
            HttpTransport httpTransport
    ) throws Exception {
        // The chat URL is built from the base endpoint by normalizeOpenAiBaseUrl, so a base
        // already ending in /chat/completions is not doubled.
        String url = resolveOpenAiChatUrl(baseEndpoint);
        JsonObject body = new JsonObject();
        body.addProperty("model", model);

        JsonArray messages = new JsonArray();
        JsonObject sysMsg = new JsonObject();
        sysMsg.addProperty("role", "system");
        sysMsg.addProperty("content", sysInstruction);
        messages.add(sysMsg);

        // The history is read under the deque's lock and sent as user and assistant message pairs
        // between the system message and the current turn.
        Deque<TurnMemory> history = botId >= 0 ? ROLLING_CHAT_MEMORY.get(botId) : null;
        if (history != null) {
            synchronized (history) {
                for (TurnMemory m : history) {
                    JsonObject u = new JsonObject();
                    u.addProperty("role", "user");
                    u.addProperty("content", m.user());
                    messages.add(u);
                    JsonObject a = new JsonObject();
                    a.addProperty("role", "assistant");
                    a.addProperty("content", m.assistant());
                    messages.add(a);
                }
            }
        }

        // Current user turn — multimodal array if vision frame present
        JsonObject usrMsg = new JsonObject();
        usrMsg.addProperty("role", "user");
        // With a frame, content is an array of a text part followed by an image_url part; without
        // one it is plain text.
        if (visionFrame != null) {
            JsonArray contentArr = new JsonArray();
            JsonObject tPart = new JsonObject();
            tPart.addProperty("type", "text");
            tPart.addProperty("text", userInput);
            contentArr.add(tPart);
            JsonObject imgUrlObj = new JsonObject();
            // The frame is sent inline as a data URL of the form "data:<mime>;base64,<data>", not
            // as a separate upload.
            imgUrlObj.addProperty("url", "data:" + visionFrame.mimeType() + ";base64," + visionFrame.base64Data());
            imgUrlObj.addProperty("detail", "low"); // low detail = fewer vision tokens
            JsonObject iPart = new JsonObject();
            iPart.addProperty("type", "image_url");
            iPart.add("image_url", imgUrlObj);
            contentArr.add(iPart);
            usrMsg.add("content", contentArr);
        } else {
            usrMsg.addProperty("content", userInput);
        }
        messages.add(usrMsg);

        body.add("messages", messages);
        // Capped at 300 tokens, slightly below the 320 used by the Gemini paths.
        body.addProperty("max_tokens", 300);

        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Content-Type", "application/json; charset=UTF-8");
        if (apiKey != null && !apiKey.isBlank()) {
            headers.put("Authorization", "Bearer " + apiKey.trim());
        }
        HttpTransport.Response resp = httpTransport.post(
                url, headers, body.toString().getBytes(StandardCharsets.UTF_8), Duration.ofSeconds(25)
        );

        // Vision fallback: on any 4xx/5xx with a vision frame attached, retry text-only
        if (resp.statusCode() >= 400 && visionFrame != null) {
            // Any status of 400 or above with an image retries once without it. The recursive call
            // has no frame, so it cannot recurse again.
            return callOpenAiCompatibleBrain(botId, baseEndpoint, model, apiKey, sysInstruction, userInput, null, httpTransport);
        }

        if (resp.statusCode() >= 200 && resp.statusCode() < 300) {
            JsonObject root = JsonParser.parseString(resp.bodyText()).getAsJsonObject();
            String content = "";
            // Reads choices[0].message.content and accepts a string or an array of parts. Any
            // missing level leaves "", which parses to an empty reply that callers treat as
            // failure.
            if (root.has("choices") && root.get("choices").isJsonArray()
                    && root.getAsJsonArray("choices").size() > 0) {
                JsonElement firstEl = root.getAsJsonArray("choices").get(0);
                if (firstEl.isJsonObject()) {
                    JsonObject first = firstEl.getAsJsonObject();
                    if (first.has("message") && first.get("message").isJsonObject()) {
                        JsonObject msgObj = first.getAsJsonObject("message");
                        content = extractOpenAiMessageContent(msgObj.get("content"));
                    }
                }
            }
            return parseStructuredTurn(content);
        }
        throw new RuntimeException("HTTP " + resp.statusCode() + ": " + extractApiErrorMessage(resp.bodyText()));
    }

    // ──────────────────────────────────────────────────────────────────────────
    // Provider-agnostic entry point for Cloud TTS synthesis
    // ──────────────────────────────────────────────────────────────────────────

    public static SpeechAudio synthesizeCloudSpeech(
            ClientAiVoiceConfig cfg,
            String ttsScript,
            String cleanReply,
            String style,
            HttpTransport httpTransport
    ) throws Exception {
        // Muted mode throws rather than returning empty audio, so callers must check the mode
        // first or handle the exception.
        if (cfg == null) throw new IllegalArgumentException("Config is null");
        if (cfg.getTtsMode() == ClientAiVoiceConfig.TtsMode.MUTED) {
            throw new IllegalStateException("TTS Mode is MUTED");
        }
        HttpTransport t = httpTransport != null ? httpTransport : transport;

        // The TTS model and provider come from the config's effective TTS settings, so speech may
        // use a different provider than chat.
        String model = cfg.effectiveTtsModel();
        ClientAiVoiceConfig.AiProvider ttsProvider = cfg.effectiveTtsProvider();

        SpeechAudio audio = switch (ttsProvider) {
            case GEMINI -> {
                // Gemini speaks the tagged script and falls back to the clean reply when the
                // script is null or blank.
                String script = ttsScript != null && !ttsScript.isBlank() ? ttsScript : cleanReply;
                yield callGemini38Tts(cfg.getApiKey(), model, script, style, cfg.activeGeminiVoice(), t);
            }
            // OpenAI-compatible speech always gets the clean reply, without vocal tags; the style
            // travels separately.
            case OPENAI -> callOpenAiSpeech(
                    ClientAiVoiceConfig.AiProvider.OPENAI.defaultEndpoint(),
                    cfg.getApiKey(), model, cleanReply, cfg.activeOpenAiVoice(), style, t);
            case CUSTOM -> callOpenAiSpeech(
                    cfg.effectiveTtsEndpointUrl(),
                    cfg.getApiKey(), model, cleanReply, cfg.activeOpenAiVoice(), style, t);
        };

        // Null audio, null bytes or fewer than 32 bytes count as failure, and the error names the
        // TTS provider.
        if (audio == null || audio.bytes() == null || audio.bytes().length < 32) {
            throw new RuntimeException("Cloud TTS returned empty audio from " + ttsProvider.label());
        }
        return audio;
    }

    // ── Gemini 3.8 TTS ────────────────────────────────────────────────────────

    private static SpeechAudio callGemini38Tts(String apiKey, String ttsModel,
                                                String transcriptWithTags, String deliveryStyle,
                                                String voiceName, HttpTransport httpTransport) throws Exception {

        // Build user_input content step with speech_metadata annotation (carries prosodic style)
        JsonObject textItem = new JsonObject();
        textItem.addProperty("type", "text");
        textItem.addProperty("text", transcriptWithTags);
        // The delivery style is attached as a speech_metadata annotation on the text item only
        // when non-blank.
        if (deliveryStyle != null && !deliveryStyle.isBlank()) {
            JsonArray annotations = new JsonArray();
            JsonObject speechMeta = new JsonObject();
            speechMeta.addProperty("type", "speech_metadata");
            speechMeta.addProperty("style", deliveryStyle.trim());
            annotations.add(speechMeta);
            textItem.add("annotations", annotations);
        }

        JsonArray contentArr = new JsonArray();
        contentArr.add(textItem);

        JsonObject userStep = new JsonObject();
        userStep.addProperty("type", "user_input");
        userStep.add("content", contentArr);

        JsonArray inputArr = new JsonArray();
        inputArr.add(userStep);

        JsonObject respFmt = new JsonObject();
        respFmt.addProperty("type", "audio");

        // speech_config is an array holding one object with the voice name.
        JsonArray speechCfgArr = new JsonArray();
        JsonObject voiceObj = new JsonObject();
        voiceObj.addProperty("voice", voiceName);
        speechCfgArr.add(voiceObj);

        JsonObject genCfg = new JsonObject();
        genCfg.add("speech_config", speechCfgArr);

        JsonObject body = new JsonObject();
        body.addProperty("model", ttsModel);
        body.add("input", inputArr);
        body.add("response_format", respFmt);
        body.add("generation_config", genCfg);

        HttpTransport.Response resp = httpTransport.post(
                GEMINI_INTERACTIONS_URL, geminiHeaders(apiKey, true),
                body.toString().getBytes(StandardCharsets.UTF_8), Duration.ofSeconds(25)
        );

        // On 400, 404, 405 or 501 the call retries through generateContent TTS. That path sends
        // the transcript and voice but not the delivery style.
        if (isFallbackEligibleStatus(resp.statusCode())) {
            return callGeminiGenerateContentTts(apiKey, ttsModel, transcriptWithTags, voiceName, httpTransport);
        }

        if (resp.statusCode() >= 200 && resp.statusCode() < 300) {
            JsonObject root = JsonParser.parseString(resp.bodyText()).getAsJsonObject();
            ExtractedAudio audio = extractInteractionOutputAudio(root);
            // A 2xx reply without Base64 audio still fails, with an error naming the model.
            if (audio != null && audio.base64Data() != null && !audio.base64Data().isEmpty()) {
                // The MIME decoder ignores characters outside the Base64 alphabet, such as line
                // breaks inside the data, so wrapped Base64 still decodes.
                return new SpeechAudio(Base64.getMimeDecoder().decode(audio.base64Data()), audio.mimeType());
            }
            throw new RuntimeException("No audio block returned by " + ttsModel);
        }
        throw new RuntimeException("TTS HTTP " + resp.statusCode() + ": " + extractApiErrorMessage(resp.bodyText()));
    }

    // ── Gemini generateContent TTS fallback ───────────────────────────────────

    private static SpeechAudio callGeminiGenerateContentTts(String apiKey, String ttsModel,
                                                             String transcript, String voiceName,
                                                             HttpTransport httpTransport) throws Exception {
        // The TTS model goes into the generateContent URL path, and the request is sent without
        // the Api-Revision header.
        String url = String.format(Locale.ROOT, GEMINI_GENERATE_CONTENT_FMT, ttsModel);
        JsonObject body = new JsonObject();
        JsonArray contents = new JsonArray();
        contents.add(buildGenerateContentMessage("user", transcript, null));
        body.add("contents", contents);

        JsonObject prebuiltVoice = new JsonObject();
        prebuiltVoice.addProperty("voiceName", voiceName);
        JsonObject voiceConfig = new JsonObject();
        voiceConfig.add("prebuiltVoiceConfig", prebuiltVoice);
        JsonObject speechConfig = new JsonObject();
        speechConfig.add("voiceConfig", voiceConfig);
        // Asking for AUDIO as the only response modality makes the reply carry inline audio
        // instead of text.
        JsonArray modalities = new JsonArray();
        modalities.add("AUDIO");
        JsonObject genCfg = new JsonObject();
        genCfg.add("responseModalities", modalities);
        genCfg.add("speechConfig", speechConfig);
        body.add("generationConfig", genCfg);

        HttpTransport.Response resp = httpTransport.post(
                url, geminiHeaders(apiKey, false),
                body.toString().getBytes(StandardCharsets.UTF_8), Duration.ofSeconds(25)
        );

        if (resp.statusCode() >= 200 && resp.statusCode() < 300) {
            JsonObject root = JsonParser.parseString(resp.bodyText()).getAsJsonObject();
            // If the part names no MIME type, extractGenerateContentAudio assumes
            // "audio/l16;rate=24000".
            ExtractedAudio audio = extractGenerateContentAudio(root);
            if (audio != null && audio.base64Data() != null && !audio.base64Data().isEmpty()) {
                return new SpeechAudio(Base64.getMimeDecoder().decode(audio.base64Data()), audio.mimeType());
            }
            throw new RuntimeException("No inline audio returned by " + ttsModel);
        }
        throw new RuntimeException("TTS HTTP " + resp.statusCode() + ": " + extractApiErrorMessage(resp.bodyText()));
    }

    // ── OpenAI / Custom TTS ───────────────────────────────────────────────────

    private static SpeechAudio callOpenAiSpeech(String baseEndpoint, String apiKey, String ttsModel,
                                                String text, String voice, String style,
                                                HttpTransport httpTransport) throws Exception {
        // The speech URL comes from the normalized base endpoint, and WAV output is requested
        // explicitly.
        String url = resolveOpenAiSpeechUrl(baseEndpoint);
        JsonObject body = new JsonObject();
        body.addProperty("model", ttsModel);
        body.addProperty("input", text);
        body.addProperty("voice", voice);
        body.addProperty("response_format", "wav");
        // Only gpt-4o TTS models get style instructions
        if (style != null && !style.isBlank() && ttsModel.contains("gpt-4o")) {
            // Instructions are added only when the style is non-blank and the model name contains
            // "gpt-4o"; other models get no style at all.
            body.addProperty("instructions", "Speak naturally with this tone and emotion: " + style);
        }

        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Content-Type", "application/json; charset=UTF-8");
        if (apiKey != null && !apiKey.isBlank()) {
            headers.put("Authorization", "Bearer " + apiKey.trim());
        }
        HttpTransport.Response resp = httpTransport.post(
                url, headers, body.toString().getBytes(StandardCharsets.UTF_8), Duration.ofSeconds(25)
        );
        if (resp.statusCode() >= 200 && resp.statusCode() < 300) {
            // The raw response body is returned as WAV without checking the response Content-Type.
            // synthesizeCloudSpeech's 32-byte minimum is the only size check.
            return new SpeechAudio(resp.bodyBytes(), "audio/wav");
        }
        throw new RuntimeException("TTS HTTP " + resp.statusCode() + ": " + extractApiErrorMessage(resp.bodyText()));
    }

    // ──────────────────────────────────────────────────────────────────────────
    // Endpoint URL normalization (OpenAI-compatible providers)
    // ──────────────────────────────────────────────────────────────────────────

    public static String normalizeOpenAiBaseUrl(String baseEndpoint) {
        // Validates and reduces a user-supplied endpoint to its API base path. Path examples:
        // "/v1/chat/completions/" becomes "/v1", "/openai/" becomes "/openai", and an empty path
        // becomes "/v1". Query and fragment are kept.
        if (baseEndpoint == null || baseEndpoint.isBlank()) {
            throw new IllegalArgumentException("Endpoint URL is empty");
        }
        String trimmed = baseEndpoint.trim();
        URI uri;
        // URI.create throws IllegalArgumentException on bad syntax; it is rethrown with the
        // offending URL in the message.
        try { uri = URI.create(trimmed); }
        catch (Exception ex) { throw new IllegalArgumentException("Invalid endpoint URL: " + baseEndpoint, ex); }

        String scheme = uri.getScheme();
        if (scheme == null || (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme))) {
            throw new IllegalArgumentException("Endpoint URL must start with http:// or https://");
        }
        // Rejects URLs whose host cannot be parsed, as well as URLs without an authority part.
        if (uri.getHost() == null || uri.getHost().isBlank() || uri.getRawAuthority() == null) {
            throw new IllegalArgumentException("Endpoint URL is missing host");
        }

        // Raw, still percent-encoded path: trailing slashes are removed before matching the
        // suffixes.
        String rawPath = uri.getRawPath();
        if (rawPath == null) rawPath = "";
        while (rawPath.endsWith("/")) rawPath = rawPath.substring(0, rawPath.length() - 1);

        // At most one suffix is removed, the first that matches. For example
        // "/v1/audio/speech/chat/completions" becomes "/v1/audio/speech".
        String[] suffixes = new String[]{"/chat/completions", "/audio/speech", "/audio/transcriptions"};
        for (String suffix : suffixes) {
            if (rawPath.endsWith(suffix)) {
                rawPath = rawPath.substring(0, rawPath.length() - suffix.length());
                break;
            }
        }
        while (rawPath.endsWith("/")) rawPath = rawPath.substring(0, rawPath.length() - 1);
        // A bare host, or one whose whole path was an endpoint suffix, gets the default "/v1".
        if (rawPath.isEmpty()) rawPath = "/v1";

        return rebuildUriWithPath(uri, rawPath);
    }

    private static String rebuildUriWithPath(URI uri, String rawPath) {
        // Reassembles from raw components, so percent-encoding in the authority, path, query and
        // fragment is kept exactly as written.
        StringBuilder sb = new StringBuilder();
        sb.append(uri.getScheme()).append("://").append(uri.getRawAuthority());
        if (rawPath != null && !rawPath.isEmpty()) {
            if (!rawPath.startsWith("/")) sb.append('/');
            sb.append(rawPath);
        }
        // Query and fragment are kept after the new path, so the query stays after the appended
        // suffix.
        if (uri.getRawQuery() != null) sb.append('?').append(uri.getRawQuery());
        if (uri.getRawFragment() != null) sb.append('#').append(uri.getRawFragment());
        return sb.toString();
    }

    private static String appendOpenAiEndpointPath(String baseEndpoint, String endpointSuffix) {
        // Normalizes first, so any endpoint suffix the user typed is replaced, not doubled. For
        // example a "/v1" base becomes "/v1/chat/completions".
        String normalized = normalizeOpenAiBaseUrl(baseEndpoint);
        URI uri = URI.create(normalized);
        String rawPath = uri.getRawPath();
        if (rawPath == null) rawPath = "";
        while (rawPath.endsWith("/")) rawPath = rawPath.substring(0, rawPath.length() - 1);
        // Trailing slashes are removed again before the suffix is added, so the joined path never
        // contains "//".
        return rebuildUriWithPath(uri, rawPath + endpointSuffix);
    }

    public static String resolveOpenAiChatUrl(String baseEndpoint) {
        return appendOpenAiEndpointPath(baseEndpoint, "/chat/completions");
    }

    public static String resolveOpenAiSpeechUrl(String baseEndpoint) {
        return appendOpenAiEndpointPath(baseEndpoint, "/audio/speech");
    }

    public static String resolveOpenAiTranscribeUrl(String baseEndpoint) {
        return appendOpenAiEndpointPath(baseEndpoint, "/audio/transcriptions");
    }

    /**
     * The key header is sent only when the key is non-blank, and it is trimmed.
     */
    private static Map<String, String> geminiHeaders(String apiKey, boolean includeRevision) {
        Map<String, String> headers = new LinkedHashMap<>();
        if (apiKey != null && !apiKey.isBlank()) {
            headers.put("x-goog-api-key", apiKey.trim());
        }
        headers.put("Content-Type", "application/json; charset=UTF-8");
        // Only the Interactions calls pass true; both generateContent calls send no revision
        // header.
        if (includeRevision) {
            headers.put("Api-Revision", "2026-05-20");
        }
        return headers;
    }

    private static boolean isFallbackEligibleStatus(int statusCode) {
        // Only these four statuses trigger the generateContent fallbacks. Authentication errors,
        // rate limits and other server errors are reported instead of retried.
        return statusCode == 400 || statusCode == 404 || statusCode == 405 || statusCode == 501;
    }

    // ──────────────────────────────────────────────────────────────────────────
    // JSON response extractors
    // ──────────────────────────────────────────────────────────────────────────

    private static String extractOpenAiMessageContent(JsonElement contentEl) {
        // Null yields "", a string is returned as is, and any other shape yields "" too.
        if (contentEl == null || contentEl.isJsonNull()) return "";
        if (contentEl.isJsonPrimitive()) return contentEl.getAsString();
        // For an array, plain string items and the text field of object items are joined without
        // separators, in order.
        if (contentEl.isJsonArray()) {
            StringBuilder sb = new StringBuilder();
            for (JsonElement partEl : contentEl.getAsJsonArray()) {
                if (partEl.isJsonPrimitive()) {
                    sb.append(partEl.getAsString());
                } else if (partEl.isJsonObject()) {
                    JsonObject pObj = partEl.getAsJsonObject();
                    if (pObj.has("text") && !pObj.get("text").isJsonNull()
                            && pObj.get("text").isJsonPrimitive()) {
                        sb.append(pObj.get("text").getAsString());
                    }
                }
            }
            return sb.toString();
        }
        return "";
    }

    private static String extractGenerateContentText(JsonObject root) {
        // Joins the text parts of the first candidate that yields any text, then stops, so later
        // candidates are ignored.
        StringBuilder sb = new StringBuilder();
        if (root.has("candidates") && root.get("candidates").isJsonArray()) {
            for (JsonElement candEl : root.getAsJsonArray("candidates")) {
                if (!candEl.isJsonObject()) continue;
                JsonObject cand = candEl.getAsJsonObject();
                if (cand.has("content") && cand.get("content").isJsonObject()) {
                    JsonObject content = cand.getAsJsonObject("content");
                    if (content.has("parts") && content.get("parts").isJsonArray()) {
                        for (JsonElement partEl : content.getAsJsonArray("parts")) {
                            if (!partEl.isJsonObject()) continue;
                            JsonObject part = partEl.getAsJsonObject();
                            if (part.has("text") && !part.get("text").isJsonNull()
                                    && part.get("text").isJsonPrimitive()) {
                                sb.append(part.get("text").getAsString());
                            }
                        }
                        // The break runs only after a candidate produced text; empty candidates
                        // let the loop go on to the next one.
                        if (sb.length() > 0) break;
                    }
                }
            }
        }
        return sb.toString().trim();
    }

    /**
     * The data field is still Base64 text; decoding happens in the TTS callers.
     */
    private record ExtractedAudio(String base64Data, String mimeType) {}

    /**
     * Returns the first part holding inline audio data across all candidates, or null if none has
     * any.
     */
    private static ExtractedAudio extractGenerateContentAudio(JsonObject root) {
        if (root.has("candidates") && root.get("candidates").isJsonArray()) {
            for (JsonElement candEl : root.getAsJsonArray("candidates")) {
                if (!candEl.isJsonObject()) continue;
                JsonObject cand = candEl.getAsJsonObject();
                if (cand.has("content") && cand.get("content").isJsonObject()) {
                    JsonObject content = cand.getAsJsonObject("content");
                    if (content.has("parts") && content.get("parts").isJsonArray()) {
                        for (JsonElement partEl : content.getAsJsonArray("parts")) {
                            if (!partEl.isJsonObject()) continue;
                            JsonObject part = partEl.getAsJsonObject();
                            // Accepts the camelCase and snake_case spellings of the inline data
                            // key; camelCase is checked first.
                            JsonObject inline = null;
                            if (part.has("inlineData") && part.get("inlineData").isJsonObject()) {
                                inline = part.getAsJsonObject("inlineData");
                            } else if (part.has("inline_data") && part.get("inline_data").isJsonObject()) {
                                inline = part.getAsJsonObject("inline_data");
                            }
                            if (inline != null && inline.has("data")
                                    && !inline.get("data").isJsonNull() && inline.get("data").isJsonPrimitive()) {
                                // MIME lookup tries mimeType, then mime_type, then the fixed L16
                                // default.
                                String mime = getStr(inline, "mimeType", getStr(inline, "mime_type", "audio/l16;rate=24000"));
                                return new ExtractedAudio(inline.get("data").getAsString(), mime);
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Joins every text item from every model_output step in order. output_text is used only when
     * those steps produced no text.
     */
    private static String extractInteractionOutputText(JsonObject root) {
        StringBuilder sb = new StringBuilder();
        if (root.has("steps") && root.get("steps").isJsonArray()) {
            JsonArray steps = root.getAsJsonArray("steps");
            for (JsonElement stepEl : steps) {
                if (!stepEl.isJsonObject()) continue;
                JsonObject step = stepEl.getAsJsonObject();
                String type = getStr(step, "type", "");
                if ("model_output".equals(type) && step.has("content")
                        && step.get("content").isJsonArray()) {
                    for (JsonElement cEl : step.getAsJsonArray("content")) {
                        if (!cEl.isJsonObject()) continue;
                        JsonObject cObj = cEl.getAsJsonObject();
                        String cType = getStr(cObj, "type", "");
                        if ("text".equals(cType) && cObj.has("text")
                                && cObj.get("text").isJsonPrimitive()) {
                            sb.append(cObj.get("text").getAsString());
                        }
                    }
                }
            }
        }
        // The top-level output_text field is read only as a fallback, when the steps gave no text
        // at all.
        if (sb.length() == 0 && root.has("output_text")
                && !root.get("output_text").isJsonNull()
                && root.get("output_text").isJsonPrimitive()) {
            sb.append(root.get("output_text").getAsString());
        }
        return sb.toString().trim();
    }

    private static ExtractedAudio extractInteractionOutputAudio(JsonObject root) {
        // Defaults to audio/wav when no MIME type is given anywhere.
        String lastAudio = null;
        String lastMime = "audio/wav";
        if (root.has("steps") && root.get("steps").isJsonArray()) {
            for (JsonElement stepEl : root.getAsJsonArray("steps")) {
                if (!stepEl.isJsonObject()) continue;
                JsonObject step = stepEl.getAsJsonObject();
                String type = getStr(step, "type", "");
                if ("model_output".equals(type) && step.has("content")
                        && step.get("content").isJsonArray()) {
                    for (JsonElement cEl : step.getAsJsonArray("content")) {
                        if (!cEl.isJsonObject()) continue;
                        JsonObject cObj = cEl.getAsJsonObject();
                        String cType = getStr(cObj, "type", "");
                        if ("audio".equals(cType) && cObj.has("data")
                                && !cObj.get("data").isJsonNull() && cObj.get("data").isJsonPrimitive()) {
                            lastAudio = cObj.get("data").getAsString();
                            // Each later audio item overwrites the earlier one, so the last item
                            // wins. An item without a MIME type inherits the previous item's type.
                            lastMime = getStr(cObj, "mime_type", getStr(cObj, "mimeType", lastMime));
                        }
                    }
                }
            }
        }
        // The top-level output_audio object is consulted only when no step carried audio.
        if (lastAudio == null && root.has("output_audio") && root.get("output_audio").isJsonObject()) {
            JsonObject oa = root.getAsJsonObject("output_audio");
            if (oa.has("data") && !oa.get("data").isJsonNull() && oa.get("data").isJsonPrimitive()) {
                lastAudio = oa.get("data").getAsString();
                lastMime = getStr(oa, "mime_type", getStr(oa, "mimeType", lastMime));
            }
        }
        return lastAudio != null ? new ExtractedAudio(lastAudio, lastMime) : null;
    }

    // ── Structured output parser ──────────────────────────────────────────────

    /**
     * Parses the AI JSON response into a structured {@link AiTurnResult}.
     * Handles markdown-wrapped code blocks and strips stray vocal tags for clean chat.
     * Falls back gracefully to plain-text mode if parsing fails.
     */
    private static AiTurnResult parseStructuredTurn(String rawText) {
        // Blank input gives an empty reply with neutral defaults; callers treat the empty reply as
        // failure.
        if (rawText == null || rawText.isBlank()) {
            return new AiTurnResult("", "", "CALM", "casual and friendly", "NONE", "NONE");
        }
        String trimmed = rawText.trim();

        // Strip markdown code fences (```json ... ```)
        if (trimmed.startsWith("```")) {
            // Drops the opening fence line, for example "```json", and a closing fence. A fenced
            // reply without a newline keeps its opening fence here, but the brace search below
            // still finds the object.
            int firstNl = trimmed.indexOf('\n');
            if (firstNl > 0) trimmed = trimmed.substring(firstNl + 1).trim();
            if (trimmed.endsWith("```")) trimmed = trimmed.substring(0, trimmed.length() - 3).trim();
        }

        // Parses from the first opening brace to the last closing brace, so surrounding prose is
        // ignored. For example 'Sure! {"reply":"Hi"} ok' parses the object alone.
        int braceStart = trimmed.indexOf('{');
        int braceEnd = trimmed.lastIndexOf('}');
        if (braceStart >= 0 && braceEnd > braceStart) {
            try {
                // A malformed object, or a non-object between the braces, throws into the empty
                // catch and falls through to the plain-text fallback.
                JsonObject obj = JsonParser.parseString(
                        trimmed.substring(braceStart, braceEnd + 1)).getAsJsonObject();

                String reply    = getStr(obj, "reply", "");
                // A missing tts_script defaults to the reply text; a missing style is inferred
                // from the emotion.
                String tts      = getStr(obj, "tts_script", reply);
                // Emotion and emote are upper-cased and capped at 24 UTF-16 units, the command at
                // 32; the values are not checked against the allowed lists.
                String emotion  = clampUtf16Safe(getStr(obj, "emotion", "CALM").toUpperCase(Locale.ROOT), 24);
                String style    = getStr(obj, "style", inferStyleFromEmotion(emotion));
                String cmd      = clampUtf16Safe(getStr(obj, "command", "NONE").toUpperCase(Locale.ROOT), 32);
                String emote    = clampUtf16Safe(getStr(obj, "emote", "NONE").toUpperCase(Locale.ROOT), 24);

                // The chat reply uses reply, or the script when reply is blank, with vocal tags
                // removed and capped at 260 characters. A blank script then falls back to that
                // clean reply.
                String clean = clampReplyWithEllipsis(
                        stripInlineVocalTags(reply.isBlank() ? tts : reply), 260);
                String ttsClean = tts.isBlank() ? clean : tts;

                return new AiTurnResult(clean, ttsClean, emotion, style, cmd, emote);
            } catch (Exception ignored) {
                // Fall through to plain-text fallback
            }
        }

        // Plain-text fallback: treat the entire response as the reply
        String clean = clampReplyWithEllipsis(stripInlineVocalTags(trimmed), 260);
        // In the fallback the whole trimmed text serves as both reply and script, the emotion is
        // guessed from keywords, and command and emote are NONE.
        String inferredEmo = inferEmotionFromPlainText(clean);
        return new AiTurnResult(clean, clean, inferredEmo, inferStyleFromEmotion(inferredEmo), "NONE", "NONE");
    }

    // ── Utility methods ───────────────────────────────────────────────────────

    private static String clampUtf16Safe(String s, int maxChars) {
        // Null input or a non-positive limit yields "", and strings within the limit are returned
        // unchanged.
        if (s == null || maxChars <= 0) return "";
        if (s.length() <= maxChars) return s;
        int end = maxChars;
        // Steps back one unit when the cut would end on a high surrogate. For example "ab😀" has
        // length 4; a limit of 3 finds a high surrogate at index 2 and returns "ab".
        if (Character.isHighSurrogate(s.charAt(end - 1))) end--;
        return s.substring(0, end);
    }

    private static String clampReplyWithEllipsis(String s, int maxChars) {
        // Strings within the limit come back unchanged and unmarked.
        if (s == null || maxChars <= 0) return "";
        if (s.length() <= maxChars) return s;
        // Limits of 3 or less leave no room for the ellipsis, so the text is cut without one.
        // Otherwise a 300-character text with limit 260 becomes 257 characters plus "...", 260 in
        // total.
        if (maxChars <= 3) return clampUtf16Safe(s, maxChars);
        return clampUtf16Safe(s, maxChars - 3) + "...";
    }

    /** Strips <laugh>, <gasp>, etc. inline vocal tags from the user-facing clean reply. */
    private static String stripInlineVocalTags(String text) {
        if (text == null) return "";
        // Removes any angle-bracket run of 2 to 20 letters, hyphens or spaces, so "<short pause>"
        // goes but "<b>" or tags containing digits stay. Any remaining run of two or more
        // whitespace characters is then collapsed to one space.
        return text.replaceAll("<[a-zA-Z\\-\\s]{2,20}>", "")
                   .replaceAll("\\s{2,}", " ")
                   .trim();
    }

    /** Basic keyword-based emotion inference for plain-text fallback. */
    private static String inferEmotionFromPlainText(String text) {
        // Lower-casing only affects Latin text; the Arabic keywords are matched as written. Checks
        // run in a fixed order, so "Careful! haha" returns LAUGHING, not URGENT.
        String lower = text.toLowerCase(Locale.ROOT);
        if (lower.contains("ههه") || lower.contains("haha") || lower.contains("lol") || text.contains("😂")) {
            return "LAUGHING";
        }
        if (lower.contains("انتبه") || lower.contains("خطر") || lower.contains("watch out") || lower.contains("careful")) {
            return "URGENT";
        }
        if (lower.contains("حزين") || lower.contains("آسف") || lower.contains("للاسف") || lower.contains("sad") || lower.contains("sorry")) {
            return "SAD";
        }
        // Any exclamation mark left after the keyword checks gives EXCITED; otherwise CALM.
        if (text.contains("!")) return "EXCITED";
        return "CALM";
    }

    /** Maps emotion keyword to a short prosodic delivery style descriptor. */
    private static String inferStyleFromEmotion(String emotion) {
        // Callers always pass a non-null value, the parsed emotion or the keyword result; unknown
        // names map to the casual style.
        return switch (emotion) {
            case "LAUGHING" -> "playful, warm and laughing";
            case "JOYFUL", "HAPPY", "EXCITED", "PROUD" -> "cheerful, enthusiastic and warm";
            case "ANGRY", "FIERCE", "URGENT" -> "urgent, fierce and focused";
            case "SAD", "WORRIED" -> "soft, sympathetic and gentle";
            default -> "casual, natural and friendly";
        };
    }

    private static String getStr(JsonObject obj, String key, String def) {
        // Returns the trimmed string form of primitives, so numbers and booleans become text.
        // Missing, null, object and array values yield the default, which is returned untrimmed.
        if (obj != null && obj.has(key) && !obj.get(key).isJsonNull() && obj.get(key).isJsonPrimitive()) {
            return obj.get(key).getAsString().trim();
        }
        return def;
    }

    private static void recordRollingTurn(int botId, String user, String assistant) {
        // Turns with a negative bot ID, such as the connection test, are never remembered.
        if (botId < 0) return;
        // computeIfAbsent on the concurrent map creates exactly one deque per bot even when two
        // workers record at once.
        Deque<TurnMemory> q = ROLLING_CHAT_MEMORY.computeIfAbsent(botId, k -> new ArrayDeque<>());
        // The deque is locked while it is changed, the same lock the brains hold while reading it.
        // When a ninth turn is added the oldest is evicted, keeping at most eight pairs.
        synchronized (q) {
            q.addLast(new TurnMemory(user, assistant));
            while (q.size() > 8) q.removeFirst();
        }
    }

    private static String extractApiErrorMessage(String body) {
        // Blank bodies give a fixed message instead of an empty error string.
        if (body == null || body.isBlank()) return "Empty error response";
        try {
            JsonElement parsed = JsonParser.parseString(body);
            if (parsed.isJsonObject()) {
                JsonObject obj = parsed.getAsJsonObject();
                // Prefers error.message; otherwise it uses the serialized error value. Bodies that
                // are not JSON, or lack an error field, fall back to the whole body. Every branch
                // passes through trimErr.
                if (obj.has("error")) {
                    JsonElement err = obj.get("error");
                    if (err.isJsonObject() && err.getAsJsonObject().has("message")
                            && err.getAsJsonObject().get("message").isJsonPrimitive()) {
                        return trimErr(err.getAsJsonObject().get("message").getAsString());
                    }
                    return trimErr(err.toString());
                }
            }
        } catch (Exception ignored) {}
        return trimErr(body);
    }

    /** Strips API keys and secrets out of error messages before they are shown to the user. */
    private static String redactSecrets(String s) {
        // Null becomes "Unknown error", so callers can pass an exception message without checking
        // it.
        if (s == null) return "Unknown error";
        String redacted = BEARER_SECRET_PATTERN.matcher(s).replaceAll("Bearer [REDACTED]");
        // Query-key masking runs after Bearer masking and before the two prefixed-token passes.
        // Each pass works on the output of the previous one.
        redacted = QUERY_KEY_SECRET_PATTERN.matcher(redacted).replaceAll("$1key=[REDACTED]");
        redacted = GEMINI_KEY_SECRET_PATTERN.matcher(redacted).replaceAll("[REDACTED]");
        redacted = OPENAI_KEY_SECRET_PATTERN.matcher(redacted).replaceAll("[REDACTED]");
        return redacted;
    }

    private static String trimErr(String s) {
        // Newlines and carriage returns become spaces before redaction, so the result is one line.
        if (s == null) return "Unknown error";
        String single = redactSecrets(s.replace('\n', ' ').replace('\r', ' ').trim());
        // Results over 90 characters are cut to 88 plus "..". For example a 120-character message
        // becomes 90 characters.
        return single.length() > 90 ? clampUtf16Safe(single, 88) + ".." : single;
    }
}
