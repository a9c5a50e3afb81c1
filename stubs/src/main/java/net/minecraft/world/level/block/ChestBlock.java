// Stand-in for Minecraft in this project: a chest; two chests side by side act as one container.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import org.jetbrains.annotations.Nullable;

public class ChestBlock extends Block implements EntityBlock {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final EnumProperty<ChestType> TYPE = BlockStateProperties.CHEST_TYPE;

    /**
     * Registers no WATERLOGGED property and takes no block entity type supplier, unlike
     * Minecraft's chest.
     */
    public ChestBlock(Properties properties) {
        super(properties);
        addProperty(FACING, Direction.NORTH);
        addProperty(TYPE, ChestType.SINGLE);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return BlockEntityType.CHEST.create(pos, state);
    }

    /** The side on which the other half of a double chest sits (left half: clockwise of facing). */
    public static Direction getConnectedDirection(BlockState state) {
        Direction facing = state.getValue(FACING);
        return state.getValue(TYPE) == ChestType.LEFT ? facing.getClockWise() : facing.getCounterClockWise();
    }

    /**
     * The chest's slots, joined with its other half's for a double chest; null when there is no chest
     * entity, or when a solid block sits on top and ignoreBlocked is false.
     */
    @Nullable
    public static Container getContainer(ChestBlock block, BlockState state, Level level, BlockPos pos,
            boolean ignoreBlocked) {
        if (!(level.getBlockEntity(pos) instanceof ChestBlockEntity chest)) return null;
        if (!ignoreBlocked && isBlocked(level, pos)) return null;
        if (state.getValue(TYPE) == ChestType.SINGLE) return chest;
        BlockPos otherPos = pos.relative(getConnectedDirection(state));
        BlockState otherState = level.getBlockState(otherPos);
        if (!otherState.is(block) || otherState.getValue(TYPE) == ChestType.SINGLE
                || !(level.getBlockEntity(otherPos) instanceof ChestBlockEntity other)) {
            return chest;
        }
        if (!ignoreBlocked && isBlocked(level, otherPos)) return null;
        // The right half's slots come first.
        return state.getValue(TYPE) == ChestType.RIGHT ? new DoubleChest(chest, other) : new DoubleChest(other, chest);
    }

    /**
     * Only a sturdy block above counts as blocking here, while Minecraft also treats a chest as
     * blocked when a cat sits on it.
     */
    private static boolean isBlocked(Level level, BlockPos pos) {
        BlockPos above = pos.above();
        return level.getBlockState(above).isFaceSturdy(level, above, Direction.DOWN);
    }

    /** Two chest halves seen as one container. */
    private static final class DoubleChest implements Container {
        private final Container first;
        private final Container second;

        DoubleChest(Container first, Container second) {
            this.first = first;
            this.second = second;
        }

        private Container part(int slot) {
            return slot < first.getContainerSize() ? first : second;
        }

        private int local(int slot) {
            return slot < first.getContainerSize() ? slot : slot - first.getContainerSize();
        }

        @Override
        public int getContainerSize() {
            return first.getContainerSize() + second.getContainerSize();
        }

        @Override
        public boolean isEmpty() {
            return first.isEmpty() && second.isEmpty();
        }

        @Override
        public ItemStack getItem(int slot) {
            return part(slot).getItem(local(slot));
        }

        @Override
        public ItemStack removeItem(int slot, int count) {
            return part(slot).removeItem(local(slot), count);
        }

        @Override
        public ItemStack removeItemNoUpdate(int slot) {
            return part(slot).removeItemNoUpdate(local(slot));
        }

        @Override
        public void setItem(int slot, ItemStack stack) {
            part(slot).setItem(local(slot), stack);
        }

        @Override
        public void setChanged() {
            first.setChanged();
            second.setChanged();
        }

        @Override
        public void clearContent() {
            first.clearContent();
            second.clearContent();
        }
    }
}
