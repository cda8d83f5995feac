/*
 * Static event handlers and helpers that decide which Sasuke-type, shinobi and Orochimaru mobs can
 * be befriended, record who owns them, and replace their AI so they follow, hold position or
 * defend. Ownership comes from the employer for Orochimaru, from the tame owner for tamed mobs,
 * and otherwise from the UUID in persistent data under OWNER. Stay state comes likewise from the
 * follow flag, the sitting flag or the STAY key. interact befriends a mob when a player uses a
 * tagged item on it, and onJoin strips friendship from boss forms as they enter a server level.
 * updateGoals installs goals, once per mob instance, that re-read these records each time they are
 * checked, so a change of owner or stay state takes effect without reinstalling anything.
 */
package com.galdetra;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Shared friendship, ownership, follow and attack rules for Sasuke companions. */
@Mod.EventBusSubscriber(modid = "galdetra")
public final class SasukeCompanions {
    private static final String OWNER = "galdetra:sasuke_companion_owner";
    private static final String STAY = "galdetra:sasuke_companion_stay";
    /**
     * Weak keys let entries disappear when a mob is garbage collected. The set only records which
     * instances already had their goals replaced.
     */
    private static final Set<Mob> INSTALLED = Collections.newSetFromMap(new WeakHashMap<>());
    private SasukeCompanions() {}

    public static boolean isSasuke(Entity e) {
        // SasukeEntity is matched by exact class, so its subclasses count only if they are one of
        // the other three types.
        return e != null && (e.getClass() == SasukeEntity.class || e instanceof KidSasukeEntity || e instanceof FriendlySasukeEntity || e instanceof RinneganSasukeEntity);
    }
    /** Entities that can be befriended and become companions. */
    public static boolean canBefriend(Entity e) {
        return e instanceof KidSasukeEntity || e instanceof FriendlySasukeEntity || e instanceof ShinobiEntity;
    }
    public static boolean isBossSasuke(Entity e) { return isSasuke(e) && !canBefriend(e); }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onJoin(EntityJoinLevelEvent event) {
        // Client-side joins and non-boss mobs are left untouched.
        if (event.getLevel().f_46443_ || !(event.getEntity() instanceof Mob mob) || !isBossSasuke(mob)) return;
        // Drops both companion keys and the friendly_npc marker, so a boss form never keeps
        // friendship carried in its data.
        mob.getPersistentData().m_128473_(OWNER); mob.getPersistentData().m_128473_(STAY); mob.m_20137_("galdetra:friendly_npc");
        VillageGuardEvents.clear(mob);
    }

    public static UUID ownerId(Entity e) {
        // Orochimaru is checked before canBefriend, so it can have an owner even though it cannot
        // be befriended with an item.
        if (e instanceof OrochimaruEntity orochimaru) return orochimaru.employerId();
        if (!canBefriend(e)) return null;
        if (e instanceof TamableAnimal tamable && tamable.m_21824_()) return tamable.m_21805_();
        // A tamed mob's tame owner takes precedence over the stored key; with neither present the
        // result is null.
        return e.getPersistentData().m_128403_(OWNER) ? e.getPersistentData().m_128342_(OWNER) : null;
    }
    public static boolean isCompanion(Entity e) { return ownerId(e) != null; }
    /**
     * A befriendable Sasuke counts as friendly either when owned or when it carries the
     * friendly_npc marker.
     */
    public static boolean isFriendlySasuke(Entity e) { return isSasuke(e) && canBefriend(e) && (isCompanion(e) || e.m_19880_().contains("galdetra:friendly_npc")); }

    /** Keeps the owner, stay state and friendliness when one form grows into another. */
    static void inheritFriendship(Mob source, Mob grown) {
        // If the grown form cannot be befriended, nothing carries over, not even friendliness.
        if (!canBefriend(grown)) return;
        UUID owner = ownerId(source);
        // The owner is written only when present, so an unowned source leaves any owner already on
        // the grown mob.
        if (owner != null) grown.getPersistentData().m_128362_(OWNER, owner);
        setStaying(grown, staying(source));
        if (ShindoNpcRelations.isFriendlyNpc(source)) ShindoNpcRelations.markFriendly(grown);
    }

    public static Player owner(Entity e) {
        UUID id = ownerId(e); if (id == null || !(e.m_9236_() instanceof ServerLevel level)) return null;
        // Resolves to a Player only when that player is in a ServerLevel lookup, alive and in the
        // same level as the mob. Otherwise it returns null, which the goals treat as the owner
        // being away.
        Player owner = level.m_46003_(id); return owner != null && owner.m_6084_() && owner.m_9236_() == e.m_9236_() ? owner : null;
    }

    public static boolean canAttack(Mob sasuke, LivingEntity target) {
        // Never players, the mob itself, dead entities, friendly NPCs or tamed pets, so a
        // companion cannot be steered into any of them.
        return target != null && target != sasuke && target.m_6084_() && !(target instanceof Player) && !ShindoNpcRelations.isFriendlyNpc(target) && !(target instanceof TamableAnimal pet && pet.m_21824_());
    }
    static boolean staying(Mob m) {
        if (m instanceof OrochimaruEntity o) return !o.isFollowing();
        // Tamable mobs use their sitting flag; others use the STAY key, which reads false when
        // absent.
        return m instanceof TamableAnimal t ? t.m_21827_() : m.getPersistentData().m_128471_(STAY);
    }
    static void setStaying(Mob m, boolean stay) {
        if (m instanceof OrochimaruEntity o) o.setFollowing(!stay);
        else m.getPersistentData().m_128379_(STAY, stay);
        if (m instanceof TamableAnimal t) { t.m_21839_(stay); t.m_21837_(false); }
        // Clearing the target and path makes the new stay state take effect immediately rather
        // than after the current action.
        m.m_6710_(null); m.m_21573_().m_26573_();
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void interact(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getTarget() instanceof Mob mob) || !canBefriend(mob) || !mob.m_6084_()) return;
        Player player = event.getEntity(); ItemStack stack = event.getItemStack();
        UUID owner = ownerId(mob);
        // Any other item or an empty hand falls through to the normal interaction.
        if (!stack.m_204117_(ItemTags.f_13149_) || !player.m_6084_() || player.m_5833_()) return;
        // Cancels on both sides so no other handler runs; everything after this point is
        // server-only.
        event.setCanceled(true); event.setCancellationResult(InteractionResult.m_19078_(mob.m_9236_().f_46443_));
        if (mob.m_9236_().f_46443_) return;
        // Either message ends the attempt without taking an item or changing anything.
        if (owner != null) { if (!owner.equals(player.m_20148_())) say(player, "owned", mob); else say(player, "already", mob); return; }
        CompoundTag tag = mob.getPersistentData();
        // A mob claimed by another player's quest refuses; the quest owner, or a mob with no quest
        // owner, proceeds.
        if (tag.m_128403_("galdetra:quest_owner") && !tag.m_128342_("galdetra:quest_owner").equals(player.m_20148_())) { say(player, "mission_owned", mob); return; }
        // The item is consumed unless the player's f_35937_ ability flag is set.
        if (!player.m_150110_().f_35937_) stack.m_41774_(1);
        // Stay is set to false, so a new companion starts out following.
        tag.m_128362_(OWNER, player.m_20148_()); tag.m_128379_(STAY, false);
        if (mob instanceof TamableAnimal tamable) { tamable.m_21828_(player); tamable.m_21839_(false); }
        // Clears targets and the current path so the mob drops any fight it was in, including one
        // against this player.
        mob.m_21530_(); mob.m_6710_(null); mob.m_6703_(null); mob.m_21573_().m_26573_(); mob.m_147271_(); mob.m_21561_(false);
        ShindoNpcRelations.markFriendly(mob);
        if (mob instanceof ShinobiEntity shinobi) shinobi.onBefriended();
        NpcBossQuests.releaseBefriendedTarget(mob);
        ((ServerLevel) mob.m_9236_()).m_8767_(ParticleTypes.f_123750_, mob.m_20185_(), mob.m_20188_(), mob.m_20189_(), 7, .4, .3, .4, .01);
        say(player, "befriended", mob);
        FriendshipAwakening.befriended(player, mob);
    }

    private static void say(Player player, String key, Mob mob) {
        player.m_5661_(Component.m_237110_("message.galdetra.sasuke_friend." + key, mob.m_5446_()), true);
    }

    public static void updateGoals(PathfinderMob mob, GoalSelector goals, GoalSelector targets) {
        // Runs only for a friendly Sasuke, or a shinobi or Orochimaru that has an owner. A mob
        // rejected here is not recorded, so it can still be installed after it is befriended; a
        // second call for an installed mob fails INSTALLED.add and stacks nothing.
        if ((!isFriendlySasuke(mob) && (!(mob instanceof ShinobiEntity || mob instanceof OrochimaruEntity) || !isCompanion(mob))) || !INSTALLED.add(mob)) return;
        // Removes every existing target goal, so the mob's original hostile targeting is gone for
        // good.
        targets.m_262460_(goal -> true);
        goals.m_25352_(0, new Goal() {
            { m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK, Goal.Flag.JUMP)); }
            // Holds still while staying, or while owned by a player who is not reachable and the
            // mob is not guarding. For example, if the owner logs out, owner() becomes null and
            // this goal clears target and path on every tick.
            @Override public boolean m_8036_() { return staying(mob) || (ownerId(mob) != null && owner(mob) == null && !VillageGuardEvents.isGuarding(mob)); }
            @Override public void m_8056_() { mob.m_21573_().m_26573_(); mob.m_6710_(null); }
            @Override public void m_8037_() { mob.m_21573_().m_26573_(); mob.m_6710_(null); }
        });
        goals.m_25352_(1, new Goal() {
            { m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK)); }
            // Compares squared distances: following starts beyond 144 (12 blocks) and continues
            // until within 16 (4 blocks). The gap between the two stops the goal from toggling at
            // a single boundary.
            @Override public boolean m_8036_() { Player o = owner(mob); return !staying(mob) && !VillageGuardEvents.isGuarding(mob) && o != null && mob.m_5448_() == null && mob.m_20280_(o) > 144; }
            @Override public boolean m_8045_() { Player o = owner(mob); return !staying(mob) && !VillageGuardEvents.isGuarding(mob) && o != null && mob.m_5448_() == null && mob.m_20280_(o) > 16; }
            @Override public void m_8037_() { Player o = owner(mob); if (o != null) { mob.m_21563_().m_24960_(o, 30, 30); mob.m_21573_().m_5624_(o, 1.2); } }
            @Override public void m_8041_() { mob.m_21573_().m_26573_(); }
        });
        goals.m_25352_(1, new VillageGuardEvents.ReturnToPostGoal(mob));
        targets.m_25352_(0, new Goal() {
            private LivingEntity target; private int lastHurt, lastAttack;
            { m_7021_(EnumSet.of(Goal.Flag.TARGET)); }
            @Override public boolean m_8036_() {
                Player o = owner(mob); if (staying(mob) || o == null) return false; target = null;
                // Picks the entity from the owner's first counter and entity pair when that
                // counter changed since the last start, else the second pair. Remembering both
                // counters means each event triggers at most one retarget.
                if (o.m_21213_() != lastHurt && canAttack(mob, o.m_21188_())) target = o.m_21188_();
                else if (o.m_21215_() != lastAttack && canAttack(mob, o.m_21214_())) target = o.m_21214_();
                return target != null;
            }
            @Override public void m_8056_() { Player o = owner(mob); if (o == null) return; lastHurt = o.m_21213_(); lastAttack = o.m_21215_(); mob.m_6710_(target); }
            // Returning false makes this a one-shot goal: it only hands the target over through
            // m_6710_ and lets other logic keep it.
            @Override public boolean m_8045_() { return false; }
        });
        targets.m_25352_(1, new HurtByTargetGoal(mob) {
            // Retaliates only when not staying and either unowned, with the owner reachable, or
            // guarding, and never against targets canAttack rules out.
            @Override public boolean m_8036_() { return !staying(f_26135_) && (ownerId(f_26135_) == null || owner(f_26135_) != null || VillageGuardEvents.isGuarding(f_26135_)) && canAttack(f_26135_, f_26135_.m_21188_()) && super.m_8036_(); }
        });
        // Hunts monsters under the same gate as retaliation, so a stranded companion whose owner
        // is away does not wander into fights.
        targets.m_25352_(3, new NearestAttackableTargetGoal<>(mob, Monster.class, 10, true, false, target -> !staying(mob) && (ownerId(mob) == null || owner(mob) != null || VillageGuardEvents.isGuarding(mob)) && canAttack(mob, target)));
    }
}
