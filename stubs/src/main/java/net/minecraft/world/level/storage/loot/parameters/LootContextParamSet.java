// Stand-in for Minecraft in this project: which inputs a kind of loot roll takes.
package net.minecraft.world.level.storage.loot.parameters;

public final class LootContextParamSet {
    private final String name;

    public LootContextParamSet(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
