// Stand-in for Minecraft in this project: what is needed to draw an entity in one frame.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import org.jetbrains.annotations.Nullable;

public class EntityRenderState {
    @Nullable public EntityType<?> entityType;
    public double x;
    public double y;
    public double z;
    public float ageInTicks;
    public double distanceToCameraSq;
    public int lightCoords = 15728880;
    public boolean isInvisible;
    @Nullable public Component nameTag;
}
