/*
 * Builds a short-lived clone whose style (water, paper, sand or clay) lives in synced data and is
 * set by one of three configure overloads after spawning. Each server tick counts the lifetime
 * down and ends the clone with style-matched particles. Style-specific branches run in the tick
 * and in the damage handler: sand clones pull enemy mobs off the owner and break on the first
 * accepted hit, while clay clones bind a close melee attacker and burst once a fuse runs out. On
 * removal, mobs lured by a sand clone are sent back to the owner or left without a target, and
 * save/load carries the style, flags, lifetime and fuse.
 */
package com.galdetra;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

/** Transient Water, Paper, Sand or Clay clone. */
public final class TechniqueCloneEntity extends ShadowCloneEntity {
    /**
     * Sand lifetime in ticks; it is shorter than the 200 given to water clones and the 240
     * default.
     */
    static final int SAND_LIFETIME = 160;
    private static final EntityDataAccessor<Integer> STYLE =
            SynchedEntityData.m_135353_(TechniqueCloneEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> DEIDARA =
            SynchedEntityData.m_135353_(TechniqueCloneEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> KONAN =
            SynchedEntityData.m_135353_(TechniqueCloneEntity.class, EntityDataSerializers.f_135035_);
    /**
     * Counts down once per server tick; clayFuse is zero until a clay bind is armed.
     */
    private int lifetime = 240, clayFuse;
    private UUID clayCaptive;
    /**
     * Mobs retargeted by drawAttackers, kept so that removal can release them again.
     */
    private final Set<Mob> distractedAttackers = new HashSet<>();

    public TechniqueCloneEntity(EntityType<? extends TechniqueCloneEntity> type, Level level) { super(type, level); }
    @Override protected void m_8097_() { super.m_8097_();
        // Paper is the default style until a configure overload replaces it.
        f_19804_.m_135372_(STYLE, ExpandedJutsu.PAPER_CLONE.ordinal());
        f_19804_.m_135372_(DEIDARA, false); f_19804_.m_135372_(KONAN, false);
    }
    public void configure(LivingEntity owner, ExpandedJutsu technique) {
        f_19804_.m_135381_(STYLE, technique.ordinal());
        if (owner instanceof Player player) setCloneOwner(player);
        else if (owner instanceof Mob mob) setNpcCloneOwner(mob, false);
        // A water clone gets 200 ticks and any other style 240, unless the sand branch below
        // lowers it to SAND_LIFETIME.
        lifetime = technique == ExpandedJutsu.WATER_CLONE ? 200 : 240;
        m_6593_(Component.m_237113_(owner.m_7755_().getString() + "'s " + technique.title));
        if (technique == ExpandedJutsu.WATER_CLONE) {
            // Scales to the owner, with floors. An owner with 20 max health gives max(4, 2) = 4,
            // and one with 60 gives 6. A damage attribute of 5 gives max(1, 0.5) = 1.
            m_21051_(Attributes.f_22276_).m_22100_(Math.max(4.0, owner.m_21233_() * 0.10));
            m_21051_(Attributes.f_22281_).m_22100_(Math.max(1.0, owner.m_21133_(Attributes.f_22281_) * 0.10));
            m_21153_(m_21233_());
        } else if (isSandClone()) {
            // Sand clones get one health point and zero damage, so any hit that gets through
            // breaks them.
            lifetime = SAND_LIFETIME; m_21557_(true);
            m_21051_(Attributes.f_22276_).m_22100_(1.0);
            m_21051_(Attributes.f_22281_).m_22100_(0.0);
            m_21153_(1.0F);
        } else m_21153_(12.0F);
    }
    /**
     * Deidara and Konan clones keep only the owner's UUID and never change lifetime, so they live
     * the 240-tick default.
     */
    public void configure(DeidaraEntity owner) {
        m_7105_(true); m_21816_(owner.m_20148_());
        f_19804_.m_135381_(DEIDARA, true); f_19804_.m_135381_(STYLE, ExpandedJutsu.CLAY_CLONE.ordinal());
        m_6593_(Component.m_237113_("Deidara's Clay Clone")); m_21153_(12.0F);
    }
    public boolean isDeidaraClone() { return f_19804_.m_135370_(DEIDARA); }
    public void configure(KonanEntity owner) {
        m_7105_(true); m_21816_(owner.m_20148_());
        f_19804_.m_135381_(KONAN, true); f_19804_.m_135381_(STYLE, ExpandedJutsu.PAPER_CLONE.ordinal());
        m_6593_(Component.m_237113_("Konan's Paper Clone")); m_21153_(12.0F);
    }
    public boolean isKonanClone() { return f_19804_.m_135370_(KONAN); }
    public boolean isSandClone() { return f_19804_.m_135370_(STYLE) == ExpandedJutsu.SAND_CLONE.ordinal(); }
    @Override void syncOwnerForm(LivingEntity owner) {
        // Sand clones copy only the owner's scale, and only on the server, rather than the full
        // form that the parent syncs.
        if (isSandClone()) { if (!m_9236_().f_46443_) syncOwnerScale(owner); }
        else super.syncOwnerForm(owner);
    }

    /**
     * Counts as an enemy only if WaterReleaseJutsus agrees and, for a player owner, the target is
     * not a Yachihoko ally.
     */
    private static boolean sandEnemy(LivingEntity owner, LivingEntity target) {
        return WaterReleaseJutsus.enemy(owner, target) && (!(owner instanceof ServerPlayer player)
                || !YachihokoJutsus.ally(player, target));
    }
    /**
     * Takes mobs within 8 blocks that are targeting the owner, can see this clone and are not cut
     * off by GreenPerfectCube. Only mobs that actually took the clone as their target are
     * recorded.
     */
    void drawAttackers(LivingEntity owner) {
        for (Mob mob : m_9236_().m_6443_(Mob.class, m_20191_().m_82400_(8.0),
                candidate -> candidate.m_5448_() == owner && sandEnemy(owner, candidate)
                        && candidate.m_142582_(this) && !GreenPerfectCube.separates(this, candidate))) {
            mob.m_6710_(this);
            if (mob.m_5448_() == this) distractedAttackers.add(mob);
        }
    }

    @Override public void m_142687_(RemovalReason reason) {
        // This must run before super removal, while this clone can still be compared against each
        // mob's target.
        if (!distractedAttackers.isEmpty()) {
            LivingEntity owner = m_269323_();
            for (Mob mob : distractedAttackers) if (mob.m_6084_() && mob.m_5448_() == this) {
                double range = mob.m_21133_(Attributes.f_22277_);
                // A mob goes back to the owner only if the owner is alive, in the same level,
                // inside the mob's follow range (squared distances, so a range of 16 means 256),
                // attackable, still an enemy and visible. Otherwise its target is cleared rather
                // than left on a removed clone.
                boolean canResume = owner != null && owner.m_6084_() && !owner.m_213877_()
                        && owner.m_9236_() == mob.m_9236_() && mob.m_20280_(owner) <= range * range
                        && mob.m_6779_(owner) && sandEnemy(owner, mob) && mob.m_142582_(owner)
                        && !GreenPerfectCube.separates(mob, owner);
                mob.m_6710_(canResume ? owner : null);
            }
            distractedAttackers.clear();
        }
        super.m_142687_(reason);
    }
    @Override public LivingEntity m_269323_() {
        // These clones hold only an owner UUID, so on the server the owner is looked up by that
        // UUID each call, giving null if it is not a living entity.
        if ((isDeidaraClone() || isKonanClone()) && m_9236_() instanceof ServerLevel server
                && m_21805_() != null)
            return server.m_8791_(m_21805_()) instanceof LivingEntity living ? living : null;
        return super.m_269323_();
    }
    @Override public boolean m_6779_(LivingEntity target) {
        // Sand clones never attack. Other styles attack only targets that their owner counts as an
        // enemy.
        return !isSandClone() && super.m_6779_(target) && m_269323_() != null
                && WaterReleaseJutsus.enemy(m_269323_(), target);
    }
    @Override public void m_8119_() { super.m_8119_();
        if (m_9236_().f_46443_ || m_213877_()) return;
        // The check runs before the decrement, so a 160-tick sand clone draws attackers at 160,
        // 150, ..., 10, which is sixteen pulls.
        if (isSandClone() && lifetime % 10 == 0 && m_269323_() != null) drawAttackers(m_269323_());
        if (isDeidaraClone() && m_269323_() instanceof DeidaraEntity deidara) m_6710_(deidara.m_5448_());
        if (isKonanClone() && m_269323_() instanceof KonanEntity konan) m_6710_(konan.m_5448_());
        if (clayFuse > 0 && m_269323_() != null) {
            Entity captive = ((ServerLevel) m_9236_()).m_8791_(clayCaptive);
            if (captive instanceof LivingEntity living && living.m_6084_()) {
                // Cuts the captive's horizontal speed to a tenth while leaving vertical motion
                // unchanged; the bind visual is sent on every fourth fuse value (24, 20, ..., 4).
                living.m_20256_(living.m_20184_().m_82542_(0.1, 1, 0.1));
                if (clayFuse % 4 == 0) JutsuVisuals.send(m_269323_(), JutsuVisuals.Shape.CLAY_BIND,
                        living.m_20182_(), living.m_20182_(), 0xEEE4CE, 1.0, 5);
            }
            // Electrocution during the fuse defuses the clone: it scatters without bursting.
            if (m_21023_(GaldeTra.ELECTROCUTION.get())) { scatter(); m_146870_(); return; }
            // After 24 ticks the fuse reaches zero and a Bakuton burst fires at the clone's centre
            // in place of the usual scatter.
            if (--clayFuse == 0) { BakutonEffects.burst(m_269323_(), m_20191_().m_82399_(), 3.0,
                    16.0F, "clay_clone"); m_146870_(); return; }
        }
        if (--lifetime <= 0) { scatter(); m_146870_(); }
    }
    @Override public boolean m_6469_(DamageSource source, float amount) {
        if (isSandClone() && !m_9236_().f_46443_) {
            LivingEntity owner = m_269323_();
            // An already-removed clone, a zero hit or a lost owner makes the hit fail, so the
            // clone survives it.
            if (m_213877_() || amount <= 0.0F || owner == null) return false;
            // Friendly living attackers cannot break a sand clone.
            if (source.m_7639_() instanceof LivingEntity attacker && !sandEnemy(owner, attacker))
                return false;
            if (!super.m_6469_(source, amount)) return false;
            // A direct hit of one of three damage types from within 4 blocks (squared distance 16)
            // slows the attacker for 40 ticks, unless vision, GreenPerfectCube or TenTailsMadara
            // blocking prevents it.
            if (source.m_7639_() instanceof LivingEntity attacker
                    && source.m_7640_() == attacker
                    && (source.m_276093_(DamageTypes.f_268464_) || source.m_276093_(DamageTypes.f_268566_)
                    || source.m_276093_(DamageTypes.f_268511_))
                    && m_20280_(attacker) <= 16.0 && m_142582_(attacker)
                    && !GreenPerfectCube.separates(this, attacker)
                    && !TenTailsMadaraEntity.blocksNinjutsu(attacker, owner))
                attacker.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 40, 2));
            // Any accepted hit ends a sand clone at once.
            if (!m_213877_()) { scatter(); m_146870_(); }
            return true;
        }
        // Every case except a clay clone struck directly by a living enemy of the owner, within 3
        // blocks (squared distance 9) and with one of two damage types, takes the normal damage
        // path.
        if (m_9236_().f_46443_ || !m_6084_() || !(amount > 0.0F) || m_6673_(source)
                || f_19804_.m_135370_(STYLE) != ExpandedJutsu.CLAY_CLONE.ordinal()
                || (!source.m_276093_(DamageTypes.f_268464_) && !source.m_276093_(DamageTypes.f_268566_))
                || source.m_7640_() != source.m_7639_()
                || !(source.m_7639_() instanceof LivingEntity attacker)
                || m_269323_() == null || !CanonJutsuEvents.enemy(m_269323_(), attacker)
                || m_20280_(attacker) > 9.0) return super.m_6469_(source, amount);
        // Only the first qualifying hit arms the fuse and slows the attacker. Later hits are
        // absorbed by returning true without taking damage.
        if (clayFuse == 0) {
            clayFuse = 24; clayCaptive = attacker.m_20148_(); m_21557_(true);
            attacker.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 30, 4));
            JutsuVisuals.send(m_269323_(), JutsuVisuals.Shape.CLAY_BIND, attacker.m_20182_(),
                    attacker.m_20182_(), 0xEEE4CE, 1.0, 5);
        }
        return true;
    }
    /**
     * Sand clones skip the normal death handling and are discarded right after scattering.
     */
    @Override public void m_6667_(DamageSource source) { scatter(); if (isSandClone()) m_146870_(); else super.m_6667_(source); }
    /**
     * Particles are spawned only on the server. Paper and any style not named here fall through to
     * the item particle branch.
     */
    private void scatter() { if (!(m_9236_() instanceof ServerLevel level)) return;
        if (f_19804_.m_135370_(STYLE) == ExpandedJutsu.WATER_CLONE.ordinal())
            level.m_8767_(ParticleTypes.f_123769_, m_20185_(), m_20186_() + 1.0, m_20189_(), 45, .5, .7, .5, .1);
        else if (isSandClone() || f_19804_.m_135370_(STYLE) == ExpandedJutsu.CLAY_CLONE.ordinal())
            level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, (isSandClone() ? Blocks.f_49992_ : Blocks.f_50129_).m_49966_()),
                    m_20185_(), m_20186_() + 1.0, m_20189_(), 40, .5, .7, .5, .1);
        else level.m_8767_(new ItemParticleOption(ParticleTypes.f_123752_, Items.f_42516_.m_7968_()), m_20185_(), m_20186_() + 1.0, m_20189_(), 35, .5, .7, .5, .1);
    }
    @Override public void m_7380_(CompoundTag tag) { super.m_7380_(tag);
        tag.m_128405_("TechniqueStyle", f_19804_.m_135370_(STYLE)); tag.m_128405_("TechniqueLife", lifetime);
        tag.m_128405_("ClayFuse", clayFuse);
        if (clayCaptive != null) tag.m_128362_("ClayCaptive", clayCaptive);
        tag.m_128379_("DeidaraClone", isDeidaraClone()); tag.m_128379_("KonanClone", isKonanClone());
    }
    @Override public void m_7378_(CompoundTag tag) { super.m_7378_(tag);
        clayCaptive = tag.m_128403_("ClayCaptive") ? tag.m_128342_("ClayCaptive") : null;
        // Without a stored captive the fuse is reset to 0. Otherwise it is clamped to 0..24, so a
        // saved 30 loads as 24.
        clayFuse = clayCaptive == null ? 0 : Math.max(0, Math.min(24, tag.m_128451_("ClayFuse")));
        f_19804_.m_135381_(DEIDARA, tag.m_128471_("DeidaraClone")); f_19804_.m_135381_(KONAN, tag.m_128471_("KonanClone"));
        f_19804_.m_135381_(STYLE, tag.m_128451_("TechniqueStyle")); lifetime = tag.m_128451_("TechniqueLife");
    }
}
