// Stand-in for Minecraft in this project: one line of display text, as the font splits it.
package net.minecraft.util;

/**
 * The game's interface streams styled code points to a sink through accept and has no text().
 */
@FunctionalInterface
public interface FormattedCharSequence {
    /** The characters of the line, § codes included. */
    String text();

    static FormattedCharSequence forward(String text) {
        return () -> text;
    }
}
