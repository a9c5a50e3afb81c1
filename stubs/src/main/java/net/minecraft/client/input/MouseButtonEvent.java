// Stand-in for Minecraft in this project: a mouse button press at a position on a screen.
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, int button) {
}
