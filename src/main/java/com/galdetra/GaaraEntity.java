/*
 * Tamable combat mob that guards its post, follows its owner and fights monsters. Its AI goals and
 * spawn rule are set up here. It never breeds, and m_6785_ always returns false.
 */
package com.galdetra;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.StructureTags;
import net.minecraft.util.RandomSource;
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
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class GaaraEntity extends TamableAnimal {
    private int sandCooldown = 40;
    private LivingEntity sandTarget;
    private Vec3 sandAnchor;
    private int sandTicks;

    public GaaraEntity(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Starts from the PathfinderMob defaults and overrides six attribute base values.
        return PathfinderMob.m_21552_().m_22268_(Attributes.f_22276_, 100.0)
                .m_22268_(Attributes.f_22279_, 0.31).m_22268_(Attributes.f_22277_, 32.0)
                .m_22268_(Attributes.f_22281_, 12.0).m_22268_(Attributes.f_22284_, 10.0)
                .m_22268_(Attributes.f_22278_, 0.35);
    }

    // Rare spawn inside a village, only when no other living Gaara is within 96 blocks
    public static boolean checkSpawnRules(EntityType<? extends GaaraEntity> type,
            ServerLevelAccessor level, MobSpawnType spawnType, BlockPos pos, RandomSource random) {
        // All five conditions must hold, in order: the biome tag matches, the block below allows
        // this type to spawn, a 1-in-3 roll passes, no living instance is in the box grown by 96
        // around pos, and the structure lookup for the tag succeeds. The && chain short-circuits,
        // so the cheap checks run before the costly entity and structure searches.
        return level.m_204166_(pos).m_203565_(Biomes.f_48203_) && level.m_8055_(pos.m_7495_())
                .m_60643_(level, pos.m_7495_(), type) && random.m_188503_(3) == 0
                && level.m_6443_(GaaraEntity.class, new AABB(pos).m_82400_(96.0),
                entity -> entity.m_6084_()).isEmpty() && level.m_6018_().m_215010_()
                .m_220491_(pos, StructureTags.f_215889_).m_73603_();
    }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(1, new SitWhenOrderedToGoal(this));
        this.f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.3D, true));
        this.f_21345_.m_25352_(1, new VillageGuardEvents.ReturnToPostGoal(this));
        this.f_21345_.m_25352_(3, new VillageGuardEvents.GuardAwareFollowOwnerGoal(this, 1.15D, 5.0F, 2.0F, false));
        this.f_21345_.m_25352_(5, new RandomStrollGoal(this, 0.9D));
        this.f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        this.f_21346_.m_25352_(2, new OwnerHurtByTargetGoal(this));
        this.f_21346_.m_25352_(3, new OwnerHurtTargetGoal(this));
        // Monster targeting rechecks at an interval of 10 and requires line of sight. The
        // predicate spares friendly NPCs even when they are monsters.
        this.f_21346_.m_25352_(4, new NearestAttackableTargetGoal<>(this, Monster.class,
                10, true, false, target -> !ShindoNpcRelations.isFriendlyNpc(target)));
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
    }

    @Override
    public boolean m_6785_(double distanceToClosestPlayer) {
        return false;
    }

    @Nullable
    public GaaraEntity getBreedOffspring(ServerLevel level, AgeableMob partner) {
        return null;
    }

    @Nullable
    @Override
    public AgeableMob m_142606_(ServerLevel level, AgeableMob mob) {
        return getBreedOffspring(level, mob);
    }
}
