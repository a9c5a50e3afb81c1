/*
 * Holds the client's AI voice settings in one lazily loaded shared instance, stores them as a
 * pretty-printed JSON file in the loader's config directory, and derives from them the chat model,
 * speech provider, endpoint, speech model and voice to use. Every field read or write goes through
 * a method synchronized on the instance. Snapshot is an immutable copy that restore, fromSnapshot
 * and copySnapshotConfig turn back into live state, with the same normalization the setters apply.
 * Setters change memory only; save() writes the file and then reports readiness and two listening
 * flags to the server through LanrerexNetwork.CHANNEL.
 */
package com.lanrerex.client.voice;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.logging.LogUtils;
import com.lanrerex.core.NumericGuard;
import com.lanrerex.network.LanrerexNetwork;

import java.io.Reader;
import java.io.Writer;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;

/**
 * One shared instance comes from get(); createForTesting, fromSnapshot and copySnapshotConfig make
 * separate instances that never touch INSTANCE or the config file unless loadFrom or saveTo is
 * called on them.
 */
public final class ClientAiVoiceConfig {

    /**
     * Enum constants are stored by name() and read back with an upper-cased valueOf, so renaming a
     * constant makes saved files fall back to the current provider.
     */
    public enum AiProvider {
        /**
         * GEMINI's and OPENAI's endpoints are returned directly by effectiveTtsEndpointUrl;
         * CUSTOM's endpoint only seeds the initial customEndpointUrl field.
         */
        GEMINI("★ Gemini", "https://generativelanguage.googleapis.com/v1beta/interactions"),
        OPENAI("OpenAI",   "https://api.openai.com/v1"),
        CUSTOM("Custom URL", "https://openrouter.ai/api/v1");

        private final String label;
        private final String defaultEndpoint;

        AiProvider(String label, String defaultEndpoint) {
            this.label = label;
            this.defaultEndpoint = defaultEndpoint;
        }

        public String label() { return label; }
        public String defaultEndpoint() { return defaultEndpoint; }
    }

    /** Voice engine selection for TTS responses. */
    public enum TtsMode {
        /**
         * Besides the labels, ttsMode changes behaviour in two places: LITE_AI picks the lite
         * model names in effectiveTtsModel, and MUTED makes isReadyForCloudTts return false.
         */
        INTERACTIVE_AI(
                "★ Smart AI",
                "§d✦ Cloud Interactive AI TTS\n§7• Emotion & Tone: §aDynamic (Joy, Anger, Sadness, <laugh>, <sigh>)\n§7• Context: §bUnderstands meaning, punctuation & game state\n§7• Engine: §fCloud API (Gemini 3.8 TTS / OpenAI / Custom TTS)"
        ),
        LITE_AI(
                "⚡ Lite AI",
                "§b⚡ Fast Cloud Lite AI TTS\n§7• Emotion & Tone: §aNatural neural prosody & vocal tags\n§7• Speed & Cost: §aFaster synthesis & lower token cost"
        ),
        MUTED(
                "🔇 Text Only",
                "§7Text Conversation Only — AI replies in chat/toasts without audio."
        );

        private final String shortLabel;
        private final String tooltip;

        TtsMode(String shortLabel, String tooltip) {
            this.shortLabel = shortLabel;
            this.tooltip = tooltip;
        }

        public String shortLabel() { return shortLabel; }
        public String tooltip() { return tooltip; }
    }

    /** Vocal generation overrides to mix-and-match text-generation and voice-generation provider dropdowns. */
    public enum TtsProviderOverride {
        AUTO("Auto (Match AI)"),
        GEMINI("Gemini TTS"),
        OPENAI("OpenAI TTS"),
        CUSTOM("Custom TTS");

        private final String label;
        TtsProviderOverride(String label) {
            this.label = label;
        }
        public String label() { return label; }
    }

    // Model lists per provider
    public static final String[] GEMINI_MODELS = {"gemini-3.8-flash", "gemini-3.5-flash-lite", "gemini-4-argon"};
    /**
     * geminiModelIndex and openAiModelIndex store positions in these arrays, clamped to
     * 0..length-1, so reordering an array changes which model a saved index selects.
     */
    public static final String[] OPENAI_MODELS  = {"gpt-4o-mini", "gpt-4o"};

    // Gemini voice IDs; the same index selects the mapped OpenAI voice
    public static final String[] VOICE_IDS = {"Puck", "Kore", "Charon", "Fenrir", "Aoede", "Zephyr"};
    /**
     * VOICE_LABELS runs in parallel with VOICE_IDS, and activeOpenAiVoice maps the same six
     * indices by hand; adding a voice without extending that switch sends every new index to its
     * default case.
     */
    public static final String[] VOICE_LABELS = {"Puck (Lively)", "Kore (Warm)", "Charon (Deep)", "Fenrir (Bold)", "Aoede (Bright)", "Zephyr (Calm)"};

    /**
     * Only stored, restored and persisted here, with AUTO as the default and as the value used for
     * null.
     */
    public enum VisionMode {
        AUTO("👁 Auto"),
        ALWAYS("👁 Always"),
        OFF("👁 Off");

        private final String label;
        VisionMode(String label) {
            this.label = label;
        }
        public String label() { return label; }
    }

    /**
     * promptPersona carries the persona description text; the constant's name() is what gets
     * persisted.
     */
    public enum AiPersona {
        FRIENDLY_BRO("Friendly",  "warm, loyal best friend who jokes naturally and cares deeply about the player"),
        TACTICAL_PRO("Tactical",  "sharp, focused elite tactical bodyguard and battlefield strategist"),
        COMEDIAN("Comedian",      "witty, playful gaming buddy full of clever humor and warm laughs"),
        WISE_MENTOR("Mentor",     "calm, encouraging Minecraft veteran who gives smart survival insights"),
        SPEEDRUNNER("Speedrun",   "high-energy, hyped competitive speedrunner excited for big plays and loot");

        private final String shortLabel;
        private final String promptPersona;
        AiPersona(String shortLabel, String promptPersona) {
            this.shortLabel = shortLabel;
            this.promptPersona = promptPersona;
        }
        public String shortLabel()    { return shortLabel; }
        public String promptPersona() { return promptPersona; }
    }

    /**
     * Carries all 17 persisted settings, the same ones toJson writes apart from the listenModeV2
     * marker. The record itself accepts nulls and out-of-range numbers; only restore clamps and
     * defaults them.
     */
    public record Snapshot(
            boolean aiEnabled,
            AiProvider provider,
            String apiKey,
            int geminiModelIndex,
            int openAiModelIndex,
            String customEndpointUrl,
            String customModelId,
            TtsMode ttsMode,
            TtsProviderOverride ttsProviderOverride,
            String customTtsEndpointUrl,
            String customTtsModel,
            int voiceIndex,
            float voiceVolume,
            boolean listenAllChat,
            boolean reactiveEvents,
            VisionMode visionMode,
            AiPersona persona
    ) {}

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Used only by saveTo, so the file on disk is indented and easy to edit by hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final ClientAiVoiceConfig INSTANCE = new ClientAiVoiceConfig();

    /**
     * The String fields below never hold null: their initial values are non-null, and fromJson,
     * restore and every setter replace null or missing input with "" or keep the current value.
     */
    private boolean aiEnabled = true;
    private AiProvider provider = AiProvider.GEMINI;
    private String apiKey = "";
    private int geminiModelIndex = 0;
    private int openAiModelIndex = 0;
    private String customEndpointUrl = AiProvider.CUSTOM.defaultEndpoint();
    private String customModelId = "openai/gpt-4o-mini";
    private TtsMode ttsMode = TtsMode.INTERACTIVE_AI;
    private TtsProviderOverride ttsProviderOverride = TtsProviderOverride.AUTO;
    private String customTtsEndpointUrl = "";
    private String customTtsModel = "";
    private int voiceIndex = 0;
    private float voiceVolume = 1.0f;
    private boolean listenAllChat = true;
    private boolean reactiveEvents = true;
    private VisionMode visionMode = VisionMode.AUTO;
    private AiPersona persona = AiPersona.FRIENDLY_BRO;
    /**
     * Volatile because get() reads it without taking the instance lock. Only INSTANCE's flag is
     * ever checked.
     */
    private volatile boolean loaded = false;

    private ClientAiVoiceConfig() {}

    /**
     * The first call reads the config file. load() sets loaded before reading, so a missing or
     * unreadable file is not retried on later calls, and the defaults above stay in force.
     */
    public static ClientAiVoiceConfig get() {
        if (!INSTANCE.loaded) {
            INSTANCE.load();
        }
        return INSTANCE;
    }

    /**
     * The flag is set so the new instance counts as loaded; its fields start from the defaults
     * declared above.
     */
    public static ClientAiVoiceConfig createForTesting() {
        ClientAiVoiceConfig cfg = new ClientAiVoiceConfig();
        cfg.loaded = true;
        return cfg;
    }

    /**
     * Passing the snapshot through restore means a snapshot holding nulls or out-of-range indices
     * still yields a normalized config.
     */
    public static ClientAiVoiceConfig fromSnapshot(Snapshot snap) {
        ClientAiVoiceConfig copy = createForTesting();
        copy.restore(snap);
        return copy;
    }

    /**
     * The snapshot is taken under this instance's lock, and its values are Strings, primitives and
     * enum constants, so later changes to either config do not show in the other.
     */
    public synchronized ClientAiVoiceConfig copySnapshotConfig() {
        return fromSnapshot(snapshot());
    }

    private static int clampInt(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * fallback is the field's current value at every call site, so an absent, non-primitive,
     * boolean or unparseable entry leaves the setting unchanged. A number or numeric string is
     * clamped: with max 5, a stored "voiceIndex": "9" becomes 5, and " 3 " is trimmed and parsed
     * to 3.
     */
    private static int readClampedInt(JsonObject obj, String key, int min, int max, int fallback) {
        if (!obj.has(key) || !obj.get(key).isJsonPrimitive()) {
            return fallback;
        }
        JsonPrimitive prim = obj.get(key).getAsJsonPrimitive();
        try {
            if (prim.isNumber()) {
                return clampInt(prim.getAsInt(), min, max);
            }
            if (!prim.isString()) {
                return fallback;
            }
            return clampInt(Integer.parseInt(prim.getAsString().trim()), min, max);
        } catch (NumberFormatException | UnsupportedOperationException e) {
            return fallback;
        }
    }

    /**
     * Takes two fallbacks. currentFallback is returned when the entry is absent, not a primitive,
     * not numeric, or unparseable. defaultFallback is what NumericGuard.clampFinite receives along
     * with the range.
     */
    private static float readClampedFloat(JsonObject obj, String key, float min, float max, float defaultFallback, float currentFallback) {
        if (!obj.has(key) || !obj.get(key).isJsonPrimitive()) {
            return currentFallback;
        }
        JsonPrimitive prim = obj.get(key).getAsJsonPrimitive();
        try {
            if (prim.isNumber()) {
                return NumericGuard.clampFinite(prim.getAsFloat(), min, max, defaultFallback);
            }
            if (!prim.isString()) {
                return currentFallback;
            }
            float parsed = Float.parseFloat(prim.getAsString().trim());
            return NumericGuard.clampFinite(parsed, min, max, defaultFallback);
        } catch (NumberFormatException | UnsupportedOperationException e) {
            return currentFallback;
        }
    }

    private Path configPath() {
        return FabricLoader.getInstance().getConfigDir().resolve("lanrerex_ai_voice.json");
    }

    /**
     * Both this and loadFrom mark the instance loaded, so a direct loadFrom call on INSTANCE also
     * stops get() from reading the default file later.
     */
    public synchronized void load() {
        loaded = true;
        loadFrom(configPath());
    }

    /**
     * A missing file or a root that is not a JSON object returns silently with the fields
     * untouched. A syntax or I/O error is logged with its message only, and the fields again keep
     * their values.
     */
    public synchronized void loadFrom(Path path) {
        loaded = true;
        if (path == null || !Files.exists(path)) {
            return;
        }
        try (Reader r = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            JsonElement parsed = JsonParser.parseReader(r);
            if (parsed == null || !parsed.isJsonObject()) {
                return;
            }
            fromJson(parsed.getAsJsonObject());
        } catch (Exception e) {
            LOGGER.warn("Failed to read lanrerex_ai_voice.json: {}", e.getMessage());
        }
    }

    /**
     * Reads only the keys that are present, so a partial object updates just those settings. For
     * booleans, Gson's getAsBoolean turns a string "true" in any case into true and any other
     * non-boolean primitive into false. Enum names are trimmed and upper-cased, so "gemini"
     * selects GEMINI.
     */
    public synchronized void fromJson(JsonObject obj) {
        if (obj == null) {
            return;
        }
        if (obj.has("aiEnabled") && obj.get("aiEnabled").isJsonPrimitive()) {
            aiEnabled = obj.get("aiEnabled").getAsBoolean();
        }
        if (obj.has("provider") && obj.get("provider").isJsonPrimitive()) {
            try {
                // An unknown name makes valueOf throw; the exception is swallowed and the previous
                // provider stays.
                provider = AiProvider.valueOf(obj.get("provider").getAsString().trim().toUpperCase(java.util.Locale.ROOT));
            } catch (Exception ignored) {}
        }
        if (obj.has("apiKey") && obj.get("apiKey").isJsonPrimitive()) {
            // A numeric primitive is accepted as well and stored as its text.
            apiKey = obj.get("apiKey").getAsString().trim();
        }
        geminiModelIndex = readClampedInt(obj, "geminiModelIndex", 0, GEMINI_MODELS.length - 1, geminiModelIndex);
        openAiModelIndex = readClampedInt(obj, "openAiModelIndex", 0, OPENAI_MODELS.length - 1, openAiModelIndex);
        if (obj.has("customEndpointUrl") && obj.get("customEndpointUrl").isJsonPrimitive()) {
            customEndpointUrl = obj.get("customEndpointUrl").getAsString().trim();
        }
        if (obj.has("customModelId") && obj.get("customModelId").isJsonPrimitive()) {
            customModelId = obj.get("customModelId").getAsString().trim();
        }
        if (obj.has("ttsMode") && obj.get("ttsMode").isJsonPrimitive()) {
            String rawMode = obj.get("ttsMode").getAsString().trim().toUpperCase(java.util.Locale.ROOT);
            // Unlike the other enum keys, an unknown ttsMode name resets the field to
            // INTERACTIVE_AI instead of keeping the current value.
            try {
                ttsMode = TtsMode.valueOf(rawMode);
            } catch (IllegalArgumentException ex) {
                ttsMode = TtsMode.INTERACTIVE_AI;
            }
        }
        if (obj.has("ttsProviderOverride") && obj.get("ttsProviderOverride").isJsonPrimitive()) {
            try {
                ttsProviderOverride = TtsProviderOverride.valueOf(obj.get("ttsProviderOverride").getAsString().trim().toUpperCase(java.util.Locale.ROOT));
            } catch (Exception ignored) {}
        }
        if (obj.has("customTtsEndpointUrl") && obj.get("customTtsEndpointUrl").isJsonPrimitive()) {
            customTtsEndpointUrl = obj.get("customTtsEndpointUrl").getAsString().trim();
        }
        if (obj.has("customTtsModel") && obj.get("customTtsModel").isJsonPrimitive()) {
            customTtsModel = obj.get("customTtsModel").getAsString().trim();
        }
        voiceIndex = readClampedInt(obj, "voiceIndex", 0, VOICE_IDS.length - 1, voiceIndex);
        // Allowed range is 0.2 to 1.5, with 1.0 as the default given to NumericGuard.clampFinite,
        // the same bounds restore and setVoiceVolume use.
        voiceVolume = readClampedFloat(obj, "voiceVolume", 0.2f, 1.5f, 1.0f, voiceVolume);
        // The stored listenAllChat value is honoured only when the listenModeV2 marker is also
        // present, and toJson always writes that marker. An object with listenAllChat but no
        // marker gets true whatever it says, for example {"listenAllChat": false} yields true.
        // With no listenAllChat key at all, the field is left alone.
        if (obj.has("listenModeV2") && obj.has("listenAllChat") && obj.get("listenAllChat").isJsonPrimitive()) {
            listenAllChat = obj.get("listenAllChat").getAsBoolean();
        } else if (obj.has("listenAllChat") && obj.get("listenAllChat").isJsonPrimitive() && !obj.has("listenModeV2")) {
            listenAllChat = true;
        }
        if (obj.has("reactiveEvents") && obj.get("reactiveEvents").isJsonPrimitive()) {
            reactiveEvents = obj.get("reactiveEvents").getAsBoolean();
        }
        if (obj.has("visionMode") && obj.get("visionMode").isJsonPrimitive()) {
            try {
                visionMode = VisionMode.valueOf(obj.get("visionMode").getAsString().trim().toUpperCase(java.util.Locale.ROOT));
            } catch (Exception ignored) {}
        }
        if (obj.has("persona") && obj.get("persona").isJsonPrimitive()) {
            try {
                persona = AiPersona.valueOf(obj.get("persona").getAsString().trim().toUpperCase(java.util.Locale.ROOT));
            } catch (Exception ignored) {}
        }
    }

    /**
     * Writes every setting plus the listenModeV2 marker that fromJson needs before it will trust
     * listenAllChat. Enums are written by name(), which is the form fromJson parses back.
     */
    public synchronized JsonObject toJson() {
        JsonObject obj = new JsonObject();
        obj.addProperty("aiEnabled", aiEnabled);
        obj.addProperty("provider", provider.name());
        obj.addProperty("apiKey", apiKey == null ? "" : apiKey.trim());
        obj.addProperty("geminiModelIndex", geminiModelIndex);
        obj.addProperty("openAiModelIndex", openAiModelIndex);
        obj.addProperty("customEndpointUrl", customEndpointUrl);
        obj.addProperty("customModelId", customModelId);
        obj.addProperty("ttsMode", ttsMode.name());
        obj.addProperty("ttsProviderOverride", ttsProviderOverride.name());
        obj.addProperty("customTtsEndpointUrl", customTtsEndpointUrl);
        obj.addProperty("customTtsModel", customTtsModel);
        obj.addProperty("voiceIndex", voiceIndex);
        obj.addProperty("voiceVolume", voiceVolume);
        obj.addProperty("listenAllChat", listenAllChat);
        obj.addProperty("listenModeV2", true);
        obj.addProperty("reactiveEvents", reactiveEvents);
        obj.addProperty("visionMode", visionMode.name());
        obj.addProperty("persona", persona.name());
        return obj;
    }

    /**
     * The status packet is sent even when the write fails, because saveTo logs the error instead
     * of throwing.
     */
    public synchronized void save() {
        saveTo(configPath());
        syncStatusToServer();
    }

    /**
     * Missing parent directories are created first. The whole file is rewritten from toJson(),
     * built under the same lock, so it always holds every key. Failures are logged by message
     * only.
     */
    public synchronized void saveTo(Path path) {
        if (path == null) {
            return;
        }
        try {
            if (path.getParent() != null) {
                Files.createDirectories(path.getParent());
            }
            JsonObject obj = toJson();
            try (Writer w = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
                GSON.toJson(obj, w);
            }
        } catch (Exception e) {
            LOGGER.warn("Failed to save lanrerex_ai_voice.json: {}", e.getMessage());
        }
    }

    /**
     * Copies the fields as they are, without trimming or clamping; restore is where normalization
     * happens.
     */
    public synchronized Snapshot snapshot() {
        return new Snapshot(
                aiEnabled,
                provider,
                apiKey,
                geminiModelIndex,
                openAiModelIndex,
                customEndpointUrl,
                customModelId,
                ttsMode,
                ttsProviderOverride,
                customTtsEndpointUrl,
                customTtsModel,
                voiceIndex,
                voiceVolume,
                listenAllChat,
                reactiveEvents,
                visionMode,
                persona
        );
    }

    /**
     * A null snapshot is ignored. Otherwise each value is normalized like the matching setter:
     * null enums go to their defaults, null strings to "" and others trimmed, indices clamped to
     * their arrays, and volume passed through clampFinite over 0.2 to 1.5 with 1.0 as the default.
     */
    public synchronized void restore(Snapshot snap) {
        if (snap == null) {
            return;
        }
        aiEnabled = snap.aiEnabled();
        provider = snap.provider() != null ? snap.provider() : AiProvider.GEMINI;
        apiKey = snap.apiKey() != null ? snap.apiKey().trim() : "";
        geminiModelIndex = clampInt(snap.geminiModelIndex(), 0, GEMINI_MODELS.length - 1);
        openAiModelIndex = clampInt(snap.openAiModelIndex(), 0, OPENAI_MODELS.length - 1);
        customEndpointUrl = snap.customEndpointUrl() != null ? snap.customEndpointUrl().trim() : "";
        customModelId = snap.customModelId() != null ? snap.customModelId().trim() : "";
        ttsMode = snap.ttsMode() != null ? snap.ttsMode() : TtsMode.INTERACTIVE_AI;
        ttsProviderOverride = snap.ttsProviderOverride() != null ? snap.ttsProviderOverride() : TtsProviderOverride.AUTO;
        customTtsEndpointUrl = snap.customTtsEndpointUrl() != null ? snap.customTtsEndpointUrl().trim() : "";
        customTtsModel = snap.customTtsModel() != null ? snap.customTtsModel().trim() : "";
        voiceIndex = clampInt(snap.voiceIndex(), 0, VOICE_IDS.length - 1);
        voiceVolume = NumericGuard.clampFinite(snap.voiceVolume(), 0.2f, 1.5f, 1.0f);
        listenAllChat = snap.listenAllChat();
        reactiveEvents = snap.reactiveEvents();
        visionMode = snap.visionMode() != null ? snap.visionMode() : VisionMode.AUTO;
        persona = snap.persona() != null ? snap.persona() : AiPersona.FRIENDLY_BRO;
    }

    public void syncStatusToServer() {
        Snapshot snap = snapshot();
        boolean ready = snap.aiEnabled() && (
                (snap.apiKey() != null && !snap.apiKey().trim().isEmpty()) ||
                        (snap.provider() == AiProvider.CUSTOM && isLocalhostUrl(snap.customEndpointUrl()))
        );
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (mc != null && mc.getConnection() != null) {
            LanrerexNetwork.CHANNEL.sendToServer(new LanrerexNetwork.C2SSyncAiStatusPacket(ready, snap.listenAllChat(), snap.reactiveEvents()));
        }
    }

    public synchronized boolean hasApiKey() {
        return apiKey != null && !apiKey.trim().isEmpty();
    }

    /** Local-only custom endpoint (loopback HTTP(S)); used to allow chat without a cloud API key. */
    public static boolean isLocalhostUrl(String url) {
        if (url == null || url.isBlank()) {
            return false;
        }
        try {
            URI uri = URI.create(url.trim());
            String scheme = uri.getScheme();
            if (scheme == null) {
                return false;
            }
            String sLow = scheme.toLowerCase(java.util.Locale.ROOT);
            if (!"http".equals(sLow) && !"https".equals(sLow)) {
                return false;
            }
            String host = uri.getHost();
            if (host == null || host.isBlank()) {
                return false;
            }
            String hLow = host.toLowerCase(java.util.Locale.ROOT);
            return "localhost".equals(hLow)
                    || "127.0.0.1".equals(hLow)
                    || "::1".equals(hLow)
                    || "[::1]".equals(hLow);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Checks run in order: disabled returns false, any non-blank key returns true whatever the
     * provider, and otherwise only a CUSTOM provider pointing at a loopback URL qualifies.
     */
    public synchronized boolean isReadyForAiChat() {
        if (!aiEnabled) {
            return false;
        }
        if (hasApiKey()) {
            return true;
        }
        return provider == AiProvider.CUSTOM && isLocalhostUrl(customEndpointUrl);
    }

    public synchronized AiProvider effectiveTtsProvider() {
        return switch (ttsProviderOverride) {
            case AUTO -> provider;
            case GEMINI -> AiProvider.GEMINI;
            case OPENAI -> AiProvider.OPENAI;
            case CUSTOM -> AiProvider.CUSTOM;
        };
    }

    /**
     * GEMINI and OPENAI always use their fixed default endpoints. CUSTOM prefers the custom speech
     * URL and falls back to the chat endpoint only when the chat provider is also CUSTOM. Example:
     * override CUSTOM, blank speech URL and chat provider GEMINI give "", which makes
     * isReadyForCloudTts false.
     */
    public synchronized String effectiveTtsEndpointUrl() {
        return switch (effectiveTtsProvider()) {
            case GEMINI -> AiProvider.GEMINI.defaultEndpoint();
            case OPENAI -> AiProvider.OPENAI.defaultEndpoint();
            case CUSTOM -> !customTtsEndpointUrl.isBlank() ? customTtsEndpointUrl.trim() :
                    (provider == AiProvider.CUSTOM ? customEndpointUrl.trim() : "");
        };
    }

    /**
     * Non-CUSTOM providers get fixed model names chosen by ttsMode, and MUTED counts as not lite.
     * CUSTOM uses customTtsModel when it is set, otherwise the same names as OPENAI.
     */
    public synchronized String effectiveTtsModel() {
        boolean lite = (ttsMode == TtsMode.LITE_AI);
        return switch (effectiveTtsProvider()) {
            case GEMINI -> lite ? "gemini-3.8-flash-lite-tts" : "gemini-3.8-flash-tts";
            case OPENAI -> lite ? "tts-1" : "gpt-4o-mini-tts";
            case CUSTOM -> !customTtsModel.isBlank() ? customTtsModel.trim() :
                    (lite ? "tts-1" : "gpt-4o-mini-tts");
        };
    }

    /**
     * A CUSTOM speech provider with no resolvable endpoint fails before the key check, so a key
     * cannot make it ready. After that, a key is enough; without one, only a CUSTOM provider on a
     * loopback endpoint passes.
     */
    public synchronized boolean isReadyForCloudTts() {
        if (!aiEnabled) {
            return false;
        }
        if (ttsMode == TtsMode.MUTED) {
            return false;
        }
        if (effectiveTtsProvider() == AiProvider.CUSTOM && effectiveTtsEndpointUrl().isBlank()) {
            return false;
        }
        if (hasApiKey()) {
            return true;
        }
        return effectiveTtsProvider() == AiProvider.CUSTOM && isLocalhostUrl(effectiveTtsEndpointUrl());
    }

    /**
     * Indices are clamped again here, so even an index set directly on the field cannot go outside
     * the array. A blank custom model id falls back to "gpt-4o-mini".
     */
    public synchronized String activeChatModelName() {
        return switch (provider) {
            case GEMINI -> GEMINI_MODELS[clampInt(geminiModelIndex, 0, GEMINI_MODELS.length - 1)];
            case OPENAI -> OPENAI_MODELS[clampInt(openAiModelIndex, 0, OPENAI_MODELS.length - 1)];
            case CUSTOM -> customModelId.isBlank() ? "gpt-4o-mini" : customModelId.trim();
        };
    }

    public synchronized String activeGeminiVoice() {
        return VOICE_IDS[clampInt(voiceIndex, 0, VOICE_IDS.length - 1)];
    }

    /**
     * Index i uses the i-th hand-written voice, in the order of VOICE_IDS. After clamping to 0..5,
     * the default case is reached only for index 5.
     */
    public synchronized String activeOpenAiVoice() {
        return switch (clampInt(voiceIndex, 0, VOICE_IDS.length - 1)) {
            case 0 -> "echo";
            case 1 -> "nova";
            case 2 -> "onyx";
            case 3 -> "ash";
            case 4 -> "shimmer";
            default -> "sage";
        };
    }

    /**
     * Clamped against VOICE_LABELS' own length, which matches VOICE_IDS, so both lookups resolve
     * the same index.
     */
    public synchronized String activeVoiceLabel() {
        return VOICE_LABELS[clampInt(voiceIndex, 0, VOICE_LABELS.length - 1)];
    }

    public synchronized boolean isAiEnabled() { return aiEnabled; }
    /**
     * None of the setters persists anything or notifies the server; call save() afterwards for
     * that.
     */
    public synchronized void setAiEnabled(boolean aiEnabled) { this.aiEnabled = aiEnabled; }

    public synchronized AiProvider getProvider() { return provider; }
    public synchronized void setProvider(AiProvider provider) { this.provider = provider == null ? AiProvider.GEMINI : provider; }

    public synchronized String getApiKey() { return apiKey; }
    public synchronized void setApiKey(String apiKey) { this.apiKey = apiKey == null ? "" : apiKey.trim(); }

    public synchronized int getGeminiModelIndex() { return geminiModelIndex; }
    public synchronized void setGeminiModelIndex(int idx) { this.geminiModelIndex = clampInt(idx, 0, GEMINI_MODELS.length - 1); }

    public synchronized int getOpenAiModelIndex() { return openAiModelIndex; }
    public synchronized void setOpenAiModelIndex(int idx) { this.openAiModelIndex = clampInt(idx, 0, OPENAI_MODELS.length - 1); }

    public synchronized String getCustomEndpointUrl() { return customEndpointUrl; }
    public synchronized void setCustomEndpointUrl(String url) { this.customEndpointUrl = url == null ? "" : url.trim(); }

    public synchronized String getCustomModelId() { return customModelId; }
    public synchronized void setCustomModelId(String modelId) { this.customModelId = modelId == null ? "" : modelId.trim(); }

    public synchronized TtsMode getTtsMode() { return ttsMode; }
    public synchronized void setTtsMode(TtsMode ttsMode) { this.ttsMode = ttsMode == null ? TtsMode.INTERACTIVE_AI : ttsMode; }

    public synchronized TtsProviderOverride getTtsProviderOverride() { return ttsProviderOverride; }
    public synchronized void setTtsProviderOverride(TtsProviderOverride override) { this.ttsProviderOverride = override == null ? TtsProviderOverride.AUTO : override; }

    public synchronized String getCustomTtsEndpointUrl() { return customTtsEndpointUrl; }
    public synchronized void setCustomTtsEndpointUrl(String url) { this.customTtsEndpointUrl = url == null ? "" : url.trim(); }

    public synchronized String getCustomTtsModel() { return customTtsModel; }
    public synchronized void setCustomTtsModel(String model) { this.customTtsModel = model == null ? "" : model.trim(); }

    public synchronized int getVoiceIndex() { return voiceIndex; }
    public synchronized void setVoiceIndex(int voiceIndex) { this.voiceIndex = clampInt(voiceIndex, 0, VOICE_IDS.length - 1); }

    public synchronized float getVoiceVolume() { return voiceVolume; }
    /**
     * Applies the same bounds and default as fromJson and restore, so every write path keeps the
     * volume within 0.2 to 1.5.
     */
    public synchronized void setVoiceVolume(float voiceVolume) { this.voiceVolume = NumericGuard.clampFinite(voiceVolume, 0.2f, 1.5f, 1.0f); }

    public synchronized boolean isListenAllChat() { return listenAllChat; }
    public synchronized void setListenAllChat(boolean listenAllChat) { this.listenAllChat = listenAllChat; }

    public synchronized boolean isReactiveEvents() { return reactiveEvents; }
    public synchronized void setReactiveEvents(boolean reactiveEvents) { this.reactiveEvents = reactiveEvents; }

    public synchronized VisionMode getVisionMode() { return visionMode; }
    public synchronized void setVisionMode(VisionMode visionMode) { this.visionMode = visionMode == null ? VisionMode.AUTO : visionMode; }

    public synchronized AiPersona getPersona() { return persona; }
    public synchronized void setPersona(AiPersona persona) { this.persona = persona == null ? AiPersona.FRIENDLY_BRO : persona; }
}
