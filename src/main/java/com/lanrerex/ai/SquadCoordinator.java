/*
 * Coordinates a player's bots on the server: a time-limited block-claim table keeps bots off each
 * other's work, squad lookup scans entities by owner, and storage helpers find containers around a
 * bot's home to withdraw from or deposit surplus into. The claim map is static state shared by
 * every caller and dimension, keyed by dimension plus packed position, and a claim counts only
 * until its game-time expiry. Both withdraw and deposit go through findSharedBaseContainers, which
 * counts a double chest once and stops at 8 containers. Deploy and broadcast act on the bots
 * getSquadMembers returns, assigning them roles or tasks.
 */
package com.lanrerex.ai;

import com.lanrerex.Lanrerex;
import com.lanrerex.ai.tasks.Tasks;
import com.lanrerex.entity.LanrerexEntity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.ArrowItem;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.FishingRodItem;
import net.minecraft.world.item.FlintAndSteelItem;
import net.minecraft.world.item.HoeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.PotionItem;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.ShearsItem;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BrewingStandBlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.entity.ShulkerBoxBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.Property;

import org.jetbrains.annotations.Nullable;

/**
 * Squad coordination: block claims, squad lookup, shared base storage and squad orders.
 */
public final class SquadCoordinator {

    /**
     * Pairs the dimension with the packed BlockPos long, so identical coordinates in two
     * dimensions are separate claims.
     */
    private record DimBlockKey(ResourceKey<Level> dimension, long posLong) {}
    /**
     * expiresAtGameTime is an absolute level game time; a claim holds only while it is greater
     * than the current game time.
     */
    private record BlockClaim(UUID botId, long expiresAtGameTime) {}

    /**
     * Entries leave only through releaseClaim, the pruning pass in tryClaimBlock, or being
     * overwritten by a new claim on the same key.
     */
    private static final Map<DimBlockKey, BlockClaim> CLAIMED_BLOCKS = new ConcurrentHashMap<>();

    /**
     * Only static members; never instantiated.
     */
    private SquadCoordinator() {}

    /** Block claim system – prevents multiple bots from working the same block. */
    public static boolean tryClaimBlock(ServerLevel level, LanrerexEntity bot, BlockPos pos, int durationTicks) {
        // A null position is never claimable.
        if (pos == null) return false;
        long now = level.getGameTime();
        // Expired entries are pruned only once the map passes 2048 entries; below that they stay,
        // but the expiry checks ignore them.
        if (CLAIMED_BLOCKS.size() > 2048) {
            CLAIMED_BLOCKS.entrySet().removeIf(e -> e.getValue().expiresAtGameTime() <= now);
        }
        DimBlockKey key = new DimBlockKey(level.dimension(), pos.asLong());
        BlockClaim existing = CLAIMED_BLOCKS.get(key);
        // An expired claim or one already held by this bot falls through and is overwritten, so a
        // bot can renew its own claim.
        if (existing != null && existing.expiresAtGameTime() > now && !existing.botId().equals(bot.getUUID())) {
            return false; // Already claimed by another bot
        }
        // Duration is floored at 40 ticks: durationTicks 10 at game time 1000 gives an expiry of
        // 1040.
        CLAIMED_BLOCKS.put(key, new BlockClaim(bot.getUUID(), now + Math.max(40, durationTicks)));
        return true;
    }

    /**
     * Read-only counterpart to tryClaimBlock: false for null, unclaimed, expired or self-held
     * positions, and it never prunes.
     */
    public static boolean isClaimedByOther(ServerLevel level, LanrerexEntity bot, BlockPos pos) {
        if (pos == null) return false;
        BlockClaim existing = CLAIMED_BLOCKS.get(new DimBlockKey(level.dimension(), pos.asLong()));
        return existing != null && existing.expiresAtGameTime() > level.getGameTime() && !existing.botId().equals(bot.getUUID());
    }

    /**
     * Removes the claim whichever bot holds it.
     */
    public static void releaseClaim(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null) return;
        CLAIMED_BLOCKS.remove(new DimBlockKey(level.dimension(), pos.asLong()));
    }

    /**
     * With no level given, this scans every key and drops claims at these coordinates in all
     * dimensions.
     */
    public static void releaseClaim(BlockPos pos) {
        if (pos == null) return;
        long target = pos.asLong();
        CLAIMED_BLOCKS.keySet().removeIf(k -> k.posLong() == target);
    }

    /** Find all living bots belonging to a specific player. */
    public static List<LanrerexEntity> getSquadMembers(ServerLevel level, UUID ownerUuid) {
        // Returns an empty mutable list for a null owner; otherwise scans every entity in this one
        // level only.
        List<LanrerexEntity> result = new ArrayList<>();
        if (ownerUuid == null) return result;
        for (Entity e : level.getAllEntities()) {
            // Dead bots are excluded.
            if (e instanceof LanrerexEntity bot && bot.isAlive() && ownerUuid.equals(bot.getOwnerUUID())) {
                result.add(bot);
            }
        }
        return result;
    }

    /**
     * Chests, barrels and shulker boxes count as storage; furnaces, brewing stands and hoppers
     * never do; any other container needs at least 18 slots.
     */
    private static boolean isValidSharedStorage(BlockEntity be) {
        // The explicit types are tested before the size rule, so furnaces and brewing stands are
        // refused whatever their size; a null block entity fails every test and returns false.
        if (be instanceof ChestBlockEntity
                || be instanceof BarrelBlockEntity
                || be instanceof ShulkerBoxBlockEntity) {
            return true;
        }
        if (be instanceof AbstractFurnaceBlockEntity
                || be instanceof BrewingStandBlockEntity
                || be instanceof HopperBlockEntity) {
            return false;
        }
        return be instanceof Container c && c.getContainerSize() >= 18;
    }

    @Nullable
    public static Container resolveStorageContainer(ServerLevel level, BlockPos pos, boolean ignoreBlocked) {
        // Checking isLoaded first keeps the lookup from reading block state in unloaded chunks.
        if (level == null || pos == null || !level.isLoaded(pos)) return null;
        BlockState state = level.getBlockState(pos);
        // Chests go through ChestBlock.getContainer, which yields one combined container for a
        // double chest and, when ignoreBlocked is false, null for a blocked chest.
        if (state.getBlock() instanceof ChestBlock chestBlock) {
            return ChestBlock.getContainer(chestBlock, state, level, pos, ignoreBlocked);
        }
        BlockEntity be = level.getBlockEntity(pos);
        if (isValidSharedStorage(be) && be instanceof Container c) return c;
        return null;
    }

    /**
     * Finds up to 8 storage containers around the bot's home (or its position if it has none).
     * Blocked chests are only skipped in survival player mode.
     */
    public static List<Container> findSharedBaseContainers(ServerLevel level, LanrerexEntity bot, int radius) {
        List<Container> containers = new ArrayList<>();
        // Falls back to the bot's current position when it has no home.
        BlockPos hub = bot.getHomePos() != null ? bot.getHomePos() : bot.blockPosition();
        if (!level.isLoaded(hub)) return containers;

        // Blocked chests are still used unless the bot is in survival player mode.
        boolean ignoreBlocked = !bot.isSurvivalPlayerMode();
        // Holds both halves of each double chest once either is seen, so the combined container is
        // added only once.
        Set<Long> visitedChestHalves = new HashSet<>();

        for (int dx = -radius; dx <= radius; dx++) {
            // Vertical range is fixed at -4 to +5 whatever the radius; radius 16 scans 33 × 10 ×
            // 33 = 10,890 positions.
            for (int dy = -4; dy <= 5; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    BlockPos p = hub.offset(dx, dy, dz);
                    if (!level.isLoaded(p) || visitedChestHalves.contains(p.asLong())) continue;
                    BlockState state = level.getBlockState(p);
                    // Single chests are not recorded, since they cannot be reached twice.
                    if (state.getBlock() instanceof ChestBlock && state.hasProperty(ChestBlock.TYPE) && state.getValue(ChestBlock.TYPE) != ChestType.SINGLE) {
                        visitedChestHalves.add(p.asLong());
                        visitedChestHalves.add(p.relative(ChestBlock.getConnectedDirection(state)).asLong());
                    }
                    Container c = resolveStorageContainer(level, p, ignoreBlocked);
                    if (c != null) {
                        containers.add(c);
                        // Scanning starts at the negative corner, so the 8 kept containers are the
                        // first found in x-y-z order, not necessarily the nearest.
                        if (containers.size() >= 8) return containers;
                    }
                }
            }
        }
        return containers;
    }

    /**
     * Moves up to maxCount matching items from shared base storage into the bot's inventory.
     */
    public static int withdrawFromSharedBase(ServerLevel level, LanrerexEntity bot, Predicate<ItemStack> filter, int maxCount) {
        // Counts down as items are taken; the return value is derived from it.
        int needed = maxCount;
        List<Container> containers = findSharedBaseContainers(level, bot, 16);
        for (Container c : containers) {
            boolean dirty = false;
            // Stops mid-container once the request is met.
            for (int i = 0; i < c.getContainerSize() && needed > 0; i++) {
                ItemStack slot = c.getItem(i);
                if (!slot.isEmpty() && filter.test(slot)) {
                    // With needed 10 and a slot of 64, take is 10 and the slot keeps 54.
                    int take = Math.min(needed, slot.getCount());
                    ItemStack extracted = slot.copy();
                    extracted.setCount(take);
                    slot.shrink(take);
                    // A drained slot is replaced with EMPTY rather than left as a zero-count
                    // stack.
                    if (slot.isEmpty()) c.setItem(i, ItemStack.EMPTY);
                    bot.addToInventory(extracted);
                    needed -= take;
                    dirty = true;
                }
            }
            // setChanged runs once per container, and only if something was taken from it.
            if (dirty) c.setChanged();
            if (needed <= 0) break;
        }
        // Amount actually moved: asking for 32 when storage holds 20 returns 20.
        return maxCount - needed;
    }

    /**
     * Unloads surplus items into shared base storage, keeping essential gear and supplies.
     */
    public static int depositSurplusToSharedBase(ServerLevel level, LanrerexEntity bot) {
        // Paired with refreshOpenInventoryMenu at the end, around the inventory rewrite below.
        bot.flushOpenInventoryMenu();
        List<Container> containers = findSharedBaseContainers(level, bot, 16);
        
        // With no storage found, one chest is taken from the bot and placed one block east of
        // home. UPDATE_ALL updates neighbours and sends the change to clients.
        if (containers.isEmpty() && bot.getHomePos() != null && level.isLoaded(bot.getHomePos())) {
            BlockPos chestSpot = bot.getHomePos().offset(1, 0, 0);
            if (level.isEmptyBlock(chestSpot) && bot.consumeOneItem(Items.CHEST)) {
                level.setBlock(chestSpot, Blocks.CHEST.defaultBlockState(), Block.UPDATE_ALL);
                BlockEntity be = level.getBlockEntity(chestSpot);
                if (be instanceof Container c) {
                    containers.add(c);
                }
            }
        }
        
        // No container and no chest to place means nothing moves.
        if (containers.isEmpty()) return 0;

        // Collects every stack the bot keeps; the inventory is rebuilt from this list at the end.
        List<ItemStack> kept = new ArrayList<>();
        // One stack per tool category is kept; the first match wins and later duplicates fall
        // through to be deposited.
        boolean keptSword = false, keptPick = false, keptAxe = false, keptShovel = false, keptHoe = false, keptBow = false, keptFishingRod = false, keptWaterBucket = false, keptPowderSnow = false, keptWorkbench = false;
        // Limits are checked before adding, so totals can pass them: 60 arrows plus a 64 stack
        // keeps 124.
        int keptArrows = 0, keptFood = 0, keptTorches = 0;
        int depositedStacks = 0;

        for (ItemStack stack : bot.getBotInventory()) {
            if (stack.isEmpty()) continue;
            if (!keptSword && BotUtils.isSword(stack)) { keptSword = true; kept.add(stack); continue; }
            if (!keptPick && BotUtils.isPickaxe(stack)) { keptPick = true; kept.add(stack); continue; }
            if (!keptAxe && stack.getItem() instanceof AxeItem) { keptAxe = true; kept.add(stack); continue; }
            if (!keptShovel && stack.getItem() instanceof ShovelItem) { keptShovel = true; kept.add(stack); continue; }
            if (!keptHoe && stack.getItem() instanceof HoeItem) { keptHoe = true; kept.add(stack); continue; }
            if (!keptBow && stack.getItem() instanceof ProjectileWeaponItem) { keptBow = true; kept.add(stack); continue; }
            if (!keptFishingRod && stack.getItem() instanceof FishingRodItem) { keptFishingRod = true; kept.add(stack); continue; }
            // An empty bucket also fills the water-bucket slot.
            if (!keptWaterBucket && (stack.is(Items.WATER_BUCKET) || stack.is(Items.BUCKET))) { keptWaterBucket = true; kept.add(stack); continue; }
            if (!keptPowderSnow && stack.is(Items.POWDER_SNOW_BUCKET)) { keptPowderSnow = true; kept.add(stack); continue; }
            if (!keptWorkbench && stack.is(Items.CRAFTING_TABLE)) { keptWorkbench = true; kept.add(stack); continue; }
            if (stack.getItem() instanceof ArrowItem && keptArrows < 64) { keptArrows += stack.getCount(); kept.add(stack); continue; }
            // Armour, shields, potions and these consumables are always kept, with no count limit.
            if (BotUtils.isArmor(stack) || stack.getItem() instanceof ShieldItem || stack.getItem() instanceof PotionItem || stack.getItem() instanceof ShearsItem || stack.getItem() instanceof FlintAndSteelItem || stack.is(Items.TOTEM_OF_UNDYING) || stack.is(Items.GOLDEN_APPLE) || stack.is(Items.ENCHANTED_GOLDEN_APPLE) || stack.is(Items.HONEY_BOTTLE) || stack.is(Items.MILK_BUCKET)) { kept.add(stack); continue; }
            if (stack.has(DataComponents.FOOD) && keptFood < 12) { keptFood += stack.getCount(); kept.add(stack); continue; }
            if (stack.is(Items.TORCH) && keptTorches < 24) { keptTorches += stack.getCount(); kept.add(stack); continue; }

            // A copy is moved into storage; what fails to fit is kept.
            ItemStack rem = stack.copy();
            // Containers are filled in the order found, spilling into the next.
            for (Container c : containers) {
                int before = rem.getCount();
                rem = insertInto(c, rem);
                // setChanged only when this container took something.
                if (rem.getCount() < before) c.setChanged();
                if (rem.isEmpty()) break;
            }
            // Counts stacks that were partly or wholly deposited, not items.
            if (rem.getCount() < stack.getCount()) depositedStacks++;
            if (!rem.isEmpty()) kept.add(rem);
        }
        // Rebuilding from kept drops empty stacks and replaces deposited ones with their
        // leftovers.
        bot.getBotInventory().clear();
        bot.getBotInventory().addAll(kept);
        // Rebuilding the list can remove stacks the bot had equipped, so equipment is reconciled
        // with the new inventory.
        bot.reconcileEquippedWithInventory();
        bot.refreshOpenInventoryMenu();
        return depositedStacks;
    }

    /**
     * Two passes: first tops up matching partial stacks in allowed slots, then puts the whole
     * remainder into the first empty allowed slot. It changes the given stack and returns it as
     * the remainder.
     */
    private static ItemStack insertInto(Container container, ItemStack stack) {
        for (int i = 0; i < container.getContainerSize() && !stack.isEmpty(); i++) {
            if (container.canPlaceItem(i, stack)) {
                ItemStack slot = container.getItem(i);
                if (!slot.isEmpty() && ItemStack.isSameItemSameComponents(slot, stack) && slot.getCount() < slot.getMaxStackSize()) {
                    // A slot at 50 of 64 with 20 incoming takes 14, leaving 6 for the next slot.
                    int transfer = Math.min(slot.getMaxStackSize() - slot.getCount(), stack.getCount());
                    slot.grow(transfer);
                    stack.shrink(transfer);
                }
            }
        }
        for (int i = 0; i < container.getContainerSize() && !stack.isEmpty(); i++) {
            if (container.getItem(i).isEmpty() && container.canPlaceItem(i, stack)) {
                // Places a copy, then zeroes the caller's stack so the return shows nothing left.
                container.setItem(i, stack.copy());
                stack.setCount(0);
                break;
            }
        }
        return stack;
    }

    /**
     * 4-Bot Squad Deploy – places a base chest, rallies existing companions (spawning missing ones
     * in Creative) and assigns each a base role.
     */
    public static int deployFourBotSquad(ServerLevel level, ServerPlayer owner) {
        // The owner's position becomes every member's home and the centre for the chest and
        // spawns.
        BlockPos home = owner.blockPosition();

        BlockPos chestPos = home.offset(1, 0, 0);
        // The chest goes one block east only if that spot is empty; without one in the owner's
        // inventory, deploy goes on without a chest.
        if (level.isEmptyBlock(chestPos)) {
            if (owner.getAbilities().instabuild) {
                level.setBlock(chestPos, Blocks.CHEST.defaultBlockState(), Block.UPDATE_ALL);
            } else {
                int slotIdx = owner.getInventory().findSlotMatchingItem(new ItemStack(Items.CHEST));
                if (slotIdx >= 0) {
                    owner.getInventory().removeItem(slotIdx, 1);
                    level.setBlock(chestPos, Blocks.CHEST.defaultBlockState(), Block.UPDATE_ALL);
                }
            }
        }
        // names, roles and offsets are parallel arrays indexed by the member slot i.
        String[] names = new String[]{"Vanguard", "Excavator", "Architect", "Forester"};
        LanrerexEntity.SquadRole[] roles = new LanrerexEntity.SquadRole[]{LanrerexEntity.SquadRole.BODYGUARD, LanrerexEntity.SquadRole.MINER, LanrerexEntity.SquadRole.BUILDER, LanrerexEntity.SquadRole.LUMBER_FARMER};
        // Spawn spots sit 2 blocks out on each diagonal from home.
        int[][] offsets = new int[][]{{2,0,2}, {-2,0,2}, {2,0,-2}, {-2,0,-2}};

        // Only companions in the owner's current level are rallied.
        List<LanrerexEntity> existing = getSquadMembers(level, owner.getUUID());
        if (!owner.isCreative() && existing.isEmpty()) {
            owner.sendSystemMessage(Component.literal("§eNo companions found nearby to rally! (Spawning extra companions requires Creative Mode)"));
            return 0;
        }

        // Creative always fills 4 slots; survival uses at most 4 existing bots, and any beyond 4
        // are untouched.
        int targetCount = owner.isCreative() ? 4 : Math.min(4, existing.size());
        int deployed = 0;

        for (int i = 0; i < targetCount; i++) {
            LanrerexEntity member;
            // Existing bots take the first slots, so with 2 existing in Creative they become
            // Bodyguard and Miner and the two spawned bots Architect and Forester.
            if (i < existing.size()) {
                // Use existing companion
                member = existing.get(i);
            } else {
                // Spawn new companion (Creative only)
                member = Lanrerex.ROAMER.get().create(level, EntitySpawnReason.COMMAND);
                // A failed spawn is skipped and not counted.
                if (member == null) continue;
                BlockPos sp = BotUtils.findSafeSpawnPos(level, home.offset(offsets[i][0], offsets[i][1], offsets[i][2]));
                member.setPos(sp.getX() + 0.5, sp.getY(), sp.getZ() + 0.5);
                member.setOwner(owner);
                member.setCustomName(Component.literal(names[i]));
                member.setCustomNameVisible(true);
                // Gives presets 0, 2, 4 and 6 for slots 0 to 3.
                member.setSkinPreset(i * 2 % 10);
                level.addFreshEntity(member);
            }

            member.setHomePos(home);
            // The role is passed as its ordinal.
            member.setSquadRole(roles[i].ordinal());
            member.setBrainEnabled(true);

            switch (roles[i]) {
                case BODYGUARD:
                    // Tools are only supplied in Creative; survival bots keep what they have.
                    if (owner.isCreative()) BotUtils.ensureOrCraftTool(level, member, BotUtils.ToolKind.SWORD, true);
                    member.syncArmorAndOffhand(); member.equipBestWeapon(); member.giveTask(Tasks.guard());
                    break;
                case MINER:
                    if (owner.isCreative()) BotUtils.ensureOrCraftTool(level, member, BotUtils.ToolKind.PICKAXE, true);
                    member.syncArmorAndOffhand();
                    break;
                case BUILDER:
                    member.syncArmorAndOffhand();
                    break;
                case LUMBER_FARMER:
                    if (owner.isCreative()) BotUtils.ensureOrCraftTool(level, member, BotUtils.ToolKind.AXE, true);
                    member.syncArmorAndOffhand();
                    break;
                default: break;
            }
            // Counts existing and spawned members alike.
            deployed++;
        }

        owner.sendSystemMessage(Component.literal(owner.isCreative()
                ? "§6⚡ Deployed 4-Bot Colony Squad at Base §e" + home.toShortString() + "§6! (Bodyguard + Miner + Builder + Forester)"
                : "§a✔ Rallied " + deployed + " companion(s) & assigned base roles at §e" + home.toShortString() + "§a!"));
        return deployed;
    }

    /** Broadcast a command to every bot in the owner's squad. */
    public static int broadcastSquadOrder(ServerLevel level, ServerPlayer owner, String order) {
        // Unlike deploy, this gathers bots from every server level.
        List<LanrerexEntity> squad = new ArrayList<>();
        for (ServerLevel lvl : level.getServer().getAllLevels()) squad.addAll(getSquadMembers(lvl, owner.getUUID()));
        for (LanrerexEntity bot : squad) {
            // Unknown order strings do nothing, yet those bots still count toward the return.
            switch (order) {
                case "FOLLOW" -> bot.giveTask(Tasks.follow());
                case "GUARD"  -> bot.giveTask(Tasks.guard());
                case "PATROL" -> bot.giveTask(Tasks.patrol(20));
                case "COOK"   -> bot.giveTask(Tasks.cook());
                case "STOP"   -> bot.stopAllTasks();
                case "TP", "RECALL" -> {
                    // Creative teleports across dimensions; otherwise a bot walks only if it is in
                    // the level passed in, else the owner gets a message.
                    if (owner.isCreative()) {
                        bot.teleportToOwnerCrossDim(owner);
                    } else if (bot.level() == level) {
                        bot.giveTask(Tasks.gotoPos(owner.blockPosition(), false, true));
                    } else {
                        owner.sendSystemMessage(Component.literal("§e" + bot.getName().getString() + " is in another dimension — cross-dimension recall requires Creative Mode."));
                    }
                }
            }
        }
        // Returns the squad size, whether or not each bot acted on the order.
        return squad.size();
    }
}
