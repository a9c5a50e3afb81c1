// Stand-in for Minecraft in this project: a vibration-causing event kind.
package net.minecraft.world.level.gameevent;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Minecraft's game event has a notification radius, but this one holds nothing.
 */
public class GameEvent {
    private static final ResourceKey<Registry<GameEvent>> REGISTRY = ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("game_event"));
    public static final Holder<GameEvent> ENTITY_PLACE = create("entity_place");

    private static Holder<GameEvent> create(String name) {
        return new Holder.Reference<>(ResourceKey.create(REGISTRY, Identifier.withDefaultNamespace(name)), new GameEvent());
    }
}
