/*
 * Each test gets a fresh client game after LoaderClientTest's start. The tests cover a kill and
 * respawn that must carry persistent data, superpowers and the entity id to a new player object.
 * They also check that the client start registers the Kaguya sky effects, that the client tick
 * honours Korin's effect, and that a persistent-data flag makes the attack key do nothing. The
 * quit test must run after all the others.
 */
package com.galdetra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galdetra.client.KaguyaIceEffects;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.standin.StandinLoader;
import net.threetag.palladium.power.SuperpowerUtil;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The host's lifecycle through the loader: death and respawn, the client's start events and tick, and the quit (last: it stops the server). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SweepLifecycleTest {
    private StandinLoader game;

    /** Each test starts from the client game as LoaderClientTest leaves it. */
    @BeforeEach void start() throws Exception { new LoaderClientTest().start(); game = StandinLoader.boot(Dist.CLIENT); }

    @Test
    void aRespawnedPlayerKeepsWhatTheModsCopyOnClone() {
        ServerPlayer dead = game.player();
        // A marker value written before death; the respawned player must read back the same 12345,
        // so the clone copy of NEXT_CHECK is what is tested.
        dead.getPersistentData().m_128356_(SharinganAwakeningPressure.NEXT_CHECK, 12345L);
        game.act("/kill @s");
        assertFalse(dead.m_6084_());
        game.act("respawn");
        // Respawn must build a new ServerPlayer at full 20 health, with the same superpowers, and
        // the client's player must carry its entity id.
        assertNotSame(dead, game.player());
        assertEquals(20.0F, game.player().m_21223_());
        assertEquals(12345L, game.player().getPersistentData().m_128454_(SharinganAwakeningPressure.NEXT_CHECK));
        assertEquals(SuperpowerUtil.getSuperpowerIds(dead), SuperpowerUtil.getSuperpowerIds(game.player()));
        assertEquals(game.player().m_19879_(), Minecraft.m_91087_().f_91074_.m_19879_());
    }

    @Test
    void theClientStartRegistersTheKaguyaSkies() {
        assertInstanceOf(KaguyaIceEffects.class, DimensionSpecialEffects.EFFECTS.get(KaguyaDimensions.ICE_ID));
    }

    @Test
    void theClientsPlayerTickLetsKorinHoldSneak() {
        Minecraft.m_91087_().f_91074_.m_7292_(new MobEffectInstance(GaldeTra.KORIN.get(), 100));
        game.act("tick 1");
        // After one tick with the Korin effect on for 100 ticks, this client input flag, which the
        // test name calls holding sneak, must be set.
        assertTrue(Minecraft.m_91087_().f_91074_.f_108618_.f_108573_);
    }

    @Test
    void theCombatGuardCancelsTheAttackKey() {
        game.act("summon galdetra:naruto");
        LivingEntity target = game.level().m_6443_(LivingEntity.class, game.player().m_20191_().m_82400_(8.0), e -> e != game.player()).get(0);
        Minecraft.m_91087_().f_91077_ = new EntityHitResult(target); // the crosshair is on him
        // While the combat_guard flag is in the client player's persistent data, pressing attack
        // must leave the target's health unchanged; once removed, the same press must hurt him.
        Minecraft.m_91087_().f_91074_.getPersistentData().m_128379_("galdetra:combat_guard", true);
        float health = target.m_21223_();
        game.act("press key.attack");
        assertEquals(health, target.m_21223_());
        Minecraft.m_91087_().f_91074_.getPersistentData().m_128473_("galdetra:combat_guard");
        game.act("press key.attack");
        assertTrue(target.m_21223_() < health);
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void quittingLogsOutAndStopsTheServer() {
        // Set just before quitting; logging out must leave no PRESSURE entry in the player's
        // persistent data.
        game.player().getPersistentData().m_128379_(SharinganAwakeningPressure.PRESSURE, true);
        game.act("quit");
        assertFalse(game.player().getPersistentData().m_128441_(SharinganAwakeningPressure.PRESSURE));
    }
}
