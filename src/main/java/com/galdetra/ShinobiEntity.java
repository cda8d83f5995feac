/*
 * A village guard mob that keeps a synced look variant and specialization, a list of jutsu
 * lessons, a home post and a timed grudge against one attacker. Spawning or loading assigns the
 * specialization, and initialize rolls the variant and fills the arsenal with distinct indices
 * into JUTSU. arsenal() turns those indices into lessons unless a non-generalist specialization
 * supplies its own. Both target goals go through validTarget, and every m_8107_ call rechecks it
 * so stale targets are dropped. defendAgainst records the grudge that angryAt, m_7307_ and
 * validTarget read, and m_7380_ and m_7378_ persist all of this state under Shinobi-prefixed keys.
 */
package com.galdetra;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.MoveTowardsRestrictionGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

public final class ShinobiEntity extends PathfinderMob {
    /**
     * Number of look variants; initialize and the floorMod on load keep the synced VARIANT value
     * in 0..5.
     */
    public static final int VARIANTS = 6;
    /**
     * Registered through SynchedEntityData so the variant and specialization id set on the server
     * reach clients.
     */
    private static final EntityDataAccessor<Integer> VARIANT =
            SynchedEntityData.m_135353_(ShinobiEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<String> SPECIALIZATION =
            SynchedEntityData.m_135353_(ShinobiEntity.class, EntityDataSerializers.f_135030_);
    private static final int ARSENAL_SIZE = 6;
    /**
     * Twelve lesson names; arsenal stores indices into this list, so reordering it changes the
     * lessons of saved mobs.
     */
    private static final List<String> JUTSU = List.of(
            "water_bullet", "hidden_mist_jutsu", "wind_cutter", "gale_palm",
            "boulder_hurl", "water_clone", "paralysis_touch", "dynamic_entry",
            "fireball_jutsu", "phoenix_flower_jutsu", "leaf_whirlwind", "leaf_rising_wind");
    /**
     * Empty until initialize runs, then ARSENAL_SIZE distinct indices into JUTSU; an empty array
     * also tells initialize to roll a new variant.
     */
    private int[] arsenal = new int[0];
    /**
     * Set by every setSpecialization call, including loading, so m_6518_ keeps an already chosen
     * specialization instead of rolling one.
     */
    private boolean specializationAssigned;
    /**
     * UUID of the attacker last recorded by defendAgainst; the grudge holds only while level time
     * is below angryUntil.
     */
    private UUID aggressor;
    private long angryUntil;
    /**
     * validTarget ignores targets too far from this position, and m_8107_ fills it with the
     * current position if it is still null for a non-companion.
     */
    private BlockPos post;
    String village = "";

    public ShinobiEntity(EntityType<? extends ShinobiEntity> type, Level level) {
        super(type, level);
        m_21530_();
        // Every instance starts with a fresh KUNAI stack in the main hand.
        m_8061_(EquipmentSlot.MAINHAND, GaldeTra.KUNAI.get().m_7968_());
        m_21409_(EquipmentSlot.MAINHAND, 0F);
    }

    public static AttributeSupplier.Builder attributes() {
        return m_21552_().m_22268_(Attributes.f_22276_, 80D)
                .m_22268_(Attributes.f_22281_, 6D)
                .m_22268_(Attributes.f_22277_, 32D)
                .m_22268_(Attributes.f_22279_, 0.3D)
                .m_22268_(Attributes.f_22284_, 6D);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        f_19804_.m_135372_(VARIANT, 0);
        f_19804_.m_135372_(SPECIALIZATION, ShinobiSpecialization.GENERALIST.id());
    }

    public int variant() {
        return f_19804_.m_135370_(VARIANT);
    }

    public ShinobiSpecialization specialization() {
        return ShinobiSpecialization.fromId(f_19804_.m_135370_(SPECIALIZATION));
    }

    void setSpecialization(ShinobiSpecialization specialization) {
        f_19804_.m_135381_(SPECIALIZATION, specialization.id());
        specializationAssigned = true;
    }

    @Override
    protected Component m_5677_() {
        // The displayed type name follows the specialization's translation key, so it changes
        // whenever setSpecialization runs.
        return Component.m_237115_(specialization().translationKey());
    }

    void initialize() {
        // A full arsenal returns at once, which keeps the per-tick call cheap. Only an empty
        // arsenal rerolls the variant; a partial one loaded from a tag keeps its variant.
        if (arsenal.length == VARIANTS) return;
        if (arsenal.length == 0) f_19804_.m_135381_(VARIANT, f_19796_.m_188503_(VARIANTS));
        var available = new ArrayList<Integer>();
        for (int i = 0; i < JUTSU.size(); i++) available.add(i);
        // Removes by value rather than by index, so jutsu already held leave the pool.
        for (int chosen : arsenal) available.remove(Integer.valueOf(chosen));
        int existing = arsenal.length;
        // Pads with zeros up to ARSENAL_SIZE, and the loop overwrites only the new slots. Example:
        // a loaded [3, 7] leaves 10 candidates, and four of them are drawn into slots 2 to 5.
        arsenal = Arrays.copyOf(arsenal, ARSENAL_SIZE);
        for (int i = existing; i < arsenal.length; i++) {
            // remove(int) takes out the element at the drawn position and returns it, so no jutsu
            // is drawn twice.
            arsenal[i] = available.remove(f_19796_.m_188503_(available.size()));
        }
    }

    List<NpcTraining.Lesson> arsenal() {
        initialize();
        // Non-generalists use their specialization's fixed list; the random arsenal shapes only
        // generalists, although it is still filled first.
        if (specialization() != ShinobiSpecialization.GENERALIST) return specialization().arsenal();
        return Arrays.stream(arsenal).mapToObj(i -> new NpcTraining.Lesson("chakra", JUTSU.get(i))).toList();
    }

    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty,
                                  MobSpawnType reason, @Nullable SpawnGroupData group,
                                  @Nullable CompoundTag tag) {
        // Only when no earlier setSpecialization call happened is a specialization rolled from
        // every enum constant, generalist included.
        if (!specializationAssigned) {
            var types = ShinobiSpecialization.values();
            setSpecialization(types[f_19796_.m_188503_(types.length)]);
        }
        initialize();
        setPost(m_20183_());
        return super.m_6518_(level, difficulty, reason, group, tag);
    }

    void setPost(BlockPos position) {
        post = position.m_7949_();
        m_21446_(post, 32);
    }

    void onBefriended() {
        // Clearing the grudge makes angryAt false at once, so players count as allies again before
        // the companion goals are swapped in.
        aggressor = null;
        angryUntil = 0L;
        m_147271_();
        m_6710_(null);
        m_6703_(null);
        SasukeCompanions.updateGoals(this, f_21345_, f_21346_);
    }

    public boolean angryAt(Entity entity) {
        // False for null, for every entity when no aggressor is stored, and once level time
        // reaches angryUntil.
        return entity != null && entity.m_20148_().equals(aggressor)
                && m_9236_().m_46467_() < angryUntil;
    }

    void defendAgainst(LivingEntity attacker) {
        // Companions never hold grudges against players. Other guards ignore players for whom
        // m_7500_ or m_5833_ is true, and non-player allies.
        if (SasukeCompanions.isCompanion(this) && attacker instanceof Player) return;
        if (attacker instanceof Player player) {
            if (player.m_7500_() || player.m_5833_()) return;
        } else if (m_7307_(attacker)) return;
        aggressor = attacker.m_20148_();
        // Anger lasts 600 units of level time: hit at 1000, angry while time is below 1600. The
        // grudge is stored even when the attacker is not a valid target right now.
        angryUntil = m_9236_().m_46467_() + 600L;
        if (validTarget(attacker)) m_6710_(attacker);
    }

    /**
     * Shared filter for both target goals, defendAgainst and m_8107_. For non-companions a player
     * qualifies only inside its anger window and never while m_7500_ is true; other targets must
     * be an Enemy, the grudge holder, the last attacker, or a village invader.
     */
    boolean validTarget(LivingEntity target) {
        if (SasukeCompanions.isCompanion(this)) {
            // Companions skip the post and anger rules: they target nothing while staying, never a
            // creeper, and otherwise whatever SasukeCompanions allows.
            return !SasukeCompanions.staying(this)
                    && !(target instanceof Creeper)
                    && SasukeCompanions.canAttack(this, target);
        }
        // Targets must stay within 40 blocks of the post
        return target != null && target.m_6084_() && !target.m_5833_()
                && !m_7307_(target) && !(target instanceof Creeper)
                && (!(target instanceof Player player) || !player.m_7500_() && angryAt(player))
                && (target instanceof Enemy || target instanceof Player || angryAt(target)
                || target == m_21188_()
                || target instanceof VillageInvader invader && invader.isVillageInvader())
                && (post == null || target.m_20183_().m_123331_(post) <= 1600D);
    }

    @Override
    public boolean m_7307_(Entity other) {
        // Players count as allies only outside their anger window, so a grudge lets the guard
        // fight them and its expiry ends the fight.
        return other instanceof AbstractVillager || other instanceof IronGolem
                || other instanceof ShinobiEntity || ShindoNpcRelations.isFriendlyNpc(other)
                || other instanceof TamableAnimal pet && pet.m_21824_()
                || other instanceof Player player && !angryAt(player)
                || super.m_7307_(other);
    }

    @Override
    protected void m_8099_() {
        // Lower numbers take precedence: floating beats melee, and melee beats returning toward
        // the post area.
        f_21345_.m_25352_(0, new FloatGoal(this));
        f_21345_.m_25352_(1, new MeleeAttackGoal(this, 1.15D, true));
        f_21345_.m_25352_(2, new MoveTowardsRestrictionGoal(this, 1D));
        f_21345_.m_25352_(3, new WaterAvoidingRandomStrollGoal(this, 0.7D));
        f_21345_.m_25352_(4, new LookAtPlayerGoal(this, Player.class, 8F));
        f_21345_.m_25352_(5, new RandomLookAroundGoal(this));
        // Retaliation starts only when the last attacker also passes validTarget, so hits from
        // allies or from targets far from the post go unanswered.
        f_21346_.m_25352_(1, new HurtByTargetGoal(this) {
            @Override
            public boolean m_8036_() {
                return validTarget(ShinobiEntity.this.m_21188_()) && super.m_8036_();
            }
        });
        // Considers every LivingEntity and leaves the choice to validTarget.
        f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, LivingEntity.class, 10, true,
                false, ShinobiEntity.this::validTarget));
    }

    @Override
    public void m_8107_() {
        // Server side only: companions call m_147271_ and refresh their goals on every call,
        // before the parent update runs.
        if (!m_9236_().f_46443_ && SasukeCompanions.isCompanion(this)) {
            m_147271_();
            SasukeCompanions.updateGoals(this, f_21345_, f_21346_);
        }
        super.m_8107_();
        if (!m_9236_().f_46443_) {
            // Keeps the arsenal full even for mobs that never passed through m_6518_.
            initialize();
            if (post == null && !SasukeCompanions.isCompanion(this)) setPost(m_20183_());
            // Anger expiry, leaving post range or becoming a companion drops the current target
            // here, and navigation stops with it.
            if (m_5448_() != null && !validTarget(m_5448_())) {
                m_6710_(null);
                m_21573_().m_26573_();
            }
        }
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("ShinobiVariant", variant());
        tag.m_128385_("ShinobiArsenal", arsenal);
        tag.m_128359_("ShinobiSpecialization", specialization().id());
        tag.m_128359_("ShinobiVillage", village);
        // The post is saved as a long from m_121878_; both it and the aggressor are omitted when
        // null.
        if (post != null) tag.m_128356_("ShinobiPost", post.m_121878_());
        if (aggressor != null) tag.m_128362_("ShinobiAggressor", aggressor);
        tag.m_128356_("ShinobiAngryUntil", angryUntil);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // floorMod keeps any saved value in range: -1 becomes 5, and 7 becomes 1.
        f_19804_.m_135381_(VARIANT, Math.floorMod(tag.m_128451_("ShinobiVariant"), VARIANTS));
        setSpecialization(ShinobiSpecialization.fromId(tag.m_128461_("ShinobiSpecialization")));
        // Out-of-range and duplicate indices are dropped and at most six are kept, so [3, 3, 15,
        // 2] becomes [3, 2]; initialize later tops it up to six.
        arsenal = Arrays.stream(tag.m_128465_("ShinobiArsenal"))
                .filter(i -> i >= 0 && i < JUTSU.size()).distinct().limit(ARSENAL_SIZE).toArray();
        village = tag.m_128461_("ShinobiVillage");
        // setPost also reapplies the m_21446_ call, which assigning the field alone would not do.
        if (tag.m_128441_("ShinobiPost")) setPost(BlockPos.m_122022_(tag.m_128454_("ShinobiPost")));
        aggressor = tag.m_128403_("ShinobiAggressor") ? tag.m_128342_("ShinobiAggressor") : null;
        angryUntil = tag.m_128454_("ShinobiAngryUntil");
    }
}
