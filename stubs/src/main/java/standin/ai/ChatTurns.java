// Stand-in for the AI provider in this project: the "model" behind chat completions, a one-line JSON turn computed from the request.
package standin.ai;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonObject;

/**
 * Answers in the shape the system prompt asks for (reply, tts_script, emotion, style, emote,
 * command). The reply quotes the player's words; the command and emote are picked from the names
 * the prompt itself offers, when the player's words name one.
 */
final class ChatTurns {
    private static final Pattern SAYS = Pattern.compile("^(.{1,40}?) says: (.*)$", Pattern.DOTALL);
    private static final String MOMENT = "[In-Game Moment]";
    private static final Pattern ALONGSIDE = Pattern.compile("playing alongside '([^']*)'");
    private static final Pattern HP = Pattern.compile("HP=([0-9.]+/[0-9.]+)");
    private static final Pattern COMMANDS = Pattern.compile("\"command\":\"NONE or one of ([A-Z_, ]+)");
    private static final Pattern EMOTES = Pattern.compile("\"emote\":\"NONE or ([A-Z_, ]+?) when");
    private static final List<String> GREETINGS = List.of("hi", "hello", "hey", "hiya", "greetings", "greeting", "yo");
    private static final List<String> ARTICLES = List.of("a", "an", "the", "my", "some");

    private ChatTurns() {
    }

    /**
     * @param system    the system message ("" when none)
     * @param userText  the text of the last user message
     * @param imageNote a few words on an attached image, or null
     */
    static JsonObject turn(String system, String userText, String imageNote) {
        String player = find(ALONGSIDE, system, "friend");
        String words = userText.trim();
        boolean moment = words.startsWith(MOMENT);
        if (moment) {
            int colon = words.indexOf("): ");
            words = colon >= 0 ? words.substring(colon + 3).trim() : words.substring(MOMENT.length()).trim();
        } else {
            Matcher m = SAYS.matcher(words);
            if (m.matches()) {
                player = m.group(1).trim();
                words = m.group(2).trim();
            }
        }
        List<String> tokens = tokens(words);
        String quoted = words.length() > 100 ? words.substring(0, 97) + "..." : words;

        String command = moment ? "NONE" : pickCommand(namesIn(COMMANDS, system), tokens);
        boolean greeting = !tokens.isEmpty() && GREETINGS.contains(tokens.get(0)) || tokens.contains("greeting");
        // Unlike a language model, the same request always gives the same turn. The reply comes
        // from one of five fixed templates, tried in this order: in-game moment, named command,
        // greeting, question ending in "?", anything else.
        String reply;
        String emotion;
        if (moment) {
            reply = "Whoa, " + quoted + "!";
            emotion = "EXCITED";
        } else if (!command.equals("NONE")) {
            reply = "On it, " + player + "! Order: " + command.toLowerCase(Locale.ROOT).replace('_', ' ')
                    + ". You said \"" + quoted + "\".";
            emotion = "JOYFUL";
        } else if (greeting) {
            reply = "Hey " + player + "! Good to see you. You said \"" + quoted + "\".";
            emotion = "JOYFUL";
        } else if (words.endsWith("?")) {
            reply = "You asked \"" + quoted + "\", " + player + ". Right now I'm at HP " + find(HP, system, "?") + ".";
            emotion = "CALM";
        } else {
            reply = "Got it, " + player + ". You said \"" + quoted + "\".";
            emotion = words.contains("!") ? "EXCITED" : "CALM";
        }
        // Only the short note about an attached image reaches this code, so no image content is
        // ever looked at, unlike a model that takes the image itself.
        if (imageNote != null) reply += " I can see your view (" + imageNote + ").";

        String emote = pickEmote(namesIn(EMOTES, system), tokens, greeting, !command.equals("NONE"));
        JsonObject out = new JsonObject();
        out.addProperty("reply", reply);
        out.addProperty("tts_script", reply);
        out.addProperty("emotion", emotion);
        out.addProperty("style", switch (emotion) {
            case "JOYFUL" -> "cheerful and warm";
            case "EXCITED" -> "lively and surprised";
            default -> "calm and friendly";
        });
        out.addProperty("emote", emote);
        out.addProperty("command", command);
        return out;
    }

    /**
     * A command is named when each of its parts starts a word of the message ("mine diamonds" for
     * MINE_DIAMOND) or, articles left out, the words run together contain it ("beat the game" for
     * BEATGAME). The one with most parts wins, then the one named first.
     */
    private static String pickCommand(List<String> names, List<String> tokens) {
        StringBuilder joined = new StringBuilder();
        for (String t : tokens) if (!ARTICLES.contains(t)) joined.append(t);
        String best = "NONE";
        int bestParts = 0;
        int bestPos = Integer.MAX_VALUE;
        for (String name : names) {
            String[] parts = name.toLowerCase(Locale.ROOT).split("_");
            int pos = -1;
            for (String part : parts) {
                pos = indexOfWordStarting(tokens, part);
                if (pos < 0) break;
            }
            if (pos < 0 && joined.indexOf(String.join("", parts)) >= 0) pos = tokens.size();
            if (pos < 0) continue;
            int first = Math.max(0, indexOfWordStarting(tokens, parts[0]));
            if (parts.length > bestParts || parts.length == bestParts && first < bestPos) {
                best = name;
                bestParts = parts.length;
                bestPos = first;
            }
        }
        return best;
    }

    private static String pickEmote(List<String> names, List<String> tokens, boolean greeting, boolean order) {
        for (String name : names) {
            if (tokens.contains(name.toLowerCase(Locale.ROOT))) return name;
        }
        if (greeting && names.contains("WAVE")) return "WAVE";
        if (order && names.contains("SALUTE")) return "SALUTE";
        return "NONE";
    }

    private static int indexOfWordStarting(List<String> tokens, String prefix) {
        for (int i = 0; i < tokens.size(); i++) if (tokens.get(i).startsWith(prefix)) return i;
        return -1;
    }

    private static List<String> tokens(String text) {
        List<String> out = new ArrayList<>();
        for (String t : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) if (!t.isEmpty()) out.add(t);
        return out;
    }

    private static List<String> namesIn(Pattern p, String system) {
        List<String> out = new ArrayList<>();
        Matcher m = p.matcher(system);
        if (m.find()) {
            for (String n : m.group(1).split(",")) if (!n.isBlank()) out.add(n.trim());
        }
        return out;
    }

    private static String find(Pattern p, String text, String def) {
        Matcher m = p.matcher(text);
        return m.find() ? m.group(1) : def;
    }
}
