// Stand-in for Minecraft in this project: a chat message sent by a player.
package net.minecraft.network.chat;

public record PlayerChatMessage(String signedContent) {
}
