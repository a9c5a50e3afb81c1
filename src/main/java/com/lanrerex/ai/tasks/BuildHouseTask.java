/*
 * Builds a house blueprint one cell at a time around a fixed origin, turning both cell positions
 * and block states by one rotation. start() loads the blueprint and sorts it by height, with
 * attachments last in each layer. tick() then switches between NAVIGATE, which walks the bot
 * within reach of the cell at index, and PLACE, which clears the footprint, waits, and places;
 * DONE finishes the task. A cell that cannot be placed yet is moved later within its layer, and
 * deferCounts limits how often each world position can be moved. Doors, beds and two-block plants
 * are written as both halves in one step, and start() must run before tick() reads the list.
 */
package com.lanrerex.ai.tasks;

import com.lanrerex.ai.BotUtils;
import com.lanrerex.ai.RoamerTask;
import com.lanrerex.ai.SquadCoordinator;
import com.lanrerex.entity.LanrerexEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.CarpetBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SignBlock;
import net.minecraft.world.level.block.TorchBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;

public class BuildHouseTask extends RoamerTask {

    /**
     * Placement fires only on the third PLACE tick after the footprint check passes; placeTimer
     * counts toward it.
     */
    private static final int PLACE_DELAY = 3;
    /**
     * Flags passed to setBlock when both halves of a door, bed or plant are written directly;
     * forcePlaceBlueprintBlock uses UPDATE_ALL instead.
     */
    private static final int ATOMIC_MULTI_FLAGS = 18;

    private final HouseBuilder.HouseType houseType;
    private final BlockPos origin;
    /**
     * Applied to relative positions in worldPos and to block states before comparing or placing;
     * the constructor turns null into NONE.
     */
    private final Rotation rotation;

    /**
     * Null until start(); deferWithinLayer reorders it in place, so a position in the list is not
     * a stable identity for a cell.
     */
    private List<HouseBuilder.PlaceEntry> blocks;
    /** Number of times each position has been deferred. */
    private final Map<BlockPos, Integer> deferCounts = new HashMap<>();
    private Phase phase = Phase.NAVIGATE;
    /**
     * Cursor into blocks shared by both phases; every entry before it has been placed, skipped or
     * force-placed.
     */
    private int index = 0;
    private int placeTimer = 0;
    /**
     * Counts PLACE ticks on which evacuateBlockFootprint reported false; reset once placement is
     * allowed to proceed.
     */
    private int evacuateTicks = 0;

    /**
     * Consecutive NAVIGATE ticks spent in the same block position; lastBotPos starts null, so the
     * first tick only records a position.
     */
    private int stuckTimer = 0;
    private BlockPos lastBotPos = null;

    private enum Phase {NAVIGATE, PLACE, DONE}

    public BuildHouseTask(BlockPos origin, Random rng) {
        this(origin, HouseBuilder.randomType(rng), Rotation.NONE);
    }

    public BuildHouseTask(BlockPos origin, HouseBuilder.HouseType type) {
        this(origin, type, Rotation.NONE);
    }

    public BuildHouseTask(BlockPos origin, HouseBuilder.HouseType type, Rotation rotation) {
        this.houseType = type;
        this.origin = origin;
        this.rotation = rotation != null ? rotation : Rotation.NONE;
    }

    @Override
    public String getName() {
        // Before start() runs, the progress shows a total of 0.
        int total = blocks != null ? blocks.size() : 0;
        return "Building " + HouseBuilder.typeName(houseType) + " (" + index + "/" + total + ")";
    }

    @Override
    public void start(ServerLevel level, LanrerexEntity bot) {
        // Each start() builds the blueprint again with a fresh Random and copies it into a mutable
        // list, because sorting and deferral change its order.
        this.blocks = new ArrayList<>(HouseBuilder.buildBlueprint(houseType, new Random()));
        // Sort by Y, then attachments after solids
        blocks.sort(Comparator
            .comparingInt((HouseBuilder.PlaceEntry e) -> e.relPos().getY())
            .thenComparingInt(e -> isLateAttachment(e.state()) ? 1 : 0));
        // List.sort is stable, so blueprint order is kept within each group. For example, a y=0
        // plank comes before a y=0 door, and both come before any y=1 cell.
        deferCounts.clear();
        this.index = 0;
        this.phase = Phase.NAVIGATE;
        bot.msgOwner("Building a " + HouseBuilder.typeName(houseType) + "! (" + blocks.size() + " blocks)");
    }

    /**
     * Blocks that hang on or rest against other blocks; sorting them last in their layer lets the
     * solids they need land first.
     */
    static boolean isLateAttachment(BlockState s) {
        Block b = s.getBlock();
        return b instanceof DoorBlock || b instanceof TrapDoorBlock
            || b instanceof TorchBlock
            || b instanceof LadderBlock
            || b instanceof SignBlock
            || b instanceof BedBlock
            || b instanceof ButtonBlock
            || b instanceof LeverBlock
            || b instanceof LanternBlock
            || b instanceof CarpetBlock
            || b instanceof DoublePlantBlock;
    }

    @Override
    public void tick(ServerLevel level, LanrerexEntity bot) {
        // A missing or empty blueprint ends the task on the first tick.
        if (blocks == null || blocks.isEmpty()) {
            finish();
            return;
        }
        switch (phase) {
            case NAVIGATE -> tickNavigate(level, bot);
            case PLACE -> tickPlace(level, bot);
            case DONE -> finish();
        }
    }

    private void tickNavigate(ServerLevel level, LanrerexEntity bot) {
        // Skips cells outside the world's height range without counting them as placed, so no XP
        // or progress message is given for them.
        while (index < blocks.size()) {
            BlockPos wp = worldPos(index);
            if (!level.isInWorldBounds(wp)) {
                index++;
                continue;
            }
            break;
        }
        if (index >= blocks.size()) {
            phase = Phase.DONE;
            return;
        }

        BlockPos targetPos = worldPos(index);
        BlockState desired = blocks.get(index).state().rotate(rotation);
        // An already-correct cell is accepted without walking to it; the isLoaded check keeps the
        // comparison to loaded chunks.
        if (level.isLoaded(targetPos) && level.getBlockState(targetPos).equals(desired)) {
            advancePlaced(bot);
            return;
        }

        // Within reach of the eye: switch to placing
        double distSq = bot.getEyePosition().distanceToSqr(Vec3.atCenterOf(targetPos));
        // 34 is a squared distance, about 5.8 blocks from the eye. PLACE only falls back at 46,
        // about 6.8 blocks, so the bot does not flip phases at the edge of reach.
        if (distSq <= 34.0) {
            bot.getNavigation().stop();
            phase = Phase.PLACE;
            placeTimer = 0;
            evacuateTicks = 0;
            stuckTimer = 0;
            return;
        }

        BlockPos curBotPos = bot.blockPosition();
        // After more than 100 ticks in one block position the bot gives up walking to this cell
        // and defers or skips it instead of trying forever.
        if (curBotPos.equals(lastBotPos)) {
            if (++stuckTimer > 100) {
                stuckTimer = 0;
                deferOrSkipCurrent();
                return;
            }
        } else {
            stuckTimer = 0;
            lastBotPos = curBotPos;
        }
        BotUtils.smartMoveTo(level, bot, targetPos, 4.8, false, true);
    }

    private void tickPlace(ServerLevel level, LanrerexEntity bot) {
        if (index >= blocks.size()) {
            phase = Phase.DONE;
            return;
        }
        BlockPos wp = worldPos(index);
        // An out-of-bounds cell met in PLACE counts as placed and advances normally.
        if (!level.isInWorldBounds(wp)) {
            advancePlaced(bot);
            return;
        }

        if (bot.getEyePosition().distanceToSqr(Vec3.atCenterOf(wp)) > 46.0) {
            phase = Phase.NAVIGATE;
            return;
        }

        BlockState rotatedState = blocks.get(index).state().rotate(rotation);
        // The cell may have been filled while the bot walked or waited, so it is checked again
        // before doing any work.
        if (level.getBlockState(wp).equals(rotatedState)) {
            advancePlaced(bot);
            return;
        }

        // While the footprint is not clear, this waits up to 13 ticks; on the 14th failing tick
        // placement goes ahead anyway.
        if (!BotUtils.evacuateBlockFootprint(level, bot, wp, rotatedState)) {
            if (++evacuateTicks < 14) return;
        }
        evacuateTicks = 0;

        // With PLACE_DELAY 3, ticks one and two return here and tick three places.
        if (++placeTimer < PLACE_DELAY) return;
        placeTimer = 0;

        BlueprintStepResult step = executeBlueprintPlacement(level, bot, wp, rotatedState);
        switch (step) {
            case PLACED_OR_SKIPPED -> advancePlaced(bot);
            case CLEARED_OBSTRUCTION -> { /* stay on block — next placeTimer cycle places it */ }
            // A cell without support is pushed behind the rest of its layer at most twice, then
            // written directly. If it is already last in its layer, it is written at once. After a
            // deferral, index points at the entry that followed.
            case NEED_DEFER -> {
                int n = deferCounts.getOrDefault(wp, 0);
                if (n < 2 && deferWithinLayer(index)) {
                    deferCounts.put(wp, n + 1);
                    phase = Phase.NAVIGATE;
                } else {
                    forcePlaceBlueprintBlock(level, bot, wp, rotatedState);
                    advancePlaced(bot);
                }
            }
        }
    }

    /**
     * One blueprint placement step.
     * Returns {@link BlueprintStepResult#NEED_DEFER} for floating / unplaceable cells.
     */
    static BlueprintStepResult executeBlueprintPlacement(ServerLevel level, LanrerexEntity bot,
                                                         BlockPos wp, BlockState state) {
        // Unloaded, out-of-bounds and air cells count as done, so air entries in the blueprint
        // never cause digging.
        if (!level.isInWorldBounds(wp) || !level.isLoaded(wp) || state.isAir()) {
            return BlueprintStepResult.PLACED_OR_SKIPPED;
        }

        // Multi-block cells are sent to their own writers before the generic equality check,
        // because those writers check both halves themselves.
        if (state.getBlock() instanceof DoorBlock && state.hasProperty(DoorBlock.HALF)) {
            return placeDoorAtomically(level, bot, wp, state);
        }
        if (state.getBlock() instanceof BedBlock && state.hasProperty(BedBlock.PART)) {
            return placeBedAtomically(level, bot, wp, state);
        }
        if (state.getBlock() instanceof DoublePlantBlock && state.hasProperty(DoublePlantBlock.HALF)) {
            return placeDoublePlantAtomically(level, bot, wp, state);
        }

        BlockState existing = level.getBlockState(wp);
        if (existing.equals(state)) {
            return BlueprintStepResult.PLACED_OR_SKIPPED;
        }
        // A solid block in the way is harvested into the inventory, and CLEARED_OBSTRUCTION keeps
        // index here, so the next placement cycle retries this cell. An unbreakable blocker makes
        // the cell be skipped.
        if (!level.isEmptyBlock(wp) && !existing.canBeReplaced()) {
            if (BotUtils.isBreakable(level, wp)) {
                BotUtils.facePos(bot, wp);
                bot.swingMainHand();
                BotUtils.harvestBlockToInventory(level, bot, wp);
                return BlueprintStepResult.CLEARED_OBSTRUCTION;
            }
            return BlueprintStepResult.PLACED_OR_SKIPPED;
        }

        // Only AIR_NO_SUPPORT leads to a deferral; BLOCKED gets the same harvest-and-retry as
        // above, and any other result is treated as done.
        BotUtils.PlaceResult pr = BotUtils.placeBlock(level, bot, wp, state);
        return switch (pr) {
            case PLACED -> BlueprintStepResult.PLACED_OR_SKIPPED;
            case AIR_NO_SUPPORT -> BlueprintStepResult.NEED_DEFER;
            case BLOCKED -> {
                if (BotUtils.isBreakable(level, wp)) {
                    BotUtils.facePos(bot, wp);
                    bot.swingMainHand();
                    BotUtils.harvestBlockToInventory(level, bot, wp);
                    yield BlueprintStepResult.CLEARED_OBSTRUCTION;
                }
                yield BlueprintStepResult.PLACED_OR_SKIPPED;
            }
            default -> BlueprintStepResult.PLACED_OR_SKIPPED;
        };
    }

    /**
     * Two-block items: writes both door halves directly instead of placing them one at a time.
     */
    private static BlueprintStepResult placeDoorAtomically(ServerLevel level, LanrerexEntity bot,
                                                           BlockPos wp, BlockState state) {
        // The lower entry writes both halves. Because of the Y sort, the upper entry at y+1 comes
        // later and usually finds itself already placed.
        DoubleBlockHalf half = state.getValue(DoorBlock.HALF);

        if (half == DoubleBlockHalf.UPPER) {
            if (level.getBlockState(wp).equals(state)) {
                return BlueprintStepResult.PLACED_OR_SKIPPED;
            }
            BlockPos lower = wp.below();
            // An upper half is written on its own only when the door block is already below it;
            // otherwise the cell is skipped.
            if (!level.isInWorldBounds(lower) || !level.getBlockState(lower).is(state.getBlock())) {
                return BlueprintStepResult.PLACED_OR_SKIPPED;
            }
            BlockState at = level.getBlockState(wp);
            if (!at.isAir() && !at.canBeReplaced()) {
                if (!BotUtils.isBreakable(level, wp)) {
                    return BlueprintStepResult.PLACED_OR_SKIPPED;
                }
                BotUtils.harvestBlockToInventory(level, bot, wp);
            }
            level.setBlock(wp, state, ATOMIC_MULTI_FLAGS);
            level.updateNeighborsAt(wp, state.getBlock());
            return BlueprintStepResult.PLACED_OR_SKIPPED;
        }

        BlockPos upper = wp.above();
        if (!level.isInWorldBounds(upper)) {
            return BlueprintStepResult.PLACED_OR_SKIPPED;
        }

        BlockState lowerState = state;
        // The upper state is taken from the lower one, so both halves share every property except
        // HALF.
        BlockState upperState = state.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER);

        BlockState curLow = level.getBlockState(wp);
        BlockState curUp = level.getBlockState(upper);
        if (curLow.equals(lowerState) && curUp.equals(upperState)) {
            return BlueprintStepResult.PLACED_OR_SKIPPED;
        }

        // Both cells are checked before anything is harvested, so if either one is blocked by
        // something unbreakable, nothing is broken.
        boolean okLow = curLow.isAir() || curLow.canBeReplaced() || curLow.is(state.getBlock())
            || BotUtils.isBreakable(level, wp);
        boolean okUp = curUp.isAir() || curUp.canBeReplaced() || curUp.is(state.getBlock())
            || BotUtils.isBreakable(level, upper);
        if (!okLow || !okUp) {
            return BlueprintStepResult.PLACED_OR_SKIPPED;
        }

        // Existing door pieces are kept and overwritten; only foreign solid blocks are harvested,
        // upper first.
        if (!curUp.isAir() && !curUp.canBeReplaced() && !curUp.is(state.getBlock())) {
            BotUtils.harvestBlockToInventory(level, bot, upper);
        }
        if (!curLow.isAir() && !curLow.canBeReplaced() && !curLow.is(state.getBlock())) {
            BotUtils.harvestBlockToInventory(level, bot, wp);
        }

        // One item is taken for the pair; the upper-only path above takes none.
        consumeBlueprintItem(level, bot, state);

        level.setBlock(wp, lowerState, ATOMIC_MULTI_FLAGS);
        level.setBlock(upper, upperState, ATOMIC_MULTI_FLAGS);
        level.updateNeighborsAt(wp, state.getBlock());
        level.updateNeighborsAt(upper, upperState.getBlock());
        BotUtils.facePos(bot, wp);
        bot.swingMainHand();
        return BlueprintStepResult.PLACED_OR_SKIPPED;
    }

    private static BlueprintStepResult placeBedAtomically(ServerLevel level, LanrerexEntity bot,
                                                          BlockPos wp, BlockState state) {
        // The head lies one step along FACING from the foot. For example, a foot facing EAST at x
        // has its head at x+1, and a head looks back toward its foot. A missing FACING property
        // defaults to NORTH.
        Direction facing = state.hasProperty(BedBlock.FACING) ? state.getValue(BedBlock.FACING) : Direction.NORTH;
        BedPart part = state.getValue(BedBlock.PART);

        if (part == BedPart.HEAD) {
            if (level.getBlockState(wp).equals(state)) {
                return BlueprintStepResult.PLACED_OR_SKIPPED;
            }
            // Like doors, a head cell alone is written only if its foot is already there;
            // otherwise the foot entry writes both.
            BlockPos foot = wp.relative(facing.getOpposite());
            if (!level.isInWorldBounds(foot) || !level.getBlockState(foot).is(state.getBlock())) {
                return BlueprintStepResult.PLACED_OR_SKIPPED;
            }
            BlockState at = level.getBlockState(wp);
            if (!at.isAir() && !at.canBeReplaced()) {
                if (!BotUtils.isBreakable(level, wp)) {
                    return BlueprintStepResult.PLACED_OR_SKIPPED;
                }
                BotUtils.harvestBlockToInventory(level, bot, wp);
            }
            level.setBlock(wp, state, ATOMIC_MULTI_FLAGS);
            level.updateNeighborsAt(wp, state.getBlock());
            return BlueprintStepResult.PLACED_OR_SKIPPED;
        }

        BlockPos head = wp.relative(facing);
        if (!level.isInWorldBounds(head)) {
            return BlueprintStepResult.PLACED_OR_SKIPPED;
        }

        BlockState footState = state;
        BlockState headState = state.setValue(BedBlock.PART, BedPart.HEAD);

        BlockState curFoot = level.getBlockState(wp);
        BlockState curHead = level.getBlockState(head);
        if (curFoot.equals(footState) && curHead.equals(headState)) {
            return BlueprintStepResult.PLACED_OR_SKIPPED;
        }

        // Both cells are checked before harvesting anything, as for doors, then the head is
        // cleared before the foot.
        boolean okFoot = curFoot.isAir() || curFoot.canBeReplaced() || curFoot.is(state.getBlock())
            || BotUtils.isBreakable(level, wp);
        boolean okHead = curHead.isAir() || curHead.canBeReplaced() || curHead.is(state.getBlock())
            || BotUtils.isBreakable(level, head);
        if (!okFoot || !okHead) {
            return BlueprintStepResult.PLACED_OR_SKIPPED;
        }

        if (!curHead.isAir() && !curHead.canBeReplaced() && !curHead.is(state.getBlock())) {
            BotUtils.harvestBlockToInventory(level, bot, head);
        }
        if (!curFoot.isAir() && !curFoot.canBeReplaced() && !curFoot.is(state.getBlock())) {
            BotUtils.harvestBlockToInventory(level, bot, wp);
        }

        consumeBlueprintItem(level, bot, state);

        level.setBlock(wp, footState, ATOMIC_MULTI_FLAGS);
        level.setBlock(head, headState, ATOMIC_MULTI_FLAGS);
        level.updateNeighborsAt(wp, state.getBlock());
        level.updateNeighborsAt(head, headState.getBlock());
        BotUtils.facePos(bot, wp);
        bot.swingMainHand();
        return BlueprintStepResult.PLACED_OR_SKIPPED;
    }

    private static BlueprintStepResult placeDoublePlantAtomically(ServerLevel level, LanrerexEntity bot,
                                                                  BlockPos wp, BlockState state) {
        // Upper entries are always skipped because the lower entry writes both halves. Unlike
        // doors and beds, any solid block in either cell skips the plant without harvesting, and
        // no neighbor update is sent.
        DoubleBlockHalf half = state.getValue(DoublePlantBlock.HALF);
        if (half == DoubleBlockHalf.UPPER) {
            return BlueprintStepResult.PLACED_OR_SKIPPED;
        }
        BlockPos upper = wp.above();
        if (!level.isInWorldBounds(upper)) {
            return BlueprintStepResult.PLACED_OR_SKIPPED;
        }

        BlockState lowerState = state;
        BlockState upperState = state.setValue(DoublePlantBlock.HALF, DoubleBlockHalf.UPPER);

        BlockState curLow = level.getBlockState(wp);
        BlockState curUp = level.getBlockState(upper);
        if (!curLow.isAir() && !curLow.canBeReplaced()) {
            return BlueprintStepResult.PLACED_OR_SKIPPED;
        }
        if (!curUp.isAir() && !curUp.canBeReplaced()) {
            return BlueprintStepResult.PLACED_OR_SKIPPED;
        }

        consumeBlueprintItem(level, bot, state);
        level.setBlock(wp, lowerState, ATOMIC_MULTI_FLAGS);
        level.setBlock(upper, upperState, ATOMIC_MULTI_FLAGS);
        BotUtils.facePos(bot, wp);
        bot.swingMainHand();
        return BlueprintStepResult.PLACED_OR_SKIPPED;
    }

    /**
     * Blocks without an item take nothing. A BUILDER that lacks the item draws up to 32 matching
     * items from the shared base and tries once more. Callers place the block whether or not an
     * item was actually taken.
     */
    static void consumeBlueprintItem(ServerLevel level, LanrerexEntity bot, BlockState state) {
        if (state.isAir()) return;
        Item item = state.getBlock().asItem();
        if (item == Items.AIR) return;
        if (!bot.consumeOneItem(item) && bot.getSquadRole() == LanrerexEntity.SquadRole.BUILDER) {
            SquadCoordinator.withdrawFromSharedBase(level, bot, s -> s.is(item), 32);
            bot.consumeOneItem(item);
        }
        // Equip the placed block in hand for visual clarity
        if (BotUtils.hasItem(bot, item)) {
            bot.equipMainHandVisual(new ItemStack(item));
        }
    }

    /** Last-resort single-block write when the normal placement cannot succeed. */
    static void forcePlaceBlueprintBlock(ServerLevel level, LanrerexEntity bot,
                                         BlockPos wp, BlockState state) {
        // Writes with UPDATE_ALL. A breakable block in the way is overwritten by setBlock rather
        // than harvested, and an unbreakable one leaves the cell untouched.
        if (!level.isInWorldBounds(wp) || !level.isLoaded(wp)) {
            return;
        }
        BlockState existing = level.getBlockState(wp);
        if (!existing.isAir() && !existing.canBeReplaced() && !BotUtils.isBreakable(level, wp)) {
            return;
        }
        consumeBlueprintItem(level, bot, state);
        level.setBlock(wp, state, Block.UPDATE_ALL);
        BotUtils.facePos(bot, wp);
        bot.swingMainHand();
    }

    /** Move cell to the end of its Y layer so supports can land first. Returns false if it is last in layer. */
    private boolean deferWithinLayer(int idx) {
        // Scans forward through the run of entries at the same Y; this relies on the Y sort. For
        // example, with indices 5 to 9 at y=2 and idx 6, end is 9. The entry moves to 9, and the
        // old 7 to 9 shift down to 6 to 8, so index 6 now holds the next cell.
        int y = blocks.get(idx).relPos().getY();
        int end = idx;
        while (end + 1 < blocks.size() && blocks.get(end + 1).relPos().getY() == y) {
            end++;
        }
        if (end <= idx) {
            return false;
        }
        HouseBuilder.PlaceEntry e = blocks.remove(idx);
        blocks.add(end, e);
        return true;
    }

    /**
     * The stuck path allows one deferral per position; after that the cell is skipped unplaced,
     * since index moves on without advancePlaced.
     */
    private void deferOrSkipCurrent() {
        BlockPos wp = worldPos(index);
        int n = deferCounts.getOrDefault(wp, 0);
        if (n < 1 && deferWithinLayer(index)) {
            deferCounts.put(wp, n + 1);
        } else {
            index++;
        }
    }

    /**
     * Gives 2 XP on every 10th cell and reports progress on every 25th; for example, index 50 of
     * 200 reports 25%. Setting NAVIGATE makes the next tick check reach again for the new cell.
     */
    private void advancePlaced(LanrerexEntity bot) {
        index++;
        if (index % 10 == 0) bot.addXp(2);
        if (index % 25 == 0 && !blocks.isEmpty()) {
            int pct = (int) ((index / (float) blocks.size()) * 100);
            bot.msgOwner("Building... \u00a7e" + pct + "%\u00a7r (" + index + "/" + blocks.size() + ")");
        }
        phase = Phase.NAVIGATE;
    }

    @Override
    public void onComplete(ServerLevel level, LanrerexEntity bot) {
        // The success message is sent only when the task did not fail.
        if (!isFailed()) {
            bot.msgOwner("Done! Your " + HouseBuilder.typeName(houseType) + " is ready!");
        }
    }

    /**
     * Rotation turns only around the vertical axis, so Y is unchanged and the height sort still
     * orders world layers correctly.
     */
    private BlockPos worldPos(int i) {
        BlockPos rel = blocks.get(i).relPos().rotate(rotation);
        return origin.offset(rel.getX(), rel.getY(), rel.getZ());
    }

    /**
     * PLACED_OR_SKIPPED moves to the next entry, CLEARED_OBSTRUCTION retries the same entry, and
     * NEED_DEFER asks the caller to reorder the entry or force it in.
     */
    enum BlueprintStepResult {
        PLACED_OR_SKIPPED, CLEARED_OBSTRUCTION, NEED_DEFER
    }
}
