package com.lanrerex.ai;

import com.lanrerex.core.CompanionAccessPolicy;

import java.util.Locale;

/**
 * Pure survival mechanic calculations with no Minecraft class dependencies,
 * guarded against overflow/NaN inputs.
 */
public final class SurvivalParityLogic {
    /** Ticks of shield disable per axe hit. */
    public static final int AXE_SHIELD_DISABLE_TICKS = 100;

    /** Ticks (seconds * 20) for a universal normal furnace. */
    public static final int SURVIVAL_FURNACE_TICKS = 200;
    /** Ticks (seconds * 20) for a Blast Furnace / Smoker. */
    public static final int SURVIVAL_FAST_FURNACE_TICKS = 100;
    /** Ticks (seconds * 20) for a Campfire. */
    public static final int SURVIVAL_CAMPFIRE_TICKS = 600;

    /** Food points at or below which a companion speaks a low-food warning. */
    public static final int LOW_FOOD_ALERT_THRESHOLD = 6; // 3 hearts
    /** Minimum ticks between two consecutive low-food warnings. */
    public static final int LOW_FOOD_ALERT_COOLDOWN_TICKS = 30 * 20; // 30 seconds

    private SurvivalParityLogic() {}

    /** Backpack slots still free, given the stacks already held in the companion's inventory. */
    public static int computeFreeBackpackSlots(int nonArmorOffhandStacks, boolean survivalMode) {
        int maxSlots = CompanionAccessPolicy.maxBackpackSlots(survivalMode);
        // Negative stack counts count as zero, and the result never goes below 0. With a limit of
        // 9 and 12 held stacks it returns 0, not -3.
        return Math.max(0, maxSlots - Math.max(0, nonArmorOffhandStacks));
    }

    /** Whether one more item stack can be added to the companion backpack. */
    public static boolean canAcceptNewBackpackStack(int nonArmorOffhandStacks, boolean survivalMode) {
        // This is a strict less-than, so a bag already holding exactly the limit rejects a new
        // stack.
        return Math.max(0, nonArmorOffhandStacks) < CompanionAccessPolicy.maxBackpackSlots(survivalMode);
    }

    /** Armor durability lost per hit, scaled by raw incoming damage (never under-flows). */
    public static int computeArmorDamagePerHit(float damage) {
        if (!Float.isFinite(damage) || damage <= 0.0f) return 0;
        // Integer division truncates, so any positive hit costs at least 1. For example, 3.0 costs
        // 1 and 9.5 costs 2.
        return Math.max(1, (int) (damage / 4.0f));
    }

    /** Shield durability cost for a blocked hit. Blocks smaller than 3 damage cost nothing. */
    public static int computeShieldDurabilityDamage(float blockedDamage) {
        if (!Float.isFinite(blockedDamage) || blockedDamage < 3.0f) return 0;
        // The cost is one more than the floored damage: 3.0 costs 4 and 7.9 costs 8.
        double raw = 1.0 + Math.floor(blockedDamage);
        // The cap keeps the int cast at Integer.MAX_VALUE for very large finite blocks.
        return (int) Math.min((double) Integer.MAX_VALUE, raw);
    }

    /**
     * Player-style experience reward when a companion dies outside keepInventory.
     * Scales with the companion level and banked XP, capped at 100.
     */
    public static int computePlayerStyleExperienceReward(int botLevel, int xp, boolean keepInventory) {
        if (keepInventory) return 0;
        // Levels of 1 or below contribute nothing, so level 5 contributes 28. The long multiply
        // cannot overflow for any int level.
        long lvlContribution = Math.max(0, Math.max(1, botLevel) - 1) * 7L;
        // Any positive xp contributes at least 1, so xp 5 gives 1 and xp 250 gives 25. Zero or
        // negative xp contributes nothing.
        long xpContribution = xp > 0 ? Math.max(1L, (long)xp / 10L) : 0L;
        // Level 10 (63) plus xp 500 (50) gives 113, which is capped to 100.
        return (int) Math.min(100L, lvlContribution + xpContribution);
    }

    /**
     * Only non-player mob entity types are valid morph/disguise targets.
     * Returns "" for players, the companion itself and empty input.
     */
    public static String normalizeMobMorphId(String rawMorphId) {
        if (rawMorphId == null) return "";
        String clean = rawMorphId.trim();
        if (clean.isEmpty()) return "";
        // The blocked ids match regardless of case, but the returned id keeps the caller's casing
        // and is only trimmed.
        if ("lanrerex:lanrerex_bot".equalsIgnoreCase(clean)
                || "lanrerex:roamer".equalsIgnoreCase(clean)
                || "minecraft:player".equalsIgnoreCase(clean)
                || "player".equalsIgnoreCase(clean)) {
            return "";
        }
        return clean;
    }

    /** Smelt tick target for one furnace variant. Campfire > blast/smoker specialty > normal furnace. */
    public static int computeSurvivalSmeltTicks(
            boolean isBlastFurnace,
            boolean isSmoker,
            boolean isCampfire,
            boolean isOreRecipe,
            boolean isFoodRecipe) {
        // Check order matters because campfire wins over every other flag. A blast furnace is only
        // fast for ore recipes and a smoker only for food; a blast furnace cooking food falls back
        // to 200.
        if (isCampfire) return SURVIVAL_CAMPFIRE_TICKS;
        if (isBlastFurnace && isOreRecipe) return SURVIVAL_FAST_FURNACE_TICKS;
        if (isSmoker && isFoodRecipe) return SURVIVAL_FAST_FURNACE_TICKS;
        return SURVIVAL_FURNACE_TICKS;
    }

    /**
     * Survival station-processability rules, keyed by precomputed recipe-capability flags:
     * campfire cooks cooked-food only, blast furnace smelts ores/blasting recipes,
     * smoker bakes food/smoking recipes. Plain furnace accepts any recognised recipe.
     */
    public static boolean canStationProcessItemInSurvival(
            boolean isBlastFurnace,
            boolean isSmoker,
            boolean isCampfire,
            boolean isOreOrBlasting,
            boolean isFoodOrSmoking,
            boolean isCampfireCookable,
            boolean isGenericSmelting) {
        // The first station flag that is set decides the result. A plain furnace, with all station
        // flags false, accepts any of the four capabilities.
        if (isCampfire) return isCampfireCookable;
        if (isBlastFurnace) return isOreOrBlasting;
        if (isSmoker) return isFoodOrSmoking;
        return isOreOrBlasting || isFoodOrSmoking || isCampfireCookable || isGenericSmelting;
    }

    /** Smelt-item capacity contributed by one unit of a given fuel key. */
    public static double getFuelItemsCapacity(String fuelKey) {
        if (fuelKey == null || fuelKey.isBlank()) return 0.0;
        // Keys match regardless of case and surrounding whitespace. Unknown keys give 0 capacity.
        return switch (fuelKey.trim().toUpperCase(java.util.Locale.ROOT)) {
            case "COAL", "CHARCOAL" -> 8.0;
            case "COAL_BLOCK" -> 80.0;
            case "PLANKS" -> 1.5;
            case "STICK" -> 0.5;
            case "BLAZE_ROD" -> 12.0;
            default -> 0.0;
        };
    }

    /**
     * In survival, a passive, healthy companion without a target in dim light prefers
     * a real torch in its offhand.
     */
    public static boolean shouldPreferOffhandTorchInDark(
            boolean survivalMode,
            boolean aggressive,
            boolean hasTarget,
            float health,
            int maxLocalBrightness,
            boolean hasTorch) {
        // Health must be strictly above 12 and brightness 6 or less. NaN health always yields
        // false.
        return survivalMode
                && !aggressive
                && !hasTarget
                && Float.isFinite(health)
                && health > 12.0f
                && maxLocalBrightness <= 6
                && hasTorch;
    }

    /** Whether a companion should burst a low-food warning: survival, starving, no edible food, off cooldown. */
    public static boolean shouldSendLowFoodAlert(
            boolean survivalMode,
            int food,
            boolean hasEdibleFood,
            int cooldownTicks) {
        // A cooldown at or below zero counts as expired.
        return survivalMode && food <= LOW_FOOD_ALERT_THRESHOLD && !hasEdibleFood && cooldownTicks <= 0;
    }

    /**
     * Safe fall distance estimate. Slow Falling / water / powder snow / slime / cobweb allow big drops;
     * a hay block extends it to a deliberate MLG plan; otherwise a Feather Falling- and
     * health-scaled estimate capped at 18.
     */
    public static int computeSafeFallDistance(
            boolean hasSlowFalling,
            boolean mlgEnabled,
            boolean ultraWarm,
            boolean hasWaterBucket,
            boolean hasPowderSnowBucket,
            boolean hasSlimeOrCobweb,
            boolean hasHayBlock,
            int featherFallingLevel,
            float health) {
        // 28 is the largest value any branch returns.
        if (hasSlowFalling) return 28;
        // A water bucket only counts outside ultraWarm dimensions, while powder snow and
        // slime/cobweb count anywhere. All of these need mlgEnabled.
        if (mlgEnabled && ((!ultraWarm && hasWaterBucket) || hasPowderSnowBucket || hasSlimeOrCobweb)) {
            return 28;
        }
        int safeFeather = Math.max(0, Math.min(28, featherFallingLevel));
        // Non-finite health is treated as 20 and negative health as 0.
        float safeHealth = Float.isFinite(health) ? Math.max(0.0f, health) : 20.0f;
        int base = 3 + safeFeather * 2;
        float extraHp = Math.max(0.0f, safeHealth - 8.0f);
        // The health bonus is capped at 8. With feather 2 and health 20: 3 + 4 = 7, plus (int)(12
        // * 0.6) = 7, giving 14.
        base += Math.min(8, (int) (extraHp * 0.6f));
        int normalSafe = Math.min(18, base);
        // Health 6 with feather 0 gives a hay bonus of max(4, 8) = 8, so haySafe is 11 against a
        // normal 3. Health 20 reaches 39, which is capped to 28.
        if (mlgEnabled && hasHayBlock && safeHealth > 1.0f) {
            int hayHealthBonus = Math.min(
                    28,
                    Math.max(4, (int) Math.min(28.0f, Math.max(0.0f, safeHealth - 2.0f) * 2.0f)));
            int haySafe = 3 + hayHealthBonus + (safeFeather * 4);
            return Math.min(28, Math.max(normalSafe, haySafe));
        }
        return normalSafe;
    }

    /**
     * One-line status report for the companion. Pure formatter — the caller is responsible
     * for sourcing every value from the entity/inventory; this method only normalises
     * presentation and guards against blank or non-finite inputs.
     */
    public static String formatSurvivalStatusSummary(
            String botName,
            float health,
            float maxHealth,
            int food,
            int armor,
            int usedBackpackSlots,
            int maxBackpackSlots,
            String taskName) {
        String safeName = botName == null || botName.isBlank() ? "Lanrerex" : botName.trim();
        String safeTask = taskName == null || taskName.isBlank() ? "idle" : taskName.trim();
        // Rounding is done before the floor, so health 0.4 shows 0. maxHp is at least 1, so the
        // display never reads "/0".
        int hp = Math.max(0, Math.round(Float.isFinite(health) ? health : 0.0f));
        int maxHp = Math.max(1, Math.round(Float.isFinite(maxHealth) ? maxHealth : 20.0f));
        return String.format(
                java.util.Locale.ROOT,
                "<%s> HP %d/%d | Food %d/20 | Armor %d | Bag %d/%d | Task: %s (Shift+Right-Click to hand items)",
                safeName,
                hp,
                maxHp,
                Math.max(0, Math.min(20, food)),
                Math.max(0, armor),
                Math.max(0, usedBackpackSlots),
                Math.max(1, maxBackpackSlots),
                safeTask);
    }

    /**
     * Death-beacon alert text for a companion death: dimension, coordinates and dropped
     * stack/item counts.
     */
    public static String formatDeathBeaconAlert(
            String botName,
            String dimensionId,
            int x,
            int y,
            int z,
            int droppedStacks,
            int totalItems) {
        String safeName = botName == null || botName.isBlank() ? "Lanrerex" : botName.trim();
        // The coordinates are printed as given, and only the counts are floored at 0.
        String safeDim = dimensionId == null || dimensionId.isBlank() ? "minecraft:overworld" : dimensionId.trim();
        return String.format(
                java.util.Locale.ROOT,
                "<%s> Died in %s at (%d, %d, %d) — dropped %d stack(s) (%d item(s)) ",
                safeName,
                safeDim,
                x,
                y,
                z,
                Math.max(0, droppedStacks),
                Math.max(0, totalItems));
    }
}
