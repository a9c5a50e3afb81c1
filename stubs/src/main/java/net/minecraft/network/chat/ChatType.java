// Stand-in for Minecraft in this project: chat message kinds.
package net.minecraft.network.chat;

public final class ChatType {
    private ChatType() {
    }

    /** The bound parameters of a chat message: who sent it. */
    public record Bound(Component name) {
    }
}
