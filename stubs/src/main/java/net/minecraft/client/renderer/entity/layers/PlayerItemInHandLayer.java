// Stand-in for Minecraft in this project: layer for items held in the hands (drawing is not simulated).
package net.minecraft.client.renderer.entity.layers;

import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

public class PlayerItemInHandLayer<S extends AvatarRenderState, M extends PlayerModel> extends RenderLayer<S, M> {
    public PlayerItemInHandLayer(RenderLayerParent<S, M> renderer) {
        // Nothing is drawn here; Minecraft renders the held items in this layer.
        super(renderer);
    }
}
