/*
 * Defines a two-phase boss mob with synced phase and eye state, a position history used for
 * rewinding, a timed dodge window and a boss bar. Each server tick it records positions and
 * alternates the eye while unevolved, counts down the transformation, steers hovering flight once
 * evolved and sets bar progress from the health fraction. The damage override and the tick both
 * call evolve, which flips the synced flag at half health, rewrites attributes and starts a
 * 60-tick transformation during which most damage is refused. prepareChakra, rewind and armOrigami
 * expose the chakra setup and the two defensive moves built on the history and timers kept here.
 */
package com.galdetra;

import java.util.ArrayDeque;
import java.util.EnumSet;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.threetag.palladium.power.energybar.EnergyBar;

public final class UrashikiEntity extends Monster {
    public static final float MAX_HEALTH = 1500.0F;
    private static final EntityDataAccessor<Boolean> EVOLVED = SynchedEntityData.m_135353_(UrashikiEntity.class, EntityDataSerializers.f_135035_);
    /**
     * Holds 0 or 1 before evolution, alternated by the tick, and 2 once evolved; only 1 counts as
     * the blue eye.
     */
    private static final EntityDataAccessor<Integer> EYE = SynchedEntityData.m_135353_(UrashikiEntity.class, EntityDataSerializers.f_135028_);
    private final ServerBossEvent boss = new ServerBossEvent(Component.m_237115_("entity.galdetra.urashiki"), BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.PROGRESS);
    /**
     * One history entry: the game time it was taken and the position then.
     */
    private record Moment(long tick, Vec3 point) {}
    // Recent positions, oldest first, used as the rewind target
    private final ArrayDeque<Moment> history = new ArrayDeque<>();
    /**
     * Ticks of transformation left; set to 60 by evolve and decremented once per server tick.
     */
    private int transformation;
    /**
     * Ticks since the last eye change, reset to 0 when it reaches 120.
     */
    private int eyeTicks;
    /**
     * Game time before which rewind is refused; set 220 ticks past each successful rewind.
     */
    private long rewindReady;
    /**
     * Game time at which the dodge window closes; 0 means disarmed.
     */
    private long origamiUntil;

    public UrashikiEntity(EntityType<? extends UrashikiEntity> type, Level level) {
        super(type, level);
        f_21364_ = 600;
        m_21530_();
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, MAX_HEALTH)
                .m_22268_(Attributes.f_22281_, 16.0)
                .m_22268_(Attributes.f_22284_, 12.0)
                .m_22268_(Attributes.f_22285_, 6.0)
                .m_22268_(Attributes.f_22279_, 0.3)
                .m_22268_(Attributes.f_22277_, 48.0)
                .m_22268_(Attributes.f_22278_, 0.85);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        f_19804_.m_135372_(EVOLVED, false);
        f_19804_.m_135372_(EYE, 0);
    }

    public boolean evolved() {
        return f_19804_.m_135370_(EVOLVED);
    }

    public boolean blueEye() {
        return !evolved() && f_19804_.m_135370_(EYE) == 1;
    }

    public boolean transforming() {
        return transformation > 0;
    }

    public boolean fishingRod() {
        return m_6084_() && !evolved();
    }

    /**
     * Caps the bar at 10,000 on every call but fills it only once, because the persistent flag
     * records that the first fill has happened.
     */
    void prepareChakra() {
        EnergyBar bar = NormalChakra.get(this);
        if (bar == null) {
            return;
        }
        bar.setMax(10_000);
        bar.setOverriddenMaxValue(10_000);
        if (!getPersistentData().m_128471_("galdetra:urashiki_chakra")) {
            bar.set(10_000);
            getPersistentData().m_128379_("galdetra:urashiki_chakra", true);
        }
    }

    /**
     * Health stays at 1500 in both phases, while damage goes from 16 to 28, armor from 12 to 20
     * and speed from 0.3 to 0.4 after evolving.
     */
    private void phaseAttributes() {
        m_21051_(Attributes.f_22276_).m_22100_(MAX_HEALTH);
        m_21051_(Attributes.f_22281_).m_22100_(evolved() ? 28.0 : 16.0);
        m_21051_(Attributes.f_22284_).m_22100_(evolved() ? 20.0 : 12.0);
        m_21051_(Attributes.f_22279_).m_22100_(evolved() ? 0.4 : 0.3);
    }

    // Switches to the second phase once health drops to half or below
    private void evolve() {
        // With the full 1500 health it triggers at 750 or less; at 751 it returns.
        if (m_9236_().f_46443_ || evolved() || !m_6084_() || m_21223_() > m_21233_() / 2.0F) {
            return;
        }
        // Clearing the casting state first stops any jutsu in progress from finishing in the new
        // phase.
        NpcJutsuCasting.clear(this);
        f_19804_.m_135381_(EVOLVED, true);
        f_19804_.m_135381_(EYE, 2);
        phaseAttributes();
        transformation = 60;
        origamiUntil = 0L;
        // Emptying the history makes any later rewind impossible, since blueEye is false after
        // evolving anyway.
        history.clear();
        m_20095_();
        m_21573_().m_26573_();
        getPersistentData().m_128473_("galdetra:urashiki_stolen_signature");
        // Pushes the next jutsu 60 ticks ahead, the length of the transformation.
        getPersistentData().m_128356_("galdetra:npc_next_jutsu", m_9236_().m_46467_() + 60L);
        JutsuVisuals.send(this, JutsuVisuals.Shape.ONMYO_UNSEAL, m_20182_(), m_146892_(), 0xAA59E5, 3.0, 30);
    }

    boolean canRewind() {
        // The history must span 60 ticks: at game time 1000 a full history holds ticks 940 to
        // 1000, and 940 <= 940 passes.
        return blueEye() && m_9236_().m_46467_() >= rewindReady && !history.isEmpty() && history.peekFirst().tick <= m_9236_().m_46467_() - 60L;
    }

    boolean rewind() {
        long now = m_9236_().m_46467_();
        if (!canRewind()) {
            return false;
        }
        // On failure the history and cooldown stay untouched, so a later tick can retry.
        if (!RinMangekyoEvents.returnToPosition(this, (ServerLevel) m_9236_(), history.peekFirst().point, 0x268BFF)) {
            return false;
        }
        history.clear();
        rewindReady = now + 220L;
        // Fall distance and velocity are zeroed so the jump back neither deals fall damage nor
        // keeps old momentum.
        f_19789_ = 0.0F;
        m_20256_(Vec3.f_82478_);
        return true;
    }

    void armOrigami() {
        // Opens a 100-tick window during which the next qualifying hit is dodged.
        origamiUntil = m_9236_().m_46467_() + 100L;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // While transforming, every hit is refused unless its source carries the f_268738_ tag.
        if (transforming() && !source.m_269533_(DamageTypeTags.f_268738_)) {
            return false;
        }
        // Armed origami replacement: dodge the hit by warping away from the attacker
        if (!m_9236_().f_46443_ && !evolved() && m_9236_().m_46467_() < origamiUntil && source.m_7639_() instanceof LivingEntity attacker && WaterReleaseJutsus.enemy(this, attacker) && !source.m_269533_(DamageTypeTags.f_268738_)) {
            // Disarmed before warping, so one arming gives at most one attempt; if the warp fails
            // the hit proceeds normally.
            origamiUntil = 0L;
            Vec3 origin = m_20182_();
            // Horizontal direction from attacker to self: an attacker at (0,y,0) and self at
            // (3,y,4) give (0.6,0,0.8), a target 5 blocks further out.
            Vec3 away = m_20182_().m_82546_(attacker.m_20182_()).m_82542_(1.0, 0.0, 1.0).m_82541_();
            if (BossCombatTechniques.warp(this, origin.m_82549_(away.m_82490_(5.0)))) {
                JutsuVisuals.send(this, JutsuVisuals.Shape.ORIGAMI_REPLACEMENT, origin.m_82520_(0.0, 1.0, 0.0), m_20182_().m_82520_(0.0, 1.0, 0.0), 0xE9E7E2, 1.0, 16);
                return false;
            }
        }
        // Evolution is checked only after damage the parent accepted.
        boolean hit = super.m_6469_(source, amount);
        if (hit) {
            evolve();
        }
        return hit;
    }

    @Override
    protected void m_8099_() {
        f_21345_.m_25352_(0, new FloatGoal(this));
        // With MOVE and LOOK flags at priority 1 this goal holds navigation still during
        // transformation or casting, while still facing the target.
        f_21345_.m_25352_(1, new Goal() {
            {
                m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
            }

            @Override
            public boolean m_8036_() {
                return transforming() || NpcJutsuCasting.busy(UrashikiEntity.this);
            }

            @Override
            public void m_8037_() {
                m_21573_().m_26573_();
                if (m_5448_() != null) {
                    m_21563_().m_24960_(m_5448_(), 90.0F, 90.0F);
                }
            }
        });
        f_21345_.m_25352_(2, NpcSupplementalJutsus.combatGoal(this));
        f_21345_.m_25352_(5, new WaterAvoidingRandomStrollGoal(this, 0.7));
        f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 24.0F));
        f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
        // Also targets mobs that pass the friendly-NPC check and count as enemies.
        f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(this, LivingEntity.class, 10, true, false, entity -> entity instanceof Mob && ShindoNpcRelations.isFriendlyNpc(entity) && WaterReleaseJutsus.enemy(this, entity)));
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_9236_().f_46443_) {
            return;
        }
        // Called each tick as well as on damage, so any drop to half health triggers it.
        evolve();
        if (!evolved()) {
            long now = m_9236_().m_46467_();
            // One entry per tick, trimmed to 61, so the oldest sits 60 ticks back.
            history.addLast(new Moment(now, m_20182_()));
            while (history.size() > 61) {
                history.removeFirst();
            }
            // Toggles every 120 ticks, but a busy cast postpones it and the counter keeps climbing
            // until casting stops.
            if (++eyeTicks >= 120 && !NpcJutsuCasting.busy(this)) {
                eyeTicks = 0;
                f_19804_.m_135381_(EYE, blueEye() ? 0 : 1);
                // blueEye is read after the toggle, so the blink shows the new eye colour.
                JutsuVisuals.send(this, JutsuVisuals.Shape.MANGEKYO_BLINK, m_146892_(), m_146892_(), blueEye() ? 0x268BFF : 0x800020, 0.4, 8);
            }
        }
        if (transformation > 0) {
            transformation--;
            m_20334_(0.0, m_20184_().f_82480_, 0.0);
            // Counting down from 60, the values 50, 40, 30, 20, 10 and 0 each send a ring, six in
            // all.
            if (transformation % 10 == 0) {
                JutsuVisuals.send(this, JutsuVisuals.Shape.RING, m_20182_(), m_146892_(), 0xAA59E5, 3.0, 8);
            }
        }
        // The evolved form hovers slightly above its target
        boolean flying = evolved() && !transforming() && m_5448_() != null && m_6084_() && !m_21525_();
        // Set every tick, so it switches off as soon as any condition above fails.
        m_20242_(flying);
        if (flying && !NpcJutsuCasting.busy(this) && !NpcSupplementalJutsus.recovering(this)) {
            // Aims 1.2 blocks above the target: dy 1 gives 0.08 vertical speed, while dy 3 gives
            // 0.24, clamped to 0.18.
            double dy = m_5448_().m_20186_() + 1.2 - m_20186_();
            m_20334_(m_20184_().f_82479_, Mth.m_14008_(dy * 0.08, -0.18, 0.18), m_20184_().f_82481_);
            f_19789_ = 0.0F;
        }
        // 750 of 1500 health shows as half the bar.
        boss.m_142711_(m_21223_() / m_21233_());
    }

    @Override
    public void m_6667_(DamageSource source) {
        // Clears casting state before the parent runs its death handling.
        NpcJutsuCasting.clear(this);
        super.m_6667_(source);
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_("UrashikiEvolved", evolved());
        tag.m_128405_("UrashikiEye", f_19804_.m_135370_(EYE));
        tag.m_128405_("UrashikiEyeTicks", eyeTicks);
        tag.m_128405_("UrashikiTransformation", transformation);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        f_19804_.m_135381_(EVOLVED, tag.m_128471_("UrashikiEvolved"));
        // An evolved save always loads eye 2; otherwise the stored value is clamped into 0 to 1.
        f_19804_.m_135381_(EYE, evolved() ? 2 : Math.max(0, Math.min(1, tag.m_128451_("UrashikiEye"))));
        eyeTicks = Math.max(0, Math.min(120, tag.m_128451_("UrashikiEyeTicks")));
        transformation = Math.max(0, Math.min(60, tag.m_128451_("UrashikiTransformation")));
        // Attributes are recomputed from the loaded phase rather than trusted from the save.
        phaseAttributes();
        // History is runtime-only, so a loaded entity must wait 60 ticks before rewinding.
        history.clear();
    }

    @Override
    public void m_6457_(ServerPlayer player) {
        super.m_6457_(player);
        boss.m_6543_(player);
    }

    @Override
    public void m_6452_(ServerPlayer player) {
        super.m_6452_(player);
        boss.m_6539_(player);
    }
}
