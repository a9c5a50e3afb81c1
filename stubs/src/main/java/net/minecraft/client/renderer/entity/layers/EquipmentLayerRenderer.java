// Stand-in for Minecraft in this project: draws worn equipment layers (not simulated).
package net.minecraft.client.renderer.entity.layers;

/**
 * Has no members here, unlike Minecraft's.
 */
public class EquipmentLayerRenderer {
}
