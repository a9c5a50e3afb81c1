// Stand-in for Minecraft in this project: bakes model layers; every layer is a humanoid part tree with no geometry.
package net.minecraft.client.model.geom;

import java.util.HashMap;
import java.util.Map;

public class EntityModelSet {
    private static final String[] HUMANOID_PARTS = {"head", "hat", "body", "right_arm", "left_arm", "right_leg", "left_leg"};

    /**
     * Ignores the layer; Minecraft bakes that layer's own registered geometry.
     */
    public ModelPart bakeLayer(ModelLayerLocation layer) {
        Map<String, ModelPart> children = new HashMap<>();
        for (String name : HUMANOID_PARTS) {
            children.put(name, new ModelPart(Map.of()));
        }
        return new ModelPart(children);
    }
}
