// Stand-in for Minecraft in this project: the rules a path finder walks by.
package net.minecraft.world.level.pathfinder;

public class NodeEvaluator {
    private boolean canPassDoors;

    public void setCanPassDoors(boolean canPassDoors) {
        this.canPassDoors = canPassDoors;
    }

    public boolean canPassDoors() {
        return canPassDoors;
    }
}
