// Stand-in for Minecraft in this project: what command building may look up (handed to registration callbacks).
package net.minecraft.commands;

/**
 * Empty here, unlike Minecraft's, which gives access to registry lookups.
 */
public interface CommandBuildContext {
}
