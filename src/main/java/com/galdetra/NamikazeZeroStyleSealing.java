/*
 * Watches each server player every tick and casts the Zero Style seal once when the sealing
 * ability first becomes unlocked and enabled in the player's chakra power. The cast goes to
 * EightTrigramsSealing.cast with the NAMIKAZE_ZERO technique, aimed at the target
 * EightTrigramsSealing.aimedTarget picks. ACTIVE records who has already cast, so keeping the
 * ability enabled does not repeat the cast. invalid sends an action-bar message for a failure
 * reason, and barrage draws one frame of the seal's rings, spiralling markers, particles and, on
 * completion, a sound.
 */
package com.galdetra;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.ability.AbilityInstance;

@Mod.EventBusSubscriber(modid = "galdetra")
public final class NamikazeZeroStyleSealing {
    public static final String ABILITY = "namikaze_zero_style_sealing";
    public static final String READY = "galdetra:namikaze_zero_style_ready";
    public static final String NAME = "Namikaze Style: Ultimate Celestial Flashing Spiral Ten-Tails Eternal Imprisonment Super Sealing Barrage — Zero Style!";
    public static final float NORMAL_HP_THRESHOLD = 0.4F;
    public static final int CHAKRA_COST = 400;
    /**
     * 600 ticks is 30 seconds at 20 ticks per second.
     */
    public static final int COOLDOWN_TICKS = 600;

    /**
     * Players whose enable has already fired a cast. Weak keys let a player object that is no
     * longer referenced drop out of the set by itself.
     */
    private static final Set<ServerPlayer> ACTIVE = Collections.newSetFromMap(new WeakHashMap<>());

    private NamikazeZeroStyleSealing() {}

    @SubscribeEvent
    public static void tick(final TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        // A missing power handler, chakra holder or ability entry each ends in null, and null is
        // handled like a disabled ability.
        final IPowerHolder power = PowerManager.getPowerHandler(player)
                .map(handler -> handler.getPowerHolders().get(NormalChakra.POWER)).orElse(null);
        final AbilityInstance ability = power == null ? null : power.getAbilities().get(ABILITY);
        // Leaving the set while the ability is off or locked is what lets the next enable cast
        // again.
        if (ability == null || !ability.isUnlocked() || !ability.isEnabled()) {
            ACTIVE.remove(player);
            return;
        }
        // add returns true only on the first tick the player enters the set, so the cast fires
        // once per enable.
        if (ACTIVE.add(player)) {
            final LivingEntity target = EightTrigramsSealing.aimedTarget(player);
            cast(player, target);
        }
    }

    static boolean cast(final ServerPlayer player, final LivingEntity target) {
        return EightTrigramsSealing.cast(player, target, BeastSealingTechnique.NAMIKAZE_ZERO);
    }

    /**
     * Maps "cooldown" and "chakra" to their own messages; any other reason gets the aiming
     * message. It always returns false, so a caller can return it directly.
     */
    static boolean invalid(final ServerPlayer player, final String reason) {
        final String message = switch (reason) {
            case "cooldown" -> "Zero Style is still recovering.";
            case "chakra" -> "Zero Style requires " + CHAKRA_COST + " chakra.";
            default -> "Aim at a normal Bijuu with 40% HP or less, an incapacitated Ten Tails, or a weakened Wither Storm.";
        };
        // The true flag shows the text in the action bar rather than in chat.
        player.m_5661_(Component.m_237113_(message), true);
        return false;
    }

    static void barrage(final ServerPlayer player, final LivingEntity target, final float progress,
            final boolean complete) {
        // Size follows the target but is clamped: a width of 1.0 gives 0.55, raised to 1.4, and a
        // width of 20 gives 11, capped at 10. Height works the same way between 2 and 12.
        final double radius = Math.max(1.4D, Math.min(10.0D, target.m_20205_() * 0.55D));
        final double height = Math.max(2.0D, Math.min(12.0D, target.m_20206_() * 0.6D));
        final Vec3 base = target.m_20182_().m_82520_(0.0D, 0.2D, 0.0D);
        // Three seal rings are stacked at 0, 0.4 and 0.8 of the height, with radius shrinking to
        // 100%, 88% and 76%.
        for (int ring = 0; ring < 3; ring++) {
            final Vec3 center = base.m_82520_(0.0D, ring * height * 0.4D, 0.0D);
            // Addition binds tighter than XOR, so each id is the target id XOR (0x5C000000 +
            // ring), which gives each ring its own id for this target.
            JutsuVisuals.refresh(player, JutsuVisuals.Shape.SEAL, center, center, 0xFFDB61, radius * (1.0D - ring * 0.12D), 8,
                    target.m_19879_() ^ 0x5C000000 + ring);
        }

        for (int marker = 0; marker < 8; marker++) {
            // Eight markers sit 45 degrees apart, and the whole set turns two full circles as
            // progress goes from 0 to 1.
            final double angle = marker * Math.PI / 4.0D + progress * Math.PI * 4.0D;
            // Markers descend as progress grows. Each line runs from the full radius to 65% of the
            // radius, 0.8 radians further round, ending at 55% of the start height.
            final Vec3 start = base.m_82520_(Math.cos(angle) * radius, height * (1.0F - progress), Math.sin(angle) * radius);
            final Vec3 end = base.m_82520_(Math.cos(angle + 0.8D) * radius * 0.65D,
                    height * (1.0F - progress) * 0.55D, Math.sin(angle + 0.8D) * radius * 0.65D);
            JutsuVisuals.refresh(player, JutsuVisuals.Shape.LINE, start, end, 0xFFEAB0, 0.28D, 8,
                    target.m_19879_() ^ 0x5D000000 + marker);
        }

        final ServerLevel level = player.m_284548_();
        // Each frame emits 6 particles of the first type, and the final frame emits 32.
        level.m_8767_(ParticleTypes.f_123810_, base.f_82479_, base.f_82480_ + 1.0D, base.f_82481_, complete ? 32 : 6,
                radius * 0.6D, height * 0.3D, radius * 0.6D, 0.12D);
        if (complete) {
            level.m_8767_(ParticleTypes.f_123809_, base.f_82479_, base.f_82480_ + height * 0.4D, base.f_82481_, 40,
                    radius, height * 0.4D, radius, 0.15D);
            // The completion sound plays at the target's block for everyone nearby, since no
            // player is excluded, at volume 2.0 and pitch 1.4.
            level.m_5594_(null, target.m_20183_(), SoundEvents.f_11736_,
                    SoundSource.PLAYERS, 2.0F, 1.4F);
        }
    }
}
