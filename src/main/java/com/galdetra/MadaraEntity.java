/*
 * Boss variant that adds three distance-chosen abilities on top of the inherited Sasuke behaviour.
 * On each exclusive-ability tick with a visible target, a cooldown counts down; at zero, one
 * ability is picked from the squared distance, its press flag is set and its effect fires at once.
 * The flag is released on the following call and the cooldown restarts at 80. Natural spawning
 * adds rules so spawns are rare, on the surface, and never within 256 blocks of another live
 * Madara.
 */
package com.galdetra;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.StructureTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class MadaraEntity extends SasukeEntity {
    /**
     * Ticks between the end of one ability and the choice of the next.
     */
    private static final int MADARA_ABILITY_COOLDOWN = 80;
    private MadaraAbility activeMadaraAbility = MadaraAbility.NONE;
    private int madaraAbilityTicks;
    /**
     * Starts at 35, so the first ability comes sooner than later ones.
     */
    private int madaraAbilityCooldown = 35;

    private enum MadaraAbility {
        NONE, MAJESTIC_FLAME, ALMIGHTY_PULL, ALMIGHTY_PUSH
    }

    public MadaraEntity(EntityType<? extends MadaraEntity> type, Level level) {
        this(type, level, "entity.galdetra.madara", "madara_chakra");
    }

    protected MadaraEntity(EntityType<? extends MadaraEntity> type, Level level, String bossName, String chakraPower) {
        super(type, level, bossName, chakraPower, BossEvent.BossBarColor.BLUE);
    }

    @Override
    protected ItemStack getBossWeapon() {
        return GaldeTra.MADARA_FAN.get().m_7968_();
    }

    @Override
    protected void m_8099_() {
        super.m_8099_();
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
        // Also targets other Sasuke-type bosses, but the predicate excludes MadaraEntity and its
        // subclasses so Madaras never pick each other; 10 is the random check interval and the
        // target must be visible.
        this.f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(this, SasukeEntity.class, 10, true, false, (livingEntity) -> {
            return !(livingEntity instanceof MadaraEntity);
        }));
    }

    public static boolean checkMadaraSpawnRules(EntityType<? extends MadaraEntity> type, ServerLevelAccessor level, MobSpawnType spawnType, BlockPos pos, RandomSource random) {
        // Spawn reasons other than natural and chunk generation need only the standard Monster
        // check.
        if (spawnType != MobSpawnType.NATURAL && spawnType != MobSpawnType.CHUNK_GENERATION) {
            return Monster.m_219013_(type, level, spawnType, pos, random);
        }
        // A natural spawn needs no matching structure at pos, pos exactly on the leaf-ignoring
        // heightmap surface, the Monster check, a 1-in-20 roll, and no live MadaraEntity in a box
        // reaching 256 blocks around pos.
        boolean inVillage = level.m_6018_().m_215010_().m_220491_(pos, StructureTags.f_215889_).m_73603_();
        return !inVillage
                && level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos).m_123342_() == pos.m_123342_()
                && Monster.m_219013_(type, level, spawnType, pos, random)
                && random.m_188503_(20) == 0
                && level.m_6443_(MadaraEntity.class, new AABB(pos).m_82400_(256.0), Entity::m_6084_).isEmpty();
    }

    @Override
    protected void tickExclusiveAbility() {
        LivingEntity target = this.m_5448_();
        // Losing the target or sight of it ends any running ability, and the cooldown does not
        // count down on these ticks.
        if (target == null || !target.m_6084_() || !this.m_142582_(target)) {
            finishMadaraAbility();
            return;
        }
        if (madaraAbilityCooldown > 0) madaraAbilityCooldown--;
        if (activeMadaraAbility == MadaraAbility.NONE && madaraAbilityCooldown <= 0) {
            double sqrDist = this.m_20280_(target);
            // Beyond 10 blocks (squared 100) casts the flame, 4 to 10 blocks the pull, 4 or closer
            // the push; a target 7 blocks away gives 49 and is pulled.
            if (sqrDist > 100.0) {
                startMadaraAbility(MadaraAbility.MAJESTIC_FLAME);
            } else if (sqrDist > 16.0) {
                startMadaraAbility(MadaraAbility.ALMIGHTY_PULL);
            } else {
                startMadaraAbility(MadaraAbility.ALMIGHTY_PUSH);
            }
        }
        if (activeMadaraAbility != MadaraAbility.NONE) {
            madaraAbilityTicks++;
            // Started this tick the counter goes from 0 to 1, so the flag stays pressed until the
            // next call reaches 2.
            if (madaraAbilityTicks >= 2) {
                finishMadaraAbility();
            }
        }
    }

    private void startMadaraAbility(MadaraAbility ability) {
        // Releasing every flag first keeps at most one ability pressed.
        releaseMadaraAbilities();
        this.activeMadaraAbility = ability;
        this.madaraAbilityTicks = 0;
        setAbilityPressed(abilityId(ability), true);
        switch (ability) {
            case MAJESTIC_FLAME -> castMajesticDestroyerFlame();
            case ALMIGHTY_PULL -> castAlmightyPull();
            case ALMIGHTY_PUSH -> castAlmightyPush();
        }
    }

    private void finishMadaraAbility() {
        // Returns early when idle, so losing a target while no ability runs leaves the cooldown
        // untouched.
        if (activeMadaraAbility == MadaraAbility.NONE) return;
        releaseMadaraAbilities();
        this.activeMadaraAbility = MadaraAbility.NONE;
        this.madaraAbilityTicks = 0;
        // The cooldown restarts only here, so the 80 ticks count from the end of an ability, not
        // its start.
        this.madaraAbilityCooldown = MADARA_ABILITY_COOLDOWN;
    }

    private void releaseMadaraAbilities() {
        setAbilityPressed("majestic_destroyer_flame", false);
        setAbilityPressed("almighty_pull", false);
        setAbilityPressed("almighty_push", false);
    }

    private static String abilityId(MadaraAbility ability) {
        return switch (ability) {
            case MAJESTIC_FLAME -> "majestic_destroyer_flame";
            case ALMIGHTY_PULL -> "almighty_pull";
            case ALMIGHTY_PUSH -> "almighty_push";
            // NONE maps to an empty id; the shown callers only pass real abilities.
            case NONE -> "";
        };
    }

    private void castMajesticDestroyerFlame() {
        LivingEntity target = this.m_5448_();
        if (target == null) return;
        // Aims from its own eyes to the target's eyes; the vector is passed without normalising.
        FireReleaseJutsus.majestic(this, target.m_146892_().m_82546_(this.m_146892_()));
    }

    private void castAlmightyPush() {
        if (!(this.m_9236_() instanceof ServerLevel level)) return;
        this.m_20095_();
        SharinganEvents.sealAmaterasu(this);
        Vec3 center = this.m_20182_().m_82520_(0.0, this.m_20206_() * 0.5, 0.0);
        // Affects every alive non-spectator entity except itself, not only enemies or living ones;
        // the box prefilter is narrowed to a 10-block sphere from the body centre.
        for (Entity entity : level.m_6249_(this, this.m_20191_().m_82400_(10.0), candidate -> candidate.m_6084_() && !candidate.m_5833_())) {
            Vec3 toTarget = entity.m_20191_().m_82399_().m_82546_(center);
            if (toTarget.m_82553_() > 10.0) continue;
            Vec3 direction = new Vec3(toTarget.f_82479_, 0.0, toTarget.f_82481_);
            // An entity straight above or below has no horizontal direction, so it is pushed along
            // +z instead.
            if (direction.m_82556_() < 1.0E-4) direction = new Vec3(0.0, 0.0, 1.0);
            // Velocity is replaced, not added: an entity at horizontal offset (3, 4) gets (1.38,
            // 0.75, 1.84).
            entity.m_20256_(direction.m_82541_().m_82490_(2.3).m_82520_(0.0, 0.75, 0.0));
            entity.f_19864_ = true;
        }
        level.m_8767_(ParticleTypes.f_123789_, center.f_82479_, center.f_82480_, center.f_82481_, 70, 3.5, 1.0, 3.5, 0.25);
        level.m_5594_(null, this.m_20183_(), SoundEvents.f_11913_, SoundSource.HOSTILE, 1.5f, 0.65f);
    }

    private void castAlmightyPull() {
        if (!(this.m_9236_() instanceof ServerLevel level)) return;
        Vec3 center = this.m_20182_().m_82520_(0.0, this.m_20206_() * 0.5, 0.0);
        for (Entity entity : level.m_6249_(this, this.m_20191_().m_82400_(10.0), candidate -> candidate.m_6084_() && !candidate.m_5833_())) {
            Vec3 toCenter = center.m_82546_(entity.m_20191_().m_82399_());
            // Entities within 0.25 blocks of the centre are skipped, since a near-zero vector has
            // no usable direction.
            if (toCenter.m_82553_() > 10.0 || toCenter.m_82556_() < 0.0625) continue;
            entity.m_20256_(toCenter.m_82541_().m_82490_(2.0).m_82520_(0.0, 0.25, 0.0));
            entity.f_19864_ = true;
        }
        level.m_8767_(ParticleTypes.f_123760_, center.f_82479_, center.f_82480_, center.f_82481_, 90, 5.0, 1.5, 5.0, 0.35);
        level.m_5594_(null, this.m_20183_(), SoundEvents.f_11852_, SoundSource.HOSTILE, 1.4f, 0.55f);
    }
}
