// Stand-in for Fabric API: makes empty packet buffers.
package net.fabricmc.fabric.api.networking.v1;

import net.minecraft.network.FriendlyByteBuf;

public final class FriendlyByteBufs {
    private FriendlyByteBufs() {
    }

    public static FriendlyByteBuf create() {
        return new FriendlyByteBuf();
    }
}
