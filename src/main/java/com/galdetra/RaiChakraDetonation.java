/*
 * Turns a key press into a thrown chakra bomb. tickAbilities stores the ability's enabled state
 * each tick and calls cast only on the tick it switches from off to on. cast checks the player's
 * state, the eyes, the cooldown and the chakra. Only after a successful launch does it charge 160
 * chakra and start a 240-tick cooldown, both in persistent data and on the ability instance.
 * radius and damage convert drained chakra into blast size for the bomb.
 */
package com.galdetra;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.energybar.EnergyBar;

/** Rai's Chakra Detonation: on key press throws a chakra bomb toward the aimed point,
 *  spending chakra and starting the ability cooldown. */
public final class RaiChakraDetonation {
    public static final String ABILITY = "chakra_detonation";
    static final int COST = 160;
    static final int COOLDOWN = 240;
    private static final String PRESSED = "galdetra:chakra_detonation_pressed";
    private static final String READY = "galdetra:chakra_detonation_ready";

    private RaiChakraDetonation() {}

    static void tickAbilities(ServerPlayer player) {
        boolean enabled = SharinganEvents.isAbilityEnabled(player, RaiMangekyoEvents.POWER, ABILITY)
                && MangekyoEyes.allowed(player, RaiMangekyoEvents.POWER, ABILITY);
        // Edge detection: holding the key keeps PRESSED true, so one press gives one cast.
        boolean previous = player.getPersistentData().m_128471_(PRESSED);
        player.getPersistentData().m_128379_(PRESSED, enabled);
        if (enabled && !previous) cast(player);
    }

    static boolean cast(ServerPlayer player) {
        // READY holds the game time when the cooldown ends, and a missing key reads 0, which never
        // blocks.
        if (!player.m_6084_()
                || player.m_5833_()
                || !MangekyoEyes.allowed(player, RaiMangekyoEvents.POWER, ABILITY)
                || player.m_284548_().m_46467_()
                < player.getPersistentData().m_128454_(READY)) return false;
        EnergyBar chakra = NormalChakra.get(player);
        if (chakra == null || chakra.get() < COST) {
            player.m_5661_(Component.m_237113_("Chakra Detonation requires 160 chakra."), true);
            return false;
        }
        Vec3 aim = RaiMangekyoEvents.aim(player);
        // Cost and cooldown come after a successful spawn, so a failed launch spends nothing.
        if (!launch(player, aim.m_82546_(player.m_146892_()), false)) return false;
        chakra.set(chakra.get() - COST);
        player.getPersistentData().m_128356_(READY, player.m_284548_().m_46467_() + COOLDOWN);
        PowerManager.getPowerHandler(player).ifPresent(h -> {
            IPowerHolder holder = h.getPowerHolders().get(RaiMangekyoEvents.POWER);
            AbilityInstance ability = holder == null ? null : holder.getAbilities().get(ABILITY);
            // Puts the same 240 ticks on the Palladium ability so its cooldown matches READY.
            if (ability != null) { ability.cooldown = COOLDOWN; ability.maxCooldown = COOLDOWN; }
        });
        JutsuMastery.activePerformed(player, ABILITY);
        return true;
    }

    /**
     * Returns false on a client level, when entity creation fails or when the level refuses the
     * entity.
     */
    static boolean launch(LivingEntity owner, Vec3 direction, boolean puppet) {
        if (!(owner.m_9236_() instanceof ServerLevel level)) return false;
        RaiChakraBombEntity bomb = GaldeTra.RAI_CHAKRA_BOMB.get().m_20615_(level);
        if (bomb == null) return false;
        bomb.setPuppetCursingSphere(puppet);
        bomb.launch(owner, direction);
        if (!level.m_7967_(bomb)) return false;
        level.m_5594_(null, owner.m_20183_(), SoundEvents.f_11874_, SoundSource.PLAYERS, 0.8F, 0.8F);
        return true;
    }

    /** Small reserves still keep a 2-block radius; it grows logarithmically with the drained chakra. */
    static double radius(int drained) {
        // 0 drained gives 2.0, 100 gives 2.0 + 1.5 * ln 2 ≈ 3.04, and 1000 gives 2.0 + 1.5 * ln 11
        // ≈ 5.6; negative input is clamped to 0.
        return 2.0 + 1.5 * Math.log1p(Math.max(0, drained) / 100.0);
    }
    static float damage(int drained) {
        // Linear: 8 plus 1 per 25 chakra, so 1000 drained gives 48.
        return 8.0F + Math.max(0, drained) / 25.0F;
    }
}
