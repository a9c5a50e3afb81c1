// Stand-in for Minecraft in this project: loads the constant classes (which fill the registries) once, in order.
package net.minecraft.server;

public final class Bootstrap {
    private static volatile boolean isBootstrapped;

    private Bootstrap() {
    }

    /**
     * Only forces static initializers; Minecraft's bootstrap also builds and freezes the built-in
     * registries.
     */
    public static synchronized void bootStrap() {
        if (isBootstrapped) {
            return;
        }
        isBootstrapped = true;
        // Blocks before Items: an item may refer to its block, never the other way round.
        initialize(net.minecraft.sounds.SoundEvents.class);
        initialize(net.minecraft.world.level.block.Blocks.class);
        initialize(net.minecraft.world.level.material.Fluids.class);
        initialize(net.minecraft.world.level.block.entity.BlockEntityType.class);
        initialize(net.minecraft.world.item.Items.class);
        initialize(net.minecraft.world.effect.MobEffects.class);
        initialize(net.minecraft.world.entity.ai.attributes.Attributes.class);
        initialize(net.minecraft.world.entity.EntityType.class);
        initialize(net.minecraft.world.inventory.MenuType.class);
        initialize(net.minecraft.tags.BlockTags.class);
        initialize(net.minecraft.tags.FluidTags.class);
        initialize(net.minecraft.tags.ItemTags.class);
        initialize(net.minecraft.tags.DamageTypeTags.class);
        initialize(net.minecraft.tags.StructureTags.class);
    }

    // Runs the class's static initializer now.
    private static void initialize(Class<?> type) {
        try {
            Class.forName(type.getName(), true, type.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
