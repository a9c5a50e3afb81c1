/*
 * Drives the companion's AI voice end to end through a HostSession: clicks and typing on the Voice
 * tab, chat and push-to-talk turns, and the connection test, with LocalAiProvider on loopback
 * answering the HTTP calls. Each test starts from default voice settings in a temporary config
 * directory, with a bot named Alex already spawned. ClientAiVoiceConfig and
 * GeminiInteractiveVoiceEngine keep state that outlives one test, so stop() puts back the config
 * property, the settings, playback and the transport hook. Engine requests run on worker threads,
 * so waitFor and waitForLine keep ticking until the expected output appears or ten seconds pass.
 */
package com.lanrerex.client.voice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanrerex.HostSession;
import com.lanrerex.client.LanrerexCustomizationScreen;
import com.lanrerex.entity.LanrerexEntity;
import com.lanrerex.event.RoamerEvents;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.ai.LocalAiProvider;
import standin.ai.ToneSpeech;

/** Job 18: the AI voice, against the AI provider stand-in (127.0.0.1) and the sound device stand-ins. */
class VoiceJobsTest {
    /**
     * JUnit makes a new directory for every test, and start() points the config directory inside
     * it, so the saved settings file is read back from here and no test sees another test's file.
     */
    @TempDir
    Path tmp;
    /**
     * Holds the property value from before the test, or null when it was unset, so stop() can
     * leave the JVM-wide property as it found it.
     */
    private String oldConfigDir;
    private HostSession session;

    @BeforeEach
    void start() {
        oldConfigDir = System.getProperty("lanrerex.config.dir");
        // This is set before the settings are reset and saved below, and the first test reads the
        // saved file from this directory.
        System.setProperty("lanrerex.config.dir", tmp.resolve("config").toString());
        // Resets the shared settings to a fresh default snapshot, since an earlier test in the
        // same JVM may have saved a provider, key or model into them.
        ClientAiVoiceConfig.get().restore(ClientAiVoiceConfig.createForTesting().snapshot());
        LocalAiProvider.start();
        session = new HostSession();
        // The expected replies are signed <Alex>, so every test starts with a companion of that
        // name.
        session.run("/lanrerex spawn Alex", "tick 2");
    }

    @AfterEach
    void stop() {
        // Playback goes on without ticks, so a reply that is still playing is stopped here before
        // the next test starts.
        ClientVoicePlayer.stopCurrentSpeech();
        // Undoes the hook installed by the transport-hook test, so later tests go back to the
        // engine's normal transport.
        GeminiInteractiveVoiceEngine.resetTransportForTesting();
        ClientAiVoiceConfig.get().restore(ClientAiVoiceConfig.createForTesting().snapshot());
        // Only the push-to-talk test points the microphone at a file, and clearing it keeps other
        // tests from reading that file.
        System.clearProperty("lanrerex.mic.wav");
        // System.setProperty throws on a null value, so a property that was unset before the test
        // is cleared instead of set back.
        if (oldConfigDir == null) {
            System.clearProperty("lanrerex.config.dir");
        } else {
            System.setProperty("lanrerex.config.dir", oldConfigDir);
        }
    }

    /** Ticks (with short sleeps: the engine's HTTP calls run on worker threads) until the condition holds, 10 s at most. */
    private String waitFor(BooleanSupplier done) throws InterruptedException {
        // Collects the output of every tick, so a timeout message shows everything that was
        // printed up to that point.
        StringBuilder seen = new StringBuilder();
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            // The deadline is checked before each tick, so a condition that never holds fails the
            // test after about ten seconds and shows the collected output.
            assertTrue(System.currentTimeMillis() < end, "timed out; printed:\n" + seen);
            seen.append(session.run("tick")).append('\n');
            // Gives the engine's worker threads time to finish a request between ticks.
            Thread.sleep(20);
        }
        return seen.toString();
    }

    private String waitForLine(String text) throws InterruptedException {
        // Only lines printed after this call are searched, so text from an earlier turn cannot end
        // the wait. With five lines already printed, the search starts at index 5.
        int from = session.out.size();
        waitFor(() -> String.join("\n", session.out.subList(from, session.out.size())).contains(text));
        // Returns everything printed since the call, so the tests can also check what came with
        // the line, such as the toast or the transcript.
        return String.join("\n", session.out.subList(from, session.out.size()));
    }

    private static String[] backspaces(int n) {
        String[] keys = new String[n];
        // Each entry is one key press and run takes the entries as separate lines, so
        // backspaces(5) deletes five characters.
        java.util.Arrays.fill(keys, "key backspace");
        return keys;
    }

    /** Voice tab: provider Custom URL, the stand-in's URL, no key. */
    private void openVoiceTabWithCustomProvider() {
        // The provider button is clicked under each label it shows in turn, and each click moves
        // it on, until it reads Custom URL. The last click then focuses the Custom URL field.
        session.run("key g", "click ✦ Voice", "click AI: ★ Gemini", "click AI: OpenAI", "click Custom URL");
        // The field still holds the Custom provider's default endpoint, so one backspace for each
        // of its characters empties the field before the LocalAiProvider address is typed.
        session.run(backspaces(ClientAiVoiceConfig.AiProvider.CUSTOM.defaultEndpoint().length()));
        session.run("type " + LocalAiProvider.baseUrl());
    }

    private void setUpCustomProvider() {
        openVoiceTabWithCustomProvider();
        // The tick lets the session handle what Save & Close sent, including the AI status that
        // the first test checks.
        session.run("click Save & Close", "tick");
    }

    @Test
    void voiceTabSavesTheConfigLoadsItBackAndCancelRestores() throws Exception {
        openVoiceTabWithCustomProvider();
        session.run("click Model ID");
        // Clears the default model id one character at a time before the new id is typed.
        session.run(backspaces("openai/gpt-4o-mini".length()));
        // Each toggle moves on from the value its label shows. Puck gives voice index 1, Friendly
        // gives TACTICAL_PRO, Auto gives ALWAYS, React:ON turns reactions off, and the minus
        // button lowers the volume to the 0.9 that the file must hold.
        session.run("type standin-chat", "click 🎙 Puck", "click ✦ Friendly", "click 👁 Auto", "click React:ON", "click -");
        // Before the save, the server has not yet heard that the player's AI is ready.
        assertFalse(RoamerEvents.isPlayerAiReady(session.host.player));
        String saved = session.run("click Save & Close", "tick");
        assertTrue(saved.contains("settings saved"), saved);
        assertTrue(RoamerEvents.isPlayerAiReady(session.host.player), "C2SSyncAiStatusPacket: the player's AI is ready");

        JsonObject file = JsonParser.parseString(Files.readString(tmp.resolve("config/lanrerex_ai_voice.json"))).getAsJsonObject();
        assertEquals("CUSTOM", file.get("provider").getAsString());
        assertEquals(LocalAiProvider.baseUrl(), file.get("customEndpointUrl").getAsString());
        // No key was typed, so the saved key is empty; a Custom URL on loopback works without one.
        assertEquals("", file.get("apiKey").getAsString());
        assertEquals("standin-chat", file.get("customModelId").getAsString());
        assertEquals(1, file.get("voiceIndex").getAsInt());
        assertEquals("TACTICAL_PRO", file.get("persona").getAsString());
        assertEquals("ALWAYS", file.get("visionMode").getAsString());
        assertFalse(file.get("reactiveEvents").getAsBoolean());
        assertEquals(0.9f, file.get("voiceVolume").getAsFloat(), 1e-4);

        // the next start reads the file (get() loads it once a run; here the defaults are put back first)
        ClientAiVoiceConfig.get().restore(ClientAiVoiceConfig.createForTesting().snapshot());
        // Reads the file written above back into the settings, which are at their defaults again,
        // the same way a new start would.
        ClientAiVoiceConfig.get().load();
        String tab = session.run("key g", "click ✦ Voice", "screen");
        // The loaded settings show up again as labels: voice index 1 shows as Kore, and reactions
        // that were turned off show as React:OFF.
        assertTrue(tab.contains("[AI: Custom URL]") && tab.contains("[edit Custom URL: " + LocalAiProvider.baseUrl() + "]")
                && tab.contains("[edit Model ID: standin-chat]") && tab.contains("[🎙 Kore]") && tab.contains("[React:OFF]"), tab);

        // Cancel puts back what was there when the screen opened
        session.run("click AI: Custom URL", "click React:OFF", "click Cancel");
        assertEquals(ClientAiVoiceConfig.AiProvider.CUSTOM, ClientAiVoiceConfig.get().getProvider());
        assertFalse(ClientAiVoiceConfig.get().isReactiveEvents());
    }

    @Test
    void talkCommandAndAddressedChatReachTheAiAndTheReplyIsSpoken() throws Exception {
        // With no provider set up, talk opens the Voice Studio screen instead of sending a turn,
        // and esc closes the screen again.
        String notSetUp = session.run("/lanrerex talk hi");
        assertTrue(notSetUp.contains("Opening Voice Studio"), notSetUp);
        assertInstanceOf(LanrerexCustomizationScreen.class, session.host.client.screen);
        session.run("esc");

        setUpCustomProvider();
        LanrerexEntity bot = session.bot();
        session.run("/lanrerex talk hi");
        // The reply from LocalAiProvider repeats the player's words, and the turn also shows a
        // toast.
        assertTrue(waitForLine("<Alex> Hey Steve! Good to see you. You said \"hi\".").contains("[toast]"));
        assertTrue(bot.getSpeechBubbleText().startsWith("Hey Steve!"), bot.getSpeechBubbleText());
        waitFor(bot::isVoiceSpeaking);
        // no ticks while the speakers play, so the bot's own speaking timer cannot end it: the client's packet does
        long end = System.currentTimeMillis() + 10_000;
        // Sleeps instead of ticking, for at most ten seconds, while the speakers finish.
        while (ClientVoicePlayer.isAnyPlaying() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // Playback is over but the bot still counts as speaking, because no tick has yet carried
        // the client's end message to the server.
        assertTrue(bot.isVoiceSpeaking());
        // the HUD card shows the talking state the client sent, until the client sends its end; the bubble shows the reply
        String frame = session.run("hud");
        assertTrue(frame.contains("hud: 🔊 Voice [JOYFUL] | [V/G/H/X/Z]") && frame.contains(" Hey Steve! Good to see"), frame);
        // Two ticks deliver the client's end message, and then both the speaking flag and the HUD
        // card clear.
        session.run("tick 2");
        assertFalse(bot.isVoiceSpeaking());
        assertFalse(session.run("hud").contains("🔊 Voice"), session.run("hud"));

        // A plain chat line that starts with the companion's name reaches the AI, and its reply
        // becomes a follow order.
        session.run("Alex follow me");
        waitForLine("<Alex> On it, Steve! Order: follow.");
        assertEquals("Following", bot.getTaskName());
    }

    @Test
    void pushToTalkTranscribesTheMicrophoneAndTheTurnFollows() throws Exception {
        setUpCustomProvider();
        Path wav = tmp.resolve("follow-me.wav");
        Files.write(wav, ToneSpeech.speechWav("follow me"));
        // lanrerex.mic.wav makes the microphone read this file, and stop() clears the property
        // afterwards.
        System.setProperty("lanrerex.mic.wav", wav.toString());

        // Holding Z for two ticks is too short to count, so no transcript line with the microphone
        // mark may appear.
        String tooShort = session.run("key z 2", "tick");
        // The pause and five more ticks give a worker thread time to post a transcript, had one
        // been started.
        Thread.sleep(300);
        tooShort += session.run("tick 5");
        assertFalse(tooShort.contains("🎙"), tooShort);

        // A hold of forty ticks is long enough, and the transcript then runs the same turn that
        // typed chat would.
        session.run("key z 40", "tick");
        String heard = waitForLine("<Alex> On it, Steve! Order: follow.");
        assertTrue(heard.contains("[🎙 Steve] follow me"), heard);
        assertEquals("Following", session.bot().getTaskName());
    }

    @Test
    void lookSendsACapturedFrameWithTheTurn() throws Exception {
        openVoiceTabWithCustomProvider();
        session.run("click 👁 Look");
        // The tab is open but not saved. The reply from LocalAiProvider names the size and type of
        // the image it received.
        String reply = waitForLine("I can see your view (480x270 image/jpeg)");
        assertTrue(reply.contains("<Alex>"), reply);
    }

    @Test
    void testConnectionReportsSuccessWithLatencyAndErrors() throws Exception {
        openVoiceTabWithCustomProvider();
        session.run("click ⚡ Test");
        waitFor(() -> GeminiInteractiveVoiceEngine.getLiveStatusLine().startsWith("§a✔ Connected ("));
        // The status line includes a latency in milliseconds and the byte size of the speech test,
        // so both the chat endpoint and the speech endpoint answered.
        assertTrue(GeminiInteractiveVoiceEngine.getLiveStatusLine().matches(
                "§a✔ Connected \\(\\d+ms\\) — Custom URL OK \\+ Custom URL TTS OK \\(\\d+B\\)"), GeminiInteractiveVoiceEngine::getLiveStatusLine);

        // With the provider stopped, the same test must report failure. The finally block starts
        // the provider again for the steps below and for later tests.
        LocalAiProvider.stop();
        try {
            session.run("click ⚡ Test");
            waitFor(() -> GeminiInteractiveVoiceEngine.getLiveStatusLine().startsWith("§c⚠ Test Failed:"));
        } finally {
            LocalAiProvider.start();
        }
        // a URL that is not loopback, with no key: nothing is sent
        session.run("click Custom URL");
        // Empties the endpoint field, using the length of the current setting.
        session.run(backspaces(ClientAiVoiceConfig.get().getCustomEndpointUrl().length()));
        session.run("type http://example.invalid/v1", "click ⚡ Test");
        waitFor(() -> GeminiInteractiveVoiceEngine.getLiveStatusLine().contains("API key/localhost URL is missing"));
    }

    @Test
    void geminiTurnGoesThroughTheTransportHookWithKeyAndContinuation() throws Exception {
        // These lists are filled from worker threads inside the hook, under a lock on requests.
        List<JsonObject> requests = new ArrayList<>();
        List<String> keys = new ArrayList<>();
        // Counts the calls that are not chat turns, which the hook answers with 503.
        java.util.concurrent.atomic.AtomicInteger otherCalls = new java.util.concurrent.atomic.AtomicInteger();
        HttpClient http = HttpClient.newHttpClient();
        // Speaks the Interactions format to the engine and the chat-completions format to the stand-in.
        GeminiInteractiveVoiceEngine.setTransportForTesting((url, headers, body, timeout) -> {
            JsonObject req = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            // A chat turn goes to the interactions path and carries a system_instruction and a
            // string input. Any other call is counted and refused.
            if (!url.endsWith("/v1beta/interactions") || !req.has("system_instruction") || !req.get("input").isJsonPrimitive()) {
                otherCalls.incrementAndGet(); // the speech requests
                return new GeminiInteractiveVoiceEngine.HttpTransport.Response(503, "{\"error\":{\"message\":\"no speech here\"}}".getBytes(StandardCharsets.UTF_8));
            }
            // The request and its key are added under one lock, so the two lists stay aligned by
            // index.
            synchronized (requests) {
                requests.add(req);
                keys.add(headers.get("x-goog-api-key"));
            }
            JsonArray messages = new JsonArray();
            // The system instruction and the input become a two-message chat, in that order.
            for (String[] m : new String[][] {{"system", req.get("system_instruction").getAsString()}, {"user", req.get("input").getAsString()}}) {
                JsonObject msg = new JsonObject();
                msg.addProperty("role", m[0]);
                msg.addProperty("content", m[1]);
                messages.add(msg);
            }
            JsonObject chat = new JsonObject();
            chat.addProperty("model", req.get("model").getAsString());
            chat.add("messages", messages);
            HttpResponse<String> resp = http.send(HttpRequest.newBuilder(URI.create(LocalAiProvider.baseUrl() + "/chat/completions"))
                    .POST(HttpRequest.BodyPublishers.ofString(chat.toString())).build(), HttpResponse.BodyHandlers.ofString());
            // Takes the content of the first choice's message from the chat-completions answer.
            String text = JsonParser.parseString(resp.body()).getAsJsonObject().getAsJsonArray("choices").get(0).getAsJsonObject()
                    .getAsJsonObject("message").get("content").getAsString();
            // The id is interaction-N, where N is the number of turns so far, so the first turn
            // gets interaction-1. JsonPrimitive quotes the reply text as a JSON string.
            String out = "{\"id\":\"interaction-" + requests.size() + "\",\"steps\":[{\"type\":\"model_output\",\"content\":[{\"type\":\"text\",\"text\":"
                    + new com.google.gson.JsonPrimitive(text) + "}]}]}";
            // Passes the chat status code through, so an error from LocalAiProvider reaches the
            // engine as an error.
            return new GeminiInteractiveVoiceEngine.HttpTransport.Response(resp.statusCode(), out.getBytes(StandardCharsets.UTF_8));
        });
        // The provider stays at its default and only a key is typed, so every call goes through
        // the hook.
        session.run("key g", "click ✦ Voice", "click AI API Key", "type AIza-standin-key", "click Save & Close", "tick");

        session.run("/lanrerex talk hello");
        waitForLine("<Alex> Hey Steve! Good to see you. You said \"hello\".");
        session.run("/lanrerex talk how are you?");
        waitForLine("<Alex> You asked \"how are you?\", Steve.");
        waitFor(() -> otherCalls.get() == 2); // each turn's speech request came to the hook too, not to a public address
        assertEquals(List.of("AIza-standin-key", "AIza-standin-key"), keys);
        // No model was chosen on the tab, so the first turn carries the default model id.
        assertEquals("gemini-3.8-flash", requests.get(0).get("model").getAsString());
        assertFalse(requests.get(0).has("previous_interaction_id"));
        // The second turn continues the first one, using the id the hook made for the first turn.
        assertEquals("interaction-1", requests.get(1).get("previous_interaction_id").getAsString());
    }
}
