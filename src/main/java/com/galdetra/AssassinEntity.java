/*
 * Defines a hostile mob with ten fixed builds, five element indexes each in a melee and a ranged
 * form, whose single combat goal stalks players and then fights with basic swings or jutsu
 * requests. Each Build feeds attribute values through attributes and chooses particles and
 * technique ids by its element index. Target choice runs through valid, which the combat goal and
 * both target goals share, and valid in turn uses the ally override and ChuninExams.rivals.
 * combatTick owns the stalking, cooldown, windup and meleeCooldown counters and the engaged flag;
 * stopping the goal or loading from a save resets the stalking state, and only cooldown and the
 * synced exam skin are written to the save.
 */
package com.galdetra;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

public final class AssassinEntity extends Monster {
    /**
     * Synced integer holding the exam skin index; it starts at -1, and setExamSkin is the only
     * writer shown.
     */
    private static final EntityDataAccessor<Integer> EXAM_SKIN =
            SynchedEntityData.m_135353_(AssassinEntity.class, EntityDataSerializers.f_135028_);

    /**
     * The element index 0 to 4 selects particles in telegraph and jutsu ids in strike and
     * castRanged; every switch sends index 4 or any other value to its default branch.
     */
    public enum Build {
        FIRE_MELEE("fire_melee_assassin", "Katon Blade Assassin", 0, false, 90, 8, 4, 0.32),
        WIND_MELEE("wind_melee_assassin", "Futon Blade Assassin", 1, false, 80, 8, 3, 0.36),
        LIGHTNING_MELEE("lightning_melee_assassin", "Raiton Blade Assassin", 2, false, 85, 9, 4, 0.35),
        EARTH_MELEE("earth_melee_assassin", "Doton Brawler Assassin", 3, false, 120, 10, 10, 0.28),
        WATER_MELEE("water_melee_assassin", "Suiton Blade Assassin", 4, false, 95, 7, 5, 0.32),
        FIRE_RANGED("fire_ranged_assassin", "Katon Ranged Assassin", 0, true, 75, 4, 3, 0.29),
        WIND_RANGED("wind_ranged_assassin", "Futon Ranged Assassin", 1, true, 70, 4, 2, 0.33),
        LIGHTNING_RANGED("lightning_ranged_assassin", "Raiton Ranged Assassin", 2, true, 75, 4, 3, 0.31),
        EARTH_RANGED("earth_ranged_assassin", "Doton Ranged Assassin", 3, true, 100, 5, 7, 0.27),
        WATER_RANGED("water_ranged_assassin", "Suiton Ranged Assassin", 4, true, 85, 4, 4, 0.30);

        public final String id, title;
        public final int element;
        public final boolean ranged;
        public final double health, damage, armor, speed;

        Build(String id, String title, int element, boolean ranged, double health, double damage,
              double armor, double speed) {
            this.id = id;
            this.title = title;
            this.element = element;
            this.ranged = ranged;
            this.health = health;
            this.damage = damage;
            this.armor = armor;
            this.speed = speed;
        }
    }

    /**
     * Fixed at construction, so one registered entity type always spawns one build.
     */
    private final Build build;
    /**
     * Counted down only while stalking a player; the value 80 allows at most 79 stalking calls
     * before the assassin commits.
     */
    private int stalking = 80;
    /**
     * Ticks until the next jutsu windup may begin; set to 80 or 100 after each cast and floored at
     * 40 on load.
     */
    private int cooldown = 40;
    /**
     * Calls left before the wound-up technique fires; 0 means no windup is running.
     */
    private int windup;
    private int meleeCooldown;
    /**
     * Once set, stalking is skipped until the goal stops or the entity is loaded.
     */
    private boolean engaged;

    public AssassinEntity(EntityType<? extends AssassinEntity> type, Level level, Build build) {
        super(type, level);
        this.build = build;
        // The inherited field gets 12 for ranged builds and 15 for melee builds.
        this.f_21364_ = build.ranged ? 12 : 15;
    }

    public Build build() {
        return build;
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Registers the skin slot with -1, meaning no skin, before any read can happen.
        f_19804_.m_135372_(EXAM_SKIN, -1);
    }

    // skin index 0-8, or -1 for none
    public int examSkin() {
        return f_19804_.m_135370_(EXAM_SKIN);
    }

    /**
     * Out-of-range ids collapse to -1: 9 or -3 both store -1, while 0 to 8 are kept.
     */
    public void setExamSkin(int id) {
        f_19804_.m_135381_(EXAM_SKIN, id >= 0 && id < 9 ? id : -1);
    }

    /**
     * Turns a build's four stats into attribute values on top of the Monster defaults; the fifth
     * value, 48, is the same for every build.
     */
    public static AttributeSupplier.Builder attributes(Build build) {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, build.health)
                .m_22268_(Attributes.f_22281_, build.damage)
                .m_22268_(Attributes.f_22284_, build.armor)
                .m_22268_(Attributes.f_22279_, build.speed)
                .m_22268_(Attributes.f_22277_, 48);
    }

    public static boolean checkSpawnRules(EntityType<AssassinEntity> type, ServerLevelAccessor level,
                                          MobSpawnType reason, BlockPos pos, RandomSource random) {
        // Refuses on peaceful difficulty before the shared Mob rules run.
        return level.m_46791_() != Difficulty.PEACEFUL && Mob.m_217057_(type, level, reason, pos, random);
    }

    /**
     * Two assassins count as allies unless they are exam rivals, which keeps them out of each
     * other's valid targets.
     */
    @Override
    public boolean m_7307_(Entity target) {
        // other assassins are allies unless they are exam rivals
        if (target instanceof AssassinEntity) return !ChuninExams.rivals(this, target);
        return super.m_7307_(target);
    }

    @Override
    protected void m_8099_() {
        // Priority 0 runs ahead of the combat goal at 1 and the stroll at 5, and the two target
        // goals have their own ordering.
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        // Combat goal that claims movement and looking, so the stroll cannot steer the mob while a
        // valid target exists.
        this.f_21345_.m_25352_(1, new Goal() {
            {
                m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
            }

            @Override
            public boolean m_8036_() {
                return m_5448_() != null && valid(m_5448_());
            }

            @Override
            public boolean m_183429_() {
                return true;
            }

            @Override
            public void m_8037_() {
                combatTick();
            }

            // Clears the windup and stalking state but keeps cooldown and meleeCooldown, so
            // stopping and restarting the goal does not refresh an attack.
            @Override
            public void m_8041_() {
                m_21573_().m_26573_();
                windup = 0;
                stalking = 80;
                engaged = false;
            }
        });
        this.f_21345_.m_25352_(5, new WaterAvoidingRandomStrollGoal(this, 0.7));
        // Retaliation is limited to attackers that pass valid, so an ally or a non-rival mob that
        // hits the assassin is not targeted.
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this) {
            @Override
            public boolean m_8036_() {
                return m_21188_() != null && valid(m_21188_()) && super.m_8036_();
            }
        });
        // Passes valid as the target filter, so only qualifying players and exam rivals are picked
        // up.
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, LivingEntity.class, 10, true,
                false, this::valid));
    }

    /**
     * A target must pass two state checks and must not be an ally; a player then qualifies unless
     * m_7500_ holds, and any other entity qualifies only as an exam rival.
     */
    private boolean valid(LivingEntity entity) {
        return entity.m_6084_() && !entity.m_5833_() && !m_7307_(entity) && (entity instanceof Player player
                ? !player.m_7500_()
                : ChuninExams.rivals(this, entity));
    }

    // true when the player can see the assassin and is looking toward it
    private boolean watched(Player player) {
        // Compares the player's look vector with the unit vector from the player's eyes to the
        // assassin's eyes; a dot product above 0.65 means the assassin is within about 49 degrees
        // of the player's view line.
        return player.m_142582_(this)
                && player.m_20154_().m_82526_(m_146892_().m_82546_(player.m_146892_()).m_82541_()) > 0.65;
    }

    /**
     * Called by the combat goal's tick; all distances here are squared, so 36, 144, 64, 400, 900,
     * 6.25 and 4 stand for 6, 12, 8, 20, 30, 2.5 and 2 blocks.
     */
    void combatTick() {
        LivingEntity target = m_5448_();
        // Dropping the target lets the target goals pick a new one.
        if (target == null || !valid(target)) {
            m_6710_(null);
            return;
        }
        // Both counters drop only while this method runs with a valid target.
        if (cooldown > 0) cooldown--;
        if (meleeCooldown > 0) meleeCooldown--;
        double distance = m_20280_(target);
        // a player is stalked from range until it comes close, strikes first or the stalking time runs out:
        // the assassin holds still while watched or within 12 blocks, otherwise creeps closer;
        // other targets are engaged at once
        if (!engaged) {
            // The decrement is evaluated only when the earlier conditions hold, so stalking time
            // is spent only while actually stalking; a player who is closer than 6 blocks or is
            // the last attacker ends stalking at once.
            if (target instanceof Player player && distance >= 36 && m_21188_() != target && --stalking > 0) {
                if (watched(player) || distance <= 144) m_21573_().m_26573_();
                else m_21573_().m_5624_(target, 0.7);
                m_21563_().m_24960_(target, 20, 20);
                return;
            }
            // Falling through also covers non-player targets, which are engaged on the first call.
            engaged = true;
        }
        m_21563_().m_24960_(target, 45, 45);
        // Without line of sight a running windup is cancelled, which makes the assassin close in
        // again before it can cast.
        if (!m_142582_(target)) {
            windup = 0;
            m_21573_().m_5624_(target, 1.1);
            return;
        }
        // During a windup the assassin stands still and shows particles; with a windup of 10, the
        // technique fires on the tenth call that reaches this point.
        if (windup > 0) {
            m_21573_().m_26573_();
            telegraph();
            if (--windup == 0) {
                TaijutsuNetwork.broadcast(this, 101);
                if (build.ranged) castRanged(target);
                else strike(target, true);
                // The cooldown resets even when the cast returns false, for example when a melee
                // target moved beyond 2.5 blocks during the windup.
                cooldown = build.ranged ? 80 : 100;
            }
            return;
        }
        if (build.ranged) {
            // Ranged builds keep their distance: inside 8 blocks they head for a point 6 blocks
            // further from the target at the same height, and they swing only when the target is
            // within 2 blocks.
            if (distance < 64) {
                Vec3 away = m_20182_().m_82546_(target.m_20182_()).m_82541_().m_82490_(6);
                m_21573_().m_26519_(m_20185_() + away.f_82479_, m_20186_(), m_20189_() + away.f_82481_, 1.25);
                if (distance < 4 && meleeCooldown == 0) strike(target, false);
            } else if (distance > 400) m_21573_().m_5624_(target, 1.05);
            else m_21573_().m_26573_();
            // The assignment sets windup to 16 and passes the same value to NpcJutsuCasting; casts
            // begin only between 6 and 30 blocks.
            if (distance >= 36 && distance <= 900 && cooldown == 0) NpcJutsuCasting.windup(this, windup = 16);
        } else {
            // Lightning melee builds, element 2, charge at 1.9 while their technique is ready;
            // every other case uses 1.35.
            m_21573_().m_5624_(target, build.element == 2 && cooldown == 0 ? 1.9 : 1.35);
            // When both conditions hold within 2 blocks, the windup wins, so a basic swing happens
            // only while the technique is cooling down.
            if (distance <= 6.25 && cooldown == 0) NpcJutsuCasting.windup(this, windup = 10);
            else if (distance <= 4 && meleeCooldown == 0) strike(target, false);
        }
    }

    private void telegraph() {
        if (!(m_9236_() instanceof ServerLevel level)) return;
        // Picks a particle by element index; the particles appear only on the server level, at
        // four per call around body height.
        ParticleOptions particle = switch (build.element) {
            case 0 -> ParticleTypes.f_123744_;
            case 1 -> ParticleTypes.f_123796_;
            case 2 -> ParticleTypes.f_175830_;
            case 3 -> new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50069_.m_49966_());
            default -> ParticleTypes.f_123769_;
        };
        level.m_8767_(particle, m_20185_(), m_20186_() + 1.0, m_20189_(), 4, 0.3, 0.3, 0.3, 0.02);
    }

    /**
     * Returns false without acting if the target is invalid, beyond 2.5 blocks, out of sight, or
     * meleeCooldown is still running, and this applies to techniques as well.
     */
    boolean strike(LivingEntity target, boolean technique) {
        if (!valid(target) || m_20280_(target) > 6.25 || !m_142582_(target) || meleeCooldown > 0) return false;
        if (technique) {
            String id = switch (build.element) {
                case 0 -> "flame_sweep";
                case 1 -> "gale_palm";
                case 2 -> "chidori";
                case 3 -> "hardening_technique";
                default -> "water_prison";
            };
            // A technique returns the result of the request and leaves meleeCooldown untouched.
            return NpcJutsuCasting.request(this, "chakra", id);
        }
        // A basic swing locks further swings for 25 calls of combatTick before the attack is
        // passed to the inherited melee method.
        meleeCooldown = 25;
        m_6674_(InteractionHand.MAIN_HAND);
        return super.m_7327_(target);
    }

    /**
     * Has no range or sight guard of its own; it relies on combatTick's checks at the start of the
     * windup, and the request result is ignored.
     */
    void castRanged(LivingEntity target) {
        String id = switch (build.element) {
            case 0 -> "fireball_jutsu";
            case 1 -> "wind_cutter";
            case 2 -> "lightning_false_darkness";
            case 3 -> "earth_dragon_bullet";
            default -> "water_bullet";
        };
        NpcJutsuCasting.request(this, "chakra", id);
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("AssassinCooldown", cooldown);
        tag.m_128405_("ExamSkin", examSkin());
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // A missing key reads as 0, and the floor of 40 means a freshly loaded assassin always
        // waits at least 40 ticks before casting.
        cooldown = Math.max(40, tag.m_128451_("AssassinCooldown"));
        // A stored skin goes through the same clamping as setExamSkin, and an absent key means no
        // skin.
        setExamSkin(tag.m_128441_("ExamSkin") ? tag.m_128451_("ExamSkin") : -1);
        // Loading always starts with no windup and fresh stalking, so a saved fight resumes from
        // the stalking phase.
        windup = 0;
        stalking = 80;
        engaged = false;
    }
}
