/*
 * Defines a tamable companion mob that targets Monster entities, stays or follows on command, and
 * heals players. Spawning needs both a check on the block below and a structure lookup at the
 * position. Right-clicks pass through an ordered chain: flower taming, sake befriending while
 * m_21824_() is false, sake self-healing once it is true, an owner's empty-hand stay/follow
 * toggle, and last an 8-point heal for any hurt player. Breeding yields null, m_6785_ returns
 * false for every distance, and one damage source is reported as ignored.
 */
package com.galdetra;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.StructureTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.SitWhenOrderedToGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.goal.target.OwnerHurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.OwnerHurtTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

import org.jetbrains.annotations.Nullable;

public class TsunadeEntity extends TamableAnimal {
    private static final double HEALING_RANGE = 6.0D;
    private static final float AURA_HEAL_AMOUNT = 2.0F;
    /**
     * Heal given by the fallback right-click branch; a player at 15 of 20 health is raised toward
     * 20 by up to 8.
     */
    private static final float INTERACTION_HEAL_AMOUNT = 8.0F;
    private static final int HEAVENLY_FOOT_COOLDOWN_TICKS = 100;
    private static final double HEAVENLY_FOOT_TRIGGER_RANGE_SQUARED = 49.0D;
    private static final double HEAVENLY_FOOT_RADIUS = 5.0D;
    private static final float HEAVENLY_FOOT_DAMAGE = 14.0F;
    private int heavenlyFootCooldown = 40;
    private int heavenlyFootTicks;
    private boolean heavenlyFootActive;
    private boolean heavenlyFootAirborne;

    public TsunadeEntity(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    /**
     * Starts from the PathfinderMob.m_21552_() defaults and overrides five Attributes values; the
     * builder is returned unbuilt for the caller to finish.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.m_21552_()
                .m_22268_(Attributes.f_22276_, 100.0D)
                .m_22268_(Attributes.f_22279_, 0.25D)
                .m_22268_(Attributes.f_22277_, 16.0D)
                .m_22268_(Attributes.f_22281_, 12.0D)
                .m_22268_(Attributes.f_22278_, 0.5D);
    }

    public static boolean checkTsunadeSpawnRules(
            EntityType<? extends TsunadeEntity> type,
            ServerLevelAccessor level,
            MobSpawnType spawnType,
            BlockPos position,
            RandomSource random
    ) {
        // Both conditions must hold: the block state directly below (position.m_7495_()) must pass
        // m_60643_ for this type, and the structure lookup at position for StructureTags.f_215889_
        // must report m_73603_().
        return level.m_8055_(position.m_7495_()).m_60643_(level, position.m_7495_(), type)
                && level.m_6018_().m_215010_().m_220491_(position, StructureTags.f_215889_).m_73603_();
    }

    @Override
    protected void m_8099_() {
        // Lower numbers win when goals conflict, so FloatGoal at 0 runs ahead of everything else.
        f_21345_.m_25352_(0, new FloatGoal(this));
        f_21345_.m_25352_(1, new SitWhenOrderedToGoal(this));
        f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.15D, true));
        // Shares priority 1 with SitWhenOrderedToGoal, so neither can preempt the other; whichever
        // is already running keeps control until it stops.
        f_21345_.m_25352_(1, new com.galdetra.VillageGuardEvents.ReturnToPostGoal(this));
        f_21345_.m_25352_(3, new com.galdetra.VillageGuardEvents.GuardAwareFollowOwnerGoal(this, 1.1D, 5.0F, 2.0F, false));
        f_21345_.m_25352_(5, new RandomStrollGoal(this, 0.8D));
        f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 8.0F));
        f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
        // Retaliation at priority 1 outranks the owner-based target goals, so an attacker of this
        // entity is chosen before an owner's attacker or victim.
        f_21346_.m_25352_(1, new HurtByTargetGoal(this).m_26044_());
        f_21346_.m_25352_(2, new OwnerHurtByTargetGoal(this));
        f_21346_.m_25352_(3, new OwnerHurtTargetGoal(this));
        // Checks on roughly one tick in 10 for a visible Monster, with no reach requirement, and
        // skips any target that ShindoNpcRelations marks as a friendly NPC.
        f_21346_.m_25352_(4, new NearestAttackableTargetGoal<>(this, Monster.class, 10, true, false,
                target -> !com.galdetra.ShindoNpcRelations.isFriendlyNpc(target)));
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
    }

    @Override
    public InteractionResult m_6071_(Player player, InteractionHand hand) {
        // Flower taming is tried first, so a flower interaction never reaches the sake or healing
        // branches.
        if (com.galdetra.CharacterRelationship.tryFlowerTaming(this, player, hand)) {
            return InteractionResult.m_19078_(m_9236_().f_46443_);
        }
        // Befriending branch: runs only while m_21824_() is false and the hand holds sake.
        if (!m_21824_() && player.m_21120_(hand).m_150930_(GaldeTra.SAKE.get())) {
            // State changes happen only when f_46443_ is false, while both sides return the result
            // built from that same flag.
            if (!m_9236_().f_46443_) {
                // The stack shrinks by one unless the player's f_35937_ ability flag is set.
                if (!player.m_150110_().f_35937_) {
                    player.m_21120_(hand).m_41774_(1);
                }
                m_21828_(player);
                FriendshipAwakening.befriended(player, this);
                // Stops current navigation and clears the target so no fight carries on after
                // befriending; entity event 7 is then broadcast.
                m_21573_().m_26573_();
                m_6710_(null);
                m_9236_().m_7605_(this, (byte) 7);
                player.m_5661_(Component.m_237110_("message.galdetra.tsunade.companion", m_5446_()), true);
            }
            return InteractionResult.m_19078_(m_9236_().f_46443_);
        }
        if (m_21824_() && player.m_21120_(hand).m_150930_(GaldeTra.SAKE.get())) {
            // At full health the sake is left untouched and PASS lets the interaction fall through
            // to other handlers.
            if (m_21223_() >= m_21233_()) {
                return InteractionResult.PASS;
            }
            if (!m_9236_().f_46443_) {
                if (!player.m_150110_().f_35937_) {
                    player.m_21120_(hand).m_41774_(1);
                }
                // The heal amount comes from FoodRecoveryEffect.totalHealing with 200 as input,
                // then a particle burst shows at this entity.
                m_5634_(com.galdetra.FoodRecoveryEffect.totalHealing(this, 200));
                spawnHeart(this);
            }
            return InteractionResult.m_19078_(m_9236_().f_46443_);
        }
        // Only the owner (m_21830_) with an empty hand toggles m_21827_; navigation stops so the
        // new state takes effect at once, and the message reads the flag after the toggle.
        if (m_21824_() && m_21830_(player) && player.m_21120_(hand).m_41619_()) {
            if (!m_9236_().f_46443_) {
                m_21839_(!m_21827_());
                m_21573_().m_26573_();
                player.m_5661_(Component.m_237110_(
                        m_21827_() ? "message.galdetra.tsunade.stay" : "message.galdetra.tsunade.follow",
                        m_5446_()), true);
            }
            return InteractionResult.m_19078_(m_9236_().f_46443_);
        }
        // Fallback for everyone else, including non-owners with empty hands: heals only a player
        // below max health; at full health nothing changes but the sided result is still returned.
        if (!m_9236_().f_46443_ && player.m_21223_() < player.m_21233_()) {
            player.m_5634_(INTERACTION_HEAL_AMOUNT);
            spawnHeart(player);
            player.m_5661_(Component.m_237110_("message.galdetra.tsunade.healed", m_5446_()), true);
        }
        return InteractionResult.m_19078_(m_9236_().f_46443_);
    }

    @Nullable
    public TsunadeEntity getBreedOffspring(ServerLevel level, AgeableMob partner) {
        return null;
    }

    /**
     * Sends 4 particles of ParticleTypes.f_123750_ centred one block above the given entity's
     * position, spread 0.35, 0.5, 0.35 with zero speed; on a client level nothing happens.
     */
    private void spawnHeart(LivingEntity player) {
        if (m_9236_() instanceof ServerLevel serverLevel) {
            serverLevel.m_8767_(ParticleTypes.f_123750_, player.m_20185_(), player.m_20186_() + 1.0D,
                    player.m_20189_(), 4, 0.35D, 0.5D, 0.35D, 0.0D);
        }
    }

    @Override
    public boolean m_6785_(double distanceToClosestPlayer) {
        return false;
    }

    @Override
    public boolean m_6673_(DamageSource source) {
        // Compares by identity against the single source from m_269291_().m_269318_(); every other
        // source is decided by super.
        return source == m_269291_().m_269318_() || super.m_6673_(source);
    }

    @Nullable
    @Override
    public AgeableMob m_142606_(ServerLevel level, AgeableMob mob) {
        return getBreedOffspring(level, mob);
    }
}
