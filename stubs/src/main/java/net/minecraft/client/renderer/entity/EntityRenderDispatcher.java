// Stand-in for Minecraft in this project: picks each entity type's renderer, extracts render states and submits them.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class EntityRenderDispatcher {
    private final Map<EntityType<?>, EntityRenderer<?, ?>> renderers = new HashMap<>();
    private final Map<EntityRenderState, EntityRenderer<?, ?>> stateOwners = new java.util.WeakHashMap<>();

    /** The renderer registered for the entity's type; types without one get a renderer that only draws name tags. */
    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T, ?> getRenderer(T entity) {
        // Renderers are made on first use and kept per type, each with a fresh context; Minecraft
        // builds them all when resources load.
        return (EntityRenderer<? super T, ?>) renderers.computeIfAbsent(entity.getType(), type -> {
            EntityRendererProvider<?> provider = EntityRenderers.getProvider(type);
            EntityRendererProvider.Context context = new EntityRendererProvider.Context(Minecraft.getInstance().playerSkinRenderCache());
            return provider != null ? provider.create(context) : new PlainRenderer(context);
        });
    }

    @SuppressWarnings("unchecked")
    public <E extends Entity> EntityRenderState extractEntity(E entity, float partialTick) {
        EntityRenderer<E, EntityRenderState> renderer = (EntityRenderer<E, EntityRenderState>) getRenderer(entity);
        EntityRenderState state = renderer.createRenderState(entity, partialTick);
        stateOwners.put(state, renderer);
        return state;
    }

    /** Submits the state through the renderer that extracted it, offset from the pose. */
    @SuppressWarnings("unchecked")
    public <S extends EntityRenderState> void submit(S state, CameraRenderState cameraState, double x, double y, double z, PoseStack poseStack, SubmitNodeCollector collector) {
        EntityRenderer<?, S> renderer = (EntityRenderer<?, S>) stateOwners.get(state);
        // A state this dispatcher did not extract is skipped without drawing.
        if (renderer == null) {
            return;
        }
        poseStack.pushPose();
        poseStack.translate(x, y, z);
        renderer.submit(state, poseStack, collector, cameraState);
        poseStack.popPose();
    }

    private static final class PlainRenderer extends EntityRenderer<Entity, EntityRenderState> {
        PlainRenderer(EntityRendererProvider.Context context) {
            super(context);
        }

        @Override
        public EntityRenderState createRenderState() {
            return new EntityRenderState();
        }
    }
}
