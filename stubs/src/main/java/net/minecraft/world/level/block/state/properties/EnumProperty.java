// Stand-in for Minecraft in this project: a block state property over enum constants (named in lower case).
package net.minecraft.world.level.block.state.properties;

import java.util.Arrays;
import java.util.Locale;

public final class EnumProperty<T extends Enum<T>> extends Property<T> {
    private EnumProperty(String name, Class<T> type, T[] values) {
        super(name, type, Arrays.asList(values));
    }

    public static <T extends Enum<T>> EnumProperty<T> create(String name, Class<T> type) {
        return new EnumProperty<>(name, type, type.getEnumConstants());
    }

    @SafeVarargs
    public static <T extends Enum<T>> EnumProperty<T> create(String name, Class<T> type, T... values) {
        return new EnumProperty<>(name, type, values);
    }

    @Override
    public String getName(T value) {
        // Minecraft uses the enum's serialized name, but this takes the constant's name in lower
        // case.
        return value.name().toLowerCase(Locale.ROOT);
    }
}
