// Stand-in for Minecraft in this project: structure tags (no structures exist here, so they stay empty).
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.levelgen.structure.Structure;

/**
 * The tag stays empty here, while the game's tag holds the stronghold.
 */
public final class StructureTags {
    public static final TagKey<Structure> EYE_OF_ENDER_LOCATED =
            TagKey.create(Registries.STRUCTURE, Identifier.withDefaultNamespace("eye_of_ender_located"));

    private StructureTags() {
    }
}
