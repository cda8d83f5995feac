package com.galdetra;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.logging.LogUtils;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.commands.SummonCommand;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.phys.Vec3;

/** Centralized rules for animals or summons created by Palladium abilities. */
public final class AbilitySummoning {
	/**
	 * Distance in front of the caster, in blocks.
	 */
	public static final int FORWARD_DISTANCE = 3;
	private AbilitySummoning() {}

	/** One forward-placement point for every Palladium animal ability. */
	public static Vec3 position(LivingEntity caster) { return GiantSummonSize.position(caster, FORWARD_DISTANCE); }

	/** Spawns a mob as MOB_SUMMONED at a validated position and shows its arrival. */
	public static <T extends Mob> T createSummonedMob(LivingEntity caster, EntityType<T> type, BlockPos pos, Consumer<T> configure) {
		// Returns null on the client or at a rejected position; callers must handle null.
		if (!(caster.m_9236_() instanceof ServerLevel level) || !GiantSummonSize.validPosition(caster, Vec3.m_82539_(pos))) return null;
		T mob = type.m_262451_(level, null, configure, pos, MobSpawnType.MOB_SUMMONED, false, false);
		// The seal is shown only for mobs actually added to the level.
		if (mob == null || !level.m_7967_(mob)) return null;
		showArrival(caster, mob);
		return mob;
	}

	/** Uses the server summon command path for summons that are not Mobs, facing the caster's yaw. */
	public static <T extends Entity> T create(LivingEntity caster, EntityType<T> type, Vec3 position) {
		if (!(caster.m_9236_() instanceof ServerLevel) || position == null || !GiantSummonSize.validPosition(caster, position)) return null;
		// Rotation is stored as [yaw, pitch]; pitch is fixed at 0.
		CompoundTag data = new CompoundTag(); ListTag rotation = new ListTag(); rotation.add(FloatTag.m_128566_(caster.m_146908_())); rotation.add(FloatTag.m_128566_(0.0F)); data.m_128365_("Rotation", rotation);
		Holder.Reference<EntityType<?>> holder = BuiltInRegistries.f_256780_.m_246971_(ResourceKey.m_135785_(Registries.f_256939_, EntityType.m_20613_(type)));
		try {
			var entity = SummonCommand.m_269066_(caster.m_20203_(), holder, position, data, true);
			T summoned = (T) entity;
			showArrival(caster, summoned);
			return summoned;
		} catch (CommandSyntaxException error) {
			LogUtils.getLogger().warn("Could not summon {} for {}: {}", EntityType.m_20613_(type), caster.m_20148_(), error.getMessage());
			return null;
		}
	}

	/** Draws a summoning seal under the new arrival, sized to its width. */
	private static void showArrival(LivingEntity caster, Entity summon) {
		// The radius is 0.8 × width, clamped to 1.15–6. Width 0.6 gives 1.15, width 3 gives 2.4,
		// and width 10 gives 6.
		Vec3 mark = summon.m_20182_().m_82520_(0.0, 0.045, 0.0); double radius = Math.min(6.0, Math.max(1.15, summon.m_20205_() * 0.8));
		JutsuVisuals.send(caster, JutsuVisuals.Shape.SEAL, mark, mark, 0x5C4256, radius, 16);
	}
}
