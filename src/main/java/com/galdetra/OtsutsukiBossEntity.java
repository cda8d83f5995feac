/*
 * Abstract base for boss monsters that show a progress boss bar, carry a 10,000-point chakra
 * energy bar and stop moving while casting. The constructor builds the bar from the entity type
 * name and colour and derives a per-type persistent-data key. prepareChakra uses that key so the
 * chakra bar is filled only once and only capped on later calls. The goals put a cast-hold goal
 * above combat, strolling and looking. Each server tick syncs the bar and stops navigation while
 * NpcJutsuCasting reports busy, and the two ServerPlayer hooks add players to the bar and remove
 * them.
 */
package com.galdetra;

import java.util.EnumSet;

import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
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
import net.threetag.palladium.power.energybar.EnergyBar;

public abstract class OtsutsukiBossEntity extends Monster {
    /**
     * Used as the bar's max, as its overridden max, and as the one-time starting value.
     */
    public static final int CHAKRA_CAPACITY = 10_000;

    private final ServerBossEvent boss;
    private final String chakraInitialized;

    protected OtsutsukiBossEntity(EntityType<? extends OtsutsukiBossEntity> type, Level level,
                                  BossEvent.BossBarColor color) {
        super(type, level);
        this.boss = new ServerBossEvent(type.m_20676_(), color, BossEvent.BossBarOverlay.PROGRESS);
        // The key is per entity type, taking the form "galdetra:<path>_chakra_initialized", so
        // each subclass keeps its own flag.
        this.chakraInitialized = "galdetra:" + EntityType.m_20613_(type).m_135815_() + "_chakra_initialized";
        this.f_21364_ = 600;
        this.m_21530_();
    }

    /**
     * Starts from Monster's default attributes and overrides seven of them, for example 1024.0 for
     * f_22276_ and 48.0 for f_22277_.
     */
    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_().m_22268_(Attributes.f_22276_, 1024.0)
                .m_22268_(Attributes.f_22281_, 32.0)
                .m_22268_(Attributes.f_22284_, 20.0)
                .m_22268_(Attributes.f_22285_, 10.0)
                .m_22268_(Attributes.f_22279_, 0.34)
                .m_22268_(Attributes.f_22277_, 48.0)
                .m_22268_(Attributes.f_22278_, 0.9);
    }

    /**
     * Can run more than once. The max and overridden max are reset on every call, but the value is
     * set to 10,000 only while the persistent flag is false. A boss that has spent chakra
     * therefore keeps its current amount on later calls. Returns early when NormalChakra.get gives
     * null.
     */
    void prepareChakra() {
        EnergyBar chakra = NormalChakra.get(this);
        if (chakra == null) {
            return;
        }
        chakra.setMax(CHAKRA_CAPACITY);
        chakra.setOverriddenMaxValue(CHAKRA_CAPACITY);
        if (!getPersistentData().m_128471_(chakraInitialized)) {
            chakra.set(CHAKRA_CAPACITY);
            getPersistentData().m_128379_(chakraInitialized, true);
        }
    }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        // This priority-1 goal claims MOVE and LOOK while NpcJutsuCasting.busy is true. The
        // lower-priority combat, stroll and look goals need those flags, so they cannot run during
        // a cast.
        this.f_21345_.m_25352_(1, new Goal() {
            {
                this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
            }

            @Override
            public boolean m_8036_() {
                return NpcJutsuCasting.busy(OtsutsukiBossEntity.this);
            }

            @Override
            public void m_8037_() {
                // On each tick of the goal, navigation stops and, if there is a target, the look
                // control turns toward it with 90-degree limits.
                OtsutsukiBossEntity.this.m_21573_().m_26573_();
                if (OtsutsukiBossEntity.this.m_5448_() != null) {
                    OtsutsukiBossEntity.this.m_21563_().m_24960_(
                            OtsutsukiBossEntity.this.m_5448_(), 90.0F, 90.0F);
                }
            }
        });
        this.f_21345_.m_25352_(2, NpcSupplementalJutsus.combatGoal(this));
        this.f_21345_.m_25352_(5, new WaterAvoidingRandomStrollGoal(this, 0.7));
        this.f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 24.0F));
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
        // The third target goal checks living entities every 10 ticks and accepts only those that
        // pass isNinjaOpponent.
        this.f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(this, LivingEntity.class, 10, true,
                false, this::isNinjaOpponent));
    }

    /**
     * Accepts only mobs of a different entity type that are either friendly NPCs or boss types,
     * and that WaterReleaseJutsus.enemy marks as enemies. The type check stops bosses of the same
     * type from targeting each other.
     */
    private boolean isNinjaOpponent(LivingEntity target) {
        return target instanceof Mob
                && target.m_6095_() != this.m_6095_()
                && (ShindoNpcRelations.isFriendlyNpc(target) || BossProgression.isBoss(target.m_6095_()))
                && WaterReleaseJutsus.enemy(this, target);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Server side only. The bar progress is set every tick from the ratio m_21223_ / m_21233_,
        // and navigation is stopped here as well as in the cast goal.
        if (!this.m_9236_().f_46443_) {
            this.boss.m_142711_(this.m_21223_() / this.m_21233_());
            if (NpcJutsuCasting.busy(this)) {
                this.m_21573_().m_26573_();
            }
        }
    }

    @Override
    public void m_6457_(ServerPlayer player) {
        super.m_6457_(player);
        // Adds the player to the boss bar after the superclass call. The override below removes
        // it, so the bar's player set follows these two hooks.
        this.boss.m_6543_(player);
    }

    @Override
    public void m_6452_(ServerPlayer player) {
        super.m_6452_(player);
        this.boss.m_6539_(player);
    }
}
