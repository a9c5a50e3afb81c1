// Stand-in for Minecraft in this project: a kind of fluid (empty, water or lava; source or flowing).
package net.minecraft.world.level.material;

public class Fluid {
    private final boolean source;
    private final FluidState defaultState;

    public Fluid(boolean source) {
        this.source = source;
        this.defaultState = new FluidState(this);
    }

    public boolean isSource() {
        return source;
    }

    public FluidState defaultFluidState() {
        return defaultState;
    }
}
