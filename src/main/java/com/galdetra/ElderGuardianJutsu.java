/*
 * Runs the Elder Guardian jinchuriki kit through two Forge event handlers and two static helpers.
 * Which features apply depends on the chakra mode from ChakraModeEvents: any Elder Guardian form
 * allows underwater breathing, every form except aura mode allows the basic beam, and only the
 * full chakra mode adds the elder beam, fatigue wave and spine guard. Each damage value and effect
 * duration passes through JutsuMastery scaling from a fixed base value.
 */
package com.galdetra;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.event.entity.living.LivingBreatheEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.ability.AbilityInstance;

/**
 * Native Elder Guardian Jinchuriki techniques and passives.
 */
@Mod.EventBusSubscriber(modid = "galdetra")
public final class ElderGuardianJutsu {
    /**
     * Ability keys looked up in the power holder's ability map; the same keys go to JutsuMastery
     * for tracking and scaling.
     */
    private static final String POWER = "elder_guardian_jinchuriki";
    private static final String BEAM = "guardian_beam";
    private static final String ELDER_BEAM = "elder_guardian_beam";
    private static final String FATIGUE = "guardian_fatigue_wave";
    private static final String GUARD = "guardian_spine_guard";
    private static final int PRISMARINE = 0x55CDBB;
    private static final int CORAL = 0xF6A069;
    /**
     * Fixed modifier ID, so swimBonus can find and remove the modifier it added.
     */
    private static final UUID SWIM_SPEED = UUID.fromString("9f62bb42-3868-4b00-a9b1-f4b524c21b99");

    private ElderGuardianJutsu() {
    }

    /**
     * While active, adds a MULTIPLY_TOTAL modifier of 0.5, so a total swim speed of 1.0 becomes
     * 1.5; while inactive, removes it. The lookup before adding stops the modifier from being
     * applied twice when the method is called repeatedly.
     */
    static void swimBonus(Player player, boolean active) {
        AttributeInstance attribute = player.m_21051_(ForgeMod.SWIM_SPEED.get());
        if (attribute == null) {
            return;
        }
        if (!active) {
            attribute.m_22120_(SWIM_SPEED);
        } else if (attribute.m_22111_(SWIM_SPEED) == null) {
            attribute.m_22118_(new AttributeModifier(SWIM_SPEED, "Elder Guardian swimming",
                    0.5, AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
    }

    @SubscribeEvent
    public static void breathe(LivingBreatheEvent event) {
        // Breathing is granted only while the eyes are in water and the player is in an Elder
        // Guardian form; otherwise the event keeps its default result.
        if (event.getEntity() instanceof Player player && player.isEyeInFluidType(ForgeMod.WATER_TYPE.get())
                && ChakraModeEvents.isElderGuardianForm(ChakraModeEvents.mode(player))) {
            event.setCanBreathe(true);
        }
    }

    static void techniques(ServerPlayer player) {
        int mode = ChakraModeEvents.mode(player);
        // Aura mode counts as an Elder Guardian form but gets no techniques here.
        if (!ChakraModeEvents.isElderGuardianForm(mode) || mode == ChakraModeEvents.ELDER_GUARDIAN_AURA_MODE) {
            return;
        }
        IPowerHolder holder = FiftyJutsuEvents.holder(player, POWER);
        if (holder == null) {
            return;
        }
        if (began(holder, BEAM)) {
            beam(player, false);
            JutsuMastery.performed(player, holder.getPower().getId(), BEAM);
        }
        // The basic beam is the only technique outside full chakra mode; everything below needs
        // that mode.
        if (mode != ChakraModeEvents.ELDER_GUARDIAN_CHAKRA_MODE) {
            return;
        }
        if (began(holder, ELDER_BEAM)) {
            beam(player, true);
            JutsuMastery.performed(player, holder.getPower().getId(), ELDER_BEAM);
        }
        if (began(holder, FATIGUE)) {
            fatigueWave(player);
            JutsuMastery.performed(player, holder.getPower().getId(), FATIGUE);
        }
        // While the guard stays enabled, mastery is recorded whenever nativeCast reports a cast,
        // and the visual is refreshed on enabled ticks 1, 6, 11 and so on. defend reads the same
        // enabled state.
        AbilityInstance armor = holder.getAbilities().get(GUARD);
        if (armor != null && armor.isEnabled()) {
            if (JutsuMastery.nativeCast(armor)) {
                JutsuMastery.performed(player, holder.getPower().getId(), GUARD);
            }
            if (armor.getEnabledTicks() % 5 == 1) {
                Vec3 anchor = player.m_20182_();
                JutsuVisuals.refresh(player, JutsuVisuals.Shape.BONE_LARCH, anchor, anchor,
                        CORAL, 1.0, 5, GUARD.hashCode());
            }
        }
    }

    /**
     * The checks short-circuit, so nativeCast is only called for an ability that exists and is
     * enabled.
     */
    private static boolean began(IPowerHolder holder, String ability) {
        AbilityInstance instance = holder.getAbilities().get(ability);
        return instance != null && instance.isEnabled() && JutsuMastery.nativeCast(instance);
    }

    /**
     * Sweeps a box of half-size 0.12 (elder 0.22) from the eyes along the look vector for 24
     * (elder 32) blocks, hitting only living enemies. The line visual and sound play before the
     * miss check, so a miss still shows a beam ending at the result's location.
     */
    private static void beam(ServerPlayer player, boolean elder) {
        Vec3 start = player.m_146892_();
        Vec3 direction = player.m_20154_();
        double radius = elder ? 0.22 : 0.12;
        String ability = elder ? ELDER_BEAM : BEAM;
        int color = elder ? CORAL : PRISMARINE;
        HitResult hit = AbilityCollision.sweep(player.m_9236_(), player, start,
                start.m_82549_(direction.m_82490_(elder ? 32.0 : 24.0)), new Vec3(radius, radius, radius),
                entity -> entity instanceof LivingEntity living && FireReleaseJutsus.enemy(player, living));
        Vec3 end = hit.m_82450_();
        JutsuVisuals.send(player, JutsuVisuals.Shape.LINE, start, end, color, radius, 8);
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12001_,
                SoundSource.PLAYERS, 0.8F, elder ? 0.75F : 1.4F);
        if (hit.m_6662_() == HitResult.Type.MISS) {
            return;
        }
        DamageSource source = player.m_269291_().m_269104_(player, player);
        // The cast holds because the sweep filter admits only LivingEntity. A block hit leaves
        // primary null but still shows an impact and, for the elder beam, still triggers the
        // splash.
        LivingEntity primary = hit instanceof EntityHitResult entityHit ? (LivingEntity) entityHit.m_82443_() : null;
        if (primary != null) {
            primary.m_6469_(source, JutsuMastery.strength(player, POWER, ability, elder ? 18.0F : 10.0F));
        }
        JutsuVisuals.send(player, JutsuVisuals.Shape.IMPACT, end, end, color, elder ? 3.0 : 0.7, 8);
        if (!elder) {
            return;
        }
        // Elder splash deals base 8 damage to enemies whose box meets a 3-block sphere around the
        // impact and that the impact can see. The primary target is excluded so it is not hit
        // twice.
        for (LivingEntity target : player.m_9236_().m_6443_(LivingEntity.class,
                new AABB(end, end).m_82400_(3.0), entity -> entity != primary && FireReleaseJutsus.enemy(player, entity)
                && AbilityCollision.intersectsSphere(entity.m_20191_(), end, 3.0))) {
            if (visible(player, end, target)) {
                target.m_6469_(source, JutsuMastery.strength(player, POWER, ability, 8.0F));
            }
        }
    }

    /**
     * Casts a collider-block ray from the impact to the target's box center, ignoring fluids; only
     * a miss, with no block in between, counts as visible, so walls shield targets from the splash
     * and the wave.
     */
    private static boolean visible(ServerPlayer player, Vec3 impact, LivingEntity target) {
        HitResult block = player.m_9236_().m_45547_(new ClipContext(impact, target.m_20191_().m_82399_(),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        return block.m_6662_() == HitResult.Type.MISS;
    }

    /**
     * Affects enemies in line of sight within an 8-block sphere around the player's box center.
     * The base durations are 200 and 60 ticks before scaling; the first effect is applied at
     * amplifier 1 and the second at amplifier 0, with the player as the source.
     */
    private static void fatigueWave(ServerPlayer player) {
        Vec3 center = player.m_20191_().m_82399_();
        JutsuVisuals.send(player, JutsuVisuals.Shape.WATER_RING, center, center, PRISMARINE, 8.0, 15);
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11880_,
                SoundSource.PLAYERS, 0.8F, 1.0F);
        int fatigueDuration = JutsuMastery.duration(player, POWER, FATIGUE, 200);
        int slownessDuration = JutsuMastery.duration(player, POWER, FATIGUE, 60);
        for (LivingEntity target : player.m_9236_().m_6443_(LivingEntity.class,
                new AABB(center, center).m_82400_(8.0), entity -> FireReleaseJutsus.enemy(player, entity)
                && AbilityCollision.intersectsSphere(entity.m_20191_(), center, 8.0))) {
            if (visible(player, center, target)) {
                target.m_147207_(new MobEffectInstance(MobEffects.f_19599_, fatigueDuration, 1), player);
                target.m_147207_(new MobEffectInstance(MobEffects.f_19597_, slownessDuration, 0), player);
            }
        }
    }

    /**
     * LOWEST priority makes the halving act on the amount left after higher-priority handlers have
     * changed it.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void defend(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || event.getAmount() <= 0.0F
                || ChakraModeEvents.mode(player) != ChakraModeEvents.ELDER_GUARDIAN_CHAKRA_MODE) {
            return;
        }
        DamageSource source = event.getSource();
        // Only direct hits count: the direct entity must be living and the same as the causing
        // entity, the damage must be one of the three listed types, and the attacker must be an
        // enemy. Projectile hits fail the first test and pass through unchanged.
        if (!(source.m_7640_() instanceof LivingEntity attacker) || attacker != source.m_7639_()
                || !(source.m_276093_(DamageTypes.f_268566_) || source.m_276093_(DamageTypes.f_268511_)
                || source.m_276093_(DamageTypes.f_268464_))
                || !FireReleaseJutsus.enemy(player, attacker)) {
            return;
        }
        IPowerHolder holder = FiftyJutsuEvents.holder(player, POWER);
        AbilityInstance armor = holder == null ? null : holder.getAbilities().get(GUARD);
        if (armor == null || !armor.isEnabled()) {
            return;
        }
        // Halves the damage, for example 8 to 4, then strikes back with base 6 damage; the counter
        // does not depend on how much was blocked.
        event.setAmount(event.getAmount() * 0.5F);
        attacker.m_6469_(player.m_269291_().m_269374_(player),
                JutsuMastery.strength(player, POWER, GUARD, 6.0F));
        Vec3 impact = attacker.m_20191_().m_82399_();
        JutsuVisuals.send(player, JutsuVisuals.Shape.IMPACT, impact, impact, CORAL, 0.7, 6);
    }
}
