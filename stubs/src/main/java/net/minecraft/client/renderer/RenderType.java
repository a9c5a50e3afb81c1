// Stand-in for Minecraft in this project: a kind of geometry batch (lines, translucent blocks…), known by name.
package net.minecraft.client.renderer;

public record RenderType(String name) {
}
