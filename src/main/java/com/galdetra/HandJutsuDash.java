/*
 * Drives a server-side dash for hand jutsu. Each tick, an enabled, key-held ability from the
 * ordered list creates a Dash record for that player, and advance steers it, sweeps the hands for
 * an enemy hit and pushes the player one step. A hit, a blocked step, leaving range or losing the
 * ability ends the dash through finish, which clears the ability's key press and zeroes motion. A
 * hit that spends a Rasengan charge instead pauses for DURATION ticks and then restarts the rush.
 * The shared static map is cleared on logout, on dimension change and when the server stops.
 */
package com.galdetra;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.ability.AbilityInstance;

@Mod.EventBusSubscriber(modid = "galdetra")
public final class HandJutsuDash {
    /**
     * Maximum steps in one rush; it is also the pause length after a charged hit.
     */
    public static final int DURATION = 10;
    /**
     * SPEED is the length of each step. RANGE limits how far the player may get from the origin
     * (checked as squared distance, 144) and how far away a target is aimed.
     */
    private static final double SPEED = 1.2, RANGE = 12;
    private static final Map<UUID, Dash> DASHES = new HashMap<>();
    // Checked in this order; the first enabled ability starts the dash.
    private static final List<String> ABILITIES = List.of("kamui_lightning_cutter","onyx_chidori","chidori","planetary_rasengan","spiralling_absorption_sphere","rasengan_barrage","spiralling_strife_spheres","melee_rasenshuriken","odama_rasengan","earth_release_rasengan","fire_release_rasengan","magnet_rasengan","rasengan");
    private HandJutsuDash() {}

    /**
     * Any id not listed, chidori variants included, falls to the 24-tick default, the same as the
     * large sphere techniques.
     */
    public static int formationTicks(String id) {
        return switch (id) {
            case "planetary_rasengan","spiralling_absorption_sphere","spiralling_strife_spheres" -> 24;
            case "odama_rasengan" -> 20;
            case "rasengan","earth_release_rasengan","fire_release_rasengan","magnet_rasengan","melee_rasenshuriken" -> 12;
            default -> 24;
        };
    }
    static boolean handles(String id) { return ABILITIES.contains(id); }
    /**
     * An unrelated ability may always melee. A handled one may melee only when no dash is running,
     * or when the running dash uses that same ability and is not paused after a charged hit.
     */
    static boolean canMelee(LivingEntity player, String id) {
        if (!handles(id)) return true;
        Dash dash = DASHES.get(player.m_20148_());
        return dash == null || dash.ability.equals(id) && dash.pause == 0;
    }
    static String activeAbility(LivingEntity player) { Dash dash = DASHES.get(player.m_20148_()); return dash == null ? null : dash.ability; }

    /**
     * entry is fixed when the dash is created, so tickEntity can end the dash if the ability
     * instance is later replaced. reset re-anchors the origin, the previous hand center and the
     * direction, and aims again; it runs at the start and after each pause.
     */
    private static final class Dash {
        final LivingEntity player; final String ability; final AbilityInstance entry; final boolean wasSprinting;
        LivingEntity target; Vec3 origin, previous, direction; int ticks; int pause;
        Dash(LivingEntity player, String ability) { this.player = player; this.ability = ability; this.entry = HandJutsuDash.ability(player, ability); this.wasSprinting = player.m_20142_(); reset(); }
        void reset() { origin = player.m_20182_(); previous = player.m_20191_().m_82399_(); direction = player.m_20154_(); ticks = 0; target = CanonExpansionEvents.aimed(player, RANGE); }
    }

    /**
     * Looks the ability up under the power that owns it: KamuiRaikiri.POWER for
     * kamui_lightning_cutter, the variant's power for a KuramaRasengan variant cast by a Player,
     * and the chakra power otherwise. It yields null when the handler, the holder or the ability
     * is absent.
     */
    private static AbilityInstance ability(LivingEntity player, String id) {
        KuramaRasengan variant = KuramaRasengan.fromId(id);
        ResourceLocation power = "kamui_lightning_cutter".equals(id) ? KamuiRaikiri.POWER : variant == null || !(player instanceof Player user) ? ChakraEvents.CHAKRA_POWER : variant.power(user);
        return PowerManager.getPowerHandler(player).map(handler -> handler.getPowerHolders().get(power)).map(holder -> holder.getAbilities().get(id)).orElse(null);
    }

    private static boolean enabled(LivingEntity player, String id) {
        AbilityInstance ability = ability(player, id); KuramaRasengan variant = KuramaRasengan.fromId(id);
        // Besides being unlocked, enabled and key-held, kamui needs a Player with KamuiRaikiri
        // enabled. A variant needs variant.isEnabled, but only when the caster is a Player.
        return ability != null && ability.isUnlocked() && ability.isEnabled() && ability.keyPressed &&
                (!"kamui_lightning_cutter".equals(id) || player instanceof Player user && KamuiRaikiri.isEnabled(user)) &&
                (variant == null || !(player instanceof Player user) || variant.isEnabled(user));
    }

    private static String selected(LivingEntity player) {
        // Only the first enabled id counts. If that id is a RasenganCharge ability that is not
        // ready, no dash starts, even if a later id would qualify.
        for (String id : ABILITIES) if (enabled(player, id)) return RasenganCharge.handles(id) && !RasenganCharge.ready(player, id) ? null : id;
        return null;
    }
    private static boolean valid(LivingEntity player) {
        return player.m_6084_() && !player.m_5833_() && !player.m_20159_() && !player.m_21255_() && !player.m_6069_();
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Runs at LOWEST priority in the END phase and only for ServerPlayer instances.
        if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player) tickEntity(player);
    }

    static void tickEntity(LivingEntity player) {
        Dash dash = DASHES.get(player.m_20148_());
        if (dash != null) {
            // Ends the dash if any of these hold: the entity fails valid, the map holds a
            // different entity object, the ability was released or replaced, DURATION steps have
            // run, the player is RANGE or more from the origin, or the center moved more than 4
            // blocks since the last step (squared distance above 16), as a teleport would.
            if (!valid(player) || dash.player != player || !enabled(player, dash.ability) || ability(player, dash.ability) != dash.entry || dash.ticks >= DURATION || dash.origin.m_82557_(player.m_20182_()) >= RANGE * RANGE || dash.previous.m_82557_(player.m_20191_().m_82399_()) > 16.0D) {
                finish(player); return;
            }
            // After a charged hit the dash waits, then starts a new rush.
            if (dash.pause > 0) {
                // Counts the pause down. On the tick it reaches zero, the dash aims again, starts
                // a fresh rush and advances in that same tick; a pause of 10 returns early on the
                // first nine ticks.
                if (--dash.pause > 0) return; dash.reset(); beginRush(dash);
            }
        } else {
            if (!valid(player)) return; String id = selected(player); if (id == null) return;
            // A new dash advances on the same tick it is created.
            dash = new Dash(player, id); DASHES.put(player.m_20148_(), dash); beginRush(dash);
        }
        advance(dash);
    }

    private static void beginRush(Dash dash) {
        dash.player.m_6858_(true);
        // No copy is reported for kamui or for charge-based abilities. For Kurama variants the
        // source is nine_tails_jinchuriki; for the rest it is chakra.
        if (!"kamui_lightning_cutter".equals(dash.ability) && !RasenganCharge.handles(dash.ability))
            SharinganJutsuCopying.performed(dash.player, KuramaRasengan.fromId(dash.ability) == null ? "chakra" : "nine_tails_jinchuriki", dash.ability);
        // Code 108 is broadcast for the barrage and 106 for the others; stopMotion later sends
        // 107.
        TaijutsuNetwork.broadcast(dash.player, dash.ability.equals("rasengan_barrage") ? 108 : 106);
    }

    private static void advance(Dash dash) {
        LivingEntity player = dash.player;
        // Steer slightly toward the aimed target while it stays a valid, visible enemy.
        if (dash.target != null) {
            if (dash.target.m_6084_() && dash.target.m_9236_() == player.m_9236_() && WaterReleaseJutsus.enemy(player, dash.target) && player.m_142582_(dash.target)) {
                Vec3 desired = dash.target.m_20191_().m_82399_().m_82546_(player.m_20191_().m_82399_()).m_82541_();
                // Blends 75% of the current direction with 25% toward the target and renormalises.
                // Facing +x with a target along +z gives about (0.95, 0, 0.32) after one tick.
                dash.direction = dash.direction.m_82490_(0.75D).m_82549_(desired.m_82490_(0.25D)).m_82541_();
            } else dash.target = null;
        }
        // When m_20096_ holds, a downward direction is flattened to horizontal, so the step never
        // aims down.
        if (player.m_20096_() && dash.direction.f_82480_ < 0.0D) dash.direction = new Vec3(dash.direction.f_82479_, 0.0D, dash.direction.f_82481_).m_82541_();
        Vec3 center = player.m_20191_().m_82399_(); double radius = HandJutsuGeometry.radius(player, dash.ability); Vec3 traveled = center.m_82546_(dash.previous);
        LivingEntity contacted = null; double nearest = Double.POSITIVE_INFINITY;
        // Sweep each hand from its previous position to the next step and keep the closest hit.
        for (Vec3 palm : HandJutsuGeometry.centers(player, dash.ability)) {
            // from rewinds the palm by the body's movement since the last step. end is the ray
            // toward one SPEED step ahead, clipped at the first block collider.
            Vec3 from = palm.m_82546_(traveled), end = player.m_9236_().m_45547_(new ClipContext(from, palm.m_82549_(dash.direction.m_82490_(SPEED)), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).m_82450_();
            // The rasenshuriken searches a blade volume scaled by width / 0.6, which is 1.0 at
            // width 0.6. The others search the from-end box grown by the hand radius.
            boolean blade = dash.ability.equals("melee_rasenshuriken"); double bladeSize = 1.0 * Math.max(0.01, player.m_20205_() / 0.6); AABB search = blade ? RasenshurikenCollision.search(from, end, player.m_20154_(), bladeSize) : new AABB(from, end).m_82400_(radius);
            // A candidate must be an enemy and visible; between two players, the m_7099_ check
            // must also pass.
            for (LivingEntity target : player.m_9236_().m_6443_(LivingEntity.class, search, living -> WaterReleaseJutsus.enemy(player, living) && (!(living instanceof Player other) || !(player instanceof Player user) || user.m_7099_(other)) && player.m_142582_(living))) {
                Optional<Vec3> contact = blade ? RasenshurikenCollision.contact(target.m_20191_(), from, end, player.m_20154_(), bladeSize) : AbilityCollision.sphereContact(target.m_20191_(), from, end, radius);
                // Only the contact closest to from, across all palms, is kept, so at most one
                // target is hit per tick.
                if (contact.isPresent() && contact.get().m_82557_(from) < nearest) { nearest = contact.get().m_82557_(from); contacted = target; }
            }
        }
        if (contacted != null) {
            // before is recorded so a charge spent by the attack can be detected.
            LivingEntity target = contacted; int before = RasenganCharge.remaining(player);
            if (player instanceof Player user) user.m_5706_(target); else if (player instanceof Mob mob) mob.m_7327_(target);
            // If the attack used a ready charge, the dash pauses instead of ending: motion stops,
            // and tickEntity restarts the rush after DURATION ticks.
            if (RasenganCharge.handles(dash.ability) && RasenganCharge.ready(player, dash.ability) && RasenganCharge.remaining(player) < before) {
                dash.reset(); dash.pause = DURATION; stopMotion(dash);
            } else finish(player);
            return;
        }
        Vec3 velocity = dash.direction.m_82490_(SPEED);
        // If the body box, shrunk by 0.001 and moved by velocity, fails the m_45756_ test, the
        // dash ends rather than stepping.
        if (!player.m_9236_().m_45756_(player, player.m_20191_().m_82406_(0.001D).m_82369_(velocity))) { finish(player); return; }
        // previous takes this step's center, so the next sweep and jump check start from it.
        dash.previous = center; dash.ticks++; player.m_20256_(velocity); player.f_19789_ = 0.0F; syncMotion(player);
    }

    static void finish(LivingEntity player) {
        // Returns at once when no dash is stored, so the logout and dimension hooks can call it
        // unconditionally.
        Dash dash = DASHES.remove(player.m_20148_()); if (dash == null) return;
        dash.entry.keyPressed(player, false); stopMotion(dash);
    }

    private static void stopMotion(Dash dash) {
        // Used both by finish and by the charged pause. It restores m_6858_ from wasSprinting,
        // undoing the true set in beginRush.
        LivingEntity player = dash.player; TaijutsuNetwork.broadcast(player, 107); player.m_6858_(dash.wasSprinting);
        player.m_20256_(Vec3.f_82478_); player.f_19789_ = 0.0F; syncMotion(player);
    }

    private static void syncMotion(LivingEntity player) {
        player.f_19864_ = true;
        // The packet is sent at once, and only when f_8906_ is set.
        if (player instanceof ServerPlayer user && user.f_8906_ != null) user.f_8906_.m_9829_(new ClientboundSetEntityMotionPacket(player));
    }

    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { if (event.getEntity() instanceof ServerPlayer player) finish(player); }
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) { if (event.getEntity() instanceof ServerPlayer player) finish(player); }
    /**
     * Only empties the map; no key release or motion reset runs for the stored dashes.
     */
    @SubscribeEvent public static void stop(ServerStoppingEvent event) { DASHES.clear(); }
}
