package com.lanrerex.entity;
import com.lanrerex.ai.BotBrain;
import com.lanrerex.ai.BotUtils;
import com.lanrerex.ai.RoamerTask;
import com.lanrerex.ai.SkillTier;
import com.lanrerex.ai.SurvivalParityLogic;
import com.lanrerex.core.CompanionAccessPolicy;
import com.lanrerex.core.NumericGuard;
import com.lanrerex.event.RoamerEvents;
import com.lanrerex.inventory.BotInventoryMenu;
import com.lanrerex.network.LanrerexNetwork;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.TridentItem;
import org.jetbrains.annotations.Nullable;

public class LanrerexEntity extends PathfinderMob {

    // ---- AI Personalities / Traits ----
    public enum Trait {
        /**
         * Stored by ordinal in DATA_TRAIT, so reordering or inserting values changes the trait of
         * existing bots.
         */
        FRIENDLY, BRAVE, GREEDY, HOT_HEAD, LOYAL, HEROIC, CAREFUL, GRUMPY
    }

    // ---- Combat fight strategies ----
    public enum CombatStyle {
        /**
         * Stored by ordinal in DATA_COMBAT_STYLE and clamped on read, so reordering values remaps
         * existing bots.
         */
        PRO_HYBRID,
        MELEE_BERSERKER,
        BOW_SNIPER,
        SHIELD_TANK,
        PASSIVE
    }

    // ---- Squad specialty roles ----
    public enum SquadRole {
        /**
         * Stored by ordinal in DATA_SQUAD_ROLE and clamped on read, so reordering values remaps
         * existing bots.
         */
        AUTO_FLEX,
        BODYGUARD,
        MINER,
        BUILDER,
        LUMBER_FARMER
    }

    // ---- Moods & Emotions ----
    public enum Mood {
        NEUTRAL, HAPPY, SAD, ANGRY, FURIOUS, DEPRESSED, IN_LOVE
    }

    // ---- Synched Entity Data Accessors ----
    private static final EntityDataAccessor<Integer> DATA_TRAIT =
        SynchedEntityData.defineId(LanrerexEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_RELATIONSHIP =
        SynchedEntityData.defineId(LanrerexEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_FOOD =
        SynchedEntityData.defineId(LanrerexEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_LEVEL =
        SynchedEntityData.defineId(LanrerexEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_XP =
        SynchedEntityData.defineId(LanrerexEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> DATA_BRAIN_ENABLED =
        SynchedEntityData.defineId(LanrerexEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<String> DATA_SKIN_TARGET =
        SynchedEntityData.defineId(LanrerexEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Integer> DATA_SKIN_PRESET =
        SynchedEntityData.defineId(LanrerexEntity.class, EntityDataSerializers.INT);
    /** Arm model mode, clamped to 0..2. */
    private static final EntityDataAccessor<Integer> DATA_ARM_MODEL =
        SynchedEntityData.defineId(LanrerexEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Byte> DATA_SKIN_PARTS =
        SynchedEntityData.defineId(LanrerexEntity.class, EntityDataSerializers.BYTE);

    private static final EntityDataAccessor<Boolean> DATA_PLAYER_NAME_STYLE =
        SynchedEntityData.defineId(LanrerexEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<String> DATA_MOB_MORPH =
        SynchedEntityData.defineId(LanrerexEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Float> DATA_CUSTOM_SCALE =
        SynchedEntityData.defineId(LanrerexEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Boolean> DATA_MATCH_MOB_HITBOX =
        SynchedEntityData.defineId(LanrerexEntity.class, EntityDataSerializers.BOOLEAN);
    /** Creative-mode speed multiplier. */
    private static final EntityDataAccessor<Float> DATA_MOVE_SPEED_MULT =
        SynchedEntityData.defineId(LanrerexEntity.class, EntityDataSerializers.FLOAT);

    // -- Creative Attributes --
    private static final EntityDataAccessor<Float> DATA_FOLLOW_DIST =
        SynchedEntityData.defineId(LanrerexEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> DATA_COMBAT_STYLE =
        SynchedEntityData.defineId(LanrerexEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_AI_FLAGS =
        SynchedEntityData.defineId(LanrerexEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_NAMETAG_MODE =
        SynchedEntityData.defineId(LanrerexEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_SQUAD_ROLE =
        SynchedEntityData.defineId(LanrerexEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_SKILL_TIER =
        SynchedEntityData.defineId(LanrerexEntity.class, EntityDataSerializers.INT);

    // ---- Runtime State ----
    private RoamerTask currentTask = null;
    private final BotBrain brain = new BotBrain();
    
    private final List<ItemStack> botInventory = new ArrayList<>();
    private final Set<UUID> trustedPlayers = new HashSet<>();
    @Nullable private BotInventoryMenu activeInventoryMenu = null;
    /**
     * Set to 900 ticks when a voice line is sent. While it is above zero, new moments are ignored.
     */
    private int situationalVoiceCooldown = 0;

    private int statKills = 0;
    private int statCrits = 0;
    private int statParries = 0;
    private int statArrows = 0;

    public void applyEmotionToMood(String emotion) {
        if (emotion == null || emotion.isEmpty()) return;
        switch (emotion.toUpperCase(Locale.ROOT)) {
            // Matching ignores case. HAPPY-type emotions last 800 ticks (40 s at 20 ticks/s) and
            // are the only ones that raise the relationship, by 1. ANGRY and SAD types last 400
            // ticks. Unknown emotions change nothing.
            case "JOYFUL", "HAPPY", "EXCITED", "LAUGHING", "PROUD" -> { setMood(Mood.HAPPY, 20 * 40); changeRelationship(1); }
            case "ANGRY", "FIERCE", "URGENT" -> { setMood(Mood.ANGRY, 20 * 20); }
            case "SAD", "WORRIED" -> { setMood(Mood.SAD, 20 * 20); }
            default -> { }
        }
    }

    public String buildLiveAiContextSummary(ServerLevel level) {
        String mode = isSurvivalPlayerMode() ? "Survival 1:1 Player" : "Creative Studio";
        String held = getMainHandItem().isEmpty() ? "Empty Hand" : getMainHandItem().getHoverName().getString();
        // Falls back to "plains" when the biome has no registry key.
        String biome = level.getBiome(blockPosition()).unwrapKey().map(k -> k.identifier().getPath()).orElse("plains");
        String weather = level.isThundering() ? "Thunderstorm" : level.isRaining() ? "Raining" : "Clear";
        String timeOfDay = level.isBrightOutside() ? "Day" : "Night";
        // Counts living Enemy entities in an axis-aligned box grown 18 blocks each way, so corners
        // reach further than 18 blocks.
        int hostiles = level.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(18.0), e -> e instanceof Enemy && e.isAlive()).size();
        // Locale.ROOT keeps the decimal and number formatting the same on every server locale.
        return String.format(Locale.ROOT, "Mode=%s | HP=%.0f/%.0f | Food=%d/20 | Lv=%d | Trait=%s | Mood=%s | Task=%s | Holding=%s | Pos=(%d,%d,%d) | Biome=%s | %s (%s) | NearbyHostiles=%d",
            mode, getHealth(), getMaxHealth(), getFood(), getBotLevel(), getTrait().name(), getMood().name(), getTaskName(), held, getBlockX(), getBlockY(), getBlockZ(), biome, timeOfDay, weather, hostiles);
    }

    public void triggerSituationalVoice(String momentDescription) {
        // Only the server sends voice context. Null or blank moment descriptions are dropped
        // before the cooldown is checked, so they never use it up.
        if (level().isClientSide() || momentDescription == null || momentDescription.isBlank()) return;
        if (situationalVoiceCooldown > 0) return;
        // The owner must be alive, in the same level, within 48 blocks (squared distance 2304) and
        // have reactive voice enabled. Otherwise nothing is sent and the cooldown is not started.
        if (getOwnerPlayer() instanceof ServerPlayer sp && sp.isAlive() && sp.level() == level() && sp.distanceToSqr(this) <= 48*48 && RoamerEvents.isPlayerReactiveVoiceEnabled(sp)) {
            situationalVoiceCooldown = 900; // 45 seconds cooldown
            LanrerexNetwork.sendAiContextToOwner(sp, this, momentDescription, true);
        }
    }

    // ===================== CORE AI SYSTEM GETTERS/SETTERS =====================

    public Trait getTrait() {
        // Out-of-range synced values clamp to the ends: negative reads as FRIENDLY, and too large
        // reads as GRUMPY.
        int traitOrdinal = Math.max(0, entityData.get(DATA_TRAIT));
        return Trait.values()[Math.min(traitOrdinal, Trait.values().length - 1)];
    }
    public void setTrait(Trait t) {
        entityData.set(DATA_TRAIT, t.ordinal());
    }

    public int getRelationship() {
        return entityData.get(DATA_RELATIONSHIP);
    }
    public void setRelationship(int r) {
        entityData.set(DATA_RELATIONSHIP, r);
    }

    public int getFood() {
        return entityData.get(DATA_FOOD);
    }
    public void setFood(int f) {
        // Food is held in 0..20. For example, setFood(25) stores 20 and setFood(-3) stores 0.
        entityData.set(DATA_FOOD, Math.max(0, Math.min(20, f)));
    }

    public int getBotLevel() {
        // Level reads as at least 1 and XP as at least 0, even if the synced value is lower.
        return Math.max(1, entityData.get(DATA_LEVEL));
    }
    public int getXp() {
        return Math.max(0, entityData.get(DATA_XP));
    }

    // ===================== BRAIN, VISUALS, SKIN SYNC =====================

    public boolean isBrainEnabled() {
        return entityData.get(DATA_BRAIN_ENABLED);
    }
    public void setBrainEnabled(boolean enabled) {
        entityData.set(DATA_BRAIN_ENABLED, enabled);
        // Tasks are stopped only when disabling, a task exists, and no manual override is active.
        if (!enabled && currentTask != null && !brain.isManualOverrideActive()) {
            stopAllTasks();
        }
    }

    public String getSkinTarget() {
        return entityData.get(DATA_SKIN_TARGET);
    }
    public void setSkinTarget(String target) {
        // Null is stored as an empty string, so readers never see null.
        entityData.set(DATA_SKIN_TARGET, target == null ? "" : target);
    }

    public int getSkinPreset() {
        // Clamped to 0..9 on both read and write, so values synced from elsewhere cannot index
        // past the presets.
        return Math.max(0, Math.min(9, entityData.get(DATA_SKIN_PRESET)));
    }
    public void setSkinPreset(int idx) {
        entityData.set(DATA_SKIN_PRESET, Math.max(0, Math.min(9, idx)));
    }

    public int getArmModelMode() {
        return Math.max(0, Math.min(2, entityData.get(DATA_ARM_MODEL)));
    }
    public void setArmModelMode(int mode) {
        entityData.set(DATA_ARM_MODEL, Math.max(0, Math.min(2, mode)));
    }

    public byte getSkinPartsMask() {
        return entityData.get(DATA_SKIN_PARTS);
    }
    public void setSkinPartsMask(byte mask) {
        entityData.set(DATA_SKIN_PARTS, mask);
    }
    public boolean isSkinPartShown(byte flag) {
        return (getSkinPartsMask() & flag) != 0;
    }

    // -- Visual & Morph Preferences --
    public boolean isPlayerStyleNameTag() {
        return getNameTagMode() == 0;
    }
    public void setPlayerStyleNameTag(boolean v) {
        entityData.set(DATA_PLAYER_NAME_STYLE, v);
        // Both fields are kept in step: the player-style flag is true exactly when the mode is 0.
        entityData.set(DATA_NAMETAG_MODE, v ? 0 : 1);
    }

    public int getRawNameTagMode() {
        return Mth.clamp(entityData.get(DATA_NAMETAG_MODE), 0, 2);
    }

    public int getNameTagMode() {
        // Survival player mode always uses the player-style name tag.
        if (isSurvivalPlayerMode()) return 0;
        return getRawNameTagMode();
    }

    public void setNameTagMode(int mode) {
        int clamped = Mth.clamp(mode, 0, 2);
        // Mode 2 hides the custom name, except in survival player mode.
        entityData.set(DATA_NAMETAG_MODE, clamped);
        entityData.set(DATA_PLAYER_NAME_STYLE, clamped == 0);
        // Mode 2 hides the custom name, but survival player mode always shows it.
        this.setCustomNameVisible(isSurvivalPlayerMode() || clamped != 2);
    }

    public String getRawMobMorphId() {
        String val = entityData.get(DATA_MOB_MORPH);
        return val == null ? "" : val;
    }

    public String getMobMorphId() {
        // Custom morphs apply only outside survival player mode.
        if (isSurvivalPlayerMode()) return "";
        return getRawMobMorphId();
    }
    public void setMobMorphId(String morphId) {
        String clean = SurvivalParityLogic.normalizeMobMorphId(morphId);
        entityData.set(DATA_MOB_MORPH, clean);
        // Dimensions are refreshed so a new morph can change the entity's size.
        refreshDimensions();
    }

    public float getRawCustomScale() {
        return NumericGuard.clampFinite(entityData.get(DATA_CUSTOM_SCALE), 0.4f, 2.5f, 1.0f);
    }

    public float getCustomScale() {
        if (isSurvivalPlayerMode()) return 1.0f;
        return getRawCustomScale();
    }
    public void setCustomScale(float scale) {
        // Scale is kept within 0.4..2.5 with 1.0 as the fallback, and dimensions are refreshed so
        // the hitbox follows.
        entityData.set(DATA_CUSTOM_SCALE, NumericGuard.clampFinite(scale, 0.4f, 2.5f, 1.0f));
        refreshDimensions();
    }

    public boolean isRawMatchMobHitbox() {
        return entityData.get(DATA_MATCH_MOB_HITBOX);
    }

    public boolean isMatchMobHitbox() {
        // Creative custom morphs may adopt the morphed mob's hitbox; survival player mode never does.
        if (isSurvivalPlayerMode()) return false;
        return isRawMatchMobHitbox();
    }
    public void setMatchMobHitbox(boolean match) {
        entityData.set(DATA_MATCH_MOB_HITBOX, match);
        refreshDimensions(); // Trigger physically visual bounding box updates
    }

    public float getRawMoveSpeedMultiplier() {
        return NumericGuard.clampFinite(entityData.get(DATA_MOVE_SPEED_MULT), 0.5f, 1.8f, 1.0f);
    }

    public float getMoveSpeedMultiplier() {
        // Survival player mode ignores the creative speed multiplier.
        if (isSurvivalPlayerMode()) return 1.0f;
        return getRawMoveSpeedMultiplier();
    }
    public void setMoveSpeedMultiplier(float mult) {
        // The speed multiplier is kept within 0.5..1.8 with 1.0 as the fallback. It is stored even
        // in survival mode, but getMoveSpeedMultiplier ignores it there.
        entityData.set(DATA_MOVE_SPEED_MULT, NumericGuard.clampFinite(mult, 0.5f, 1.8f, 1.0f));
    }

    // -- Functional Creative Attribute Getters & Setters --
    public float getFollowDistance() {
        return NumericGuard.clampFinite(entityData.get(DATA_FOLLOW_DIST), 1.5f, 12.0f, 3.5f);
    }
    public void setFollowDistance(float dist) {
        // Follow distance is kept within 1.5..12 blocks with 3.5 as the fallback.
        entityData.set(DATA_FOLLOW_DIST, NumericGuard.clampFinite(dist, 1.5f, 12.0f, 3.5f));
    }

    public CombatStyle getCombatStyle() {
        CombatStyle[] values = CombatStyle.values();
        return values[Mth.clamp(entityData.get(DATA_COMBAT_STYLE), 0, values.length - 1)];
    }
    public void setCombatStyle(int ordinal) {
        CombatStyle[] values = CombatStyle.values();
        entityData.set(DATA_COMBAT_STYLE, Mth.clamp(ordinal, 0, values.length - 1));
    }

    public int getAiFlags() {
        return entityData.get(DATA_AI_FLAGS);
    }
    public void setAiFlags(int flags) {
        // Only the low 16 bits are kept, so flag values of 0x10000 and above are silently dropped.
        entityData.set(DATA_AI_FLAGS, flags & 0xFFFF); // 16 supported bit states
    }

    public boolean isAiFlagEnabled(int flag) {
        // Flags 256 and 128 are always off in survival player mode.
        if (isSurvivalPlayerMode() && (flag == 256 || flag == 128)) return false;
        return (getAiFlags() & flag) != 0;
    }

    /** Shared Inventory grants inventory trust to every player. */
    public boolean isSharedCoop() {
        // 2048 is 0x800, the same bit setSharedCoop toggles.
        return isAiFlagEnabled(2048);
    }

    public void setSharedCoop(boolean shared) {
        int flags = getAiFlags();
        setAiFlags(shared ? flags | 0x800
            : flags & ~0x800);
        // Turning Shared Inventory off closes the current viewer's container if they no longer
        // qualify by another grant. With no owner set, the viewer is left open.
        if (!shared && !level().isClientSide()) {
            ServerPlayer viewer = getActiveInventoryViewerPlayer();
            if (viewer != null && getOwnerUUID() != null && !isTrustedBy(viewer)) viewer.closeContainer();
        }
    }

    /** Toggles one explicit companion-inventory trust grant and reports the new state. */
    public boolean toggleTrustedPlayer(UUID uuid) {
        // A null id is never stored and is reported as not trusted.
        if (uuid == null) return false;
        if (trustedPlayers.contains(uuid)) {
            trustedPlayers.remove(uuid);
            if (!level().isClientSide()) {
                ServerPlayer viewer = getActiveInventoryViewerPlayer();
                // The container is closed only when the removed player is the one viewing and no
                // other grant (owner, Shared Inventory, gamemaster) still applies.
                if (viewer != null && uuid.equals(viewer.getUUID()) && getOwnerUUID() != null && !isTrustedBy(viewer)) viewer.closeContainer();
            }
            return false;
        }
        trustedPlayers.add(uuid);
        return true;
    }

    /** Read-only view of the explicitly trusted players. */
    public Set<UUID> getTrustedPlayers() {
        return Collections.unmodifiableSet(trustedPlayers);
    }

    /**
     * The owner, explicitly trusted players, every player while Shared Inventory is on, and
     * gamemasters may view and edit the inventory.
     */
    public boolean isTrustedBy(@Nullable Player player) {
        if (player == null) return false;
        UUID pid = player.getUUID();
        // Any single grant is enough: owner, explicit trust, Shared Inventory, or gamemaster
        // permission.
        return pid.equals(getOwnerUUID()) || trustedPlayers.contains(pid) || isSharedCoop()
            || player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
    }

    /** Distributes surplus stacks to nearby players, keeping essential gear. */
    public int shareLootWithNearbyPlayers(Player requester) {
        if (level().isClientSide() || !(level() instanceof ServerLevel sl)) return 0;
        // Pushes any pending edits from an open inventory menu into botInventory first, so the
        // split below sees what the viewer sees.
        if (activeInventoryMenu != null) activeInventoryMenu.syncToBot();

        boolean survivalMode = isSurvivalPlayerMode();
        List<Player> recipients = new ArrayList<>();
        for (Player p : sl.players()) {
            if (!p.isAlive() || p.isSpectator()) continue;
            if (survivalMode) {
                if (p.level() == level()
                    && CompanionAccessPolicy.canAcceptRemoteItemTransfer(true, p.distanceToSqr(this))) {
                    recipients.add(p);
                }
            } else {
                // Players within 28 blocks of the bot or the requester, excluding the requester.
                boolean authorized = p.distanceToSqr(this) <= 28.0 * 28.0
                    || (requester != null && p.distanceToSqr(requester) <= 28.0 * 28.0);
                if (authorized && (requester == null || !p.getUUID().equals(requester.getUUID()))) recipients.add(p);
            }
        }
        // In creative mode the requester is left out while anyone else qualifies. The requester is
        // used as the only recipient when nobody else does.
        if (!survivalMode && recipients.isEmpty() && requester != null && requester.isAlive()) recipients.add(requester);
        if (recipients.isEmpty()) {
            if (survivalMode) msgOwner("§eNo teammates within 6 blocks to share loot with!");
            return 0;
        }

        List<ItemStack> kept = new ArrayList<>();
        List<ItemStack> toShare = new ArrayList<>();
        boolean keptWeapon = false, keptPick = false, keptAxe = false;
        int keptFoodItems = 0;

        // Essential gear is picked in inventory order. The first sword or trident, first pickaxe
        // and first axe are kept, and later duplicates go to the share list.
        for (ItemStack stack : botInventory) {
            if (stack.isEmpty()) continue;
            Item item = stack.getItem();

            if (!keptWeapon && (BotUtils.isSword(stack) || item instanceof TridentItem)) {
                keptWeapon = true; kept.add(stack); continue;
            }
            if (!keptPick && BotUtils.isPickaxe(stack)) {
                keptPick = true; kept.add(stack); continue;
            }
            if (!keptAxe && item instanceof AxeItem) {
                keptAxe = true; kept.add(stack); continue;
            }
            // Every armor piece, shield and totem is kept, however many there are.
            if (BotUtils.isArmor(stack) || item instanceof ShieldItem || stack.is(Items.TOTEM_OF_UNDYING)) {
                kept.add(stack); continue;
            }
            if (stack.has(DataComponents.FOOD)) {
                // Up to 8 food items are kept in total across all food stacks. For example, bread
                // x5 then apple x6 keeps 5 bread and 3 apples and shares 3 apples.
                if (keptFoodItems < 8) {
                    int keepAmt = Math.min(stack.getCount(), 8 - keptFoodItems);
                    ItemStack kCopy = stack.copy(); kCopy.setCount(keepAmt); kept.add(kCopy);
                    keptFoodItems += keepAmt;
                    int remAmt = stack.getCount() - keepAmt;
                    if (remAmt > 0) { ItemStack sCopy = stack.copy(); sCopy.setCount(remAmt); toShare.add(sCopy); }
                    continue;
                }
            }

            toShare.add(stack.copy());
        }

        // If nothing is surplus, the inventory is left untouched and no menu refresh or equipment
        // update happens.
        if (toShare.isEmpty()) {
            msgOwner("§eNo surplus loot to share right now (essential gear preserved).");
            return 0;
        }

        // The inventory is replaced only after the split is known. Equipment is then reconciled
        // against the reduced list, and an open menu is refreshed to match.
        botInventory.clear();
        botInventory.addAll(kept);
        reconcileEquippedInternal();
        if (activeInventoryMenu != null) activeInventoryMenu.refreshFromBot();

        int sharedCount = 0;
        // Stacks are dealt round-robin. With 5 stacks and 2 recipients, the first player gets
        // stacks 0, 2 and 4 and the second gets 1 and 3.
        for (int i = 0; i < toShare.size(); i++) {
            Player recipient = recipients.get(i % recipients.size());
            ItemStack gift = toShare.get(i);
            if (survivalMode) {
                tossStackTowardPlayer(recipient, gift);
            } else if (!recipient.getInventory().add(gift)) {
                recipient.drop(gift, false);
            }
            sharedCount++;
        }

        this.playSound(SoundEvents.EXPERIENCE_ORB_PICKUP, 1.0f, 1.15f);
        sl.sendParticles(ParticleTypes.HAPPY_VILLAGER, getX(), getEyeY(), getZ(), 10, 0.4, 0.4, 0.4, 0.05);
        msgOwner("§d✦ Shared " + sharedCount + " surplus stack(s) with " + recipients.size() + " player(s)!");
        return sharedCount;
    }

    public SquadRole getSquadRole() {
        SquadRole[] values = SquadRole.values();
        return values[Mth.clamp(entityData.get(DATA_SQUAD_ROLE), 0, values.length - 1)];
    }
    public void setSquadRole(int ordinal) {
        SquadRole[] values = SquadRole.values();
        entityData.set(DATA_SQUAD_ROLE, Mth.clamp(ordinal, 0, values.length - 1));
    }

    public SkillTier getSkillTierSetting() {
        return SkillTier.byOrdinal(entityData.get(DATA_SKILL_TIER));
    }
    public SkillTier getSkill() {
        // The effective tier depends on both the chosen setting and the current bot level.
        return getSkillTierSetting().resolve(getBotLevel());
    }
    public void setSkillTier(int ordinal) {
        // The ordinal is normalized through byOrdinal before storing, so the stored value always
        // names a real tier.
        entityData.set(DATA_SKILL_TIER, SkillTier.byOrdinal(ordinal).ordinal());
    }

    // -- Statistics Tracking --
    public void recordKill()   { statKills++; }
    public void recordCrit()   { statCrits++; }
    public void recordParry()  { statParries++; }
    public void recordArrow()  { statArrows++; }
}
