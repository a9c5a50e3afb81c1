package com.lanrerex.core;

/**
 * Inventory GUI policy: only trusted owners in creative or spectator mode may open it outside
 * survival mode; creative mode extends backpack slots and remote transfer reach.
 */
public final class CompanionAccessPolicy {

    public static final int ARMOR_AND_OFFHAND_SLOTS = 5;
    public static final int ALL_EQUIPMENT_SLOTS = 6;
    public static final int BACKPACK_START = 6;
    public static final int SURVIVAL_BACKPACK_END = 41;
    public static final int CREATIVE_BACKPACK_END = 42;
    public static final int SURVIVAL_NON_ARMOR_OFFHAND_SLOTS = 36;
    public static final int CREATIVE_NON_ARMOR_OFFHAND_SLOTS = 37;
    public static final int SURVIVAL_TOTAL_BOT_SLOTS = 41;
    public static final int CREATIVE_TOTAL_BOT_SLOTS = 42;
    public static final double SURVIVAL_REMOTE_TRANSFER_MAX_DIST_SQR = 36.0;
    public static final double UNOWNED_CREATIVE_MAX_DIST_SQR = 324.0;

    private CompanionAccessPolicy() {
    }

    /** Whether the requesting player may open the companion inventory GUI. */
    public static boolean canOpenInventory(
            boolean isSurvivalMode,
            boolean isCreativePlayer,
            boolean isSpectatorPlayer,
            boolean isTrustedOwner,
            double distanceSqr) {
        // Survival always denies. Otherwise the requester must be in creative or spectator mode.
        if (isSurvivalMode || (!isCreativePlayer && !isSpectatorPlayer)) {
            return false;
        }
        // Trusted owners pass at any finite, non-negative distance. No range is enforced here.
        if (isTrustedOwner) {
            return Double.isFinite(distanceSqr) && distanceSqr >= 0.0;
        }
        return false;
    }

    /** Number of backpack slots (excluding armor and offhand). */
    public static int maxBackpackSlots(boolean isSurvivalMode) {
        // Creative adds one backpack slot, 37 instead of 36. With the 5 armor and offhand slots,
        // that gives totals of 42 and 41.
        return isSurvivalMode ? SURVIVAL_NON_ARMOR_OFFHAND_SLOTS : CREATIVE_NON_ARMOR_OFFHAND_SLOTS;
    }

    /** Total inventory size (armor + offhand + backpack). */
    public static int maxTotalBotSlots(boolean isSurvivalMode) {
        return isSurvivalMode ? SURVIVAL_TOTAL_BOT_SLOTS : CREATIVE_TOTAL_BOT_SLOTS;
    }

    /** Whether a remote item transfer may be applied given current distance and mode. */
    public static boolean canAcceptRemoteItemTransfer(boolean isSurvivalMode, double distanceSqr) {
        // NaN, infinite or negative distances are refused in every mode.
        if (!Double.isFinite(distanceSqr) || distanceSqr < 0.0) {
            return false;
        }
        if (!isSurvivalMode) {
            return true;
        }
        // The distance is squared, so 36.0 allows a radius of 6.
        return distanceSqr <= SURVIVAL_REMOTE_TRANSFER_MAX_DIST_SQR;
    }
}
