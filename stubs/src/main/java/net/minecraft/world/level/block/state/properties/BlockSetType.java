// Stand-in for Minecraft in this project: the material set of a door (whether a hand can open it).
package net.minecraft.world.level.block.state.properties;

/**
 * Holds only a name and a hand flag, but Minecraft's type also holds sounds and pressure plate
 * sensitivity.
 */
public record BlockSetType(String name, boolean canOpenByHand) {
    public static final BlockSetType IRON = new BlockSetType("iron", false);
    public static final BlockSetType OAK = new BlockSetType("oak", true);
    public static final BlockSetType SPRUCE = new BlockSetType("spruce", true);
    public static final BlockSetType BIRCH = new BlockSetType("birch", true);
    public static final BlockSetType JUNGLE = new BlockSetType("jungle", true);
    public static final BlockSetType ACACIA = new BlockSetType("acacia", true);
    public static final BlockSetType DARK_OAK = new BlockSetType("dark_oak", true);
    public static final BlockSetType MANGROVE = new BlockSetType("mangrove", true);
    public static final BlockSetType CHERRY = new BlockSetType("cherry", true);
    public static final BlockSetType BAMBOO = new BlockSetType("bamboo", true);
    public static final BlockSetType CRIMSON = new BlockSetType("crimson", true);
    public static final BlockSetType WARPED = new BlockSetType("warped", true);
}
