// Stand-in for Minecraft in this project: the NBT serialization format for codecs.
package net.minecraft.nbt;

import com.mojang.serialization.DynamicOps;

public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {
    }

    @Override
    public Tag empty() {
        return EndTag.INSTANCE;
    }

    /** Every ops in this project is NBT-backed (NbtOps or RegistryOps over it), so tags pass through. */
    @Override
    @SuppressWarnings("unchecked")
    public <U> U convertTo(DynamicOps<U> outOps, Tag input) {
        // outOps is ignored and the tag is cast, unlike Minecraft's NbtOps, which rebuilds each
        // tag through outOps.
        return (U) input;
    }
}
