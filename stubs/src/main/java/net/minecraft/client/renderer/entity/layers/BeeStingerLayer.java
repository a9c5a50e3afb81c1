// Stand-in for Minecraft in this project: layer for bee stingers stuck in the body (drawing is not simulated).
package net.minecraft.client.renderer.entity.layers;

import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

public class BeeStingerLayer<M extends PlayerModel> extends RenderLayer<AvatarRenderState, M> {
    public BeeStingerLayer(RenderLayerParent<AvatarRenderState, M> renderer, EntityRendererProvider.Context context) {
        // The context is ignored and the inherited submit is empty, so no stingers are drawn,
        // unlike Minecraft.
        super(renderer);
    }
}
