// Stand-in for Minecraft in this project: insertion-ordered registry implementation.
package net.minecraft.core;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final List<T> values = new ArrayList<>();
    // Stand-in: told of an id looked up but not registered; it may register a value for it (BuiltInRegistries.BLOCK)
    private Consumer<Identifier> whenMissing = id -> { };

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    public Holder.Reference<T> register(ResourceKey<T> entryKey, T value) {
        if (byId.containsKey(entryKey.identifier())) {
            throw new IllegalStateException("Duplicate registration " + entryKey.identifier() + " in " + key.identifier());
        }
        Holder.Reference<T> ref = new Holder.Reference<>(entryKey, value);
        byId.put(entryKey.identifier(), ref);
        byValue.put(value, ref);
        values.add(value);
        return ref;
    }

    /** Stand-in: lets the maker register a value for an id that is looked up before anything was registered under it. */
    public MappedRegistry<T> whenMissing(Consumer<Identifier> maker) {
        this.whenMissing = maker;
        return this;
    }

    /** The entry under the id; an id not registered yet is first handed to the maker set by whenMissing. */
    @Nullable
    private Holder.Reference<T> find(@Nullable Identifier id) {
        if (id == null) {
            return null;
        }
        Holder.Reference<T> ref = byId.get(id);
        if (ref == null) {
            synchronized (this) {
                whenMissing.accept(id);
                ref = byId.get(id);
            }
        }
        return ref;
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    @Nullable
    @Override
    public Identifier getKey(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref == null ? null : ref.key().identifier();
    }

    @Nullable
    @Override
    public T getValue(Identifier id) {
        Holder.Reference<T> ref = find(id);
        return ref == null ? null : ref.value();
    }

    @Override
    public Optional<T> getOptional(Identifier id) {
        return Optional.ofNullable(getValue(id));
    }

    @Override
    public Optional<Holder.Reference<T>> get(Identifier id) {
        return Optional.ofNullable(find(id));
    }

    @Override
    public Optional<Holder.Reference<T>> get(ResourceKey<T> entryKey) {
        return entryKey == null ? Optional.empty() : get(entryKey.identifier());
    }

    @Override
    public boolean containsKey(Identifier id) {
        // Unlike Minecraft, where containsKey only checks what is already registered, a miss here
        // goes through find, so asking BuiltInRegistries.BLOCK about an unregistered id can
        // register an entry and answer true.
        return find(id) != null;
    }

    @Override
    public Set<Identifier> keySet() {
        // Lists only the ids registered so far; an id that find would create on lookup appears
        // only after that lookup.
        return Collections.unmodifiableSet(byId.keySet());
    }

    /** Each entry's key and value, in registration order. */
    public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        Set<Map.Entry<ResourceKey<T>, T>> entries = new java.util.LinkedHashSet<>();
        for (Holder.Reference<T> ref : byId.values()) {
            entries.add(Map.entry(ref.key(), ref.value()));
        }
        return entries;
    }

    @Override
    public int size() {
        return values.size();
    }

    @Override
    public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref != null ? ref : Holder.direct(value);
    }

    @Override
    public Iterator<T> iterator() {
        return Collections.unmodifiableList(values).iterator();
    }
}
