/*
 * Classifies chat text and finds or removes bot wake prefixes. Every public entry point first
 * trims with stripUnicodeWhitespace, so surrounding spaces of any Unicode kind never affect a
 * match. classify applies its checks in a fixed order, with emergency stop ahead of AI routing,
 * while matchesNamedWake and stripWakePrefix share the same wake tokens plus the trimmed,
 * lowercased bot name. stripWakePrefix relies on findWakePrefixEnd to map a prefix matched in
 * normalized text back to an index in the original string.
 */
package com.lanrerex.core;

import java.util.Locale;

/**
 * Classifies a chat message into a single {@link RouteAction} and handles bot wake prefixes.
 */
public final class ChatRoutingPolicy {

    public enum RouteAction {
        IGNORE_EMPTY,
        BYPASS_SLASH_COMMAND,
        EMERGENCY_STOP,
        ROUTE_TO_AI,
        IGNORE_UNADDRESSED
    }

    private ChatRoutingPolicy() {
    }

    /**
     * Both tests are combined because no-break spaces count as space characters but are not Java
     * whitespace, and either kind should be trimmed.
     */
    public static boolean isUnicodeSpace(int codePoint) {
        return Character.isWhitespace(codePoint) || Character.isSpaceChar(codePoint);
    }

    public static String stripUnicodeWhitespace(String s) {
        if (s == null || s.isEmpty()) {
            return "";
        }
        int len = s.length();
        int start = 0;
        int cp;
        // Steps by code point so a surrogate pair is never split; stops at the first non-space.
        while (start < len) {
            cp = s.codePointAt(start);
            if (!isUnicodeSpace(cp)) {
                break;
            }
            start += Character.charCount(cp);
        }
        // All-space input returns here, so the trailing loop always has a non-space to stop at.
        if (start >= len) {
            return "";
        }
        int end = len;
        while (end > start) {
            cp = s.codePointBefore(end);
            if (!isUnicodeSpace(cp)) {
                break;
            }
            end -= Character.charCount(cp);
        }
        return s.substring(start, end);
    }

    public static boolean startsWithWordPrefix(String text, String prefix) {
        // Text must be strictly longer than the prefix so the boundary read below stays in range;
        // an exact match returns false, which is why callers test equality separately.
        if (text == null || prefix == null || prefix.isEmpty() || text.length() <= prefix.length()) {
            return false;
        }
        if (!text.startsWith(prefix)) {
            return false;
        }
        // For prefix "bot", "bot hi" is true (a space follows) but "bots" is false.
        int boundaryCp = text.codePointAt(prefix.length());
        return isUnicodeSpace(boundaryCp);
    }

    private static boolean startsWithMentionBoundary(String text, String prefix) {
        if (text == null || prefix == null || prefix.isEmpty()) {
            return false;
        }
        if (text.equals(prefix)) {
            return true;
        }
        if (text.length() <= prefix.length() || !text.startsWith(prefix)) {
            return false;
        }
        int nextCp = text.codePointAt(prefix.length());
        return !Character.isLetterOrDigit(nextCp) && nextCp != '_';
    }

    /**
     * True when {@code rawMessage} addresses {@code botName} by wake token ({@code bot}, {@code lanrerex},
     * or the bot's username as {@code BotName …} / {@code @BotName …}).
     */
    public static boolean matchesNamedWake(String rawMessage, String botName) {
        if (rawMessage == null) {
            return false;
        }
        String trimmed = stripUnicodeWhitespace(rawMessage);
        if (trimmed.isEmpty()) {
            return false;
        }
        String lower = trimmed.toLowerCase(Locale.ROOT);

        if (startsWithWordPrefix(lower, "bot")
                || startsWithWordPrefix(lower, "lanrerex")
                || lower.equals("bot")
                || lower.equals("lanrerex")) {
            return true;
        }
        // Compared against the trimmed text rather than the lowercased copy.
        if (startsWithWordPrefix(trimmed, "\u064A\u0627")) {
            return true;
        }

        // A null or blank bot name leaves only the fixed tokens, which failed above, so the result
        // is false.
        String botLower = botName == null ? "" : stripUnicodeWhitespace(botName).toLowerCase(Locale.ROOT);
        if (botLower.isEmpty()) {
            return false;
        }
        return startsWithWordPrefix(lower, botLower)
                || lower.equals(botLower)
                || startsWithMentionBoundary(lower, '@' + botLower);
    }

    public static RouteAction classify(String rawMessage, boolean aiReady, boolean listenAllChat, boolean addressedToBot) {
        if (rawMessage == null) {
            return RouteAction.IGNORE_EMPTY;
        }
        String trimmed = stripUnicodeWhitespace(rawMessage);
        if (trimmed.isEmpty()) {
            return RouteAction.IGNORE_EMPTY;
        }
        // Slash commands are checked before stop words, so "/stop" is bypassed; stop is checked
        // before readiness, so it applies even when AI is off or the message is unaddressed.
        if (trimmed.startsWith("/")) {
            return RouteAction.BYPASS_SLASH_COMMAND;
        }
        if (isEmergencyStop(trimmed)) {
            return RouteAction.EMERGENCY_STOP;
        }
        if (aiReady && (listenAllChat || addressedToBot)) {
            return RouteAction.ROUTE_TO_AI;
        }
        return RouteAction.IGNORE_UNADDRESSED;
    }

    public static boolean isEmergencyStop(String rawMessage) {
        if (rawMessage == null) {
            return false;
        }
        String trimmed = stripUnicodeWhitespace(rawMessage);
        String lower = trimmed.toLowerCase(Locale.ROOT);
        // Only exact whole-message matches count; "stop now" is not a stop.
        return lower.equals("stop")
                || trimmed.equals("\u062A\u0648\u0642\u0641")
                || lower.equals("bot stop")
                || lower.equals("lanrerex stop");
    }

    /** Removes a matching wake prefix when present; returns the full trimmed input otherwise. */
    public static String stripWakePrefix(String rawMessage, String botName) {
        if (rawMessage == null) {
            return "";
        }
        String trimmed = stripUnicodeWhitespace(rawMessage);
        if (trimmed.isEmpty()) {
            return "";
        }
        String botLower = botName == null ? "" : stripUnicodeWhitespace(botName).toLowerCase(Locale.ROOT);
        // Each prefix ends in a space; findWakePrefixEnd turns any Unicode space into ' ', so
        // "Bot\tjump" matches "bot ".
        String[] prefixes = botLower.isEmpty()
                ? new String[]{"bot ", "lanrerex "}
                : new String[]{"bot ", "lanrerex ", '@' + botLower + ' ', botLower + ' '};
        int matchedEnd = findWakePrefixEnd(trimmed, prefixes);
        // -1 means no prefix matched, so the whole trimmed text is returned.
        if (matchedEnd <= 0 || matchedEnd >= trimmed.length()) {
            return trimmed;
        }
        String remainder = stripUnicodeWhitespace(trimmed.substring(matchedEnd));
        return remainder.isEmpty() ? trimmed : remainder;
    }

    /**
     * Builds a lowercased, space-normalized copy one code point at a time and compares it to every
     * prefix after each step, giving up once it outgrows the longest. For "BOT  go" the copy
     * reaches "bot " at index 3, so it returns 4, and stripWakePrefix trims the remaining " go" to
     * "go".
     */
    private static int findWakePrefixEnd(String text, String[] lowerPrefixes) {
        int maxPrefixLen = 0;
        for (String p : lowerPrefixes) {
            if (p.length() > maxPrefixLen) {
                maxPrefixLen = p.length();
            }
        }
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < text.length() && sb.length() <= maxPrefixLen) {
            int cp = text.codePointAt(i);
            int nextI = i + Character.charCount(cp);
            if (isUnicodeSpace(cp)) {
                sb.append(' ');
            } else {
                sb.append(new String(Character.toChars(cp)).toLowerCase(Locale.ROOT));
            }
            String cur = sb.toString();
            for (String p : lowerPrefixes) {
                if (cur.equals(p)) {
                    return nextI;
                }
            }
            if (cur.length() > maxPrefixLen) {
                break;
            }
            i = nextI;
        }
        return -1;
    }
}
