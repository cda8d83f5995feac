/*
 * A tamable guard mob that always holds an adamantine staff, which it gets when built and again
 * after loading if its main hand is empty. Its goal lists mix owner following, sitting, a
 * return-to-post goal from VillageGuardEvents and melee combat against monsters. The target filter
 * uses ShindoNpcRelations so that friendly NPCs are spared. A static rule limits where it spawns,
 * and it cannot breed.
 */
package com.galdetra;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.StructureTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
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

public class HiruzenEntity extends TamableAnimal {
    private int fireballCooldown = 40;

    public HiruzenEntity(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
        // Equipping in the constructor means that every newly built entity starts out holding the
        // staff.
        equipStaff();
    }

    private void equipStaff() {
        m_8061_(EquipmentSlot.MAINHAND, GaldeTra.ADAMANTINE_STAFF.get().m_7968_());
        m_21409_(EquipmentSlot.MAINHAND, 0.0F);
    }

    /**
     * After saved data is read, the staff is put back only when the loaded main-hand stack is
     * empty, so any other saved item is kept.
     */
    @Override public void m_7378_(CompoundTag tag) { super.m_7378_(tag); if (m_21205_().m_41619_()) equipStaff(); }
    public static AttributeSupplier.Builder createAttributes() {
        // Layers six attribute values onto the PathfinderMob base builder. The caller must
        // register this supplier for the entity type.
        return PathfinderMob.m_21552_().m_22268_(Attributes.f_22276_, 100.0D)
                .m_22268_(Attributes.f_22279_, 0.31D).m_22268_(Attributes.f_22277_, 32.0D)
                .m_22268_(Attributes.f_22281_, 12.0D).m_22268_(Attributes.f_22284_, 10.0D)
                .m_22268_(Attributes.f_22278_, 0.35D);
    }

    // Spawns only inside villages, with no other living Hiruzen within 96 blocks
    public static boolean checkSpawnRules(EntityType<? extends HiruzenEntity> type,
                                          ServerLevelAccessor level, MobSpawnType spawnType,
                                          BlockPos pos, RandomSource random) {
        // All four conditions must hold. Because && stops at the first false one, the entity
        // search within 96 blocks and the structure lookup run only after the block check and the
        // random draw of 0 from m_188503_(3) have passed.
        return level.m_8055_(pos.m_7495_()).m_60643_(level, pos.m_7495_(), type)
                && random.m_188503_(3) == 0
                && level.m_6443_(HiruzenEntity.class, new AABB(pos).m_82400_(96.0),
                HiruzenEntity::m_6084_).isEmpty()
                && level.m_6018_().m_215010_().m_220491_(
                        pos, StructureTags.f_215889_).m_73603_();
    }

    /**
     * A lower number means a higher priority. Sitting and ReturnToPostGoal share priority 1, and
     * melee at 2 outranks following the owner at 3.
     */
    @Override protected void m_8099_() {
        f_21345_.m_25352_(0, new FloatGoal(this));
        f_21345_.m_25352_(1, new SitWhenOrderedToGoal(this));
        f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.3D, true));
        f_21345_.m_25352_(1, new VillageGuardEvents.ReturnToPostGoal(this));
        f_21345_.m_25352_(3, new VillageGuardEvents.GuardAwareFollowOwnerGoal(this, 1.15D, 5.0F, 2.0F, false));
        f_21345_.m_25352_(5, new RandomStrollGoal(this, 0.9D));
        f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 8.0F));
        f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
        // Targeting first answers attackers, then whoever hurt the owner, then whatever the owner
        // attacks, and only then nearby monsters.
        f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        f_21346_.m_25352_(2, new OwnerHurtByTargetGoal(this));
        f_21346_.m_25352_(3, new OwnerHurtTargetGoal(this));
        // Monsters are checked at a random interval of 10, must be visible, and are skipped when
        // ShindoNpcRelations counts them as a friendly NPC.
        f_21346_.m_25352_(4, new NearestAttackableTargetGoal<>(this, Monster.class, 10, true,
                false, target -> !ShindoNpcRelations.isFriendlyNpc(target)));
    }

    @Override public void m_8107_() {
        super.m_8107_();
    }

    /**
     * Returns false whatever the distance.
     */
    @Override public boolean m_6785_(double distanceToClosestPlayer) { return false; }
    @Nullable public HiruzenEntity getBreedOffspring(ServerLevel level, AgeableMob partner) { return null; }
    /**
     * Delegates to getBreedOffspring, which always yields null, so breeding produces no child.
     */
    @Override @Nullable public AgeableMob m_142606_(ServerLevel level, AgeableMob mob) { return getBreedOffspring(level, mob); }
}
