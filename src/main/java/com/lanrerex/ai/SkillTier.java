package com.lanrerex.ai;

import java.util.Locale;

/**
 * Bot skill level — drives IQ offset, combat tuning, and path-thinking budget.
 */
public enum SkillTier {

    /**
     * Columns follow the constructor's parameter order. ADAPTIVE repeats PRO's numbers, which
     * apply only if ADAPTIVE is used without resolve.
     */
    ROOKIE   ("Rookie",    "مبتدئ", "§7",
            -25, 10, 0.20F, 0.25F, 0.00F, 26, 6.00F, 0.00, 0.30F, 6, 0.55, 0.80F, false, 0.00, false, 2.0F),
    SKILLED  ("Skilled",   "متمرس", "§a",
            -10,  6, 0.55F, 0.55F, 0.38F, 22, 2.80F, 0.50, 0.40F, 2, 0.80, 0.90F, true,  0.15, false, 2.5F),
    PRO      ("Pro",       "محترف", "§b",
              0,  3, 0.90F, 0.85F, 0.62F, 18, 0.75F, 0.85, 0.48F, 0, 1.00, 1.00F, true,  0.28, true, 3.0F),
    ELITE    ("Elite",     "نخبة", "§d",
             12,  1, 1.00F, 0.95F, 0.72F, 16, 0.35F, 0.95, 0.55F,-1, 1.25, 1.12F, true,  0.32, true, 3.5F),
    LEGENDARY("Legendary", "أسطوري", "§6",
             25,  0, 1.00F, 1.00F, 0.80F, 14, 0.12F, 1.00, 0.62F,-2, 1.50, 1.25F, true,  0.36, true, 4.0F),
    /** Scales with the companion's level (see {@link #resolve}). */
    ADAPTIVE ("Adaptive",  "تكيفي", "§e",
              0,  3, 0.90F, 0.85F, 0.62F, 18, 0.75F, 0.85, 0.48F, 0, 1.00, 1.00F, true,  0.28, true, 3.0F);

    /** Tier used when an ordinal is out of range. */
    public static final SkillTier DEFAULT = PRO;

    /**
     * Cached because values() returns a new array on each call. Index equals ordinal, and parse
     * numbers tiers 1-based in this order, so reordering constants changes what stored ordinals
     * and numbers mean.
     */
    private static final SkillTier[] VALUES = values();

    private final String displayName;
    private final String arabicName;
    private final String color;
    private final int iqOffset;
    /** Ticks of "human reaction" delay (50ms per tick). */
    private final int reactionTicks;
    /** Chance to force critical hit timing on melee attacks. */
    private final float critChance;
    /** Chance to shield/dodge an incoming melee strike. */
    private final float parryChance;
    /** Strafe jitter intensity while fighting. */
    private final float strafeIntensity;
    /** Ticks to draw the bow before releasing. */
    private final int bowDrawTicks;
    /** Aim error for bow shots. */
    private final float bowInaccuracy;
    /** 0..1 — how much the bot leads moving targets. */
    private final double leadFactor;
    /** HP fraction below which the bot prioritizes self healing. */
    private final float healThreshold;
    /** Added to the attack cooldown in ticks (negative = faster). */
    private final int attackPeriodDelta;
    /** Multiplies the per-tick path-thinking budget. */
    private final double pathBudget;
    /** Multiplies how effectively block-breaking is applied per tick. */
    private final float breakSpeed;
    /** Whether the bot may use parkour when pathing. */
    private final boolean allowParkour;
    /** Knockback multiplier. */
    private final double knockbackScale;
    /** Whether the bot uses potions. */
    private final boolean usePotions;
    /** Extra melee damage added on a crit hit. */
    private final float critBonusDamage;

    SkillTier(String displayName, String arabicName, String color,
              int iqOffset, int reactionTicks, float critChance, float parryChance, float strafeIntensity,
              int bowDrawTicks, float bowInaccuracy, double leadFactor, float healThreshold,
              int attackPeriodDelta, double pathBudget, float breakSpeed, boolean allowParkour,
              double knockbackScale, boolean usePotions, float critBonusDamage) {
        this.displayName = displayName;
        this.arabicName = arabicName;
        this.color = color;
        this.iqOffset = iqOffset;
        this.reactionTicks = reactionTicks;
        this.critChance = critChance;
        this.parryChance = parryChance;
        this.strafeIntensity = strafeIntensity;
        this.bowDrawTicks = bowDrawTicks;
        this.bowInaccuracy = bowInaccuracy;
        this.leadFactor = leadFactor;
        this.healThreshold = healThreshold;
        this.attackPeriodDelta = attackPeriodDelta;
        this.pathBudget = pathBudget;
        this.breakSpeed = breakSpeed;
        this.allowParkour = allowParkour;
        this.knockbackScale = knockbackScale;
        this.usePotions = usePotions;
        this.critBonusDamage = critBonusDamage;
    }

    /** Resolves ADAPTIVE into the concrete tier picked for the companion's level. */
    public SkillTier resolve(int botLevel) {
        if (this != ADAPTIVE) return this;
        // These thresholds must match the ranges listed in describe(). Any level below 10,
        // negative included, gives SKILLED, never ROOKIE, and resolve never returns ADAPTIVE.
        if (botLevel >= 40) return LEGENDARY;
        if (botLevel >= 25) return ELITE;
        if (botLevel >= 10) return PRO;
        return SKILLED;
    }

    public static SkillTier byOrdinal(int ordinal) {
        // Out-of-range ordinals such as -1 or 6 fall back to PRO rather than failing.
        return ordinal >= 0 && ordinal < VALUES.length ? VALUES[ordinal] : DEFAULT;
    }

    /** Next tier in the cycle. */
    public SkillTier next() {
        // Wraps from ADAPTIVE back to ROOKIE.
        return VALUES[(ordinal() + 1) % VALUES.length];
    }

    /** Flexible parse: name, displayName, Arabic, common aliases, or 1-based number. */
    public static SkillTier parse(String raw) {
        // Returns null for null, blank or unrecognised input, so callers must handle it.
        if (raw == null) return null;
        String s = raw.trim().toLowerCase(Locale.ROOT);
        if (s.isEmpty()) return null;
        for (SkillTier t : VALUES) {
            // Enum and display names compare case-insensitively. The Arabic name is matched
            // exactly against the trimmed raw text.
            if (t.name().toLowerCase(Locale.ROOT).equals(s)
                    || t.displayName.toLowerCase(Locale.ROOT).equals(s)
                    || t.arabicName.equals(raw.trim())) return t;
        }
        // Aliases are tried only after names. PRO has no alias and is reached by name or number.
        switch (s) {
            case "noob", "beginner", "easy" -> { return ROOKIE; }
            case "normal", "medium" -> { return SKILLED; }
            case "hard", "expert" -> { return ELITE; }
            case "god", "max", "insane", "apex" -> { return LEGENDARY; }
            case "auto", "dynamic" -> { return ADAPTIVE; }
            default -> { }
        }
        try {
            // Numbers are 1-based: "1" is ROOKIE and "6" is ADAPTIVE, while "0", "7" or
            // non-numbers give null.
            int idx = Integer.parseInt(s) - 1;
            if (idx >= 0 && idx < VALUES.length) return VALUES[idx];
        } catch (NumberFormatException ignored) { }
        return null;
    }

    public String getDisplayName() { return displayName; }
    public String getArabicName() { return arabicName; }
    public String getColor() { return color; }
    public String coloredLabel() { return color + displayName; }
    public int getIqOffset() { return iqOffset; }
    public int reactionTicks() { return reactionTicks; }
    public float critChance() { return critChance; }
    public float parryChance() { return parryChance; }
    public float strafeIntensity() { return strafeIntensity; }
    public int bowDrawTicks() { return bowDrawTicks; }
    public float bowInaccuracy() { return bowInaccuracy; }
    public double leadFactor() { return leadFactor; }
    public float healThreshold() { return healThreshold; }
    public int attackPeriodDelta() { return attackPeriodDelta; }
    public double pathBudget() { return pathBudget; }
    public float breakSpeed() { return breakSpeed; }
    public boolean allowParkour() { return allowParkour; }
    public double knockbackScale() { return knockbackScale; }
    public boolean usePotions() { return usePotions; }
    public float critBonusDamage() { return critBonusDamage; }

    /** Multi-line description of this tier. */
    public String describe() {
        // The level ranges here must stay in step with resolve().
        if (this == ADAPTIVE) {
            return "§eAdaptive §7(" + arabicName + ")§r\n"
                    + "§7Grows with companion level:\n"
                    + "§aLv.1-9 Skilled §7→ §bLv.10-24 Pro §7→ §dLv.25-39 Elite §7→ §6Lv.40+ Legendary";
        }
        // Reaction ticks are shown as milliseconds at 50 per tick, so 6 ticks shows as 300ms.
        // Fractions become rounded percentages, so a 0.55 crit chance shows as 55%. Non-negative
        // IQ gets an explicit plus, while negative values carry their own minus.
        return coloredLabel() + " §7(" + arabicName + ")§r  IQ " + (iqOffset >= 0 ? "+" : "") + iqOffset
                + "\n§7Reaction: §f" + (reactionTicks * 50) + "ms  §7Crit: §f" + Math.round(critChance * 100)
                + "%  §7Parry: §f" + Math.round(parryChance * 100) + "%"
                + "\n§7Bow Aim Error: §f" + String.format(java.util.Locale.ROOT, "%.2f", bowInaccuracy)
                + "  §7Lead: §f" + Math.round(leadFactor * 100) + "%  §7Draw: §f" + bowDrawTicks + "t"
                + "\n§7Path Budget: §f" + Math.round(pathBudget * 100) + "%"
                + "  §7Mining: §f" + Math.round(breakSpeed * 100) + "%"
                + "  §7Parkour: " + (allowParkour ? "§aYes" : "§cNo")
                + "\n§7Heal at: §f" + Math.round(healThreshold * 100) + "% HP"
                + "  §7Potions: " + (usePotions ? "§aSmart" : "§cNo");
    }
}
