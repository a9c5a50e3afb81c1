// Stand-in for Minecraft in this project: sound categories.
package net.minecraft.sounds;

/**
 * These constants carry no lowercase name, unlike the game's enum, which stores one and returns it
 * from getName().
 */
public enum SoundSource {
    MASTER,
    MUSIC,
    RECORDS,
    WEATHER,
    BLOCKS,
    HOSTILE,
    NEUTRAL,
    PLAYERS,
    AMBIENT,
    VOICE,
    UI
}
