// Stand-in for Minecraft in this project: the outcome of an interaction.
package net.minecraft.world;

/**
 * An enum in this stub, whereas Minecraft defines these as constants of a sealed interface.
 */
public enum InteractionResult {
    SUCCESS, SUCCESS_SERVER, CONSUME, FAIL, PASS
}
