// Stand-in for Minecraft in this project: one block with one value per property (shared instances, so == works).
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BlockState {
    private final Block owner;
    private final Map<Property<?>, Comparable<?>> values;

    /** Made only by Block, which keeps one instance per set of values. */
    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        this.owner = owner;
        this.values = values;
    }

    public Block getBlock() {
        return owner;
    }

    public boolean is(Block block) {
        return owner == block;
    }

    public boolean is(TagKey<Block> tag) {
        return tag.contains(owner);
    }

    public boolean hasProperty(Property<?> property) {
        return values.containsKey(property);
    }

    public Collection<Property<?>> getProperties() {
        return values.keySet();
    }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) {
            throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
        }
        return property.getValueClass().cast(value);
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) {
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
        }
        if (!property.getPossibleValues().contains(value)) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner);
        }
        Map<Property<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
        changed.put(property, value);
        return owner.stateFor(changed);
    }

    /** Turns every direction value and swaps the x/z axis on quarter turns. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public BlockState rotate(Rotation rotation) {
        // Every block's direction and axis values turn here, but in Minecraft the default rotate
        // returns the state unchanged and only blocks that override it turn.
        BlockState state = this;
        for (Map.Entry<Property<?>, Comparable<?>> e : values.entrySet()) {
            Property property = e.getKey();
            Object value = e.getValue();
            Object turned = value;
            if (value instanceof Direction d) {
                turned = rotation.rotate(d);
            } else if (value instanceof Direction.Axis a && a != Direction.Axis.Y
                    && (rotation == Rotation.CLOCKWISE_90 || rotation == Rotation.COUNTERCLOCKWISE_90)) {
                turned = a == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.X;
            }
            if (turned != value && property.getPossibleValues().contains(turned)) {
                state = state.setValue(property, (Comparable) turned);
            }
        }
        return state;
    }

    public boolean isAir() {
        return owner.properties().isAir();
    }

    /** Air is not drawn; every other block is drawn from its model. */
    public net.minecraft.world.level.block.RenderShape getRenderShape() {
        // Only air is invisible here, but in Minecraft barriers also return INVISIBLE.
        return isAir() ? net.minecraft.world.level.block.RenderShape.INVISIBLE : net.minecraft.world.level.block.RenderShape.MODEL;
    }

    public boolean canBeReplaced() {
        return owner.properties().isReplaceable();
    }

    public float getDestroySpeed(BlockGetter level, BlockPos pos) {
        return owner.properties().destroyTime();
    }

    public boolean requiresCorrectToolForDrops() {
        return owner.properties().requiresCorrectTool();
    }

    public int getLightEmission() {
        return owner.properties().lightEmission(this);
    }

    public SoundType getSoundType() {
        return owner.properties().soundType();
    }

    public FluidState getFluidState() {
        return owner.getFluidState(this);
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return owner.getCollisionShape(this);
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext context) {
        // The context is dropped here, but in Minecraft the collision shape of scaffolding depends
        // on it.
        return owner.getCollisionShape(this);
    }

    /** A face is sturdy when the block's collision fills the whole cube. */
    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) {
        // The face is ignored, so all faces agree, but in Minecraft a bottom slab's lower face is
        // sturdy while its top is not.
        return owner.collisionHeight(this) == 1.0;
    }

    @Override
    public String toString() {
        String props = values.entrySet().stream()
                .map(e -> e.getKey().getName() + "=" + name(e.getKey(), e.getValue()))
                .collect(Collectors.joining(","));
        return owner + (props.isEmpty() ? "" : "[" + props + "]");
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static String name(Property property, Comparable value) {
        return property.getName(value);
    }
}
