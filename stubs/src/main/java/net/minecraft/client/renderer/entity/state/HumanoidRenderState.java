// Stand-in for Minecraft in this project: render state of a humanoid: arm poses, crouching, swing and glide.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.client.model.HumanoidModel;

public class HumanoidRenderState extends LivingEntityRenderState {
    public float attackTime;
    public boolean isCrouching;
    public HumanoidModel.ArmPose rightArmPose = HumanoidModel.ArmPose.EMPTY;
    public HumanoidModel.ArmPose leftArmPose = HumanoidModel.ArmPose.EMPTY;
    public float fallFlyingTimeInTicks;

    /** 0 at take-off, rising to 1 over the first ten ticks of gliding. */
    public float fallFlyingScale() {
        float t = fallFlyingTimeInTicks / 10.0F;
        return Math.min(1.0F, t * t);
    }
}
