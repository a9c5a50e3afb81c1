// Stand-in for Minecraft in this project: the textures and model type a player is drawn with.
package net.minecraft.world.entity.player;

import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import org.jetbrains.annotations.Nullable;

public record PlayerSkin(ClientAsset.Texture body, @Nullable ClientAsset.Texture cape, @Nullable ClientAsset.Texture elytra,
                         PlayerModelType model, boolean secure) {
    private static final Identifier STEVE = Identifier.withDefaultNamespace("textures/entity/player/wide/steve.png");

    public static PlayerSkin insecure(ClientAsset.Texture body, @Nullable ClientAsset.Texture cape, @Nullable ClientAsset.Texture elytra,
                                      PlayerModelType model) {
        return new PlayerSkin(body, cape, elytra, model, false);
    }

    /** Stand-in: the default wide skin, used where no profile texture is loaded. */
    public static PlayerSkin defaultSkin() {
        return insecure(new ClientAsset.ResourceTexture(STEVE, STEVE), null, null, PlayerModelType.WIDE);
    }
}
