package com.lanrerex.entity;

import com.lanrerex.ai.BotBrain;
import com.lanrerex.ai.BotUtils;
import com.lanrerex.ai.MobilityFormationEngine;
import com.lanrerex.ai.RoamerTask;
import com.lanrerex.ai.SurvivalParityLogic;
import com.lanrerex.ai.path.ApexMoveExecutor;
import com.lanrerex.ai.path.ContinentalPathPlanner;
import com.lanrerex.ai.path.ModdedWorldAdapter;
import com.lanrerex.core.CompanionAccessPolicy;
import com.lanrerex.inventory.BotInventoryMenu;
import com.lanrerex.network.LanrerexNetwork;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

import net.fabricmc.fabric.api.menu.v1.ExtendedMenuProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

/*
 * This file holds one section of the LanrerexEntity class: the equipment, task handling,
 * inventory menu and dimension transfer code. The rest of the class is in other files.
 * Members from those files that this section calls:
 *   public void haltMovement()
 *   public boolean isSurvivalPlayerMode()
 *   public boolean isCurrentlyEatingFood()
 *   private void reconcileEquippedInternal()
 *   public void msgOwner(String msg)
 *   public UUID getOwnerUUID()
 *   private void clearOccupiedBed(ServerLevel level)
 *   public int getFood()
 *   public int getBotLevel()
 *   public boolean isSharedCoop()
 *   public boolean isTrustedBy(@Nullable Player player)
 *   public SquadRole getSquadRole()
 *   public BotBrain getBotBrain()
 *   public void setHomePos(BlockPos pos)
 *   public void setCrouching(boolean b)
 */
public class LanrerexEntity extends PathfinderMob {

    private static final EntityDataAccessor<String>  DATA_TASK_NAME     = SynchedEntityData.defineId(LanrerexEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Boolean> DATA_BUSY          = SynchedEntityData.defineId(LanrerexEntity.class, EntityDataSerializers.BOOLEAN);

    private RoamerTask currentTask = null;
    private RoamerTask suspendedTask = null;
    private RoamerTask pendingRestoredTask = null;
    private ApexMoveExecutor apexMover;
    private final BotBrain brain = new BotBrain();
    private final MobilityFormationEngine mobilityEngine = new MobilityFormationEngine();

    private final Queue<RoamerTask> taskQueue = new LinkedList<>();
    private final List<ItemStack> botInventory = new ArrayList<>();
    private boolean inventoryMenuOpen = false;
    @Nullable
    private BotInventoryMenu activeInventoryMenu = null;
    @Nullable
    private UUID activeInventoryViewer = null;
    private BlockPos homePos = null;
    private int crouchGreetTicks = 0;
    private boolean wasCrouchGreeting = false;
    private boolean wasMirroringOwnerCrouch = false;

    /**
     * Rebuilds worn armor and offhand from botInventory. Order matters: best armor first, then the
     * Nether gold override, then the offhand. A slot with no matching inventory item is emptied,
     * so worn armor not in botInventory is dropped. Equipped items are single-count copies; the
     * inventory stacks themselves are not changed.
     */
    public void syncArmorAndOffhand() {
        reconcileEquippedInternal();
        if (!this.isFallFlying() && MobilityFormationEngine.isTempWingmanElytra(this.getItemBySlot(EquipmentSlot.CHEST))) {
            this.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
        }

        for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            // The chest slot is left alone while flying or while a glider is worn, so an elytra is
            // never swapped out mid-flight.
            if (slot == EquipmentSlot.CHEST && (this.isFallFlying() || BotUtils.isGlider(this.getItemBySlot(EquipmentSlot.CHEST)))) continue;
            ItemStack best = this.botInventory.stream()
                    .filter(s -> BotUtils.isArmorForSlot(s, slot))
                    .max(Comparator.comparingDouble(this::armorScore))
                    .orElse(ItemStack.EMPTY);
            if (!best.isEmpty()) {
                ItemStack single = best.copy();
                single.setCount(1);
                this.setItemSlot(slot, single);
            } else {
                this.setItemSlot(slot, ItemStack.EMPTY);
            }
        }

        // Nether rule: wear one matching gold armor piece (feet > head > legs > chest priority) — slot-safe vs Elytra
        if (this.level().dimension() == Level.NETHER && this.getHealth() > 7.5f && !this.isWearingAnyGoldArmor()) {
            for (EquipmentSlot goldPref : new EquipmentSlot[]{ EquipmentSlot.FEET, EquipmentSlot.HEAD, EquipmentSlot.LEGS, EquipmentSlot.CHEST }) {
                if (goldPref == EquipmentSlot.CHEST && this.isFallFlying()) {
                    continue;
                }
                ItemStack goldPiece = this.botInventory.stream()
                        .filter(s -> BotUtils.isArmorForSlot(s, goldPref) && this.isGoldArmorStack(s))
                        .findFirst()
                        .orElse(ItemStack.EMPTY);
                if (!goldPiece.isEmpty()) {
                    ItemStack singleGold = goldPiece.copy();
                    singleGold.setCount(1);
                    this.setItemSlot(goldPref, singleGold);
                    break;
                }
            }
        }

        // Offhand priority: totem > torch (survival dark) > shield > torch
        if (this.getHealth() <= 8.5f) {
            ItemStack totem = this.botInventory.stream()
                    .filter(s -> s.is(Items.TOTEM_OF_UNDYING))
                    .findFirst()
                    .orElse(ItemStack.EMPTY);
            if (!totem.isEmpty()) {
                this.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.TOTEM_OF_UNDYING));
                return;
            }
        }

        ItemStack torch = this.botInventory.stream()
                .filter(s -> s.is(Items.TORCH))
                .findFirst()
                .orElse(ItemStack.EMPTY);
        boolean hasTarget = this.getTarget() != null && this.getTarget().isAlive();
        int rawLight = this.level().getMaxLocalRawBrightness(this.blockPosition());

        if (SurvivalParityLogic.shouldPreferOffhandTorchInDark(this.isSurvivalPlayerMode(), this.isAggressive(), hasTarget, this.getHealth(), rawLight, !torch.isEmpty())) {
            ItemStack single = torch.copy();
            single.setCount(1);
            this.setItemSlot(EquipmentSlot.OFFHAND, single);
            return;
        }

        ItemStack shield = this.botInventory.stream()
                .filter(s -> s.getItem() instanceof ShieldItem)
                .findFirst()
                .orElse(ItemStack.EMPTY);
        if (!shield.isEmpty()) {
            // The shield is copied at its full count, unlike the torch, which is cut to one.
            this.setItemSlot(EquipmentSlot.OFFHAND, shield.copy());
        } else if (!torch.isEmpty()) {
            ItemStack single = torch.copy();
            single.setCount(1);
            this.setItemSlot(EquipmentSlot.OFFHAND, single);
        } else {
            this.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
        }
    }

    private boolean isGoldArmorStack(ItemStack stack) {
        return stack.is(Items.GOLDEN_HELMET) || stack.is(Items.GOLDEN_CHESTPLATE)
                || stack.is(Items.GOLDEN_LEGGINGS) || stack.is(Items.GOLDEN_BOOTS)
                || stack.is(ItemTags.PIGLIN_SAFE_ARMOR);
    }

    private boolean isWearingAnyGoldArmor() {
        for (EquipmentSlot slot : new EquipmentSlot[]{ EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET }) {
            ItemStack eq = this.getItemBySlot(slot);
            if (!eq.isEmpty() && isGoldArmorStack(eq)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Weighted sum of armor stats and enchant levels. Example: defense 8 and toughness 2 with
     * Protection IV scores 8*2 + 2*1.5 + 4*1.1 = 23.4. Items with no armor slot score 0.
     */
    private double armorScore(ItemStack stack) {
        EquipmentSlot slot = BotUtils.getArmorSlot(stack);
        if (slot == null) return 0.0;
        double score = 0.0;
        score += BotUtils.getArmorDefense(stack, slot) * 2.0;
        score += BotUtils.getArmorToughness(stack, slot) * 1.5;
        score += BotUtils.getArmorKnockbackResistance(stack, slot) * 4.0;

        score += BotUtils.getEnchantLevel(stack, Enchantments.PROTECTION) * 1.1;
        score += BotUtils.getEnchantLevel(stack, Enchantments.FEATHER_FALLING) * 0.6;
        score += BotUtils.getEnchantLevel(stack, Enchantments.FIRE_PROTECTION) * 0.5;
        score += BotUtils.getEnchantLevel(stack, Enchantments.PROJECTILE_PROTECTION) * 0.5;
        score += BotUtils.getEnchantLevel(stack, Enchantments.BLAST_PROTECTION) * 0.5;
        return score;
    }

    public void equipBestWeapon() {
        // The main hand stays untouched while eating, here and in the other equip methods.
        if (isCurrentlyEatingFood()) return;
        ItemStack bestWeapon = this.botInventory.stream()
                .filter(s -> !s.isEmpty())
                .filter(s -> weaponScore(s) > 0.0)
                .max(Comparator.comparingDouble(this::weaponScore))
                .orElse(ItemStack.EMPTY);

        if (!bestWeapon.isEmpty()) {
            ItemStack cur = this.getMainHandItem();
            // Skips re-equipping when the same single item is already held, so the slot is not
            // reset on every call.
            if (!cur.isEmpty() && cur.getCount() == 1 && ItemStack.isSameItemSameComponents(cur, bestWeapon)) {
                return;
            }
            ItemStack copy = bestWeapon.copy();
            copy.setCount(1);
            this.setItemSlot(EquipmentSlot.MAINHAND, copy);
        }
    }

    /**
     * Base bonuses set the ranking between weapon kinds. A sword with damage bonus 3 and adapter
     * score 0 scores 7.0, while a plain trident scores 8.5 and wins. Any other item falls back to
     * the adapter score alone.
     */
    private double weaponScore(ItemStack stack) {
        if (BotUtils.isSword(stack)) {
            return 4.0 + BotUtils.computeItemAttackDamageBonus(stack) + ModdedWorldAdapter.getWeaponScore(stack) * 0.25;
        }
        if (stack.getItem() instanceof TridentItem) {
            return 8.5 + ModdedWorldAdapter.getWeaponScore(stack) * 0.25 + BotUtils.getEnchantLevel(stack, Enchantments.IMPALING) * 1.0;
        }
        if (stack.getItem() instanceof AxeItem) {
            return 2.5 + BotUtils.computeItemAttackDamageBonus(stack) + ModdedWorldAdapter.getWeaponScore(stack) * 0.2;
        }
        return ModdedWorldAdapter.getWeaponScore(stack);
    }

    public void equipToolForBlock(BlockState state) {
        if (isCurrentlyEatingFood()) return;
        ItemStack best = ModdedWorldAdapter.bestToolFor(this, state);
        if (!best.isEmpty()) equipMainHandVisual(best);
    }

    public void equipMainHandVisual(ItemStack stack) {
        if (isCurrentlyEatingFood()) return;
        if (!stack.isEmpty()) {
            ItemStack visual = stack.copy();
            visual.setCount(1);
            this.setItemSlot(EquipmentSlot.MAINHAND, visual);
        }
    }
    /**
     * Replaces all work: the current and suspended tasks are cancelled and the queue is dropped.
     * The task starts, and synced state updates, only on the server. On the client it is stored
     * without being started.
     */
    public void giveTask(RoamerTask task) {
        this.setNoAi(false);
        this.brain.notifyManualTask();
        if (this.currentTask != null) this.currentTask.cancel(this);
        if (this.suspendedTask != null) { this.suspendedTask.cancel(this); this.suspendedTask = null; }
        this.taskQueue.clear();
        this.currentTask = task;
        if (this.level() instanceof ServerLevel serverlevel) {
            task.start(serverlevel, this);
            this.entityData.set(DATA_TASK_NAME, task.getName());
            this.entityData.set(DATA_BUSY, true);
        }
    }

    public void enqueueTask(RoamerTask task) {
        if (this.currentTask == null) { giveTask(task); } else {
            this.taskQueue.offer(task);
            // The size is read after offer, so the first queued task reports #1.
            msgOwner("Queued task: " + task.getName() + " (#" + taskQueue.size() + ")");
        }
    }

    /**
     * Resets everything task-related, including manual override, movement, combat target, boat,
     * wingman, bed and crouch-greeting state, then marks the bot idle for clients.
     */
    public void stopAllTasks() {
        if (this.currentTask != null) { this.currentTask.cancel(this); this.currentTask = null; }
        if (this.suspendedTask != null) { this.suspendedTask.cancel(this); this.suspendedTask = null; }
        this.taskQueue.clear();
        this.brain.clearManualOverride();
        this.getNavigation().stop();
        this.haltMovement();
        this.setTarget(null);
        this.setAggressive(false);
        this.mobilityEngine.cleanupEscortBoat(this);
        this.mobilityEngine.stopElytraWingman(this);
        if (level() instanceof ServerLevel sl) { clearOccupiedBed(sl); }
        this.entityData.set(DATA_BUSY, false);
        this.entityData.set(DATA_TASK_NAME, "idle");
        this.crouchGreetTicks = 0;
        this.wasCrouchGreeting = false;
        this.wasMirroringOwnerCrouch = false;
        this.setCrouching(false);
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        if (!this.level().isClientSide()) {
            closeActiveInventoryViewer();
            if (this.level() instanceof ServerLevel sl) {
                clearOccupiedBed(sl);
            }
        }
        if (this.apexMover != null) {
            this.apexMover.stop();
        }
        ContinentalPathPlanner.clearBotRoute(this.getId());
        this.mobilityEngine.cleanupEscortBoat(this);
        // A dimension change does not destroy the entity, so the wingman survives here.
        // transferToDimension stops it itself.
        if (reason.shouldDestroy()) {
            this.mobilityEngine.stopElytraWingman(this);
        }
        super.remove(reason);
    }

    public boolean openRealInventory(ServerPlayer sp) {
        if (sp == null || this.level().isClientSide()) return false;
        if (this.level() != sp.level()) {
            sp.sendOverlayMessage(Component.literal("§e" + this.getName().getString() + " is in another dimension!"));
            return false;
        }
        // An unowned bot may be opened from up to 18 blocks away, a squared distance of 324. An
        // owned one depends only on trust, with the final range and mode rules left to
        // CompanionAccessPolicy.
        double distSqr = sp.distanceToSqr(this);
        boolean trustedOrNearbyUnowned = this.getOwnerUUID() == null
                ? distSqr <= 18.0D * 18.0D
                : this.isTrustedBy(sp);
        boolean allowed = CompanionAccessPolicy.canOpenInventory(
                this.isSurvivalPlayerMode(),
                sp.isCreative(),
                sp.isSpectator(),
                trustedOrNearbyUnowned,
                distSqr);

        // The messages are checked in the order survival, foreign owner, non-creative, and
        // otherwise distance. A player failing several rules sees only the first.
        if (!allowed) {
            if (this.isSurvivalPlayerMode()) {
                sp.sendOverlayMessage(Component.literal("§e" + this.getName().getString() + " manages their own Survival inventory — Shift+Right-Click to hand items or say 'give'."));
            } else if (this.getOwnerUUID() != null && !this.isTrustedBy(sp)) {
                sp.sendOverlayMessage(Component.literal("§cThis companion belongs to another player."));
            } else if (!sp.isCreative() && !sp.isSpectator()) {
                sp.sendOverlayMessage(Component.literal("§eDirect companion bag editing requires Creative Mode."));
            } else {
                sp.sendOverlayMessage(Component.literal("§eMove closer to open this companion's bag."));
            }
            return false;
        }

        // Only one viewer at a time. The same player reopening an already-open menu for this bot
        // gets a refresh instead of a second menu.
        ServerPlayer currentViewer = getActiveInventoryViewerPlayer();
        if (currentViewer != null && currentViewer != sp) {
            sp.sendOverlayMessage(Component.literal("§e" + currentViewer.getName().getString() + " is currently organizing " + this.getName().getString() + "'s inventory!"));
            return false;
        }
        if (currentViewer == sp && sp.containerMenu instanceof BotInventoryMenu existingMenu && existingMenu.getBot() == this) {
            existingMenu.refreshFromBot();
            return true;
        }

        // The mode is captured when opening, so screen data reflects the mode at that moment.
        final boolean survivalMode = this.isSurvivalPlayerMode();
        sp.openMenu(new ExtendedMenuProvider<LanrerexNetwork.OpenBotInvPayload>() {
            @Override
            public LanrerexNetwork.OpenBotInvPayload getScreenOpeningData(ServerPlayer player) {
                return LanrerexEntity.writeOpenInventoryScreenData(
                        LanrerexEntity.this.getId(),
                        LanrerexEntity.this.getName().getString(),
                        LanrerexEntity.this.getBotLevel(),
                        LanrerexEntity.this.getSquadRole().name(),
                        (int) Math.ceil(LanrerexEntity.this.getHealth()),
                        (int) Math.ceil(LanrerexEntity.this.getMaxHealth()),
                        LanrerexEntity.this.getArmorValue(),
                        LanrerexEntity.this.getFood(),
                        LanrerexEntity.this.isSharedCoop(),
                        survivalMode);
            }
            @Override public Component getDisplayName() { return LanrerexEntity.this.getDisplayName(); }
            @Override public AbstractContainerMenu createMenu(int syncId, Inventory inv, Player p) {
                return new BotInventoryMenu(syncId, inv, LanrerexEntity.this);
            }
        });
        return true;
    }

    public static LanrerexNetwork.OpenBotInvPayload writeOpenInventoryScreenData(
            int entityId,
            String botName,
            int botLevel,
            String roleName,
            int hp,
            int maxHp,
            int armor,
            int food,
            boolean sharedCoop,
            boolean survivalMode
    ) {
        return LanrerexNetwork.PacketPolicy.createOpenInventoryPayload(
                entityId,
                botName,
                botLevel,
                roleName,
                hp,
                maxHp,
                armor,
                food,
                sharedCoop,
                survivalMode);
    }

    /**
     * The buffer form must write the same fields in the same order as the payload form above.
     */
    public static void writeOpenInventoryScreenData(
            FriendlyByteBuf buf,
            int entityId,
            String botName,
            int botLevel,
            String roleName,
            int hp,
            int maxHp,
            int armor,
            int food,
            boolean sharedCoop,
            boolean survivalMode) {
        LanrerexNetwork.PacketPolicy.writeOpenInventoryScreenData(
                buf,
                entityId,
                botName,
                botLevel,
                roleName,
                hp,
                maxHp,
                armor,
                food,
                sharedCoop,
                survivalMode);
    }

    /**
     * Clears stale viewer state when the stored player is offline, dead, or no longer has this
     * bot's menu open. This makes the lookup self-healing.
     */
    @Nullable
    private ServerPlayer getActiveInventoryViewerPlayer() {
        if (this.activeInventoryViewer == null || !(this.level() instanceof ServerLevel sl) || sl.getServer() == null) {
            return null;
        }

        ServerPlayer viewer = sl.getServer().getPlayerList().getPlayer(this.activeInventoryViewer);
        if (viewer == null || !viewer.isAlive() || !(viewer.containerMenu instanceof BotInventoryMenu menu) || menu.getBot() != this) {
            this.activeInventoryViewer = null;
            this.activeInventoryMenu = null;
            this.inventoryMenuOpen = false;
            return null;
        }
        return viewer;
    }

    public void attachActiveInventoryMenu(@Nullable Player player, @Nullable BotInventoryMenu menu) {
        this.activeInventoryViewer = player != null ? player.getUUID() : null;
        this.activeInventoryMenu = menu;
        this.inventoryMenuOpen = menu != null;
    }

    public void detachActiveInventoryMenu(@Nullable Player player, @Nullable BotInventoryMenu menu) {
        // Matches on either the menu or the player, so a close that reports only one of them still
        // detaches.
        if (this.activeInventoryMenu == menu || (player != null && player.getUUID().equals(this.activeInventoryViewer))) {
            this.activeInventoryViewer = null;
            this.activeInventoryMenu = null;
            this.inventoryMenuOpen = false;
        }
    }

    public void closeActiveInventoryViewer() {
        ServerPlayer viewer = getActiveInventoryViewerPlayer();
        if (viewer != null) {
            viewer.closeContainer();
        }
        // State is cleared even when no live viewer was found.
        this.activeInventoryViewer = null;
        this.activeInventoryMenu = null;
        this.inventoryMenuOpen = false;
    }

    public void flushOpenInventoryMenu() {
        // Skipped while the menu is writing into the bot, so a sync cannot re-enter itself. The
        // same guard applies to refresh.
        if (this.level().isClientSide() || this.activeInventoryMenu == null || this.activeInventoryMenu.isSyncingToBot()) {
            return;
        }
        this.activeInventoryMenu.syncToBot();
    }

    public void refreshOpenInventoryMenu() {
        if (this.level().isClientSide() || this.activeInventoryMenu == null || this.activeInventoryMenu.isSyncingToBot()) {
            return;
        }
        this.activeInventoryMenu.refreshFromBot();
    }

    /**
     * Moves the bot to the given position, possibly in another level, and returns the entity that
     * now represents it. The caller must use the returned entity, because a cross-level move may
     * replace this one. A null target level leaves everything unchanged.
     */
    public LanrerexEntity transferToDimension(ServerLevel targetLevel, double destX, double destY, double destZ, float yaw) {
        if (targetLevel == null) return this;

        // A move within the same level keeps this entity, so its tasks and menu stay attached.
        // Only riding and movement are stopped.
        if (this.level() == targetLevel) {
            if (this.isPassenger()) this.stopRiding();
            this.teleportTo(destX, destY, destZ);
            this.getNavigation().stop();
            this.haltMovement();
            return this;
        }

        if (this.isPassenger()) this.stopRiding();
        // Done before the teleport so no menu stays bound to the entity that is about to be
        // replaced. The wingman is stopped here because remove() stops it only when the removal
        // reason destroys the entity.
        this.closeActiveInventoryViewer();
        this.mobilityEngine.cleanupEscortBoat(this);
        this.mobilityEngine.stopElytraWingman(this);
        this.getNavigation().stop();
        this.haltMovement();

        // A cross-level teleport can hand back a new entity. Tasks, queue, manual-override state
        // and home are held in locals and cleared here, then re-attached to whichever entity
        // survives. Task objects are moved, not cancelled, so they carry on without restarting.
        RoamerTask liveTask = this.currentTask;
        RoamerTask liveSuspended = this.suspendedTask;
        List<RoamerTask> liveQueue = new ArrayList<>(this.taskQueue);
        boolean wasManual = this.brain.isManualOverrideActive();
        BlockPos savedHome = this.homePos;

        this.currentTask = null;
        this.suspendedTask = null;
        this.taskQueue.clear();

        // A zero velocity means the bot arrives with no momentum from the old position.
        Entity moved = this.teleport(new TeleportTransition(
                targetLevel,
                new Vec3(destX, destY, destZ),
                Vec3.ZERO,
                yaw,
                this.getXRot(),
                TeleportTransition.DO_NOTHING
        ));

        if (moved instanceof LanrerexEntity newBot) {
            // Cleared so the carried-over tasks are the only ones on the new entity.
            newBot.pendingRestoredTask = null;
            newBot.setHomePos(savedHome);
            if (wasManual) newBot.getBotBrain().notifyManualTask();

            newBot.currentTask = liveTask;
            newBot.suspendedTask = liveSuspended;
            newBot.taskQueue.clear();
            newBot.taskQueue.addAll(liveQueue);
            // Synced busy and name are set only when a current task exists. A bot that arrives
            // with only a suspended or queued task keeps the new entity's defaults.
            if (liveTask != null) {
                newBot.entityData.set(DATA_BUSY, true);
                newBot.entityData.set(DATA_TASK_NAME, liveTask.getName());
            }
            return newBot;
        }

        // Fallback when the teleport gives no bot: the tasks go back on this entity. The queue was
        // cleared above, so addAll does not duplicate entries.
        this.currentTask = liveTask;
        this.suspendedTask = liveSuspended;
        this.taskQueue.addAll(liveQueue);
        return this;
    }

    public LanrerexEntity teleportToOwnerCrossDim(ServerPlayer owner) {
        if (owner == null || !owner.isAlive()) return this;
        ServerLevel targetLevel = owner.level();
        Vec3 safeSpot = BotUtils.findSafeTeleportPos(targetLevel, this, owner);
        return transferToDimension(targetLevel, safeSpot.x, safeSpot.y, safeSpot.z, owner.getYRot());
    }

}
