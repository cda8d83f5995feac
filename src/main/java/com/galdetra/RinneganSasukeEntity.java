/*
 * Defines a hostile boss mob that holds a sword, shows a purple boss bar to the players tracking
 * it, and can be made friendly through SasukeCompanions, which hides the bar, stops despawning and
 * filters its targets. Its current special attack is kept as an ordinal in synced entity data, so
 * both sides read the same Attack through activeAttack. finishAttack puts that value back to NONE
 * and resets the local attack counters. Natural spawning needs a surface position, a 1-in-40 roll
 * and no other living instance nearby.
 */
package com.galdetra;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.StructureTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

public final class RinneganSasukeEntity extends Monster {
    /**
     * Order matters: the synced ATTACK value is an ordinal into this enum, so NONE must stay first
     * to match the default 0, and reordering changes what stored values mean.
     */
    public enum Attack { NONE, FIREBALL, ONYX_CHIDORI, AMATERASU, ALMIGHTY_PUSH, FLAME_SPIKES, CHIDORI_KATANA }

    private static final EntityDataAccessor<Integer> ATTACK =
            SynchedEntityData.m_135353_(RinneganSasukeEntity.class, EntityDataSerializers.f_135028_);
    private final ServerBossEvent bossBar = new ServerBossEvent(Component.m_237115_("entity.galdetra.rinnegan_sasuke"), BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.PROGRESS);
    private int cooldown = 40;
    private int windup;
    private int nextAttack = 1;
    private int attackTicks;

    public RinneganSasukeEntity(EntityType<? extends RinneganSasukeEntity> type, Level level) {
        super(type, level);
        this.f_21364_ = 500;
        m_21530_();
        // Put the mod's sword item in his main hand.
        m_8061_(EquipmentSlot.MAINHAND, GaldeTra.SASUKE_SWORD.get().m_7968_());
        // Never drop the sword.
        m_21409_(EquipmentSlot.MAINHAND, 0f);
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_().m_22268_(Attributes.f_22276_, 1000).m_22268_(Attributes.f_22281_, 14).m_22268_(Attributes.f_22284_, 14).m_22268_(Attributes.f_22279_, 0.32).m_22268_(Attributes.f_22277_, 48).m_22268_(Attributes.f_22278_, 0.8);
    }

    public static boolean checkSpawnRules(EntityType<RinneganSasukeEntity> type, ServerLevelAccessor level, MobSpawnType reason, BlockPos pos, RandomSource random) {
        // All five checks must pass: the usual monster rules; pos exactly at the top
        // MOTION_BLOCKING_NO_LEAVES surface height; not inside a structure carrying the checked
        // tag; a roll where m_188503_(40) returns 0, which is 1 chance in 40; and no living
        // instance in a box reaching 256 blocks from pos on each side. So one existing boss inside
        // that box blocks every further natural spawn there.
        return Monster.m_219013_(type, level, reason, pos, random) && level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos).m_123342_() == pos.m_123342_() && !level.m_6018_().m_215010_().m_220491_(pos, StructureTags.f_215889_).m_73603_() && random.m_188503_(40) == 0 && level.m_6443_(RinneganSasukeEntity.class, new AABB(pos).m_82400_(256.0), Entity::m_6084_).isEmpty();
    }

    @Override
    protected void m_8097_() { super.m_8097_(); this.f_19804_.m_135372_(ATTACK, 0); }
    /**
     * Indexes Attack.values() directly, so the synced integer must stay between 0 and 6; for
     * example 2 yields ONYX_CHIDORI.
     */
    public Attack activeAttack() { return Attack.values()[this.f_19804_.m_135370_(ATTACK)]; }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.2, true));
        this.f_21345_.m_25352_(5, new WaterAvoidingRandomStrollGoal(this, 0.8));
        this.f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 16));
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    public void m_8119_() {
        // Companion goals are adjusted on the server before the base tick runs, so the goal
        // selectors already hold any change during this tick.
        if (!this.m_9236_().f_46443_) SasukeCompanions.updateGoals(this, this.f_21345_, this.f_21346_);
        super.m_8119_();
        if (this.m_9236_().f_46443_) return;
        // The bar is shown only while hostile, and its progress is the health fraction; for
        // example 250 of 1000 health gives 0.25.
        bossBar.m_8321_(!SasukeCompanions.isFriendlySasuke(this));
        bossBar.m_142711_(this.m_21223_() / this.m_21233_());
    }

    /**
     * A friendly instance accepts only targets SasukeCompanions allows, and every case excludes
     * itself, dead or spectating targets, and players for whom m_7500_ is true.
     */
    private boolean enemy(LivingEntity target) {
        return (!SasukeCompanions.isFriendlySasuke(this) || SasukeCompanions.canAttack(this, target))
                && target != this && target.m_6084_() && !target.m_5833_()
                && (!(target instanceof Player player) || !player.m_7500_());
    }

    void cast(Attack attack, LivingEntity target) {
        // A cast aimed at anything other than the current target is dropped, so a request made for
        // a former target does nothing.
        if (m_5448_() != target) return;
        switch (attack) {
            case ONYX_CHIDORI -> NpcJutsuCasting.request(this, "chakra", "onyx_chidori");
            case CHIDORI_KATANA -> NpcJutsuCasting.request(this, "chakra", "chidori_katana");
            case FIREBALL -> NpcJutsuCasting.request(this, "chakra", "fireball_jutsu");
            case ALMIGHTY_PUSH -> NpcJutsuCasting.request(this, "rinnegan", "almighty_push");
            // AMATERASU, FLAME_SPIKES and NONE send no request.
            default -> {}
        }
    }

    void tickAttack(LivingEntity target) {}

    /**
     * Clears the synced attack back to NONE and starts a 55-tick cooldown.
     */
    private void finishAttack() { f_19804_.m_135381_(ATTACK, 0); attackTicks = 0; cooldown = 55; }

    @Override
    public boolean m_7327_(Entity target) {
        return super.m_7327_(target);
    }

    /** A friendly Sasuke never despawns. */
    @Override
    protected boolean m_8028_() {
        return !SasukeCompanions.isFriendlySasuke(this) && super.m_8028_();
    }

    @Override
    public void m_6457_(ServerPlayer player) { super.m_6457_(player); bossBar.m_6543_(player); }
    @Override
    public void m_6452_(ServerPlayer player) { super.m_6452_(player); bossBar.m_6539_(player); }
}
