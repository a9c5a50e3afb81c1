/*
 * Static helpers that drive a bot entity. They cover item classification through tags and data
 * components, block harvesting with drops sent straight to the bot's inventory and wear on the
 * tool used, movement and block placement through ApexPathfinder and ModdedWorldAdapter, pickup of
 * items and XP orbs, facing and sidestepping the owner, a survival crafting chain, and a
 * bridge-building state machine. Methods that change the inventory call flushOpenInventoryMenu
 * before they change it, then reconcile the equipment and refresh the menu afterwards. The
 * crafting helpers build on one another: craftSticks relies on craftPlanksFromLogs, and both
 * tool-crafting entry points combine these with consumeMatching. The only per-instance state in
 * the file lives in BridgeWalker.
 */
package com.lanrerex.ai;

import com.lanrerex.ai.path.ApexPathfinder;
import com.lanrerex.ai.path.ModdedWorldAdapter;
import com.lanrerex.entity.LanrerexEntity;

import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.HoeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.item.equipment.Equippable;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Utility methods for Lanrerex bots: combat, mining, movement, inventory, bridge building. */
public final class BotUtils {
    /**
     * The private constructor stops instantiation, because every member is static.
     */
    private BotUtils() {}

    /**
     * Reads the ENCHANTMENTS component, or an empty set if it is absent, and scans its entries for
     * a holder that matches the key. Returns that entry's level. A null or empty stack, a null
     * key, or no match gives 0.
     */
    public static int getEnchantLevel(ItemStack stack, ResourceKey<Enchantment> key) {
        if (stack == null || stack.isEmpty() || key == null) return 0;
        ItemEnchantments enchants = stack.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
        for (it.unimi.dsi.fastutil.objects.Object2IntMap.Entry<net.minecraft.core.Holder<Enchantment>> entry : enchants.entrySet()) {
            net.minecraft.core.Holder<Enchantment> holder = entry.getKey();
            if (holder.is(key)) return entry.getIntValue();
        }
        return 0;
    }

    /**
     * The four body armor slots, from head to feet. Hands and other slots are left out, so
     * getArmorEnchantLevel ignores held items.
     */
    private static final EquipmentSlot[] ARMOR_EQUIPMENT_SLOTS = {
        EquipmentSlot.HEAD,
        EquipmentSlot.CHEST,
        EquipmentSlot.LEGS,
        EquipmentSlot.FEET
    };

    /**
     * Max enchantment level among the four armor pieces.
     */
    public static int getArmorEnchantLevel(
            net.minecraft.world.entity.LivingEntity wearer, ResourceKey<Enchantment> key) {
        // A null wearer or key gives 0. The result is the maximum, not the sum: Protection III on
        // the helmet and Protection IV on the boots return 4.
        if (wearer == null || key == null) return 0;
        int best = 0;
        for (EquipmentSlot slot : ARMOR_EQUIPMENT_SLOTS) {
            best = Math.max(best, getEnchantLevel(wearer.getItemBySlot(slot), key));
        }
        return best;
    }

    /** Nether or water-evaporating dimensions. */
    public static boolean isUltraWarm(net.minecraft.world.level.Level level) {
        if (level == null) return false;
        // The Nether returns true without checking any environment attributes.
        if (level.dimension() == Level.NETHER) {
            return true;
        }
        // Other dimensions read the WATER_EVAPORATES attribute. Boolean.TRUE.equals treats a null
        // or missing value as false.
        Boolean z = level.environmentAttributes().getDimensionValue(EnvironmentAttributes.WATER_EVAPORATES);
        return Boolean.TRUE.equals(z);
    }

    // --- item helpers ---

    public static boolean isSword(ItemStack stack) {
        // Uses the sword tag only. Unlike the axe, hoe and shovel checks, it has no item-class
        // fallback.
        return stack != null && !stack.isEmpty() && stack.is(ItemTags.SWORDS);
    }

    public static boolean isPickaxe(ItemStack stack) {
        return stack != null && !stack.isEmpty() && stack.is(ItemTags.PICKAXES);
    }

    public static boolean isAxe(ItemStack stack) {
        // Either the AxeItem class or the axe tag is enough. Items that are tagged but don't
        // extend the class still count, and so do subclasses that aren't tagged.
        return stack != null && !stack.isEmpty() && (stack.getItem() instanceof AxeItem || stack.is(ItemTags.AXES));
    }

    public static boolean isHoe(ItemStack stack) {
        return stack != null && !stack.isEmpty() && (stack.getItem() instanceof HoeItem || stack.is(ItemTags.HOES));
    }

    public static boolean isShovel(ItemStack stack) {
        return stack != null && !stack.isEmpty() && (stack.getItem() instanceof ShovelItem || stack.is(ItemTags.SHOVELS));
    }

    /**
     * Besides the four tool families, any stack with a TOOL component counts unless it is a sword.
     * This lets tools that carry only the component qualify while swords stay excluded.
     */
    public static boolean isDiggerTool(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        return isPickaxe(stack)
            || isAxe(stack)
            || isShovel(stack)
            || isHoe(stack)
            || (stack.has(DataComponents.TOOL) && !isSword(stack));
    }

    /** Swords and digger tools. */
    public static boolean isTieredToolOrWeapon(ItemStack stack) {
        return isSword(stack) || isDiggerTool(stack);
    }

    public static boolean isGlider(ItemStack stack) {
        // Matches any stack with the GLIDER component, plus elytra by identity.
        return stack != null && !stack.isEmpty() && (stack.has(DataComponents.GLIDER) || stack.is(Items.ELYTRA));
    }

    public static boolean isGliderUsable(ItemStack stack) {
        // Leaves out a glider whose next point of damage would break it.
        return isGlider(stack) && !stack.nextDamageWillBreak();
    }

    /**
     * Reads the Equippable component first and accepts only the four body slots. Without it, the
     * armor tags are tried from head to feet. Gliders return null before either check, so a
     * chest-equippable elytra is never treated as chest armor. A null or empty stack also gives
     * null.
     */
    public static EquipmentSlot getArmorSlot(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return null;
        if (isGlider(stack)) return null;
        Equippable eq = stack.get(DataComponents.EQUIPPABLE);
        if (eq != null) {
            EquipmentSlot slot = eq.slot();
            if (slot == EquipmentSlot.HEAD || slot == EquipmentSlot.CHEST
                || slot == EquipmentSlot.LEGS || slot == EquipmentSlot.FEET) {
                return slot;
            }
        }
        if (stack.is(ItemTags.HEAD_ARMOR)) return EquipmentSlot.HEAD;
        if (stack.is(ItemTags.CHEST_ARMOR)) return EquipmentSlot.CHEST;
        if (stack.is(ItemTags.LEG_ARMOR)) return EquipmentSlot.LEGS;
        if (stack.is(ItemTags.FOOT_ARMOR)) return EquipmentSlot.FEET;
        return null;
    }

    public static boolean isArmor(ItemStack stack) {
        return getArmorSlot(stack) != null;
    }

    public static boolean isArmorForSlot(ItemStack stack, EquipmentSlot slot) {
        // A null slot gives false. Without that guard, a non-armor stack (null slot) would match a
        // null slot argument.
        return slot != null && slot == getArmorSlot(stack);
    }

    public static double getArmorDefense(ItemStack stack, EquipmentSlot slot) {
        if (stack == null || stack.isEmpty() || slot == null) return 0;
        // Evaluates the item's armor modifiers that apply in the given slot, starting from a base
        // of 0. For example, a +3 add-value modifier bound to the chest gives 3.0 for CHEST and 0
        // for HEAD.
        ItemAttributeModifiers mods = stack.getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY);
        return mods.compute(Attributes.ARMOR, 0.0, slot);
    }

    public static double getArmorToughness(ItemStack stack, EquipmentSlot slot) {
        if (stack == null || stack.isEmpty() || slot == null) return 0;
        // Same evaluation as getArmorDefense, but for armor toughness.
        ItemAttributeModifiers mods = stack.getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY);
        return mods.compute(Attributes.ARMOR_TOUGHNESS, 0.0, slot);
    }

    public static double getArmorKnockbackResistance(ItemStack stack, EquipmentSlot slot) {
        if (stack == null || stack.isEmpty() || slot == null) return 0;
        // Same evaluation, but for knockback resistance.
        ItemAttributeModifiers mods = stack.getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY);
        return mods.compute(Attributes.KNOCKBACK_RESISTANCE, 0.0, slot);
    }

    /**
     * Sums only ADD_VALUE attack-damage modifiers whose slot group is MAINHAND, HAND or ANY.
     * Multiplicative modifiers and offhand-only modifiers are ignored. For example, +6 add-value
     * in the main hand plus a ×0.1 multiply modifier gives 6.
     */
    public static double computeItemAttackDamageBonus(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return 0;
        ItemAttributeModifiers mods = stack.getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY);
        double bonus = 0;
        for (ItemAttributeModifiers.Entry entry : mods.modifiers()) {
            if ((entry.slot() == EquipmentSlotGroup.MAINHAND || entry.slot() == EquipmentSlotGroup.HAND || entry.slot() == EquipmentSlotGroup.ANY)
                    && entry.attribute().equals(Attributes.ATTACK_DAMAGE)
                    && entry.modifier().operation() == AttributeModifier.Operation.ADD_VALUE) {
                bonus += entry.modifier().amount();
            }
        }
        return bonus;
    }

    /**
     * The common "c" tags and the legacy "forge" tags let stone and cobblestone variants from
     * other mods count as well.
     */
    private static final TagKey<Item> ITEM_COBBLESTONES_C = TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("c", "cobblestones"));
    private static final TagKey<Item> ITEM_COBBLESTONE_FORGE = TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("forge", "cobblestone"));
    private static final TagKey<Item> ITEM_STONES_C = TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("c", "stones"));
    private static final TagKey<Item> ITEM_STONE_FORGE = TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("forge", "stone"));

    /**
     * Also accepts anything in STONE_TOOL_MATERIALS, so every item that vanilla takes for stone
     * tools also feeds the stone tier of the crafting chain.
     */
    public static boolean isCobblestoneItem(ItemStack stack) {
        return stack != null && !stack.isEmpty()
            && (stack.is(Items.COBBLESTONE) || stack.is(Items.COBBLED_DEEPSLATE)
                || stack.is(Items.BLACKSTONE)
                || stack.is(ItemTags.STONE_TOOL_MATERIALS)
                || stack.is(ITEM_COBBLESTONES_C) || stack.is(ITEM_COBBLESTONE_FORGE));
    }

    /**
     * A superset of isCobblestoneItem that also includes smooth stone and the stone tags.
     */
    public static boolean isStoneOrCobbleItem(ItemStack stack) {
        return isCobblestoneItem(stack)
            || (stack != null && !stack.isEmpty()
                && (stack.is(Items.STONE) || stack.is(ITEM_STONES_C) || stack.is(ITEM_STONE_FORGE)));
    }

    /**
     * Block-side counterparts of the item tags above, used when testing placed blocks.
     */
    private static final TagKey<Block> BLOCK_COBBLESTONES_C = TagKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("c", "cobblestones"));
    private static final TagKey<Block> BLOCK_COBBLESTONE_FORGE = TagKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("forge", "cobblestone"));
    private static final TagKey<Block> BLOCK_STONES_C = TagKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("c", "stones"));
    private static final TagKey<Block> BLOCK_STONE_FORGE = TagKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("forge", "stone"));

    public static boolean isStoneOrCobbleBlock(BlockState state) {
        if (state == null) return false;
        return state.is(Blocks.STONE) || state.is(Blocks.COBBLESTONE)
            || state.is(Blocks.DEEPSLATE) || state.is(Blocks.COBBLED_DEEPSLATE)
            || state.is(BLOCK_STONES_C) || state.is(BLOCK_STONE_FORGE)
            || state.is(BLOCK_COBBLESTONES_C) || state.is(BLOCK_COBBLESTONE_FORGE);
    }

    // --- mining ---

    public static int breakTicks(ServerLevel level, BlockPos pos, LanrerexEntity bot) {
        // The tool is equipped before the tick count is computed, so computeBreakTicks sees the
        // tool that will actually be used. Reversing the two calls would time the break with
        // whatever the bot held before.
        BlockState blockstate = level.getBlockState(pos);
        bot.equipToolForBlock(blockstate);
        return ModdedWorldAdapter.computeBreakTicks(level, pos, blockstate, bot);
    }

    public static ItemStack bestTool(LanrerexEntity bot, BlockState state) {
        return ModdedWorldAdapter.bestToolFor(bot, state);
    }

    public static float getToolSpeed(ItemStack tool, BlockState state) {
        // Passes a null bot, so the speed is judged from the tool and the block alone, with no
        // wearer context.
        return ModdedWorldAdapter.getEffectiveToolSpeed(null, tool, state);
    }

    public static void tryJump(LanrerexEntity bot) {
        // Only jumps from the ground when there is head clearance. It sets the vertical speed to
        // 0.42, keeps the horizontal motion, and sets needsSync so the new velocity is sent to
        // clients.
        if (bot.onGround()) {
            if (!ModdedWorldAdapter.hasHeadJumpClearance(bot.level(), bot.blockPosition(), bot)) return;
            bot.setDeltaMovement(bot.getDeltaMovement().x, 0.42, bot.getDeltaMovement().z);
            bot.needsSync = true;
        }
    }

    public static boolean isSafe(ServerLevel level, BlockPos pos) {
        // Rejects scorching fluids, bedrock and hazard blocks. The final fluid check also rejects
        // water or any other fluid, so only dry positions pass.
        FluidState fluidstate = level.getFluidState(pos);
        if (ModdedWorldAdapter.isScorchingFluid(fluidstate)) return false;
        BlockState blockstate = level.getBlockState(pos);
        if (blockstate.is(Blocks.BEDROCK)) return false;
        if (ModdedWorldAdapter.isHazardBlock(level, pos, blockstate, null)) return false;
        return fluidstate.isEmpty();
    }

    public static BlockPos findSafeSpawnPos(ServerLevel level, BlockPos target) {
        // Offsets alternate around the target, reaching up to +4 and down to -3. For a target at Y
        // 64, the order is 64, 65, 63, 66, 62, 67, 61, 68.
        int[] dyOffsets = {0, 1, -1, 2, -2, 3, -3, 4};
        for (int dy : dyOffsets) {
            BlockPos p = target.above(dy);
            // All three cells (floor, feet and head) must be inside the world's height bounds
            // before their states are read.
            if (!level.isInWorldBounds(p) || !level.isInWorldBounds(p.above()) || !level.isInWorldBounds(p.below())) continue;
            BlockState floor = level.getBlockState(p.below());
            BlockState feet = level.getBlockState(p);
            BlockState head = level.getBlockState(p.above());
            // The floor needs a collision shape and must not be a scorching fluid or a hazard.
            // Feet and head need empty collision shapes and no scorching fluid. The first offset
            // that passes wins.
            if (floor.getCollisionShape(level, p.below()).isEmpty()) continue;
            if (ModdedWorldAdapter.isScorchingFluid(level.getFluidState(p.below()))) continue;
            if (ModdedWorldAdapter.isHazardBlock(level, p.below(), floor, null)) continue;
            if (!feet.getCollisionShape(level, p).isEmpty()) continue;
            if (!head.getCollisionShape(level, p.above()).isEmpty()) continue;
            if (ModdedWorldAdapter.isScorchingFluid(level.getFluidState(p))) continue;
            if (ModdedWorldAdapter.isScorchingFluid(level.getFluidState(p.above()))) continue;
            return p.immutable();
        }
        // Fallback: if the column is loaded, use the heightmap surface that ignores leaves. The
        // surface is accepted only when it sits more than one block above the bottom and more than
        // two blocks below the top. Otherwise the raw target is returned.
        if (level.isLoaded(target)) {
            int surfaceY = level.getHeight(
                net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                target.getX(),
                target.getZ());
            if (surfaceY > level.getMinY() + 1 && surfaceY < level.getMaxY() - 2) {
                return new BlockPos(target.getX(), surfaceY, target.getZ());
            }
        }
        return target.immutable();
    }

    public static boolean isBreakable(ServerLevel level, BlockPos pos) {
        // Unloaded or out-of-bounds cells, air, blocks holding fluid (including waterlogged ones),
        // protected blocks, and blocks with negative destroy speed all count as unbreakable.
        if (!level.isInWorldBounds(pos) || !level.isLoaded(pos)) return false;
        BlockState state = level.getBlockState(pos);
        if (state.isAir() || !state.getFluidState().isEmpty()) return false;
        if (ModdedWorldAdapter.isProtectedBlock(level, pos, state)) return false;
        return state.getDestroySpeed(level, pos) >= 0;
    }

    public static void plugNearbyLava(ServerLevel level, LanrerexEntity bot, BlockPos center) {
        ModdedWorldAdapter.plugAdjacentHazards(level, bot, center);
    }

    /** Break block, grant drops directly to bot inventory, damage the tool that mined it. */
    public static int harvestBlockToInventory(ServerLevel level, LanrerexEntity bot, BlockPos pos) {
        if (!isBreakable(level, pos)) return 0;
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) return 0;
        // Hardness is read before the block is destroyed, because the state is gone afterwards.
        float hardness = state.getDestroySpeed(level, pos);
        // Nearby hazards are plugged before the block opens, and the tool is equipped before drops
        // are computed, so enchantments such as Fortune or Silk Touch on that tool apply.
        plugNearbyLava(level, bot, pos);
        bot.equipToolForBlock(state);
        ItemStack bestTool = ModdedWorldAdapter.bestToolFor(bot, state);
        // When bestToolFor finds nothing, the drops and the wear use whatever is in the main hand.
        ItemStack usedTool = bestTool.isEmpty() ? bot.getMainHandItem() : bestTool;
        // Drops are computed before destroyBlock, while the block entity still exists.
        // destroyBlock is called with drop=false, so no item entities spawn and the drops go
        // straight into the inventory.
        List<ItemStack> drops = Block.getDrops(state, level, pos, level.getBlockEntity(pos), bot, usedTool);
        level.destroyBlock(pos, false, bot);
        // Blocks with zero hardness break instantly and cost no durability, matching the hardness
        // > 0 guard.
        if (hardness > 0 && !usedTool.isEmpty()) {
            damageInventoryTool(level, bot, usedTool, 1);
        }
        // Returns the total item count across all drops, not the number of stacks.
        int total = 0;
        for (ItemStack drop : drops) {
            if (drop.isEmpty()) continue;
            total += drop.getCount();
            bot.addToInventory(drop);
        }
        return total;
    }

    /** Wear durability on the matching tool stack in the bot's inventory. */
    public static void damageInventoryTool(ServerLevel level, LanrerexEntity bot, ItemStack referenceTool, int amount) {
        // Does nothing for a null, empty or undamageable reference, or for a non-positive amount.
        // The inventory menu is flushed first, so later edits to the list aren't overwritten by
        // stale menu contents.
        if (referenceTool == null || referenceTool.isEmpty() || !referenceTool.isDamageableItem() || amount <= 0) return;
        bot.flushOpenInventoryMenu();
        List<ItemStack> inv = bot.getBotInventory();
        for (Iterator<ItemStack> it = inv.iterator(); it.hasNext(); ) {
            ItemStack invStack = it.next();
            if (invStack.isEmpty() || !invStack.isDamageableItem()) continue;
            // Only the first stack that is the same item with identical components is worn. Damage
            // is itself a component, so the reference must carry the same damage as the inventory
            // copy.
            if (!ItemStack.isSameItemSameComponents(invStack, referenceTool)) continue;
            int unbreaking = getEnchantLevel(invStack, Enchantments.UNBREAKING);
            int applied = 0;
            // Each point of wear lands with chance 1/(Unbreaking+1). With Unbreaking III and
            // amount 1, there is a 25% chance of one point and otherwise none.
            for (int i = 0; i < amount; i++) {
                if (unbreaking <= 0 || level.getRandom().nextInt(unbreaking + 1) == 0) {
                    applied++;
                }
            }
            // If every point was absorbed, the method returns without touching the stack or
            // refreshing the menu.
            if (applied <= 0) return;
            int nextDmg = invStack.getDamageValue() + applied;
            // When the new damage reaches max damage, one item is removed from the stack, an
            // emptied stack is dropped from the list, the break sound plays, and equipment is
            // reconciled so the bot doesn't keep showing the broken tool.
            if (nextDmg >= invStack.getMaxDamage()) {
                invStack.shrink(1);
                if (invStack.isEmpty()) {
                    it.remove();
                }
                level.playSound(
                    null,
                    bot.blockPosition(),
                    SoundEvents.ITEM_BREAK.value(),
                    SoundSource.PLAYERS,
                    0.85f,
                    0.95f);
                bot.reconcileEquippedWithInventory();
            } else {
                invStack.setDamageValue(nextDmg);
                // If the main hand shows the same item, the hand visual is refreshed so the
                // displayed durability follows the inventory.
                if (bot.getMainHandItem().is(invStack.getItem())) {
                    bot.equipMainHandVisual(invStack);
                }
            }
            bot.refreshOpenInventoryMenu();
            return;
        }
    }

    /** Survival lighting: place torches where block light is low. */
    public static boolean placeTorchIfDark(ServerLevel level, LanrerexEntity bot) {
        // Gated by AI flag 64. It bails out if block light is above 3, or if the sky is visible
        // with sky light above 4, so torches go only into dark, enclosed spots.
        if (!bot.isAiFlagEnabled(64)) return false;
        BlockPos pos = bot.blockPosition();
        if (level.getBrightness(LightLayer.BLOCK, pos) > 3) return false;
        if (level.canSeeSky(pos) && level.getBrightness(LightLayer.SKY, pos) > 4) return false;
        // The bot's own cell must be empty and must sit on a block with a sturdy top face.
        if (!level.isEmptyBlock(pos)) return false;
        BlockState below = level.getBlockState(pos.below());
        if (!below.isFaceSturdy(level, pos.below(), net.minecraft.core.Direction.UP)) return false;
        // No torch is placed if any torch, wall torch or soul torch lies within 6 blocks
        // horizontally and 2 vertically.
        if (findBlockSpiral(level, bot, 6, 2, s -> s.is(Blocks.TORCH) || s.is(Blocks.WALL_TORCH) || s.is(Blocks.SOUL_TORCH)) != null) {
            return false;
        }
        boolean hasTorch = bot.consumeOneItem(Items.TORCH);
        // With no torch in stock and AI flag 32 enabled, it crafts from coal, or charcoal if there
        // is no coal, plus one stick. craftSticks may first turn logs into sticks. The recipe adds
        // 3 torches and lets placement go ahead.
        if (!hasTorch && bot.isAiFlagEnabled(32)) {
            boolean hasCoal = countItem(bot, Items.COAL) > 0 || countItem(bot, Items.CHARCOAL) > 0;
            if (hasCoal && craftSticks(bot, 1)) {
                if (!bot.consumeOneItem(Items.COAL)) {
                    bot.consumeOneItem(Items.CHARCOAL);
                }
                bot.consumeOneItem(Items.STICK);
                bot.addToInventory(new ItemStack(Items.TORCH, 3));
                hasTorch = true;
            }
        }
        if (!hasTorch) return false;
        // UPDATE_ALL updates neighbours and notifies clients.
        level.setBlock(pos, Blocks.TORCH.defaultBlockState(), Block.UPDATE_ALL);
        // Swings the offhand to animate the placement.
        bot.swing(InteractionHand.OFF_HAND, true);
        level.playSound(null, pos, SoundEvents.WOOD_PLACE, SoundSource.BLOCKS, 0.7f, 1.0f);
        return true;
    }

    /** Step down one level safely — carve stairs rather than dropping from the edge. */
    public static boolean safeDescend(ServerLevel level, LanrerexEntity bot) {
        BlockPos cur = bot.blockPosition();
        // The stair step is always one block toward +X and one block down, whatever way the bot
        // faces. Hazards below are plugged before the move.
        BlockPos staircaseTarget = cur.offset(1, -1, 0);
        plugNearbyLava(level, bot, cur.below());
        return smartMoveTo(level, bot, staircaseTarget, 1.4, true, true);
    }

    public static boolean moveToWithBreaking(ServerLevel level, LanrerexEntity bot,
                                              BlockPos target, double range) {
        return smartMoveTo(level, bot, target, range, true, true);
    }

    public static boolean smartMoveTo(ServerLevel level, LanrerexEntity bot,
                                      BlockPos target, double range,
                                      boolean allowBreak, boolean allowPlace) {
        Vec3 center = Vec3.atCenterOf(target);
        // The range is compared squared: a range of 1.4 accepts a squared distance up to 1.96.
        // Already in range stops navigation and returns true.
        if (bot.distanceToSqr(center) <= range * range) {
            bot.getNavigation().stop();
            return true;
        }
        ApexPathfinder.PathOptions opts = ApexPathfinder.PathOptions.fromBot(bot, range,
            allowBreak, allowPlace, allowPlace);
        // Hands the move to the apex mover and ticks it once, so callers must call this every
        // tick. It returns true only once the bot is within range.
        bot.getApexMover().moveTo(level, target, range, 1.2, opts);
        bot.getApexMover().tick(level);
        return bot.distanceToSqr(center) <= range * range;
    }

    // --- placement ---

    public enum PlaceResult { PLACED, BLOCKED, NEEDS_BRIDGE, AIR_NO_SUPPORT }

    public static PlaceResult placeBlock(ServerLevel level, LanrerexEntity bot,
                                          BlockPos pos, BlockState state) {
        // Out-of-bounds, unloaded, or occupied by a block that can't be replaced gives BLOCKED. No
        // solid neighbour gives AIR_NO_SUPPORT. NEEDS_BRIDGE is never returned here.
        if (!level.isInWorldBounds(pos) || !level.isLoaded(pos)) return PlaceResult.BLOCKED;
        if (!level.isEmptyBlock(pos) && !level.getBlockState(pos).canBeReplaced()) return PlaceResult.BLOCKED;
        if (!hasGroundSupport(level, pos)) return PlaceResult.AIR_NO_SUPPORT;
        if (!state.isAir()) {
            Item blockItem = state.getBlock().asItem();
            if (blockItem != Items.AIR) {
                // The method tries to use up one matching item. A BUILDER that has none withdraws
                // up to 32 from the shared base and tries again. The block is then set whether or
                // not an item was consumed.
                if (!bot.consumeOneItem(blockItem) && bot.getSquadRole() == LanrerexEntity.SquadRole.BUILDER) {
                    SquadCoordinator.withdrawFromSharedBase(level, bot,
                        s -> s.is(blockItem), 32);
                    bot.consumeOneItem(blockItem);
                }
                if (hasItem(bot, blockItem)) {
                    bot.equipMainHandVisual(new ItemStack(blockItem));
                }
            }
        }
        level.setBlock(pos, state, Block.UPDATE_ALL);
        facePos(bot, pos);
        bot.swingMainHand();
        return PlaceResult.PLACED;
    }

    /**
     * Support counts the block below, the block above, or any of the four horizontal neighbours. A
     * supporting block must be non-air, hold no fluid, and not be replaceable, so water and
     * replaceable plants never count.
     */
    public static boolean hasGroundSupport(ServerLevel level, BlockPos pos) {
        BlockState below = level.getBlockState(pos.below());
        if (!below.isAir() && below.getFluidState().isEmpty() && !below.canBeReplaced()) return true;
        BlockState above = level.getBlockState(pos.above());
        if (!above.isAir() && above.getFluidState().isEmpty() && !above.canBeReplaced()) return true;
        for (net.minecraft.core.Direction direction : net.minecraft.core.Direction.Plane.HORIZONTAL) {
            BlockState adj = level.getBlockState(pos.relative(direction));
            if (!adj.isAir() && adj.getFluidState().isEmpty() && !adj.canBeReplaced()) return true;
        }
        return false;
    }

    public static boolean evacuateBlockFootprint(ServerLevel level, LanrerexEntity bot,
                                                  BlockPos blockPos, BlockState state) {
        // Blocks that are air or have no collision shape can never trap the bot, so they return
        // true at once.
        if (!state.isAir() && !state.getCollisionShape(level, blockPos).isEmpty()) {
            // The block box is shrunk by 0.03 so a bot that only touches a face isn't counted as
            // overlapping.
            AABB blockBox = new AABB(blockPos).deflate(0.03);
            if (!blockBox.intersects(bot.getBoundingBox())) return true;
            // If the bot stands in the target cell with two empty cells above, it is lifted to the
            // top of the block plus 0.02, with at least 0.1 upward velocity. The return value
            // tells whether it is now clear.
            if (blockPos.equals(bot.blockPosition())
                && level.isEmptyBlock(blockPos.above())
                && level.isEmptyBlock(blockPos.above(2))) {
                bot.setPos(bot.getX(), blockPos.getY() + 1.02D, bot.getZ());
                bot.setDeltaMovement(bot.getDeltaMovement().x,
                    Math.max(0.1D, bot.getDeltaMovement().y), bot.getDeltaMovement().z);
                return !blockBox.intersects(bot.getBoundingBox());
            }
            BlockPos bestStand = null;
            double bestDistSq = Double.MAX_VALUE;
            // Otherwise, rings at radius 1 and then radius 2 are searched around the bot, at dy 0,
            // +1, -1. The search stops at the first ring that yields any standable cell.
            for (int r = 1; r <= 2; r++) {
                for (int dx = -r; dx <= r; dx++) {
                    for (int dz = -r; dz <= r; dz++) {
                        // Keeps only perimeter cells of the square: radius 1 gives 8 cells, radius
                        // 2 gives 16.
                        if (Math.abs(dx) != r && Math.abs(dz) != r) continue;
                        for (int dy : new int[]{0, 1, -1}) {
                            BlockPos cand = bot.blockPosition().offset(dx, dy, dz);
                            // Skips cells where the bot's feet or head would be inside the block
                            // being placed.
                            if (cand.equals(blockPos) || cand.above().equals(blockPos)) continue;
                            // The candidate box uses the bot's width and height, with a minimum
                            // half-width of 0.25 and a minimum height of 0.6.
                            double halfW = Math.max(0.25, bot.getBbWidth() * 0.5);
                            double h = Math.max(0.6, bot.getBbHeight());
                            double cx = cand.getX() + 0.5;
                            double cz = cand.getZ() + 0.5;
                            AABB candBox = new AABB(
                                cx - halfW, cand.getY(), cz - halfW,
                                cx + halfW, cand.getY() + h, cz + halfW);
                            if (candBox.intersects(blockBox)) continue;
                            if (!ModdedWorldAdapter.canStandOn(level, cand.below(), bot)
                                || !ModdedWorldAdapter.canStandAt(level, cand, bot)) {
                                continue;
                            }
                            double dSq = cand.distSqr(blockPos);
                            // Picks the candidate nearest the block, within a squared distance of
                            // 30.25.
                            if (dSq <= 5.5 * 5.5 && dSq < bestDistSq) {
                                bestDistSq = dSq;
                                bestStand = cand;
                            }
                        }
                    }
                }
                if (bestStand != null) break;
            }
            // The bot walks toward the chosen cell with a direct 0.24 horizontal push, jumping if
            // the cell is higher. It returns false because the bot has not yet cleared the block,
            // so the caller must retry on later ticks.
            if (bestStand != null) {
                double tx = bestStand.getX() + 0.5;
                double ty = bestStand.getY();
                double tz = bestStand.getZ() + 0.5;
                bot.getNavigation().moveTo(tx, ty, tz, 1.25);
                Vec3 push = new Vec3(tx - bot.getX(), 0, tz - bot.getZ());
                if (push.lengthSqr() > 0.0001) {
                    Vec3 step = push.normalize().scale(0.24);
                    bot.setDeltaMovement(step.x, bot.getDeltaMovement().y, step.z);
                    if (bestStand.getY() > bot.getBlockY()) tryJump(bot);
                }
                return false;
            }
            // With no cell to stand on, the bot is teleported horizontally 0.92 from the block's
            // centre, on the side it already occupies. If it stands exactly on the centre, it goes
            // toward +X.
            Vec3 away = bot.position().subtract(Vec3.atBottomCenterOf(blockPos));
            Vec3 flat = new Vec3(away.x, 0, away.z);
            Vec3 dir = flat.lengthSqr() > 0.0001 ? flat.normalize() : new Vec3(1, 0, 0);
            bot.setPos(blockPos.getX() + 0.5 + dir.x * 0.92, bot.getY(), blockPos.getZ() + 0.5 + dir.z * 0.92);
            return !blockBox.intersects(bot.getBoundingBox());
        }
        return true;
    }

    // --- pickup & targeting ---

    public static int collectNearby(ServerLevel level, LanrerexEntity bot, double radius) {
        int collected = 0;
        // Considers item entities that are alive, have no pickup delay, and don't carry the
        // owner-gift tag, so gifts meant for the owner are never taken back.
        for (ItemEntity itemEntity : level.getEntitiesOfClass(ItemEntity.class,
                bot.getBoundingBox().inflate(radius),
                e -> e.isAlive()
                    && !e.hasPickUpDelay()
                    && !e.entityTags().contains("lanrerex_gift_for_owner"))) {
            // A squared distance of 3.5, about 1.87 blocks, counts as pickup reach.
            if (bot.distanceToSqr(itemEntity) <= 3.5) {
                ItemStack stack = itemEntity.getItem();
                if (stack.isEmpty()) continue;
                // In survival player mode, only as many items as fit are taken. Otherwise the
                // whole stack is taken. The copy carries that count, the entity's stack shrinks by
                // the same amount, and the entity is discarded if empty or updated if not.
                int fit = bot.isSurvivalPlayerMode() ? bot.getInsertableCount(stack) : stack.getCount();
                if (fit <= 0) continue;
                ItemStack taken = stack.copy();
                taken.setCount(fit);
                bot.addToInventory(taken);
                stack.shrink(fit);
                if (stack.isEmpty()) {
                    itemEntity.discard();
                } else {
                    itemEntity.setItem(stack);
                }
                // Counts item entities absorbed, not items. XP orbs in the same radius are handled
                // afterwards and are not included in this count.
                collected++;
            } else if (bot.distanceToSqr(itemEntity) <= radius * radius && !bot.isBusy()) {
                bot.getNavigation().moveTo(itemEntity, 1.2);
            }
        }
        collectNearbyXpOrbs(level, bot, radius);
        return collected;
    }

    /**
     * Absorbs XP orbs like a player: repair Mending gear first (2 durability per XP), then level XP.
     */
    public static int collectNearbyXpOrbs(ServerLevel level, LanrerexEntity bot, double radius) {
        // A null level, a null bot, or a dead bot gives 0.
        if (level == null || bot == null || !bot.isAlive()) {
            return 0;
        }
        int xpGained = 0;
        AABB searchBox = bot.getBoundingBox().inflate(radius);
        for (ExperienceOrb orb : level.getEntitiesOfClass(
                ExperienceOrb.class, searchBox, e -> e.isAlive() && e.getValue() > 0)) {
            // An orb is absorbed when it overlaps the bot's box, grown by 1 horizontally and 0.5
            // vertically, and canTakeXpOrb allows it. Mending repairs use the value first, and
            // only the remainder becomes XP.
            if (bot.getBoundingBox().inflate(1.0, 0.5, 1.0).intersects(orb.getBoundingBox())
                    && bot.canTakeXpOrb()) {
                int val = orb.getValue();
                int remaining = repairMendingEquipment(bot, val);
                if (remaining > 0) {
                    bot.addXp(remaining);
                }
                bot.onXpOrbCollected();
                level.playSound(
                    null,
                    bot.blockPosition(),
                    SoundEvents.EXPERIENCE_ORB_PICKUP,
                    SoundSource.PLAYERS,
                    0.2f,
                    (level.getRandom().nextFloat() - level.getRandom().nextFloat()) * 0.35f + 0.9f);
                orb.discard();
                // Adds the orb's full value, including any part spent on repairs.
                xpGained += val;
            } else if (bot.isSurvivalPlayerMode()) {
                // In survival player mode, orbs with a player within 6 blocks are left alone, so
                // the player's own pull is not contested.
                if (level.getNearestPlayer(orb, 6.0) != null) {
                    continue;
                }
                Vec3 pull = new Vec3(
                    bot.getX() - orb.getX(),
                    bot.getY() + bot.getEyeHeight() * 0.5 - orb.getY(),
                    bot.getZ() - orb.getZ());
                double lenSq = pull.lengthSqr();
                if (lenSq > 0.01 && lenSq <= 6 * 6) {
                    // Pull strength is (1 − d/6)² × 0.1 toward the bot's mid-height. At d = 3 that
                    // adds 0.025 per tick. Orbs closer than 0.1 or farther than 6 get no pull.
                    double scale = 1.0 - Math.sqrt(lenSq) / 6.0;
                    orb.setDeltaMovement(orb.getDeltaMovement().add(pull.normalize().scale(scale * scale * 0.1)));
                }
            }
        }
        return xpGained;
    }

    /** Returns leftover XP after the orb value is spent on Mending repairs (1 XP = 2 durability). */
    private static int repairMendingEquipment(LanrerexEntity bot, int xpValue) {
        int rem = xpValue;
        // Walks the equipment slots in enum order and stops once the XP is used up.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (rem <= 0) {
                break;
            }
            ItemStack eq = bot.getItemBySlot(slot);
            if (eq.isEmpty() || !eq.isDamaged()) {
                continue;
            }
            if (getEnchantLevel(eq, Enchantments.MENDING) <= 0) {
                continue;
            }
            // Repairs min(2 × xp, damage) and charges the ceiling of half the repair. With 5 XP
            // and 3 damage, 3 points are repaired, 2 XP are spent, and 3 XP remain.
            int repairable = Math.min(rem * 2, eq.getDamageValue());
            if (repairable <= 0) {
                continue;
            }
            eq.setDamageValue(eq.getDamageValue() - repairable);
            int xpUsed = (repairable + 1) / 2;
            rem = Math.max(0, rem - xpUsed);
            // Copies the new damage onto the first damaged Mending inventory stack of the same
            // item, so the inventory copy keeps step with the equipped one.
            for (ItemStack inv : bot.getBotInventory()) {
                if (inv.isEmpty() || !inv.is(eq.getItem())) {
                    continue;
                }
                if (!inv.isDamaged() || getEnchantLevel(inv, Enchantments.MENDING) <= 0) {
                    continue;
                }
                inv.setDamageValue(eq.getDamageValue());
                break;
            }
        }
        return rem;
    }

    public static BlockPos findBlockSpiral(ServerLevel level, LanrerexEntity bot, int radius,
                                           int yRange, Predicate<BlockState> test) {
        BlockPos origin = bot.blockPosition();
        // Scans square rings of radius 0 up to radius, and dy from −yRange to +yRange within each
        // column. Ring 0 is the bot's own column, and nearer rings always win. Within a ring the
        // order follows the coordinates, not true distance. Unloaded cells are skipped, and null
        // means no match.
        for (int r = 0; r <= radius; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (Math.abs(dx) != r && Math.abs(dz) != r) continue;
                    for (int dy = -yRange; dy <= yRange; dy++) {
                        BlockPos check = origin.offset(dx, dy, dz);
                        if (!level.isLoaded(check)) continue;
                        if (test.test(level.getBlockState(check))) return check;
                    }
                }
            }
        }
        return null;
    }

    // --- facing ---

    public static void faceCoords(LanrerexEntity bot, double tx, double ty, double tz) {
        double dx = tx - bot.getX();
        double dy = ty - bot.getEyeY();
        double dz = tz - bot.getZ();
        // A target almost straight above or below leaves the yaw undefined, so the rotation is
        // left unchanged.
        double horiz = Math.sqrt(dx * dx + dz * dz);
        if (horiz < 0.0001) return;
        // Converts atan2 to Minecraft yaw by subtracting 90°. A target toward +Z gives atan2(1,0)
        // = 90°, so the yaw is 0.
        float targetYaw = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90f;
        bot.setYRot(targetYaw);
        // The body eases 45% of the way toward the new yaw. Head and facing snap directly.
        bot.yBodyRot = Mth.rotLerp(0.45f, bot.yBodyRot, targetYaw);
        bot.setYHeadRot(targetYaw);
        // Pitch is the negative elevation angle, clamped to ±75°, so a target above gives a
        // negative, upward-looking pitch.
        bot.setXRot(Mth.clamp((float) -Math.toDegrees(Math.atan2(dy, horiz)), -75f, 75f));
    }

    public static void facePos(LanrerexEntity bot, BlockPos pos) {
        // Aims at the centre of the block.
        faceCoords(bot, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
    }

    public static void faceEntity(LanrerexEntity bot, net.minecraft.world.entity.Entity e) {
        // Aims at the entity's eye height. A null entity is ignored.
        if (e != null) faceCoords(bot, e.getX(), e.getEyeY(), e.getZ());
    }

    // --- owner sight line ---

    public static boolean evadeOwnerWorkRay(ServerLevel level, LanrerexEntity bot, Player owner) {
        // Acts only when the owner is alive, in the same level, and within 6 blocks (36 squared).
        if (owner == null || owner.level() != level || !owner.isAlive() || bot.distanceToSqr(owner) > 36.0) {
            return false;
        }
        BlockPos workBlock = bot.getLearning().getActiveOwnerWorkBlock();
        // The first trigger is standing on or near the owner's active work block: the box grown by
        // 0.55 touches it, or the bot is within about 1.84 blocks of its centre.
        boolean blockingWorkBlock = workBlock != null
            && (bot.getBoundingBox().inflate(0.55).intersects(new AABB(workBlock))
                || bot.distanceToSqr(Vec3.atCenterOf(workBlock)) <= 3.4);
        Vec3 eye = owner.getEyePosition();
        Vec3 look = owner.getLookAngle();
        Vec3 rayEnd = eye.add(look.scale(4.6));
        ItemStack main = owner.getMainHandItem();
        boolean ownerWorkingHand = owner.swinging
            || isDiggerTool(main)
            || main.getItem() instanceof BlockItem
            || owner.getOffhandItem().getItem() instanceof BlockItem;
        // The second trigger needs the owner to look busy (swinging, holding a digger tool, or a
        // block item in either hand). The bot must be within about 4.24 blocks, with its box grown
        // by 0.38 cut by the owner's 4.6-block look ray.
        boolean blockingCrosshair = ownerWorkingHand
            && bot.distanceToSqr(owner) <= 18.0
            && bot.getBoundingBox().inflate(0.38).clip(eye, rayEnd).isPresent();
        if (!blockingWorkBlock && !blockingCrosshair) {
            return false;
        }
        Vec3 flatLook = new Vec3(look.x, 0, look.z);
        // The sidestep axis is the horizontal look turned 90°. When the owner looks straight up or
        // down, +X is used.
        Vec3 perp = flatLook.lengthSqr() > 0.0001
            ? new Vec3(-flatLook.z, 0, flatLook.x).normalize()
            : new Vec3(1, 0, 0);
        Vec3 rel = bot.position().subtract(owner.position());
        // Tries the side the bot already stands on first, then the other side. On each side it
        // tries steps of 2.3 and then 1.6, at dy 0, +1, −1.
        double firstSign = rel.dot(perp) >= 0 ? 1.0 : -1.0;
        for (double sign : new double[]{firstSign, -firstSign}) {
            for (double step : new double[]{2.3, 1.6}) {
                double tx = bot.getX() + perp.x * sign * step;
                double tz = bot.getZ() + perp.z * sign * step;
                for (int dy : new int[]{0, 1, -1}) {
                    BlockPos cand = BlockPos.containing(tx, bot.getY() + dy, tz);
                    // Skips cells within 1.5 blocks (2.25 squared) of the work block, cells the
                    // bot can't stand on or in, and hazard cells.
                    if (workBlock != null && cand.distSqr(workBlock) <= 2.25) {
                        continue;
                    }
                    if (!ModdedWorldAdapter.canStandOn(level, cand.below(), bot)
                        || !ModdedWorldAdapter.canStandAt(level, cand, bot)
                        || ModdedWorldAdapter.isHazardBlock(level, cand, level.getBlockState(cand), bot)) {
                        continue;
                    }
                    // Navigation is stopped first so it doesn't override the move control's wanted
                    // position on the next tick.
                    bot.getNavigation().stop();
                    bot.getMoveControl().setWantedPosition(
                        cand.getX() + 0.5,
                        cand.getY(),
                        cand.getZ() + 0.5,
                        1.22);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Searches rings of radius 1 to 3 around the anchor, never its own cell, with dy from +1 down
     * to −2. Returns the centre of the first loaded standable cell, or the anchor's own position
     * if none is found.
     */
    public static Vec3 findSafeTeleportPos(ServerLevel level, LanrerexEntity bot, Entity anchor) {
        BlockPos center = anchor.blockPosition();
        for (int r = 1; r <= 3; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (Math.abs(dx) != r && Math.abs(dz) != r) continue;
                    for (int dy = 1; dy >= -2; dy--) {
                        BlockPos cand = center.offset(dx, dy, dz);
                        if (!level.isLoaded(cand)) continue;
                        if (!ModdedWorldAdapter.canStandOn(level, cand.below(), bot)
                            || !ModdedWorldAdapter.canStandAt(level, cand, bot)) {
                            continue;
                        }
                        return new Vec3(cand.getX() + 0.5, cand.getY(), cand.getZ() + 0.5);
                    }
                }
            }
        }
        return anchor.position();
    }

    // --- inventory ---

    public static int countItem(LanrerexEntity bot, Item item) {
        // Sums the counts of every stack of the item.
        return bot.getBotInventory().stream().filter(s -> s.is(item)).mapToInt(ItemStack::getCount).sum();
    }

    public static boolean hasItem(LanrerexEntity bot, Item item) {
        return bot.getBotInventory().stream().anyMatch(s -> s.is(item));
    }

    public static boolean hasItemOfType(LanrerexEntity bot, Class<?> cls) {
        // Matches by the item's class, so subclasses also count.
        return bot.getBotInventory().stream().anyMatch(s -> cls.isInstance(s.getItem()));
    }

    public static boolean hasAnyPickaxeTool(LanrerexEntity bot) {
        return bot.getBotInventory().stream().anyMatch(BotUtils::isPickaxe);
    }

    /**
     * Ranks pickaxes by effective speed on plain stone for this bot, and returns the list's own
     * stack or EMPTY.
     */
    public static ItemStack getBestPickaxe(LanrerexEntity bot) {
        return bot.getBotInventory().stream()
            .filter(BotUtils::isPickaxe)
            .max(Comparator.comparingDouble(s -> ModdedWorldAdapter.getEffectiveToolSpeed(bot, s, Blocks.STONE.defaultBlockState())))
            .orElse(ItemStack.EMPTY);
    }

    /**
     * The kinds the crafting chain can produce. There is no shovel kind.
     */
    public enum ToolKind {
        PICKAXE,
        AXE,
        SWORD,
        HOE
    }

    public static boolean matchesToolKind(ItemStack stack, ToolKind kind) {
        if (stack == null || stack.isEmpty()) return false;
        return switch (kind) {
            case PICKAXE -> isPickaxe(stack);
            case AXE -> isAxe(stack);
            // SWORD also covers tridents and any item with a positive weapon score.
            case SWORD -> isSword(stack) || stack.getItem() instanceof net.minecraft.world.item.TridentItem
                || ModdedWorldAdapter.getWeaponScore(stack) > 0;
            case HOE -> isHoe(stack);
        };
    }

    public static boolean hasToolOfKind(LanrerexEntity bot, ToolKind kind) {
        return bot.getBotInventory().stream().anyMatch(s -> matchesToolKind(s, kind));
    }

    public static boolean hasPickaxeForBlock(LanrerexEntity bot, BlockState state) {
        // Null or air needs no tool, so it returns true.
        if (state == null || state.isAir()) return true;
        // A block that drops without the correct tool still asks for some pickaxe.
        if (!state.requiresCorrectToolForDrops()) return hasAnyPickaxeTool(bot);
        for (ItemStack s : bot.getBotInventory()) {
            // Any stack that is correct for the block counts, not only pickaxes.
            if (!s.isEmpty() && s.isCorrectToolForDrops(state)) return true;
        }
        return false;
    }

    public static boolean hasPlacedCraftingTableNear(ServerLevel level, LanrerexEntity bot) {
        return level != null
            && bot != null
            && findBlockSpiral(level, bot, 4, 2, s -> s.is(Blocks.CRAFTING_TABLE)) != null;
    }

    public static boolean tryPlaceCraftingTableNear(ServerLevel level, LanrerexEntity bot) {
        // A table already nearby counts as success without placing another.
        if (hasPlacedCraftingTableNear(level, bot)) return true;
        // Gated by AI flag 4, and requires a crafting table item in the inventory.
        if (!bot.isAiFlagEnabled(4) || !hasItem(bot, Items.CRAFTING_TABLE)) {
            return false;
        }
        BlockPos center = bot.blockPosition();
        // Tries the four horizontal neighbours at the bot's height, using the same checks as
        // placeBlock, which consumes the table item.
        for (net.minecraft.core.Direction dir : net.minecraft.core.Direction.Plane.HORIZONTAL) {
            BlockPos cand = center.relative(dir);
            if (!level.isInWorldBounds(cand) || !level.isLoaded(cand)) continue;
            if (!level.isEmptyBlock(cand) && !level.getBlockState(cand).canBeReplaced()) continue;
            if (!hasGroundSupport(level, cand)) continue;
            if (placeBlock(level, bot, cand, Blocks.CRAFTING_TABLE.defaultBlockState()) == PlaceResult.PLACED) {
                return true;
            }
        }
        return false;
    }

    public static boolean ensurePickaxeForBlock(ServerLevel level, LanrerexEntity bot, BlockState state) {
        // Escalates in order: a tool already held, one correct tool withdrawn from the shared
        // base, then crafting if AI flag 32 is set.
        if (hasPickaxeForBlock(bot, state)) return true;
        SquadCoordinator.withdrawFromSharedBase(
            level, bot, s -> !s.isEmpty() && s.isCorrectToolForDrops(state), 1);
        if (hasPickaxeForBlock(bot, state)) return true;
        if (!bot.isAiFlagEnabled(32)) return false;
        // A survival bot with no table nearby first tops planks up to 4 from logs, turns 4 planks
        // into a table if it has none, and places it. If placement fails, the method aborts.
        if (bot.isSurvivalPlayerMode() && !hasPlacedCraftingTableNear(level, bot)) {
            if (!hasItem(bot, Items.CRAFTING_TABLE) && countTagItems(bot, ItemTags.PLANKS) < 4) craftPlanksFromLogs(bot, 4);
            if (!hasItem(bot, Items.CRAFTING_TABLE) && countTagItems(bot, ItemTags.PLANKS) >= 4
                && consumeMatching(bot, s -> s.is(ItemTags.PLANKS), 4) == 4) {
                bot.addToInventory(new ItemStack(Items.CRAFTING_TABLE, 1));
            }
            if (!tryPlaceCraftingTableNear(level, bot)) return false;
        }
        // Tries diamond, then iron, then stone. Each tier needs 3 materials and 2 sticks, and
        // sticks may be crafted before the tier is found unsuitable. Materials are consumed only
        // when the resulting pick can harvest the block. There is no wooden tier here.
        if (countItem(bot, Items.DIAMOND) >= 3 && craftSticks(bot, 2)) {
            ItemStack diamondPick = new ItemStack(Items.DIAMOND_PICKAXE);
            if (!state.requiresCorrectToolForDrops() || diamondPick.isCorrectToolForDrops(state)) {
                consumeMatching(bot, s -> s.is(Items.DIAMOND), 3);
                consumeMatching(bot, s -> s.is(Items.STICK), 2);
                bot.addToInventory(diamondPick);
                return true;
            }
        }
        if (countItem(bot, Items.IRON_INGOT) >= 3 && craftSticks(bot, 2)) {
            ItemStack ironPick = new ItemStack(Items.IRON_PICKAXE);
            if (!state.requiresCorrectToolForDrops() || ironPick.isCorrectToolForDrops(state)) {
                consumeMatching(bot, s -> s.is(Items.IRON_INGOT), 3);
                consumeMatching(bot, s -> s.is(Items.STICK), 2);
                bot.addToInventory(ironPick);
                return true;
            }
        }
        java.util.function.Predicate<ItemStack> cobblePred = BotUtils::isCobblestoneItem;
        if (countMatching(bot, cobblePred) >= 3 && craftSticks(bot, 2)) {
            ItemStack stonePick = new ItemStack(Items.STONE_PICKAXE);
            if (!state.requiresCorrectToolForDrops() || stonePick.isCorrectToolForDrops(state)) {
                consumeMatching(bot, cobblePred, 3);
                consumeMatching(bot, s -> s.is(Items.STICK), 2);
                bot.addToInventory(stonePick);
                return true;
            }
        }
        return false;
    }

    /**
     * Sums the counts of non-empty stacks that pass the predicate.
     */
    public static int countMatching(LanrerexEntity bot, java.util.function.Predicate<ItemStack> pred) {
        return bot.getBotInventory().stream()
            .filter(s -> !s.isEmpty() && pred.test(s))
            .mapToInt(ItemStack::getCount)
            .sum();
    }

    public static int countTagItems(LanrerexEntity bot, TagKey<Item> tag) {
        return countMatching(bot, s -> s.is(tag));
    }

    public static int consumeMatching(LanrerexEntity bot, java.util.function.Predicate<ItemStack> pred, int maxCount) {
        // Consumes from stacks in list order until maxCount is reached, removing emptied stacks.
        // With stacks of 2 and 5 planks and a max of 4, the first stack is removed and the second
        // keeps 3. The return value may be less than maxCount.
        if (maxCount <= 0) return 0;
        bot.flushOpenInventoryMenu();
        int consumed = 0;
        for (Iterator<ItemStack> it = bot.getBotInventory().iterator(); it.hasNext() && consumed < maxCount; ) {
            ItemStack stack = it.next();
            if (stack.isEmpty() || !pred.test(stack)) continue;
            int take = Math.min(stack.getCount(), maxCount - consumed);
            stack.shrink(take);
            consumed += take;
            if (stack.isEmpty()) {
                it.remove();
            }
        }
        // Equipment and the open menu are synced only when something was actually removed.
        if (consumed > 0) {
            bot.reconcileEquippedWithInventory();
            bot.refreshOpenInventoryMenu();
        }
        return consumed;
    }

    public static boolean craftPlanksFromLogs(LanrerexEntity bot, int minPlanks) {
        int curPlanks = countTagItems(bot, ItemTags.PLANKS);
        // Each round uses up one log of the first log type found and adds 4 matching planks.
        // Starting from 1 plank with a target of 4, one log gives 5. It stops when logs run out.
        // The result is true without crafting if there are already enough planks.
        while (curPlanks < minPlanks && countTagItems(bot, ItemTags.LOGS) > 0) {
            Item matchedLog = null;
            for (ItemStack s : bot.getBotInventory()) {
                if (!s.isEmpty() && s.is(ItemTags.LOGS)) {
                    matchedLog = s.getItem();
                    break;
                }
            }
            if (matchedLog == null || !bot.consumeOneItem(matchedLog)) break;
            bot.addToInventory(new ItemStack(resolvePlanksForLog(matchedLog), 4));
            curPlanks += 4;
        }
        return curPlanks >= minPlanks;
    }

    public static Item resolvePlanksForLog(Item logItem) {
        // Maps logs, wood and stripped variants to their planks, and nether stems and hyphae to
        // theirs. Null or any item not listed gives oak planks.
        if (logItem == null) return Items.OAK_PLANKS;
        if (logItem == Items.SPRUCE_LOG || logItem == Items.STRIPPED_SPRUCE_LOG
            || logItem == Items.SPRUCE_WOOD || logItem == Items.STRIPPED_SPRUCE_WOOD) {
            return Items.SPRUCE_PLANKS;
        }
        if (logItem == Items.BIRCH_LOG || logItem == Items.STRIPPED_BIRCH_LOG
            || logItem == Items.BIRCH_WOOD || logItem == Items.STRIPPED_BIRCH_WOOD) {
            return Items.BIRCH_PLANKS;
        }
        if (logItem == Items.JUNGLE_LOG || logItem == Items.STRIPPED_JUNGLE_LOG
            || logItem == Items.JUNGLE_WOOD || logItem == Items.STRIPPED_JUNGLE_WOOD) {
            return Items.JUNGLE_PLANKS;
        }
        if (logItem == Items.ACACIA_LOG || logItem == Items.STRIPPED_ACACIA_LOG
            || logItem == Items.ACACIA_WOOD || logItem == Items.STRIPPED_ACACIA_WOOD) {
            return Items.ACACIA_PLANKS;
        }
        if (logItem == Items.DARK_OAK_LOG || logItem == Items.STRIPPED_DARK_OAK_LOG
            || logItem == Items.DARK_OAK_WOOD || logItem == Items.STRIPPED_DARK_OAK_WOOD) {
            return Items.DARK_OAK_PLANKS;
        }
        if (logItem == Items.MANGROVE_LOG || logItem == Items.STRIPPED_MANGROVE_LOG
            || logItem == Items.MANGROVE_WOOD || logItem == Items.STRIPPED_MANGROVE_WOOD) {
            return Items.MANGROVE_PLANKS;
        }
        if (logItem == Items.CHERRY_LOG || logItem == Items.STRIPPED_CHERRY_LOG
            || logItem == Items.CHERRY_WOOD || logItem == Items.STRIPPED_CHERRY_WOOD) {
            return Items.CHERRY_PLANKS;
        }
        if (logItem == Items.CRIMSON_STEM || logItem == Items.STRIPPED_CRIMSON_STEM
            || logItem == Items.CRIMSON_HYPHAE || logItem == Items.STRIPPED_CRIMSON_HYPHAE) {
            return Items.CRIMSON_PLANKS;
        }
        if (logItem == Items.WARPED_STEM || logItem == Items.STRIPPED_WARPED_STEM
            || logItem == Items.WARPED_HYPHAE || logItem == Items.STRIPPED_WARPED_HYPHAE) {
            return Items.WARPED_PLANKS;
        }
        return Items.OAK_PLANKS;
    }

    public static boolean craftSticks(LanrerexEntity bot, int minSticks) {
        int curSticks = countItem(bot, Items.STICK);
        // Each round makes sure there are at least 2 planks, uses exactly 2, and adds 4 sticks.
        // Needing 2 sticks from none takes one round and leaves 4. It stops if planks can't be
        // obtained.
        while (curSticks < minSticks) {
            if (!craftPlanksFromLogs(bot, 2)) break;
            if (consumeMatching(bot, s -> s.is(ItemTags.PLANKS), 2) != 2) break;
            bot.addToInventory(new ItemStack(Items.STICK, 4));
            curSticks += 4;
        }
        return curSticks >= minSticks;
    }

    /**
     * Survival tool chain: place a crafting table if needed, then craft the best affordable tool
     * (diamond, iron, stone, wood).
     */
    public static boolean ensureOrCraftTool(ServerLevel level, LanrerexEntity bot, ToolKind kind, boolean manualFallback) {
        // First checks the inventory, then withdraws one matching tool from the shared base.
        if (hasToolOfKind(bot, kind)) return true;
        SquadCoordinator.withdrawFromSharedBase(level, bot, s -> matchesToolKind(s, kind), 1);
        if (hasToolOfKind(bot, kind)) return true;

        // Pickaxes and axes need 3 head materials, swords and hoes need 2. Swords need 1 stick,
        // the rest need 2.
        int headNeed = (kind == ToolKind.PICKAXE || kind == ToolKind.AXE) ? 3 : 2;
        int stickNeed = kind == ToolKind.SWORD ? 1 : 2;

        if (bot.isAiFlagEnabled(32)) {
            // Outside survival player mode, the table is assumed present. In survival, a table is
            // crafted from planks if needed and then placed nearby.
            boolean hasTable = !bot.isSurvivalPlayerMode() || hasPlacedCraftingTableNear(level, bot);
            if (!hasTable) {
                if (!hasItem(bot, Items.CRAFTING_TABLE) && countTagItems(bot, ItemTags.PLANKS) < 4) {
                    craftPlanksFromLogs(bot, 4);
                }
                if (!hasItem(bot, Items.CRAFTING_TABLE) && countTagItems(bot, ItemTags.PLANKS) >= 4
                    && consumeMatching(bot, s -> s.is(ItemTags.PLANKS), 4) == 4) {
                    bot.addToInventory(new ItemStack(Items.CRAFTING_TABLE, 1));
                }
                hasTable = tryPlaceCraftingTableNear(level, bot);
            }
            if (hasTable) {
                // Tiers are tried from best to worst: diamond, iron, stone, then wood, using the
                // first the inventory can afford.
                if (countItem(bot, Items.DIAMOND) >= headNeed && craftSticks(bot, stickNeed)) {
                    consumeMatching(bot, s -> s.is(Items.DIAMOND), headNeed);
                    consumeMatching(bot, s -> s.is(Items.STICK), stickNeed);
                    bot.addToInventory(new ItemStack(switch (kind) {
                        case PICKAXE -> Items.DIAMOND_PICKAXE;
                        case AXE -> Items.DIAMOND_AXE;
                        case SWORD -> Items.DIAMOND_SWORD;
                        case HOE -> Items.DIAMOND_HOE;
                    }));
                    return true;
                }
                if (countItem(bot, Items.IRON_INGOT) >= headNeed && craftSticks(bot, stickNeed)) {
                    consumeMatching(bot, s -> s.is(Items.IRON_INGOT), headNeed);
                    consumeMatching(bot, s -> s.is(Items.STICK), stickNeed);
                    bot.addToInventory(new ItemStack(switch (kind) {
                        case PICKAXE -> Items.IRON_PICKAXE;
                        case AXE -> Items.IRON_AXE;
                        case SWORD -> Items.IRON_SWORD;
                        case HOE -> Items.IRON_HOE;
                    }));
                    return true;
                }
                java.util.function.Predicate<ItemStack> cobblePred = BotUtils::isCobblestoneItem;
                if (countMatching(bot, cobblePred) >= headNeed && craftSticks(bot, stickNeed)) {
                    consumeMatching(bot, cobblePred, headNeed);
                    consumeMatching(bot, s -> s.is(Items.STICK), stickNeed);
                    bot.addToInventory(new ItemStack(switch (kind) {
                        case PICKAXE -> Items.STONE_PICKAXE;
                        case AXE -> Items.STONE_AXE;
                        case SWORD -> Items.STONE_SWORD;
                        case HOE -> Items.STONE_HOE;
                    }));
                    return true;
                }
                // Sticks come first because craftSticks uses up planks. The plank count for the
                // head is checked after that.
                if (craftSticks(bot, stickNeed) && craftPlanksFromLogs(bot, headNeed)) {
                    consumeMatching(bot, s -> s.is(ItemTags.PLANKS), headNeed);
                    consumeMatching(bot, s -> s.is(Items.STICK), stickNeed);
                    bot.addToInventory(new ItemStack(switch (kind) {
                        case PICKAXE -> Items.WOODEN_PICKAXE;
                        case AXE -> Items.WOODEN_AXE;
                        case SWORD -> Items.WOODEN_SWORD;
                        case HOE -> Items.WOODEN_HOE;
                    }));
                    return true;
                }
            }
        }

        // When manualFallback is set and the bot is not in survival player mode, a wooden tool is
        // granted for free, even when AI flag 32 is off.
        if (manualFallback && !bot.isSurvivalPlayerMode()) {
            bot.addToInventory(new ItemStack(switch (kind) {
                case PICKAXE -> Items.WOODEN_PICKAXE;
                case AXE -> Items.WOODEN_AXE;
                case SWORD -> Items.WOODEN_SWORD;
                case HOE -> Items.WOODEN_HOE;
            }));
            return true;
        }
        return false;
    }

    // --- bridge walker ---

    public static class BridgeWalker {
        /**
         * Cycles PLACE_AHEAD, WALK, BREAK_BEHIND each tick. DONE and FAILED are terminal. Call
         * tick once per server tick on a dedicated instance for each crossing.
         */
        public enum State { PLACE_AHEAD, WALK, BREAK_BEHIND, DONE, FAILED }

        private final BlockPos destination;
        private final BlockState bridgeMat;
        /**
         * The walker begins by laying blocks ahead.
         */
        private State state = State.PLACE_AHEAD;
        /**
         * Counts ticks within the current state and is reset on each transition.
         */
        private int timer = 0;
        /**
         * Counts all ticks and is never reset. Past 2400, the walker fails.
         */
        private int safetyCounter = 0;
        /**
         * Positions this walker placed, oldest first. Only these are removed later, so blocks
         * already in the world are never broken.
         */
        private final LinkedList<BlockPos> laid = new LinkedList<>();

        public BridgeWalker(BlockPos destination, BlockState material) {
            this.destination = destination;
            this.bridgeMat = material;
        }

        public boolean tick(ServerLevel level, LanrerexEntity bot) {
            timer++;
            safetyCounter++;
            // The safety limit is checked before the terminal states, so a walker ticked past 2400
            // reports FAILED even after DONE.
            if (safetyCounter > 2400) { state = State.FAILED; return false; }
            if (state == State.DONE || state == State.FAILED) return state == State.DONE;
            // Arrival within 3 blocks (9 squared) removes every block still recorded and finishes.
            if (bot.blockPosition().distSqr(destination) <= 9) { cleanupAll(level); state = State.DONE; return true; }
            switch (state) {
                case PLACE_AHEAD -> { doPlaceAhead(level, bot); }
                case WALK -> { doWalk(level, bot); }
                case BREAK_BEHIND -> { doBreakBehind(level, bot); }
            }
            return false;
        }

        private void doPlaceAhead(ServerLevel level, LanrerexEntity bot) {
            // Places under the cells one and two steps ahead, one level below the bot's feet,
            // every tick. The bot crouches and faces the nearer cell. After 4 ticks it switches to
            // WALK.
            Vec3 dir = dirTo(bot, destination);
            BlockPos origin = bot.blockPosition();
            BlockPos ground1 = offsetGround(origin, dir, 1).below();
            BlockPos ground2 = offsetGround(origin, dir, 2).below();
            placeBridgeBlock(level, ground1);
            placeBridgeBlock(level, ground2);
            facePos(bot, ground1);
            bot.setCrouching(true);
            bot.swingMainHand();
            if (timer >= 4) { timer = 0; state = State.WALK; }
        }

        private void doWalk(ServerLevel level, LanrerexEntity bot) {
            Vec3 dir = dirTo(bot, destination);
            // Walks to the cell one step ahead at the same height. It moves on when the bot
            // reaches that cell or after 20 ticks.
            BlockPos ground = offsetGround(bot.blockPosition(), dir, 1);
            bot.getNavigation().moveTo(ground.getX() + 0.5, ground.getY(), ground.getZ() + 0.5, 1.2);
            if (bot.blockPosition().equals(ground) || timer >= 20) { timer = 0; state = State.BREAK_BEHIND; }
        }

        private void doBreakBehind(ServerLevel level, LanrerexEntity bot) {
            // Removes at most the oldest recorded block per cycle, and only once the bot is
            // farther than squared distance 2 from it, which keeps the block it stands beside. The
            // entry is dropped even if the block has already gone.
            if (!laid.isEmpty()) {
                BlockPos oldest = laid.peekFirst();
                if (bot.blockPosition().distSqr(oldest) > 2.0) {
                    if (!level.isEmptyBlock(oldest)) level.destroyBlock(oldest, false, null);
                    laid.removeFirst();
                }
            }
            timer = 0;
            state = State.PLACE_AHEAD;
        }

        private boolean placeBridgeBlock(ServerLevel level, BlockPos pos) {
            // Fills only cells that are empty or replaceable with air beneath, so the bridge spans
            // gaps and leaves solid ground untouched. Only the cells filled this way are recorded.
            if ((level.isEmptyBlock(pos) || level.getBlockState(pos).canBeReplaced())
                && level.isEmptyBlock(pos.below())) {
                level.setBlock(pos, bridgeMat, Block.UPDATE_ALL);
                laid.addLast(pos);
                return true;
            }
            return false;
        }

        private void cleanupAll(ServerLevel level) {
            // Destroys the recorded blocks without drops and clears the list.
            for (BlockPos blockpos : laid) {
                if (!level.isEmptyBlock(blockpos)) {
                    level.destroyBlock(blockpos, false, null);
                }
            }
            laid.clear();
        }

        private Vec3 dirTo(LanrerexEntity bot, BlockPos dest) {
            // Gives the horizontal unit vector from the bot's exact position toward the
            // destination's corner. Below 0.01 apart, it falls back to +X.
            double dx = dest.getX() - bot.getX();
            double dz = dest.getZ() - bot.getZ();
            double len = Math.sqrt(dx * dx + dz * dz);
            return len < 0.01 ? new Vec3(1, 0, 0) : new Vec3(dx / len, 0, dz / len);
        }

        private BlockPos offsetGround(BlockPos from, Vec3 dir, int steps) {
            // Rounds each axis separately. From (10, 64, 10) with direction (0.6, 0, 0.8), one
            // step gives (11, 64, 11) and two steps give (11, 64, 12).
            int x = (int) Math.round(from.getX() + dir.x * steps);
            int z = (int) Math.round(from.getZ() + dir.z * steps);
            return new BlockPos(x, from.getY(), z);
        }

        public boolean isDone() { return state == State.DONE; }
        public boolean isFailed() { return state == State.FAILED; }
    }
}
