// Stand-in for Minecraft in this project: layer for arrows stuck in the body (drawing is not simulated).
package net.minecraft.client.renderer.entity.layers;

import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

public class ArrowLayer<M extends PlayerModel> extends RenderLayer<AvatarRenderState, M> {
    public ArrowLayer(RenderLayerParent<AvatarRenderState, M> renderer, EntityRendererProvider.Context context) {
        // The context is ignored and the inherited submit is empty, so no arrows are drawn, unlike
        // Minecraft.
        super(renderer);
    }
}
