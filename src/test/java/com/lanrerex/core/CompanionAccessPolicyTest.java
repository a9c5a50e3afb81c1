/*
 * Checks CompanionAccessPolicy's static gates for opening the companion's bag, taking items from a
 * distance and the slot counts. Plain booleans and distances stand in for players and entities.
 */
package com.lanrerex.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CompanionAccessPolicyTest {

    @Test
    void inventoryOpensOnlyForTrustedCreativeOrSpectatorOutsideSurvival() {
        // Only the cases with the first flag false, the fourth flag true, and the second or third
        // flag true pass. Within those, a 1.0e6 distance still passes while NaN is refused.
        assertFalse(CompanionAccessPolicy.canOpenInventory(true, true, false, true, 1.0));
        assertFalse(CompanionAccessPolicy.canOpenInventory(false, false, false, true, 1.0));
        assertFalse(CompanionAccessPolicy.canOpenInventory(false, true, false, false, 1.0));
        assertTrue(CompanionAccessPolicy.canOpenInventory(false, true, false, true, 1.0e6));
        assertTrue(CompanionAccessPolicy.canOpenInventory(false, false, true, true, 0.0));
        assertFalse(CompanionAccessPolicy.canOpenInventory(false, true, false, true, Double.NaN));
    }

    @Test
    void remoteTransferAndSlotCountsFollowTheMode() {
        // With the flag true the limit is 36.0 inclusive, so 36.01 fails; with it false any
        // distance from 0 up passes and -1.0 fails. The slot counts are 36 bag slots in the true
        // mode and 42 in total in the false mode.
        assertTrue(CompanionAccessPolicy.canAcceptRemoteItemTransfer(true, 36.0));
        assertFalse(CompanionAccessPolicy.canAcceptRemoteItemTransfer(true, 36.01));
        assertTrue(CompanionAccessPolicy.canAcceptRemoteItemTransfer(false, 10_000.0));
        assertFalse(CompanionAccessPolicy.canAcceptRemoteItemTransfer(false, -1.0));
        assertEquals(36, CompanionAccessPolicy.maxBackpackSlots(true));
        assertEquals(42, CompanionAccessPolicy.maxTotalBotSlots(false));
    }
}
