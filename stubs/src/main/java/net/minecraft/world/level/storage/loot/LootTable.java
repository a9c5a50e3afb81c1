// Stand-in for Minecraft in this project: a loot table. No loot tables are loaded, so every table yields nothing.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.item.ItemStack;

public class LootTable {
    public static final LootTable EMPTY = new LootTable();

    public List<ItemStack> getRandomItems(LootParams params) {
        return new ArrayList<>();
    }
}
