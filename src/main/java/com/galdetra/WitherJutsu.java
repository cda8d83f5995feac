/*
 * Implements wither-skull attacks and two cloak techniques through Forge event handlers and static
 * helpers. fireStormSkull spawns skulls tagged SKULL, plus CHARGED when charged. launch restores
 * the charged flag on those skulls, scales three skull fields from the initial velocity and plays
 * a sound. impact then replaces vanilla impact damage with blast. cloakTechniques takes a
 * per-player set of held technique names, fires the BURST ability once per activation and sends
 * the armor barrier visual. canHit decides who counts as an enemy for both blasts and direct skull
 * hits.
 */
package com.galdetra;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.WitherSkull;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.ability.AbilityInstance;

@Mod.EventBusSubscriber(modid = "galdetra")
public final class WitherJutsu {
    /**
     * These tags mark skulls made by fireStormSkull; launch and impact ignore any WitherSkull
     * without SKULL.
     */
    private static final String SKULL = "galdetra_wither_skull";
    private static final String CHARGED = "galdetra_charged_wither_skull";
    private static final String BURST = "withering_burst";
    private static final String ARMOR = "wither_armor";
    private WitherJutsu() {
    }

    static void fireStormSkull(WitherStormHuskEntity storm, Vec3 origin, Vec3 target, boolean charged) {
        if ((storm.m_9236_() instanceof ServerLevel level)) {
            // direction is the origin-to-target vector after m_82541_; scaled by 1.1, it becomes
            // the initial m_20256_ value, from which launch later derives the extra fields.
            Vec3 direction = target.m_82546_(origin).m_82541_();
            WitherSkull skull = new WitherSkull(level, storm,
                    direction.f_82479_, direction.f_82480_, direction.f_82481_);
            skull.m_146884_(origin);
            skull.m_20049_(SKULL);
            if (charged) {
                skull.m_20049_(CHARGED);
            }
            skull.m_20256_(direction.m_82490_(1.1D));
            level.m_7967_(skull);
        }
    }

    static void cloakTechniques(ServerPlayer player, Set<String> held) {
        // Outside WITHER_CHAKRA_MODE, BURST is dropped from held, so re-entering the mode with the
        // ability still enabled fires it again.
        if (ChakraModeEvents.mode(player) != ChakraModeEvents.WITHER_CHAKRA_MODE) {
            held.remove(BURST);
            return;
        }
        IPowerHolder holder = FiftyJutsuEvents.holder(player, "wither_jinchuriki");
        // A null holder returns without touching held, so a BURST already recorded stays recorded.
        if (holder == null) {
            return;
        }
        AbilityInstance burst = holder.getAbilities().get(BURST);
        if (burst != null && burst.isEnabled()) {
            // held.add is true only while BURST is absent, so the blast fires once per activation,
            // and disabling the ability re-arms it; radius 6, amplifier 0 and knockback 1.3 are
            // fixed, while strength and duration come from JutsuMastery with defaults 12 and 100.
            if (held.add(BURST)) {
                Vec3 center = player.m_20191_().m_82399_();
                ResourceLocation power = holder.getPower().getId();
                blast(player, center, player.m_269291_().m_269104_(player, player), 6.0D,
                        JutsuMastery.strength(player, power.toString(), BURST, 12.0F),
                        JutsuMastery.duration(player, power.toString(), BURST, 100), 0, 1.3D,
                        0x454459);
                JutsuMastery.performed(player, power, BURST);
            }
        } else {
            held.remove(BURST);
        }
        AbilityInstance wrappedArmor = holder.getAbilities().get(ARMOR);
        if (wrappedArmor != null && wrappedArmor.isEnabled()) {
            if (JutsuMastery.nativeCast(wrappedArmor)) {
                JutsuMastery.performed(player, holder.getPower().getId(), ARMOR);
            }
            // For getEnabledTicks of 1, 5, 9 and so on, the remainder is 1, so the barrier visual
            // goes out every fourth enabled tick, starting with the first.
            if (wrappedArmor.getEnabledTicks() % 4 == 1) {
                Vec3 center = player.m_20191_().m_82399_();
                JutsuVisuals.send(player, JutsuVisuals.Shape.PRETA_BARRIER,
                        center, center, 0x8CBFD2, 1.3D, 5);
            }
        }
    }

    @SubscribeEvent
    public static void launch(EntityJoinLevelEvent event) {
        if (!(event.getEntity() instanceof WitherSkull skull)
                || !skull.m_19880_().contains(SKULL)
                || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        boolean charged = skull.m_19880_().contains(CHARGED);
        // The charged flag is reapplied from the tag on every join, reloads included, before the
        // loadedFromDisk return.
        skull.m_37629_(charged);
        // A skull loaded from disk skips the field scaling and the sound, so both happen only when
        // it first spawns.
        if (event.loadedFromDisk()) {
            return;
        }
        Vec3 v = skull.m_20184_();
        // accel is 1/0.73 - 1 ≈ 0.370 for charged skulls and 1/0.95 - 1 ≈ 0.053 otherwise, so a
        // charged x velocity of 1.1 gives an f_36813_ of about 0.407.
        double accel = 1.0D / (charged ? 0.73F : 0.95F) - 1.0D;
        skull.f_36813_ = v.f_82479_ * accel;
        skull.f_36814_ = v.f_82480_ * accel;
        skull.f_36815_ = v.f_82481_ * accel;
        // Skulls owned by a storm husk sound in HOSTILE and all others in PLAYERS; pitch is 0.7
        // when charged and 1.1 otherwise.
        SoundSource source = skull.m_19749_() instanceof WitherStormHuskEntity
                ? SoundSource.HOSTILE : SoundSource.PLAYERS;
        level.m_5594_(null, skull.m_20183_(), SoundEvents.f_12558_, source, 0.75F,
                charged ? 0.7F : 1.1F);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void impact(ProjectileImpactEvent event) {
        // LOWEST priority plus the DEFAULT check mean any earlier handler that already set an
        // impact result wins and this one steps aside; client-side skulls are ignored too.
        if (!(event.getProjectile() instanceof WitherSkull skull)
                || !skull.m_19880_().contains(SKULL) || skull.m_9236_().f_46443_
                || event.getImpactResult() != ProjectileImpactEvent.ImpactResult.DEFAULT) {
            return;
        }
        // Without a living owner, the skull stops without damage and m_146870_() is called, since
        // blast and canHit both need a LivingEntity owner.
        if (!(skull.m_19749_() instanceof LivingEntity owner)) {
            event.setImpactResult(ProjectileImpactEvent.ImpactResult.STOP_AT_CURRENT_NO_DAMAGE);
            skull.m_146870_();
            return;
        }
        HitResult hit = event.getRayTraceResult();
        // A direct hit on a living entity that canHit rejects uses SKIP_ENTITY, so the skull
        // passes through and keeps flying.
        if (hit instanceof EntityHitResult direct
                && direct.m_82443_() instanceof LivingEntity target && !canHit(owner, target)) {
            event.setImpactResult(ProjectileImpactEvent.ImpactResult.SKIP_ENTITY);
            return;
        }
        // Every other hit suppresses vanilla damage, and blast applies the damage and effect
        // instead.
        event.setImpactResult(ProjectileImpactEvent.ImpactResult.STOP_AT_CURRENT_NO_DAMAGE);
        boolean charged = skull.m_37635_();
        // The centre is moved back 0.035 from the hit location against the skull's movement,
        // toward the side it arrived from.
        Vec3 center = hit.m_82450_().m_82546_(skull.m_20184_()
                .m_82541_().m_82490_(0.035D));
        // Charged versus plain: radius 4.0 vs 2.5, damage 18 vs 10, duration 120 vs 80, amplifier
        // 1 vs 0, knockback 0.85 vs 0.5.
        blast(owner, center, owner.m_269291_().m_269383_(skull, owner),
                charged ? 4.0D : 2.5D, charged ? 18.0F : 10.0F, charged ? 120 : 80,
                charged ? 1 : 0, charged ? 0.85D : 0.5D, charged ? 0x387BA3 : 0x454459);
        skull.m_146870_();
    }

    private static void blast(LivingEntity owner, Vec3 center, DamageSource source,
            double radius, float damage, int duration, int amplifier, double knockback,
            int color) {
        var level = owner.m_9236_();
        JutsuVisuals.send(owner, JutsuVisuals.Shape.IMPACT, center, center, color, radius, 8);
        JutsuVisuals.send(owner, JutsuVisuals.Shape.RING, center, center, color, radius, 10);
        SoundSource sounds = owner instanceof WitherStormHuskEntity
                ? SoundSource.HOSTILE : SoundSource.PLAYERS;
        level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_, SoundEvents.f_11913_,
                sounds, 0.7F, 0.8F);
        // Candidates are living entities in the box extending radius around center that canHit
        // accepts and whose box meets the sphere according to AbilityCollision.intersectsSphere.
        for (LivingEntity target : level.m_6443_(LivingEntity.class,
                new AABB(center, center).m_82400_(radius),
                e -> canHit(owner, e)
                        && AbilityCollision.intersectsSphere(e, center, radius))) {
            Vec3 targetCenter = target.m_20191_().m_82399_();
            // A target is skipped unless the collider ray from center to its box centre reports
            // MISS, so blocks shield it, while fluids do not.
            if (level.m_45547_(new ClipContext(center, targetCenter, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, owner)).m_6662_() != HitResult.Type.MISS) {
                continue;
            }
            // The effect and knockback apply only when m_6469_ returns true, so a target that
            // takes no damage gets neither.
            if (target.m_6469_(source, damage)) {
                target.m_147207_(new MobEffectInstance(MobEffects.f_19615_, duration, amplifier),
                        owner);
                // Both arguments are center minus the target's position on x and z.
                target.m_147240_(knockback, center.f_82479_ - target.m_20185_(),
                        center.f_82481_ - target.m_20189_());
                target.f_19864_ = true;
            }
        }
    }

    private static boolean canHit(LivingEntity owner, LivingEntity target) {
        // A storm husk owner decides with its own m_6779_; every other owner defers to
        // FireReleaseJutsus.enemy.
        return owner instanceof WitherStormHuskEntity storm
                ? storm.m_6779_(target) : FireReleaseJutsus.enemy(owner, target);
    }
}
