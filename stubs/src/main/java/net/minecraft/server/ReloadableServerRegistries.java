// Stand-in for Minecraft in this project: data-driven server tables (no loot tables are loaded here).
package net.minecraft.server;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.storage.loot.LootTable;

public class ReloadableServerRegistries {
    public static class Holder {
        public LootTable getLootTable(ResourceKey<LootTable> key) {
            // Every key gives the empty loot table here, unlike Minecraft, where the table is
            // looked up by key and only a missing one gives the empty table.
            return LootTable.EMPTY;
        }
    }
}
