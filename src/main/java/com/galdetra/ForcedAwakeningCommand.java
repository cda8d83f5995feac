/*
 * Registers /forcedawakening, which only sources whose entity is a ServerPlayer can use. Each of
 * its three subcommands passes a different awakening Predicate and failure text to awaken. awaken
 * checks, in order, that the player is alive, has the right lineage and that the predicate
 * succeeds. It reports the first failure and returns 0, or returns 1 on success.
 */
package com.galdetra;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Predicate;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Command that awakens natural eyes in the player's Eyes slots through the
 * normal awakening APIs, then syncs the player's inventory menu.
 */
@Mod.EventBusSubscriber(modid = "galdetra")
public final class ForcedAwakeningCommand {
    private ForcedAwakeningCommand() {
    }

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("forcedawakening")
                .requires(source -> source.m_81373_() instanceof ServerPlayer)
                .executes(context -> {
                    context.getSource().m_288197_(() -> Component.m_237113_("Use /forcedawakening <sharingan|byakugan|mangekyo> to awaken natural eyes in your Eyes slots. Mangekyo uses the natural random awakening system."), false);
                    return 1;
                })
                .then(Commands.m_82127_("sharingan")
                        .executes(context -> awaken(context, "Sharingan", NpcCompanionEvents::awakenEyes,
                                "Free an Eyes slot or equip naturally awakened Sharingan below three tomoe.")))
                .then(Commands.m_82127_("byakugan")
                        .executes(context -> awaken(context, "Byakugan", FriendshipAwakening::forceAwaken,
                                "Free an Eyes slot to awaken Byakugan.")))
                .then(Commands.m_82127_("mangekyo")
                        .executes(context -> awaken(context, "random Mangekyo Sharingan",
                                NpcCompanionEvents::forceAwakenMangekyo,
                                "Free an Eyes slot or equip naturally awakened Sharingan. Existing Mangekyo eyes keep their rolls."))));
    }

    private static int awaken(CommandContext<CommandSourceStack> context, String name,
                              Predicate<ServerPlayer> awakening,
                              String requirement) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().m_81375_();
        if (!player.m_6084_()) {
            context.getSource().m_81352_(Component.m_237113_("You must be alive to awaken your eyes."));
            return 0;
        }
        // The lineage check depends on the exact name string: any name other than "Byakugan"
        // requires the uchiha clan, so renaming that label changes which check applies.
        if (!name.equals("Byakugan") && !PlayerClans.hasClan(player, "uchiha")) {
            context.getSource().m_81352_(Component.m_237113_("Sharingan awakening requires an Uchiha parent."));
            return 0;
        }
        if (name.equals("Byakugan") && !FriendshipAwakening.eligible(player)) {
            context.getSource().m_81352_(Component.m_237113_("Byakugan requires Hyuga ancestry. Mixed Hyuga must first make five distinct friendships."));
            return 0;
        }
        // The predicate does the awakening itself; false means no eye changed, and its requirement
        // text is shown.
        if (!awakening.test(player)) {
            context.getSource().m_81352_(Component.m_237113_(requirement));
            return 0;
        }
        // Runs only after a successful awakening.
        player.f_36095_.m_38946_();
        context.getSource().m_288197_(() -> Component.m_237113_("Awakened " + name + ". Use Toggle / Cycle Dojutsu to activate your eyes."), false);
        return 1;
    }
}
