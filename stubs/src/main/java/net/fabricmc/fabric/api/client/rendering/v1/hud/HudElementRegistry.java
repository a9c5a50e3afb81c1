// Stand-in for Fabric API: HUD layers drawn over the game, in order.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

public final class HudElementRegistry {
    private static final Map<Identifier, HudElement> ELEMENTS = new LinkedHashMap<>();

    private HudElementRegistry() {
    }

    @FunctionalInterface
    public interface HudElement {
        void extractRenderState(GuiGraphicsExtractor gfx, DeltaTracker deltaTracker);
    }

    /**
     * Only mod elements are kept and drawn in registration order, with no vanilla HUD layers
     * between them as in Fabric API.
     */
    public static synchronized void addLast(Identifier id, HudElement element) {
        if (ELEMENTS.putIfAbsent(id, element) != null) {
            throw new IllegalArgumentException("HUD element " + id + " is already registered");
        }
    }

    /** Stand-in: draws every registered element, in order. */
    public static synchronized void extractAll(GuiGraphicsExtractor gfx, DeltaTracker deltaTracker) {
        for (HudElement element : ELEMENTS.values()) {
            element.extractRenderState(gfx, deltaTracker);
        }
    }
}
