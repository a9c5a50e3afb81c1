// Stand-in for Minecraft in this project: skins looked up by profile; nothing is downloaded, so each gets the default skin.
package net.minecraft.client.renderer;

import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.item.component.ResolvableProfile;

public class PlayerSkinRenderCache {
    public record RenderInfo(ResolvableProfile profile, PlayerSkin playerSkin) {
    }

    public RenderInfo getOrDefault(ResolvableProfile profile) {
        // Always the default skin; Minecraft resolves the profile's skin.
        return new RenderInfo(profile, PlayerSkin.defaultSkin());
    }
}
