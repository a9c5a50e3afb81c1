// Stand-in for Minecraft in this project: the in-game HUD; keeps the text shown above the hotbar.
package net.minecraft.client.gui;

import java.util.function.Consumer;
import net.minecraft.network.chat.Component;
import org.jetbrains.annotations.Nullable;

public class Gui {
    /** Stand-in: told of each action-bar text as it is shown. */
    public static Consumer<Component> OVERLAY_LISTENER;

    @Nullable private Component overlayMessage;

    /**
     * animateColor is ignored here; Minecraft uses it to cycle the message's colour.
     */
    public void setOverlayMessage(Component message, boolean animateColor) {
        this.overlayMessage = message;
        Consumer<Component> listener = OVERLAY_LISTENER;
        if (listener != null) {
            listener.accept(message);
        }
    }

    @Nullable
    public Component getOverlayMessage() {
        return overlayMessage;
    }
}
