/*
 * Draws particle trails behind nearby galdetra projectiles on the client, once at the end of each
 * client tick. Each tick it drops stale entries, scans the level's entities within range of the
 * camera position, classifies each one with material(), and records its position in TRAILS under
 * its entity id. A trail only runs from the previously recorded position to the current one, so an
 * entity must be seen on two ticks before it emits anything. The particle quality setting sets the
 * scan range and a per-tick budget, and every particle spawned for any entity spends one unit of
 * that budget.
 */
package com.galdetra.client;

import com.galdetra.CanonJutsuProjectileEntity;
import com.galdetra.EarthDragonBulletEntity;
import com.galdetra.ExpandedJutsuProjectile;
import com.galdetra.MomoshikiTechniques;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Vector3f;

/**
 * Client-side trails for nearby mod projectiles. Each client samples its loaded
 * entities at a material-specific cadence and spawns vanilla particles.
 */
@Mod.EventBusSubscriber(modid = "galdetra", value = Dist.CLIENT)
public final class AbilityProjectileVfx {
	/**
	 * Last recorded position of a tracked entity and the tick it was recorded on. An entry whose
	 * seen is more than 2 ticks old is dropped at the start of the next tick.
	 */
	private record Trail(Vec3 position, long seen) {
	}

	/**
	 * Trail style: the particle to spawn and the base number of ticks between bursts. The base is
	 * multiplied by 1 on ALL, 2 on DECREASED and 4 otherwise. NONE has no particle and draws only
	 * when a tint replaces it.
	 */
	private enum Material {
		FIRE(ParticleTypes.f_175834_, 4),
		WATER(ParticleTypes.f_123769_, 4),
		LIGHTNING(ParticleTypes.f_175830_, 5),
		EARTH(EARTH_CHIP, 6),
		WOOD(WOOD_CHIP, 8),
		ICE(ParticleTypes.f_175821_, 7),
		STONE(STONE_CHIP, 3),
		CHAKRA(RED_RINNEGAN, 2),
		NONE(null, 5);

		final ParticleOptions particle;
		final int interval;

		Material(ParticleOptions particle, int interval) {
			this.particle = particle;
			this.interval = interval;
		}
	}

	/**
	 * Cap on TRAILS entries. Once it is reached, new entities are not recorded and so never draw,
	 * while entities already present keep updating.
	 */
	private static final int MAX_TRACKED = 384;
	private static final Map<Integer, Trail> TRAILS = new HashMap<>();
	private static final DustParticleOptions COUNTER =
		new DustParticleOptions(new Vector3f(0.71F, 0.36F, 1.0F), 0.35F);
	private static final DustParticleOptions RED_RINNEGAN =
		new DustParticleOptions(new Vector3f(1.0F, 0.12F, 0.1F), 0.45F);
	private static final BlockParticleOption EARTH_CHIP = new BlockParticleOption(ParticleTypes.f_123794_,
		Blocks.f_50493_.m_49966_());
	private static final BlockParticleOption STONE_CHIP = new BlockParticleOption(ParticleTypes.f_123794_,
		Blocks.f_50062_.m_49966_());
	private static final BlockParticleOption WOOD_CHIP = new BlockParticleOption(ParticleTypes.f_123794_,
		Blocks.f_49999_.m_49966_());

	/**
	 * tick counts ticks since the current level was set and drives every cadence and phase below.
	 * budget is refilled at the start of each tick.
	 */
	private static long tick;
	private static int budget;
	private static ClientLevel world;

	private AbilityProjectileVfx() {
	}

	@SubscribeEvent
	public static void tick(TickEvent.ClientTickEvent event) {
		if (event.phase != TickEvent.Phase.END) return;
		Minecraft mc = Minecraft.m_91087_();
		// Any level change, including changing to no level, drops all trails and restarts the
		// counter, so a position from one level is never joined to a position in another.
		if (mc.f_91073_ != world) {
			TRAILS.clear();
			world = mc.f_91073_;
			tick = 0L;
		}
		if (mc.f_91073_ == null || mc.m_91104_() || mc.m_91288_() == null) return;
		tick++;
		var quality = mc.f_91066_.m_231929_().m_231551_();
		// Budget per tick is 48 on ALL, 20 on DECREASED and 6 otherwise. Only MINIMAL also halves
		// the range, from 48 to 24 blocks.
		budget = quality == ParticleStatus.ALL ? 48 : quality == ParticleStatus.DECREASED ? 20 : 6;
		double range = quality == ParticleStatus.MINIMAL ? 24.0 : 48.0;
		Vec3 camera = mc.m_91288_().m_20182_();
		// seen is refreshed on every tick that an entity is in range, so an entry survives at most
		// two missed ticks.
		TRAILS.entrySet().removeIf(entry -> tick - entry.getValue().seen > 2L);
		for (Entity entity : mc.f_91073_.m_104735_()) {
			// Compares squared distance with range squared, so no square root is taken.
			if (entity.m_213877_() || entity.m_20238_(camera) > range * range) continue;
			Material material = material(entity);
			if (material == null) continue;
			Vec3 now = entity.m_20182_();
			Trail old = TRAILS.get(entity.m_19879_());
			// The position is recorded even when nothing is drawn this tick, so the next tick has
			// a start point.
			if (old != null || TRAILS.size() < MAX_TRACKED) TRAILS.put(entity.m_19879_(), new Trail(now, tick));
			boolean full = entity.getPersistentData().m_128471_("galdetra:full_counter_tint");
			boolean red = entity.getPersistentData().m_128451_("galdetra:projectile_material_tint") != 0;
			// Skips when the budget is spent, when the material has no particle and no tint
			// applies, or when this is the entity's first sighting.
			if (budget == 0 || material.particle == null && !full && !red || old == null) continue;
			// Example: WATER on DECREASED gives an interval of 4 * 2 = 8. An entity with id 6 then
			// bursts on ticks 2, 10 and 18, because (2 + 6) % 8 == 0.
			int interval = material.interval * (quality == ParticleStatus.ALL ? 1 : quality == ParticleStatus.DECREASED ? 2 : 4);
			// The deterministic id offset spreads bursts from a row of bullets across ticks.
			if ((tick + entity.m_19879_()) % interval != 0L) continue;
			Vec3 delta = now.m_82546_(old.position);
			// A squared displacement below 0.006 (about 0.077 blocks) or above 36 (6 blocks) draws
			// nothing, but the new position was already stored above.
			if (delta.m_82556_() < 0.006 || delta.m_82556_() > 36.0) continue;
			// On ALL, WATER that moved more than 2 blocks (squared length over 4) and canon kind
			// 16 get two samples. Everything else gets one.
			int samples = quality == ParticleStatus.ALL && delta.m_82556_() > 4.0
				&& material == Material.WATER ? 2 : 1;
			if (quality == ParticleStatus.ALL && entity instanceof CanonJutsuProjectileEntity siren
				&& siren.getKind() == 16) samples = 2;
			Vec3 direction = delta.m_82541_();
			// side and up are unit vectors at right angles to the travel direction. The helper
			// axis switches to x when the direction is nearly vertical, where a cross product with
			// straight up would be close to zero.
			Vec3 side = direction.m_82537_(Math.abs(direction.f_82480_) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0)).m_82541_();
			Vec3 up = side.m_82537_(direction);
			// Curl radius is 0.32 of the entity's width, clamped to 0.035 through 0.28. A width of
			// 0.5 gives 0.16.
			double radius = Math.max(0.035, Math.min(0.28, entity.m_20205_() * 0.32));
			for (int i = 0; i < samples && budget > 0; i++) {
				// Samples sit at fraction (i + 0.35) / samples along the old-to-new segment: 0.35
				// for one sample, or 0.175 and 0.675 for two.
				Vec3 source = old.position.m_165921_(now, (i + 0.35) / samples);
				// The base drift pushes particles slightly backwards, against the direction of
				// travel.
				Vec3 drift = direction.m_82490_(-0.025);
				// Canon kinds accepted by MomoshikiTechniques.special use fixed offsets behind the
				// body instead of the curl.
				if (entity instanceof CanonJutsuProjectileEntity boss && MomoshikiTechniques.special(boss.getKind())) {
					if (boss.getKind() == 15) {
						// Trails below the body, switching sides every few ticks.
						source = source.m_82549_(direction.m_82490_(-0.5))
						.m_82549_(side.m_82490_(((tick / 3L + entity.m_19879_()) % 2L == 0L ? 1 : -1) * 0.28))
						.m_82520_(0.0, -0.55, 0.0);
					} else if (boss.getKind() == 16) {
						// One sample on each flank.
						source = source.m_82549_(direction.m_82490_(-1.0)).m_82549_(side.m_82490_(i == 0 ? -0.4 : 0.4))
						.m_82520_(0.0, 0.05, 0.0);
					} else {
						// The orbit phase advances 0.65 radians per tick and is offset by entity
						// id. Kind 17 orbits 1.3 blocks behind the body, other kinds 0.4.
						double spin = (tick + entity.m_19879_()) * 0.65;
						double spread = boss.getKind() == 17 ? 1.3 : 0.4;
						source = source.m_82549_(direction.m_82490_(-spread))
						.m_82549_(side.m_82490_(Math.cos(spin) * 0.45)).m_82520_(0.0, Math.sin(spin) * 0.45, 0.0);
					}
				} else {
					// Adding i * PI places the second sample on the opposite side of the curl
					// circle from the first.
					double roll = (tick + entity.m_19879_()) * 0.61 + i * Math.PI;
					Vec3 curl = side.m_82490_(Math.cos(roll)).m_82549_(up.m_82490_(Math.sin(roll)));
					source = source.m_82549_(curl.m_82490_(radius));
					// Water sinks and fire rises. Lightning spreads outward the most, and ice
					// sinks slightly.
					drift = switch (material) {
						case WATER -> drift.m_82549_(curl.m_82490_(0.085)).m_82520_(0, -0.025, 0);
						case FIRE -> drift.m_82549_(curl.m_82490_(0.032)).m_82520_(0, 0.045, 0);
						case LIGHTNING -> drift.m_82549_(curl.m_82490_(0.13));
						case ICE -> drift.m_82549_(curl.m_82490_(0.04)).m_82520_(0, -0.015, 0);
						default -> drift;
					};
				}
				// The red tint wins over the counter tint, and the counter tint wins over the
				// material particle.
				ParticleOptions particle = red ? RED_RINNEGAN : full ? COUNTER : material.particle;
				// An untinted earth dragon bullet whose item is a block item sheds chips of that
				// block instead.
				if (!full && !red && material == Material.EARTH
					&& entity instanceof EarthDragonBulletEntity bullet
					&& bullet.m_7846_().m_41720_() instanceof BlockItem item) {
					particle = new BlockParticleOption(ParticleTypes.f_123794_, item.m_40614_().m_49966_());
				}
				// Chip materials get an extra downward drift so that they fall.
				if (material == Material.EARTH || material == Material.WOOD || material == Material.STONE) {
					drift = drift.m_82520_(0, -0.032, 0);
				}
				mc.f_91073_.m_7106_(particle, source.f_82479_, source.f_82480_, source.f_82481_, drift.f_82479_, drift.f_82480_, drift.f_82481_);
				// The budget is shared by all entities. At zero the sample loop stops, and later
				// entities are skipped by the check above.
				budget--;
			}
		}
	}

	/**
	 * Only galdetra entity types count. Null means not tracked at all; NONE means tracked but
	 * drawn only when tinted.
	 */
	private static Material material(Entity entity) {
		// An entity whose type has no registry key, or whose key lies outside the galdetra
		// namespace, is never tracked.
		ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
		if (id == null || !"galdetra".equals(id.m_135827_())) return null;
		// Canon projectiles are classified by their kind number before any other check runs.
		if (entity instanceof CanonJutsuProjectileEntity canon) {
			if (canon.isFissionSpit()) return Material.NONE;
			return switch (canon.getKind()) {
				case 0, 6 -> Material.LIGHTNING;
				case 1, 7, 11 -> Material.WATER;
				case 2, 4 -> Material.FIRE;
				case 15 -> Material.STONE;
				case 17, 18 -> Material.CHAKRA;
				case 16 -> Material.FIRE;
				// These kinds get no trail.
				case 3, 10, 13 -> null;
				default -> Material.NONE;
			};
		}
		// Expanded jutsu projectiles are classified by the prerequisite string of their technique.
		if (entity instanceof ExpandedJutsuProjectile projectile) {
			return element(projectile.technique().prerequisite);
		}
		// Any other galdetra entity must be a Projectile. It is classified by its registry path,
		// except that shuriken and flying_raijin_kunai get no trail.
		if (!(entity instanceof Projectile)) return null;
		String name = id.m_135815_();
		if (name.equals("shuriken") || name.equals("flying_raijin_kunai")) return null;
		return element(name);
	}

	/**
	 * The first matching keyword wins, in the order fire, water, lightning, wood, earth, ice. For
	 * example, a name containing both "fire" and "storm" gives FIRE.
	 */
	private static Material element(String id) {
		if (id.contains("fire") || id.contains("flame") || id.contains("blaze")) return Material.FIRE;
		if (id.contains("water") || id.contains("meisui")) return Material.WATER;
		if (id.contains("lightning") || id.contains("raiden") || id.contains("storm")) return Material.LIGHTNING;
		if (id.contains("wood")) return Material.WOOD;
		if (id.contains("earth") || id.contains("sand") || id.contains("mud")) return Material.EARTH;
		if (id.contains("ice")) return Material.ICE;
		return Material.NONE;
	}
}
