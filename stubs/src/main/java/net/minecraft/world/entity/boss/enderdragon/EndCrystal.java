// Stand-in for Minecraft in this project: an end crystal; any hit destroys it.
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class EndCrystal extends Entity {
    private boolean showBottom = true;

    public EndCrystal(EntityType<? extends EndCrystal> type, Level level) {
        super(type, level);
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isRemoved() || isInvulnerableTo(level, source)) {
            return false;
        }
        // This stub only removes the crystal; vanilla also ignores hits from the dragon and
        // explodes unless the damage was an explosion.
        remove(RemovalReason.KILLED);
        return true;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        output.putBoolean("ShowBottom", showBottom);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        showBottom = input.getBooleanOr("ShowBottom", true);
    }
}
