// Stand-in for Minecraft in this project: a kind of damage (message id and food exhaustion).
package net.minecraft.world.damagesource;

public record DamageType(String msgId, float exhaustion) {
}
