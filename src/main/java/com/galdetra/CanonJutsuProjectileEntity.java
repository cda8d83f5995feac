/*
 * Defines a thrown projectile whose synchronized integer kind selects its technique, with boolean
 * flags for fission spit, barrage bombs and resting Daikokuten objects. Each m_8119_ call runs
 * kind-specific handlers in a fixed order, and any of them may remove the entity and end the call
 * early. After that come the inherited update, a lifetime cut-off and client particles. m_5603_
 * filters which entities can be struck, and m_6532_ applies hits on the server, handing special
 * kinds to their technique classes. m_7380_ and m_7378_ carry the kind, ages, fission flag and
 * barrage flight through a CompoundTag.
 */
package com.galdetra;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.projectile.Snowball;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class CanonJutsuProjectileEntity extends Snowball {
    /**
     * Kind ids stored in KIND. setKind clamps any value into 0..30, so the unnamed ids 15 to 18
     * and 20 to 27 can also be stored; 26 and 27 are tested as literals below.
     */
    public static final int SENBON = 0; public static final int WATER_FANG = 1; public static final int SEARING_MIGRAINE = 2; public static final int SHURIKEN_COPY = 3; public static final int FIRE_ARROW = 4; public static final int PRESSURE_BLAST = 5; public static final int LIGHTNING_SPEAR = 6; public static final int WATER_SHARK = 7; public static final int CLAY_BIRD = 8;
    public static final int PAPER_SHURIKEN = 9; public static final int POISON_SENBON = 10; public static final int PUPPET_WATER_JET = 11; public static final int GIANT_TAILED_BEAST_BOMB = 12; public static final int PHYSICAL_SENBON = 13; public static final int KARMA_RELEASE = 14;
    public static final int TENSEIGAN_SILVER_WHEEL = 19; public static final int WHITE_RAGE = 28; public static final int ENDER_GATE = 29; public static final int WORLDSHAPED_BLOCK = 30;
    /**
     * UUIDs of entities a LIGHTNING_SPEAR has already struck. m_5603_ refuses them, so the spear
     * passes through each victim once. This set is not written to the tag.
     */
    private final Set<UUID> pierced = new HashSet<>();
    private static final EntityDataAccessor<Integer> KIND = SynchedEntityData.m_135353_(CanonJutsuProjectileEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> TEN_TAILS_BARRAGE = SynchedEntityData.m_135353_(CanonJutsuProjectileEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> FISSION_SPIT = SynchedEntityData.m_135353_(CanonJutsuProjectileEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> TEN_TAILS_COLOSSAL = SynchedEntityData.m_135353_(CanonJutsuProjectileEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> DAIKOKUTEN_SOLID = SynchedEntityData.m_135353_(CanonJutsuProjectileEntity.class, EntityDataSerializers.f_135035_);
    /**
     * barrageFlight is the state passed to TenTailsBarrageBomb.tick. restoredColossal is set only
     * by m_7378_, and m_8119_ discards such a restored colossal bomb on the server.
     */
    private TenTailsBarrageBomb.Flight barrageFlight; private boolean restoredColossal;

    public CanonJutsuProjectileEntity(EntityType<? extends CanonJutsuProjectileEntity> type, Level level) { super(type, level); }

    /**
     * Registers each synchronized value with its default: kind SENBON and every flag false.
     */
    @Override
    protected void m_8097_() {
        super.m_8097_(); f_19804_.m_135372_(KIND, SENBON); f_19804_.m_135372_(TEN_TAILS_BARRAGE, false);
        f_19804_.m_135372_(FISSION_SPIT, false); f_19804_.m_135372_(TEN_TAILS_COLOSSAL, false); f_19804_.m_135372_(DAIKOKUTEN_SOLID, false);
    }

    public int getKind() { return f_19804_.m_135370_(KIND); }
    /**
     * Clamps into the declared range, e.g. setKind(42) stores 30 and setKind(-3) stores 0.
     */
    public void setKind(int kind) { f_19804_.m_135381_(KIND, Math.max(SENBON, Math.min(WORLDSHAPED_BLOCK, kind))); }
    public boolean isTenTailsBarrage() { return f_19804_.m_135370_(TEN_TAILS_BARRAGE); }
    public boolean isTenTailsColossal() { return f_19804_.m_135370_(TEN_TAILS_COLOSSAL); }
    public boolean isFissionSpit() { return f_19804_.m_135370_(FISSION_SPIT); }

    /**
     * Runs only on the server. It marks kinds 26 and 27 solid once KokuganLanded is set and no
     * sukunahikona scale tag exists, and clients see the result through the synchronized flag.
     */
    void syncDaikokutenCollision() { if (!m_9236_().f_46443_) f_19804_.m_135381_(DAIKOKUTEN_SOLID, (getKind() == 26 || getKind() == 27) && getPersistentData().m_128471_("KokuganLanded") && !getPersistentData().m_128441_("galdetra:sukunahikona_object_scale")); }
    /**
     * The client relies on the synchronized flag, while the server also rechecks both persistent
     * tags. In both cases the entity must not be removed and its motion must be near zero
     * (m_82556_ below 1.0E-8).
     */
    private boolean solidDaikokuten() { return !m_213877_() && f_19804_.m_135370_(DAIKOKUTEN_SOLID) && m_20184_().m_82556_() < 1.0E-8 && (m_9236_().f_46443_ || getPersistentData().m_128471_("KokuganLanded") && !getPersistentData().m_128441_("galdetra:sukunahikona_object_scale")); }
    /**
     * While solid, this and m_6087_ are forced true and m_6094_ false; otherwise the inherited
     * answers stand.
     */
    @Override public boolean m_5829_() { return solidDaikokuten() || super.m_5829_(); }
    @Override public boolean m_6087_() { return solidDaikokuten() || super.m_6087_(); }
    @Override public boolean m_6094_() { return !solidDaikokuten() && super.m_6094_(); }
    /**
     * Ignored while solid, so a resting object keeps its place.
     */
    @Override public void m_5997_(double x, double y, double z) { if (!solidDaikokuten()) super.m_5997_(x, y, z); }

    /**
     * Reuses the SENBON kind; the FISSION_SPIT flag then overrides kind-based particles, hit
     * filtering and damage.
     */
    void configureFissionSpit(TenTailsFissionEntity creature) { m_5602_(creature); setKind(SENBON); f_19804_.m_135381_(FISSION_SPIT, true); }

    /**
     * m_8119_ discards a fission spit as soon as this returns false.
     */
    private boolean validFissionSpitOwner() {
        if (MomoshikiRedRinnegan.returned(this)) return m_19749_() instanceof LivingEntity owner && owner.m_6084_();
        // A creature-owned spit needs the creature and its parent alive, the parent not
        // incapacitated, and the creature still registered with TenTailsFission.
        if (m_19749_() instanceof TenTailsFissionEntity creature) {
            TenTailsFirstFormEntity parent = creature.getOwner(); return creature.m_6084_() && parent != null && parent.m_6084_() && !parent.isIncapacitated() && TenTailsFission.registered(creature);
        }
        // Any other owner must be a living server player failing m_5833_, with a
        // FullCounterOriginalCaster tag and a positive full counter multiplier.
        return m_19749_() instanceof ServerPlayer player && player.m_6084_() && !player.m_5833_() && getPersistentData().m_128403_("FullCounterOriginalCaster") && getPersistentData().m_128457_("galdetra:full_counter_multiplier") > 0.0F;
    }

    /**
     * A creature owner applies its own m_6779_ test; other owners must also pass
     * validFissionSpitOwner before WaterReleaseJutsus.enemy is consulted.
     */
    private boolean fissionSpitEnemy(LivingEntity target) { return m_19749_() instanceof TenTailsFissionEntity creature ? creature.m_6779_(target) : validFissionSpitOwner() && m_19749_() instanceof LivingEntity owner && WaterReleaseJutsus.enemy(owner, target); }

    /**
     * A null flight clears both barrage flags but keeps the current kind. A non-null flight forces
     * GIANT_TAILED_BEAST_BOMB and copies flight.colossal into the synced flag.
     */
    void configureTenTailsBarrage(TenTailsBarrageBomb.Flight flight) { barrageFlight = flight; f_19804_.m_135381_(TEN_TAILS_BARRAGE, flight != null); f_19804_.m_135381_(TEN_TAILS_COLOSSAL, flight != null && flight.colossal); if (flight != null) setKind(GIANT_TAILED_BEAST_BOMB); }

    /**
     * Mastery key used for plain entity hits. Kinds above PAPER_SHURIKEN map to the empty string.
     */
    private String masteryId() {
        return switch (getKind()) { case SENBON -> "chidori_senbon"; case WATER_FANG -> "water_fang_bullet"; case SEARING_MIGRAINE -> "intelligent_hard_work"; case SHURIKEN_COPY -> "shuriken_shadow_clone"; case FIRE_ARROW -> "flaming_hail"; case PRESSURE_BLAST -> "pressure_damage"; case LIGHTNING_SPEAR -> "lightning_false_darkness"; case WATER_SHARK -> "water_shark_bullet"; case CLAY_BIRD -> "c1_clay_birds"; case PAPER_SHURIKEN -> "paper_shuriken"; default -> ""; };
    }
    /**
     * Always false for ENDER_GATE and WORLDSHAPED_BLOCK.
     */
    @Override public boolean m_6072_() { return getKind() != ENDER_GATE && getKind() != WORLDSHAPED_BLOCK && super.m_6072_(); }
    protected float m_7139_() { return 0.0F; }

    @Override
    public void m_8119_() {
        // Gate and worldshaping handlers run before everything else; the m_213877_ check stops
        // work if they removed the entity.
        if (m_9236_() instanceof ServerLevel server) {
            if (getKind() == ENDER_GATE) GreenEnderGates.tick(this, server); if (getKind() == WORLDSHAPED_BLOCK) GreenWorldshaping.tickShot(this, server); if (m_213877_()) return;
        }
        boolean shrunken = getPersistentData().m_128441_("galdetra:sukunahikona_object_scale");
        // At age 14 a white rage bursts in place, or is removed without bursting when shrunk;
        // either way the rest of the call is skipped.
        if (!m_9236_().f_46443_ && getKind() == WHITE_RAGE && f_19797_ >= 14) { if (shrunken) m_146870_(); else AnimalSageTechniques.burstWhiteRage(this, m_20182_()); return; }
        if (KokuganTechniques.special(getKind())) { KokuganTechniques.tickProjectile(this); if (m_213877_()) return; }
        if (UrashikiTechniques.special(getKind())) { UrashikiTechniques.tickProjectile(this); if (m_213877_()) return; }
        // A true result means the silver wheel handler took over this call.
        if (!shrunken && !m_9236_().f_46443_ && getKind() == TENSEIGAN_SILVER_WHEEL && TenseiganEvents.tickSilverWheel(this)) return;
        NpcJutsuCasting.trackProjectile(this);
        // A karma release expires at age 24. It expires sooner once its owner is not a living
        // server player failing m_5833_ with a nonzero karma stage, or its block position fails
        // m_46805_ or the world border test.
        if (!m_9236_().f_46443_ && getKind() == KARMA_RELEASE && (f_19797_ >= 24 || !(m_19749_() instanceof ServerPlayer player && player.m_6084_() && !player.m_5833_() && KaguyaKarma.stage(player) != 0 && m_9236_().m_46805_(m_20183_()) && m_9236_().m_6857_().m_61937_(m_20183_())))) { m_146870_(); return; }
        // A colossal barrage bomb restored from a tag is dropped on its first server update
        // instead of resuming.
        if (!m_9236_().f_46443_ && restoredColossal) { m_146870_(); return; }
        if (!m_9236_().f_46443_ && isFissionSpit() && !validFissionSpitOwner()) { m_146870_(); return; }
        // Shrunken projectiles bypass both the barrage and giant bomb handlers.
        if (!shrunken && !m_9236_().f_46443_ && barrageFlight != null && TenTailsBarrageBomb.tick(this, barrageFlight)) return;
        if (!shrunken && !m_9236_().f_46443_ && getKind() == GIANT_TAILED_BEAST_BOMB && !isTenTailsBarrage() && GiantTailedBeastBomb.checkImpact(this)) return;
        // Clay birds steer toward the nearest enemy inside the box grown by 10 that passes
        // BakutonEffects.clear and lies ahead. "Ahead" means the unit vectors to its eyes and
        // along the motion have a dot product above 0.65. Velocity becomes 0.9 of itself plus 0.11
        // toward the target's box centre: a bird moving at 1.5 straight at it ends at 1.35 + 0.11
        // = 1.46.
        if (!m_9236_().f_46443_ && getKind() == CLAY_BIRD && m_19749_() instanceof LivingEntity owner) { LivingEntity target = m_9236_().m_6443_(LivingEntity.class, m_20191_().m_82400_(10.0), e -> CanonExpansionEvents.enemy(owner, e) && BakutonEffects.clear(owner, m_20182_(), e.m_146892_()) && e.m_146892_().m_82546_(m_20182_()).m_82541_().m_82526_(m_20184_().m_82541_()) > 0.65).stream().min(Comparator.comparingDouble(this::m_20280_)).orElse(null); if (target != null) m_20256_(m_20184_().m_82490_(.9).m_82549_(target.m_20191_().m_82399_().m_82546_(m_20182_()).m_82541_().m_82490_(.11))); }
        super.m_8119_();
        // Age limits are checked in this order: ENDER_GATE uses the configured gateLife, Kokugan
        // kinds 160, giant bombs 80, Momoshiki kinds 70, everything else 40. A FIRE_ARROW
        // therefore goes at age 41. Any kind also goes once its owner is null or dead.
        if (!m_9236_().f_46443_ && (f_19797_ > (getKind() == ENDER_GATE ? GreenRinneganBalance.TERRAIN.gateLife.get() : KokuganTechniques.special(getKind()) ? 160 : getKind() == GIANT_TAILED_BEAST_BOMB ? 80 : MomoshikiTechniques.special(getKind()) ? 70 : 40) || m_19749_() == null || !m_19749_().m_6084_())) m_146870_();
        if (m_9236_().f_46443_ && !m_213877_() && !KokuganTechniques.special(getKind()) && !MomoshikiTechniques.special(getKind()) && !UrashikiTechniques.special(getKind())) {
            // Fission spit is tested before the kind because it carries the SENBON kind. Kinds
            // without a case use the default particle.
            ParticleOptions particle = isFissionSpit() ? ParticleTypes.f_123799_ : switch (getKind()) { case WATER_FANG, WATER_SHARK, PUPPET_WATER_JET -> ParticleTypes.f_123769_; case SEARING_MIGRAINE, FIRE_ARROW -> ParticleTypes.f_123744_; case SHURIKEN_COPY, CLAY_BIRD, PAPER_SHURIKEN -> ParticleTypes.f_123759_; case PRESSURE_BLAST, TENSEIGAN_SILVER_WHEEL -> ParticleTypes.f_123796_; case POISON_SENBON -> ParticleTypes.f_123763_; case GIANT_TAILED_BEAST_BOMB -> ParticleTypes.f_123799_; case PHYSICAL_SENBON -> ParticleTypes.f_123797_; case ENDER_GATE, WORLDSHAPED_BLOCK -> new DustParticleOptions(new Vector3f(.15F, .95F, .48F), .75F); default -> ParticleTypes.f_175830_; };
            // Shuriken copies emit only at ages 0 to 2.
            if (getKind() != SHURIKEN_COPY || f_19797_ < 3) m_9236_().m_7106_(particle, m_20185_(), m_20186_(), m_20189_(), 0, 0, 0);
        }
    }

    /**
     * The first matching rule decides, so the order of these checks matters.
     */
    @Override
    protected boolean m_5603_(Entity entity) {
        // Silver wheels and white rage pass through any living entity that WaterReleaseJutsus does
        // not count as the owner's enemy.
        if ((getKind() == TENSEIGAN_SILVER_WHEEL || getKind() == WHITE_RAGE) && m_19749_() instanceof LivingEntity owner && entity instanceof LivingEntity target && !WaterReleaseJutsus.enemy(owner, target)) return false;
        if (getKind() == WORLDSHAPED_BLOCK && entity instanceof LivingEntity target && m_19749_() instanceof LivingEntity owner && !GreenWorldshaping.enemy(owner, target)) return false;
        // Ender gates skip the pierced and enemy checks and refuse only their owner.
        if (getKind() == ENDER_GATE) return entity != m_19749_() && super.m_5603_(entity);
        if (isTenTailsBarrage()) return false;
        if (getKind() == KARMA_RELEASE && entity instanceof LivingEntity target && (ShindoNpcRelations.isFriendlyNpc(target) || target instanceof ArmorStand)) return false;
        if (isFissionSpit() && entity instanceof LivingEntity target && !fissionSpitEnemy(target)) return false;
        // The default rule needs the inherited check, no earlier pierce, and an enemy test when
        // both sides are living. Shuriken copies use WaterReleaseJutsus for that test; other kinds
        // use CanonJutsuEvents.
        return super.m_5603_(entity) && !pierced.contains(entity.m_20148_()) && (!(entity instanceof LivingEntity living) || !(m_19749_() instanceof LivingEntity owner) || (getKind() == SHURIKEN_COPY ? WaterReleaseJutsus.enemy(owner, living) : CanonJutsuEvents.enemy(owner, living)));
    }

    /**
     * Special kinds return right after their handler, leaving removal to it. Every other path ends
     * in m_146870_, except a lightning spear that struck an entity.
     */
    @Override
    protected void m_6532_(HitResult hit) {
        if (m_9236_().f_46443_) return;
        if (getKind() == ENDER_GATE) { GreenEnderGates.impact(this, hit); return; }
        if (getKind() == WORLDSHAPED_BLOCK) { GreenWorldshaping.impact(this, hit); return; }
        if (getKind() == WHITE_RAGE) { AnimalSageTechniques.burstWhiteRage(this, hit.m_82450_()); return; }
        if (KokuganTechniques.special(getKind())) { KokuganTechniques.impact(this, hit); return; }
        if (UrashikiTechniques.special(getKind())) { UrashikiTechniques.impact(this, hit); return; }
        if (getKind() == TENSEIGAN_SILVER_WHEEL) { TenseiganEvents.silverWheelImpact(this, hit); return; }
        if (MomoshikiTechniques.special(getKind())) { MomoshikiTechniques.impact(this, hit); return; }
        // Base damage is 6 + 2 × KarmaCharge + 2 × KarmaStage before mastery scaling; charge 3 and
        // stage 2 give 16. The FullCounter scope closes right after the damage. The visual and the
        // discard happen whether or not anything was hit.
        if (getKind() == KARMA_RELEASE) { if (m_19749_() instanceof LivingEntity owner && hit instanceof EntityHitResult entityHit && entityHit.m_82443_() instanceof LivingEntity victim && (WaterReleaseJutsus.enemy(owner, victim) && !ShindoNpcRelations.isFriendlyNpc(victim) && !TenTailsMadaraEntity.blocksNinjutsu(victim, owner))) try (FullCounter.Scope ignored = FullCounter.source(owner)) { victim.m_6469_(m_269291_().m_269390_(this, owner), JutsuMastery.strength(owner, "kaguya_karma", "kaguya_karma_release", 6 + 2 * getPersistentData().m_128451_("KarmaCharge") + 2 * getPersistentData().m_128451_("KarmaStage"))); } if (m_19749_() instanceof LivingEntity owner2) JutsuVisuals.send(owner2, JutsuVisuals.Shape.IMPACT, hit.m_82450_(), hit.m_82450_(), 0xDFB4FF, 1.0, 10); m_146870_(); return; }
        // Base damage 5 to an enemy, then 7 particles and a discard.
        if (isFissionSpit()) { if (m_19749_() instanceof LivingEntity owner && hit instanceof EntityHitResult entityHit && entityHit.m_82443_() instanceof LivingEntity victim && fissionSpitEnemy(victim)) victim.m_6469_(m_269291_().m_269390_(this, owner), JutsuMastery.strength(owner, "chakra", "", 5.0F)); if (m_9236_() instanceof ServerLevel server) server.m_8767_(ParticleTypes.f_123799_, m_20185_(), m_20186_(), m_20189_(), 7, .15, .15, .15, .02); m_146870_(); return; }
        if (barrageFlight != null) { m_146870_(); return; }
        // Area kinds shift the hit point 0.15 outward along the struck block face, so a top-face
        // hit raises the centre by 0.15. Other kinds use a damage table: shark 16, spear 14, jet
        // 10, fang 8, paper and senbon 5, poison 4, others 6. The golden rinnegan tag skips
        // mastery scaling. Effects and pushes apply only when m_6469_ returns true, and players
        // get a motion packet.
        if (m_19749_() instanceof LivingEntity owner) { if (getKind() == GIANT_TAILED_BEAST_BOMB) GiantTailedBeastBomb.detonate(this, owner, hit.m_82450_()); else if (getKind() == CLAY_BIRD) { Vec3 center = hit.m_82450_(); if (hit instanceof BlockHitResult block) center = center.m_82520_(block.m_82434_().m_122429_() * .15, block.m_82434_().m_122430_() * .15, block.m_82434_().m_122431_() * .15); AkatsukiJutsus.detonateClay(owner, center); } else if (getKind() == PRESSURE_BLAST) { Vec3 center = hit.m_82450_(); if (hit instanceof BlockHitResult block) center = center.m_82520_(block.m_82434_().m_122429_() * .15, block.m_82434_().m_122430_() * .15, block.m_82434_().m_122431_() * .15); CanonJutsuEvents.pressureBlast(owner, center); } else if (getKind() == SEARING_MIGRAINE) { Vec3 center = hit.m_82450_(); if (hit instanceof BlockHitResult block) center = center.m_82520_(block.m_82434_().m_122429_() * .15, block.m_82434_().m_122430_() * .15, block.m_82434_().m_122431_() * .15); FireReleaseJutsus.fireField(owner, center); } else if (hit instanceof EntityHitResult entityHit && entityHit.m_82443_() instanceof LivingEntity victim && CanonJutsuEvents.enemy(owner, victim)) { float damage = getKind() == POISON_SENBON ? 4.0F : getKind() == PUPPET_WATER_JET ? 10.0F : getKind() == WATER_SHARK ? 16.0F : getKind() == PAPER_SHURIKEN ? 5.0F : getKind() == LIGHTNING_SPEAR ? 14.0F : getKind() == WATER_FANG ? 8.0F : getKind() == SENBON ? 5.0F : 6.0F; float strength = getPersistentData().m_128441_("galdetra:golden_rinnegan_attack") ? damage : JutsuMastery.strength(owner, "chakra", masteryId(), damage); if (victim.m_6469_(m_269291_().m_269390_(this, owner), strength)) { if (getKind() == POISON_SENBON) victim.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 100)); if (getKind() == FIRE_ARROW) victim.m_20254_(4); if (getKind() == LIGHTNING_SPEAR) victim.m_7292_(new MobEffectInstance(GaldeTra.ELECTROCUTION.get(), 60)); if (getKind() == SENBON) victim.m_7292_(new MobEffectInstance(GaldeTra.ELECTROCUTION.get(), 60)); if (getKind() == WATER_SHARK || getKind() == PUPPET_WATER_JET) { Vec3 direction = m_20184_().m_82541_(); victim.m_147240_(1.2, -direction.f_82479_, -direction.f_82481_); victim.f_19864_ = true; if (victim instanceof ServerPlayer player) player.f_8906_.m_9829_(new ClientboundSetEntityMotionPacket(victim)); } if (getKind() == WATER_FANG) { victim.m_20256_(victim.m_20184_().m_82549_(m_20184_().m_82541_().m_82490_(.5))); victim.f_19864_ = true; } } } }
        // A spear records the victim and keeps flying; a block hit falls through to the discard.
        if (getKind() == LIGHTNING_SPEAR && hit instanceof EntityHitResult entityHit) { pierced.add(entityHit.m_82443_().m_20148_()); return; }
        m_146870_();
    }

    /**
     * Ages are stored only for white rage and Kokugan kinds, and the fission flag only when set,
     * since a missing boolean reads back as false.
     */
    @Override public void m_7380_(CompoundTag tag) { super.m_7380_(tag); tag.m_128405_("JutsuKind", getKind()); if (getKind() == WHITE_RAGE) tag.m_128405_("WhiteRageAge", f_19797_); if (KokuganTechniques.special(getKind())) tag.m_128405_("KokuganAge", f_19797_); if (isFissionSpit()) tag.m_128379_("FissionSpit", true); if (barrageFlight != null) tag.m_128365_("TenTailsBarrage", barrageFlight.save()); }
    /**
     * The kind is restored first because the age branches test it. A stored barrage flight then
     * forces the giant bomb kind, and a colossal one is marked for removal. Kokugan objects also
     * restore f_19794_ from KokuganLanded and recompute their solid flag.
     */
    @Override public void m_7378_(CompoundTag tag) { super.m_7378_(tag); setKind(tag.m_128451_("JutsuKind")); if (getKind() == WHITE_RAGE) f_19797_ = Math.max(0, tag.m_128451_("WhiteRageAge")); if (KokuganTechniques.special(getKind())) { f_19797_ = Math.max(0, tag.m_128451_("KokuganAge")); f_19794_ = getPersistentData().m_128471_("KokuganLanded"); syncDaikokutenCollision(); } f_19804_.m_135381_(FISSION_SPIT, tag.m_128471_("FissionSpit")); configureTenTailsBarrage(tag.m_128425_("TenTailsBarrage", 10) ? TenTailsBarrageBomb.Flight.load(tag.m_128469_("TenTailsBarrage")) : null); restoredColossal = barrageFlight != null && barrageFlight.colossal; }
}
