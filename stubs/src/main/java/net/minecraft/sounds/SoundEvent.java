// Stand-in for Minecraft in this project: a sound, named by its id.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

/**
 * Holds only the id, where the game's SoundEvent record also carries an optional fixed range.
 */
public record SoundEvent(Identifier location) {
    public static SoundEvent createVariableRangeEvent(Identifier location) {
        return new SoundEvent(location);
    }
}
