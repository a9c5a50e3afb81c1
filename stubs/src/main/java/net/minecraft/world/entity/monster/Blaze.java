// Stand-in for Minecraft in this project: the blaze.
package net.minecraft.world.entity.monster;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class Blaze extends Monster {
    public Blaze(EntityType<? extends Blaze> type, Level level) {
        super(type, level);
    }

    /** No loot tables here: the game's plain drop, one blaze_rod. */
    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
        super.dropCustomDeathLoot(level, source, recentlyHit);
        // Always drops here, while Minecraft's blaze drops 0 to 1 rods and only on a player kill.
        spawnAtLocation(level, new ItemStack(Items.BLAZE_ROD));
    }
}
