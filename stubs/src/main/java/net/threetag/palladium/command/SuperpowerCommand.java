// Stand-in for the Palladium mod: net.threetag.palladium.command.SuperpowerCommand, as the mod uses it. Not the real class.
package net.threetag.palladium.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.threetag.palladium.power.Power;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.SuperpowerUtil;

/**
 * /superpower add|remove|set|replace POWER [ENTITIES], /superpower remove * [ENTITIES], /superpower query [ENTITY]
 * (permission level 2). Without ENTITIES the command runs on its source entity.
 */
public class SuperpowerCommand {
    private static final DynamicCommandExceptionType POWER_NOT_FOUND = new DynamicCommandExceptionType(id -> Component.m_237113_("Superpower '" + id + "' does not exist"));
    /** Suggests the superpowers the command's entity holds (for remove). */
    private static final SuggestionProvider<CommandSourceStack> OWNED_POWERS = (context, builder) -> {
        net.threetag.palladium.util.property.PalladiumProperty<?> property = SuperpowerUtil.SUPERPOWER_IDS;
        Object owned = property.get(context.getSource().m_81373_());
        if (owned instanceof Collection<?> ids) for (Object id : ids) builder.suggest(id.toString());
        return builder.buildFuture();
    };
    /** A resource location, or "*" for every power (remove only). */
    private static final ArgumentType<String> POWER_ID = reader -> {
        int start = reader.getCursor();
        while (reader.canRead() && (ResourceLocation.m_135816_(reader.peek()) || reader.peek() == '*')) reader.skip();
        return reader.getString().substring(start, reader.getCursor());
    };

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("superpower").requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("add").then(Commands.m_82129_("power", POWER_ID)
                        .executes(c -> addSuperpower(c.getSource(), List.of(c.getSource().m_81381_()), c.getArgument("power", String.class)))
                        .then(Commands.m_82129_("entities", EntityArgument.m_91460_())
                                .executes(c -> addSuperpower(c.getSource(), EntityArgument.m_91461_(c, "entities"), c.getArgument("power", String.class))))))
                .then(Commands.m_82127_("remove").then(Commands.m_82129_("power", POWER_ID).suggests(OWNED_POWERS)
                        .executes(c -> removeSuperpower(c.getSource(), List.of(c.getSource().m_81381_()), c.getArgument("power", String.class)))
                        .then(Commands.m_82129_("entities", EntityArgument.m_91460_())
                                .executes(c -> removeSuperpower(c.getSource(), EntityArgument.m_91461_(c, "entities"), c.getArgument("power", String.class))))))
                .then(Commands.m_82127_("set").then(Commands.m_82129_("power", POWER_ID)
                        .executes(c -> setSuperpower(c.getSource(), List.of(c.getSource().m_81381_()), c.getArgument("power", String.class)))
                        .then(Commands.m_82129_("entities", EntityArgument.m_91460_())
                                .executes(c -> setSuperpower(c.getSource(), EntityArgument.m_91461_(c, "entities"), c.getArgument("power", String.class))))))
                .then(Commands.m_82127_("replace").then(Commands.m_82129_("power", POWER_ID)
                        .executes(c -> replaceSuperpower(c.getSource(), List.of(c.getSource().m_81381_()), c.getArgument("power", String.class)))
                        .then(Commands.m_82129_("entities", EntityArgument.m_91460_())
                                .executes(c -> replaceSuperpower(c.getSource(), EntityArgument.m_91461_(c, "entities"), c.getArgument("power", String.class))))))
                .then(Commands.m_82127_("query").executes(c -> querySuperpowers(c.getSource(), c.getSource().m_81381_()))
                        .then(Commands.m_82129_("entity", EntityArgument.m_91449_()).executes(c -> querySuperpowers(c.getSource(), EntityArgument.m_91452_(c, "entity"))))));
    }

    private static Power power(String id) throws CommandSyntaxException {
        ResourceLocation location = ResourceLocation.m_135820_(id);
        Power power = location == null ? null : PowerManager.getInstance(null).getPower(location);
        if (power == null) throw POWER_NOT_FOUND.create(id);
        return power;
    }

    private static List<LivingEntity> living(Collection<? extends Entity> entities) {
        List<LivingEntity> list = new ArrayList<>();
        for (Entity e : entities) if (e instanceof LivingEntity living) list.add(living);
        return list;
    }

    private static String name(Entity entity) { return entity.m_5446_().getString(); }

    private static int addSuperpower(CommandSourceStack source, Collection<? extends Entity> entities, String id) throws CommandSyntaxException {
        Power power = power(id);
        int count = 0;
        for (LivingEntity entity : living(entities)) {
            if (SuperpowerUtil.addSuperpower(entity, power)) {
                count++;
                source.m_288197_(() -> Component.m_237113_("Added superpower " + power.getId() + " to " + name(entity)), true);
            } else source.m_81352_(Component.m_237113_(name(entity) + " already has the superpower " + power.getId()));
        }
        return count;
    }

    private static int removeSuperpower(CommandSourceStack source, Collection<? extends Entity> entities, String id) throws CommandSyntaxException {
        ResourceLocation target = id.equals("*") ? null : power(id).getId();
        int count = 0;
        for (LivingEntity entity : living(entities)) {
            int removed = SuperpowerUtil.removeSuperpowersByIds(entity, powerId -> target == null || target.equals(powerId));
            count += removed;
            if (removed > 0) source.m_288197_(() -> Component.m_237113_("Removed " + (target == null ? removed + " superpower(s)" : "superpower " + target) + " from " + name(entity)), true);
            else source.m_81352_(Component.m_237113_(name(entity) + " does not have " + (target == null ? "any superpower" : "the superpower " + target)));
        }
        return count;
    }

    private static int setSuperpower(CommandSourceStack source, Collection<? extends Entity> entities, String id) throws CommandSyntaxException {
        Power power = power(id);
        List<LivingEntity> targets = living(entities);
        for (LivingEntity entity : targets) {
            SuperpowerUtil.setSuperpower(entity, power);
            source.m_288197_(() -> Component.m_237113_("Set the superpower of " + name(entity) + " to " + power.getId()), true);
        }
        return targets.size();
    }

    private static int replaceSuperpower(CommandSourceStack source, Collection<? extends Entity> entities, String id) throws CommandSyntaxException {
        Power power = power(id);
        int count = 0;
        for (LivingEntity entity : living(entities)) {
            SuperpowerUtil.removeSuperpowersByIds(entity, powerId -> !powerId.equals(power.getId()));
            SuperpowerUtil.addSuperpower(entity, power);
            count++;
            source.m_288197_(() -> Component.m_237113_("Replaced the superpowers of " + name(entity) + " with " + power.getId()), true);
        }
        return count;
    }

    private static int querySuperpowers(CommandSourceStack source, Entity entity) {
        if (!(entity instanceof LivingEntity living)) {
            source.m_81352_(Component.m_237113_(name(entity) + " cannot have superpowers"));
            return 0;
        }
        Collection<ResourceLocation> ids = SuperpowerUtil.getSuperpowerIds(living);
        if (ids.isEmpty()) source.m_288197_(() -> Component.m_237113_(name(entity) + " has no superpowers"), false);
        else {
            StringBuilder list = new StringBuilder();
            for (ResourceLocation id : ids) list.append(id).append(", ");
            // drops the trailing separator as the game does: 3 characters (the mod's mixin makes it the separator's 2)
            source.m_288197_(() -> Component.m_237113_(name(entity) + " has the following superpowers: " + list.substring(0, list.length() - 3)), false);
        }
        return ids.size();
    }
}
