// Stand-in for Minecraft in this project: a quarter-turn rotation about the vertical axis.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Rotation {
    NONE,
    CLOCKWISE_90,
    CLOCKWISE_180,
    COUNTERCLOCKWISE_90;

    /** Turns a horizontal direction; up and down stay as they are. */
    public Direction rotate(Direction direction) {
        if (direction == Direction.UP || direction == Direction.DOWN) return direction;
        switch (this) {
            case CLOCKWISE_90: return direction.getClockWise();
            case CLOCKWISE_180: return direction.getOpposite();
            case COUNTERCLOCKWISE_90: return direction.getCounterClockWise();
            default: return direction;
        }
    }
}
