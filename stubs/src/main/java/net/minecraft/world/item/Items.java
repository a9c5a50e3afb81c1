// Stand-in for Minecraft in this project: the item constants, registered in the item registry.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.component.Consumable;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.Tool;
import net.minecraft.world.item.component.Weapon;
import net.minecraft.world.item.equipment.Equippable;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class Items {
    public static final Item AIR = item("air", new Item.Properties());
    public static final Item ACACIA_LOG = block(Blocks.ACACIA_LOG);
    public static final Item ACACIA_PLANKS = block(Blocks.ACACIA_PLANKS);
    public static final Item ACACIA_WOOD = block(Blocks.ACACIA_WOOD);
    public static final Item ANDESITE = block(Blocks.ANDESITE);
    public static final Item BIRCH_LOG = block(Blocks.BIRCH_LOG);
    public static final Item BIRCH_PLANKS = block(Blocks.BIRCH_PLANKS);
    public static final Item BIRCH_WOOD = block(Blocks.BIRCH_WOOD);
    public static final Item BLACKSTONE = block(Blocks.BLACKSTONE);
    public static final Item CHERRY_LOG = block(Blocks.CHERRY_LOG);
    public static final Item CHERRY_PLANKS = block(Blocks.CHERRY_PLANKS);
    public static final Item CHERRY_WOOD = block(Blocks.CHERRY_WOOD);
    public static final Item CHEST = block(Blocks.CHEST);
    public static final Item COAL_BLOCK = block(Blocks.COAL_BLOCK);
    public static final Item COBBLED_DEEPSLATE = block(Blocks.COBBLED_DEEPSLATE);
    public static final Item COBBLESTONE = block(Blocks.COBBLESTONE);
    public static final Item COBWEB = block(Blocks.COBWEB);
    public static final Item COPPER_ORE = block(Blocks.COPPER_ORE);
    public static final Item CRAFTING_TABLE = block(Blocks.CRAFTING_TABLE);
    public static final Item CRIMSON_HYPHAE = block(Blocks.CRIMSON_HYPHAE);
    public static final Item CRIMSON_PLANKS = block(Blocks.CRIMSON_PLANKS);
    public static final Item CRIMSON_STEM = block(Blocks.CRIMSON_STEM);
    public static final Item DARK_OAK_LOG = block(Blocks.DARK_OAK_LOG);
    public static final Item DARK_OAK_PLANKS = block(Blocks.DARK_OAK_PLANKS);
    public static final Item DARK_OAK_WOOD = block(Blocks.DARK_OAK_WOOD);
    public static final Item DEEPSLATE_COPPER_ORE = block(Blocks.DEEPSLATE_COPPER_ORE);
    public static final Item DEEPSLATE_GOLD_ORE = block(Blocks.DEEPSLATE_GOLD_ORE);
    public static final Item DEEPSLATE_IRON_ORE = block(Blocks.DEEPSLATE_IRON_ORE);
    public static final Item DIORITE = block(Blocks.DIORITE);
    public static final Item DIRT = block(Blocks.DIRT);
    public static final Item END_STONE = block(Blocks.END_STONE);
    public static final Item FURNACE = block(Blocks.FURNACE);
    public static final Item GOLD_ORE = block(Blocks.GOLD_ORE);
    public static final Item GRANITE = block(Blocks.GRANITE);
    public static final Item HAY_BLOCK = block(Blocks.HAY_BLOCK);
    public static final Item IRON_ORE = block(Blocks.IRON_ORE);
    public static final Item JUNGLE_LOG = block(Blocks.JUNGLE_LOG);
    public static final Item JUNGLE_PLANKS = block(Blocks.JUNGLE_PLANKS);
    public static final Item JUNGLE_WOOD = block(Blocks.JUNGLE_WOOD);
    public static final Item KELP = block(Blocks.KELP);
    public static final Item MANGROVE_LOG = block(Blocks.MANGROVE_LOG);
    public static final Item MANGROVE_PLANKS = block(Blocks.MANGROVE_PLANKS);
    public static final Item MANGROVE_WOOD = block(Blocks.MANGROVE_WOOD);
    public static final Item NETHERRACK = block(Blocks.NETHERRACK);
    public static final Item NETHER_WART = block(Blocks.NETHER_WART);
    public static final Item OAK_PLANKS = block(Blocks.OAK_PLANKS);
    public static final Item OBSIDIAN = block(Blocks.OBSIDIAN);
    public static final Item SLIME_BLOCK = block(Blocks.SLIME_BLOCK);
    public static final Item SPRUCE_LOG = block(Blocks.SPRUCE_LOG);
    public static final Item SPRUCE_PLANKS = block(Blocks.SPRUCE_PLANKS);
    public static final Item SPRUCE_WOOD = block(Blocks.SPRUCE_WOOD);
    public static final Item STONE = block(Blocks.STONE);
    public static final Item STRIPPED_ACACIA_LOG = block(Blocks.STRIPPED_ACACIA_LOG);
    public static final Item STRIPPED_ACACIA_WOOD = block(Blocks.STRIPPED_ACACIA_WOOD);
    public static final Item STRIPPED_BIRCH_LOG = block(Blocks.STRIPPED_BIRCH_LOG);
    public static final Item STRIPPED_BIRCH_WOOD = block(Blocks.STRIPPED_BIRCH_WOOD);
    public static final Item STRIPPED_CHERRY_LOG = block(Blocks.STRIPPED_CHERRY_LOG);
    public static final Item STRIPPED_CHERRY_WOOD = block(Blocks.STRIPPED_CHERRY_WOOD);
    public static final Item STRIPPED_CRIMSON_HYPHAE = block(Blocks.STRIPPED_CRIMSON_HYPHAE);
    public static final Item STRIPPED_CRIMSON_STEM = block(Blocks.STRIPPED_CRIMSON_STEM);
    public static final Item STRIPPED_DARK_OAK_LOG = block(Blocks.STRIPPED_DARK_OAK_LOG);
    public static final Item STRIPPED_DARK_OAK_WOOD = block(Blocks.STRIPPED_DARK_OAK_WOOD);
    public static final Item STRIPPED_JUNGLE_LOG = block(Blocks.STRIPPED_JUNGLE_LOG);
    public static final Item STRIPPED_JUNGLE_WOOD = block(Blocks.STRIPPED_JUNGLE_WOOD);
    public static final Item STRIPPED_MANGROVE_LOG = block(Blocks.STRIPPED_MANGROVE_LOG);
    public static final Item STRIPPED_MANGROVE_WOOD = block(Blocks.STRIPPED_MANGROVE_WOOD);
    public static final Item STRIPPED_SPRUCE_LOG = block(Blocks.STRIPPED_SPRUCE_LOG);
    public static final Item STRIPPED_SPRUCE_WOOD = block(Blocks.STRIPPED_SPRUCE_WOOD);
    public static final Item STRIPPED_WARPED_HYPHAE = block(Blocks.STRIPPED_WARPED_HYPHAE);
    public static final Item STRIPPED_WARPED_STEM = block(Blocks.STRIPPED_WARPED_STEM);
    public static final Item TORCH = block(Blocks.TORCH);
    public static final Item TUFF = block(Blocks.TUFF);
    public static final Item WARPED_HYPHAE = block(Blocks.WARPED_HYPHAE);
    public static final Item WARPED_PLANKS = block(Blocks.WARPED_PLANKS);
    public static final Item WARPED_STEM = block(Blocks.WARPED_STEM);
    public static final Item BLAZE_POWDER = item("blaze_powder", new Item.Properties());
    public static final Item BLAZE_ROD = item("blaze_rod", new Item.Properties());
    /**
     * Ender pearls, ender eyes, bone meal, fire charges, firework rockets and glass bottles are
     * plain items here, so using them passes, whereas in Minecraft each has its own item class
     * with a use.
     */
    public static final Item BONE_MEAL = item("bone_meal", new Item.Properties());
    public static final Item BOWL = item("bowl", new Item.Properties());
    public static final Item CHARCOAL = item("charcoal", new Item.Properties());
    public static final Item COAL = item("coal", new Item.Properties());
    public static final Item COPPER_INGOT = item("copper_ingot", new Item.Properties());
    public static final Item DIAMOND = item("diamond", new Item.Properties());
    public static final Item EMERALD = item("emerald", new Item.Properties());
    public static final Item ENDER_EYE = item("ender_eye", new Item.Properties());
    public static final Item FIRE_CHARGE = item("fire_charge", new Item.Properties());
    public static final Item FIREWORK_ROCKET = item("firework_rocket", new Item.Properties());
    public static final Item FLINT = item("flint", new Item.Properties());
    public static final Item GLASS_BOTTLE = item("glass_bottle", new Item.Properties());
    public static final Item GOLD_INGOT = item("gold_ingot", new Item.Properties());
    public static final Item GOLD_NUGGET = item("gold_nugget", new Item.Properties());
    public static final Item IRON_INGOT = item("iron_ingot", new Item.Properties());
    public static final Item LAPIS_LAZULI = item("lapis_lazuli", new Item.Properties());
    public static final Item NETHERITE_INGOT = item("netherite_ingot", new Item.Properties());
    public static final Item RAW_COPPER = item("raw_copper", new Item.Properties());
    public static final Item RAW_GOLD = item("raw_gold", new Item.Properties());
    public static final Item RAW_IRON = item("raw_iron", new Item.Properties());
    public static final Item REDSTONE = item("redstone", new Item.Properties());
    public static final Item STICK = item("stick", new Item.Properties());
    public static final Item STRING = item("string", new Item.Properties());
    public static final Item WHEAT = item("wheat", new Item.Properties());
    public static final Item WHEAT_SEEDS = placer("wheat_seeds", Blocks.WHEAT, new Item.Properties());
    public static final Item BEETROOT_SEEDS = placer("beetroot_seeds", Blocks.BEETROOTS, new Item.Properties());
    public static final Item MELON_SEEDS = placer("melon_seeds", Blocks.MELON_STEM, new Item.Properties());
    public static final Item PUMPKIN_SEEDS = placer("pumpkin_seeds", Blocks.PUMPKIN_STEM, new Item.Properties());
    public static final Item ENDER_PEARL = item("ender_pearl", new Item.Properties().stacksTo(16));
    // Shown as icons by the client screens.
    public static final Item ARMOR_STAND = item("armor_stand", new Item.Properties().stacksTo(16));
    /**
     * Bell, lantern, note block and player head are plain items here, whereas in Minecraft they
     * are block items.
     */
    public static final Item BELL = item("bell", new Item.Properties());
    public static final Item COMPASS = item("compass", new Item.Properties());
    public static final Item GOAT_HORN = item("goat_horn", new Item.Properties().stacksTo(1));
    public static final Item LANTERN = item("lantern", new Item.Properties());
    public static final Item NETHER_STAR = item("nether_star", new Item.Properties().rarity(Rarity.RARE));
    public static final Item NOTE_BLOCK = item("note_block", new Item.Properties());
    public static final Item PLAYER_HEAD = item("player_head", new Item.Properties().rarity(Rarity.UNCOMMON));
    public static final Item SPYGLASS = item("spyglass", new Item.Properties().stacksTo(1));
    /**
     * Buckets are plain items in this stub, so they neither pick up nor place fluids as
     * Minecraft's buckets do.
     */
    public static final Item BUCKET = item("bucket", new Item.Properties().stacksTo(16));
    public static final Item WATER_BUCKET = item("water_bucket", new Item.Properties().stacksTo(1));
    public static final Item LAVA_BUCKET = item("lava_bucket", new Item.Properties().stacksTo(1));
    public static final Item POWDER_SNOW_BUCKET = item("powder_snow_bucket", new Item.Properties().stacksTo(1));
    /**
     * Drinking clears no effects and leaves no empty bucket, unlike Minecraft's milk bucket.
     */
    public static final Item MILK_BUCKET = item("milk_bucket", new Item.Properties().stacksTo(1)
            .component(DataComponents.CONSUMABLE, drink()));
    /**
     * There is no death_protection component, which Minecraft's totem carries to save its holder
     * from dying.
     */
    public static final Item TOTEM_OF_UNDYING = item("totem_of_undying", new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON));
    // Foods: nutrition and saturation.
    public static final Item APPLE = item("apple", new Item.Properties().food(food(4, 2.4F)));
    public static final Item BAKED_POTATO = item("baked_potato", new Item.Properties().food(food(5, 6.0F)));
    public static final Item BEEF = item("beef", new Item.Properties().food(food(3, 1.8F)));
    public static final Item BREAD = item("bread", new Item.Properties().food(food(5, 6.0F)));
    public static final Item CARROT = placer("carrot", Blocks.CARROTS, new Item.Properties().food(food(3, 3.6F)));
    public static final Item CHICKEN = item("chicken", new Item.Properties().food(food(2, 1.2F)));
    public static final Item COD = item("cod", new Item.Properties().food(food(2, 0.4F)));
    public static final Item COOKED_BEEF = item("cooked_beef", new Item.Properties().food(food(8, 12.8F)));
    public static final Item COOKED_CHICKEN = item("cooked_chicken", new Item.Properties().food(food(6, 7.2F)));
    public static final Item COOKED_COD = item("cooked_cod", new Item.Properties().food(food(5, 6.0F)));
    public static final Item COOKED_MUTTON = item("cooked_mutton", new Item.Properties().food(food(6, 9.6F)));
    public static final Item COOKED_PORKCHOP = item("cooked_porkchop", new Item.Properties().food(food(8, 12.8F)));
    public static final Item COOKED_RABBIT = item("cooked_rabbit", new Item.Properties().food(food(5, 6.0F)));
    public static final Item COOKED_SALMON = item("cooked_salmon", new Item.Properties().food(food(6, 9.6F)));
    /**
     * Eats at the default 1.6 seconds, whereas Minecraft's dried kelp is eaten faster.
     */
    public static final Item DRIED_KELP = item("dried_kelp", new Item.Properties().food(food(1, 0.6F)));
    public static final Item GOLDEN_CARROT = item("golden_carrot", new Item.Properties().food(food(6, 14.4F)));
    public static final Item MUTTON = item("mutton", new Item.Properties().food(food(2, 1.2F)));
    /**
     * Raw chicken, poisonous potato, pufferfish, rotten flesh and spider eye give no effects here,
     * whereas in Minecraft eating them can inflict poison, hunger or nausea.
     */
    public static final Item POISONOUS_POTATO = item("poisonous_potato", new Item.Properties().food(food(2, 1.2F)));
    public static final Item PORKCHOP = item("porkchop", new Item.Properties().food(food(3, 1.8F)));
    public static final Item POTATO = placer("potato", Blocks.POTATOES, new Item.Properties().food(food(1, 0.6F)));
    public static final Item PUFFERFISH = item("pufferfish", new Item.Properties().food(food(1, 0.2F)));
    public static final Item RABBIT = item("rabbit", new Item.Properties().food(food(3, 1.8F)));
    public static final Item ROTTEN_FLESH = item("rotten_flesh", new Item.Properties().food(food(4, 0.8F)));
    public static final Item SALMON = item("salmon", new Item.Properties().food(food(2, 0.4F)));
    public static final Item SPIDER_EYE = item("spider_eye", new Item.Properties().food(food(2, 3.2F)));
    /**
     * No status effects on eating and no glint override on the enchanted one, unlike Minecraft's
     * golden apples.
     */
    public static final Item GOLDEN_APPLE = item("golden_apple", new Item.Properties().rarity(Rarity.RARE)
            .food(new FoodProperties(4, 9.6F, true)));
    public static final Item ENCHANTED_GOLDEN_APPLE = item("enchanted_golden_apple", new Item.Properties().rarity(Rarity.EPIC)
            .food(new FoodProperties(4, 9.6F, true)));
    /**
     * Stews and soups leave no bowl behind when eaten, unlike Minecraft's.
     */
    public static final Item MUSHROOM_STEW = item("mushroom_stew", new Item.Properties().stacksTo(1).food(food(6, 7.2F)));
    public static final Item RABBIT_STEW = item("rabbit_stew", new Item.Properties().stacksTo(1).food(food(10, 12.0F)));
    public static final Item BEETROOT_SOUP = item("beetroot_soup", new Item.Properties().stacksTo(1).food(food(6, 7.2F)));
    public static final Item SUSPICIOUS_STEW = item("suspicious_stew", new Item.Properties().stacksTo(1).food(food(6, 7.2F)));
    /**
     * Drinks in 1.6 seconds with the generic sound and cures nothing, whereas Minecraft's honey
     * bottle takes 2 seconds, uses the honey sound and removes poison.
     */
    public static final Item HONEY_BOTTLE = item("honey_bottle", new Item.Properties().stacksTo(16).food(food(6, 1.2F))
            .component(DataComponents.CONSUMABLE, drink()));
    // Tools and weapons.
    public static final Item WOODEN_SWORD = item("wooden_sword", sword(Tier.WOOD));
    public static final Item WOODEN_PICKAXE = item("wooden_pickaxe", tool(Tier.WOOD, BlockTags.MINEABLE_WITH_PICKAXE, 1.0F, -2.8F));
    public static final Item WOODEN_AXE = register("wooden_axe", AxeItem::new, axe(Tier.WOOD));
    public static final Item WOODEN_HOE = register("wooden_hoe", HoeItem::new, hoe(Tier.WOOD));
    public static final Item STONE_SWORD = item("stone_sword", sword(Tier.STONE));
    public static final Item STONE_PICKAXE = item("stone_pickaxe", tool(Tier.STONE, BlockTags.MINEABLE_WITH_PICKAXE, 1.0F, -2.8F));
    public static final Item STONE_AXE = register("stone_axe", AxeItem::new, axe(Tier.STONE));
    public static final Item STONE_HOE = register("stone_hoe", HoeItem::new, hoe(Tier.STONE));
    public static final Item IRON_SWORD = item("iron_sword", sword(Tier.IRON));
    public static final Item IRON_PICKAXE = item("iron_pickaxe", tool(Tier.IRON, BlockTags.MINEABLE_WITH_PICKAXE, 1.0F, -2.8F));
    public static final Item IRON_AXE = register("iron_axe", AxeItem::new, axe(Tier.IRON));
    public static final Item IRON_HOE = register("iron_hoe", HoeItem::new, hoe(Tier.IRON));
    public static final Item DIAMOND_SWORD = item("diamond_sword", sword(Tier.DIAMOND));
    public static final Item DIAMOND_PICKAXE = item("diamond_pickaxe", tool(Tier.DIAMOND, BlockTags.MINEABLE_WITH_PICKAXE, 1.0F, -2.8F));
    public static final Item DIAMOND_AXE = register("diamond_axe", AxeItem::new, axe(Tier.DIAMOND));
    public static final Item DIAMOND_HOE = register("diamond_hoe", HoeItem::new, hoe(Tier.DIAMOND));
    public static final Item IRON_SHOVEL = register("iron_shovel", ShovelItem::new,
            tool(Tier.IRON, BlockTags.MINEABLE_WITH_SHOVEL, 1.5F, -3.0F));
    /**
     * Only durability is set, whereas Minecraft's shield also carries a blocks_attacks component.
     */
    public static final Item SHIELD = register("shield", ShieldItem::new, new Item.Properties().durability(336));
    public static final Item FISHING_ROD = register("fishing_rod", FishingRodItem::new, new Item.Properties().durability(64));
    public static final Item FLINT_AND_STEEL = register("flint_and_steel", FlintAndSteelItem::new, new Item.Properties().durability(64));
    public static final Item ARROW = register("arrow", ArrowItem::new, new Item.Properties());
    // Armor: defense per piece, toughness, durability multiplier.
    public static final Item IRON_HELMET = item("iron_helmet", armor(EquipmentSlot.HEAD, 2, 0, 15));
    public static final Item IRON_CHESTPLATE = item("iron_chestplate", armor(EquipmentSlot.CHEST, 6, 0, 15));
    public static final Item IRON_LEGGINGS = item("iron_leggings", armor(EquipmentSlot.LEGS, 5, 0, 15));
    public static final Item IRON_BOOTS = item("iron_boots", armor(EquipmentSlot.FEET, 2, 0, 15));
    public static final Item DIAMOND_HELMET = item("diamond_helmet", armor(EquipmentSlot.HEAD, 3, 2, 33));
    public static final Item DIAMOND_CHESTPLATE = item("diamond_chestplate", armor(EquipmentSlot.CHEST, 8, 2, 33));
    public static final Item DIAMOND_LEGGINGS = item("diamond_leggings", armor(EquipmentSlot.LEGS, 6, 2, 33));
    public static final Item DIAMOND_BOOTS = item("diamond_boots", armor(EquipmentSlot.FEET, 3, 2, 33));
    public static final Item GOLDEN_HELMET = item("golden_helmet", armor(EquipmentSlot.HEAD, 2, 0, 7));
    public static final Item GOLDEN_CHESTPLATE = item("golden_chestplate", armor(EquipmentSlot.CHEST, 5, 0, 7));
    public static final Item GOLDEN_LEGGINGS = item("golden_leggings", armor(EquipmentSlot.LEGS, 3, 0, 7));
    public static final Item GOLDEN_BOOTS = item("golden_boots", armor(EquipmentSlot.FEET, 1, 0, 7));
    public static final Item ELYTRA = item("elytra", new Item.Properties().durability(432).rarity(Rarity.EPIC)
            .component(DataComponents.EQUIPPABLE, new Equippable(EquipmentSlot.CHEST))
            .component(DataComponents.GLIDER, true));

    // Blocks without an item form of their own.
    private static final Set<String> NO_ITEM = Set.of("air", "water", "lava", "fire", "soul_fire", "wall_torch",
            "end_portal", "nether_portal", "lava_cauldron", "sweet_berry_bush");

    static {
        // Every other registered block gets a block item under its own id, so Block.asItem() finds one.
        for (Block block : BuiltInRegistries.BLOCK) {
            Identifier id = BuiltInRegistries.BLOCK.getKey(block);
            if (id == null || NO_ITEM.contains(id.getPath()) || id.getPath().endsWith("_wall_torch")
                    || BuiltInRegistries.ITEM.getValue(id) != null || Item.byBlock(block) != AIR) continue;
            register(id, p -> new BlockItem(block, p), new Item.Properties());
        }
    }

    private Items() {}

    /** Tool tiers: durability, mining speed, attack bonus, block tags the tier cannot harvest. */
    private enum Tier {
        WOOD(59, 2.0F, 0.0F, List.of(BlockTags.NEEDS_STONE_TOOL, BlockTags.NEEDS_IRON_TOOL, BlockTags.NEEDS_DIAMOND_TOOL)),
        STONE(131, 4.0F, 1.0F, List.of(BlockTags.NEEDS_IRON_TOOL, BlockTags.NEEDS_DIAMOND_TOOL)),
        IRON(250, 6.0F, 2.0F, List.of(BlockTags.NEEDS_DIAMOND_TOOL)),
        DIAMOND(1561, 8.0F, 3.0F, List.of());

        final int durability;
        final float speed;
        final float attackBonus;
        final List<TagKey<Block>> incorrect;

        Tier(int durability, float speed, float attackBonus, List<TagKey<Block>> incorrect) {
            this.durability = durability;
            this.speed = speed;
            this.attackBonus = attackBonus;
            this.incorrect = incorrect;
        }
    }

    private static Item register(Identifier id, Function<Item.Properties, Item> factory, Item.Properties properties) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, id);
        return Registry.register(BuiltInRegistries.ITEM, key, factory.apply(properties.setId(key)));
    }

    private static Item register(String id, Function<Item.Properties, Item> factory, Item.Properties properties) {
        return register(Identifier.withDefaultNamespace(id), factory, properties);
    }

    private static Item item(String id, Item.Properties properties) {
        return register(id, Item::new, properties);
    }

    private static Item block(Block block) {
        return register(BuiltInRegistries.BLOCK.getKey(block), p -> new BlockItem(block, p), new Item.Properties());
    }

    /** An item with its own name that places a block (seeds, carrots, potatoes). */
    private static Item placer(String id, Block block, Item.Properties properties) {
        return register(id, p -> new BlockItem(block, p), properties);
    }

    private static FoodProperties food(int nutrition, float saturation) {
        return new FoodProperties(nutrition, saturation, false);
    }

    private static Consumable drink() {
        return new Consumable(1.6F, SoundEvents.GENERIC_DRINK, List.of());
    }

    private static ItemAttributeModifiers.Entry modifier(String id, net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> attribute,
                                                         double amount, EquipmentSlotGroup group) {
        return new ItemAttributeModifiers.Entry(attribute,
                new AttributeModifier(Identifier.withDefaultNamespace(id), amount, AttributeModifier.Operation.ADD_VALUE), group);
    }

    /**
     * Sets no enchantable or repairable components, whereas Minecraft's tools and weapons take
     * enchantability and repair items from their material.
     */
    private static Item.Properties weapon(Tier tier, float attackDamage, float attackSpeed) {
        return new Item.Properties().durability(tier.durability)
                .component(DataComponents.ATTRIBUTE_MODIFIERS, new ItemAttributeModifiers(List.of(
                        modifier("base_attack_damage", Attributes.ATTACK_DAMAGE, attackDamage, EquipmentSlotGroup.MAINHAND),
                        modifier("base_attack_speed", Attributes.ATTACK_SPEED, attackSpeed, EquipmentSlotGroup.MAINHAND))));
    }

    private static Item.Properties sword(Tier tier) {
        return weapon(tier, 3.0F + tier.attackBonus, -2.4F).component(DataComponents.WEAPON, new Weapon(1, 0.0F));
    }

    private static Item.Properties tool(Tier tier, TagKey<Block> mineable, float attackDamage, float attackSpeed) {
        return weapon(tier, attackDamage + tier.attackBonus, attackSpeed)
                .component(DataComponents.TOOL, new Tool(mineable, tier.speed, tier.incorrect))
                .component(DataComponents.WEAPON, new Weapon(2, 0.0F));
    }

    private static Item.Properties axe(Tier tier) {
        float damage = tier == Tier.WOOD ? 6.0F : 8.0F;
        float speed = tier == Tier.WOOD || tier == Tier.STONE ? -3.2F : tier == Tier.IRON ? -3.1F : -3.0F;
        return tool(tier, BlockTags.MINEABLE_WITH_AXE, damage - tier.attackBonus, speed)
                .component(DataComponents.WEAPON, new Weapon(2, 5.0F));
    }

    private static Item.Properties hoe(Tier tier) {
        return tool(tier, BlockTags.MINEABLE_WITH_HOE, -tier.attackBonus, -3.0F + tier.attackBonus);
    }

    private static Item.Properties armor(EquipmentSlot slot, int defense, float toughness, int durabilityMultiplier) {
        int base = switch (slot) {
            case HEAD -> 11;
            case CHEST -> 16;
            case LEGS -> 15;
            default -> 13;
        };
        EquipmentSlotGroup group = EquipmentSlotGroup.bySlot(slot);
        // Modifiers are named after the slot, such as armor.head, whereas Minecraft names them
        // after the piece, such as armor.helmet.
        String name = "armor." + slot.name().toLowerCase(java.util.Locale.ROOT);
        List<ItemAttributeModifiers.Entry> modifiers = new ArrayList<>();
        modifiers.add(modifier(name, Attributes.ARMOR, defense, group));
        if (toughness > 0) modifiers.add(modifier(name, Attributes.ARMOR_TOUGHNESS, toughness, group));
        // No enchantable or repairable components are set, unlike Minecraft's armor materials.
        return new Item.Properties().durability(base * durabilityMultiplier)
                .component(DataComponents.EQUIPPABLE, new Equippable(slot))
                .component(DataComponents.ATTRIBUTE_MODIFIERS, new ItemAttributeModifiers(modifiers));
    }
}
