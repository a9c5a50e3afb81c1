// Stand-in for Minecraft in this project: a one-line text field with a value, a length limit, a hint and a responder.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import org.jetbrains.annotations.Nullable;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    @Nullable private Component hint;
    @Nullable private Consumer<String> responder;
    private boolean focused;
    private boolean editable = true;
    private final java.util.List<TextFormatter> formatters = new java.util.ArrayList<>();

    /** Turns the shown text (from an index of the value) into what is drawn, e.g. masking a secret. */
    @FunctionalInterface
    public interface TextFormatter {
        net.minecraft.util.FormattedCharSequence format(String text, int firstCharIndex);
    }

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() {
        return value;
    }

    /** Sets the text (cut to the length limit) and tells the responder when it changed. */
    public void setValue(String text) {
        String next = text.length() > maxLength ? text.substring(0, maxLength) : text;
        boolean changed = !next.equals(value);
        value = next;
        if (changed && responder != null) {
            responder.accept(value);
        }
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            setValue(value.substring(0, maxLength));
        }
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    @Nullable
    public Component getHint() {
        return hint;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void addFormatter(TextFormatter formatter) {
        formatters.add(formatter);
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    /** Typed text, added at the end while the box is editable. */
    public void insertText(String text) {
        if (editable) {
            setValue(value + text);
        }
    }

    public boolean isFocused() {
        return focused;
    }

    /** Backspace deletes the last character; other keys are not the box's. */
    public boolean keyPressed(net.minecraft.client.input.KeyEvent event) {
        if (event.key() != org.lwjgl.glfw.GLFW.GLFW_KEY_BACKSPACE || !editable) {
            return false;
        }
        if (!value.isEmpty()) {
            setValue(value.substring(0, value.length() - 1));
        }
        return true;
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    /** Draws the value, or the hint while the value is empty. */
    @Override
    public void extractRenderState(GuiGraphicsExtractor gfx, int mouseX, int mouseY, float partialTick) {
        if (!value.isEmpty()) {
            String shown = value;
            for (TextFormatter formatter : formatters) {
                shown = formatter.format(shown, 0).text();
            }
            gfx.text(font, shown, x + 4, y + (height - 8) / 2, 0xFFE0E0E0, true);
        } else if (hint != null) {
            gfx.text(font, hint, x + 4, y + (height - 8) / 2, 0xFF707070, true);
        }
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        focused = true;
    }
}
