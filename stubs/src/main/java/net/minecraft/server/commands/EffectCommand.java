// Stand-in for Minecraft 1.20.1: net.minecraft.server.commands.EffectCommand, not the real class: /effect give <targets> <effect>
// [seconds] [amplifier] (30 seconds and amplifier 0 if left out; an instant effect takes its seconds as ticks) and /effect clear <targets>.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.Collection;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.registries.ForgeRegistries;

public class EffectCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Only /effect clear <targets> and /effect give with seconds and amplifier are registered
        // here. The game's 1.20.1 command also has /effect clear with no targets (which clears the
        // source itself), /effect clear <targets> <effect>, the infinite duration keyword and a
        // trailing hideParticles flag. This stub parses none of these, so effects it gives always
        // show particles.
        dispatcher.register(Commands.m_82127_("effect").requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("clear").then(Commands.m_82129_("targets", EntityArgument.m_91460_()).executes(c -> clear(c.getSource(), EntityArgument.m_91461_(c, "targets")))))
                .then(Commands.m_82127_("give").then(Commands.m_82129_("targets", EntityArgument.m_91460_()).then(Commands.m_82129_("effect", ResourceLocationArgument.m_106984_())
                        .executes(c -> give(c, null, 0))
                        .then(Commands.m_82129_("seconds", IntegerArgumentType.integer(1, 1000000))
                                .executes(c -> give(c, IntegerArgumentType.getInteger(c, "seconds"), 0))
                                .then(Commands.m_82129_("amplifier", IntegerArgumentType.integer(0, 255))
                                        .executes(c -> give(c, IntegerArgumentType.getInteger(c, "seconds"), IntegerArgumentType.getInteger(c, "amplifier")))))))));
    }

    private static int give(CommandContext<CommandSourceStack> c, Integer seconds, int amplifier) throws CommandSyntaxException {
        ResourceLocation id = ResourceLocationArgument.m_107011_(c, "effect");
        if (!ForgeRegistries.MOB_EFFECTS.containsKey(id))
            throw new SimpleCommandExceptionType(Component.m_237110_("argument.resource.not_found", id, "minecraft:mob_effect")).create();
        MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(id);
        Collection<? extends Entity> targets = EntityArgument.m_91461_(c, "targets");
        int ticks = seconds == null ? effect.m_8093_() ? 1 : 600 : effect.m_8093_() ? seconds : seconds * 20;
        int given = 0;
        for (Entity target : targets)
            if (target instanceof LivingEntity living && living.m_147207_(new MobEffectInstance(effect, ticks, amplifier, false, true), c.getSource().m_81373_())) given++;
        if (given == 0) throw new SimpleCommandExceptionType(Component.m_237115_("commands.effect.give.failed")).create();
        Component name = effect.m_19482_();
        if (targets.size() == 1) c.getSource().m_288197_(() -> Component.m_237110_("commands.effect.give.success.single", name, targets.iterator().next().m_5446_()), true);
        else c.getSource().m_288197_(() -> Component.m_237110_("commands.effect.give.success.multiple", name, targets.size()), true);
        return given;
    }

    private static int clear(CommandSourceStack source, Collection<? extends Entity> targets) throws CommandSyntaxException {
        int cleared = 0;
        for (Entity target : targets) if (target instanceof LivingEntity living && living.m_21219_()) cleared++;
        if (cleared == 0) throw new SimpleCommandExceptionType(Component.m_237115_("commands.effect.clear.everything.failed")).create();
        if (targets.size() == 1) source.m_288197_(() -> Component.m_237110_("commands.effect.clear.everything.success.single", targets.iterator().next().m_5446_()), true);
        else source.m_288197_(() -> Component.m_237110_("commands.effect.clear.everything.success.multiple", targets.size()), true);
        return cleared;
    }
}
