/*
 * Runs eight chakra techniques on the server as timed casts. cast() checks limits, builds a Cast,
 * applies a marker effect or places temporary blocks, and adds the cast to the shared ACTIVE list.
 * Each server level tick, tickEffects advances that level's casts through update(). Any cast whose
 * update returns false is removed and passed to dispose, which strips its marker and restores its
 * blocks. The event handlers read the same markers to block actions while channeling, boost silent
 * strikes, catch projectiles, break enemy targeting, and end casts on damage, leaving, login or
 * server stop.
 */
package com.galdetra;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.AbstractHurtingProjectile;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ThrowableProjectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

@Mod.EventBusSubscriber(modid = "galdetra")
public final class ShinobiTacticsSupport {
	/**
	 * Registers the four marker effects; register(bus) must run before any RegistryObject below is
	 * read with get().
	 */
	private static final DeferredRegister<MobEffect> EFFECTS = DeferredRegister.create(ForgeRegistries.MOB_EFFECTS, "galdetra");
	/**
	 * The attribute modifier uses MULTIPLY_TOTAL with -1, so while the mind channel is on, that
	 * attribute's total is scaled to zero.
	 */
	public static final RegistryObject<MobEffect> MIND_CHANNEL = EFFECTS.register("mind_channel", () -> marker(0xBC94D8)
		.m_19472_(Attributes.f_22279_, "17a7e1ba-95af-41c8-86c8-f1d9204debc2", -1D, AttributeModifier.Operation.MULTIPLY_TOTAL));
	public static final RegistryObject<MobEffect> KAGURA_FOCUS = EFFECTS.register("kagura_focus", () -> marker(0xDA778F));
	public static final RegistryObject<MobEffect> INSECT_GUARD = EFFECTS.register("insect_guard", () -> marker(0x647D67));
	public static final RegistryObject<MobEffect> SILENT_STEP = EFFECTS.register("silent_step", () -> marker(0xADB6BF));
	/**
	 * Every live cast across all server levels. It is capped at 128 entries overall and 8 per
	 * owner in cast(), and entries are removed only through iterators or by the full clear on
	 * server stop.
	 */
	private static final List<Cast> ACTIVE = new ArrayList<>();
	static final String MIND_AI_RETURN = "galdetra:mind_switch_original_ai";
	/**
	 * Each Cast takes the current value and advances it by 16, so each cast owns 16 visual ids;
	 * for example the first cast gets 1,640,000 and the next 1,640,016, and INSECT_JAR uses
	 * visual+0 through visual+5.
	 */
	private static int nextVisual = 1_640_000;

	/**
	 * Per-cast state. origin and direction are fixed when the cast is built; soul is the moving
	 * mind point for MIND_BODY_SWITCH or the sand centre for CONCEALED_SAND_PICTURE_CAT; blocks
	 * lists every position dispose must restore; recover counts down after the mind point stops,
	 * and -1 forces the cast to end.
	 */
	private static final class Cast {
		final LivingEntity owner;
		final ServerLevel level;
		final ShinobiExpansionJutsu move;
		final Vec3 origin;
		final Vec3 direction;
		final int duration, visual;
		final List<BlockPos> blocks = new ArrayList<>();
		final Set<UUID> contacts = new HashSet<>();
		int age, interceptions;
		Vec3 soul;
		double travelled;
		Mob controlled;
		LivingEntity previousTarget;
		boolean previousNoAi;
		int recover;

		Cast(LivingEntity owner, ShinobiExpansionJutsu move) {
			this.owner = owner;
			this.move = move;
			level = (ServerLevel) owner.m_9236_();
			origin = owner.m_20182_();
			direction = owner.m_20154_();
			soul = owner.m_146892_();
			// Duration comes from JutsuMastery under the "chakra" school, starting from the move's
			// base duration.
			duration = JutsuMastery.duration(owner, "chakra", move.id(), move.duration);
			visual = nextVisual;
			nextVisual += 16;
		}
	}

	private ShinobiTacticsSupport() {
	}

	/**
	 * A beneficial effect with no behaviour of its own; it serves only as a coloured flag that the
	 * handlers test for.
	 */
	private static MobEffect marker(int color) {
		return new MobEffect(MobEffectCategory.BENEFICIAL, color) {
		};
	}

	public static void register(IEventBus bus) {
		EFFECTS.register(bus);
	}

	/**
	 * Only these eight moves are run here; every other move gives false, and both cast and
	 * endToggle reject it.
	 */
	public static boolean handles(ShinobiExpansionJutsu move) {
		return switch (move) {
			case MIND_BODY_SWITCH, MINDS_EYE_KAGURA, CONCEALED_SAND_PICTURE_CAT, SENSING_TRANSMISSION,
				EARTH_ROCK_SHELTER, EARTH_FLOW_DIVIDE, INSECT_JAR, SILENT_KILLING -> true;
			default -> false;
		};
	}

	public static boolean channeling(LivingEntity owner) {
		return owner.m_21023_(MIND_CHANNEL.get());
	}

	/**
	 * True while any one of the four markers is present on the owner.
	 */
	public static boolean maintainedChakra(LivingEntity owner) {
		return channeling(owner) || owner.m_21023_(KAGURA_FOCUS.get()) || owner.m_21023_(INSECT_GUARD.get())
			|| owner.m_21023_(SILENT_STEP.get());
	}

	/**
	 * Level is compared by identity, so an owner who changed dimension fails this check and the
	 * cast ends.
	 */
	private static boolean valid(LivingEntity entity, ServerLevel level) {
		return entity.m_6084_() && !entity.m_213877_() && !entity.m_5833_() && entity.m_9236_() == level;
	}

	/**
	 * Armor stands are never enemies, and neither is any entity for which
	 * TenTailsMadaraEntity.blocksNinjutsu holds.
	 */
	private static boolean enemy(LivingEntity owner, LivingEntity entity) {
		return !(entity instanceof ArmorStand) && WaterReleaseJutsus.enemy(owner, entity)
			&& !TenTailsMadaraEntity.blocksNinjutsu(entity, owner);
	}

	/**
	 * Traces from a to b against block collision shapes while ignoring fluids; true only when
	 * nothing is hit.
	 */
	private static boolean clear(LivingEntity owner, Vec3 a, Vec3 b) {
		return owner.m_9236_().m_45547_(new ClipContext(a, b, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner)).m_6662_() == HitResult.Type.MISS;
	}

	/**
	 * Amplifier 0, with ambient and particles off and the icon shown.
	 */
	private static void effect(LivingEntity owner, MobEffect marker, int ticks) {
		owner.m_7292_(new MobEffectInstance(marker, ticks, 0, false, false, true));
	}

	/**
	 * Always returns false, so failure branches can return fail(...) directly; only players get
	 * the action-bar message.
	 */
	private static boolean fail(LivingEntity owner, String message) {
		if (owner instanceof ServerPlayer player) player.m_5661_(Component.m_237113_(message), true);
		return false;
	}

	/**
	 * Returns true only for the four toggleable moves when this owner has one running, and it ends
	 * them at once. Shelter, flow divide and sand cat give false even while active, so they run
	 * until their timer ends.
	 */
	public static boolean endToggle(LivingEntity owner, ShinobiExpansionJutsu move) {
		if (!handles(move) || ACTIVE.stream().noneMatch(c -> c.owner == owner && c.move == move)) return false;
		if (move == ShinobiExpansionJutsu.MIND_BODY_SWITCH || move == ShinobiExpansionJutsu.MINDS_EYE_KAGURA
			|| move == ShinobiExpansionJutsu.INSECT_JAR || move == ShinobiExpansionJutsu.SILENT_KILLING) {
			end(owner, move);
			return true;
		}
		return false;
	}

	public static boolean cast(LivingEntity owner, ShinobiExpansionJutsu move) {
		if (!(owner.m_9236_() instanceof ServerLevel level) || !handles(move)) return false;
		// Checked before any side effect, so a refused cast changes nothing in the world.
		if (ACTIVE.size() >= 128 || ACTIVE.stream().filter(c -> c.owner == owner).count() >= 8)
			return fail(owner, "Let your current tactical techniques disperse first.");
		Cast cast = new Cast(owner, move);
		switch (move) {
			case MIND_BODY_SWITCH -> {
				// Refuses while the owner is in either state the message names.
				if (owner.m_20159_() || owner.m_21255_()) return fail(owner, "Land and dismount before projecting your mind.");
				// Ending the same move first keeps at most one such cast per owner, so recasting
				// replaces it instead of stacking.
				end(owner, move);
				// The marker lasts 40 ticks longer than the cast, so update ends the cast on age
				// and dispose removes the marker, not its own expiry.
				effect(owner, MIND_CHANNEL.get(), cast.duration + 40);
				ACTIVE.add(cast);
			}
			case MINDS_EYE_KAGURA -> {
				end(owner, move);
				effect(owner, KAGURA_FOCUS.get(), cast.duration);
				ACTIVE.add(cast);
				// Reports once at cast time; update then repeats it every 20 ticks.
				report(owner, owner, move.range);
			}
			case CONCEALED_SAND_PICTURE_CAT -> {
				// First looks up to 6 blocks below the aim point; if none is found, it tries a
				// point 5 blocks ahead on the horizontal and scans 4 down.
				BlockPos ground = floor(level, JutsuAim.point(owner, move.range), 6);
				if (ground == null) ground = floor(level, owner.m_20182_().m_82549_(flat(cast.direction).m_82490_(5)), 4);
				if (ground == null) return fail(owner, "Sensing sand needs supported ground near your aim.");
				// The sand centre is the middle of the block above the found ground.
				cast.soul = Vec3.m_82539_(ground.m_7494_());
				end(owner, move);
				ACTIVE.add(cast);
			}
			// Instant, so no Cast is added: each visible ally in range gets a Kagura-range report,
			// and report only delivers it to players.
			case SENSING_TRANSMISSION -> {
				for (LivingEntity ally : level.m_6443_(LivingEntity.class, owner.m_20191_().m_82400_(move.range),
					e -> e != owner && valid(e, level) && owner.m_7307_(e)
						&& owner.m_20280_(e) <= move.range * move.range && owner.m_142582_(e))) {
					report(owner, ally, ShinobiExpansionJutsu.MINDS_EYE_KAGURA.range);
					JutsuVisuals.send(owner, JutsuVisuals.Shape.YIN_ECHO, owner.m_146892_(),
						ally.m_146892_(), 0xECA4B5, 0.5, 12);
				}
				JutsuVisuals.send(owner, JutsuVisuals.Shape.YIN_ECHO,
					owner.m_20182_().m_82520_(0, 1, 0), owner.m_146892_(), 0xECA4B5, 0.7, 12);
			}
			case EARTH_ROCK_SHELTER -> {
				// shelter and divide already send their own failure message, so the cast is added
				// only on success.
				if (!shelter(cast)) return false;
				ACTIVE.add(cast);
			}
			case EARTH_FLOW_DIVIDE -> {
				if (!divide(cast)) return false;
				ACTIVE.add(cast);
			}
			case INSECT_JAR -> {
				end(owner, move);
				effect(owner, INSECT_GUARD.get(), cast.duration);
				ACTIVE.add(cast);
			}
			case SILENT_KILLING -> {
				end(owner, move);
				effect(owner, SILENT_STEP.get(), cast.duration);
				ACTIVE.add(cast);
				// Distant pursuers that cannot see through camouflage lose track of the caster
				for (Mob mob : level.m_6443_(Mob.class, owner.m_20191_().m_82400_(24), m -> m.m_5448_() == owner)) {
					if (mob.m_20280_(owner) > 16 && !ShinobiFieldArts.canSeeCamouflage(mob, owner)) {
						mob.m_6710_(null);
						mob.m_21573_().m_26573_();
					}
				}
			}
			default -> { return false; }
		}
		// Reached only on success, since every failure branch above returns early.
		JutsuVisuals.handCast(owner, false);
		return true;
	}

	/**
	 * Drops the vertical part and normalises it. A near-vertical look, with horizontal length
	 * squared under 0.001, falls back to +Z so callers never get a zero vector. For example
	 * (3,-5,4) becomes (0.6,0,0.8), and (0,1,0) becomes (0,0,1).
	 */
	private static Vec3 flat(Vec3 look) {
		Vec3 flat = new Vec3(look.f_82479_, 0, look.f_82481_);
		return flat.m_82556_() < 1.0E-3 ? new Vec3(0, 0, 1) : flat.m_82541_();
	}

	/**
	 * Scans depth+1 blocks downward from the block at `at`, where depth 6 tests 7 positions. It
	 * returns the first block with a supporting top face and no fluid in the block above, and
	 * gives null as soon as a position is unloaded or outside the world border.
	 */
	private static BlockPos floor(ServerLevel level, Vec3 at, int depth) {
		BlockPos pos = BlockPos.m_274446_(at);
		for (int i = 0; i <= depth; i++) {
			BlockPos test = pos.m_6625_(i);
			if (!level.m_46805_(test) || !level.m_6857_().m_61937_(test)) return null;
			if (level.m_8055_(test).m_60783_(level, test, Direction.UP) && level.m_6425_(test.m_7494_()).m_76178_()) return test;
		}
		return null;
	}

	/**
	 * Builds a 5x5 shell around the owner's block. Walls are the outer ring at y 0 to 2, and the
	 * roof covers the whole 5x5 at y 3, for 73 positions before the doorway. Every position is
	 * checked first, so nothing is placed unless all of them are free.
	 */
	private static boolean shelter(Cast c) {
		if (c.owner.m_20159_() || floor(c.level, c.origin, 2) == null) return fail(c.owner, "Rock Shelter needs supported ground and clear space.");
		BlockPos base = c.owner.m_20183_();
		Vec3 forward = flat(c.direction);
		ArrayList<BlockPos> positions = new ArrayList<>();
		for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) for (int y = 0; y <= 3; y++) {
			boolean wall = Math.max(Math.abs(x), Math.abs(z)) == 2, roof = y == 3;
			if (!wall && !roof) continue;
			double along = x * forward.f_82479_ + z * forward.f_82481_;
			double side = Math.abs(x * forward.f_82481_ - z * forward.f_82479_);
			// Leave a two-high doorway in the wall the caster faces
			if (y < 2 && along > 1.2 && side < 1.2) continue;
			BlockPos pos = base.m_7918_(x, y, z);
			if (!TemporaryJutsuBlocks.canPlace(c.level, pos)) return fail(c.owner, "The shelter needs a clear five-by-five space.");
			positions.add(pos);
		}
		// If any placement fails, dispose restores the blocks already placed, matching the state
		// placed here.
		for (BlockPos pos : positions) {
			if (TemporaryJutsuBlocks.place(c.level, pos, Blocks.f_50069_.m_49966_(), c.duration)) c.blocks.add(pos);
			else {
				dispose(c);
				return fail(c.owner, "The shelter could not form here.");
			}
		}
		c.level.m_5594_(null, base, SoundEvents.f_12447_, SoundSource.PLAYERS, 1, 0.5F);
		return true;
	}

	private static boolean natural(BlockState state) {
		return state.m_204336_(BlockTags.f_13061_) || state.m_204336_(BlockTags.f_144274_)
			|| state.m_204336_(BlockTags.f_13029_) || state.m_60713_(Blocks.f_49994_) || state.m_60713_(Blocks.f_50129_);
	}

	/**
	 * Walks forward from 2 blocks to move.range, finding ground up to 4 below each point raised
	 * one block. The walk stops at the first gap or where the eye line to the space above that
	 * ground is blocked. Each step takes a 2x2 patch: the ground column and one neighbour on the
	 * side vector, at two depths. Facing +Z, side is (-1,0,0), so the neighbour is at x-1.
	 */
	private static boolean divide(Cast c) {
		Vec3 direction = flat(c.direction), side = new Vec3(-direction.f_82481_, 0, direction.f_82479_);
		LinkedHashSet<BlockPos> selected = new LinkedHashSet<>();
		for (int step = 2; step <= c.move.range; step++) {
			Vec3 point = c.origin.m_82549_(direction.m_82490_(step));
			BlockPos floor = floor(c.level, point.m_82520_(0, 1, 0), 4);
			if (floor == null || !clear(c.owner, c.owner.m_146892_(), Vec3.m_82512_(floor.m_7494_()))) break;
			for (int width = 0; width < 2; width++) for (int depth = 0; depth < 2; depth++) {
				BlockPos pos = floor.m_7918_((int) Math.round(side.f_82479_ * width), -depth,
					(int) Math.round(side.f_82481_ * width));
				// Blocks with block entities are skipped. The LinkedHashSet drops overlapping
				// positions while keeping walk order, and m_7949_ stores an immutable copy.
				if (natural(c.level.m_8055_(pos)) && c.level.m_7702_(pos) == null) selected.add(pos.m_7949_());
			}
		}
		if (selected.isEmpty()) return fail(c.owner, "Earth Flow Divide needs exposed natural ground ahead.");
		for (BlockPos pos : selected) {
			BlockState before = c.level.m_8055_(pos);
			// Positions that TemporaryJutsuBlocks refuses to replace are skipped instead of
			// failing the whole cast.
			if (TemporaryJutsuBlocks.replace(c.level, pos, before, Blocks.f_50016_.m_49966_(), c.duration)) c.blocks.add(pos);
		}
		if (c.blocks.isEmpty()) return fail(c.owner, "This ground is already shaped by another technique.");
		c.level.m_8767_(ParticleTypes.f_123796_, c.origin.f_82479_, c.origin.f_82480_ + 0.1, c.origin.f_82481_,
			15, 1, 0.1, 1, 0.02);
		return true;
	}

	/**
	 * Default order is nearest first by squared distance.
	 */
	public static List<LivingEntity> signatures(LivingEntity owner, double range) {
		return signatures(owner, range, Comparator.comparingDouble(owner::m_20280_));
	}

	static List<LivingEntity> signatures(LivingEntity owner, double range, Comparator<LivingEntity> priority) {
		return signatures(owner, range, priority, e -> true);
	}

	/**
	 * Gathers entities in the inflated box, keeps those inside the true sphere that pass the shown
	 * checks and the include test, sorts them by priority and returns at most 12.
	 */
	static List<LivingEntity> signatures(LivingEntity owner, double range,
		Comparator<LivingEntity> priority, Predicate<LivingEntity> include) {
		return owner.m_9236_().m_6443_(LivingEntity.class, owner.m_20191_().m_82400_(range), e ->
				e != owner && !(e instanceof ArmorStand) && e.m_6084_() && !e.m_5833_()
					&& !ShinobiFieldArts.suppressed(e)
					&& owner.m_20280_(e) <= range * range && include.test(e))
			.stream().sorted(priority).limit(12).toList();
	}

	/**
	 * Players only. The message gives the total count and up to three contacts as name, whole
	 * metres and a compass letter from the larger horizontal axis. For example a delta of
	 * (-3,0,10) gives "S" and sqrt(109)=10.44 becomes 10m; ties of equal |x| and |z| fall to N or
	 * S.
	 */
	private static void report(LivingEntity sensor, LivingEntity recipient, double range) {
		if (!(recipient instanceof ServerPlayer player)) return;
		List<LivingEntity> contacts = signatures(sensor, range);
		String message = contacts.isEmpty() ? "Kagura: no exposed chakra signatures nearby."
			: "Kagura: " + contacts.size() + " signatures. " + contacts.stream().limit(3).map(e -> {
				Vec3 delta = e.m_20182_().m_82546_(sensor.m_20182_());
				String direction = Math.abs(delta.f_82479_) > Math.abs(delta.f_82481_)
					? delta.f_82479_ > 0 ? "E" : "W" : delta.f_82481_ > 0 ? "S" : "N";
				return e.m_5446_().getString() + " " + (int) Math.sqrt(sensor.m_20280_(e)) + "m " + direction;
			}).reduce((a, b) -> a + "; " + b).orElse("");
		player.m_5661_(Component.m_237113_(message), true);
	}

	/**
	 * Pins the caster to the cast origin on the horizontal once it drifts more than 0.1 blocks
	 * (0.01 squared), keeping the current height. It then zeroes horizontal motion and any upward
	 * motion, so the caster can fall but cannot walk or rise.
	 */
	private static void anchor(Cast c) {
		Vec3 current = c.owner.m_20182_();
		if (current.m_82546_(c.origin).m_82542_(1, 0, 1).m_82556_() > 1.0E-2)
			c.owner.m_6021_(c.origin.f_82479_, current.f_82480_, c.origin.f_82481_);
		c.owner.m_20334_(0, Math.min(0, c.owner.m_20184_().f_82480_), 0);
		c.owner.f_19864_ = true;
	}

	/**
	 * Returning false ends the cast. A hurt (recover -1), loss of the channel marker, or either
	 * owner-state check ends it before any movement.
	 */
	private static boolean mind(Cast c) {
		if (c.recover < 0 || !channeling(c.owner) || c.owner.m_6144_() || c.owner.m_20159_()) return false;
		anchor(c);
		if (c.controlled != null) {
			Mob mob = c.controlled;
			// Control ends when the mob is no longer valid, more than 32 blocks away (1024
			// squared), or no longer an enemy.
			if (!valid(mob, c.level) || mob.m_20280_(c.owner) > 1024 || !enemy(c.owner, mob)) return false;
			mob.m_6710_(null);
			mob.m_21573_().m_26573_();
			// The mob follows the caster's yaw and moves 0.18 blocks per tick along the caster's
			// current horizontal look, with its own target and path cleared each tick.
			Vec3 direction = flat(c.owner.m_20154_());
			mob.m_146922_(c.owner.m_146908_());
			mob.m_5616_(c.owner.m_146908_());
			mob.m_6478_(MoverType.SELF, direction.m_82490_(0.18));
			mob.m_20334_(0, Math.min(0, mob.m_20184_().f_82480_), 0);
			mob.f_19864_ = true;
			// Once per second it hits the nearest visible enemy ahead, where the dot product is
			// over 0.2, inside a box inflated by 1.8. Damage is the mob's attack value clamped to
			// 1 through 8, or 2 when the mob has no such attribute; an attack of 10 deals 8.
			if (c.age % 20 == 0) {
				LivingEntity victim = c.level.m_6443_(LivingEntity.class, mob.m_20191_().m_82400_(1.8),
					e -> e != mob && enemy(c.owner, e) && mob.m_142582_(e)
						&& e.m_20182_().m_82546_(mob.m_20182_()).m_82541_().m_82526_(direction) > 0.2).stream()
					.min(Comparator.comparingDouble(mob::m_20280_)).orElse(null);
				if (victim != null) {
					AttributeInstance attack = mob.m_21051_(Attributes.f_22281_);
					victim.m_6469_(c.level.m_269111_().m_269333_(mob),
						(float) Math.min(8, Math.max(1, attack == null ? 2 : attack.m_22135_())));
				}
			}
			if (c.age % 4 == 0) JutsuVisuals.send(c.owner, JutsuVisuals.Shape.HUMAN_SOUL,
				mob.m_20191_().m_82399_(), mob.m_146892_(), 0xC9B6EA, 0.45, 5);
			return true;
		}
		// From 20 the countdown returns true while dropping to 1, then false when it reaches 0, so
		// the cast ends on the 20th tick of recovery.
		if (c.recover > 0) return --c.recover > 0;
		// The mind point advances 1.6 blocks per tick along the direction fixed at cast time, and
		// is cut short at the first block collision.
		Vec3 next = c.soul.m_82549_(c.direction.m_82490_(1.6));
		BlockHitResult wall = c.level.m_45547_(new ClipContext(c.soul, next, ClipContext.Block.COLLIDER,
			ClipContext.Fluid.NONE, c.owner));
		if (wall.m_6662_() != HitResult.Type.MISS) next = wall.m_82450_();
		Vec3 end = next;
		// Picks the mob nearest the current mind point whose box, grown by 0.25, crosses this
		// tick's segment; bosses and mobs already held by another cast are excluded.
		Mob target = c.level.m_6443_(Mob.class, new AABB(c.soul, end).m_82400_(0.4),
			e -> enemy(c.owner, e) && !BossProgression.isBoss(e.m_6095_())
				&& ACTIVE.stream().noneMatch(other -> other.controlled == e)
				&& e.m_20191_().m_82400_(0.25).m_82371_(c.soul, end).isPresent()).stream()
			.min(Comparator.comparingDouble(e -> e.m_20182_().m_82557_(c.soul))).orElse(null);
		JutsuVisuals.send(c.owner, JutsuVisuals.Shape.HUMAN_SOUL, c.soul, end, 0xC9B6EA, 0.45, 3);
		c.travelled += c.soul.m_82554_(end);
		c.soul = end;
		if (target != null) {
			c.controlled = target;
			c.previousNoAi = target.m_21525_();
			c.previousTarget = target.m_5448_();
			// Saving the old flag on the mob itself lets join() restore it if the mob unloads
			// while still controlled.
			target.getPersistentData().m_128379_(MIND_AI_RETURN, c.previousNoAi);
			target.m_21557_(true);
			target.m_6710_(null);
			return true;
		}
		// With no target, a wall hit or a full range of travel starts the 20-tick recovery.
		if (wall.m_6662_() != HitResult.Type.MISS || c.travelled >= c.move.range) c.recover = 20;
		return true;
	}

	private static boolean update(Cast c) {
		// age is incremented first, so update runs at most duration times; the cast also ends once
		// the owner's block position is no longer loaded.
		if (++c.age > c.duration || !valid(c.owner, c.level) || !c.level.m_46805_(c.owner.m_20183_())) return false;
		switch (c.move) {
			case MIND_BODY_SWITCH -> { return mind(c); }
			case MINDS_EYE_KAGURA -> {
				if (!c.owner.m_21023_(KAGURA_FOCUS.get())) return false;
				// Reports fall on ages 20, 40 and so on, and the ring visual on ages 1, 9, 17 and
				// so on.
				if (c.age % 20 == 0) report(c.owner, c.owner, c.move.range);
				if (c.age % 8 == 1) JutsuVisuals.send(c.owner, JutsuVisuals.Shape.YIN_ECHO,
					c.owner.m_20182_().m_82520_(0, 0.2, 0), c.owner.m_20182_().m_82520_(0, 0.2, 0),
					0xDB8DA6, 1.3, 9);
			}
			case CONCEALED_SAND_PICTURE_CAT -> {
				if (c.age % 8 == 1) {
					JutsuVisuals.send(c.owner, JutsuVisuals.Shape.RING, c.soul, c.soul, 0xC7B278, 4, 9);
					c.level.m_8767_(new BlockParticleOption(ParticleTypes.f_123814_, Blocks.f_49992_.m_49966_()),
						c.soul.f_82479_, c.soul.f_82480_ + 0.1, c.soul.f_82481_, 12, 2, 0.05, 2, 0.01);
				}
				// Candidates must be on the ground, within 4 blocks of the sand centre (16
				// squared), and in clear view from just above the sand.
				for (LivingEntity entity : c.level.m_6443_(LivingEntity.class, new AABB(c.soul, c.soul).m_82377_(4, 0.7, 4), e -> enemy(c.owner, e))) {
					if (!entity.m_20096_() || entity.m_20182_().m_82557_(c.soul) >= 16
						|| !clear(c.owner, c.soul.m_82520_(0, 0.1, 0), entity.m_20182_().m_82520_(0, 0.15, 0))) continue;
					// Already-detected contacts are only re-marked while they keep moving
					if (entity.m_20184_().m_165925_() <= 4.0E-4 && c.contacts.contains(entity.m_20148_())) continue;
					c.contacts.add(entity.m_20148_());
					entity.m_21195_(ShinobiFieldArts.CAMOUFLAGED.get());
					entity.m_21195_(MobEffects.f_19609_);
					effect(entity, MobEffects.f_19619_, 30);
					JutsuVisuals.send(c.owner, JutsuVisuals.Shape.RING,
						entity.m_20182_().m_82520_(0, 0.15, 0), entity.m_20182_(), 0xD8C190, 0.6, 8);
				}
			}
			case INSECT_JAR -> {
				if (!c.owner.m_21023_(INSECT_GUARD.get())) return false;
				Vec3 center = c.owner.m_20182_().m_82520_(0, 1, 0);
				// Every third tick it places six bees 60 degrees apart on a 1.7-block circle that
				// turns 0.22 radians per tick and bobs up to 0.65 blocks; the same six ids are
				// reused each time.
				if (c.age % 3 == 1) for (int i = 0; i < 6; i++) {
					double angle = c.age * 0.22 + i * Math.PI / 3;
					Vec3 at = center.m_82520_(Math.cos(angle) * 1.7, Math.sin(angle * 2) * 0.65, Math.sin(angle) * 1.7);
					JutsuVisuals.steady(c.owner, JutsuVisuals.Shape.BEE, at, at, 0x697F57, 0.16, c.visual + i);
				}
				// Projectiles within 2 blocks count unless the caster shot them; ownerless ones
				// count, and owned ones count only when the shooter is an enemy.
				for (Projectile projectile : c.level.m_6443_(Projectile.class, c.owner.m_20191_().m_82400_(2), p ->
					!p.m_213877_() && p.m_19749_() != c.owner && (p.m_19749_() == null
						|| p.m_19749_() instanceof LivingEntity e && enemy(c.owner, e)))) {
					if (!clear(c.owner, center, projectile.m_20182_())) continue;
					// Fireball-like projectiles break the guard instead of being swatted
					if (projectile instanceof AbstractHurtingProjectile) {
						return false;
					}
					// Other projectile types pass untouched; the sixth swatted projectile ends the
					// guard, and the count is shared with the attacked handler.
					if (projectile instanceof AbstractArrow || projectile instanceof ThrowableProjectile) {
						projectile.m_146870_();
						if (++c.interceptions >= 6) return false;
					}
				}
				// Once per second, visible enemies within 1.5 blocks take 2 damage and are pushed
				// 0.3 outward with a 0.05 lift.
				if (c.age % 20 == 0) for (LivingEntity victim : c.level.m_6443_(LivingEntity.class, c.owner.m_20191_().m_82400_(1.5),
					e -> enemy(c.owner, e) && c.owner.m_142582_(e))) {
					victim.m_6469_(c.level.m_269111_().m_269104_(c.owner, c.owner), 2);
					Vec3 push = victim.m_20182_().m_82546_(c.owner.m_20182_()).m_82541_();
					victim.m_5997_(push.f_82479_ * 0.3, 0.05, push.f_82481_ * 0.3);
				}
			}
			case SILENT_KILLING -> {
				// The cast lasts only while the marker remains, and hurting and revealForJutsu can
				// strip it early.
				if (!c.owner.m_21023_(SILENT_STEP.get())) return false;
			}
			default -> {
			}
		}
		return true;
	}

	/**
	 * Only casts belonging to this level are advanced. Each ended cast is taken off the list
	 * through the iterator before dispose runs.
	 */
	public static void tickEffects(ServerLevel level) {
		var iterator = ACTIVE.iterator();
		while (iterator.hasNext()) {
			Cast cast = iterator.next();
			if (cast.level == level && !update(cast)) {
				iterator.remove();
				dispose(cast);
			}
		}
	}

	/**
	 * Removes the move's marker, and for mind switch restores the mob's saved flag and clears its
	 * stored key. It then restores every recorded block against the state this cast put there;
	 * moves without blocks loop over an empty list.
	 */
	private static void dispose(Cast c) {
		switch (c.move) {
			case MIND_BODY_SWITCH -> {
				c.owner.m_21195_(MIND_CHANNEL.get());
				if (c.controlled != null) {
					c.controlled.m_21557_(c.previousNoAi);
					c.controlled.getPersistentData().m_128473_(MIND_AI_RETURN);
					// The old target is given back only if it is still valid in the same level.
					if (c.previousTarget != null && valid(c.previousTarget, c.level)) c.controlled.m_6710_(c.previousTarget);
				}
			}
			case MINDS_EYE_KAGURA -> c.owner.m_21195_(KAGURA_FOCUS.get());
			case INSECT_JAR -> c.owner.m_21195_(INSECT_GUARD.get());
			case SILENT_KILLING -> c.owner.m_21195_(SILENT_STEP.get());
			default -> {
			}
		}
		BlockState expected = c.move == ShinobiExpansionJutsu.EARTH_FLOW_DIVIDE
			? Blocks.f_50016_.m_49966_() : Blocks.f_50069_.m_49966_();
		for (BlockPos pos : c.blocks) TemporaryJutsuBlocks.restore(c.level, pos, expected);
	}

	/**
	 * Ends every cast this owner has of this move; cast() uses it to replace an earlier cast.
	 */
	private static void end(LivingEntity owner, ShinobiExpansionJutsu move) {
		var iterator = ACTIVE.iterator();
		while (iterator.hasNext()) {
			Cast c = iterator.next();
			if (c.owner == owner && c.move == move) {
				iterator.remove();
				dispose(c);
			}
		}
	}

	/**
	 * Server only. Ends casts the entity owns or is controlled by, then strips all four markers
	 * even when no cast matched.
	 */
	public static void clear(LivingEntity entity) {
		if (entity.m_9236_().f_46443_) return;
		var iterator = ACTIVE.iterator();
		while (iterator.hasNext()) {
			Cast c = iterator.next();
			if (c.owner == entity || c.controlled == entity) {
				iterator.remove();
				dispose(c);
			}
		}
		for (MobEffect marker : List.of(MIND_CHANNEL.get(), KAGURA_FOCUS.get(), INSECT_GUARD.get(), SILENT_STEP.get()))
			entity.m_21195_(marker);
	}

	public static void revealForJutsu(LivingEntity owner, String id) {
		// Any technique other than silent killing removes the silent-step marker.
		if (!owner.m_9236_().f_46443_ && !id.equals("silent_killing")) owner.m_21195_(SILENT_STEP.get());
	}

	@SubscribeEvent
	public static void tick(TickEvent.LevelTickEvent event) {
		// Runs once per server level per tick, at the end phase.
		if (event.phase == TickEvent.Phase.END && event.level instanceof ServerLevel level) tickEffects(level);
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void attack(AttackEntityEvent event) {
		if (channeling(event.getEntity())) event.setCanceled(true);
	}

	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void hurting(LivingHurtEvent event) {
		// Client-side and zero-damage hurts are ignored.
		if (event.getEntity().m_9236_().f_46443_ || event.getAmount() <= 0) return;
		DamageSource source = event.getSource();
		if (source.m_7639_() instanceof LivingEntity attacker && attacker.m_21023_(SILENT_STEP.get())) {
			// Close melee strikes from outside the victim's view deal bonus damage
			if (source.m_7640_() == attacker && attacker.m_20280_(event.getEntity()) <= 16
				&& attacker.m_142582_(event.getEntity())) {
				Vec3 outward = attacker.m_20182_().m_82546_(event.getEntity().m_20182_()).m_82541_();
				if (event.getEntity().m_20154_().m_82526_(outward) < 0.2) event.setAmount(event.getAmount() + 8);
			}
			// Any damage dealt with the marker spends it, even without the bonus.
			attacker.m_21195_(SILENT_STEP.get());
		}
		event.getEntity().m_21195_(SILENT_STEP.get());
		// Any hurt removes the victim's silent step, and a hit of 10 or more also breaks the
		// insect guard.
		if (event.getAmount() >= 10) event.getEntity().m_21195_(INSECT_GUARD.get());
		// Any hurt to a mind-switch caster or its controlled mob sets recover to -1, so mind()
		// ends the cast on its next update.
		for (Cast c : ACTIVE) if (c.move == ShinobiExpansionJutsu.MIND_BODY_SWITCH
			&& (c.owner == event.getEntity() || c.controlled == event.getEntity())) c.recover = -1;
	}

	@SubscribeEvent
	public static void attacked(LivingAttackEvent event) {
		if (event.getEntity().m_9236_().f_46443_) return;
		if (event.getSource().m_7639_() instanceof LivingEntity attacker && channeling(attacker))
			event.setCanceled(true);
		// Goes on only when the target holds the guard and a projectile hit it that the target did
		// not fire itself.
		if (!event.getEntity().m_21023_(INSECT_GUARD.get())
			|| !(event.getSource().m_7640_() instanceof Projectile projectile)
			|| projectile.m_19749_() == event.getEntity() || projectile.m_19749_() != null
			&& !(projectile.m_19749_() instanceof LivingEntity shooter && enemy(event.getEntity(), shooter))) return;
		// Fireball-like projectiles strip the guard but are not cancelled, so the hit still lands.
		if (projectile instanceof AbstractHurtingProjectile) {
			event.getEntity().m_21195_(INSECT_GUARD.get());
			return;
		}
		if (!(projectile instanceof AbstractArrow) && !(projectile instanceof ThrowableProjectile)) return;
		// Cancels the hit and discards the projectile, counting it toward the same
		// six-interception limit that update checks.
		for (Cast cast : ACTIVE) if (cast.owner == event.getEntity() && cast.move == ShinobiExpansionJutsu.INSECT_JAR) {
			event.setCanceled(true);
			projectile.m_146870_();
			if (++cast.interceptions >= 6) cast.owner.m_21195_(INSECT_GUARD.get());
			return;
		}
	}

	@SubscribeEvent
	public static void use(PlayerInteractEvent.RightClickItem event) {
		if (channeling(event.getEntity())) event.setCanceled(true);
	}

	@SubscribeEvent
	public static void useBlock(PlayerInteractEvent.RightClickBlock event) {
		if (channeling(event.getEntity())) event.setCanceled(true);
	}

	@SubscribeEvent
	public static void useEntity(PlayerInteractEvent.EntityInteract event) {
		if (channeling(event.getEntity())) event.setCanceled(true);
	}

	@SubscribeEvent
	public static void jump(LivingEvent.LivingJumpEvent event) {
		// A channeling entity's jump motion is zeroed.
		if (channeling(event.getEntity())) event.getEntity().m_20256_(Vec3.f_82478_);
	}

	@SubscribeEvent
	public static void target(LivingChangeTargetEvent event) {
		LivingEntity subject = event.getNewTarget();
		LivingEntity mob = event.getEntity();
		// New targeting of a silent-step holder more than 4 blocks away is dropped unless the mob
		// can see through camouflage.
		if (subject != null && subject.m_21023_(SILENT_STEP.get()) && mob.m_20280_(subject) > 16
			&& !ShinobiFieldArts.canSeeCamouflage(mob, subject)) event.setNewTarget(null);
	}

	@SubscribeEvent
	public static void leave(EntityLeaveLevelEvent event) {
		// Ends the entity's casts and markers when it leaves a server level.
		if (!event.getLevel().f_46443_ && event.getEntity() instanceof LivingEntity e) clear(e);
	}

	@SubscribeEvent
	public static void join(EntityJoinLevelEvent event) {
		// Only mobs carrying the stored key are touched; the saved flag is restored and the key
		// removed, so this runs once per controlled mob.
		if (event.getLevel().f_46443_ || !(event.getEntity() instanceof Mob mob)
			|| !mob.getPersistentData().m_128441_(MIND_AI_RETURN)) return;
		mob.m_21557_(mob.getPersistentData().m_128471_(MIND_AI_RETURN));
		mob.getPersistentData().m_128473_(MIND_AI_RETURN);
	}

	@SubscribeEvent
	public static void login(PlayerEvent.PlayerLoggedInEvent event) {
		// Logging in clears any markers the player still carried.
		clear(event.getEntity());
	}

	@SubscribeEvent
	public static void stop(ServerStoppingEvent event) {
		// dispose does not remove entries, so the list is emptied after every cast has been
		// disposed.
		for (Cast cast : ACTIVE) dispose(cast);
		ACTIVE.clear();
	}
}
