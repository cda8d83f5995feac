/*
 * Defines a tameable ninja companion that spawns rarely, wields two kunai, guards or follows its
 * owner, and uses chakra abilities from the Palladium power system. Taming happens through the
 * flower hook in CharacterRelationship or by giving it the Icha Icha item, and the owner toggles
 * sit or follow with an empty hand. Ability use goes through the power holder that
 * FiftyJutsuEvents returns for "chakra", reached through the chidori ability instance. Protected
 * hook methods return the ability id, damage, duration, power id and feature flags, so a subclass
 * can change them without touching the logic.
 */
package com.galdetra;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.StructureTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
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
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.ability.AbilityInstance;

public class KakashiEntity extends TamableAnimal {
    private static final ResourceLocation KAKASHI_CHAKRA = new ResourceLocation("galdetra", "kakashi_chakra");
    /**
     * Also returned by chidoriElectrocutionDuration, so changing it changes that value too.
     */
    private static final int CHIDORI_COOLDOWN = 100;
    private static final int ACTIVE_DURATION = 38;
    private static final float CHIDORI_DAMAGE = 16.0F;
    private int chidoriCooldown = 35;
    private int chidoriTicks;
    private int fireballCooldown = 25;
    /**
     * Set by tickFireballJutsu right after it presses the fireball ability.
     */
    private boolean releaseFireballKey;

    public KakashiEntity(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
        // Both hands start with a fresh KUNAI stack on every construction.
        m_8061_(EquipmentSlot.MAINHAND, GaldeTra.KUNAI.get().m_7968_());
        m_8061_(EquipmentSlot.OFFHAND, GaldeTra.KUNAI.get().m_7968_());
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.m_21552_().m_22268_(Attributes.f_22276_, 125.0D)
                .m_22268_(Attributes.f_22279_, 0.31D).m_22268_(Attributes.f_22277_, 24.0D)
                .m_22268_(Attributes.f_22281_, 8.0D).m_22268_(Attributes.f_22284_, 8.0D)
                .m_22268_(Attributes.f_22278_, 0.25D);
    }

    public static boolean checkSpawnRules(EntityType<? extends KakashiEntity> type, ServerLevelAccessor level,
            MobSpawnType spawnType, BlockPos position, RandomSource random) {
        // All four must hold: the block below accepts this type, a random m_188503_(3) roll
        // returns 0, no live KakashiEntity is inside the box grown by 96 around the position, and
        // the structure query for StructureTags.f_215889_ gives an m_73603_ result.
        return level.m_8055_(position.m_7495_()).m_60643_(level, position.m_7495_(), type)
                && random.m_188503_(3) == 0
                && level.m_6443_(KakashiEntity.class, new AABB(position).m_82400_(96.0),
                entity -> entity.m_6084_()).isEmpty()
                && level.m_6018_().m_215010_().m_220491_(position,
                        StructureTags.f_215889_).m_73603_();
    }

    @Override
    protected void m_8099_() {
        // Lower numbers run first; SitWhenOrderedToGoal and ReturnToPostGoal share priority 1.
        f_21345_.m_25352_(0, new FloatGoal(this));
        f_21345_.m_25352_(1, new SitWhenOrderedToGoal(this));
        f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.25D, true));
        f_21345_.m_25352_(1, new VillageGuardEvents.ReturnToPostGoal(this));
        f_21345_.m_25352_(3, new VillageGuardEvents.GuardAwareFollowOwnerGoal(this, 1.15D, 5.0F, 2.0F, false));
        f_21345_.m_25352_(5, new RandomStrollGoal(this, 0.85D));
        f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 8.0F));
        f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
        f_21346_.m_25352_(1, new HurtByTargetGoal(this).m_26044_());
        f_21346_.m_25352_(2, new OwnerHurtByTargetGoal(this));
        f_21346_.m_25352_(3, new OwnerHurtTargetGoal(this));
        // Any Monster is a target except those ShindoNpcRelations treats as friendly NPCs.
        f_21346_.m_25352_(4, new NearestAttackableTargetGoal<>(this, Monster.class, 10, true, false, target ->
                !ShindoNpcRelations.isFriendlyNpc(target)));
    }

    @Override
    public InteractionResult m_6071_(Player player, InteractionHand hand) {
        // The flower hook is checked first, so a handled flower interaction never reaches the Icha
        // Icha or sit logic.
        if (CharacterRelationship.tryFlowerTaming(this, player, hand)) {
            return InteractionResult.m_19078_(m_9236_().f_46443_);
        }
        // Only an untamed Kakashi accepts the item; subclasses can turn this off through
        // acceptsIchaIcha. The stack shrinks only when the player's f_35937_ ability flag is
        // false.
        if (acceptsIchaIcha() && !m_21824_() && player.m_21120_(hand).m_150930_(GaldeTra.ICHA_ICHA.get())) {
            if (!m_9236_().f_46443_) {
                if (!player.m_150110_().f_35937_) {
                    player.m_21120_(hand).m_41774_(1);
                }
                m_21828_(player);
                FriendshipAwakening.befriended(player, this);
                m_21573_().m_26573_();
                m_6710_(null);
                m_9236_().m_7605_(this, (byte) 7);
                player.m_5661_(Component.m_237110_("message.galdetra.kakashi.companion", m_5446_()), true);
            }
            return InteractionResult.m_19078_(m_9236_().f_46443_);
        }
        // An owner with an empty hand flips the m_21827_ state and stops navigation; the message
        // key follows the new state.
        if (m_21824_() && m_21830_(player) && player.m_21120_(hand).m_41619_()) {
            if (!m_9236_().f_46443_) {
                m_21839_(!m_21827_());
                m_21573_().m_26573_();
                player.m_5661_(Component.m_237110_(m_21827_()
                        ? "message.galdetra.kakashi.stay" : "message.galdetra.kakashi.follow", m_5446_()), true);
            }
            return InteractionResult.m_19078_(m_9236_().f_46443_);
        }
        return super.m_6071_(player, hand);
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
    }

    protected void spawnChidoriParticles(int count) {
        if (!(m_9236_() instanceof ServerLevel server)) {
            return;
        }
        Vec3 look = m_20154_();
        // right is the horizontal perpendicular of look: for look (0, 0, 1) it is (-1, 0, 0), and
        // scaling by -0.38 shifts the hand 0.38 toward +X.
        Vec3 right = new Vec3(-look.f_82481_, 0.0D, look.f_82479_).m_82541_();
        Vec3 hand = m_20182_().m_82520_(0.0D, m_20206_() * 0.575D, 0.0D)
                .m_82549_(right.m_82490_(-0.38D))
                .m_82549_(look.m_82490_(0.25D));
        server.m_8767_(ParticleTypes.f_175830_, hand.f_82479_, hand.f_82480_, hand.f_82481_,
                count, 0.22D, 0.22D, 0.22D, 0.08D);
        // The second burst uses a quarter of the count, with at least 1: count 10 gives 2 and
        // count 3 gives 1.
        server.m_8767_(ParticleTypes.f_123745_, hand.f_82479_, hand.f_82480_, hand.f_82481_,
                Math.max(1, count / 4), 0.12D, 0.12D, 0.12D, 0.015D);
    }

    protected void tickFireballJutsu() {
        if (m_21827_()) {
            return;
        }
        LivingEntity target = m_5448_();
        // No cast while Chidori is enabled or its key is held, so the two abilities are never
        // pressed together.
        if (target == null || !target.m_6084_() || !m_142582_(target) || fireballCooldown > 0
                || isPalladiumChidoriActive() || isPalladiumChidoriPressed()) {
            return;
        }
        double distance = m_20280_(target);
        // The m_20280_ value must lie between 25 and 484 inclusive.
        if (distance < 25.0D || distance > 484.0D) {
            return;
        }
        m_21563_().m_24960_(target, 90.0F, 90.0F);
        // Only works if the fireball ability sits in the same holder as the Chidori ability;
        // otherwise nothing is pressed, yet the cooldown is still set.
        setPalladiumAbilityPressed("fireball_jutsu", true);
        releaseFireballKey = true;
        fireballCooldown = 70;
    }

    /**
     * Protected hooks that a subclass may override to reuse this behaviour with another ability
     * id, damage, power or item rule.
     */
    protected String chidoriAbilityId() {
        return "chidori";
    }

    protected float chidoriDamage() {
        return CHIDORI_DAMAGE;
    }

    protected int chidoriElectrocutionDuration() {
        return KakashiEntity.CHIDORI_COOLDOWN;
    }

    protected ResourceLocation chakraPowerId() {
        return KAKASHI_CHAKRA;
    }

    protected boolean usesFireballJutsu() {
        return true;
    }

    protected boolean acceptsIchaIcha() {
        return true;
    }

    /**
     * Returns null when there is no chakra holder or no ability with chidoriAbilityId in it.
     */
    private AbilityInstance ensurePalladiumChidori() {
        IPowerHolder holder = FiftyJutsuEvents.holder(this, "chakra");
        return holder == null ? null : holder.getAbilities().get(chidoriAbilityId());
    }

    protected boolean isPalladiumChidoriActive() {
        AbilityInstance ability = ensurePalladiumChidori();
        return ability != null && ability.isEnabled();
    }

    protected boolean isPalladiumChidoriPressed() {
        AbilityInstance ability = ensurePalladiumChidori();
        return ability != null && ability.keyPressed;
    }

    protected void setPalladiumAbilityPressed(String abilityId, boolean pressed) {
        AbilityInstance chidori = ensurePalladiumChidori();
        IPowerHolder holder = chidori == null ? null : chidori.getHolder();
        // Every ability lookup goes through the chidori instance's holder, so if the chidori
        // ability is missing, no ability id can be pressed.
        AbilityInstance ability = holder == null ? null : holder.getAbilities().get(abilityId);
        if (ability != null && ability.isUnlocked()) {
            ability.keyPressed(this, pressed);
        }
    }

    /**
     * Returns no offspring; the m_142606_ override forwards here.
     */
    public KakashiEntity getBreedOffspring(ServerLevel serverLevel, AgeableMob ageableMob) {
        return null;
    }

    /**
     * Always false for any distance.
     */
    @Override
    public boolean m_6785_(double distance) {
        return false;
    }

    @Override
    public AgeableMob m_142606_(ServerLevel level, AgeableMob partner) {
        return getBreedOffspring(level, partner);
    }

}
