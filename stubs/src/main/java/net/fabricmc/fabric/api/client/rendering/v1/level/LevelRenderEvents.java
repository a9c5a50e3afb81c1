// Stand-in for Fabric API: callbacks during level rendering.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;

public final class LevelRenderEvents {
    public static final Event<EndMain> END_MAIN = EventFactory.createArrayBacked(EndMain.class, listeners -> context -> {
        for (EndMain listener : listeners) {
            listener.endMain(context);
        }
    });

    private LevelRenderEvents() {
    }

    /** After the main pass of the level is drawn. */
    @FunctionalInterface
    public interface EndMain {
        void endMain(LevelRenderContext context);
    }
}
