// Stand-in for Minecraft in this project: a typed key of an item data component.
package net.minecraft.core.component;

public final class DataComponentType<T> {
    private final String name;

    public DataComponentType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        // Gives the bare name, such as damage, whereas a component type in Minecraft prints its
        // registered id, such as minecraft:damage.
        return name;
    }
}
