// Stand-in for Minecraft in this project: one face of a block model and its material (tint).
package net.minecraft.client.resources.model.geometry;

public record BakedQuad(MaterialInfo materialInfo) {
    public record MaterialInfo(int tintIndex) {
        public boolean isTinted() {
            return tintIndex != -1;
        }
    }
}
