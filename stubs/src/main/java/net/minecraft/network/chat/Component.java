// Stand-in for Minecraft in this project: a chat text (literal or translatable) with style and siblings.
package net.minecraft.network.chat;

import java.util.List;

public interface Component {
    /** The plain text: translations resolved, siblings appended, section-sign codes kept. */
    String getString();

    Style getStyle();

    List<Component> getSiblings();

    MutableComponent copy();

    /** The text as one line for drawing. */
    default net.minecraft.util.FormattedCharSequence getVisualOrderText() {
        // No style is passed here, so styles are dropped; Minecraft orders the text through the
        // language and keeps styles.
        return net.minecraft.util.FormattedCharSequence.forward(getString());
    }

    static MutableComponent literal(String text) {
        return MutableComponent.ofLiteral(text);
    }

    static MutableComponent translatable(String key, Object... args) {
        return MutableComponent.ofTranslatable(key, args);
    }

    static MutableComponent empty() {
        return MutableComponent.ofLiteral("");
    }
}
