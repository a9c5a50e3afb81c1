// Stand-in for Minecraft in this project: the set of enabled experimental features (plain: all features are on).
package net.minecraft.world.flag;

public final class FeatureFlagSet {
    public static final FeatureFlagSet ALL = new FeatureFlagSet();

    private FeatureFlagSet() {
    }
}
