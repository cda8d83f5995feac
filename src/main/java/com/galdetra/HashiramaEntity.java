/*
 * Tamable Hashirama NPC with fixed attribute values and a rare spawn rule limited to villages. Its
 * movement goals combine combat, village-post return and owner following. Its target goals defend
 * itself and its owner, then hunt monsters that are not friendly NPCs. It never produces breeding
 * offspring.
 */
package com.galdetra;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.StructureTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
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
import net.minecraft.world.phys.AABB;

public class HashiramaEntity extends TamableAnimal {
    private static final ResourceLocation HASHIRAMA_CHAKRA = new ResourceLocation("galdetra", "hashirama_chakra");
    private static final String WOOD_DRAGON = "wood_dragon_bullet";
    private int woodDragonCooldown = 40;
    private boolean releaseWoodDragonKey;
    public HashiramaEntity(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }
    public static AttributeSupplier.Builder createAttributes() {
        // Starts from PathfinderMob's m_21552_ defaults and overrides six attributes with the
        // listed values.
        return PathfinderMob.m_21552_().m_22268_(Attributes.f_22276_, 250.0).m_22268_(Attributes.f_22279_, 0.31).m_22268_(Attributes.f_22277_, 32.0).m_22268_(Attributes.f_22281_, 12.0).m_22268_(Attributes.f_22284_, 10.0).m_22268_(Attributes.f_22278_, 0.35);
    }
    // Rare spawn: one in three, none alive within 96 blocks, and only inside a village.
    public static boolean checkSpawnRules(EntityType<? extends HashiramaEntity> type, ServerLevelAccessor level, MobSpawnType spawnType, BlockPos position, RandomSource random) {
        // The && chain short-circuits: first the block-below check for this type, then the
        // one-in-three m_188503_(3) roll, and only then the entity search in a box grown by 96
        // around the position and the structure tag lookup.
        return level.m_8055_(position.m_7495_()).m_60643_(level, position.m_7495_(), type) && random.m_188503_(3) == 0 && level.m_6443_(HashiramaEntity.class, new AABB(position).m_82400_(96), entity -> entity.m_6084_()).isEmpty() && level.m_6018_().m_215010_().m_220491_(position, StructureTags.f_215889_).m_73603_();
    }
    @Override protected void m_8099_() {
        // Lower numbers take precedence. Floating is 0, sitting and returning to post share 1, and
        // melee at 2 outranks following the owner at 3, so a fight is not abandoned to follow.
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(1, new SitWhenOrderedToGoal(this));
        this.f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.3, true));
        this.f_21345_.m_25352_(1, new VillageGuardEvents.ReturnToPostGoal(this));
        this.f_21345_.m_25352_(3, new VillageGuardEvents.GuardAwareFollowOwnerGoal(this, 1.15, 5.0F, 2.0F, false));
        this.f_21345_.m_25352_(5, new RandomStrollGoal(this, 0.9));
        this.f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
        // Targeting order: whoever hurt it, then whoever hurt its owner, then its owner's target.
        // Last comes the nearest visible Monster, checked on a random interval of 10, with
        // friendly NPCs filtered out.
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        this.f_21346_.m_25352_(2, new OwnerHurtByTargetGoal(this));
        this.f_21346_.m_25352_(3, new OwnerHurtTargetGoal(this));
        this.f_21346_.m_25352_(4, new NearestAttackableTargetGoal<>(this, Monster.class, 10, true, false, target -> !ShindoNpcRelations.isFriendlyNpc(target)));
    }
    @Override public void m_8107_() { super.m_8107_(); }
    @Override public boolean m_6785_(double distanceToClosestPlayer) { return false; }
    /**
     * Always null, so m_142606_ never yields offspring.
     */
    @Nullable public HashiramaEntity getBreedOffspring(ServerLevel level, AgeableMob partner) { return null; }
    @Nullable @Override public AgeableMob m_142606_(ServerLevel level, AgeableMob mob) { return getBreedOffspring(level, mob); }
}
