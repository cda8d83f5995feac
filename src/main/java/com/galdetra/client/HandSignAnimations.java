/*
 * Plays hand-sign casting poses on a per-player layer registered at priority 2100. play takes an
 * entity id, resolves it in the client level, and dispatches on a technique code: 101 clears the
 * layer, 105 and 111 start a chidori charge and record its start time, 114 plays summoning, 103
 * plays single signs, 102 plays fast signs and other codes play normal signs. Ids that do not
 * resolve to a client player go to NpcJutsuAnimations. chargingChidori and chidoriGrowth read the
 * stored code and start time so charge visuals can scale, and the clips loaded through load here
 * fail unless their tick lengths match the server's mode durations.
 */
package com.galdetra.client;

import com.google.gson.JsonParser;
import com.galdetra.HandSignCasting;

import dev.kosmx.playerAnim.api.layered.ModifierLayer;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

@Mod.EventBusSubscriber(modid = "galdetra", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class HandSignAnimations {
    /**
     * chargingTechnique is 105 or 111 while a chidori charge plays and -1 otherwise; started is
     * the game time at which that charge began.
     */
    static final class SignLayer extends ModifierLayer<PalBendAnimation> {
        int chargingTechnique = -1;
        long started;
    }

    private static final ResourceLocation LAYER =
        new ResourceLocation("galdetra", "hand_signs");
    private static final PalBendAnimation.Clip SUMMONING =
        TaijutsuAnimations.loadSupplied("summoning_jutsu.json", 16);
    private static final PalBendAnimation.Clip ANIMATION = load();
    private static final PalBendAnimation.Clip SINGLE_ANIMATION = loadSingle();
    private static final PalBendAnimation.Clip CHIDORI_ANIMATION = loadChidori();

    private HandSignAnimations() {
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        event.enqueueWork(() ->
            PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(
                LAYER, 2100, player -> new SignLayer()));
    }

    /**
     * Stop maps to 101, which clears the layer, and otherwise 100, which falls through to NORMAL
     * mode.
     */
    public static void play(int playerId, boolean stop, int age) {
        play(playerId, stop ? 101 : 100, age);
    }

    public static void play(int playerId, int technique, int age) {
        // Without a loaded level there is nothing to animate, so the call is ignored.
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null)
            return;
        // A client player that lacks a SignLayer is ignored and is not passed on to the NPC path.
        if (level.m_6815_(playerId) instanceof AbstractClientPlayer player) {
            if (PlayerAnimationAccess.getPlayerAssociatedData(player).get(LAYER)
                instanceof SignLayer layer)
                play(layer, technique, age, level.m_46467_());
            return;
        }
        NpcJutsuAnimations.play(playerId, technique, age);
    }

    /**
     * The charge code is reset first, so only an accepted chidori start leaves it set. Ages
     * outside 0 to duration change nothing else and leave any current animation running.
     */
    static void play(SignLayer layer, int technique, int age, long gameTime) {
        layer.chargingTechnique = -1;
        if (technique == 101) {
            layer.setAnimation(null);
            return;
        }
        if (technique == 105 || technique == 111) {
            if (age >= 0 && age < HandSignCasting.Mode.CHIDORI.duration) {
                layer.chargingTechnique = technique;
                // Backdating by age keeps late joiners in step: game time 1000 with age 12 gives
                // started 988.
                layer.started = gameTime - age;
                layer.setAnimation(PalBendAnimation.playerAngles(CHIDORI_ANIMATION, age, false));
            }
            return;
        }
        if (technique == 114) {
            if (age >= 0 && age < HandSignCasting.Mode.SUMMONING.duration)
                layer.setAnimation(PalBendAnimation.playerAngles(SUMMONING, age, false));
            return;
        }
        // 103 selects SINGLE, 102 selects FAST, and every other code selects NORMAL.
        HandSignCasting.Mode mode = technique == 103
            ? HandSignCasting.Mode.SINGLE
            : technique == 102 ? HandSignCasting.Mode.FAST : HandSignCasting.Mode.NORMAL;
        if (age >= 0 && age < mode.duration)
            layer.setAnimation(new PalBendAnimation(
                mode == HandSignCasting.Mode.SINGLE ? SINGLE_ANIMATION : ANIMATION,
                age, mode.speed));
    }

    /**
     * Returns true only for a client player passing both checks whose layer holds 111 (onyx) or
     * 105 and whose animation is still active.
     */
    static boolean chargingChidori(Player player, boolean onyx) {
        if (!(player instanceof AbstractClientPlayer client)
            || !player.m_6084_() || player.m_5833_())
            return false;
        return PlayerAnimationAccess.getPlayerAssociatedData(client).get(LAYER)
            instanceof SignLayer layer
            && layer.chargingTechnique == (onyx ? 111 : 105)
            && layer.getAnimation() != null && layer.getAnimation().isActive();
    }

    /**
     * Returns 1, meaning full size, when no matching charge runs. Otherwise it takes elapsed ticks
     * plus the partial tick and maps them from .15 to 1: with a 40-tick duration and 20 ticks
     * elapsed, the result is .15 + .85 × .5 = .575.
     */
    static float chidoriGrowth(Player player, boolean onyx) {
        if (!chargingChidori(player, onyx))
            return 1F;
        // chargingChidori has already confirmed both casts hold.
        SignLayer layer = (SignLayer) PlayerAnimationAccess
            .getPlayerAssociatedData((AbstractClientPlayer) player).get(LAYER);
        float age = player.m_9236_().m_46467_() - layer.started
            + Minecraft.m_91087_().m_91296_();
        return .15F + .85F * Mth.m_14036_(
            age / HandSignCasting.Mode.CHIDORI.duration, 0F, 1F);
    }

    /**
     * The general sign clip must last exactly 49 ticks.
     */
    static PalBendAnimation.Clip load() {
        return load("handsigntest.json", "handsigns", 49);
    }

    static PalBendAnimation.Clip loadSingle() {
        return load("singlehandsignanimation.json",
            "handsignanimationtest.new", HandSignCasting.Mode.SINGLE.duration);
    }

    static PalBendAnimation.Clip loadChidori() {
        return load("chidorichargeup.json", "chidori",
            HandSignCasting.Mode.CHIDORI.duration);
    }

    /**
     * Throws when the clip length times 20, rounded up, differs from the expected duration; a 2.4
     * s clip gives 48 and fails against 49. A missing resource throws NullPointerException.
     */
    static PalBendAnimation.Clip load(String file, String name, int duration) {
        try (InputStream stream = Objects.requireNonNull(
                HandSignAnimations.class.getResourceAsStream(
                    "/assets/galdetra/animations/" + file));
             var reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            var root = JsonParser.parseReader(reader).getAsJsonObject();
            PalBendAnimation.Clip clip = PalBendAnimation.Clip.read(root.getAsJsonObject("animations")
                .getAsJsonObject(name));
            if ((int) Math.ceil(clip.length() * 20D) != duration)
                throw new IllegalStateException("Hand-sign timing differs from server");
            return clip;
        } catch (IOException exception) {
            throw new IllegalStateException(
                "Cannot read " + file, exception);
        }
    }
}
