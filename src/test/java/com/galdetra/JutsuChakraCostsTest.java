/*
 * Checks JutsuChakraCosts.playerBase. fireball_jutsu returns 75 despite an authored cost of 10.
 * sand_clone returns ExpandedJutsu.SAND_CLONE.cost. An unlisted id returns the authored 10
 * unchanged.
 */
package com.galdetra;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class JutsuChakraCostsTest {
    @Test
    void listedJutsuIgnoresAuthoredCostAndOthersKeepIt() {
        assertEquals(75, JutsuChakraCosts.playerBase("fireball_jutsu", 10));
        assertEquals(ExpandedJutsu.SAND_CLONE.cost, JutsuChakraCosts.playerBase("sand_clone", 10));
        assertEquals(10, JutsuChakraCosts.playerBase("not_listed", 10));
    }
}
