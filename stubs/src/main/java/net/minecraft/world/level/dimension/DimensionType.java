// Stand-in for Minecraft in this project: the fixed traits of a dimension.
package net.minecraft.world.level.dimension;

/**
 * Minecraft's dimension type has no sea level field.
 */
public record DimensionType(boolean hasCeiling, boolean hasSkyLight, int minY, int height, int logicalHeight, int seaLevel) {
    public static final DimensionType OVERWORLD = new DimensionType(false, true, -64, 384, 384, 63);
    public static final DimensionType NETHER = new DimensionType(true, false, 0, 256, 128, 32);
    public static final DimensionType END = new DimensionType(false, false, 0, 256, 256, 0);
}
