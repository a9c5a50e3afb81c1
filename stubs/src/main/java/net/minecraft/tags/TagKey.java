// Stand-in for Minecraft in this project: a named tag of registry values, with plain contents.
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

public final class TagKey<T> {
    private final ResourceKey<? extends Registry<T>> registry;
    private final Identifier location;
    // Stand-in only: the tag's members, filled by the tag constant classes.
    private final Set<T> values = new LinkedHashSet<>();

    private TagKey(ResourceKey<? extends Registry<T>> registry, Identifier location) {
        this.registry = registry;
        this.location = location;
    }

    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, Identifier location) {
        return new TagKey<>(registry, location);
    }

    public ResourceKey<? extends Registry<T>> registry() {
        return registry;
    }

    public Identifier location() {
        return location;
    }

    /**
     * The game's TagKey has no members, add, contains or values; it is only a registry key and a
     * location, and membership is tested through holders.
     */
    @SafeVarargs
    public final TagKey<T> add(T... members) {
        Collections.addAll(values, members);
        return this;
    }

    public boolean contains(T value) {
        return values.contains(value);
    }

    public Set<T> values() {
        return Collections.unmodifiableSet(values);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TagKey<?> other && registry.equals(other.registry) && location.equals(other.location);
    }

    @Override
    public int hashCode() {
        return Objects.hash(registry, location);
    }

    @Override
    public String toString() {
        return "TagKey[" + registry.identifier() + " / " + location + "]";
    }
}
