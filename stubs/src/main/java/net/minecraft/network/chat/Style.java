// Stand-in for Minecraft in this project: immutable chat text style.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;
import org.jetbrains.annotations.Nullable;

public final class Style {
    public static final Style EMPTY = new Style(null, null, null, null, null);

    @Nullable private final ChatFormatting color;
    @Nullable private final Boolean bold;
    @Nullable private final Boolean underlined;
    @Nullable private final ClickEvent clickEvent;
    @Nullable private final HoverEvent hoverEvent;

    private Style(@Nullable ChatFormatting color, @Nullable Boolean bold, @Nullable Boolean underlined,
                  @Nullable ClickEvent clickEvent, @Nullable HoverEvent hoverEvent) {
        this.color = color;
        this.bold = bold;
        this.underlined = underlined;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
    }

    /**
     * Returns a ChatFormatting; Minecraft's Style returns a TextColor.
     */
    @Nullable
    public ChatFormatting getColor() {
        return color;
    }

    public boolean isBold() {
        return Boolean.TRUE.equals(bold);
    }

    public boolean isUnderlined() {
        return Boolean.TRUE.equals(underlined);
    }

    @Nullable
    public ClickEvent getClickEvent() {
        return clickEvent;
    }

    @Nullable
    public HoverEvent getHoverEvent() {
        return hoverEvent;
    }

    public Style withColor(@Nullable ChatFormatting newColor) {
        return new Style(newColor, bold, underlined, clickEvent, hoverEvent);
    }

    public Style withBold(@Nullable Boolean value) {
        return new Style(color, value, underlined, clickEvent, hoverEvent);
    }

    public Style withUnderlined(@Nullable Boolean value) {
        return new Style(color, bold, value, clickEvent, hoverEvent);
    }

    public Style withClickEvent(@Nullable ClickEvent event) {
        return new Style(color, bold, underlined, event, hoverEvent);
    }

    public Style withHoverEvent(@Nullable HoverEvent event) {
        return new Style(color, bold, underlined, clickEvent, event);
    }

    /** Applies a color, bold or underline; RESET clears everything; other formats are not kept. */
    public Style applyFormat(ChatFormatting format) {
        if (format == ChatFormatting.RESET) return EMPTY;
        if (format == ChatFormatting.BOLD) return withBold(true);
        if (format == ChatFormatting.UNDERLINE) return withUnderlined(true);
        return format.getColor() != null ? withColor(format) : this;
    }
}
