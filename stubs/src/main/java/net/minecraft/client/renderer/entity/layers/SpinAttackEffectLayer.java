// Stand-in for Minecraft in this project: layer for the riptide spin effect (drawing is not simulated).
package net.minecraft.client.renderer.entity.layers;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

public class SpinAttackEffectLayer<M extends PlayerModel> extends RenderLayer<AvatarRenderState, M> {
    public SpinAttackEffectLayer(RenderLayerParent<AvatarRenderState, M> renderer, EntityModelSet modelSet) {
        // The model set is ignored and nothing is drawn, unlike Minecraft, which renders the spin
        // effect.
        super(renderer);
    }
}
