/*
 * Pins down ChatRoutingPolicy's chat rules as plain tables of input and expected output, with no
 * server running. classify picks one RouteAction from the message text and three boolean flags.
 * matchesNamedWake decides whether a line opens with a wake word or the companion's name.
 * stripWakePrefix removes that prefix so the rest can be read as an order. A new case is one more
 * assert line.
 */
package com.lanrerex.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanrerex.core.ChatRoutingPolicy.RouteAction;
import org.junit.jupiter.api.Test;

class ChatRoutingPolicyTest {

    @Test
    void classifyOrdersEmptySlashStopThenAi() {
        // A null message and a line made only of a no-break space and a tab both count as empty,
        // even with every flag true.
        assertEquals(RouteAction.IGNORE_EMPTY, ChatRoutingPolicy.classify(null, true, true, true));
        assertEquals(RouteAction.IGNORE_EMPTY, ChatRoutingPolicy.classify(" \u00A0\t", true, true, true));
        // Leading spaces are skipped before the slash test, and the slash test runs before the
        // stop test, so "/stop" goes to command handling rather than the stop word.
        assertEquals(RouteAction.BYPASS_SLASH_COMMAND, ChatRoutingPolicy.classify("  /stop", true, true, true));
        // A stop word wins with all three flags false, in either script and after the companion's
        // wake word, so a stop never depends on the line being addressed.
        assertEquals(RouteAction.EMERGENCY_STOP, ChatRoutingPolicy.classify("STOP", false, false, false));
        assertEquals(RouteAction.EMERGENCY_STOP, ChatRoutingPolicy.classify("\u062A\u0648\u0642\u0641", false, false, false));
        assertEquals(RouteAction.EMERGENCY_STOP, ChatRoutingPolicy.classify("Lanrerex stop", false, false, false));
        // "stop now" is not a bare stop word. Read with the three asserts below it, ROUTE_TO_AI
        // needs the first flag true plus either of the other two, and with the first flag false
        // nothing routes.
        assertEquals(RouteAction.ROUTE_TO_AI, ChatRoutingPolicy.classify("stop now", true, false, true));
        assertEquals(RouteAction.ROUTE_TO_AI, ChatRoutingPolicy.classify("hello", true, true, false));
        assertEquals(RouteAction.IGNORE_UNADDRESSED, ChatRoutingPolicy.classify("hello", true, false, false));
        assertEquals(RouteAction.IGNORE_UNADDRESSED, ChatRoutingPolicy.classify("hello", false, true, true));
    }

    @Test
    void wakePrefixesMatchWholeWordsOnly() {
        // Wake words work for any name and even with a null name, matching ignores case, and a
        // leading "@" or a trailing comma still matches. Underscores or letters after the word
        // ("Alex_2", "bots", "alexander") break the match, and an empty name matches nothing else.
        assertTrue(ChatRoutingPolicy.matchesNamedWake("Bot follow me", "Alex"));
        assertTrue(ChatRoutingPolicy.matchesNamedWake("lanrerex", null));
        assertTrue(ChatRoutingPolicy.matchesNamedWake("\u064A\u0627 \u0635\u062F\u064A\u0642", "Alex"));
        assertTrue(ChatRoutingPolicy.matchesNamedWake("alex come", "Alex"));
        assertTrue(ChatRoutingPolicy.matchesNamedWake("@Alex, come", "Alex"));
        assertFalse(ChatRoutingPolicy.matchesNamedWake("@Alex_2 come", "Alex"));
        assertFalse(ChatRoutingPolicy.matchesNamedWake("bots are fun", "Alex"));
        assertFalse(ChatRoutingPolicy.matchesNamedWake("alexander come", "Alex"));
        assertFalse(ChatRoutingPolicy.matchesNamedWake("hello", ""));
    }

    @Test
    void stripWakePrefixRemovesOnlyAMatchedPrefix() {
        // Outer spaces are trimmed and the separator may be several spaces or a no-break space. A
        // line that is only a wake word comes back unchanged rather than empty, a line with no
        // prefix is untouched, and null gives "".
        assertEquals("follow me", ChatRoutingPolicy.stripWakePrefix("  BOT  follow me ", "Alex"));
        assertEquals("mine iron", ChatRoutingPolicy.stripWakePrefix("lanrerex\u00A0mine iron", null));
        assertEquals("come here", ChatRoutingPolicy.stripWakePrefix("@alex come here", "Alex"));
        assertEquals("guard", ChatRoutingPolicy.stripWakePrefix("Alex guard", "Alex"));
        assertEquals("bot", ChatRoutingPolicy.stripWakePrefix("bot", "Alex"));
        assertEquals("hello there", ChatRoutingPolicy.stripWakePrefix("hello there", "Alex"));
        assertEquals("", ChatRoutingPolicy.stripWakePrefix(null, "Alex"));
    }
}
