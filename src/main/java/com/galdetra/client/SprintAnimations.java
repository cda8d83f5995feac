/*
 * Registers a player-animation layer during client setup and keeps it in step with each client
 * player. At the end of every player tick, and before each player render, the layer is found in
 * the player's associated data and update decides whether the run clip should play. The run needs
 * every player state check to pass, a movement reading above threshold, no listed weapon in either
 * hand, and no active taijutsu, hand-sign or emote layer. The clip is read once from a bundled
 * JSON when the class initialises.
 */
package com.galdetra.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.galdetra.ShurikenItem;
import com.galdetra.SusanooShurikenItem;

import dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.api.layered.ModifierLayer;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Tick-driven Naruto running layer.
 */
@Mod.EventBusSubscriber(modid = "galdetra", value = Dist.CLIENT,
        bus = Mod.EventBusSubscriber.Bus.MOD)
public final class SprintAnimations {
    private static final ResourceLocation LAYER = new ResourceLocation("galdetra", "naruto_run");
    /**
     * Loaded in the static initialiser, so a missing or unreadable file fails class initialisation
     * instead of the first run.
     */
    private static final PalBendAnimation.Clip RUN = load();
    /**
     * While any layer with one of these ids is active on the player, the run is suppressed.
     */
    private static final ResourceLocation[] OVERRIDES = {
            new ResourceLocation("galdetra", "taijutsu"),
            new ResourceLocation("galdetra", "hand_signs"),
            new ResourceLocation("galdetra", "emotes")
    };

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // enqueueWork defers the registration to the main thread after parallel setup; each player
        // gets a new SprintLayer with priority 1800.
        event.enqueueWork(() -> PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(LAYER,
                1800, player -> new SprintLayer()));
    }

    private static final class SprintLayer extends ModifierLayer<PalBendAnimation> {
        @Override
        public FirstPersonMode getFirstPersonMode(float tickDelta) {
            // NONE keeps this layer from showing in first person.
            return FirstPersonMode.NONE;
        }

        void update(AbstractClientPlayer player) {
            // Either movement reading above its own threshold, 0.0001 or 0.01, is enough.
            boolean desire = player.m_20184_().m_165925_() > 0.0001D
                    || player.f_267362_.m_267731_() > 0.01F;
            boolean wantsRun = player.m_6084_() && player.m_20142_() && desire && player.m_20096_()
                    && !player.m_5833_() && !player.m_20159_() && !player.m_6047_()
                    && !player.m_6069_() && !player.m_21255_() && !player.m_5803_()
                    && !isWeapon(player.m_21205_()) && !isWeapon(player.m_21206_());
            // The first active override found cancels the run, and the loop stops there.
            for (ResourceLocation id : OVERRIDES) {
                IAnimation animation = PlayerAnimationAccess.getPlayerAssociatedData(player).get(id);
                if (animation != null && animation.isActive()) {
                    wantsRun = false;
                    break;
                }
            }
            // The clip only restarts when there is none or it has finished. update runs on both
            // ticks and renders, so repeated calls must not reset the loop. An unwanted run clears
            // the layer at once.
            if (!wantsRun) setAnimation(null);
            else if (getAnimation() == null || !getAnimation().isActive())
                setAnimation(PalBendAnimation.looping(RUN, true));
        }
    }

    @Mod.EventBusSubscriber(modid = "galdetra", value = Dist.CLIENT)
    public static final class PlayerTicks {
        @SubscribeEvent
        public static void tick(TickEvent.PlayerTickEvent event) {
            // Only the end phase and client-side players are handled.
            if (event.phase != TickEvent.Phase.END
                    || !(event.player instanceof AbstractClientPlayer player)) return;
            // The pattern match also skips players whose data holds no SprintLayer under this id.
            if (PlayerAnimationAccess.getPlayerAssociatedData(player).get(LAYER) instanceof SprintLayer layer)
                layer.update(player);
        }

        @SubscribeEvent
        public static void beforeRender(RenderPlayerEvent.Pre event) {
            if (!(event.getEntity() instanceof AbstractClientPlayer player)) return;
            // This repeats the tick update before each render; the guard in update keeps the extra
            // call from restarting the clip.
            if (PlayerAnimationAccess.getPlayerAssociatedData(player).get(LAYER) instanceof SprintLayer layer)
                layer.update(player);
        }
    }

    private static boolean isWeapon(ItemStack stack) {
        // An empty stack never counts as a weapon.
        if (stack.m_41619_()) return false;
        Item item = stack.m_41720_();
        return item instanceof SwordItem || item instanceof AxeItem || item instanceof TridentItem
                || item instanceof ProjectileWeaponItem || item instanceof ShurikenItem
                || item instanceof SusanooShurikenItem;
    }

    private static PalBendAnimation.Clip load() {
        // requireNonNull turns a missing resource into an immediate NullPointerException rather
        // than a later failure in the reader.
        try (InputStream input = Objects.requireNonNull(
                        SprintAnimations.class.getResourceAsStream("/assets/galdetra/animations/naruto_run.json"));
             InputStreamReader reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
            // The file must contain the object animations.naruto_run, which Clip.read parses.
            JsonObject clip = JsonParser.parseReader(reader).getAsJsonObject()
                    .getAsJsonObject("animations").getAsJsonObject("naruto_run");
            return PalBendAnimation.Clip.read(clip);
        } catch (IOException exception) {
            throw new IllegalStateException("Cannot load Naruto run animation", exception);
        }
    }
}
