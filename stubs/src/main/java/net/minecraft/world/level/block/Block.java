// Stand-in for Minecraft in this project: a kind of block, with its properties and its cached states.
package net.minecraft.world.level.block;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import org.jetbrains.annotations.Nullable;

public class Block extends BlockBehaviour {
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_ALL = 3;
    public static final int UPDATE_IMMEDIATE = 8;

    private final Map<Property<?>, Comparable<?>> defaults = new LinkedHashMap<>();
    private final Map<Map<Property<?>, Comparable<?>>, BlockState> states = new HashMap<>();
    private BlockState defaultState;

    public Block(Properties properties) {
        super(properties);
    }

    /** Declares a property with its default value; subclasses call this from their constructors. */
    protected final <T extends Comparable<T>> void addProperty(Property<T> property, T defaultValue) {
        defaults.put(property, defaultValue);
    }

    public final BlockState defaultBlockState() {
        // Built on the first call, not in the constructor as Minecraft's registerDefaultState
        // does, so it sees every property that subclass constructors add after super() returns.
        if (defaultState == null) defaultState = stateFor(defaults);
        return defaultState;
    }

    /** The one state of this block with exactly these values. */
    public final synchronized BlockState stateFor(Map<Property<?>, Comparable<?>> values) {
        // Minecraft builds every combination of property values up front in a StateDefinition;
        // here a state is made only when its value map is first asked for, then cached, so equal
        // maps always give the same instance, and the key is an unmodifiable copy that later
        // changes to the caller's map cannot reach.
        BlockState state = states.get(values);
        if (state == null) {
            Map<Property<?>, Comparable<?>> copy = Collections.unmodifiableMap(new LinkedHashMap<>(values));
            state = new BlockState(this, copy);
            states.put(copy, state);
        }
        return state;
    }

    public Item asItem() {
        return Item.byBlock(this);
    }

    public static Block byItem(@Nullable Item item) {
        return item instanceof BlockItem blockItem ? blockItem.getBlock() : Blocks.AIR;
    }

    /** The game's plain drop of the blocks that the mod's jobs mine and count, where it is not the block's own item. */
    private static final class PlainDrops {
        static final Map<Block, Item> BY_BLOCK = Map.ofEntries(Map.entry(Blocks.STONE, Items.COBBLESTONE),
                Map.entry(Blocks.DEEPSLATE, Items.COBBLED_DEEPSLATE), Map.entry(Blocks.GRASS_BLOCK, Items.DIRT),
                Map.entry(Blocks.COAL_ORE, Items.COAL), Map.entry(Blocks.DEEPSLATE_COAL_ORE, Items.COAL),
                Map.entry(Blocks.IRON_ORE, Items.RAW_IRON), Map.entry(Blocks.DEEPSLATE_IRON_ORE, Items.RAW_IRON),
                Map.entry(Blocks.GOLD_ORE, Items.RAW_GOLD), Map.entry(Blocks.DEEPSLATE_GOLD_ORE, Items.RAW_GOLD),
                Map.entry(Blocks.COPPER_ORE, Items.RAW_COPPER), Map.entry(Blocks.DEEPSLATE_COPPER_ORE, Items.RAW_COPPER),
                Map.entry(Blocks.DIAMOND_ORE, Items.DIAMOND), Map.entry(Blocks.DEEPSLATE_DIAMOND_ORE, Items.DIAMOND),
                Map.entry(Blocks.EMERALD_ORE, Items.EMERALD), Map.entry(Blocks.DEEPSLATE_EMERALD_ORE, Items.EMERALD),
                Map.entry(Blocks.LAPIS_ORE, Items.LAPIS_LAZULI), Map.entry(Blocks.DEEPSLATE_LAPIS_ORE, Items.LAPIS_LAZULI),
                Map.entry(Blocks.REDSTONE_ORE, Items.REDSTONE), Map.entry(Blocks.DEEPSLATE_REDSTONE_ORE, Items.REDSTONE));
    }

    /**
     * No loot tables here: a block drops its own item, if it has one and the tool is right for it; stone, deepslate,
     * grass and the ores drop what the game gives for them (one item), gravel now and then a flint.
     */
    public static List<ItemStack> getDrops(BlockState state, ServerLevel level, BlockPos pos,
            @Nullable BlockEntity blockEntity, @Nullable Entity entity, ItemStack tool) {
        Item item = state.getBlock().asItem();
        if (item == Items.AIR) return List.of();
        if (state.requiresCorrectToolForDrops() && !tool.isCorrectToolForDrops(state)) return List.of();
        if (state.is(Blocks.GRAVEL) && level.getRandom().nextFloat() < 0.1F) return List.of(new ItemStack(Items.FLINT));
        Item plainDrop = PlainDrops.BY_BLOCK.get(state.getBlock());
        if (plainDrop != null) return List.of(new ItemStack(plainDrop));
        // A ripe crop also gives its produce (wheat; carrots and potatoes are their own item).
        if (state.getBlock() instanceof CropBlock crop && crop.isMaxAge(state)) {
            Item produce = state.is(Blocks.WHEAT) ? Items.WHEAT : item;
            return List.of(new ItemStack(item), new ItemStack(produce));
        }
        return List.of(new ItemStack(item));
    }

    /** A block next to pos changed (Level.updateNeighborsAt); most blocks don't care. */
    public void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock) {
    }

    public FluidState getFluidState(BlockState state) {
        return Fluids.EMPTY.defaultFluidState();
    }

    /** Height of the collision box of this state: 1 a full cube, 0 none. */
    public double collisionHeight(BlockState state) {
        return properties.collisionHeight();
    }

    public VoxelShape getCollisionShape(BlockState state) {
        // One box over the whole cell footprint, the same for every state, where Minecraft's
        // collision shapes depend on state, position and collision context.
        double height = collisionHeight(state);
        if (height == 0) return Shapes.empty();
        if (height == 1.0) return Shapes.block();
        return Shapes.box(0, 0, 0, 1, height, 1);
    }

    public MutableComponent getName() {
        Identifier id = BuiltInRegistries.BLOCK.getKey(this);
        return Component.translatable("block." + id.getNamespace() + "." + id.getPath());
    }

    @Override
    public String toString() {
        return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}";
    }
}
