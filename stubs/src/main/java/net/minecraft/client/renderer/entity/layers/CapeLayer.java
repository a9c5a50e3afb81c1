// Stand-in for Minecraft in this project: layer for the cape (drawing is not simulated).
package net.minecraft.client.renderer.entity.layers;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.resources.model.EquipmentAssetManager;

public class CapeLayer<M extends PlayerModel> extends RenderLayer<AvatarRenderState, M> {
    public CapeLayer(RenderLayerParent<AvatarRenderState, M> renderer, EntityModelSet modelSet, EquipmentAssetManager equipmentAssets) {
        // Model set and equipment assets are ignored and nothing is drawn, unlike Minecraft, which
        // renders the cape.
        super(renderer);
    }
}
