// Stand-in for Minecraft in this project: the environment attribute constants.
package net.minecraft.world.attribute;

public final class EnvironmentAttributes {
    public static final EnvironmentAttribute<Boolean> WATER_EVAPORATES = new EnvironmentAttribute<>("water_evaporates", false);

    private EnvironmentAttributes() {
    }
}
