// Stand-in for Minecraft in this project: humanoid mob rendering; here its shared render-state helper.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.world.entity.LivingEntity;

public final class HumanoidMobRenderer {
    private HumanoidMobRenderer() {
    }

    /** Fills the humanoid fields: swing progress, crouching and glide time. */
    public static void extractHumanoidRenderState(LivingEntity entity, HumanoidRenderState state, float partialTick, ItemModelResolver itemModelResolver) {
        // Only these three fields are set here and the item resolver is ignored; Minecraft also
        // fills arm poses and worn and held items.
        state.attackTime = entity.getAttackAnim(partialTick);
        state.isCrouching = entity.isCrouching();
        state.fallFlyingTimeInTicks = entity.isFallFlying() ? entity.getFallFlyingTicks() + partialTick : 0.0F;
    }
}
