/*
 * Poses the player's body for hand-jutsu techniques on a dedicated animation layer. Clips are read
 * from bundled JSON in the static initializer, so a missing resource or read error surfaces as
 * soon as the class is first used. Client setup registers a ChargeLayer factory for each player.
 * The end phase of each player tick calls updateState, which turns the active techniques into a
 * state code and swaps the layer's animation only when that code or the charge changes. The public
 * static builders give other code one-shot clips stretched to fixed tick counts, and thrust builds
 * a short keyframe animation directly in code.
 */
package com.galdetra.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.galdetra.HandJutsuDash;
import com.galdetra.KamuiRaikiri;
import com.galdetra.KuramaRasengan;
import com.galdetra.RasenganCharge;

import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.api.layered.ModifierLayer;
import dev.kosmx.playerAnim.core.data.AnimationFormat;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import dev.kosmx.playerAnim.core.util.Ease;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

@Mod.EventBusSubscriber(modid = "galdetra", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class HandJutsuAnimations {
    /**
     * The same key is used to register the factory and to fetch the layer in the tick handler, so
     * both must stay identical.
     */
    private static final ResourceLocation LAYER =
        new ResourceLocation("galdetra", "hand_jutsu");
    /**
     * Each load call takes the file name without ".json" and the animation key inside that file's
     * "animations" object.
     */
    private static final PalBendAnimation.Clip RASENGAN_FORMATION = load("rasengan_formation", "rasengan formation");
    private static final PalBendAnimation.Clip BIG_FORMATION =
        load("big_rasengan_formation", "big_rasengan_formation");
    private static final PalBendAnimation.Clip DOUBLE_FORMATION =
        load("double_formation", "double_rasengan/chidori_formation");
    private static final PalBendAnimation.Clip RASENGAN_HIT = load("rasengan_hit", "rasengan_hit");
    private static final PalBendAnimation.Clip CHIDORI_CHARGE = load("chidorichargeup", "chidori");
    private static final PalBendAnimation.Clip DASH =
        load("chidori_rasengan_attack", "chidori/rasengan_attack");
    private static final PalBendAnimation.Clip DOUBLE_ATTACK =
        load("double_attack", "chidori/rasengan_double_attack");

    private HandJutsuAnimations() {
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // Registration runs as queued setup work, and the factory creates one ChargeLayer per
        // player at priority 1900.
        event.enqueueWork(() ->
            PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(
                LAYER, 1900, ChargeLayer::new));
    }

    @Mod.EventBusSubscriber(modid = "galdetra", value = Dist.CLIENT)
    public static final class PlayerTicks {
        @SubscribeEvent
        public static void tick(TickEvent.PlayerTickEvent event) {
            // Only the END phase counts, and only for client players whose data under LAYER is a
            // ChargeLayer; all other players are skipped.
            if (event.phase == TickEvent.Phase.END
                && event.player instanceof AbstractClientPlayer player
                && PlayerAnimationAccess.getPlayerAssociatedData(player).get(LAYER)
                    instanceof ChargeLayer layer) {
                layer.updateState();
            }
        }
    }

    private static final class ChargeLayer
        extends ModifierLayer<IAnimation> {
        private final AbstractClientPlayer player;
        /**
         * State code from the last update, from 0 to 4; it starts at 0, meaning no animation.
         */
        private int previous;
        private String formationId = "";
        private float previousProgress;

        private ChargeLayer(AbstractClientPlayer player) {
            this.player = player;
        }

        /**
         * Codes are 0 for none, 1 for rasengan, 2 for rasengan while rushing, 3 for chidori and 4
         * for chidori while rushing. Chidori takes precedence when both are active, so chidori
         * plus rasengan while rushing gives 3 + 1 = 4.
         */
        private void updateState() {
            int state = 0;
            // All four player checks must pass, or the state stays 0 and any running animation is
            // cleared once the code changes.
            if (this.player.m_6084_() && !this.player.m_5833_()
                && !this.player.m_20159_() && !this.player.m_6069_()) {
                boolean chidori = RasenganHandRenderer.isChidoriActive(this.player)
                    || RasenganHandRenderer.isOnyxChidoriActive(player)
                    || KamuiRaikiri.isEnabled(this.player);
                boolean rasengan =
                    RasenganHandRenderer.isEarthRasenganActive(this.player)
                        || RasenganHandRenderer.isFireRasenganActive(player)
                        || RasenganHandRenderer.isRasenganActive(player)
                        || RasenganHandRenderer.isOdamaRasenganActive(player)
                        || RasenganHandRenderer.isMagnetRasenganActive(player)
                        || KuramaRasengan.active(this.player) != null;
                if (chidori || rasengan) {
                    // Rushing needs m_20142_ to be true and the m_165925_ value of m_20184_ to
                    // exceed .0025; it only adds 1 to the base code.
                    boolean rushing = this.player.m_20142_()
                        && this.player.m_20184_().m_165925_()
                            > .0025D;
                    state = (chidori ? 3 : 1) + (rushing ? 1 : 0);
                }
            }
            // States 1 and 2 share a formation clip, so moving between rushing and standing does
            // not restart it.
            if (state == 1 || state == 2) {
                String id = RasenganHandRenderer.chargeId(this.player);
                // An empty charge id counts as fully charged, so the formation is shown at its
                // end.
                float progress = id.isEmpty() ? 1F : RasenganCharge.progress(this.player, id);
                // The formation restarts when the technique changes, when progress falls (for
                // example from .6 to .1 after a recharge), or when the previous state was not a
                // rasengan state. Otherwise the running clip keeps playing.
                if (!id.equals(this.formationId) || progress < this.previousProgress
                    || (this.previous != 1 && this.previous != 2)) {
                    this.setAnimation(formation(id, progress));
                    this.formationId = id;
                }
                this.previousProgress = progress;
                this.previous = state;
                return;
            }
            // Clearing these makes the next rasengan state compare against a fresh id and a zero
            // progress.
            this.formationId = "";
            this.previousProgress = 0F;
            // Any code change restarts the animation, including a switch between 3 and 4, which
            // restarts the chidori hold from its first tick.
            if (state != this.previous) {
                this.previous = state;
                if (state == 3 || state == 4) {
                    // Duration is the clip length in seconds times 20, rounded up, so a 1.52 s
                    // clip runs for 31 ticks.
                    this.setAnimation(PalBendAnimation.playerAngles(
                        CHIDORI_CHARGE, (int) Math.ceil(CHIDORI_CHARGE.length() * 20D),
                        true));
                } else {
                    this.setAnimation(null);
                }
            }
        }
    }

    /**
     * Uses the same clip and tick count as states 3 and 4 in updateState.
     */
    static PalBendAnimation chidoriHold() {
        return PalBendAnimation.playerAngles(CHIDORI_CHARGE, (int) Math.ceil(CHIDORI_CHARGE.length() * 20D), true);
    }

    /**
     * Plays at the clip's own speed, because no speed argument is given.
     */
    public static IAnimation rasenganHit(int age) {
        return PalBendAnimation.playerAngles(RASENGAN_HIT, age, false);
    }

    /**
     * "rasengan_barrage" maps to the double clip, "odama_rasengan" or any id containing
     * "rasenshuriken" maps to the big clip, and every other id uses the standard clip. The speed
     * stretches the clip over formationTicks, and the start tick is the progress share of that
     * span: a 2 s clip (40 ticks) over 20 ticks plays at speed 2, and progress .5 starts it at
     * tick 10.
     */
    static PalBendAnimation formation(String id, float progress) {
        PalBendAnimation.Clip clip;
        if (id.equals("rasengan_barrage"))
            clip = DOUBLE_FORMATION;
        else if (id.equals("odama_rasengan") || id.contains("rasenshuriken"))
            clip = BIG_FORMATION;
        else
            clip = RASENGAN_FORMATION;
        int duration = HandJutsuDash.formationTicks(id);
        return PalBendAnimation.playerAngles(
            clip, (int) (progress * duration), true, clip.length() * 20D / duration);
    }

    /**
     * Stretches the big formation over 8 ticks, so a 1 s clip plays at speed 2.5.
     */
    public static PalBendAnimation bigFormation(int age) {
        return PalBendAnimation.playerAngles(BIG_FORMATION, age, false, BIG_FORMATION.length() * 20D / 8D);
    }

    /**
     * Fits the dash clip into 10 ticks in the same way.
     */
    public static PalBendAnimation dash(int age) {
        return PalBendAnimation.playerAngles(DASH, age, false, DASH.length() * 20D / 10D);
    }

    public static PalBendAnimation serialDash(int age) {
        return PalBendAnimation.playerAngles(
            DOUBLE_ATTACK, age, false, DOUBLE_ATTACK.length() * 20D / 10D);
    }

    /**
     * Starts the double-attack clip 17 ticks further in at its own speed, so the hit pose
     * continues past the dash part.
     */
    public static PalBendAnimation serialHit(int age) {
        return PalBendAnimation.playerAngles(DOUBLE_ATTACK, age + 17, false);
    }

    private static PalBendAnimation.Clip load(String file, String animationName) {
        try (InputStream stream = Objects.requireNonNull(
                    HandJutsuAnimations.class.getResourceAsStream(
                        "/assets/galdetra/animations/"
                            + file + ".json"));
                InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            JsonObject root =
                JsonParser.parseReader(reader).getAsJsonObject();
            return PalBendAnimation.Clip.read(root.getAsJsonObject("animations")
                .getAsJsonObject(animationName));
        } catch (IOException exception) {
            throw new IllegalStateException(
                "Cannot load hand-jutsu animation " + file, exception);
        }
    }

    /**
     * Keys are placed at ticks 1, 3 and 6 within begin tick 1, end tick 6 and stop tick 10. The
     * lean is 28 degrees for chidori or 22 for rasengan, then eases to 12 at tick 6. The head is
     * pitched by the negated lean, and the right arm pitches to -90 minus the lean, so chidori at
     * tick 1 gives -118.
     */
    public static KeyframeAnimation thrust(boolean chidori) {
        KeyframeAnimation.AnimationBuilder b =
            new KeyframeAnimation.AnimationBuilder(AnimationFormat.UNKNOWN);
        b.name = chidori ? "CHIDORI_THRUST" : "RASENGAN_THRUST";
        b.beginTick = 1;
        b.endTick = 6;
        b.stopTick = 10;
        // Ticks 1 and 3 get identical values, so the pose holds and then relaxes toward tick 6.
        for (int t : new int[] {1, 3, 6}) {
            float lean = t == 6 ? 12F : (chidori ? 28 : 22);
            rotation(b.body, t, lean, chidori ? -8F : -12F, 0F);
            rotation(b.head, t, -lean, 0F, 0F);
            rotation(b.rightArm, t, -90F - lean, -8F, 0F);
            rotation(b.leftArm, t, chidori ? 45F : -65F, 0F, -18F);
        }
        return b.build();
    }

    /**
     * Writes one keyframe per axis for a single body part, with angles given in degrees.
     */
    private static void rotation(dev.kosmx.playerAnim.core.data.KeyframeAnimation.StateCollection part,
                                 int tick, float pitch, float yaw, float roll) {
        key(part.pitch, tick, pitch);
        key(part.yaw, tick, yaw);
        key(part.roll, tick, roll);
    }

    private static void key(
        dev.kosmx.playerAnim.core.data.KeyframeAnimation.StateCollection.State state,
        int tick, float degrees) {
        // An axis is ignored unless it is enabled, and keys are stored in radians with out-cubic
        // easing.
        state.setEnabled(true);
        state.addKeyFrame(tick, (float) Math.toRadians(degrees), Ease.OUTCUBIC);
    }
}
