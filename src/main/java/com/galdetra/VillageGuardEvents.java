/*
 * Lets a player post an owned friendly NPC as a guard at a village. assign stores the post block
 * and dimension in the NPC's persistent data and restricts the NPC to a 32-block area around the
 * post. Event handlers then limit a guard's targets to hostile creatures or active invaders within
 * 32 blocks of its post. They also reapply the restriction every tick and clear the post when the
 * dimension no longer matches. Two goals use the same data: one follows the owner only while the
 * NPC is not guarding, and the other walks a stray guard back to its post.
 */
package com.galdetra;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.StructureTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.goal.FollowOwnerGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galdetra")
public final class VillageGuardEvents {
    private static final String POST = "galdetra:guard_post";
    private static final String DIMENSION = "galdetra:guard_dimension";
    /**
     * This value is both the home-restriction radius and the maximum squared-distance reach (1024)
     * for valid targets.
     */
    static final int RADIUS = 32;

    static boolean isOwnedBy(Mob npc, Player player) {
        // Companions are matched by stored owner id. Other NPCs must be tamed animals owned by
        // this player.
        if (SasukeCompanions.isCompanion(npc)) {
            return player.m_20148_().equals(SasukeCompanions.ownerId(npc));
        }
        return npc instanceof TamableAnimal pet && pet.m_21830_(player);
    }

    static boolean isGuarding(Mob npc) {
        return npc.getPersistentData().m_128441_(POST);
    }

    static BlockPos post(Mob npc) {
        return BlockPos.m_122022_(npc.getPersistentData().m_128454_(POST));
    }

    static boolean assign(Player player, Mob npc) {
        // The player must be alive, not a spectator, in the same level, within 8 blocks (64
        // squared) and able to see the NPC.
        if (npc instanceof WhiteSnakeSageEntity || !isOwnedBy(npc, player) || !ShindoNpcRelations.isFriendlyNpc(npc)
                || !player.m_6084_() || player.m_5833_() || !npc.m_6084_()
                || player.m_9236_() != npc.m_9236_() || player.m_20280_(npc) > 64.0
                || !player.m_142582_(npc) || !(npc.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        // Either the level's own village check at the NPC's position or a valid start of the
        // tagged structure type is enough.
        boolean atVillage = level.m_8802_(npc.m_20183_())
                || level.m_215010_().m_220491_(npc.m_20183_(), StructureTags.f_215889_).m_73603_();
        if (!atVillage) {
            player.m_213846_(Component.m_237115_("message.galdetra.guard.no_village"));
            return false;
        }
        // The current block is stored as a packed long, which post reads back. The dimension id is
        // stored as a string so tick can detect a change of level.
        npc.getPersistentData().m_128356_(POST, npc.m_20183_().m_121878_());
        npc.getPersistentData().m_128359_(DIMENSION, level.m_46472_().m_135782_().toString());
        SasukeCompanions.setStaying(npc, false);
        npc.m_21530_();
        // The old target and path are cleared so the NPC doesn't carry a fight or a follow path
        // into its new post.
        npc.m_6710_(null);
        npc.m_21573_().m_26573_();
        npc.m_21446_(post(npc), RADIUS);
        player.m_213846_(Component.m_237110_("message.galdetra.guard.assigned", npc.m_5446_()));
        return true;
    }

    static void clear(Mob npc) {
        if (!isGuarding(npc)) return;
        npc.getPersistentData().m_128473_(POST);
        npc.getPersistentData().m_128473_(DIMENSION);
        // Besides removing both keys, the home restriction and any current target are dropped so
        // the NPC can follow again.
        npc.m_147271_();
        npc.m_6710_(null);
        npc.m_21573_().m_26573_();
    }

    private static boolean validTarget(Mob npc, LivingEntity target) {
        // Targets must be alive, not friendly NPCs, not allied, and either an Enemy or an invader
        // that reports itself active. They must also be within 32 blocks of the post. A target 30
        // blocks out (900 ≤ 1024) qualifies, while one 33 blocks out (1089) does not.
        return target != null && target.m_6084_() && !ShindoNpcRelations.isFriendlyNpc(target)
                && !npc.m_7307_(target)
                && (target instanceof Enemy || target instanceof VillageInvader invader
                        && invader.isVillageInvader())
                && target.m_20183_().m_123331_(post(npc)) <= RADIUS * RADIUS;
    }

    @SubscribeEvent
    public static void target(LivingChangeTargetEvent event) {
        if (event.getEntity() instanceof Mob npc && ShindoNpcRelations.isFriendlyNpc(npc)
                && isGuarding(npc) && !validTarget(npc, event.getNewTarget())) {
            // Any new target a guard picks that fails validTarget, including null, is replaced
            // with null.
            event.setNewTarget(null);
        }
    }

    @SubscribeEvent
    public static void tick(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof Mob npc) || !(npc.m_9236_() instanceof ServerLevel level)
                || !ShindoNpcRelations.isFriendlyNpc(npc) || !isGuarding(npc)) {
            return;
        }
        // A guard found in a different dimension from the stored one loses its post entirely.
        if (!level.m_46472_().m_135782_().toString().equals(npc.getPersistentData().m_128461_(DIMENSION))) {
            clear(npc);
            return;
        }
        // The restriction is reapplied every tick so other code can't leave the guard unbounded.
        npc.m_21446_(post(npc), RADIUS);
        // This catches a target that was valid when chosen but has since left the post's range or
        // become invalid.
        if (npc.m_5448_() != null && !validTarget(npc, npc.m_5448_())) {
            npc.m_6710_(null);
            npc.m_21573_().m_26573_();
        }
    }

    /** Follows the owner only while the NPC is neither guarding a post nor fighting a live target. */
    public static final class GuardAwareFollowOwnerGoal extends FollowOwnerGoal {
        private final TamableAnimal npc;
        private final double speed;
        private int repath;

        public GuardAwareFollowOwnerGoal(TamableAnimal npc, double speed, float start,
                                         float stop, boolean fly) {
            // Following starts at no less than 12 blocks and stops at no less than 4, whatever the
            // caller passes.
            super(npc, speed, Math.max(start, 12.0f), Math.max(stop, 4.0f), fly);
            this.npc = npc;
            this.speed = speed;
        }

        private boolean canFollow() {
            return !VillageGuardEvents.isGuarding(this.npc)
                    && (this.npc.m_5448_() == null || !this.npc.m_5448_().m_6084_());
        }

        @Override
        public boolean m_8036_() {
            return canFollow() && super.m_8036_();
        }

        @Override
        public boolean m_8045_() {
            return canFollow() && super.m_8045_();
        }

        @Override
        public void m_8056_() {
            super.m_8056_();
            this.repath = 0;
        }

        @Override
        public void m_8037_() {
            if (!canFollow()) return;
            LivingEntity owner = this.npc.m_269323_();
            if (owner == null) return;
            // 1024 is 32 blocks squared. Beyond that the base goal's tick handles the owner, and
            // nearer than that this goal paths on its own.
            if (this.npc.m_20280_(owner) >= 1024.0) {
                super.m_8037_();
                return;
            }
            this.npc.m_21563_().m_24960_(owner, 10.0f, this.npc.m_8132_());
            // Repathing happens once per adjusted 10-tick interval. Because start resets the
            // counter to 0, the first tick paths immediately.
            if (--this.repath <= 0) {
                this.repath = m_183277_(10);
                // No new path is requested while the NPC is leashed or riding.
                if (!this.npc.m_21523_() && !this.npc.m_20159_()) {
                    this.npc.m_21573_().m_5624_(owner, this.speed);
                }
            }
        }
    }

    /** Walks a guard back to its post when it strays too far from it. */
    public static final class ReturnToPostGoal extends Goal {
        private final Mob npc;
        private int repath;

        public ReturnToPostGoal(Mob npc) {
            this.npc = npc;
            this.m_7021_(EnumSet.of(Goal.Flag.MOVE));
        }

        @Override
        public boolean m_8036_() {
            // The goal starts whenever the guard is over 32 blocks from its post. Otherwise it
            // starts only when the guard is idle and over 8 blocks away, so a guard fighting 10
            // blocks out stays in the fight.
            return isGuarding(this.npc) && !SasukeCompanions.staying(this.npc)
                    && (this.npc.m_20183_().m_123331_(post(this.npc)) > 32.0 * 32.0
                    || this.npc.m_5448_() == null
                    && this.npc.m_20183_().m_123331_(post(this.npc)) > 8.0 * 8.0);
        }

        @Override
        public boolean m_8045_() {
            // Once started, the goal runs until the guard is within 4 blocks, giving slack against
            // the 8-block start. While the guard has a target, the goal continues only beyond 32
            // blocks.
            return isGuarding(this.npc) && !SasukeCompanions.staying(this.npc)
                    && this.npc.m_20183_().m_123331_(post(this.npc)) > 4.0 * 4.0
                    && (this.npc.m_5448_() == null
                    || this.npc.m_20183_().m_123331_(post(this.npc)) > 32.0 * 32.0);
        }

        @Override
        public void m_8056_() {
            this.repath = 0;
        }

        @Override
        public void m_8037_() {
            // A new path to the post is requested every 20 ticks, and on the first tick because
            // start sets the counter to 0.
            if (--this.repath > 0) return;
            this.repath = 20;
            BlockPos pos = post(this.npc);
            // The guard aims for the centre of the post block at speed 1.15.
            this.npc.m_21573_().m_26519_(pos.m_123341_() + 0.5, pos.m_123342_(),
                    pos.m_123343_() + 0.5, 1.15);
        }

        @Override
        public void m_8041_() {
            // Navigation stops so the guard does not keep walking once the goal ends.
            this.npc.m_21573_().m_26573_();
        }
    }
}
