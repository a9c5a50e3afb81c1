// Stand-in for Minecraft in this project: turns an entity into a render state and submits it; only the name tag is drawn.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public abstract class EntityRenderer<T extends Entity, S extends EntityRenderState> {
    protected float shadowRadius;

    protected EntityRenderer(EntityRendererProvider.Context context) {
    }

    public abstract S createRenderState();

    /** A fresh render state for the entity this frame. */
    public final S createRenderState(T entity, float partialTick) {
        S state = createRenderState();
        extractRenderState(entity, state, partialTick);
        return state;
    }

    public void extractRenderState(T entity, S state, float partialTick) {
        state.entityType = entity.getType();
        state.x = entity.getX();
        state.y = entity.getY();
        state.z = entity.getZ();
        state.ageInTicks = entity.tickCount + partialTick;
        state.isInvisible = entity.isInvisible();
        Minecraft mc = Minecraft.getInstance();
        // Distance is measured to the local player rather than the camera, and is zero with no
        // player.
        state.distanceToCameraSq = mc.player == null ? 0.0 : mc.player.distanceToSqr(entity);
        state.nameTag = shouldShowName(entity, state.distanceToCameraSq) ? entity.getDisplayName() : null;
    }

    protected boolean shouldShowName(T entity, double distanceToCameraSq) {
        return entity.hasCustomName() && entity.isCustomNameVisible();
    }

    public Vec3 getRenderOffset(S state) {
        return Vec3.ZERO;
    }

    public void submit(S state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState cameraState) {
        if (state.nameTag != null) {
            submitNameDisplay(state, poseStack, collector, cameraState);
        }
    }

    protected void submitNameDisplay(S state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState cameraState) {
        Font font = Minecraft.getInstance().font;
        String text = state.nameTag.getString();
        // The text is centred on the pose origin with no lift above the entity or turn toward the
        // camera; Minecraft places it at the name-tag attachment facing the camera.
        collector.submitText(poseStack, -font.width(text) / 2.0F, 0.0F, FormattedCharSequence.forward(text), false,
                Font.DisplayMode.NORMAL, state.lightCoords, 0xFFFFFFFF, 0x40000000, 0);
    }
}
