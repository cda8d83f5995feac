/*
 * Builds a tamable NPC by defining its attributes, a static spawn check and its goal and target
 * lists. Whether its rasengan is active is read from the power holder that FiftyJutsuEvents.holder
 * returns for the key chakra. ability() yields null when there is no holder, and isRasenganActive
 * treats a null ability as inactive. It produces no breeding offspring and returns false from
 * m_6785_ for every distance.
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
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.ability.AbilityInstance;

public final class MinatoEntity extends TamableAnimal {

    private static final ResourceLocation MINATO_CHAKRA = new ResourceLocation("galdetra", "minato_chakra");
    private static final int RASENGAN_COOLDOWN = 90;
    private static final int FLYING_RAIJIN_COOLDOWN = 120;

    private int rasenganCooldown = 30;
    private int rasenganTicks;
    private int flyingRaijinCooldown = 50;
    private boolean releaseFlyingRaijin;

    public MinatoEntity(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Starts from the PathfinderMob base builder and sets six attribute values on top of it.
        return PathfinderMob.m_21552_()
                .m_22268_(Attributes.f_22276_, 200.0d)
                .m_22268_(Attributes.f_22279_, 0.36d)
                .m_22268_(Attributes.f_22277_, 32.0d)
                .m_22268_(Attributes.f_22281_, 12.0d)
                .m_22268_(Attributes.f_22284_, 10.0d)
                .m_22268_(Attributes.f_22278_, 0.30d);
    }

    /**
     * Follows the same four-part short-circuit check as the Mei rule, but uses a roll passing only
     * when m_188503_(4) returns 0 and a search box inflated by 128. Any MinatoEntity passing
     * m_6084_ inside that box blocks the spawn. The reason argument is not used.
     */
    public static boolean checkSpawnRules(
            EntityType<? extends MinatoEntity> type,
            ServerLevelAccessor level,
            MobSpawnType reason,
            BlockPos position,
            RandomSource random
    ) {
        // Only one Minato within 128 blocks, and only inside a structure of the tag.
        return level.m_8055_(position.m_7495_()).m_60643_(level, position.m_7495_(), type)
                && random.m_188503_(4) == 0
                && level.m_6443_(MinatoEntity.class, new AABB(position).m_82400_(128.0d), entity -> entity.m_6084_()).isEmpty()
                && level.m_6018_()
                        .m_215010_()
                        .m_220491_(position, StructureTags.f_215889_)
                        .m_73603_();
    }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(1, new SitWhenOrderedToGoal(this));
        this.f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.35d, true));
        // Shares priority 1 with SitWhenOrderedToGoal. Goals with lower numbers win when their
        // flags conflict.
        this.f_21345_.m_25352_(1, new VillageGuardEvents.ReturnToPostGoal(this));
        this.f_21345_.m_25352_(3, new VillageGuardEvents.GuardAwareFollowOwnerGoal(this, 1.2d, 5.0f, 2.0f, false));
        this.f_21345_.m_25352_(5, new RandomStrollGoal(this, 0.95d));
        this.f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 8.0f));
        this.f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
        // Target goals are tried in order: whoever hurt this entity, then whoever hurt the owner,
        // then the owner's target, and last any Monster.
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this).m_26044_());
        this.f_21346_.m_25352_(2, new OwnerHurtByTargetGoal(this));
        this.f_21346_.m_25352_(3, new OwnerHurtTargetGoal(this));
        this.f_21346_.m_25352_(4, new NearestAttackableTargetGoal<>(
                this,
                Monster.class,
                10,
                true,
                false,
                target -> !ShindoNpcRelations.isFriendlyNpc(target)
        ));
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
    }

    /**
     * Looks up the holder again on every call; nothing is cached on the entity.
     */
    private IPowerHolder ensurePower() {
        return FiftyJutsuEvents.holder(this, "chakra");
    }

    private AbilityInstance ability(String identifier) {
        IPowerHolder holder = ensurePower();
        // Null either when there is no holder or when the holder's ability map has no entry for
        // the identifier.
        return holder == null ? null : holder.getAbilities().get(identifier);
    }

    public boolean isRasenganActive() {
        AbilityInstance ability = ability("rasengan");
        // True only if the ability exists and is enabled.
        return ability != null && ability.isEnabled();
    }

    @Override
    public boolean m_6785_(double distanceToClosestPlayer) {
        return false;
    }

    @Nullable
    public MinatoEntity getBreedOffspring(ServerLevel level, AgeableMob partner) {
        // Always null. m_142606_ delegates here, so that path also returns null.
        return null;
    }

    @Override
    @Nullable
    public AgeableMob m_142606_(ServerLevel level, AgeableMob mate) {
        return getBreedOffspring(level, mate);
    }
}
