// Stand-in for Brigadier: a sorted list of completions.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.StringRange;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class Suggestions {
    private static final Suggestions EMPTY = new Suggestions(StringRange.at(0), List.of());

    private final StringRange range;
    private final List<Suggestion> suggestions;

    public Suggestions(StringRange range, List<Suggestion> suggestions) {
        this.range = range;
        this.suggestions = List.copyOf(suggestions);
    }

    public StringRange getRange() {
        return range;
    }

    public List<Suggestion> getList() {
        return suggestions;
    }

    public boolean isEmpty() {
        return suggestions.isEmpty();
    }

    public static CompletableFuture<Suggestions> empty() {
        return CompletableFuture.completedFuture(EMPTY);
    }

    // Joins several lists: the range covers them all, texts are deduplicated and sorted.
    public static Suggestions merge(String input, Collection<Suggestions> all) {
        LinkedHashSet<Suggestion> texts = new LinkedHashSet<>();
        for (Suggestions s : all) {
            texts.addAll(s.getList());
        }
        return create(input, texts);
    }

    public static Suggestions create(String input, Collection<Suggestion> suggestions) {
        if (suggestions.isEmpty()) {
            return EMPTY;
        }
        int start = Integer.MAX_VALUE;
        int end = Integer.MIN_VALUE;
        for (Suggestion s : suggestions) {
            start = Math.min(start, s.getRange().getStart());
            end = Math.max(end, s.getRange().getEnd());
        }
        StringRange range = new StringRange(start, end);
        List<Suggestion> widened = new ArrayList<>();
        // Duplicates are dropped before widening, so two suggestions that widen to the same text
        // both stay in the list; Brigadier drops duplicates after widening.
        for (Suggestion s : new LinkedHashSet<>(suggestions)) {
            // Every text is widened to the common range so each one can be applied alone.
            String text = input.substring(start, s.getRange().getStart()) + s.getText() + input.substring(s.getRange().getEnd(), end);
            widened.add(new Suggestion(range, text));
        }
        widened.sort((a, b) -> a.getText().compareToIgnoreCase(b.getText()));
        return new Suggestions(range, widened);
    }
}
