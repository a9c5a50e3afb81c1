// Stand-in for Minecraft in this project: the behaviour phases of the ender dragon.
package net.minecraft.world.entity.boss.enderdragon.phases;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike Minecraft's generic phase type, a phase here cannot create a phase instance and offers no
 * id getter or lookup by id.
 */
public final class EnderDragonPhase {
    private static final List<EnderDragonPhase> PHASES = new ArrayList<>();
    public static final EnderDragonPhase HOLDING_PATTERN = create("HoldingPattern");
    public static final EnderDragonPhase STRAFE_PLAYER = create("StrafePlayer");
    public static final EnderDragonPhase LANDING_APPROACH = create("LandingApproach");
    public static final EnderDragonPhase LANDING = create("Landing");
    public static final EnderDragonPhase TAKEOFF = create("Takeoff");
    public static final EnderDragonPhase SITTING_FLAMING = create("SittingFlaming");
    public static final EnderDragonPhase SITTING_SCANNING = create("SittingScanning");
    public static final EnderDragonPhase SITTING_ATTACKING = create("SittingAttacking");
    public static final EnderDragonPhase CHARGING_PLAYER = create("ChargingPlayer");
    public static final EnderDragonPhase DYING = create("Dying");
    public static final EnderDragonPhase HOVERING = create("Hover");

    private final int id;
    private final String name;

    private EnderDragonPhase(int id, String name) {
        this.id = id;
        this.name = name;
    }

    private static EnderDragonPhase create(String name) {
        EnderDragonPhase phase = new EnderDragonPhase(PHASES.size(), name);
        PHASES.add(phase);
        return phase;
    }

    @Override
    public String toString() {
        return name + " (#" + id + ")";
    }
}
