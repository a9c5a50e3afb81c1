// Stand-in for Minecraft in this project: the kinds of loot roll the mod makes.
package net.minecraft.world.level.storage.loot.parameters;

public final class LootContextParamSets {
    public static final LootContextParamSet FISHING = new LootContextParamSet("fishing");

    private LootContextParamSets() {
    }
}
