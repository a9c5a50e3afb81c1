// Stand-in for Minecraft in this project: a posable part of a model (offset and rotation), with named children.
package net.minecraft.client.model.geom;

import java.util.Map;

public final class ModelPart {
    public float x;
    public float y;
    public float z;
    public float xRot;
    public float yRot;
    public float zRot;
    public boolean visible = true;
    private final Map<String, ModelPart> children;

    public ModelPart(Map<String, ModelPart> children) {
        this.children = children;
    }

    public ModelPart getChild(String name) {
        ModelPart child = children.get(name);
        if (child == null) {
            throw new java.util.NoSuchElementException("Can't find part " + name);
        }
        return child;
    }

    public void resetPose() {
        // Zeroes the offset and rotation, where Minecraft restores the part's initial baked pose.
        x = y = z = 0.0F;
        xRot = yRot = zRot = 0.0F;
    }
}
