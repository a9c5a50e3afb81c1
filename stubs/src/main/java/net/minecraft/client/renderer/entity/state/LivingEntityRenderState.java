// Stand-in for Minecraft in this project: render state of a living entity: body and head turn, walk cycle, use and death.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.InteractionHand;

public class LivingEntityRenderState extends EntityRenderState {
    public float bodyRot;
    public float yRot;
    public float xRot;
    public float walkAnimationPos;
    public float walkAnimationSpeed;
    public float scale = 1.0F;
    public float deathTime;
    public boolean isUsingItem;
    public InteractionHand useItemHand = InteractionHand.MAIN_HAND;
    public boolean isAutoSpinAttack;
    public boolean hasRedOverlay;
}
