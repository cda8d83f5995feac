/*
 * Makes a boss that fights with a kunai and cycles through three abilities while it has a living
 * target in sight, and that can be sent to attack a village. tickExclusiveAbility drives the
 * cycle: it counts down a shared cooldown, picks an ability by distance, casts it through
 * startItachiAbility and ends it in finishItachiAbility, which restarts the cooldown. The invasion
 * center is the one piece of state that switches on golem and villager targeting and the walk-back
 * goal. It is saved with the entity, so an invasion survives reloading.
 */
package com.galdetra;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ItachiEntity extends SasukeEntity implements VillageInvader {

    /**
     * NONE means idle. AMATERASU runs over many ticks, while the other two act once when started.
     */
    private enum ItachiAbility { NONE, AMATERASU, PHOENIX_FLOWER, TSUKUYOMI }

    /**
     * Ticks of rest after an ability ends. The initial value of 30 gives a shorter first wait.
     */
    private static final int ABILITY_COOLDOWN = 70;

    private ItachiAbility activeItachiAbility = ItachiAbility.NONE;
    /**
     * Ticks spent in the current ability. It is reset to 0 on both start and finish.
     */
    private int itachiAbilityTicks;
    private int itachiAbilityCooldown = 30;
    /**
     * Null means the mob is not invading. isVillageInvader and every invasion-only behaviour key
     * off this being non-null.
     */
    private BlockPos invasionCenter;

    @Override
    public BlockPos getInvasionCenter() {
        return invasionCenter;
    }

    @Override
    public boolean isVillageInvader() {
        return invasionCenter != null;
    }

    @Override
    public void startVillageInvasion(BlockPos center) {
        // Takes an immutable copy of the position and marks the mob persistent, so the invader
        // does not despawn during the raid.
        invasionCenter = center.m_7949_();
        m_21530_();
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Stored as a packed long and only when set, so a missing key on load means no invasion.
        if (invasionCenter != null) tag.m_128356_("InvasionCenter", invasionCenter.m_121878_());
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Re-equips the kunai when the main hand came back empty, except during the Susanoo phase.
        if (!isSusanooPhase() && m_21205_().m_41619_()) m_8061_(EquipmentSlot.MAINHAND, getBossWeapon());
        invasionCenter = tag.m_128441_("InvasionCenter") ? BlockPos.m_122022_(tag.m_128454_("InvasionCenter")) : null;
    }

    public ItachiEntity(EntityType<? extends ItachiEntity> type, Level level) {
        super(type, level, "entity.galdetra.itachi", "sasuke_chakra", BossEvent.BossBarColor.RED);
    }

    @Override protected ItemStack getBossWeapon() { return GaldeTra.KUNAI.get().m_7968_(); }

    @Override
    protected void m_8099_() {
        super.m_8099_();
        // Players are hunted at priority 2. Golems and villagers qualify only while the predicate
        // sees an invasion center, so a normal spawn ignores them.
        f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(
                this, Player.class, true));
        f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(
                this, IronGolem.class, 10, true, false, target -> isVillageInvader()));
        f_21346_.m_25352_(4, new NearestAttackableTargetGoal<>(
                this, Villager.class, 10, true, false, target -> isVillageInvader()));
        // Walks back toward the invaded village while no target is set
        f_21345_.m_25352_(4, new Goal() {
            { m_7021_(EnumSet.of(Flag.MOVE)); }
            // Runs only when there is an invasion center, no current target, and the mob is more
            // than 3 blocks from that center.
            @Override public boolean m_8036_() {
                return invasionCenter != null && m_5448_() == null && !invasionCenter.m_203195_(m_20182_(), 3.0D);
            }
            @Override public void m_8037_() {
                // Re-paths when the current path is done or once every 20 ticks, aiming at the
                // block's center. This retries a blocked or stale path without recomputing it
                // every tick.
                if (m_21573_().m_26571_() || f_19797_ % 20 == 0) {
                    m_21573_().m_26519_(invasionCenter.m_123341_() + 0.5D, invasionCenter.m_123342_(),
                            invasionCenter.m_123343_() + 0.5D, 1.0D);
                }
            }
            // Clears the path so the mob does not keep walking home after it acquires a target.
            @Override public void m_8041_() { m_21573_().m_26573_(); }
        });
    }

    @Override
    protected void tickExclusiveAbility() {
        LivingEntity target = m_5448_();
        // Losing the target, its death or a broken line of sight ends any running ability.
        // finishItachiAbility does nothing when idle, so this does not restart the cooldown.
        if (target == null || !target.m_6084_() || !m_142582_(target)) {
            finishItachiAbility();
            return;
        }
        // The cooldown only counts down while a valid target is seen.
        if (itachiAbilityCooldown > 0) itachiAbilityCooldown--;
        if (activeItachiAbility == ItachiAbility.NONE && itachiAbilityCooldown <= 0) {
            // This is a squared distance, so 64 means 8 blocks and 25 means 5 blocks. At 10
            // blocks, Amaterasu has a 1 in 3 chance, and otherwise Phoenix Flower and Tsukuyomi
            // split the rest evenly. At 6 blocks it is an even split between Phoenix Flower and
            // Tsukuyomi, and under 5 blocks it is always Tsukuyomi.
            double distance = m_20280_(target);
            if (distance >= 64.0D && f_19796_.m_188503_(3) == 0) {
                startItachiAbility(ItachiAbility.AMATERASU);
            } else if (distance >= 25.0D && f_19796_.m_188499_()) {
                startItachiAbility(ItachiAbility.PHOENIX_FLOWER);
            } else {
                startItachiAbility(ItachiAbility.TSUKUYOMI);
            }
        }
        // Amaterasu counts its own ticks. The instant abilities linger for two ticks: the starting
        // tick raises the count to 1, and the next tick raises it to 2, which ends them and starts
        // the 70-tick cooldown.
        if (activeItachiAbility == ItachiAbility.AMATERASU) tickAmaterasu(target);
        else if (activeItachiAbility != ItachiAbility.NONE && ++itachiAbilityTicks >= 2) finishItachiAbility();
    }

    private void startItachiAbility(ItachiAbility ability) {
        activeItachiAbility = ability;
        itachiAbilityTicks = 0;
        switch (ability) {
            case PHOENIX_FLOWER -> castPhoenixFlower();
            case TSUKUYOMI -> castTsukuyomi();
            default -> {}
        }
    }

    private void castTsukuyomi() {
        LivingEntity target = m_5448_();
        // Targets with any Mangekyo power, or that are absorbing, are unaffected, but the ability
        // still counts as used.
        if (target == null || SharinganEvents.hasAnyMangekyo(target) || MangekyoAfflictions.isAbsorbing(target)) return;
        m_21563_().m_24960_(target, 90.0F, 90.0F);
        // At 20 ticks per second, the four effects last 10 seconds.
        int duration = 20 * 10;
        target.m_6469_(m_269291_().m_269104_(this, this), 8.0F);
        MangekyoAfflictions.applyEffect(target, new MobEffectInstance(MobEffects.f_19597_, duration, 5, false, false));
        MangekyoAfflictions.applyEffect(target, new MobEffectInstance(MobEffects.f_19613_, duration, 3, false, false));
        MangekyoAfflictions.applyEffect(target, new MobEffectInstance(MobEffects.f_19610_, duration, 0, false, false));
        MangekyoAfflictions.applyEffect(target, new MobEffectInstance(MobEffects.f_19604_, duration, 0, false, false));
        if (m_9236_() instanceof ServerLevel server) {
            Vec3 center = target.m_20191_().m_82399_(); server.m_8767_(ParticleTypes.f_123789_, center.f_82479_, center.f_82480_, center.f_82481_, 70, 0.65, target.m_20206_()*0.5, 0.65, 0.12);
            server.m_8767_(ParticleTypes.f_123765_, center.f_82479_, center.f_82480_, center.f_82481_, 30, 0.45, target.m_20206_()*0.4, 0.45, 0.04);
            server.m_5594_(null, target.m_20183_(), SoundEvents.f_11880_, SoundSource.HOSTILE, 1.2F, 0.65F);
        }
    }

    private void castPhoenixFlower() {
        LivingEntity target = m_5448_();
        if (target == null) return;
        m_21563_().m_24960_(target, 90.0F, 90.0F);
        Vec3 look = target.m_146892_().m_82546_(m_146892_()).m_82541_();
        // This is a horizontal vector at right angles to the aim. When the caster aims straight up
        // or down it shrinks to near zero, so the fixed x axis is used instead.
        Vec3 right = new Vec3(-look.f_82481_, 0.0D, look.f_82479_);
        if (right.m_82556_() < 1.0E-3) right = new Vec3(1.0D, 0.0D, 0.0D);
        right = right.m_82541_();
        // Fans nine fireballs from left to right, 0.085 apart per step, tilting even indices up
        // and odd indices down. For example, i = -4 shifts by -0.34 sideways and +0.075 up before
        // normalizing.
        for (int i = -4; i <= 4; i++) {
            double vertical = i % 2 == 0 ? 0.075D : -0.025D;
            Vec3 direction = look.m_82549_(right.m_82490_(i * 0.085D)).m_82520_(0.0D, vertical, 0.0D).m_82541_();
            spawnFireball(direction, true, 1.9F);
        }
        m_9236_().m_5594_(null, m_20183_(), SoundEvents.f_11705_, SoundSource.HOSTILE, 1.3F, 1.1F);
    }

    private void spawnFireball(Vec3 direction, boolean phoenixFlower, float velocity) {
        AnimeFireballEntity fireball = new AnimeFireballEntity(GaldeTra.ANIME_FIREBALL.get(), m_9236_());
        // Spawns the fireball just under the caster's eye height with this mob as owner, at the
        // given speed and with no inaccuracy.
        fireball.setPhoenixFlower(phoenixFlower); fireball.m_5602_(this); fireball.m_6034_(m_20185_(), m_20188_()-0.1D, m_20189_()); fireball.m_6686_(direction.f_82479_, direction.f_82480_, direction.f_82481_, velocity, 0.0F); m_9236_().m_7967_(fireball);
    }

    private void tickAmaterasu(LivingEntity target) {
        // The count reaches 1 on the start tick. With the multiple-of-5 check, a full 30-tick burn
        // can deal up to six hits of 5 points each.
        itachiAbilityTicks++;
        // Stops navigation so the caster stands still while burning.
        m_21573_().m_26573_();
        m_21563_().m_24960_(target, 90.0F, 90.0F);
        if (m_9236_() instanceof ServerLevel server) {
            Vec3 point = target.m_20191_().m_82399_();
            server.m_8767_(GaldeTra.BLACK_FLAME.get(), point.f_82479_, point.f_82480_, point.f_82481_, 18, target.m_20205_()*0.45, target.m_20206_()*0.4, target.m_20205_()*0.45, 0.025);
            server.m_8767_(ParticleTypes.f_123755_, point.f_82479_, point.f_82480_, point.f_82481_, 5, 0.3, 0.5, 0.3, 0.015);
        }
        boolean applied = SharinganEvents.applyAmaterasu(target, !isVillageInvader());
        // Damage is dealt only on ticks when the flame was applied.
        if (applied && itachiAbilityTicks % 5 == 0) target.m_6469_(m_269291_().m_269333_(this), 5.0F);
        // Ends after 30 ticks, or as soon as the target dies.
        if (itachiAbilityTicks >= 30 || !target.m_6084_()) finishItachiAbility();
    }
    private void finishItachiAbility() {
        // This guard keeps idle calls from resetting the cooldown.
        if (activeItachiAbility == ItachiAbility.NONE) return;
        activeItachiAbility = ItachiAbility.NONE;
        itachiAbilityTicks = 0;
        itachiAbilityCooldown = ABILITY_COOLDOWN;
    }
}
