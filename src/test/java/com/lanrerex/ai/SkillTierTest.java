/*
 * Checks how SkillTier reads text, the order it cycles in and how ADAPTIVE picks a fixed tier from
 * a level, all through static calls that share no state.
 */
package com.lanrerex.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class SkillTierTest {

    @Test
    void parseAcceptsNamesAliasesArabicAndOneBasedNumbers() {
        assertEquals(SkillTier.ELITE, SkillTier.parse("  Elite "));
        assertEquals(SkillTier.ROOKIE, SkillTier.parse("noob"));
        assertEquals(SkillTier.LEGENDARY, SkillTier.parse("GOD"));
        assertEquals(SkillTier.ADAPTIVE, SkillTier.parse("auto"));
        assertEquals(SkillTier.PRO, SkillTier.parse("\u0645\u062D\u062A\u0631\u0641"));
        // Numbers count from one: "1" is ROOKIE and "6" is ADAPTIVE, while "0" and "7" fall
        // outside and give null, just as blank or unknown text does.
        assertEquals(SkillTier.ROOKIE, SkillTier.parse("1"));
        assertEquals(SkillTier.ADAPTIVE, SkillTier.parse("6"));
        assertNull(SkillTier.parse("7"));
        assertNull(SkillTier.parse("0"));
        assertNull(SkillTier.parse("   "));
        assertNull(SkillTier.parse("wizard"));
    }

    @Test
    void nextCyclesAndByOrdinalFallsBack() {
        assertEquals(SkillTier.SKILLED, SkillTier.ROOKIE.next());
        assertEquals(SkillTier.ROOKIE, SkillTier.ADAPTIVE.next());
        // Ordinals outside the range, below zero or past the last one, fall back to PRO rather
        // than throwing.
        assertEquals(SkillTier.PRO, SkillTier.byOrdinal(-1));
        assertEquals(SkillTier.PRO, SkillTier.byOrdinal(6));
    }

    @Test
    void adaptiveResolvesByLevel() {
        // Levels below 10, negative ones included, give SKILLED; levels 10, 25 and 40 already
        // reach PRO, ELITE and LEGENDARY; a fixed tier ignores the level.
        assertEquals(SkillTier.SKILLED, SkillTier.ADAPTIVE.resolve(-3));
        assertEquals(SkillTier.SKILLED, SkillTier.ADAPTIVE.resolve(9));
        assertEquals(SkillTier.PRO, SkillTier.ADAPTIVE.resolve(10));
        assertEquals(SkillTier.ELITE, SkillTier.ADAPTIVE.resolve(25));
        assertEquals(SkillTier.LEGENDARY, SkillTier.ADAPTIVE.resolve(40));
        assertEquals(SkillTier.ROOKIE, SkillTier.ROOKIE.resolve(99));
    }
}
