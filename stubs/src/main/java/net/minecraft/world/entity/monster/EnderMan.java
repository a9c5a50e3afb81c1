// Stand-in for Minecraft in this project: the enderman; "creepy" while stared at or angry.
package net.minecraft.world.entity.monster;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class EnderMan extends Monster {
    private boolean creepy;

    public EnderMan(EntityType<? extends EnderMan> type, Level level) {
        super(type, level);
    }

    public boolean isCreepy() {
        return creepy;
    }

    public void setBeingStaredAt() {
        // Minecraft sets a separate stared-at flag here; creepy there follows from having a
        // target.
        this.creepy = true;
    }

    @Override
    protected boolean huntsPlayers() {
        return false;
    }

    /** No loot tables here: the game's plain drop, one ender_pearl. */
    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
        super.dropCustomDeathLoot(level, source, recentlyHit);
        // Always one pearl here, while Minecraft drops 0 to 1.
        spawnAtLocation(level, new ItemStack(Items.ENDER_PEARL));
    }
}
