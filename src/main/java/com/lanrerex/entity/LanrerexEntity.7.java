package com.lanrerex.entity;

import com.mojang.authlib.GameProfile;
import com.lanrerex.ai.BotUtils;
import com.lanrerex.ai.MobilityFormationEngine;
import com.lanrerex.ai.RoamerTask;
import com.lanrerex.ai.SurvivalParityLogic;
import com.lanrerex.ai.path.ApexPathfinder;
import com.lanrerex.ai.tasks.FollowTask;
import com.lanrerex.core.CompanionAccessPolicy;
import com.lanrerex.inventory.BotInventoryMenu;
import com.lanrerex.network.LanrerexNetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public class LanrerexEntity extends PathfinderMob {

    // Synced entity data keys
    private static final EntityDataAccessor<String>  DATA_OWNER_UUID   =
            SynchedEntityData.defineId(LanrerexEntity.class,
                    EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String>  DATA_PROFILE_UUID =
            SynchedEntityData.defineId(LanrerexEntity.class,
                    EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Integer> DATA_MOOD         =
            SynchedEntityData.defineId(LanrerexEntity.class,
                    EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> DATA_VOICE_SPEAKING =
            SynchedEntityData.defineId(LanrerexEntity.class,
                    EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<String>  DATA_VOICE_EMOTION  =
            SynchedEntityData.defineId(LanrerexEntity.class,
                    EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String>  DATA_SPEECH_BUBBLE  =
            SynchedEntityData.defineId(LanrerexEntity.class,
                    EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Integer> DATA_EMOTE_ID       =
            SynchedEntityData.defineId(LanrerexEntity.class,
                    EntityDataSerializers.INT);

    // === CORE FIELDS ===

    private RoamerTask currentTask = null;

    // === BOT INVENTORY ===

    private final List<ItemStack> botInventory = new ArrayList<>();

    /** Open companion backpack GUI, if any; kept in sync with {@link #botInventory}. */
    @Nullable
    private BotInventoryMenu activeInventoryMenu = null;

    // === SYSTEM FIELDS ===

    private UUID ownerUUID = null;

    /** Remaining ticks of the current mood. */
    private int moodTimer = 0;

    /** Ticks until the synced voice-speaking state expires. */
    private int speakingExpireTicks = 0;
    /** Ticks until the floating speech bubble expires. */
    private int speechBubbleExpireTicks = 0;
    /** Emote animation timer; renderer resolves {@link #getActiveEmote()} to pose offsets. */
    private int emoteExpireTicks = 0;

    /** Set while sleeping or keeping watch beside the sleeping owner. */
    private boolean wasCoSleepingWithOwner = false;

    /** Bed head block position we're currently asleep in (survival) — used to clear OCCUPIED. */
    @Nullable
    private BlockPos occupiedBedHeadPos = null;

    /** Throttle Survival "drop overflow" chat spam. */
    private int bagFullNoticeCooldown = 0;

    // RNG

    private final Random rng = new Random();

    public enum Mood {
        NEUTRAL,
        HAPPY,
        SAD,
        ANGRY,
        FURIOUS,
        DEPRESSED,
        IN_LOVE
    }

    public enum Trait {
        FRIENDLY,
        BRAVE,
        GREEDY,
        HOT_HEAD,
        LOYAL,
        HEROIC,
        CAREFUL,
        GRUMPY
    }

    /**
     * Appends a stack to the bag, merging into existing stacks first.
     * In Survival mode (outside a GUI sync) the backpack slot cap applies and overflow is dropped.
     */
    public void addToInventory(ItemStack stack) {
        if (stack == null || stack.isEmpty() || MobilityFormationEngine.isTempWingmanElytra(stack)) return;
        // While a backpack GUI is open on the server and not copying its slots back, the stack
        // goes through the menu so the menu and botInventory cannot diverge. During that copy-back
        // the stack falls through to the bag directly.
        if (!level().isClientSide() && activeInventoryMenu != null && !activeInventoryMenu.isSyncingToBot()) {
            activeInventoryMenu.insertExternalStack(stack);
            return;
        }
        // Work on a copy so the caller's stack is never shrunk by the merge.
        ItemStack toAdd = stack.copy();
        for (ItemStack existing : botInventory) {
            // Fill partial stacks before opening new ones. If an existing stack holds 60 of 64 and
            // 10 are added, 4 merge here and 6 go on to a new stack.
            if (ItemStack.isSameItemSameComponents(existing, toAdd)
                    && existing.getCount() < existing.getMaxStackSize()) {
                int space    = existing.getMaxStackSize() - existing.getCount();
                int transfer = Math.min(space, toAdd.getCount());
                existing.grow(transfer);
                toAdd.shrink(transfer);
                if (toAdd.isEmpty()) return;
            }
        }
        // Add as new stacks of at most maxStackSize
        boolean enforceSurvivalCap = isSurvivalPlayerMode()
                && (activeInventoryMenu == null || !activeInventoryMenu.isSyncingToBot());
        while (!toAdd.isEmpty()) {
            // Checked before every new stack. Once the cap is hit, the whole remainder is dropped
            // at the bot's feet in one entity and the method returns.
            if (enforceSurvivalCap
                    && !SurvivalParityLogic.canAcceptNewBackpackStack(countNonArmorOffhandStacks(), true)) {
                if (level() instanceof ServerLevel sl) {
                    spawnAtLocation(sl, toAdd);
                    if (bagFullNoticeCooldown <= 0) {
                        // The notice is suppressed while the cooldown is positive. 200 ticks is 10
                        // seconds at 20 ticks per second.
                        bagFullNoticeCooldown = 200;
                        msgOwner("My 36-slot Survival backpack is full — dropped overflow!");
                    }
                }
                return;
            }
            // Split into stacks no larger than the item allows. For example, 40 of an item that
            // stacks to 16 becomes 16, 16 and 8.
            int take = Math.min(toAdd.getCount(), toAdd.getMaxStackSize());
            ItemStack chunk = toAdd.split(take);
            botInventory.add(chunk);
        }
    }

    /** Throws a copy of the stack from just below eye height toward the player. */
    private void tossStackTowardPlayer(Player player, ItemStack stack) {
        if (stack.isEmpty() || level().isClientSide()) return;
        double sx = getX();
        double sy = getEyeY() - 0.3;
        double sz = getZ();
        ItemEntity ie = new ItemEntity(level(), sx, sy, sz, stack.copy());
        // A 10-tick pickup delay keeps the item from being caught immediately before it flies.
        ie.setPickUpDelay(10);
        Vec3 toPlayer = new Vec3(
                player.getX() - sx,
                (player.getY() + 0.65) - sy,
                player.getZ() - sz);
        double len = toPlayer.length();
        // Skip aiming when the player is almost on top of the spawn point, to avoid scaling a
        // near-zero vector.
        if (len > 0.05) {
            Vec3 v = toPlayer.scale(1.0 / len);
            // Horizontal speed is 0.32 per unit of direction. Vertical speed is at least 0.10 so
            // the item always arcs upward.
            ie.setDeltaMovement(v.x * 0.32, Math.max(0.10, v.y * 0.25 + 0.12), v.z * 0.32);
        }
        level().addFreshEntity(ie);
    }

    /** Give bot inventory items to the player, keeping its own gear unless that is all it has. */
    public void giveInventoryToPlayer(Player player) {
        if (player == null) return;
        if (isSurvivalPlayerMode()) {
            boolean inRange = player.level() == level()
                    && CompanionAccessPolicy.canAcceptRemoteItemTransfer(true, distanceToSqr(player));
            if (!inRange) {
                msgOwner("Come within 6 blocks (same dimension) so I can hand items to you!");
                return;
            }
        }
        // Copy any edits made in the open GUI into the bag first, so the handover sees the current
        // contents.
        if (!level().isClientSide() && activeInventoryMenu != null) {
            activeInventoryMenu.syncToBot();
        }
        if (botInventory.isEmpty()) { msgOwner("My inventory is empty!"); return; }
        // Survival on the server throws items physically. Otherwise they go straight into the
        // player's inventory and fall to the ground when there is no room.
        boolean physicalToss = isSurvivalPlayerMode() && !level().isClientSide();
        int given = 0;
        List<ItemStack> keptWorn = new ArrayList<>();
        boolean hasSword = false;
        boolean hasPickaxe = false;
        boolean hasAxe = false;
        // Only the first sword, first pickaxe and first axe are kept. Sword is tested first, so a
        // stack matching several kinds is kept as a sword. All armor and shields are kept.
        for (ItemStack stack : botInventory) {
            if (stack.isEmpty()) continue;
            // Keep one sword + one pickaxe + one axe + armor/shield, give the rest.
            if (!hasSword && BotUtils.isSword(stack)) {
                hasSword = true;
                keptWorn.add(stack);
                continue;
            }
            if (!hasPickaxe && BotUtils.isPickaxe(stack)) {
                hasPickaxe = true;
                keptWorn.add(stack);
                continue;
            }
            if (!hasAxe && stack.getItem() instanceof AxeItem) {
                hasAxe = true;
                keptWorn.add(stack);
                continue;
            }
            if (BotUtils.isArmor(stack) || stack.getItem() instanceof ShieldItem) {
                keptWorn.add(stack);
                continue;
            }
            if (physicalToss) {
                tossStackTowardPlayer(player, stack);
            } else {
                if (!player.getInventory().add(stack)) player.drop(stack, false);
            }
            given++;
        }
        // If only keep-worn gear was found, all of it is handed over and every equipment slot is
        // emptied, so the bot is left bare.
        if (given == 0 && !keptWorn.isEmpty()) {
            // If everything is keep-worn gear, hand it over as the actual transfer.
            for (ItemStack stack : keptWorn) {
                if (physicalToss) {
                    tossStackTowardPlayer(player, stack);
                } else {
                    if (!player.getInventory().add(stack)) player.drop(stack, false);
                }
                given++;
            }
            keptWorn.clear();
            for (EquipmentSlot s : EquipmentSlot.values()) setItemSlot(s, ItemStack.EMPTY);
        }
        // The bag is rebuilt from kept gear only. Everything counted in given leaves the bag even
        // when it had to be dropped.
        botInventory.clear();
        botInventory.addAll(keptWorn);
        // Re-gear mainhand/offhand/armor from whatever gear remains.
        reconcileEquippedInternal();
        // Refresh the menu after the bag changes so the GUI shows the reduced contents.
        if (!level().isClientSide() && activeInventoryMenu != null) {
            activeInventoryMenu.refreshFromBot();
        }
        if (physicalToss) swingMainHand();
        playSound(SoundEvents.ITEM_PICKUP, 1.0F, 1.1F);
        // given counts stacks, not items.
        msgOwner("Here you go! Gave you " + given + " item stack(s).");
    }

    /** Direct view of the bag contents. */
    public List<ItemStack> getBotInventory() { return botInventory; }

    /** Sends a chat message to the owner, or to all players in the level when there is no owner. */
    public void msgOwner(String msg) {
        if (!(level() instanceof ServerLevel sl)) return;
        String n = getCustomName() != null ? getCustomName().getString() : "Lanrerex";
        String clean = msg == null ? "" : msg.trim();
        boolean survival = isSurvivalPlayerMode();
        // Non-Survival bots without a player-style tag get the coloured level prefix. Otherwise
        // the message is formatted like player chat.
        Component line = !survival && !isPlayerStyleNameTag()
                ? Component.literal("§8[§c" + n + " §6Lv." + getBotLevel() + "§8]§r " + clean)
                : Component.literal("<" + n + "> " + clean);

        Player owner = getOwnerPlayer();
        if (owner instanceof ServerPlayer sp) {
            if (!survival) LanrerexNetwork.sendCompanionToast(sp, n, getBotLevel(), clean);
            // In non-Survival mode a plain message reaches only the toast. Chat is used only when
            // the text contains one of these markers or the name tag is player-style.
            boolean major = survival || isPlayerStyleNameTag() || clean.contains("✔") || clean.contains("★")
                    || clean.contains("⚡") || clean.contains("Arrived") || clean.contains("complete")
                    || clean.contains("Level") || clean.contains("Saved");
            if (major) sp.sendSystemMessage(line);
        } else if (owner != null) {
            owner.sendSystemMessage(line);
        } else {
            // With no resolvable owner, every player in this level receives the line.
            sl.players().forEach(p -> p.sendSystemMessage(line));
        }
    }

    public void setOwner(Player player) {
        ownerUUID = player.getUUID();
        entityData.set(DATA_OWNER_UUID, ownerUUID.toString());
        // The render profile takes the owner's UUID so the model matches the owner.
        entityData.set(DATA_PROFILE_UUID, ownerUUID.toString());
        // Replace the cached profile, since getGameProfile would otherwise keep its first result.
        cachedProfile = new GameProfile(ownerUUID, player.getName().getString());
        // Survival mode follows the owner's game mode at the moment of assignment only.
        updateSurvivalPlayerMode(!player.isCreative() && !player.isSpectator());
    }

    public UUID getOwnerUUID() {
        // Parsed lazily from synced data. A malformed string leaves the UUID null, and parsing is
        // retried on every call.
        if (ownerUUID == null) {
            String s = entityData.get(DATA_OWNER_UUID);
            if (!s.isEmpty()) {
                try { ownerUUID = UUID.fromString(s); }
                catch (Exception ignored) {}
            }
        }
        return ownerUUID;
    }

    public Player getOwnerPlayer() {
        UUID id = getOwnerUUID();
        if (id == null) return null;
        // Resolves only on the server; on the client this always returns null.
        if (level() instanceof ServerLevel sl) {
            Player p = sl.getPlayerByUUID(id);
            if (p != null) return p;
            // Falls back to the server's player list so an owner in another dimension is still
            // found.
            if (sl.getServer() != null) {
                return sl.getServer().getPlayerList().getPlayer(id);
            }
        }
        return null;
    }

    // ── GAME PROFILE ──────────────────────────────────────────────────

    private GameProfile cachedProfile = null;

    /**
     * Returns the profile used for player-model rendering.
     * Uses the synced profile UUID if set, otherwise a random one.
     */
    public GameProfile getGameProfile() {
        // Computed once and cached. A random UUID used when none is synced stays stable for the
        // cached lifetime. The name is taken at first call, so later renames are not reflected
        // until setOwner.
        if (cachedProfile == null) {
            try {
                String uuidStr = entityData.get(DATA_PROFILE_UUID);
                UUID uuid = uuidStr.isEmpty() ? UUID.randomUUID() : UUID.fromString(uuidStr);
                cachedProfile = new GameProfile(uuid,
                        getCustomName() != null ? getCustomName().getString() : "Lanrerex");
            } catch (Exception e) {
                cachedProfile = new GameProfile(UUID.randomUUID(), "Lanrerex");
            }
        }
        return cachedProfile;
    }

    public void swingMainHand() {
        swing(InteractionHand.MAIN_HAND, true);
    }

    private void assignRandomTrait() {
        Trait[] vals = Trait.values();
        setTrait(vals[rng.nextInt(vals.length)]);
    }

    /**
     * Only positive deltas are adjusted. GRUMPY halves with a floor of 1, so +3 becomes 1 and +1
     * stays 1. The result is clamped to [-100, 100].
     */
    public void changeRelationship(int delta) {
        // FRIENDLY traits gain affection faster
        if (getTrait() == Trait.FRIENDLY && delta > 0) delta += 5;
        // GRUMPY traits gain slowly
        if (getTrait() == Trait.GRUMPY && delta > 0) delta = Math.max(1, delta / 2);
        setRelationship(Math.max(-100, Math.min(100, getRelationship() + delta)));
    }

    public Mood getMood() {
        // Out-of-range synced values are clamped to a valid Mood instead of throwing.
        return Mood.values()[Math.min(Math.max(0, entityData.get(DATA_MOOD)),
                Mood.values().length - 1)];
    }
    /**
     * d is the mood duration in ticks.
     */
    public void setMood(Mood m, int d) { entityData.set(DATA_MOOD, m.ordinal()); moodTimer = d; }

    public boolean isVoiceSpeaking() {
        return entityData != null && entityData.get(DATA_VOICE_SPEAKING);
    }

    public String getVoiceEmotion() {
        return entityData != null ? entityData.get(DATA_VOICE_EMOTION) : "";
    }

    /** Server-side: syncs the speaking state and emotion to clients. */
    public void setVoiceSpeakingState(boolean speaking, String emotion, int maxTicks) {
        if (entityData == null) return;
        entityData.set(DATA_VOICE_SPEAKING, speaking);
        entityData.set(DATA_VOICE_EMOTION, speaking && emotion != null ? emotion : "");
        // Speaking lasts 10 to 600 ticks. Stopping clears both the timer and the emotion.
        speakingExpireTicks = speaking ? Mth.clamp(maxTicks, 10, 600) : 0;
    }

    public String getSpeechBubbleText() {
        return entityData != null ? entityData.get(DATA_SPEECH_BUBBLE) : "";
    }

    public void setSpeechBubble(String text, int durationTicks) {
        if (entityData == null) return;
        // Runs of whitespace collapse to one space. A 200-character text becomes 137 characters
        // plus "...", 140 in all.
        String clean = text == null ? "" : text.replaceAll("\\s+", " ").trim();
        if (clean.length() > 140) clean = clean.substring(0, 137) + "...";
        entityData.set(DATA_SPEECH_BUBBLE, clean);
        // Empty text means no timer. Otherwise the bubble lasts 40 to 260 ticks.
        speechBubbleExpireTicks = clean.isEmpty() ? 0 : Mth.clamp(durationTicks, 40, 260);
    }

    public int getActiveEmote() {
        return entityData != null ? entityData.get(DATA_EMOTE_ID) : 0;
    }

    /**
     * Server-side: trigger a client-replicated emote pose (sit, wave, cheer, etc.).
     * {@code emoteId} 0 = none, 1 = wave, 2 = cheer, 3 = salute, 4 = sit.
     */
    public void triggerEmote(int emoteId, int durationTicks) {
        if (entityData == null) return;
        // Out-of-range ids are clamped, so 7 becomes 4 (sit) and -1 becomes 0 (none).
        int clamped = Mth.clamp(emoteId, 0, 4);
        entityData.set(DATA_EMOTE_ID, clamped);
        emoteExpireTicks = clamped == 0 ? 0 : Mth.clamp(durationTicks, 20, 600);
    }

    /** Parse name strings such as "WAVE", "CHEER", "SIT" into emotes. */
    public void triggerEmoteByName(String emoteName) {
        if (emoteName == null || emoteName.isBlank()) {
            return;
        }
        // Matching ignores case and surrounding space. Unknown names do nothing.
        switch (emoteName.trim().toUpperCase(Locale.ROOT)) {
            case "WAVE", "HELLO", "GREET" -> triggerEmote(1, 60);
            case "CHEER", "DANCE", "VICTORY", "CELEBRATE" -> triggerEmote(2, 75);
            case "SALUTE", "SIR" -> triggerEmote(3, 55);
            case "SIT", "REST", "RELAX" -> triggerEmote(4, 240);
            case "STOP", "NONE" -> triggerEmote(0, 0);
            default -> {
            }
        }
    }

    /** Idle rest near a lit campfire: sit, heal outside Survival, and roast raw food. */
    private void tickCozyCampfireRest(ServerLevel level) {
        if (isAggressive() || isCurrentlyEatingFood() || isPassenger() || isInWater()) return;
        // Rest only while idle or following.
        if (currentTask != null && !(currentTask instanceof FollowTask)) return;
        // Squared horizontal speed 0.002 is about 0.045 blocks per tick, so only a nearly still
        // bot rests.
        if (getDeltaMovement().horizontalDistanceSqr() > 0.002) return;
        BlockPos center = blockPosition();
        // Scans a 9×3×9 box (243 blocks) every call. The first lit campfire found wins.
        for (int dx = -4; dx <= 4; dx++) {
            for (int dz = -4; dz <= 4; dz++) {
                for (int dy = -1; dy <= 1; dy++) {
                    BlockPos p = center.offset(dx, dy, dz);
                    BlockState st = level.getBlockState(p);
                    if (st.getBlock() instanceof CampfireBlock
                            && st.hasProperty(CampfireBlock.LIT)
                            && st.getValue(CampfireBlock.LIT)) {
                        // Sit only when no emote is active, so a running wave or cheer is not cut
                        // off.
                        if (getActiveEmote() == 0) {
                            triggerEmote(4, 90);
                        }
                        // Campfire healing only applies outside Survival mode.
                        if (!isSurvivalPlayerMode() && getHealth() < getMaxHealth()) {
                            heal(1F);
                            level.sendParticles(ParticleTypes.HEART, getX(), getEyeY() + 0.25, getZ(), 1, 0.15, 0.1, 0.15, 0.01);
                        }
                        // At most one item is roasted per call.
                        tryRoastOneRawFoodOnCampfire(level, p);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Cook one raw food / kelp on a lit campfire: consume the raw item from inventory, add the cooked
     * output and play a short crackle / smoke effect.
     */
    private void tryRoastOneRawFoodOnCampfire(ServerLevel level, BlockPos campfirePos) {
        // Array order is priority: the first raw item held is the one cooked.
        for (Item[] pair : new Item[][] {
                {Items.BEEF, Items.COOKED_BEEF},
                {Items.PORKCHOP, Items.COOKED_PORKCHOP},
                {Items.CHICKEN, Items.COOKED_CHICKEN},
                {Items.MUTTON, Items.COOKED_MUTTON},
                {Items.RABBIT, Items.COOKED_RABBIT},
                {Items.SALMON, Items.COOKED_SALMON},
                {Items.COD, Items.COOKED_COD},
                {Items.POTATO, Items.BAKED_POTATO},
                {Items.KELP, Items.DRIED_KELP},
        }) {
            if (consumeOneItem(pair[0])) {
                // The cooked item goes through addToInventory, so a full Survival backpack drops
                // it.
                addToInventory(new ItemStack(pair[1], 1));
                swingMainHand();
                level.playSound(null, campfirePos, SoundEvents.CAMPFIRE_CRACKLE, SoundSource.BLOCKS, 0.85F, 1.1F);
                level.sendParticles(ParticleTypes.SMOKE, campfirePos.getX() + 0.5, campfirePos.getY() + 0.65, campfirePos.getZ() + 0.5,
                        5, 0.18, 0.12, 0.18, 0.01);
                return;
            }
        }
    }

    /** Clears {@code OCCUPIED} on our bed head and exits sleep pose. */
    private void clearOccupiedBed(ServerLevel level) {
        if (occupiedBedHeadPos != null) {
            // Only touch the block when its chunk is loaded. The stored position is forgotten
            // either way.
            if (level != null && level.isLoaded(occupiedBedHeadPos)) {
                BlockState bs = level.getBlockState(occupiedBedHeadPos);
                if (bs.getBlock() instanceof BedBlock
                        && bs.hasProperty(BedBlock.OCCUPIED)
                        && bs.getValue(BedBlock.OCCUPIED)) {
                    // Flag 3 notifies neighbours and sends the change to clients.
                    level.setBlock(occupiedBedHeadPos, bs.setValue(BedBlock.OCCUPIED, false), 3);
                }
            }
            occupiedBedHeadPos = null;
        }
        if (isSleeping()) {
            stopSleeping();
            // Sleeping changes the bounding box, so dimensions are recomputed after waking.
            refreshDimensions();
        }
    }

    /**
     * Returns the bed head we already occupy, if still valid, otherwise the nearest unoccupied
     * bed head found by a spiral search.
     */
    @Nullable
    private BlockPos findNearbyUnoccupiedBedHead(ServerLevel level) {
        // Our own bed is already marked OCCUPIED, so the spiral search would skip it. Reuse it
        // while it is still a bed head.
        if (occupiedBedHeadPos != null && level.isLoaded(occupiedBedHeadPos)) {
            BlockState cur = level.getBlockState(occupiedBedHeadPos);
            if (cur.getBlock() instanceof BedBlock && cur.hasProperty(BedBlock.PART)
                    && cur.getValue(BedBlock.PART) == BedPart.HEAD) {
                return occupiedBedHeadPos;
            }
        }
        return BotUtils.findBlockSpiral(level, this, 8, 3,
                st -> st.getBlock() instanceof BedBlock
                        && st.hasProperty(BedBlock.PART)
                        && st.getValue(BedBlock.PART) == BedPart.HEAD
                        && st.hasProperty(BedBlock.OCCUPIED)
                        && !st.getValue(BedBlock.OCCUPIED));
    }

    private void tickOwnerSleepCompanion(ServerLevel level) {
        Player owner = getOwnerPlayer();
        if (owner != null && owner.level() == level && owner.isAlive()
                && owner.isSleeping() && !isAggressive()) {
            double dSq = distanceToSqr(owner);
            // 400 is 20 blocks squared. Farther away the bot wakes or stops watching.
            if (dSq <= 400) {
                // Survival: pathfind to a nearby bed and sleep in it.
                if (isSurvivalPlayerMode()) {
                    BlockPos bed = findNearbyUnoccupiedBedHead(level);
                    if (bed != null) {
                        double dSleepSq = distanceToSqr(Vec3.atCenterOf(bed));
                        // Sleep starts only within 2.5 blocks of the bed centre.
                        if (dSleepSq > 6.25) { // ~2.5 blocks (squared)
                            getApexMover().moveTo(level, bed, 2.0, 1.15,
                                    ApexPathfinder.PathOptions.fromBot(this, 2.0, false, false, false));
                        } else {
                            getNavigation().stop();
                            getApexMover().stop();
                            setCrouching(false);
                            if (!isSleeping()) {
                                startSleeping(bed);
                                refreshDimensions();
                            }
                            BlockState bs = level.getBlockState(bed);
                            // Mark the bed occupied so other searches skip it. clearOccupiedBed
                            // undoes this.
                            if (bs.getBlock() instanceof BedBlock && bs.hasProperty(BedBlock.OCCUPIED)
                                    && !bs.getValue(BedBlock.OCCUPIED)) {
                                level.setBlock(bed, bs.setValue(BedBlock.OCCUPIED, true), 3);
                            }
                            // Store an immutable copy so a later change to the found position
                            // cannot move the recorded bed.
                            occupiedBedHeadPos = bed.immutable();
                            // The bubble is shown once per night, not every tick.
                            if (!wasCoSleepingWithOwner) {
                                wasCoSleepingWithOwner = true;
                                setSpeechBubble("🌙 Sleeping until morning...", 80);
                            }
                        }
                        // Returning here skips the night-watch path. A Survival bot with no bed
                        // found falls through to keep watch.
                        return;
                    }
                }
                // 12.25 is 3.5 blocks squared.
                if (dSq > 12.25) {
                    getApexMover().moveToEntity(level, owner, 2.6, 1.12, false);
                } else {
                    getNavigation().stop();
                    getApexMover().stop();
                    // Re-triggered every tick, so the sit pose holds for as long as the owner
                    // sleeps.
                    triggerEmote(4, 55);
                    if (!wasCoSleepingWithOwner) {
                        wasCoSleepingWithOwner = true;
                        setSpeechBubble("🌙 Keeping night watch while you sleep!", 95);
                    }
                }
                return;
            }
        }
        // Runs once the owner stops sleeping, leaves range or dies, or the bot turns aggressive.
        if (wasCoSleepingWithOwner || isSleeping()) {
            clearOccupiedBed(level);
            wasCoSleepingWithOwner = false;
            // The greeting and mood boost happen only in daylight. Otherwise the bot wakes
            // silently.
            if (level.isBrightOutside() && !isAggressive()) {
                if (!isSurvivalPlayerMode()) {
                    heal(3F);
                }
                setMood(Mood.HAPPY, 600);
                triggerEmote(1, 60);
                setSpeechBubble("☀ Good morning! Ready for adventure!", 110);
            }
        }
    }

}
