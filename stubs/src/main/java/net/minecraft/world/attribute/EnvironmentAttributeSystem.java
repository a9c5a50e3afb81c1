// Stand-in for Minecraft in this project: the environment values of one level.
package net.minecraft.world.attribute;

import net.minecraft.world.level.Level;

import java.util.HashMap;
import java.util.Map;

public class EnvironmentAttributeSystem {
    private final Map<EnvironmentAttribute<?>, Object> dimensionValues = new HashMap<>();

    public EnvironmentAttributeSystem(Level level) {
        if (Level.NETHER.equals(level.dimension())) {
            dimensionValues.put(EnvironmentAttributes.WATER_EVAPORATES, Boolean.TRUE);
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T getDimensionValue(EnvironmentAttribute<T> attribute) {
        Object v = dimensionValues.get(attribute);
        return v != null ? (T) v : attribute.defaultValue();
    }
}
