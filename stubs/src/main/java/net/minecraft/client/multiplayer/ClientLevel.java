// Stand-in for Minecraft in this project: the client's view of a level; in one process it shows the server level's blocks and entities.
package net.minecraft.client.multiplayer;

import java.util.List;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import org.jetbrains.annotations.Nullable;

public class ClientLevel extends Level {
    private final Level serverLevel;

    public ClientLevel(Level serverLevel) {
        super(serverLevel.dimension(), true);
        this.serverLevel = serverLevel;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        // Every query goes straight to the server level, so the client sees server state at once;
        // Minecraft's ClientLevel keeps its own copy, filled from packets.
        return serverLevel.getBlockState(pos);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return serverLevel.getFluidState(pos);
    }

    @Override
    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos) {
        return serverLevel.getBlockEntity(pos);
    }

    @Override
    public long getGameTime() {
        return serverLevel.getGameTime();
    }

    @Override
    @Nullable
    public Entity getEntity(int id) {
        return serverLevel.getEntity(id);
    }

    @Override
    public Iterable<Entity> getAllEntities() {
        return serverLevel.getAllEntities();
    }

    public Iterable<Entity> entitiesForRendering() {
        return serverLevel.getAllEntities();
    }

    @Override
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        return serverLevel.getEntitiesOfClass(type, box, filter);
    }

    @Override
    public List<? extends Player> players() {
        return serverLevel.players();
    }
}
