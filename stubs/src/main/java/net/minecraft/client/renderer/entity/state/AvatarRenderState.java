// Stand-in for Minecraft in this project: render state of a player-shaped entity: skin, layers, cape and glide turn.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.world.entity.player.PlayerSkin;

public class AvatarRenderState extends HumanoidRenderState {
    public int id;
    public PlayerSkin skin = PlayerSkin.defaultSkin();
    public int arrowCount;
    public int stingerCount;
    public boolean isSpectator;
    public boolean showHat = true;
    public boolean showJacket = true;
    public boolean showLeftPants = true;
    public boolean showRightPants = true;
    public boolean showLeftSleeve = true;
    public boolean showRightSleeve = true;
    public boolean showCape = true;
    public float capeFlap;
    public float capeLean;
    public float capeLean2;
    public final ItemStackRenderState heldOnHead = new ItemStackRenderState();
    public boolean shouldApplyFlyingYRot;
    public float flyingYRot;
}
