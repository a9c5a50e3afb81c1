// Stand-in for Minecraft in this project: one thing per armour piece (head, chest, legs, feet).
package net.minecraft.client.renderer.entity;

import java.util.function.Function;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;

public record ArmorModelSet<T>(T head, T chest, T legs, T feet) {
    public static <M> ArmorModelSet<M> bake(ArmorModelSet<ModelLayerLocation> layers, EntityModelSet modelSet, Function<ModelPart, M> factory) {
        return new ArmorModelSet<>(factory.apply(modelSet.bakeLayer(layers.head())), factory.apply(modelSet.bakeLayer(layers.chest())),
                factory.apply(modelSet.bakeLayer(layers.legs())), factory.apply(modelSet.bakeLayer(layers.feet())));
    }
}
