// Stand-in for Minecraft 1.20.1: net.minecraft.server.commands.SummonCommand, as the mod uses it: making an entity as /summon does. Not the real class.
package net.minecraft.server.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class SummonCommand {
    private static final SimpleCommandExceptionType ERROR_FAILED = new SimpleCommandExceptionType(Component.m_237115_("commands.summon.failed"));
    private static final SimpleCommandExceptionType ERROR_DUPLICATE_UUID = new SimpleCommandExceptionType(Component.m_237115_("commands.summon.failed.uuid"));
    private static final SimpleCommandExceptionType INVALID_POSITION = new SimpleCommandExceptionType(Component.m_237115_("commands.summon.invalidPosition"));

    /** Loads the entity (with its passengers) from the tag at the position, sets up a mob as a command spawn if asked, and adds it to the source's level. */
    public static Entity m_269066_(CommandSourceStack source, Holder.Reference<EntityType<?>> type, Vec3 pos, CompoundTag tag, boolean randomize) throws CommandSyntaxException {
        BlockPos at = BlockPos.m_274446_(pos);
        if (!Level.m_46741_(at)) throw INVALID_POSITION.create();
        CompoundTag data = tag.m_6426_();
        data.m_128359_("id", type.m_205785_().m_135782_().toString());
        ServerLevel level = source.m_81372_();
        Entity entity = EntityType.m_20645_(data, level, e -> { e.m_7678_(pos.f_82479_, pos.f_82480_, pos.f_82481_, e.m_146908_(), e.m_146909_()); return e; });
        if (entity == null) throw ERROR_FAILED.create();
        if (randomize && entity instanceof Mob mob) mob.m_6518_(level, level.m_6436_(entity.m_20183_()), MobSpawnType.COMMAND, null, null);
        if (!level.m_8860_(entity)) throw ERROR_DUPLICATE_UUID.create();
        return entity;
    }
}
