/*
 * Keeps friendly NPCs from fighting players or each other, and keeps evil bosses from fighting
 * each other. isFriendlyNpc decides friendship from a tag, companion status or a fixed set of
 * entity classes, and isEvilBoss covers boss mobs that are neither friendly nor beast-powered. The
 * Forge handlers tag friendlies when they join, veto target changes, clear targets and last
 * attackers every tick, and cancel attacks. Kotoamatsukami battle opponents are exempt, and a
 * ShinobiEntity that is angry at a player may still target and hit that player.
 */
package com.galdetra;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galdetra", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ShindoNpcRelations {
	public static final String FRIENDLY_TAG = "galdetra:friendly_npc";

	private ShindoNpcRelations() {
	}

	/**
	 * Villain bosses and boss Sasuke are rejected first, so the friendly tag cannot override them;
	 * the null check guards only the tag lookup because && binds tighter than ||.
	 */
	public static boolean isFriendlyNpc(Entity entity) {
		if (entity instanceof VillainBossEntity || SasukeCompanions.isBossSasuke(entity)) return false;
		return entity != null && entity.m_19880_().contains(FRIENDLY_TAG) || SasukeCompanions.isCompanion(entity)
				|| entity instanceof KatsuyuEntity slug && slug.isSage()
				|| entity instanceof WhiteSnakeSageEntity || entity instanceof GamamaruEntity
				|| entity instanceof TsunadeEntity || entity instanceof HinataEntity
				|| entity instanceof RockLeeEntity || entity instanceof ShinobiEntity
				|| entity instanceof KakashiEntity || entity instanceof HiruzenEntity
				|| entity instanceof GaaraEntity || entity instanceof JiraiyaEntity
				|| entity instanceof NarutoEntity || entity instanceof MinatoEntity
				|| entity instanceof HashiramaEntity || entity instanceof TobiramaEntity;
	}

	/**
	 * Boss mobs that have a beast power are left out, so they are not shielded from other bosses.
	 */
	static boolean isEvilBoss(Entity entity) {
		return entity instanceof Mob mob && BossProgression.isBoss(mob.m_6095_()) && !isFriendlyNpc(mob)
				&& NpcJutsuCasting.beastPower(mob).isEmpty();
	}

	/**
	 * False for the same entity or when either side is null, since the instanceof check in
	 * isEvilBoss fails on null.
	 */
	public static boolean fellowEvilBosses(Entity first, Entity second) {
		return first != second && isEvilBoss(first) && isEvilBoss(second);
	}

	/**
	 * Tags the NPC and runs the tick cleanup at once instead of waiting a tick. Friendly mobs
	 * within 128 blocks that target it or were last hurt by it are cleaned up too, so existing
	 * fights end immediately.
	 */
	public static void markFriendly(Mob npc) {
		npc.m_20049_(FRIENDLY_TAG);
		clearFriendlyTargets(new LivingEvent.LivingTickEvent(npc));
		for (Mob other : npc.m_9236_().m_6443_(Mob.class, npc.m_20191_().m_82400_(128), ShindoNpcRelations::isFriendlyNpc)) {
			if (other.m_5448_() == npc || other.m_21188_() == npc) clearFriendlyTargets(new LivingEvent.LivingTickEvent(other));
		}
	}

	@SubscribeEvent
	public static void onJoin(EntityJoinLevelEvent event) {
		// Server side only; the client never tags or retargets.
		if (!event.getLevel().f_46443_ && event.getEntity() instanceof Mob npc && isFriendlyNpc(npc)) markFriendly(npc);
	}

	@SubscribeEvent
	public static void onTargetChanged(LivingChangeTargetEvent event) {
		LivingEntity attacker = event.getEntity();
		LivingEntity target = event.getNewTarget();
		// Fellow bosses are vetoed before the battle exemption is checked, so two evil bosses
		// cannot be made to fight this way.
		if (fellowEvilBosses(attacker, target)) event.setNewTarget(null);
		else if (KotoamatsukamiEvents.battleOpponents(attacker, target)) return;
		else if (isFriendlyNpc(attacker) && ((target instanceof Player && (!(attacker instanceof ShinobiEntity guard) || !guard.angryAt(target)))
				|| isFriendlyNpc(target)))
			event.setNewTarget(null);
	}

	@SubscribeEvent
	public static void clearFriendlyTargets(LivingEvent.LivingTickEvent event) {
		// Runs every server tick and is also called directly by markFriendly with a synthetic tick
		// event.
		if (!(event.getEntity() instanceof Mob npc) || npc.m_9236_().f_46443_) return;
		// Evil bosses only drop fellow bosses as target or last attacker, then return before the
		// friendly logic.
		if (isEvilBoss(npc)) {
			if (fellowEvilBosses(npc, npc.m_5448_())) {
				npc.m_6710_(null);
				npc.m_21561_(false);
				npc.m_21573_().m_26573_();
			}
			if (fellowEvilBosses(npc, npc.m_21188_())) npc.m_6703_(null);
			return;
		}
		if (!isFriendlyNpc(npc)) return;
		// Re-adding the tag every tick keeps class-based friendlies tagged, so tag-only checks
		// elsewhere also see them.
		npc.m_20049_(FRIENDLY_TAG);
		LivingEntity target = npc.m_5448_();
		if (KotoamatsukamiEvents.battleOpponents(npc, target)) return;
		// Clearing the target also turns aggression off and stops navigation, so the mob does not
		// keep walking toward its old target.
		if ((target instanceof Player && (!(npc instanceof ShinobiEntity guard) || !guard.angryAt(target))) || isFriendlyNpc(target)) {
			npc.m_6710_(null);
			npc.m_21561_(false);
			npc.m_21573_().m_26573_();
		}
		LivingEntity attacker = npc.m_21188_();
		if ((attacker instanceof Player && (!(npc instanceof ShinobiEntity guard) || !guard.angryAt(attacker))) || isFriendlyNpc(attacker))
			npc.m_6703_(null);
	}

	@SubscribeEvent
	public static void onNpcAttacked(LivingAttackEvent event) {
		Entity source = event.getSource().m_7639_();
		Entity direct = event.getSource().m_7640_();
		Entity owner = direct instanceof Projectile projectile ? projectile.m_19749_() : null;
		// The causing entity, direct entity and projectile owner are all checked, so an arrow shot
		// by one evil boss at another is cancelled as well.
		if (fellowEvilBosses(event.getEntity(), source) || fellowEvilBosses(event.getEntity(), direct) || fellowEvilBosses(event.getEntity(), owner)) {
			event.setCanceled(true);
			return;
		}
		// Past this point only friendly NPCs and players are protected.
		if (!isFriendlyNpc(event.getEntity()) && !(event.getEntity() instanceof Player)) return;
		Entity attacker = event.getSource().m_7639_();
		if (KotoamatsukamiEvents.battleOpponents(attacker, event.getEntity())) return;
		Entity directAttacker = event.getSource().m_7640_();
		Entity projectileOwner = directAttacker instanceof Projectile projectile ? projectile.m_19749_() : null;
		// The angry-guard exemption looks only at the causing entity, not at projectiles.
		if (attacker instanceof ShinobiEntity guard && event.getEntity() instanceof Player && guard.angryAt(event.getEntity())) return;
		if (isFriendlyNpc(attacker) || isFriendlyNpc(directAttacker) || isFriendlyNpc(projectileOwner)) event.setCanceled(true);
	}
}
