// Stand-in for Minecraft in this project: holds the ender dragon's current phase.
package net.minecraft.world.entity.boss.enderdragon.phases;

import net.minecraft.world.entity.boss.enderdragon.EnderDragon;

public class EnderDragonPhaseManager {
    private final EnderDragon dragon;
    private EnderDragonPhase currentPhase = EnderDragonPhase.HOVERING;

    public EnderDragonPhaseManager(EnderDragon dragon) {
        this.dragon = dragon;
    }

    /**
     * Only stores the phase; Minecraft also ends the old phase and starts the new one.
     */
    public void setPhase(EnderDragonPhase phase) {
        this.currentPhase = phase;
    }

    public EnderDragonPhase getCurrentPhase() {
        return currentPhase;
    }
}
