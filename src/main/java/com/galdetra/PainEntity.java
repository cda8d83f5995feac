/*
 * A boss built on SasukeEntity that can be sent to invade a village and has pull, push and
 * chakra-absorbing helpers. startVillageInvasion stores a centre position, which is saved to and
 * loaded from NBT. While a centre is set, extra target goals accept iron golems and villagers, and
 * a movement goal walks the entity back toward the centre when it has no target. Ability state
 * lives in activeAbility, abilityTicks, cooldown and cast: startAbility presses an ability and
 * resets the counters, and finishAbility releases it and sets cooldown to 70. The push and pull
 * helpers end with particles and a sound through pulse.
 */
package com.galdetra;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.energybar.EnergyBar;

public class PainEntity extends SasukeEntity implements VillageInvader {
    /**
     * Null means not invading, and every invasion check in this class tests this field against
     * null.
     */
    private BlockPos invasionCenter;

    @Override
    public BlockPos getInvasionCenter() {
        return this.invasionCenter;
    }

    @Override
    public boolean isVillageInvader() {
        return this.invasionCenter != null;
    }

    @Override
    public void startVillageInvasion(BlockPos center) {
        this.invasionCenter = center.m_7949_();
        this.m_21530_();
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // The key is written only when a centre is set, so a missing key on load becomes null in
        // the reader below.
        if (this.invasionCenter != null) {
            tag.m_128356_("InvasionCenter", this.invasionCenter.m_121878_());
        }
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // The centre is stored as one long through m_121878_ and rebuilt with BlockPos.m_122022_.
        // A tag without the key clears any earlier centre.
        this.invasionCenter = tag.m_128441_("InvasionCenter")
                ? BlockPos.m_122022_(tag.m_128454_("InvasionCenter")) : null;
    }
    /**
     * An empty string means no active ability, and finishAbility depends on this to ignore repeat
     * calls.
     */
    private String activeAbility = "";
    private int abilityTicks;

    private int cooldown = 30;

    private boolean cast;

    public PainEntity(EntityType<? extends PainEntity> type, Level level) {
        super(type, level, "entity.galdetra.pain", "pain_chakra", BossEvent.BossBarColor.PURPLE);
    }
    @Override protected boolean canUseSusanoo() { return false; }

    @Override
    protected ItemStack getBossWeapon() {
        return ItemStack.f_41583_;
    }

    @Override
    protected void m_8099_() {
        super.m_8099_();
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(
                this, Player.class, true));
        // Golem and villager candidates are filtered through isVillageInvader, so these goals
        // accept nothing until an invasion starts.
        this.f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(
                this, IronGolem.class, 10, true, false,
                target -> this.isVillageInvader()));
        this.f_21346_.m_25352_(4, new NearestAttackableTargetGoal<>(
                this, Villager.class, 10, true, false,
                target -> this.isVillageInvader()));
        // A MOVE goal that runs only while invading, with no target, and while the entity is not
        // within 3.0 of the centre.
        this.f_21345_.m_25352_(4, new Goal() {
            {
                this.m_7021_(EnumSet.of(Goal.Flag.MOVE));
            }

            @Override
            public boolean m_8036_() {
                return PainEntity.this.invasionCenter != null
                        && PainEntity.this.m_5448_() == null
                        && !PainEntity.this.invasionCenter.m_203195_(
                                PainEntity.this.m_20182_(), 3.0);
            }

            @Override
            public void m_8037_() {
                // Sets a new path when navigation reports done or every 20 ticks, aiming at the
                // block's middle. For example, centre (10, 64, -5) gives the target (10.5, 64,
                // -4.5).
                if (PainEntity.this.m_21573_().m_26571_()
                        || PainEntity.this.f_19797_ % 20 == 0) {
                    PainEntity.this.m_21573_().m_26519_(
                            PainEntity.this.invasionCenter.m_123341_() + 0.5,
                            PainEntity.this.invasionCenter.m_123342_(),
                            PainEntity.this.invasionCenter.m_123343_() + 0.5,
                            1.0);
                }
            }

            @Override
            public void m_8041_() {
                // Navigation is stopped when the goal ends, so the walk toward the centre does not
                // go on after a target appears.
                PainEntity.this.m_21573_().m_26573_();
            }
        });
    }

    @Override
    protected void tickExclusiveAbility() {
    }

    /**
     * The tick counter and cast flag are reset before the ability is pressed, so each start begins
     * from tick 0.
     */
    private void startAbility(String id) {
        this.activeAbility = id;
        this.abilityTicks = 0;
        this.cast = false;
        this.setAbilityPressed(id, true);
    }

    private void finishAbility() {
        // This guard makes a second call do nothing, so the cooldown is set only when an ability
        // was active.
        if (this.activeAbility.isEmpty()) {
            return;
        }
        this.setAbilityPressed(this.activeAbility, false);
        this.activeAbility = "";
        this.cooldown = 70;
    }

    private void almightyPull(LivingEntity target) {
        // The pull needs m_142582_ to pass and an m_20280_ value of at most 576 (24 squared);
        // otherwise it does nothing.
        if (!this.m_142582_(target) || this.m_20280_(target) > 576.0) {
            return;
        }
        // Takes the vector from the target to this entity, normalises it and scales it to 1.6,
        // then adds 0.25 upward. A target 5 blocks due east gets velocity (-1.6, 0.25, 0).
        Vec3 toward = this.m_20182_().m_82546_(target.m_20182_());
        target.m_20256_(toward.m_82541_().m_82490_(1.6).m_82520_(0.0, 0.25, 0.0));
        target.f_19864_ = true;
        this.pulse();
    }

    private void almightyPush() {
        this.m_20095_();
        SharinganEvents.sealAmaterasu(this);
        // The candidate box is grown by 10 on each side, and the check below cuts it to a sphere:
        // m_20280_ at most 100, which is 10 squared. The filter drops this entity, allies per
        // m_7307_, entities failing m_6084_ or passing m_5833_, and players passing m_7500_ or
        // m_5833_.
        for (LivingEntity victim : this.m_9236_().m_6443_(
                LivingEntity.class, this.m_20191_().m_82400_(10.0),
                e -> e != this && e.m_6084_() && !this.m_7307_(e) && !e.m_5833_()
                        && (!(e instanceof Player p) || (!p.m_7500_() && !p.m_5833_())))) {
            if (this.m_20280_(victim) <= 100.0 && this.m_142582_(victim)) {
                // Uses the horizontal offset only. A victim straight above or below gives a
                // near-zero vector, so +z is used instead of normalising zero. The result is 2.3
                // outward plus 0.75 up.
                Vec3 offset = victim.m_20182_().m_82546_(this.m_20182_()).m_82542_(1.0, 0.0, 1.0);
                if (offset.m_82556_() < 1.0E-4) {
                    offset = new Vec3(0.0, 0.0, 1.0);
                }
                victim.m_20256_(offset.m_82541_().m_82490_(2.3).m_82520_(0.0, 0.75, 0.0));
                victim.f_19864_ = true;
            }
        }
        this.pulse();
    }

    /**
     * Projectiles must fall inside the box and within radius * radius by m_20280_, pass m_142582_,
     * and count as chakra but not solid chakra projectiles. They also must not belong to this
     * entity or an ally; ownerless projectiles pass.
     */
    private List<Projectile> chakraProjectiles(double radius) {
        return this.m_9236_().m_6443_(Projectile.class, this.m_20191_().m_82400_(radius),
                projectile -> {
                    Entity owner = projectile.m_19749_();
                    return projectile.m_6084_() && owner != this && (owner == null || !this.m_7307_(owner))
                            && WaterReleaseJutsus.isChakraProjectile(projectile)
                            && !WaterReleaseJutsus.isSolidChakraProjectile(projectile)
                            && this.m_20280_(projectile) <= radius * radius
                            && this.m_142582_(projectile);
                });
    }

    private void absorbChakra() {
        SharinganEvents.sealAmaterasu(this);
        if (!(this.m_9236_() instanceof ServerLevel server)) {
            return;
        }
        // The chakra bar may be missing. Projectiles are still removed then, only without the
        // chakra gain.
        IPowerHolder holder = ensurePalladiumPower();
        EnergyBar chakra = holder == null ? null : holder.getEnergyBars().get("chakra");
        // Each projectile within 3.0 gets particles, is removed, and adds 20 chakra capped at the
        // bar max; at 990 of 1000 the bar becomes 1000.
        for (Projectile projectile : this.chakraProjectiles(3.0)) {
            server.m_8767_(ParticleTypes.f_123789_, projectile.m_20185_(), projectile.m_20186_(),
                    projectile.m_20189_(), 12, 0.3, 0.3, 0.3, 0.05);
            projectile.m_146870_();
            if (chakra != null) {
                chakra.set(Math.min(chakra.getMax(), chakra.get() + 20));
            }
        }
        // The ambient particles are spawned only on every fourth tick.
        if (this.f_19797_ % 4 == 0) {
            server.m_8767_(ParticleTypes.f_123809_, this.m_20185_(), this.m_20186_() + 1.0,
                    this.m_20189_(), 16, 1.0, 1.0, 1.0, 0.1);
        }
    }

    private void pulse() {
        // Particles and sound are produced only on a ServerLevel; anywhere else the call does
        // nothing.
        if (this.m_9236_() instanceof ServerLevel server) {
            server.m_8767_(ParticleTypes.f_123789_, this.m_20185_(), this.m_20186_() + 1.0, this.m_20189_(),
                    70, 3.0, 1.0, 3.0, 0.2);
            server.m_5594_(null, this.m_20183_(), SoundEvents.f_11913_,
                    SoundSource.HOSTILE, 1.2F, 0.7F);
        }
    }
}
