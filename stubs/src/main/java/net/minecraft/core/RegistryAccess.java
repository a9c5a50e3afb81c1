// Stand-in for Minecraft in this project: access to all registries by registry key.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

public interface RegistryAccess extends HolderLookup.Provider {
    @Override
    <E> Registry<E> lookupOrThrow(ResourceKey<? extends Registry<? extends E>> registryKey);

    /** Registries are found in the given registry of registries by their key's id. */
    @SuppressWarnings("unchecked")
    static RegistryAccess fromRegistryOfRegistries(Registry<? extends Registry<?>> registries) {
        return new RegistryAccess() {
            @Override
            public <E> Registry<E> lookupOrThrow(ResourceKey<? extends Registry<? extends E>> registryKey) {
                Registry<?> registry = registries.getValue(registryKey.identifier());
                if (registry == null) throw new IllegalStateException("Missing registry: " + registryKey.identifier());
                return (Registry<E>) registry;
            }
        };
    }
}
