/*
 * A summoned clone that copies an owner's form and fights that owner's enemies for a limited time,
 * then disappears in smoke. One of three setup methods binds it to a player, an adult Naruto
 * entity or another mob, writing synced data that the owner lookup, tick and save code later read.
 * Each server tick it checks its lifetime and owner, mirrors the owner's scale and form effects,
 * drops targets that are not the owner's enemies, and, once made explosive, steers toward a target
 * entity or point and then blasts nearby enemies. Lifetime, style and explosion state persist
 * through the save tag.
 */
package com.galdetra;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.goal.target.OwnerHurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.OwnerHurtTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import virtuoel.pehkui.api.ScaleData;
import virtuoel.pehkui.api.ScaleType;
import virtuoel.pehkui.api.ScaleTypes;

public class ShadowCloneEntity extends TamableAnimal {
    /**
     * Registry id of the owning mob's type; it stays empty unless setNpcCloneOwner or the tick
     * back-fill writes it.
     */
    private static final EntityDataAccessor<String> NPC_TYPE = SynchedEntityData.m_135353_(ShadowCloneEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<Boolean> ADULT_NARUTO = SynchedEntityData.m_135353_(ShadowCloneEntity.class, EntityDataSerializers.f_135035_);
    /**
     * 0 marks a player or adult Naruto clone, 1 a mob's shadow clone and 2 a wood clone; loading
     * clamps the stored value to 0..2.
     */
    private static final EntityDataAccessor<Integer> NPC_STYLE = SynchedEntityData.m_135353_(ShadowCloneEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Variant copied from a ShinobiEntity owner, -1 otherwise; any value of 0 or more makes
     * isShinobiClone true.
     */
    private static final EntityDataAccessor<Integer> SHINOBI_VARIANT =
            SynchedEntityData.m_135353_(ShadowCloneEntity.class, EntityDataSerializers.f_135028_);
    /**
     * At the standard 20 ticks per second, 300 ticks is 15 seconds.
     */
    private static final int LIFETIME_TICKS = 300;

    /**
     * Counted down once per server tick; the clone vanishes when it reaches 0.
     */
    private int remainingLife = LIFETIME_TICKS;
    /**
     * Set by poof or explode so smoke and blast damage happen at most once, even when death and
     * vanish both run.
     */
    private boolean vanished;
    private boolean explosive;
    /**
     * Explosive state: a target id means chase that entity, a point means rush that location, and
     * explosionTicks counts ticks spent rushing the point.
     */
    private UUID explosionTargetId;
    private Vec3 explosionPoint;
    private int explosionTicks;

    public String npcCloneType() {
        return f_19804_.m_135370_(NPC_TYPE);
    }

    public int npcStyle() {
        return f_19804_.m_135370_(NPC_STYLE);
    }

    public boolean isShinobiClone() {
        return shinobiVariant() >= 0;
    }

    public int shinobiVariant() {
        return f_19804_.m_135370_(SHINOBI_VARIANT);
    }

    /**
     * Style 2 (wood) gives 40 max health and 8 attack, style 1 gives 30 and 6. Health is refilled
     * after the maximum changes so the clone starts full, and the clone takes over the owner's
     * current target.
     */
    public void setNpcCloneOwner(Mob owner, boolean wood) {
        f_19804_.m_135381_(NPC_TYPE, BuiltInRegistries.f_256780_.m_7981_(owner.m_6095_()).toString());
        m_7105_(true);
        m_21816_(owner.m_20148_());
        syncOwnerForm(owner);
        f_19804_.m_135381_(NPC_STYLE, wood ? 2 : 1);
        int variant = owner instanceof ShinobiEntity shinobi ? shinobi.variant() : -1;
        f_19804_.m_135381_(SHINOBI_VARIANT, variant);
        // Shinobi owners pass on a copy of their main-hand item with a drop chance of 0, so the
        // clone never drops it.
        if (isShinobiClone()) {
            m_8061_(EquipmentSlot.MAINHAND, owner.m_21205_().m_41777_());
            m_21409_(EquipmentSlot.MAINHAND, 0.0F);
        }
        m_20049_("galdetra:friendly_npc");
        m_21051_(Attributes.f_22276_).m_22100_(wood ? 40.0D : 30.0D);
        m_21051_(Attributes.f_22281_).m_22100_(wood ? 8.0D : 6.0D);
        m_21153_(m_21233_());
        // No experience reward and no item pickup for a clone.
        f_21364_ = 0;
        m_21553_(false);
        m_6593_(owner.m_5446_().m_6881_().m_130946_(wood ? "'s Wood Clone" : "'s Shadow Clone"));
        m_6710_(owner.m_5448_());
    }

    /**
     * Defaults mean a fresh clone counts as a player clone (style 0, not adult Naruto, empty type,
     * variant -1) until a setup method runs.
     */
    @Override
    protected void m_8097_() {
        super.m_8097_();
        f_19804_.m_135372_(ADULT_NARUTO, false);
        f_19804_.m_135372_(NPC_STYLE, 0);
        f_19804_.m_135372_(NPC_TYPE, "");
        f_19804_.m_135372_(SHINOBI_VARIANT, -1);
    }

    public boolean isAdultNarutoClone() {
        return f_19804_.m_135370_(ADULT_NARUTO);
    }

    /**
     * The ADULT_NARUTO flag sends owner lookup and the tick through the same NPC paths as style 1
     * and 2, with 30 health and 7 attack.
     */
    public void setCloneOwner(AdultNarutoEntity owner) {
        m_7105_(true);
        m_21816_(owner.m_20148_());
        syncOwnerForm(owner);
        f_19804_.m_135381_(ADULT_NARUTO, true);
        m_20049_("galdetra:friendly_npc");
        m_21051_(Attributes.f_22276_).m_22100_(30.0D);
        m_21051_(Attributes.f_22281_).m_22100_(7.0D);
        m_21153_(m_21233_());
        f_21364_ = 0;
        m_21553_(false);
        m_6593_(owner.m_5446_().m_6881_().m_130946_("'s Shadow Clone"));
    }

    @Override
    public LivingEntity m_269323_() {
        // NPC-owned clones resolve their owner directly from the server level.
        if ((isAdultNarutoClone() || npcStyle() != 0) && m_9236_() instanceof ServerLevel server && m_21805_() != null) {
            // An owner id whose entity is not loaded or not living yields null, which makes the
            // next tick vanish the clone.
            return server.m_8791_(m_21805_()) instanceof LivingEntity owner ? owner : null;
        }
        return super.m_269323_();
    }

    public ShadowCloneEntity(EntityType<? extends ShadowCloneEntity> type, Level level) {
        super(type, level);
    }

    /**
     * Base values before an owner is set: 20 health, 0.34 speed, 32 follow range, 5 attack.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return TamableAnimal.m_21552_()
                .m_22268_(Attributes.f_22276_, 20.0D)
                .m_22268_(Attributes.f_22279_, 0.34D)
                .m_22268_(Attributes.f_22277_, 32.0D)
                .m_22268_(Attributes.f_22281_, 5.0D);
    }

    public void setCloneOwner(Player owner) {
        m_7105_(true);
        m_21816_(owner.m_20148_());
        syncOwnerForm(owner);
        // Health is 20% of the owner's max health clamped to 4..30; for example 20 max health
        // gives 4 and 100 gives 20. Attack copies the owner's attack value clamped to 2..30.
        m_21051_(Attributes.f_22276_).m_22100_(Math.max(4.0D, Math.min(30.0D, owner.m_21233_() * 0.2D)));
        m_21153_(m_21233_());
        m_21051_(Attributes.f_22281_).m_22100_(Math.max(2.0D, Math.min(30.0D, owner.m_21133_(Attributes.f_22281_))));
        f_21364_ = 0;
        m_21553_(false);
        m_6593_(owner.m_5446_().m_6881_().m_130946_("'s Shadow Clone"));
    }

    /**
     * Clearing the point keeps tickExplosiveClone on the chase-the-target path.
     */
    public void makeExplosive(LivingEntity target) {
        explosive = true;
        explosionTargetId = target.m_20148_();
        explosionPoint = null;
        m_6710_(target);
    }

    /**
     * Resetting the counter makes the 100-tick timeout count from this call.
     */
    public void makeExplosive(Vec3 point) {
        explosive = true;
        explosionTargetId = null;
        explosionPoint = point;
        explosionTicks = 0;
    }

    @Override
    protected void m_8099_() {
        // Melee attack outranks wandering; target goals prefer whoever hurt the clone, then the
        // owner's attacker, then the owner's target, then the nearest monster, while m_6779_
        // limits attacks to the owner's enemies.
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(1, new MeleeAttackGoal(this, 1.25D, true));
        this.f_21345_.m_25352_(2, new WaterAvoidingRandomStrollGoal(this, 1.0D));
        this.f_21345_.m_25352_(3, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.f_21345_.m_25352_(4, new RandomLookAroundGoal(this));
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        this.f_21346_.m_25352_(2, new OwnerHurtByTargetGoal(this));
        this.f_21346_.m_25352_(3, new OwnerHurtTargetGoal(this));
        this.f_21346_.m_25352_(4, new NearestAttackableTargetGoal<>(this, Monster.class, true));
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Owner checks, form sync and explosion logic run on the server only.
        if (m_9236_().f_46443_) return;
        LivingEntity owner = m_269323_();
        // Fills in the type id for a mob clone that lacks it, once its owner mob is found.
        if (npcStyle() != 0 && npcCloneType().isEmpty() && owner instanceof Mob mob) {
            f_19804_.m_135381_(NPC_TYPE, BuiltInRegistries.f_256780_.m_7981_(mob.m_6095_()).toString());
        }
        // Pre-decrement: a clone loaded with RemainingLife 1 vanishes on its first tick. It also
        // vanishes when the owner is missing, dead, removed or in another level.
        if (--remainingLife <= 0 || owner == null || !owner.m_6084_() || owner.m_213877_() || owner.m_9236_() != m_9236_()) {
            vanish();
            return;
        }
        if ((isAdultNarutoClone() || npcStyle() != 0) && owner instanceof Mob npc) {
            // A tamed NPC owner that is ordered to sit dismisses its clone.
            if (npc instanceof TamableAnimal tame && tame.m_21827_()) {
                vanish();
                return;
            }
            // NPC clones copy the owner's target every tick, including null.
            m_6710_(npc.m_5448_());
        }
        syncOwnerForm(owner);
        // Drops any target that WaterReleaseJutsus.enemy rejects for this owner, so no goal can
        // keep an ally targeted.
        if (m_5448_() != null && !WaterReleaseJutsus.enemy(owner, m_5448_())) m_6710_(null);
        if (explosive) tickExplosiveClone(owner);
    }

    /**
     * Mirrors the owner's form effects: it first removes any the owner no longer has, then gives
     * each owner effect as a 40-tick instance at the owner's amplifier, skipping renewal while the
     * same amplifier still has 10 or more ticks left. Because the copies last only 40 ticks, they
     * lapse soon after syncing stops.
     */
    void syncOwnerForm(LivingEntity owner) {
        if (m_9236_().f_46443_) return;
        syncOwnerScale(owner);
        List<MobEffect> formEffects = List.of(
                GaldeTra.PERFECT_SUSANOO_EFFECT.get(),
                GaldeTra.SUSANOO_RIB_CAGE_EFFECT.get(),
                GaldeTra.CHAKRA_MODE_EFFECT.get(),
                GaldeTra.TOAD_SAGE_MODE_EFFECT.get(),
                GaldeTra.SNAKE_SAGE_MODE_EFFECT.get(),
                GaldeTra.SLUG_SAGE_MODE_EFFECT.get(),
                GaldeTra.SIX_PATHS_SAGE_MODE_EFFECT.get(),
                GaldeTra.ENDERMAN_SAGE_MODE_EFFECT.get(),
                GaldeTra.CREEPER_SAGE_MODE_EFFECT.get(),
                GaldeTra.WOLF_SAGE_MODE_EFFECT.get(),
                GaldeTra.AXOLOTL_SAGE_MODE_EFFECT.get(),
                GaldeTra.EIGHT_GATES_EFFECT.get()
        );
        float health = m_21223_();
        for (MobEffect effect : formEffects) {
            if (m_21023_(effect) && !owner.m_21023_(effect)) m_21195_(effect);
        }
        for (MobEffect effect : formEffects) {
            MobEffectInstance source = owner.m_21124_(effect);
            if (source == null) continue;
            MobEffectInstance current = m_21124_(effect);
            if (current != null && current.m_19564_() == source.m_19564_()
                    && current.m_19557_() >= 10) continue;
            // A changed amplifier is removed first so the owner's new level replaces it.
            if (current != null && current.m_19564_() != source.m_19564_()) m_21195_(effect);
            m_7292_(new MobEffectInstance(effect, 40, source.m_19564_(), source.m_19571_(), false, false));
        }
        // If the effect changes lowered health and a sage mode is active, the earlier health is
        // restored, capped at the current maximum.
        if (m_21223_() < health && SageModeNetwork.hasActiveMode(this)) {
            m_21153_(Math.min(health, m_21233_()));
        }
    }
    /**
     * Copies the owner's base scale for five Pehkui scale types, writing and syncing only when
     * they differ by more than 0.00001, so unchanged scales send no updates.
     */
    final void syncOwnerScale(LivingEntity owner) {
        for (ScaleType type : List.of(ScaleTypes.BASE, ScaleTypes.WIDTH,
                ScaleTypes.HEIGHT, ScaleTypes.MODEL_WIDTH, ScaleTypes.MODEL_HEIGHT)) {
            float size = type.getScaleData(owner).getBaseScale();
            ScaleData scale = type.getScaleData(this);
            if (Math.abs(scale.getBaseScale() - size) > 0.00001F) {
                scale.setScale(size);
                scale.markForSync(true);
            }
        }
    }

    /**
     * Point mode paths at speed 1.55 and adds a 0.12 push toward the point each tick, never
     * downward. It explodes within 2.4 blocks (5.76 is 2.4 squared), after 100 ticks, or after 10
     * ticks once it bumps into something sideways.
     */
    private void tickExplosiveClone(LivingEntity owner) {
        if (!(m_9236_() instanceof ServerLevel server)) return;
        if (explosionTargetId == null && explosionPoint != null) {
            m_21573_().m_26519_(explosionPoint.f_82479_, explosionPoint.f_82480_, explosionPoint.f_82481_, 1.55D);
            Vec3 toward = explosionPoint.m_82546_(m_20191_().m_82399_());
            if (toward.m_82556_() > 0.01D) {
                Vec3 rush = toward.m_82541_().m_82490_(0.12D);
                m_20256_(m_20184_().m_82520_(rush.f_82479_, Math.max(0.0D, rush.f_82480_), rush.f_82481_));
                f_19812_ = true;
            }
            if (toward.m_82556_() <= 5.76D || ++explosionTicks >= 100
                    || f_19862_ && explosionTicks > 10) explode(owner);
            return;
        }
        // Explosive with neither target nor point leaves nothing to chase, so the clone just
        // vanishes.
        if (explosionTargetId == null) { vanish(); return; }
        Entity target = server.m_8791_(explosionTargetId);
        // The clone vanishes without exploding if the target is gone, dead, removed or no longer
        // the owner's enemy.
        if (!(target instanceof LivingEntity living) || !living.m_6084_()
                || living.m_213877_() || !WaterReleaseJutsus.enemy(owner, living)) { vanish(); return; }
        m_6710_(living);
        m_21573_().m_5624_(living, 1.55D);
        Vec3 toward = living.m_20191_().m_82399_().m_82546_(m_20191_().m_82399_());
        if (toward.m_82556_() > 0.01D) {
            Vec3 rush = toward.m_82541_().m_82490_(0.12D);
            m_20256_(m_20184_().m_82520_(rush.f_82479_, Math.max(0.0D, rush.f_82480_), rush.f_82481_));
            f_19812_ = true;
        }
        // Explodes only within 2.4 blocks and with line of sight to the target.
        if (m_20280_(living) <= 5.76D && m_142582_(living)) explode(owner);
    }

    private void explode(LivingEntity owner) {
        if (!(m_9236_() instanceof ServerLevel server) || vanished) return;
        // Set before anything else so a second call, from death or a later tick, does nothing.
        vanished = true;
        Vec3 center = m_20191_().m_82399_();
        AABB area = m_20191_().m_82400_(4.0D);
        for (LivingEntity target : server.m_6443_(LivingEntity.class, area, target ->
                target != this && target != owner && target.m_6084_()
                        && WaterReleaseJutsus.enemy(owner, target)
                        && !TenTailsMadaraEntity.blocksNinjutsu(target, owner))) {
            double distance = target.m_20191_().m_82399_().m_82554_(center);
            // The query box reaches 4 blocks past each face of the hitbox, so its corners lie
            // farther away; this check trims hits to 4 blocks from the center.
            if (distance > 4.0D) continue;
            // Targets with a solid block between them and the blast center are skipped.
            if (m_9236_().m_45547_(new ClipContext(center, target.m_20191_().m_82399_(),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this))
                    .m_6662_() != HitResult.Type.MISS) continue;
            // Damage falls linearly from 14 at the center: 2 blocks gives 14 * 0.75 = 10.5, and 4
            // blocks gives 7.
            float damage = (float) (14.0D * (1.0D - distance / 8.0D));
            // The clone is the direct source and the owner the credited attacker, typed as
            // explosion jutsu damage.
            DamageSource source = new DamageSource(m_269291_().m_269333_(this).m_269150_(), this, owner);
            target.m_6469_(JutsuDamage.typed(source, AbilityVisualProfile.Family.EXPLOSION), damage);
            Vec3 away = target.m_20191_().m_82399_().m_82546_(center);
            // A target exactly at the center is pushed along +Z so normalizing has a direction.
            if (away.m_82556_() < 0.001D) away = new Vec3(0.0D, 0.0D, 1.0D);
            Vec3 push = away.m_82541_().m_82490_(1.15D);
            // Horizontal knockback of 1.15 plus a fixed 0.45 upward; marking the target hurt sends
            // the velocity change to clients.
            target.m_20256_(target.m_20184_().m_82520_(push.f_82479_, 0.45D, push.f_82481_));
            target.f_19864_ = true;
        }
        server.m_8767_(ParticleTypes.f_123812_, center.f_82479_, center.f_82480_, center.f_82481_, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        server.m_8767_(ParticleTypes.f_123744_, center.f_82479_, center.f_82480_, center.f_82481_, 65, 1.8D, 1.5D, 1.8D, 0.18D);
        server.m_8767_(ParticleTypes.f_123759_, center.f_82479_, center.f_82480_, center.f_82481_, 35, 1.4D, 1.2D, 1.4D, 0.12D);
        server.m_5594_(null, m_20183_(), SoundEvents.f_11913_, SoundSource.PLAYERS, 1.8F, 0.85F);
        m_146870_();
    }

    @Override
    public void m_6667_(DamageSource source) {
        LivingEntity owner = m_269323_();
        // An explosive clone with an owner blasts instead of dying normally; explode already
        // removes it.
        if (explosive && owner != null) { explode(owner); return; }
        poof();
        super.m_6667_(source);
    }

    public void dismiss() {
        vanish();
    }

    @Override
    public boolean m_6779_(LivingEntity target) {
        // Besides the inherited rules, an attack needs a resolvable owner and a target that owner
        // counts as an enemy.
        return super.m_6779_(target) && m_269323_() != null
                && WaterReleaseJutsus.enemy(m_269323_(), target);
    }

    @Override
    public boolean m_7327_(Entity target) {
        // Non-living entities cannot be hit.
        return target instanceof LivingEntity living
                && m_6779_(living) && super.m_7327_(target);
    }

    private void vanish() {
        // Smoke then removal, used for timeout, lost owner, sitting NPC owner, failed explosive
        // chase and dismissal.
        poof();
        m_146870_();
    }

    private void poof() {
        // Smoke is shown at mid-height, at most once per clone because of the vanished flag.
        if (vanished || !(m_9236_() instanceof ServerLevel server)) return;
        vanished = true;
        server.m_8767_(ParticleTypes.f_123759_, m_20185_(), m_20186_() + m_20206_() * 0.5D, m_20189_(),
                35, 0.45D, 0.8D, 0.45D, 0.08D);
        server.m_8767_(ParticleTypes.f_123796_, m_20185_(), m_20186_() + m_20206_() * 0.5D, m_20189_(),
                18, 0.35D, 0.65D, 0.35D, 0.04D);
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("NpcCloneStyle", npcStyle());
        tag.m_128359_("NpcCloneType", npcCloneType());
        tag.m_128405_("ShinobiCloneVariant", shinobiVariant());
        tag.m_128379_("AdultNarutoClone", isAdultNarutoClone());
        tag.m_128405_("RemainingLife", remainingLife);
        tag.m_128379_("Explosive", explosive);
        // The target id is written only when set; the coordinates and tick count are written only
        // when a point exists.
        if (explosionTargetId != null) {
            tag.m_128362_("ExplosionTarget", explosionTargetId);
        }
        if (explosionPoint != null) {
            tag.m_128347_("ExplosionX", explosionPoint.f_82479_);
            tag.m_128347_("ExplosionY", explosionPoint.f_82480_);
            tag.m_128347_("ExplosionZ", explosionPoint.f_82481_);
            tag.m_128405_("ExplosionTicks", explosionTicks);
        }
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Style is clamped to 0..2 and variant to -1..5; a missing variant becomes -1 and a
        // missing life the full 300 ticks.
        f_19804_.m_135381_(NPC_STYLE, Math.max(0, Math.min(2, tag.m_128451_("NpcCloneStyle"))));
        f_19804_.m_135381_(NPC_TYPE, tag.m_128461_("NpcCloneType"));
        f_19804_.m_135381_(SHINOBI_VARIANT, tag.m_128441_("ShinobiCloneVariant")
                ? Math.max(-1, Math.min(5, tag.m_128451_("ShinobiCloneVariant"))) : -1);
        f_19804_.m_135381_(ADULT_NARUTO, tag.m_128471_("AdultNarutoClone"));
        remainingLife = tag.m_128441_("RemainingLife") ? tag.m_128451_("RemainingLife") : LIFETIME_TICKS;
        explosive = tag.m_128471_("Explosive");
        explosionTargetId = tag.m_128403_("ExplosionTarget") ? tag.m_128342_("ExplosionTarget") : null;
        explosionPoint = tag.m_128441_("ExplosionX")
                ? new Vec3(tag.m_128459_("ExplosionX"), tag.m_128459_("ExplosionY"), tag.m_128459_("ExplosionZ"))
                : null;
        // Read even when no point was saved; a missing key gives 0.
        explosionTicks = tag.m_128451_("ExplosionTicks");
    }

    @Nullable
    public ShadowCloneEntity getBreedOffspring(ServerLevel level, AgeableMob partner) {
        return null;
    }

    @Override
    public boolean m_6785_(double distanceToClosestPlayer) {
        return false;
    }

    /**
     * Clones cannot breed: both offspring methods return null.
     */
    @Nullable
    @Override
    public AgeableMob m_142606_(ServerLevel level, AgeableMob mob) {
        return getBreedOffspring(level, mob);
    }
}
