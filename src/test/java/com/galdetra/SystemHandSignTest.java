/*
 * Tests HandSignCasting, which puts a hand-sign phase before a jutsu: a key press only starts the
 * signing, and the jutsu fires and pays its chakra once the mode's duration has passed. The second
 * test calls startProfile directly and counts the fire and end callbacks. It shows that only one
 * cast can run at a time and that a hit cancels a strict cast, which then fires nothing and ends
 * once.
 */
package com.galdetra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.server.level.ServerPlayer;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.ability.AbilityInstance;
import org.junit.jupiter.api.Test;

class SystemHandSignTest {
    @Test
    void aJutsuKeyWaitsOutTheHandSignsThenTheJutsuFires() throws Exception {
        ServerPlayer player = Systems.game().player();
        IPowerHolder chakra = Systems.grant("chakra", 1000, "action", "fireball_jutsu");
        try {
            chakra.getAbilities().get("fireball_jutsu").keyPressed(player, true); // the key press that the hand-sign mixin takes
            // Two ticks short of the NORMAL duration the cast is still pending and all 1000 chakra
            // remain; after 60 more ticks it has fired and taken 75.
            Systems.game().act("tick " + (HandSignCasting.Mode.NORMAL.duration - 2));
            assertTrue(HandSignCasting.pending(player));
            assertEquals(1000, chakra.getEnergyBars().get("chakra").get());
            Systems.game().act("tick 60");
            assertFalse(HandSignCasting.pending(player));
            assertEquals(1000 - 75, chakra.getEnergyBars().get("chakra").get());
        } finally {
            Systems.game().level().m_6443_(AnimeFireballEntity.class, player.m_20191_().m_82400_(64), e -> true).forEach(e -> e.m_146870_());
            player.getPersistentData().m_128473_("galdetra:fire_cooldown_fireball_jutsu");
            Systems.revoke("chakra");
        }
    }

    @Test
    void oneCastAtATimeAndAHitBreaksAStrictOne() throws Exception {
        ServerPlayer player = Systems.game().player();
        IPowerHolder chakra = Systems.grant("chakra", 1000, "action", "sign_jutsu");
        AbilityInstance ability = chakra.getAbilities().get("sign_jutsu");
        AtomicInteger fired = new AtomicInteger(), ended = new AtomicInteger();
        try {
            // Starts a FAST, 10-tick profile with the flag set to true; the first start returns
            // true and a second start while it runs returns false.
            assertTrue(HandSignCasting.startProfile(player, ability, HandSignCasting.Mode.FAST, 10, true, fired::incrementAndGet, ended::incrementAndGet));
            assertFalse(HandSignCasting.startProfile(player, ability, HandSignCasting.Mode.FAST, 10, true, fired::incrementAndGet, ended::incrementAndGet));
            // One point of damage cancels the cast immediately, so pending is already false before
            // any tick.
            player.m_6469_(player.m_269291_().m_269264_(), 1F);
            assertFalse(HandSignCasting.pending(player));
            // Twelve ticks outlast the 10-tick profile, which proves the cancelled cast never
            // fired and its end callback ran exactly once.
            Systems.game().act("tick 12");
            assertEquals(0, fired.get());
            assertEquals(1, ended.get());
        } finally {
            // Restores full health after the test hit.
            player.m_21153_(player.m_21233_());
            Systems.revoke("chakra");
        }
    }
}
