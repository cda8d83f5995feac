// Stand-in for the Palladium mod: its mod class net.threetag.palladium.Palladium, hooking the stand-in to the game. Not the real class.
package net.threetag.palladium;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.client.screen.AbilityBarRenderer;
import net.threetag.palladium.command.SuperpowerCommand;
import net.threetag.palladium.power.PowerManager;

/**
 * Palladium's start: on the Forge bus it ticks each living entity's powers (LivingTickEvent), registers
 * /superpower (RegisterCommandsEvent), registers its key mappings and its ability bar's HUD overlay on the mod bus (the powers key opens the powers screen at a client tick's start), reads the power definitions when the server starts and rebuilds the client's
 * ability bar each client tick. The stand-in loader only
 * constructs the mods of mods.toml files, so Palladium's registries and PowerManager also start it on first use.
 */
@Mod("palladium")
public class Palladium {
    public static final String MOD_ID = "palladium";
    private static boolean initialized;

    public Palladium() { init(); }

    public static synchronized void init() {
        if (initialized) return;
        initialized = true;
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, LivingEvent.LivingTickEvent.class, e -> PowerManager.tick(e.getEntity()));
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, RegisterCommandsEvent.class, e -> SuperpowerCommand.register(e.getDispatcher()));
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, ServerStartingEvent.class, e -> PowerManager.getInstance(null).reload());
        MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGH, false, net.minecraftforge.event.entity.player.PlayerEvent.Clone.class, // a respawned player keeps his superpowers
                e -> net.threetag.palladium.power.SuperpowerUtil.setSuperpowerIds(e.getEntity(), java.util.List.copyOf(net.threetag.palladium.power.SuperpowerUtil.getSuperpowerIds(e.getOriginal()))));
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, TickEvent.ClientTickEvent.class, e -> {
            if (e.phase == TickEvent.Phase.END) AbilityBarRenderer.updateCurrentLists();
            else net.threetag.palladium.client.PalladiumKeyMappings.tick();
        });
        net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext.get().getModEventBus().addListener(EventPriority.NORMAL, false,
                net.minecraftforge.client.event.RegisterKeyMappingsEvent.class, e -> { // the client's ability keys
                    e.register(net.threetag.palladium.client.PalladiumKeyMappings.SWITCH_ABILITY_LIST);
                    for (net.minecraft.client.KeyMapping key : net.threetag.palladium.client.PalladiumKeyMappings.ABILITY_KEYS) e.register(key);
                    e.register(net.threetag.palladium.client.PalladiumKeyMappings.OPEN_POWERS);
                });
        net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext.get().getModEventBus().addListener(EventPriority.NORMAL, false,
                net.minecraftforge.client.event.RegisterGuiOverlaysEvent.class, e -> e.registerAboveAll("ability_bar", AbilityBarRenderer::render)); // its HUD part
    }
}
