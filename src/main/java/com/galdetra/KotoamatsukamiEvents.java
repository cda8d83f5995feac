/*
 * Lets a player take control of mobs for a fixed number of ticks. The target is either one mob
 * picked by a ray along the player's look, or every mob in a cube around the player. Control lives
 * only in each mob's persistent data: a controller UUID, an absolute end game time and, for area
 * casts, a shared battle UUID. The living-tick handler reads these tags and either steers a
 * controlled mob or releases it once a condition fails. Mobs from one area cast get a top-priority
 * BattleGoal and a target-change hook that keep them fighting each other.
 */
package com.galdetra;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galdetra", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class KotoamatsukamiEvents {
    /**
     * Persistent-data keys. A mob counts as controlled only while CONTROLLER_TAG holds a UUID, and
     * release removes all three.
     */
    private static final String CONTROLLER_TAG = "galdetra:kotoamatsukami_controller";
    private static final String END_TIME_TAG = "galdetra:kotoamatsukami_end";
    private static final String BATTLE_TAG = "galdetra:kotoamatsukami_battle";
    public static final ResourceLocation POWER = new ResourceLocation("galdetra", "shisui_mangekyo_sharingan");
    public static final String AREA_ABILITY = "kotoamatsukami_area";
    private static final double RANGE = 32.0D;
    /**
     * Half edge of the area cube, so castArea covers a 15-block cube centred on the caster's
     * position.
     */
    private static final double AREA_HALF_SIZE = 7.5D;
    /**
     * Control length in ticks. At the usual 20 ticks per second, 1200 is one minute.
     */
    private static final int DURATION_TICKS = 1200;

    private KotoamatsukamiEvents() {
    }

    public static boolean hasBothEyes(LivingEntity caster) {
        return MangekyoEyes.hasBothPowerSides(caster, POWER);
    }

    /**
     * The ray runs RANGE blocks from the eyes along the look vector. The search box is the
     * caster's box stretched along that vector and grown by one block. Mobs carrying any Mangekyo
     * are never picked. With no hit, a miss effect plays at the point RANGE blocks ahead and
     * nothing else changes.
     */
    public static void cast(Player caster) {
        if (!(caster.m_9236_() instanceof ServerLevel level)) return;
        Vec3 start = caster.m_146892_();
        Vec3 end = start.m_82549_(caster.m_20154_().m_82490_(RANGE));
        AABB search = caster.m_20191_().m_82369_(caster.m_20154_().m_82490_(RANGE)).m_82400_(1.0D);
        EntityHitResult hit = ProjectileUtil.m_37287_(caster, start, end, search,
                entity -> entity instanceof Mob mob && mob.m_6084_() && !mob.m_5833_()
                        && !SharinganEvents.hasAnyMangekyo(mob),
                RANGE * RANGE);
        if (hit == null || !(hit.m_82443_() instanceof Mob target)) {
            JutsuAim.miss(caster, JutsuAim.point(caster, RANGE), 0x69B984);
            return;
        }
        control(caster, target, level);
        caster.m_5661_(Component.m_237113_(target.m_5446_().getString() + " is under Kotoamatsukami."), true);
    }

    /**
     * Needs either both eyes or the area ability enabled. Every qualifying mob gets the same fresh
     * battle UUID, which battleOpponents compares, so mobs from different casts never count as
     * opponents.
     */
    public static void castArea(Player caster) {
        if (!(caster.m_9236_() instanceof ServerLevel level)) return;
        if (!hasBothEyes(caster) && !SharinganEvents.isAbilityEnabled(caster, POWER, AREA_ABILITY)) return;
        Vec3 center = caster.m_20182_();
        AABB area = new AABB(center.f_82479_ - AREA_HALF_SIZE, center.f_82480_ - AREA_HALF_SIZE, center.f_82481_ - AREA_HALF_SIZE,
                center.f_82479_ + AREA_HALF_SIZE, center.f_82480_ + AREA_HALF_SIZE, center.f_82481_ + AREA_HALF_SIZE);
        // The query matches by bounding-box overlap, so the contains test keeps only mobs whose
        // position lies inside the cube. Mobs that GreenPerfectCube separates from the caster are
        // left out.
        List<Mob> targets = level.m_6443_(Mob.class, area,
                mob -> mob.m_6084_() && !mob.m_5833_() && area.m_82390_(mob.m_20182_())
                        && !GreenPerfectCube.separates(caster, mob)
                        && !SharinganEvents.hasAnyMangekyo(mob));
        // With no targets the miss effect plays and the loops below do nothing, so the message
        // reports zero mobs.
        if (targets.isEmpty()) {
            JutsuAim.miss(caster, JutsuAim.point(caster, AREA_HALF_SIZE), 0x69B984);
        }
        UUID battle = UUID.randomUUID();
        for (Mob target : targets) {
            control(caster, target, level);
            target.getPersistentData().m_128362_(BATTLE_TAG, battle);
            installBattleGoal(target);
        }
        // Targets are set in a second pass because battleTarget only accepts mobs already tagged
        // with this battle. Setting them inside the first loop would leave early mobs unable to
        // see later ones.
        for (Mob target : targets) {
            target.m_6710_(battleTarget(target));
        }
        caster.m_5661_(Component.m_237113_("Kotoamatsukami: " + targets.size()
                + " mobs turned against each other."), true);
    }

    /**
     * release runs first, so a mob already controlled or in another battle loses its old tags and
     * BattleGoal before new ones are written. The end time is absolute: a cast at game time 5000
     * stores 6200. Clearing target and navigation drops what the mob was doing.
     */
    private static void control(Player caster, Mob target, ServerLevel level) {
        release(target);
        target.getPersistentData().m_128362_(CONTROLLER_TAG, caster.m_20148_());
        target.getPersistentData().m_128356_(END_TIME_TAG, level.m_46467_() + DURATION_TICKS);
        target.m_6710_(null);
        target.m_21573_().m_26573_();
        Vec3 at = target.m_146892_().m_82520_(0.0D, 0.35D, 0.0D);
        JutsuVisuals.refresh(caster, JutsuVisuals.Shape.MANGEKYO_MIND, at, at, 0x76D8A1, 0.9D, 14, target.m_19879_());
        level.m_8767_(ParticleTypes.f_123809_, target.m_20185_(), target.m_20188_(), target.m_20189_(), 60, 0.5D, 0.7D, 0.5D, 0.15D);
        level.m_5594_(null, target.m_20183_(), SoundEvents.f_12049_, SoundSource.PLAYERS, 1.0F, 0.65F);
    }

    @SubscribeEvent
    public static void onControlledMobTick(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof Mob mob) || !(mob.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        if (!mob.getPersistentData().m_128403_(CONTROLLER_TAG)) {
            return;
        }
        if (SharinganEvents.hasAnyMangekyo(mob)) {
            release(mob);
            return;
        }
        UUID controllerId = mob.getPersistentData().m_128342_(CONTROLLER_TAG);
        ServerPlayer controller = level.m_7654_().m_6846_().m_11259_(controllerId);
        if (controller == null || !controller.m_6084_() || GreenPerfectCube.separates(controller, mob)
                || level.m_46467_() >= mob.getPersistentData().m_128454_(END_TIME_TAG)) {
            release(mob);
            return;
        }
        // Periodically refresh the mind visual while the mob stays controlled.
        if (mob.f_19797_ % 10 == 0) {
            Vec3 at = mob.m_146892_().m_82520_(0.0D, 0.35D, 0.0D);
            JutsuVisuals.refresh(mob, JutsuVisuals.Shape.MANGEKYO_MIND, at, at, 0x76D8A1, 0.75D, 12, mob.m_19879_());
        }
        // The goal list is not saved with the mob, so after a reload only the tags remain.
        // Re-adding the goal (a no-op when present) and re-picking the target keeps the battle
        // going.
        if (isInBattle(mob)) {
            installBattleGoal(mob);
            mob.m_6710_(battleTarget(mob));
            return;
        }
        if (mob.m_5448_() == controller) {
            mob.m_6710_(null);
        }
        // The order target is the last mob the controller hurt. When that is missing, dead or this
        // mob, it falls back to whoever last hurt the controller.
        LivingEntity commandedTarget = controller.m_21214_();
        if (commandedTarget == null || !commandedTarget.m_6084_() || commandedTarget == mob) {
            commandedTarget = controller.m_21188_();
        }
        if (commandedTarget != null && commandedTarget.m_6084_() && commandedTarget != mob
                && commandedTarget != controller) {
            mob.m_6710_(commandedTarget);
        } else if (mob.m_20280_(controller) > 16.0D) {
            mob.m_6710_(null);
            mob.m_21573_().m_5624_(controller, 1.25D);
        } else if (mob.m_5448_() == null) {
            mob.m_21573_().m_26573_();
        }
    }

    @SubscribeEvent
    public static void onControlledMobAttacks(LivingAttackEvent event) {
        if (!(event.getSource().m_7639_() instanceof Mob mob) || !mob.getPersistentData().m_128403_(CONTROLLER_TAG)) {
            return;
        }
        if (event.getEntity().m_20148_().equals(mob.getPersistentData().m_128342_(CONTROLLER_TAG))) {
            event.setCanceled(true);
            mob.m_6710_(null);
        }
    }

    /**
     * Checks only the tags and the end time, not the controller player. The tick handler is what
     * releases mobs whose controller is gone.
     */
    private static boolean isInBattle(Mob mob) {
        return mob.getPersistentData().m_128403_(BATTLE_TAG)
                && mob.getPersistentData().m_128403_(CONTROLLER_TAG)
                && mob.m_9236_().m_46467_() < mob.getPersistentData().m_128454_(END_TIME_TAG);
    }

    /**
     * isInBattle checks both UUIDs first, so the BATTLE_TAG reads in the last clause always find
     * one. Null or non-mob arguments fail the instanceof tests and give false.
     */
    public static boolean battleOpponents(Entity attacker, LivingEntity target) {
        return attacker instanceof Mob mob && target instanceof Mob other
                && mob != other && mob.m_6084_() && other.m_6084_()
                && isInBattle(mob) && isInBattle(other)
                && !SharinganEvents.hasAnyMangekyo(other)
                && mob.getPersistentData().m_128342_(BATTLE_TAG).equals(other.getPersistentData().m_128342_(BATTLE_TAG));
    }

    /**
     * Keeps the current target while it is still a valid opponent within 32 blocks (1024 squared);
     * otherwise it picks the nearest opponent. The query box is a cube inflated 32 blocks, and the
     * distance filter trims it to a sphere. Returns null when no opponent is left.
     */
    private static Mob battleTarget(Mob mob) {
        if (battleOpponents(mob, mob.m_5448_()) && mob.m_20280_(mob.m_5448_()) <= 32.0D * 32.0D) {
            return (Mob) mob.m_5448_();
        }
        return mob.m_9236_().m_6443_(Mob.class, mob.m_20191_().m_82400_(32.0D),
                        other -> battleOpponents(mob, other) && mob.m_20280_(other) <= 32.0D * 32.0D)
                .stream()
                .min(Comparator.comparingDouble(mob::m_20280_))
                .orElse(null);
    }

    /**
     * LOWEST priority runs this after other handlers. While the mob is in battle, any new target
     * that is not an opponent, null included, is replaced by battleTarget.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBattleTarget(LivingChangeTargetEvent event) {
        if (!(event.getEntity() instanceof Mob mob) || !isInBattle(mob)
                || battleOpponents(mob, event.getNewTarget())) {
            return;
        }
        event.setNewTarget(battleTarget(mob));
    }

    /**
     * Priority 0 puts the goal ahead of the mob's own goals. The check keeps one instance per mob,
     * although the tick handler calls this every tick.
     */
    private static void installBattleGoal(Mob mob) {
        if (mob.f_21345_.m_148105_().stream().noneMatch(goal -> goal.m_26015_() instanceof BattleGoal)) {
            mob.f_21345_.m_25352_(0, new BattleGoal(mob));
        }
    }

    /**
     * Claims MOVE and LOOK so lower-priority movement goals yield. Each tick it re-picks the
     * target, chases it and strikes when close.
     */
    private static final class BattleGoal extends Goal {
        private final Mob mob;
        /**
         * Ticks left before the next strike; set to 20 after each hit.
         */
        private int attackDelay;

        BattleGoal(Mob mob) {
            this.mob = mob;
            m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override public boolean m_8036_() { return isInBattle(mob); }
        /**
         * Ticked every game tick, so attackDelay counts real ticks.
         */
        @Override public boolean m_183429_() { return true; }

        @Override
        public void m_8037_() {
            if (attackDelay > 0) {
                attackDelay--;
            }
            Mob target = battleTarget(mob);
            mob.m_6710_(target);
            if (target == null) {
                mob.m_21573_().m_26573_();
                return;
            }
            mob.m_21563_().m_24960_(target, 30.0F, 30.0F);
            mob.m_21573_().m_5624_(target, 1.2D);
            // Reach is twice the mob's width. For width 0.6 the reach is 1.2, so a hit needs a
            // squared distance of at most 1.44 + 0.6 = 2.04 and line of sight.
            double reach = mob.m_20205_() * 2.0D;
            if (attackDelay == 0 && mob.m_20280_(target) <= reach * reach + target.m_20205_()
                    && mob.m_21574_().m_148306_(target)) {
                attackDelay = 20;
                mob.m_6674_(InteractionHand.MAIN_HAND);
                // Mobs with an attack damage attribute use their normal attack. Others deal a flat
                // 2 damage from a mob attack source.
                if (mob.m_21051_(Attributes.f_22281_) != null) {
                    mob.m_7327_(target);
                } else {
                    target.m_6469_(mob.m_269291_().m_269333_(mob), 2.0F);
                }
            }
        }

        @Override
        public void m_8041_() {
            mob.m_21573_().m_26573_();
        }
    }

    /**
     * Running BattleGoals are stopped before removal so their navigation halt happens. Then every
     * BattleGoal is removed and the tags, target and path are cleared.
     */
    private static void release(Mob mob) {
        mob.getPersistentData().m_128473_(BATTLE_TAG);
        mob.f_21345_.m_148105_().stream().filter(goal -> goal.m_26015_() instanceof BattleGoal && goal.m_7620_())
                .forEach(goal -> goal.m_8041_());
        mob.f_21345_.m_262460_(goal -> goal instanceof BattleGoal);
        mob.getPersistentData().m_128473_(CONTROLLER_TAG);
        mob.getPersistentData().m_128473_(END_TIME_TAG);
        mob.m_6710_(null);
        mob.m_21573_().m_26573_();
    }
}
