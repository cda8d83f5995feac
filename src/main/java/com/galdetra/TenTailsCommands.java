/*
 * Registers two player commands, tentails release and witherstorm release, which let the current
 * controller of a summoned body give up control. Both come from one builder that differs only in
 * the display name and a flag choosing which summon registry to read. The command is available
 * only when the source is a player. It fails with an error message if no awakened, loaded body is
 * found or if the player is not the controller, and confirms the release otherwise.
 */
package com.galdetra;

import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Player commands that release control of a summoned apex body. */
@Mod.EventBusSubscriber(modid = "galdetra")
public final class TenTailsCommands {
    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        release(event, "tentails", "Ten-Tails", false);
        release(event, "witherstorm", "Wither Storm", true);
    }

    /**
     * storm selects which GedoMazoEntity.Summons registry is looked up for the player's level.
     */
    private static void release(RegisterCommandsEvent event, String command, String name,
                                boolean storm) {
        event.getDispatcher().register(Commands.m_82127_(command)
            .requires(source -> source.m_81373_() instanceof ServerPlayer)
            .then(Commands.m_82127_("release").executes(context -> {
                ServerPlayer player = context.getSource().m_81375_();
                GedoMazoEntity.Summons registry = GedoMazoEntity.Summons
                    .get(player.m_284548_(), storm);
                GedoMazoEntity kaiju = registry.findLoaded(player.m_284548_());
                // The body must be both loaded and awakened. If either check fails, the command
                // returns 0 and counts as failed.
                if (kaiju == null || !registry.awakenedBody()) {
                    context.getSource().m_81352_(Component.m_237113_(
                        "No loaded " + name + " was found. Visit its location and try again."));
                    return 0;
                }
                // releaseController decides whether this player may release the body. A false
                // result is reported as not being the controller.
                if (!registry.releaseController(player)) {
                    context.getSource().m_81352_(Component.m_237113_(
                        "Only the current controller of the " + name + " can release it."));
                    return 0;
                }
                context.getSource().m_288197_(() -> Component
                    .m_237113_("You have released the " + name
                        + ". It is now hostile to you and your allies."), false);
                // Returning 1 marks one successful execution.
                return 1;
            })));
    }

    private TenTailsCommands() {}
}
