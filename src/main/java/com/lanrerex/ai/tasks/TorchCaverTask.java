/*
 * Finds dark air blocks with sturdy floors near the bot and places torches on them. This continues
 * until the target count is met, no valid spot remains, or torches run out. tick works as a small
 * state machine over targetSpot and stepTicks: pick the nearest valid spot, path to it, place the
 * torch within 3.5 blocks, or blacklist the spot if it is not reached within 180 ticks.
 * ensureTorchesAvailable runs before each step and can pull torches from the shared base, craft
 * them, or add them for free outside survival mode. Setting done ends the task.
 */
package com.lanrerex.ai.tasks;

import com.lanrerex.ai.BotUtils;
import com.lanrerex.ai.RoamerTask;
import com.lanrerex.ai.SquadCoordinator;
import com.lanrerex.ai.path.ApexPathfinder;
import com.lanrerex.ai.path.ModdedWorldAdapter;
import com.lanrerex.entity.LanrerexEntity;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Dark-cave & perimeter torch sweeper.
 */
public class TorchCaverTask extends RoamerTask {

    private final int targetTorches;
    private final Set<BlockPos> blacklisted = new HashSet<>();
    private BlockPos targetSpot = null;
    private int placedCount = 0;
    private int stepTicks = 0;

    public TorchCaverTask(int targetTorches) {
        // The target is at least 1, so a zero or negative request still places one torch.
        this.targetTorches = Math.max(1, targetTorches);
    }

    @Override
    public String getName() {
        return "light-up (" + placedCount + "/" + targetTorches + ")";
    }

    public int getRemainingCount() {
        // Never returns below 1, even once placedCount has reached the target.
        return Math.max(1, targetTorches - placedCount);
    }

    @Override
    public void start(ServerLevel level, LanrerexEntity bot) {
        if (!ensureTorchesAvailable(level, bot)) {
            bot.msgOwner("§eNeed Torches (or Coal/Charcoal + Sticks/Wood) to light up dark areas!");
            done = true;
            return;
        }
        bot.msgOwner("§e🔦 Sweeping dark caves & perimeters to place up to " + targetTorches + " torches!");
    }

    @Override
    public void tick(ServerLevel level, LanrerexEntity bot) {
        if (done) return;
        stepTicks++;

        // The spot is re-checked every tick because it may have become lit or filled since it was
        // chosen. Picking a new spot restarts the step timer.
        if (targetSpot == null || !isValidDarkSpot(level, targetSpot)) {
            targetSpot = findNextDarkSpot(level, bot);
            stepTicks = 0;
            if (targetSpot == null) {
                bot.equipBestWeapon();
                bot.msgOwner("§a✔ Area mob-proofed & illuminated! Placed " + placedCount + " torch(es).");
                if (placedCount > 0) bot.triggerEmote(2, 40);
                done = true;
                return;
            }
        }

        if (!ensureTorchesAvailable(level, bot)) {
            bot.equipBestWeapon();
            bot.msgOwner("§eOut of Torches & Coal — placed " + placedCount + " torch(es)!");
            done = true;
            return;
        }

        // 12.25 is 3.5 squared, compared between block positions.
        if (bot.blockPosition().distSqr(targetSpot) <= 12.25) {
            // If the torch cannot be consumed even after the availability check, the task simply
            // ends.
            if (bot.consumeOneItem(Items.TORCH)) {
                BotUtils.facePos(bot, targetSpot);
                bot.equipMainHandVisual(new ItemStack(Items.TORCH));
                bot.swingMainHand();
                // UPDATE_ALL updates neighbours and sends the change to clients.
                level.setBlock(targetSpot, Blocks.TORCH.defaultBlockState(), Block.UPDATE_ALL);
                level.playSound(null, targetSpot, SoundEvents.WOOD_PLACE, SoundSource.BLOCKS, 0.9f, 1.05f);
                placedCount++;
                bot.addXp(3);
                targetSpot = null;
                stepTicks = 0;

                if (placedCount >= targetTorches) {
                    bot.equipBestWeapon();
                    bot.triggerEmote(2, 45);
                    bot.msgOwner("§a✔ Completed lighting run (" + placedCount + " torches placed)!");
                    done = true;
                }
            } else {
                done = true;
            }
            return;
        }

        // The blacklist lasts for the life of the task, so findNextDarkSpot never offers this
        // unreachable spot again.
        if (stepTicks > 180) {
            blacklisted.add(targetSpot.immutable());
            targetSpot = null;
            stepTicks = 0;
            return;
        }

        // The path is re-issued every 15 ticks (stepTicks 1, 16, 31, …) rather than on every tick.
        if (stepTicks % 15 == 1) {
            bot.getApexMover().moveTo(level, targetSpot, 3.0, 1.12, ApexPathfinder.PathOptions.fromBot(bot, 3.0, true, true, true));
        }
    }

    private BlockPos findNextDarkSpot(ServerLevel level, LanrerexEntity bot) {
        BlockPos origin = bot.blockPosition();
        BlockPos best = null;
        double bestDistSq = Double.MAX_VALUE;

        // Searches square rings of even offsets from r = 2 to 40, visiting only cells on each
        // ring's edge, across heights dy -12..10. The closest spot in the first ring that has any
        // hit wins. A spot at r = 4, dy = 10 (distance² 116) is therefore chosen over one at r =
        // 6, dy = 0 (distance² 36).
        for (int r = 2; r <= 40; r += 2) {
            for (int dx = -r; dx <= r; dx += 2) {
                for (int dz = -r; dz <= r; dz += 2) {
                    if (Math.abs(dx) != r && Math.abs(dz) != r) continue;
                    for (int dy = -12; dy <= 10; dy++) {
                        BlockPos p = origin.offset(dx, dy, dz);
                        if (blacklisted.contains(p)) continue;
                        if (isValidDarkSpot(level, p)) {
                            double dSq = origin.distSqr(p);
                            if (dSq < bestDistSq) {
                                bestDistSq = dSq;
                                best = p.immutable();
                            }
                        }
                    }
                }
            }
            if (best != null) return best;
        }
        return null;
    }

    private boolean isValidDarkSpot(ServerLevel level, BlockPos pos) {
        // A valid spot must be in bounds, loaded, air with no fluid, and sit on a sturdy
        // non-hazard floor. Its block light must be at most 5, and either sky light is at most 7
        // or it is not bright outside, so open ground qualifies at night.
        if (!level.isInWorldBounds(pos) || !level.isLoaded(pos)) return false;
        BlockState cur = level.getBlockState(pos);
        if (!cur.isAir() || !level.getFluidState(pos).isEmpty()) return false;

        BlockPos below = pos.below();
        BlockState floor = level.getBlockState(below);
        if (!floor.isFaceSturdy(level, below, Direction.UP) || ModdedWorldAdapter.isHazardBlock(level, below, floor, null)) {
            return false;
        }

        int blockLight = level.getBrightness(LightLayer.BLOCK, pos);
        if (blockLight > 5) return false;

        int skyLight = level.getBrightness(LightLayer.SKY, pos);
        return skyLight <= 7 || !level.isBrightOutside();
    }

    private boolean ensureTorchesAvailable(ServerLevel level, LanrerexEntity bot) {
        // Torch sources are tried in order: the bot's own torches, then up to 16 withdrawn from
        // the shared base, then crafting, then free torches outside survival mode.
        if (BotUtils.countMatching(bot, s -> s.is(Items.TORCH)) > 0) return true;

        SquadCoordinator.withdrawFromSharedBase(level, bot, s -> s.is(Items.TORCH), 16);
        if (BotUtils.countMatching(bot, s -> s.is(Items.TORCH)) > 0) return true;

        // Needs at least one coal or charcoal and a successful craftSticks call. It then takes one
        // fuel and one stick and adds four torches.
        if (BotUtils.countMatching(bot, s -> s.is(Items.COAL) || s.is(Items.CHARCOAL)) >= 1 && BotUtils.craftSticks(bot, 1)) {
            BotUtils.consumeMatching(bot, s -> s.is(Items.COAL) || s.is(Items.CHARCOAL), 1);
            BotUtils.consumeMatching(bot, s -> s.is(Items.STICK), 1);
            bot.addToInventory(new ItemStack(Items.TORCH, 4));
            return true;
        }

        if (!bot.isSurvivalPlayerMode()) {
            // Outside survival mode, 16 torches are added without cost.
            bot.addToInventory(new ItemStack(Items.TORCH, 16));
            return true;
        }
        return false;
    }

    @Override
    public void cancel(LanrerexEntity bot) {
        // Re-equips the best weapon so the torch shown in the main hand doesn't stay after
        // cancelling.
        super.cancel(bot);
        bot.equipBestWeapon();
    }
}
