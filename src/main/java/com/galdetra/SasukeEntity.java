/*
 * Defines a boss monster that fights in melee, hunts four other entity classes and shows a boss
 * bar to the players tracking it. Once m_21223_ drops to half of m_21233_, it switches into a
 * Susanoo phase that enlarges its dimensions, equips Susanoo weapons and cuts incoming damage. The
 * phase flag lives in synced entity data and is saved to NBT as SusanooPhase, and every change to
 * it recomputes the size so both sides agree. Subclasses can supply their own boss weapon, name
 * key, bar color and Susanoo weapons, and can forbid the phase. A separate ability loop drives
 * three Palladium abilities by pressing and releasing their keys on the chakra power holder.
 */
package com.galdetra;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.StructureTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.threetag.palladium.power.IPowerHolder;

import org.jetbrains.annotations.Nullable;

public class SasukeEntity extends Monster {
    /**
     * Synced boolean, registered as false, that marks the Susanoo phase; size, damage, drops,
     * saving and loading all read it.
     */
    private static final EntityDataAccessor<Boolean> SUSANOO_PHASE =
            SynchedEntityData.m_135353_(SasukeEntity.class, EntityDataSerializers.f_135035_);
    /**
     * Scale applied to dimensions during the phase, about 4.44, so a height of 1.8 becomes 8.0.
     */
    private static final float SUSANOO_ENTITY_SCALE = 80.0F / 18.0F;

    /**
     * Which Palladium ability the ability loop is currently holding; NONE means no key is pressed.
     */
    private enum AbilityState {
        NONE, AMATERASU, CHIDORI, ONYX_CHIDORI
    }

    private final ResourceLocation chakraPower;
    /**
     * Ticks to wait after any ability ends before another may start; the first ability only waits
     * the initial 30.
     */
    private static final int ABILITY_COOLDOWN = 70;
    private AbilityState activeAbility = AbilityState.NONE;
    /**
     * Ticks spent in the running ability, reset to 0 on start and finish; it bounds each ability's
     * length.
     */
    private int abilityTicks;
    private int abilityCooldown = 30;
    /**
     * Built once per entity; its visibility, progress, name and viewers are kept current by the
     * overrides below.
     */
    private final ServerBossEvent bossEvent;

    /**
     * Uses Sasuke's translation key and power id.
     */
    public SasukeEntity(EntityType<? extends SasukeEntity> type, Level level) {
        this(type, level, "entity.galdetra.sasuke", "sasuke_chakra");
    }

    /**
     * For subclasses that keep the purple bar.
     */
    protected SasukeEntity(EntityType<? extends Monster> type, Level level, String bossTranslationKey, String chakraPowerId) {
        this(type, level, bossTranslationKey, chakraPowerId, BossEvent.BossBarColor.PURPLE);
    }

    /**
     * Builds the power id in the galdetra namespace and a boss bar with progress overlay from the
     * given name key and color.
     */
    protected SasukeEntity(EntityType<? extends Monster> type, Level level, String bossTranslationKey, String chakraPowerId,
                           BossEvent.BossBarColor bossBarColor) {
        super(type, level);
        this.chakraPower = new ResourceLocation("galdetra", chakraPowerId);
        this.bossEvent = new ServerBossEvent(Component.m_237115_(bossTranslationKey), bossBarColor, BossEvent.BossBarOverlay.PROGRESS);
        this.m_21530_();
    }

    /**
     * Base monster attributes with six values overridden.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 250.0D)
                .m_22268_(Attributes.f_22279_, 0.32D)
                .m_22268_(Attributes.f_22277_, 40.0D)
                .m_22268_(Attributes.f_22281_, 12.0D)
                .m_22268_(Attributes.f_22284_, 10.0D)
                .m_22268_(Attributes.f_22278_, 0.45D);
    }

    public static boolean checkSpawnRules(EntityType<? extends SasukeEntity> type, ServerLevelAccessor level, MobSpawnType spawnType, BlockPos position, RandomSource random) {
        // Natural and chunk-generation spawns must pass all of these: outside the tagged
        // structure, exactly at the heightmap top ignoring leaves, the plain monster rules, a 1 in
        // 20 roll, and no matching SasukeEntity in a box widened by 256 around the position.
        if (spawnType == MobSpawnType.NATURAL || spawnType == MobSpawnType.CHUNK_GENERATION) {
            boolean inVillage = level.m_6018_().m_215010_().m_220491_(position, StructureTags.f_215889_).m_73603_();
            return !inVillage
                    && level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, position).m_123342_() == position.m_123342_()
                    && Monster.m_219013_(type, level, spawnType, position, random)
                    && random.m_188503_(20) == 0
                    && level.m_6443_(SasukeEntity.class, new AABB(position).m_82400_(256.0D), entity -> entity.m_6084_()).isEmpty();
        }
        // Every other spawn reason only needs the plain monster rules.
        return Monster.m_219013_(type, level, spawnType, position, random);
    }

    /**
     * Lower numbers run first; retaliation targeting sits at 1, and the four enemy classes share
     * priority 2.
     */
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.25D, true));
        this.f_21345_.m_25352_(5, new RandomStrollGoal(this, 0.9D));
        this.f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 12.0F));
        this.f_21345_.m_25352_(7, new RandomLookAroundGoal(this));

        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, NarutoEntity.class, true));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, KakashiEntity.class, true));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, TsunadeEntity.class, true));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, HinataEntity.class, true));

    }

    @Override
    @Nullable
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty,
                                  MobSpawnType reason, @Nullable SpawnGroupData spawnData, @Nullable CompoundTag dataTag) {
        // Equips the boss weapon before the superclass finishes spawn setup.
        this.m_8061_(EquipmentSlot.MAINHAND, this.getBossWeapon());
        this.m_21409_(EquipmentSlot.MAINHAND, 2.0F);
        return super.m_6518_(level, difficulty, reason, spawnData, dataTag);
    }

    protected ItemStack getBossWeapon() {
        return GaldeTra.SASUKE_SWORD.get().m_7968_();
    }

    @Override
    protected void m_7472_(DamageSource source, int lootingLevel, boolean recentlyHit) {
        super.m_7472_(source, lootingLevel, recentlyHit);
        // The phase replaced the held item with Susanoo gear, so a boss killed in the phase drops
        // a fresh boss weapon on top of its normal drops.
        if (this.isSusanooPhase()) {
            ItemStack weapon = this.getBossWeapon();
            if (!weapon.m_41619_()) {
                this.m_19983_(weapon);
            }
        }
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Registers the phase flag as false, so a new entity starts outside the phase.
        this.f_19804_.m_135372_(SUSANOO_PHASE, false);
    }

    @Override
    public void m_8107_() {
        // Companion goal updates run server side only and before the superclass step.
        if (!this.m_9236_().f_46443_) {
            SasukeCompanions.updateGoals(this, this.f_21345_, this.f_21346_);
        }
        super.m_8107_();
        if (!this.m_9236_().f_46443_) {
            // The bar is hidden while SasukeCompanions reports this entity as friendly; its
            // progress is m_21223_ over m_21233_, so 125 of 250 gives 0.5.
            this.bossEvent.m_8321_(!SasukeCompanions.isFriendlySasuke(this));
            this.bossEvent.m_142711_(this.m_21223_() / this.m_21233_());
            // The isSusanooPhase check makes the phase start only once, on the first step where
            // m_21223_ is at or below half of m_21233_.
            if (this.m_6084_() && canUseSusanoo() && !this.isSusanooPhase() && this.m_21223_() <= this.m_21233_() * 0.5F) {
                this.enterSusanooPhase();
            }
        }
    }

    /**
     * Subclasses may return false; this also gates restoring the phase from NBT.
     */
    protected boolean canUseSusanoo() {
        return true;
    }

    public boolean isSusanooPhase() {
        return this.f_19804_.m_135370_(SUSANOO_PHASE);
    }

    /**
     * Sets the synced flag before the m_6210_ call and equips both Susanoo items with their
     * m_21409_ value at 0.0; only a ServerLevel gets the particle burst and sound.
     */
    private void enterSusanooPhase() {
        this.f_19804_.m_135381_(SUSANOO_PHASE, true);
        this.m_6210_();
        ItemStack sword = this.getSusanooSword();
        this.m_8061_(EquipmentSlot.MAINHAND, sword.m_41777_());
        this.m_8061_(EquipmentSlot.OFFHAND, this.getSusanooOffhand());
        this.m_21409_(EquipmentSlot.MAINHAND, 0.0F);
        this.m_21409_(EquipmentSlot.OFFHAND, 0.0F);
        if (this.m_9236_() instanceof ServerLevel server) {
            server.m_8767_(ParticleTypes.f_123789_, this.m_20185_(), this.m_20186_() + 2.0D, this.m_20189_(), 140, 1.5D, 2.2D, 1.5D, 0.25D);
            server.m_5594_(null, this.m_20183_(), SoundEvents.f_12563_, SoundSource.HOSTILE, 1.4F, 0.75F);
        }
    }

    /**
     * Only an ObitoEntity holds a second Susanoo weapon in the offhand; all others get the empty
     * stack.
     */
    protected ItemStack getSusanooOffhand() {
        return this instanceof ObitoEntity ? getSusanooSword() : ItemStack.f_41583_;
    }

    /**
     * Chooses by runtime class; any class not listed, including SasukeEntity itself, gets the bow.
     */
    protected ItemStack getSusanooSword() {
        if (this instanceof ItachiEntity) {
            return GaldeTra.ITACHIS_SUSANOO_CLAYMORE.get().m_7968_();
        }
        if (this instanceof MadaraEntity) {
            return GaldeTra.SUSANOO_MADARA_FAN.get().m_7968_();
        }
        if (this instanceof ObitoEntity) {
            return GaldeTra.SUSANOO_SHURIKEN.get().m_7968_();
        }
        return GaldeTra.SUSANOO_BOW.get().m_7968_();
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        EntityDimensions dimensions = super.m_6972_(pose);
        // During the phase, the dimensions for every pose are multiplied by SUSANOO_ENTITY_SCALE.
        return this.isSusanooPhase() ? dimensions.m_20388_(SUSANOO_ENTITY_SCALE) : dimensions;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // During the phase, damage is cut to 65 percent before normal handling, so 20 becomes 13.
        return super.m_6469_(source, this.isSusanooPhase() ? amount * 0.65F : amount);
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        // Recomputes size whenever the synced phase flag changes, including on the side that
        // receives the update.
        if (SUSANOO_PHASE.equals(key)) this.m_6210_();
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Stores the phase so a reload restores the enlarged state.
        tag.m_128379_("SusanooPhase", this.isSusanooPhase());
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Restores the flag only if canUseSusanoo allows it, then re-equips the Susanoo items;
        // size is recomputed afterwards even outside the phase.
        this.f_19804_.m_135381_(SUSANOO_PHASE, this.canUseSusanoo() && tag.m_128471_("SusanooPhase"));
        if (this.isSusanooPhase()) {
            this.m_8061_(EquipmentSlot.MAINHAND, this.getSusanooSword());
            this.m_8061_(EquipmentSlot.OFFHAND, this.getSusanooOffhand());
            this.m_21409_(EquipmentSlot.MAINHAND, 0.0F);
            this.m_21409_(EquipmentSlot.OFFHAND, 0.0F);
        }
        this.m_6210_();
    }

    /**
     * Meant to run once per tick from a caller: it picks one ability by distance and health, then
     * ticks it until it ends. The cooldown counts down on every call, even while no target exists.
     */
    protected void tickExclusiveAbility() {
        if (abilityCooldown > 0) abilityCooldown--;
        LivingEntity target = this.m_5448_();
        // A missing target, or one failing either check, cancels any running ability and starts
        // the full cooldown.
        if (target == null || !target.m_6084_() || !this.m_142582_(target)) {
            finishAbility();
            return;
        }
        if (activeAbility == AbilityState.NONE && abilityCooldown <= 0) {
            // Distances are squared, so 14*14 means 14 blocks, and the order sets priority. At or
            // below 45 percent of m_21233_ and within 14 blocks, onyx wins. Otherwise 6 to 26
            // blocks picks Amaterasu, which leaves plain Chidori for under 6 blocks. At 10 blocks
            // and high m_21223_ Amaterasu starts; at 30 blocks nothing starts.
            double distance = this.m_20280_(target);
            if (this.m_21223_() <= this.m_21233_() * 0.45F && distance <= 14.0D * 14.0D) startAbility(AbilityState.ONYX_CHIDORI);
            else if (distance >= 6.0D * 6.0D && distance <= 26.0D * 26.0D) startAbility(AbilityState.AMATERASU);
            else if (distance <= 14.0D * 14.0D) startAbility(AbilityState.CHIDORI);
        }
        if (activeAbility == AbilityState.AMATERASU) tickAmaterasu(target);
        else if (activeAbility == AbilityState.CHIDORI || activeAbility == AbilityState.ONYX_CHIDORI) tickLightningRush(target);
    }

    /**
     * Releases every key first so at most one ability is held, then presses the new one.
     */
    private void startAbility(AbilityState next) {
        releaseAllAbilities();
        activeAbility = next;
        abilityTicks = 0;
        setAbilityPressed(abilityId(next), true);
    }

    /**
     * Chases the target and rushes it, ending on contact or after 42 ticks.
     */
    private void tickLightningRush(LivingEntity target) {
        abilityTicks++;
        boolean onyx = activeAbility == AbilityState.ONYX_CHIDORI;
        this.m_21573_().m_5624_(target, onyx ? 2.0D : 1.8D);
        Vec3 toward = target.m_20182_().m_82546_(this.m_20182_());
        // Skips the push within 0.1 blocks so a near-zero vector is never normalized; the vertical
        // part is clamped at 0, so the rush never pulls downward.
        if (toward.m_82556_() > 0.01D) {
            Vec3 rush = toward.m_82541_().m_82490_(onyx ? 0.28D : 0.22D);
            this.m_20256_(this.m_20184_().m_82520_(rush.f_82479_, Math.max(0.0D, rush.f_82480_), rush.f_82481_));
            this.f_19812_ = true;
        }
        if (this.m_9236_() instanceof ServerLevel server) {
            Vec3 look = this.m_20154_();
            // Horizontal vector at right angles to the look direction; the particle point is 1.15
            // up, 0.38 along the opposite side and 0.25 forward.
            Vec3 right = new Vec3(-look.f_82481_, 0.0D, look.f_82479_).m_82541_();
            Vec3 hand = this.m_20182_().m_82520_(0.0D, 1.15D, 0.0D).m_82549_(right.m_82490_(-0.38D)).m_82549_(look.m_82490_(0.25D));
            server.m_8767_(onyx ? ParticleTypes.f_123760_ : ParticleTypes.f_175830_, hand.f_82479_, hand.f_82480_, hand.f_82481_, 10, 0.22D, 0.22D, 0.22D, 0.08D);
        }
        // Contact means within 1.5 blocks (2.25 squared). Electrocution and knockback follow only
        // if the lightning damage was accepted, but the ability ends either way.
        if (this.m_20280_(target) <= 1.5D * 1.5D) {
            TaijutsuNetwork.broadcast(this, 7);
            float damage = onyx ? 24.0F : 17.0F;
            if (target.m_6469_(JutsuDamage.typed(this.m_269291_().m_269333_(this), AbilityVisualProfile.Family.LIGHTNING), damage)) {
                target.m_7292_(new MobEffectInstance(GaldeTra.ELECTROCUTION.get(), onyx ? 140 : 100, 1));
                // Adds 1.6 (onyx) or 1.25 horizontally away from this entity, plus a fixed 0.35
                // upward.
                Vec3 push = target.m_20182_().m_82546_(this.m_20182_()).m_82541_().m_82490_(onyx ? 1.6D : 1.25D);
                target.m_20256_(target.m_20184_().m_82520_(push.f_82479_, 0.35D, push.f_82481_));
            }
            finishAbility();
        } else if (abilityTicks >= 42) {
            finishAbility();
        }
    }

    /**
     * Stands still facing the target for 30 ticks. While applyAmaterasu succeeds, every fifth tick
     * deals 5 damage, at most six hits on ticks 5 through 30, for 30 in total.
     */
    private void tickAmaterasu(LivingEntity target) {
        abilityTicks++;
        this.m_21573_().m_26573_();
        this.m_21563_().m_24960_(target, 90.0F, 90.0F);
        if (this.m_9236_() instanceof ServerLevel server) {
            var box = target.m_20191_().m_82399_();
            server.m_8767_(GaldeTra.BLACK_FLAME.get(), box.f_82479_, box.f_82480_, box.f_82481_, 18, target.m_20205_() * 0.45D, target.m_20206_() * 0.4D, target.m_20205_() * 0.45D, 0.025D);
            server.m_8767_(ParticleTypes.f_123755_, box.f_82479_, box.f_82480_, box.f_82481_, 5, 0.3D, 0.5D, 0.3D, 0.015D);
        }
        boolean applied = SharinganEvents.applyAmaterasu(target);
        if (applied && abilityTicks % 5 == 0) {
            target.m_6469_(this.m_269291_().m_269333_(this), 5.0F);
        }
        if (abilityTicks >= 30 || !target.m_6084_()) finishAbility();
    }

    private void finishAbility() {
        // Returning early when idle stops a target-less loop from resetting the cooldown every
        // tick.
        if (activeAbility == AbilityState.NONE) return;
        releaseAllAbilities();
        activeAbility = AbilityState.NONE;
        abilityTicks = 0;
        abilityCooldown = ABILITY_COOLDOWN;
    }

    /**
     * These ids must match the strings in abilityId.
     */
    private void releaseAllAbilities() {
        setAbilityPressed("amaterasu", false);
        setAbilityPressed("chidori", false);
        setAbilityPressed("onyx_chidori", false);
    }

    /**
     * Maps each state to the Palladium ability key passed to setAbilityPressed.
     */
    private static String abilityId(AbilityState state) {
        return switch (state) {
            case AMATERASU -> "amaterasu";
            case CHIDORI -> "chidori";
            case ONYX_CHIDORI -> "onyx_chidori";
            case NONE -> "";
        };
    }

    protected IPowerHolder ensurePalladiumPower() {
        // Looks up the holder for chakra through FiftyJutsuEvents; setAbilityPressed copes with a
        // null result.
        return FiftyJutsuEvents.holder(this, "chakra");
    }

    protected void setAbilityPressed(String abilityId, boolean pressed) {
        // A missing holder, an unknown id or a locked ability makes the call do nothing.
        var holder = this.ensurePalladiumPower();
        var ability = holder == null ? null : holder.getAbilities().get(abilityId);
        if (ability != null && ability.isUnlocked()) {
            ability.keyPressed(this, pressed);
        }
    }

    @Override
    public void m_6593_(@Nullable Component name) {
        // Keeps the boss bar title in step with the displayed name after a rename.
        super.m_6593_(name);
        this.bossEvent.m_6456_(this.m_5446_());
    }

    @Override
    public void m_6457_(ServerPlayer player) {
        // Players who start tracking this entity are added to the boss bar, and they are removed
        // again when they stop.
        super.m_6457_(player);
        this.bossEvent.m_6543_(player);
    }

    @Override
    public void m_6452_(ServerPlayer player) {
        super.m_6452_(player);
        this.bossEvent.m_6539_(player);
    }

    @Override
    protected boolean m_8028_() {
        // Always false while friendly; otherwise the superclass decides.
        return !SasukeCompanions.isFriendlySasuke(this) && super.m_8028_();
    }

    @Override
    public boolean m_6785_(double distanceToClosestPlayer) {
        return false;
    }
}
