// Stand-in for Minecraft in this project: the End's dragon fight.
package net.minecraft.world.level.dimension.end;

public class EnderDragonFight {
    /** The fight's history is not kept here: no earlier kill is known. */
    public boolean hasPreviouslyKilledDragon() {
        return false;
    }
}
