// Stand-in for Minecraft in this project: the fluid tags (water and lava, source and flowing).
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

public final class FluidTags {
    public static final TagKey<Fluid> WATER = create("water").add(Fluids.WATER, Fluids.FLOWING_WATER);
    public static final TagKey<Fluid> LAVA = create("lava").add(Fluids.LAVA, Fluids.FLOWING_LAVA);

    private FluidTags() {
    }

    private static TagKey<Fluid> create(String path) {
        return TagKey.create(Registries.FLUID, Identifier.withDefaultNamespace(path));
    }
}
