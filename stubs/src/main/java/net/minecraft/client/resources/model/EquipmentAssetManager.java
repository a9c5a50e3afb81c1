// Stand-in for Minecraft in this project: the loaded equipment assets (none are loaded).
package net.minecraft.client.resources.model;

public class EquipmentAssetManager {
}
