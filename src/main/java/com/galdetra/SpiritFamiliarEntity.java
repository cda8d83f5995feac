/*
 * A short-lived vex-based spirit that fights for a caster. configure must run after spawning: it
 * binds the caster and a chosen target, rolls a lifetime from config, sets attack damage from the
 * caster's mastery and records a hard expiry time. On each server tick the familiar is discarded
 * if the caster is no longer valid, the expiry has passed or GreenPerfectCube.separates reports
 * the two apart. Otherwise updateTarget picks a target through canHunt, which also gates melee
 * hits. The caster's allies and sibling familiars count as allies, and damage from non-enemies or
 * from across a cube is ignored.
 */
package com.galdetra;

import java.util.Comparator;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

public final class SpiritFamiliarEntity extends Vex {
    private LivingEntity caster;
    private LivingEntity selected;
    /**
     * Game time after which the familiar is discarded, whatever is left of its vex lifetime.
     */
    private long latestExpiry;

    public SpiritFamiliarEntity(EntityType<? extends SpiritFamiliarEntity> type, Level level) {
        super(type, level);
        this.f_21364_ = 0;
        this.m_21553_(false);
    }

    @Override
    protected void m_8099_() {
        super.m_8099_();
        // Keeps the inherited movement and attack goals but removes every targeting goal, so
        // targets come only from updateTarget.
        this.f_21346_.m_262460_(goal -> true);
    }

    LivingEntity caster() { return this.caster; }

    void configure(LivingEntity owner, LivingEntity selected) {
        this.caster = owner;
        this.selected = selected;
        // Anchors the vex's wander origin at its current block.
        m_34033_(m_20183_());
        GreenSpiritSettings settings = GreenRinneganBalance.SPIRIT;
        int minimum = settings.vexMinLifeSeconds.get();
        // The maximum is raised to the minimum if configured lower, so the random range is never
        // empty. For example, 10 and 15 seconds give a life of 200 to 300 ticks.
        int maximum = Math.max(minimum, settings.vexMaxLifeSeconds.get());
        int life = 20 * (minimum + f_19796_.m_188503_(maximum - minimum + 1));
        m_33987_(life);
        // The hard deadline adds one second per point of max health, plus one more second, beyond
        // the rolled life; 14 max health gives 300 extra ticks.
        latestExpiry = m_9236_().m_46467_() + life + 20L * ((int) Math.ceil(m_21233_()) + 1);
        // The base attack damage comes from JutsuMastery.strength for the owner, starting from the
        // configured familiar damage.
        m_21051_(Attributes.f_22281_).m_22100_(JutsuMastery.strength(owner,
                "green_rinnegan", "soul_evocation", settings.familiarDamage.get().floatValue()));
        if (canHunt(selected)) { m_6710_(selected); }
    }

    /**
     * A target is huntable only if all of these hold: it is an enemy of the caster, it is within
     * the pursuit radius of the caster (squared distances are compared), and no cube separates it
     * from this familiar. It also needs a reason to be fought: it is the chosen target, this
     * familiar's attacker, a recent fight partner of the caster, any monster, or a mob targeting
     * the caster.
     */
    private boolean canHunt(LivingEntity target) {
        if (this.caster == null || target == this || !GreenSoulEvocation.enemy(this.caster, target)) { return false; }
        double radius = GreenRinneganBalance.SPIRIT.familiarPursuitRadius.get();
        return target.m_20280_(this.caster) <= radius * radius
                && !GreenPerfectCube.separates(this, target)
                && (target == this.selected || target == m_21188_() || casterIsFighting(target) || target instanceof Enemy
                        || target instanceof Mob mob && mob.m_5448_() == this.caster);
    }

    /**
     * Recent means within 100 ticks (5 seconds) of the caster last hurting that target or last
     * being hurt by it.
     */
    private boolean casterIsFighting(LivingEntity target) {
        return target == this.caster.m_21214_() && this.caster.f_19797_ - this.caster.m_21215_() <= 100
                || target == this.caster.m_21188_() && this.caster.f_19797_ - this.caster.m_21213_() <= 100;
    }

    /**
     * The chosen target wins whenever it is huntable, and a still-huntable current target is kept
     * next. Otherwise the target and the charging state are cleared. Only on every 8th tick is a
     * new target sought: the caster's attacker, then the caster's victim, then the nearest
     * huntable entity within the search radius.
     */
    private void updateTarget(ServerLevel level) {
        if (canHunt(this.selected)) {
            if (m_5448_() != this.selected) { m_6710_(this.selected); }
            return;
        }
        if (canHunt(m_5448_())) { return; }
        if (m_5448_() != null) { m_6710_(null); m_34042_(false); }
        if (this.f_19797_ % 8 != 0) { return; }
        if (canHunt(this.caster.m_21188_()) && casterIsFighting(this.caster.m_21188_())) {
            m_6710_(this.caster.m_21188_());
        } else if (canHunt(this.caster.m_21214_()) && casterIsFighting(this.caster.m_21214_())) {
            m_6710_(this.caster.m_21214_());
        } else {
            double radius = GreenRinneganBalance.SPIRIT.familiarSearchRadius.get();
            level.m_6443_(LivingEntity.class, m_20191_().m_82400_(radius),
                    target -> m_20280_(target) <= radius * radius && canHunt(target)).stream()
                    .min(Comparator.comparingDouble(this::m_20280_)).ifPresent(this::m_6710_);
        }
    }

    @Override
    public void m_8119_() {
        if (m_9236_() instanceof ServerLevel level) {
            // These checks run before targeting and before the inherited tick, so a familiar that
            // must vanish does nothing more.
            if (!GreenSoulEvocation.valid(this.caster, level) || level.m_46467_() >= this.latestExpiry
                    || GreenPerfectCube.separates(this.caster, this)) {
                m_146870_();
                return;
            }
            updateTarget(level);
        }
        super.m_8119_();
    }

    @Override
    public void m_6478_(MoverType mover, Vec3 movement) {
        // Each movement passes through GreenPerfectCube.collide before the inherited move applies
        // it.
        super.m_6478_(mover, GreenPerfectCube.collide(this, movement));
    }

    @Override
    public boolean m_7327_(Entity target) {
        // Melee hits land only on entities that canHunt accepts at that moment.
        return target instanceof LivingEntity living && canHunt(living) && super.m_7327_(target);
    }

    public boolean m_142391_() { return false; }

    protected boolean m_6125_() { return false; }

    protected boolean m_8028_() { return false; }

    @Override
    public boolean m_7307_(Entity other) {
        if (this.caster != null) {
            // Another familiar is judged by its caster, so familiars of the same caster, or of the
            // caster's allies, count as allies.
            if (other instanceof SpiritFamiliarEntity ally && ally.caster != null) { other = ally.caster; }
            if (other == this.caster || this.caster.m_7307_(other)) { return true; }
        }
        return super.m_7307_(other);
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Attacks by living entities that are not the caster's enemies, or that a cube separates
        // from this familiar, are refused. All other damage goes through the inherited handling.
        if (this.caster != null && source.m_7639_() instanceof LivingEntity attacker
                && (!GreenSoulEvocation.enemy(this.caster, attacker) || GreenPerfectCube.separates(this, attacker))) {
            return false;
        }
        return super.m_6469_(source, amount);
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() { return NetworkHooks.getEntitySpawningPacket(this); }
}
