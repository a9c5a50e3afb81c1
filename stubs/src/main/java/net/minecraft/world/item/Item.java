// Stand-in for Minecraft in this project: an item type with its default data components.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.component.Consumable;
import net.minecraft.world.item.component.DamageResistant;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

public class Item {
    // Filled when a BlockItem is constructed; Block.asItem() looks up here.
    private static final Map<Block, Item> BY_BLOCK = new HashMap<>();

    private final DataComponentMap components;
    private final ResourceKey<Item> key;

    public Item(Properties properties) {
        this.components = new DataComponentMap(properties.components);
        this.key = properties.id;
    }

    public static Item byBlock(Block block) {
        Item item = BY_BLOCK.get(block);
        return item == null ? Items.AIR : item;
    }

    static void registerBlockItem(Block block, Item item) {
        BY_BLOCK.putIfAbsent(block, item);
    }

    public DataComponentMap components() {
        return components;
    }

    /** "item.<namespace>.<path>" from the item's id. */
    public String getDescriptionId() {
        return "item." + descriptionPath();
    }

    String descriptionPath() {
        Identifier id = key != null ? key.identifier() : BuiltInRegistries.ITEM.getKey(this);
        return id == null ? "unregistered" : id.getNamespace() + "." + id.getPath();
    }

    /**
     * Translates the description id, whereas Minecraft's item reads the stack's item_name
     * component.
     */
    public Component getName(ItemStack stack) {
        return Component.translatable(getDescriptionId());
    }

    /** Consumables are eaten, or drunk when they make a drinking sound; other items have no use pose. */
    public ItemUseAnimation getUseAnimation(ItemStack stack) {
        // The pose is chosen from the consume sound here, whereas Minecraft's Consumable carries
        // its own animation.
        Consumable consumable = stack.get(DataComponents.CONSUMABLE);
        if (consumable == null) {
            return ItemUseAnimation.NONE;
        }
        return consumable.sound() == SoundEvents.GENERIC_DRINK || consumable.sound() == SoundEvents.HONEY_DRINK
                ? ItemUseAnimation.DRINK : ItemUseAnimation.EAT;
    }

    /**
     * Always passes in this stub, whereas Minecraft's item starts consuming a consumable and
     * equips an equippable here.
     */
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public InteractionResult useOn(UseOnContext context) {
        return InteractionResult.PASS;
    }

    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public boolean isFoil(ItemStack stack) {
        return stack.isEnchanted();
    }

    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay tooltipDisplay,
                                Consumer<Component> tooltipAdder, TooltipFlag flag) {
    }

    @Override
    public String toString() {
        Identifier id = BuiltInRegistries.ITEM.getKey(this);
        return id == null ? super.toString() : id.toString();
    }

    public interface TooltipContext {
        TooltipContext EMPTY = new TooltipContext() {};
    }

    public static class Properties {
        private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();
        private ResourceKey<Item> id;
        EntityType<?> spawnEggType;

        /**
         * Starts with only stack size 64 and common rarity, whereas Minecraft's defaults also
         * include empty lore, enchantments and attribute modifiers and a zero repair cost.
         */
        public Properties() {
            components.put(DataComponents.MAX_STACK_SIZE, 64);
            components.put(DataComponents.RARITY, Rarity.COMMON);
        }

        public Properties setId(ResourceKey<Item> id) {
            this.id = id;
            return this;
        }

        public Properties stacksTo(int size) {
            return component(DataComponents.MAX_STACK_SIZE, size);
        }

        public Properties durability(int maxDamage) {
            component(DataComponents.MAX_DAMAGE, maxDamage);
            component(DataComponents.DAMAGE, 0);
            return stacksTo(1);
        }

        public Properties rarity(Rarity rarity) {
            return component(DataComponents.RARITY, rarity);
        }

        public Properties fireResistant() {
            return component(DataComponents.DAMAGE_RESISTANT, new DamageResistant(DamageTypeTags.IS_FIRE));
        }

        public Properties food(FoodProperties food) {
            component(DataComponents.FOOD, food);
            return component(DataComponents.CONSUMABLE, new Consumable(1.6F, SoundEvents.GENERIC_EAT, List.of()));
        }

        public Properties spawnEgg(EntityType<?> type) {
            this.spawnEggType = type;
            return this;
        }

        public <T> Properties component(DataComponentType<T> type, T value) {
            components.put(type, value);
            return this;
        }
    }
}
