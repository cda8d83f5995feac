// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.Mob, as the mod uses it. Not the real class.
// Keeps its target, goal and target selectors (run each tick), navigation, move and look controls, restriction and flags.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;

public abstract class Mob extends LivingEntity {
    public final GoalSelector f_21345_ = new GoalSelector(); // goalSelector
    public final GoalSelector f_21346_ = new GoalSelector(); // targetSelector
    protected int f_21364_; // xpReward
    protected MoveControl f_21342_; // moveControl
    protected LookControl f_21365_; // lookControl
    protected JumpControl f_21343_; // jumpControl
    protected PathNavigation f_21344_; // navigation
    protected final float[] f_21347_ = {0.085F, 0.085F}; // handDropChances
    protected final float[] f_21348_ = {0.085F, 0.085F, 0.085F, 0.085F}; // armorDropChances
    private LivingEntity target;
    private boolean persistenceRequired, noAi, canPickUpLoot, aggressive, leftHanded;
    private BlockPos restrictCenter = BlockPos.f_121853_;
    private float restrictRadius = -1.0F;
    private net.minecraft.world.entity.ai.Brain<?> brain;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.f_21342_ = new MoveControl(this);
        this.f_21365_ = new LookControl(this);
        this.f_21343_ = new JumpControl(this);
        this.f_21344_ = m_6037_(level);
        if (level != null && !level.f_46443_) m_8099_();
    }
    protected void m_8099_() {}
    @Override public int m_213860_() { return f_21364_; } // getExperienceReward: the xpReward
    protected PathNavigation m_6037_(Level level) { return new GroundPathNavigation(this, level); }
    public static AttributeSupplier.Builder m_21552_() { return LivingEntity.m_21183_().m_22268_(Attributes.f_22277_, 16.0).m_22266_(Attributes.f_22282_); }
    public static AttributeSupplier.Builder createMobAttributes() { return m_21552_(); }

    // target
    public LivingEntity m_5448_() { return target; }
    public LivingEntity getTarget() { return target; }
    public void m_6710_(LivingEntity newTarget) {
        LivingChangeTargetEvent event = new LivingChangeTargetEvent(this, newTarget, LivingChangeTargetEvent.LivingTargetType.MOB_TARGET);
        if (MinecraftForge.EVENT_BUS.post(event)) return;
        this.target = event.getNewTarget();
    }
    public void setTarget(LivingEntity t) { m_6710_(t); }
    /**
     * This stub accepts every entity type, whereas the game's Mob refuses ghasts.
     */
    public boolean m_6549_(EntityType<?> type) { return true; }
    /**
     * Only the base attack damage and knockback attributes count here. The game's doHurtTarget
     * also adds enchantment damage and knockback, applies Fire Aspect, can disable a shield, and
     * slows the attacker's horizontal motion after knockback.
     */
    @Override public boolean m_7327_(Entity target) {
        float damage = (float) m_21133_(Attributes.f_22281_);
        float knockback = (float) m_21133_(Attributes.f_22282_);
        boolean hit = target.m_6469_(m_269291_().m_269333_(this), damage);
        if (hit) {
            if (knockback > 0.0F && target instanceof LivingEntity living)
                living.m_147240_(knockback * 0.5F, Math.sin(m_146908_() * (Math.PI / 180.0)), -Math.cos(m_146908_() * (Math.PI / 180.0)));
            m_21335_(target);
        }
        return hit;
    }
    public boolean doHurtTarget(Entity target) { return m_7327_(target); }

    // controls and navigation
    public PathNavigation m_21573_() { return f_21344_; }
    public PathNavigation getNavigation() { return f_21344_; }
    public MoveControl m_21566_() { return f_21342_; }
    public LookControl m_21563_() { return f_21365_; }
    public JumpControl m_21569_() { return f_21343_; }
    public void m_21564_(float v) { f_20902_ = v; }
    /** setSpeed: a mob's speed is also its forward input, which its travel turns into motion. */
    @Override public void m_7910_(float speed) { super.m_7910_(speed); m_21564_(speed); }
    public void m_21567_(float v) { f_20901_ = v; }
    public void m_21570_(float v) { f_20900_ = v; }
    public int m_8085_() { return 40; }
    public int m_8132_() { return 75; }
    public int m_21529_() { return 10; }
    public net.minecraft.world.entity.ai.sensing.Sensing m_21574_() { return sensing; }
    private final net.minecraft.world.entity.ai.sensing.Sensing sensing = new net.minecraft.world.entity.ai.sensing.Sensing(this);
    @SuppressWarnings("unchecked")
    public net.minecraft.world.entity.ai.Brain<?> m_6274_() { if (brain == null) brain = new net.minecraft.world.entity.ai.Brain<>(); return brain; }

    // flags
    public void m_21530_() { persistenceRequired = true; }
    public boolean m_21532_() { return persistenceRequired; }
    public void m_21557_(boolean v) { noAi = v; }
    @Override public boolean m_21525_() { return noAi; }
    public void m_21553_(boolean v) { canPickUpLoot = v; }
    public boolean m_21531_() { return canPickUpLoot; }
    public void m_21561_(boolean v) { aggressive = v; }
    public boolean m_5912_() { return aggressive; }
    public void m_21559_(boolean v) { leftHanded = v; }
    public boolean m_21526_() { return leftHanded; }
    @Override public HumanoidArm m_5737_() { return leftHanded ? HumanoidArm.LEFT : HumanoidArm.RIGHT; }
    public boolean m_6785_(double distanceToClosestPlayer) { return true; }
    protected boolean m_8028_() { return false; }
    protected boolean m_6125_() { return false; }
    public boolean m_21523_() { return false; }
    public void m_21409_(EquipmentSlot slot, float chance) {
        if (slot.m_20743_() == EquipmentSlot.Type.HAND) f_21347_[slot.m_20749_()] = chance; else f_21348_[slot.m_20749_()] = chance;
    }

    // restriction
    public void m_21446_(BlockPos center, int radius) { restrictCenter = center; restrictRadius = radius; }
    public BlockPos m_21534_() { return restrictCenter; }
    public float m_21535_() { return restrictRadius; }
    public boolean m_21536_() { return restrictRadius != -1.0F; }
    public void m_147271_() { restrictRadius = -1.0F; }
    public boolean m_21444_(BlockPos pos) { return restrictRadius == -1.0F || restrictCenter.m_123331_(pos) < restrictRadius * restrictRadius; }

    // interaction
    @Override public InteractionResult m_6096_(Player player, InteractionHand hand) {
        if (!m_6084_()) return InteractionResult.PASS;
        return m_6071_(player, hand);
    }
    protected InteractionResult m_6071_(Player player, InteractionHand hand) { return InteractionResult.PASS; }
    /**
     * The spawn data comes back unchanged here. The game's version also gives follow range a
     * random permanent spawn bonus and makes roughly one mob in twenty left-handed.
     */
    public net.minecraft.world.entity.SpawnGroupData m_6518_(ServerLevelAccessor level, net.minecraft.world.DifficultyInstance difficulty, MobSpawnType reason, SpawnGroupData data, CompoundTag tag) { return data; }

    public static boolean m_217057_(EntityType<? extends Mob> type, LevelAccessor level, MobSpawnType reason, BlockPos pos, RandomSource random) {
        // Here a spawn is allowed on any block below that is not air, whereas the game asks that
        // block whether it is a valid spawn for the type.
        return reason == MobSpawnType.SPAWNER || !level.m_8055_(pos.m_7495_()).m_60795_();
    }

    // Better Mob Combat's additions to Mob (its own mixin merges them in the game; its attack logic calls them): a weapon swing
    // begins after the configured delay, hits when its upswing has passed, and the cooldown then holds the next one off.
    private int bettermobcombat$attackCooldown, bettermobcombat$upswingTicks, bettermobcombat$upswingDelay;
    private Runnable bettermobcombat$delayedUpswing, bettermobcombat$hit;
    public void bettermobcombat$setAttackCooldown(int ticks) { bettermobcombat$attackCooldown = ticks; }
    public void bettermobcombat$setDelayedUpswing(Runnable upswing) {
        bettermobcombat$delayedUpswing = upswing;
        bettermobcombat$upswingDelay = me.Thelnfamous1.bettermobcombat.BetterMobCombat.getServerConfig().mob_begin_attack_delay;
    }
    public void bettermobcombat$startUpswing(net.bettercombat.api.WeaponAttributes attributes, java.util.function.BiConsumer<Mob, net.bettercombat.api.WeaponAttributes.Attack> attack) {
        float swing = me.Thelnfamous1.bettermobcombat.logic.MobAttackHelper.getAttackCooldownTicksCapped(this);
        net.bettercombat.api.WeaponAttributes.Attack first = attributes.attacks()[0];
        bettermobcombat$upswingTicks = Math.round(swing * (float) first.upswing());
        int resetTicks = Math.round(swing); // when a player's swing would let him attack again
        bettermobcombat$setAttackCooldown(resetTicks + me.Thelnfamous1.bettermobcombat.BetterMobCombat.getServerConfig().mob_additional_attack_cooldown);
        bettermobcombat$hit = () -> attack.accept(this, first);
    }
    private void bettermobcombat$tick() {
        if (bettermobcombat$attackCooldown > 0) bettermobcombat$attackCooldown--;
        if (bettermobcombat$delayedUpswing != null && bettermobcombat$upswingDelay-- <= 0) { Runnable upswing = bettermobcombat$delayedUpswing; bettermobcombat$delayedUpswing = null; upswing.run(); }
        if (bettermobcombat$hit != null && bettermobcombat$upswingTicks-- <= 0) { Runnable hit = bettermobcombat$hit; bettermobcombat$hit = null; hit.run(); }
    }

    // ticking
    @Override protected void m_6140_() {
        bettermobcombat$tick();
        f_21346_.m_25373_();
        f_21345_.m_25373_();
        f_21344_.m_7638_();
        m_8024_();
        f_21342_.m_8126_();
        f_21365_.m_8128_();
        f_21343_.m_8124_();
    }

    // saving
    @Override protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_("CanPickUpLoot", canPickUpLoot);
        tag.m_128379_("PersistenceRequired", persistenceRequired);
        if (noAi) tag.m_128379_("NoAI", true);
        tag.m_128379_("LeftHanded", leftHanded);
        net.minecraft.nbt.ListTag hand = new net.minecraft.nbt.ListTag(), armor = new net.minecraft.nbt.ListTag();
        for (float f : f_21347_) hand.add(net.minecraft.nbt.FloatTag.m_128566_(f));
        for (float f : f_21348_) armor.add(net.minecraft.nbt.FloatTag.m_128566_(f));
        tag.m_128365_("HandDropChances", hand); tag.m_128365_("ArmorDropChances", armor);
    }
    @Override protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        canPickUpLoot = tag.m_128471_("CanPickUpLoot");
        persistenceRequired = tag.m_128471_("PersistenceRequired");
        noAi = tag.m_128471_("NoAI");
        leftHanded = tag.m_128471_("LeftHanded");
        net.minecraft.nbt.ListTag hand = tag.m_128437_("HandDropChances", 5), armor = tag.m_128437_("ArmorDropChances", 5);
        for (int i = 0; i < hand.size() && i < 2; i++) f_21347_[i] = hand.m_128775_(i);
        for (int i = 0; i < armor.size() && i < 4; i++) f_21348_[i] = armor.m_128775_(i);
    }
}
