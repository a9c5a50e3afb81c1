// Stand-in for Minecraft in this project: the enderman; "creepy" while stared at or angry.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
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
        this.creepy = true;
    }

    @Override
    protected boolean huntsPlayers() {
        return false;
    }
}
