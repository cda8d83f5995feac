/*
 * Abstract tamable NPC base that supplies a shared attribute builder, a spawn predicate, its goal
 * lists and a set of overridable Rasengan hooks. Subclasses change the ability key, damage or
 * size, or turn the Rasengan off, by overriding the small hook methods. isRasenganActive reads the
 * live state from the "chakra" power holder returned by FiftyJutsuEvents.holder. Breeding yields
 * no offspring unless a subclass overrides getBreedOffspring.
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

/**
 * Living body shared by NPCs that can use the Rasengan through their Palladium chakra power holder.
 */
public abstract class RasenganNpcEntity extends TamableAnimal {
    private static final ResourceLocation NARUTO_CHAKRA = new ResourceLocation("galdetra", "naruto_chakra");
    private static final int RASENGAN_COOLDOWN = 100;
    private static final int ACTIVE_DURATION = 45;
    private static final float RASENGAN_DAMAGE = 20.0F;

    private int rasenganCooldown = 30;
    private int rasenganTicks;

    protected RasenganNpcEntity(EntityType<? extends TamableAnimal> type, Level level) { super(type, level); }

    /**
     * Starts from PathfinderMob.m_21552_ and sets six base attribute values shared by every
     * subclass that registers this builder.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.m_21552_()
                .m_22268_(Attributes.f_22276_, 200.0)
                .m_22268_(Attributes.f_22279_, 0.32)
                .m_22268_(Attributes.f_22277_, 28.0)
                .m_22268_(Attributes.f_22281_, 10.0)
                .m_22268_(Attributes.f_22284_, 6.0)
                .m_22268_(Attributes.f_22278_, 0.2);
    }

    public static boolean checkSpawnRules(EntityType<? extends RasenganNpcEntity> type, ServerLevelAccessor level,
                                          MobSpawnType reason, BlockPos pos, RandomSource random) {
        // All four checks must pass: the block below pos must accept this type, a draw of
        // m_188503_(3) must come out 0, no live RasenganNpcEntity of the same type may be inside a
        // box reaching 96 blocks from pos on each axis, and the structure lookup for
        // StructureTags.f_215889_ at pos must satisfy m_73603_. The box query finds every subclass
        // instance, but the predicate keeps only those whose type equals type, so different NPC
        // types do not block each other's spawns.
        return level.m_8055_(pos.m_7495_()).m_60643_(level, pos.m_7495_(), type) && random.m_188503_(3) == 0
                && level.m_6443_(RasenganNpcEntity.class, new AABB(pos).m_82400_(96.0),
                entity -> entity.m_6084_() && entity.m_6095_() == type).isEmpty()
                && level.m_6018_().m_215010_().m_220491_(pos, StructureTags.f_215889_)
                        .m_73603_();
    }

    @Override
    protected void m_8099_() {
        f_21345_.m_25352_(0, new FloatGoal(this));
        f_21345_.m_25352_(1, new SitWhenOrderedToGoal(this));
        f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.3, true));
        // ReturnToPostGoal shares priority 1 with SitWhenOrderedToGoal, so neither ranks above the
        // other; both rank above melee attack at 2 and owner following at 3.
        f_21345_.m_25352_(1, new VillageGuardEvents.ReturnToPostGoal(this));
        f_21345_.m_25352_(3, new VillageGuardEvents.GuardAwareFollowOwnerGoal(this, 1.15, 5.0F, 2.0F, false));
        f_21345_.m_25352_(5, new RandomStrollGoal(this, 0.9));
        f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 8.0F));
        f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
        // Targeting goals in f_21346_ rank retaliation first, then the owner's attacker, then the
        // owner's target, and finally nearby Monster instances.
        f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        f_21346_.m_25352_(2, new OwnerHurtByTargetGoal(this));
        f_21346_.m_25352_(3, new OwnerHurtTargetGoal(this));
        // The predicate skips any monster that ShindoNpcRelations.isFriendlyNpc reports as
        // friendly, so this goal never picks such an entity as a target.
        f_21346_.m_25352_(4, new NearestAttackableTargetGoal<>(this, Monster.class, 10, true, false,
                target -> !ShindoNpcRelations.isFriendlyNpc(target)));
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
    }

    /**
     * Hook: returning false makes isRasenganActive report false without consulting the power
     * holder.
     */
    protected boolean usesRasengan() { return true; }

    protected ResourceLocation rasenganPower() { return NARUTO_CHAKRA; }
    /**
     * Key used to look up the ability inside the chakra holder; an override must match a key
     * present there or isRasenganActive stays false.
     */
    protected String rasenganAbility() { return "rasengan"; }
    protected float rasenganDamage() { return RASENGAN_DAMAGE; }
    /**
     * Base Rasengan size of 0.23, public so code outside the entity can read it; subclasses may
     * override it.
     */
    public float rasenganSize() { return 0.23F; }

    /**
     * Returns null when FiftyJutsuEvents.holder finds no "chakra" holder for this entity;
     * otherwise whatever the holder's abilities yield for rasenganAbility(), which
     * isRasenganActive treats as absent when null.
     */
    private AbilityInstance ensurePalladiumRasengan() {
        IPowerHolder holder = FiftyJutsuEvents.holder(this, "chakra");
        return holder == null ? null : holder.getAbilities().get(rasenganAbility());
    }

    /**
     * True only when usesRasengan() allows it, the ability instance exists and it reports enabled;
     * the ability is looked up afresh on each call.
     */
    public boolean isRasenganActive() {
        if (!usesRasengan()) return false;
        AbilityInstance ability = ensurePalladiumRasengan();
        return ability != null && ability.isEnabled();
    }

    @Override public boolean m_6785_(double distanceToClosestPlayer) { return false; }

    @Nullable
    public RasenganNpcEntity getBreedOffspring(ServerLevel level, AgeableMob partner) { return null; }

    /**
     * Delegates to getBreedOffspring so subclasses can narrow the return type to their own class;
     * the base version returns null.
     */
    @Nullable
    @Override
    public AgeableMob m_142606_(ServerLevel level, AgeableMob partner) {
        return getBreedOffspring(level, partner);
    }
}
