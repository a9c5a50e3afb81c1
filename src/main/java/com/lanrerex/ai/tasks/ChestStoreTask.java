/*
 * Moves most of the bot's inventory into a storage container. start picks the container: it
 * searches from the home position when the bot is within 48 blocks of it, otherwise from the bot
 * itself, and it places a chest from inventory if the search finds nothing. tick walks the bot to
 * within 3 blocks of the container. It then, in a single tick, opens the lid, sorts each stack
 * into kept or stored, rebuilds the inventory from the kept list and sets deposited. Later ticks
 * hold the lid open before closing it and finishing, and cancel closes the lid if the deposit
 * already happened.
 */
package com.lanrerex.ai.tasks;

import com.lanrerex.ai.BotUtils;
import com.lanrerex.ai.RoamerTask;
import com.lanrerex.ai.SquadCoordinator;
import com.lanrerex.entity.LanrerexEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/**
 * Walks to a nearby storage container (placing a chest if none is found) and deposits
 * the bot's items there, keeping essential tools, weapons, armour, consumables and supplies.
 */
public class ChestStoreTask extends RoamerTask {

    private BlockPos chestPos = null;
    private int ticks = 0;
    private boolean deposited = false;
    private int lidHoldTicks = 0;

    @Override
    public String getName() { return "Storing Loot in Chest"; }

    @Override
    public void start(ServerLevel level, LanrerexEntity bot) {
        // 48 * 48 = 2304 is compared against a squared distance, so home is used while the bot is
        // less than 48 blocks away.
        BlockPos searchOrigin = bot.getHomePos() != null && bot.blockPosition().distSqr(bot.getHomePos()) < 48 * 48
                ? bot.getHomePos()
                : bot.blockPosition();

        chestPos = findContainerNear(level, searchOrigin, 20, !bot.isSurvivalPlayerMode());

        // Try to place a brand-new storage chest from inventory if nothing is nearby
        if (chestPos == null) {
            BlockPos placeAt = bot.blockPosition().offset(1, 0, 1);
            // Short-circuit order matters: consumeOneItem runs only when the diagonal spot at
            // +1,+1 is free or replaceable, so no chest is used up when it cannot be placed.
            if ((level.isEmptyBlock(placeAt) || level.getBlockState(placeAt).canBeReplaced())
                    && bot.consumeOneItem(Items.CHEST)) {
                // UPDATE_ALL updates neighbours and sends the change to clients.
                level.setBlock(placeAt, Blocks.CHEST.defaultBlockState(), Block.UPDATE_ALL);
                chestPos = placeAt;
                bot.msgOwner("§ePlaced a storage chest at " + placeAt.toShortString() + "!");
            }
        }

        if (chestPos == null) {
            bot.msgOwner("§cNo chest nearby and no space to place one!");
            fail();
        } else {
            bot.msgOwner("§eHeading to chest at " + chestPos.toShortString() + " to deposit loot...");
        }
    }

    @Override
    public void tick(ServerLevel level, LanrerexEntity bot) {
        if (chestPos == null) {
            fail();
            return;
        }

        ticks++;
        // The counter advances on every tick, including the lid-hold ticks after depositing.
        if (ticks > 300) { // Give up after 15 seconds
            bot.msgOwner("§cCould not reach chest in time.");
            fail();
            return;
        }

        if (deposited) {
            bot.getNavigation().stop();
            BotUtils.facePos(bot, chestPos);
            // lidHoldTicks starts at 10, so the lid closes and the task finishes on the tenth tick
            // after the deposit. Chest block event 1 with parameter 0 sets the opener count to
            // zero, which plays the closing animation.
            if (--lidHoldTicks <= 0) {
                if (level.isLoaded(chestPos)) {
                    level.blockEvent(chestPos, level.getBlockState(chestPos).getBlock(), 1, 0);
                    level.playSound(null, chestPos, SoundEvents.CHEST_CLOSE, SoundSource.BLOCKS, 0.8f, 1.0f);
                }
                finish();
            }
            return;
        }

        // 9.0 is a squared distance, so the bot walks until it is within 3 blocks of the container
        // centre.
        if (bot.distanceToSqr(Vec3.atCenterOf(chestPos)) > 9.0) {
            BotUtils.smartMoveTo(level, bot, chestPos, 2.5, false, true);
            return;
        }

        bot.getNavigation().stop();
        BotUtils.facePos(bot, chestPos);
        bot.swingMainHand();

        net.minecraft.world.Container container =
                SquadCoordinator.resolveStorageContainer(level, chestPos, !bot.isSurvivalPlayerMode());
        if (container == null) {
            bot.msgOwner("§cTarget container is missing or blocked!");
            fail();
            return;
        }

        // Event 1 with parameter 1 sets the opener count to one, so the lid shows open until the
        // deposited branch or cancel closes it.
        level.blockEvent(chestPos, level.getBlockState(chestPos).getBlock(), 1, 1);
        level.playSound(null, chestPos, SoundEvents.CHEST_OPEN, SoundSource.BLOCKS, 0.8f, 1.0f);

        // Clean selection: keep essentials, store non-combat items and organized supplies
        java.util.List<net.minecraft.world.item.ItemStack> kept = new java.util.ArrayList<>();
        boolean keptPick = false; boolean keptSword = false; boolean keptAxe = false;
        boolean keptShovel = false; boolean keptHoe = false; boolean keptBow = false;
        boolean keptWaterBucket = false; int keptArrows = 0; int keptFood = 0; int keptTorches = 0;

        int storedStacks = 0;

        for (net.minecraft.world.item.ItemStack stack : bot.getBotInventory()) {
            if (stack.isEmpty()) continue;

            // Keep one of each weapon and tool
            if (!keptSword && BotUtils.isSword(stack)) { keptSword = true; kept.add(stack); continue; }
            if (!keptPick && BotUtils.isPickaxe(stack)) { keptPick = true; kept.add(stack); continue; }
            if (!keptAxe && stack.getItem() instanceof net.minecraft.world.item.AxeItem) { keptAxe = true; kept.add(stack); continue; }
            if (!keptShovel && stack.getItem() instanceof net.minecraft.world.item.ShovelItem) { keptShovel = true; kept.add(stack); continue; }
            if (!keptHoe && stack.getItem() instanceof net.minecraft.world.item.HoeItem) { keptHoe = true; kept.add(stack); continue; }
            if (!keptBow && stack.getItem() instanceof net.minecraft.world.item.ProjectileWeaponItem) { keptBow = true; kept.add(stack); continue; }
            if (!keptWaterBucket && stack.is(Items.WATER_BUCKET)) { keptWaterBucket = true; kept.add(stack); continue; }

            // Keep arrows until at least 64 are kept
            if (stack.getItem() instanceof net.minecraft.world.item.ArrowItem && keptArrows < 64) { keptArrows += stack.getCount(); kept.add(stack); continue; }

            // Armour, offhand and critical consumables: shields, potions, totems, golden apples
            if (BotUtils.isArmor(stack)
                    || stack.getItem() instanceof net.minecraft.world.item.ShieldItem
                    || stack.getItem() instanceof net.minecraft.world.item.PotionItem
                    || stack.is(Items.TOTEM_OF_UNDYING)
                    || stack.is(Items.GOLDEN_APPLE)
                    || stack.is(Items.ENCHANTED_GOLDEN_APPLE)
                    || stack.is(Items.HONEY_BOTTLE)
                    || stack.is(Items.MILK_BUCKET)) {
                kept.add(stack);
                continue;
            }

            if (stack.has(net.minecraft.core.component.DataComponents.FOOD) && keptFood < 16) {
                keptFood += stack.getCount(); kept.add(stack); continue;
            }
            if (stack.is(Items.TORCH) && keptTorches < 32) {
                keptTorches += stack.getCount(); kept.add(stack); continue;
            }

            // Store or stack it neatly in the target container
            net.minecraft.world.item.ItemStack rem = insertIntoContainer(container, stack.copy());
            if (rem.getCount() < stack.getCount()) storedStacks++;
            if (!rem.isEmpty()) kept.add(rem);
        }

        // insertIntoContainer changes slot stacks in place through grow, so the container is
        // marked changed once after all edits.
        container.setChanged();

        // Replace inventory
        bot.getBotInventory().clear();
        bot.getBotInventory().addAll(kept);
        bot.reconcileEquippedWithInventory();

        bot.addXp(8);
        bot.msgOwner("§a✔ Stored " + storedStacks + " item stack(s) neatly in chest!");

        deposited = true;
        lidHoldTicks = 10;
    }

    @Override
    public void cancel(LanrerexEntity bot) {
        if (deposited && chestPos != null && bot.level() instanceof ServerLevel sl && sl.isLoaded(chestPos)) {
            sl.blockEvent(chestPos, sl.getBlockState(chestPos).getBlock(), 1, 0);
            sl.playSound(null, chestPos, SoundEvents.CHEST_CLOSE, SoundSource.BLOCKS, 0.8f, 1.0f);
        }
        super.cancel(bot);
    }

    /**
     * Scans square rings of growing radius r around center, visiting only cells on the ring's
     * edge, each at heights -4 to 4. Ring 0 is the centre column and ring r has 8r columns, so the
     * first hit is the nearest by the larger of |dx| and |dz|. Radius 20 checks up to 41 × 41 × 9
     * = 15129 positions.
     */
    private static BlockPos findContainerNear(ServerLevel level, BlockPos center, int radius, boolean ignoreBlocked) {
        for (int r = 0; r <= radius; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (Math.abs(dx) != r && Math.abs(dz) != r) continue;
                    for (int dy = -4; dy <= 4; dy++) {
                        BlockPos p = center.offset(dx, dy, dz);
                        if (SquadCoordinator.resolveStorageContainer(level, p, ignoreBlocked) != null) {
                            return p;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns what did not fit, which is empty when everything was stored. The first pass tops up
     * matching partial stacks, and the second puts what is left into the first empty slot that
     * accepts it. Example: 40 cobblestone with a slot holding 50 of 64 moves 14 into that slot and
     * sends the other 26 to an empty slot.
     */
    private static net.minecraft.world.item.ItemStack insertIntoContainer(net.minecraft.world.Container container,
            net.minecraft.world.item.ItemStack stack) {
        // First, stack into existing matches
        for (int i = 0; i < container.getContainerSize(); i++) {
            if (stack.isEmpty()) break;
            if (!container.canPlaceItem(i, stack)) continue;
            net.minecraft.world.item.ItemStack slot = container.getItem(i);
            if (!slot.isEmpty() && net.minecraft.world.item.ItemStack.isSameItemSameComponents(slot, stack)
                    && slot.getCount() < slot.getMaxStackSize()) {
                int move = Math.min(slot.getMaxStackSize() - slot.getCount(), stack.getCount());
                slot.grow(move);
                stack.shrink(move);
            }
        }
        // Then place into first empty compatible slot
        for (int i = 0; i < container.getContainerSize(); i++) {
            if (stack.isEmpty()) break;
            if (container.getItem(i).isEmpty() && container.canPlaceItem(i, stack)) {
                container.setItem(i, stack.copy());
                // Emptying the caller's stack makes the return value report that nothing is left.
                stack.setCount(0);
                break;
            }
        }
        return stack;
    }
}
