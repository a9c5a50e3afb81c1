// Stand-in for Minecraft in this project: makes the renderer of an entity type from the client's model and asset sets.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.PlayerSkinRenderCache;
import net.minecraft.client.renderer.entity.layers.EquipmentLayerRenderer;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.resources.model.EquipmentAssetManager;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T, ?> create(Context context);

    class Context {
        /**
         * Each context makes its own model set and equipment and item helpers, where Minecraft's
         * context shares the client's loaded ones.
         */
        private final EntityModelSet modelSet = new EntityModelSet();
        private final EquipmentLayerRenderer equipmentRenderer = new EquipmentLayerRenderer();
        private final EquipmentAssetManager equipmentAssets = new EquipmentAssetManager();
        private final ItemModelResolver itemModelResolver = new ItemModelResolver();
        private final PlayerSkinRenderCache playerSkinRenderCache;

        public Context(PlayerSkinRenderCache playerSkinRenderCache) {
            this.playerSkinRenderCache = playerSkinRenderCache;
        }

        public ModelPart bakeLayer(ModelLayerLocation layer) {
            return modelSet.bakeLayer(layer);
        }

        public EntityModelSet getModelSet() {
            return modelSet;
        }

        public EquipmentLayerRenderer getEquipmentRenderer() {
            return equipmentRenderer;
        }

        public EquipmentAssetManager getEquipmentAssets() {
            return equipmentAssets;
        }

        public ItemModelResolver getItemModelResolver() {
            return itemModelResolver;
        }

        public PlayerSkinRenderCache getPlayerSkinRenderCache() {
            return playerSkinRenderCache;
        }
    }
}
