/*
 * Cleanses harmful effects once each time the debuff_sealing ability is switched on. The tick
 * handler detects the switch-on through membership in a weak set and calls cast. cast checks the
 * unlock, a cooldown kept in the player's persistent data and a 100 chakra cost. It then strips
 * effects from the caster and from allies within 5 blocks and shows particles.
 */
package com.galdetra;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.energybar.EnergyBar;

/** Removes harmful effects from the caster and nearby allies. */
@Mod.EventBusSubscriber(modid = "galdetra")
public final class DebuffSealing {
    /**
     * Id of the power holder that owns both the ability and its "chakra" energy bar.
     */
    private static final ResourceLocation CHAKRA = new ResourceLocation("galdetra", "chakra");
    /**
     * Persistent-data key holding the game time at which the next cast is allowed.
     */
    private static final String READY = "galdetra:debuff_sealing_ready";
    /**
     * Players whose ability is currently enabled. Set.add returns true only on entry, so cast runs
     * once per enable, and removal on disable re-arms it.
     */
    private static final Set<ServerPlayer> ACTIVE = Collections.newSetFromMap(new WeakHashMap<>());
    private DebuffSealing() { }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        IPowerHolder holder = PowerManager.getPowerHandler(player).map(handler -> handler.getPowerHolders().get(CHAKRA)).orElse(null);
        AbilityInstance ability = holder == null ? null : holder.getAbilities().get("debuff_sealing");
        // Any missing link or a disabled ability clears the player from ACTIVE and ends the tick.
        if (ability == null || !ability.isUnlocked() || !ability.isEnabled()) { ACTIVE.remove(player); return; }
        if (ACTIVE.add(player)) cast(player);
    }

    /**
     * Returns false, and consumes nothing, when the caster fails either entity check, lacks the
     * ability, is on cooldown or has under 100 chakra.
     */
    static boolean cast(ServerPlayer player) {
        if (!player.m_6084_() || player.m_5833_()) return false;
        IPowerHolder holder = PowerManager.getPowerHandler(player).map(handler -> handler.getPowerHolders().get(CHAKRA)).orElse(null);
        AbilityInstance ability = holder == null ? null : holder.getAbilities().get("debuff_sealing");
        if (ability == null || !ability.isUnlocked()) return false;
        // Time is read from one fixed server level, so the cooldown is not tied to the caster's
        // current dimension.
        long now = player.f_8924_.m_129880_(Level.f_46428_).m_46467_();
        if (now < player.getPersistentData().m_128454_(READY)) {
            player.m_5661_(Component.m_237115_("message.galdetra.debuff_sealing.cooldown"), true);
            return false;
        }
        EnergyBar chakra = holder.getEnergyBars().get("chakra");
        if (chakra == null || chakra.get() < 100) {
            player.m_5661_(Component.m_237115_("message.galdetra.debuff_sealing.chakra"), true);
            return false;
        }
        chakra.set(chakra.get() - 100);
        // Cooldown of 600 ticks: cast at time 1000, the next one is allowed from 1600.
        player.getPersistentData().m_128356_(READY, now + 600);

        cleanse(player);
        // The box is inflated by 5, then squared distance ≤ 25 keeps only targets within 5 blocks,
        // trimming the box corners.
        for (LivingEntity ally : player.m_284548_().m_6443_(LivingEntity.class,
                player.m_20191_().m_82400_(5.0D), target -> target != player && target.m_6084_() &&
                        !target.m_5833_() && player.m_20280_(target) <= 25.0D && isAlly(player, target))) cleanse(ally);
        return true;
    }

    /**
     * An ally is anyone the player counts as allied, a friendly NPC, or a tamed pet owned by the
     * player or by someone allied with the player.
     */
    private static boolean isAlly(ServerPlayer player, LivingEntity target) {
        return player.m_7307_(target) || ShindoNpcRelations.isFriendlyNpc(target) ||
                target instanceof TamableAnimal pet && pet.m_21824_() && (player.m_20148_().equals(pet.m_21805_()) ||
                        pet.m_269323_() != null && player.m_7307_(pet.m_269323_()));
    }

    private static void cleanse(LivingEntity target) {
        // Iterates over a copy because removing effects while iterating the live collection would
        // change it mid-loop. All HARMFUL effects go, plus MobEffects.f_19594_ whatever its
        // category.
        for (MobEffectInstance effect : new ArrayList<>(target.m_21220_())) if (effect.m_19544_().m_19483_() == MobEffectCategory.HARMFUL ||
                effect.m_19544_() == MobEffects.f_19594_) target.m_21195_(effect.m_19544_());
        SharinganEvents.sealAmaterasu(target);
        ((ServerLevel) target.m_9236_()).m_8767_(ParticleTypes.f_123809_, target.m_20185_(), target.m_20186_() + 1.0D,
                target.m_20189_(), 40, 0.6D, 0.8D, 0.6D, 0.15D);
    }
}
