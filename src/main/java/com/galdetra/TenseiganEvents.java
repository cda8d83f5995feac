/*
 * Runs a set of Tenseigan abilities on the server. At the end of each player tick, the code checks
 * which listed abilities are unlocked and enabled. It casts each one once when it becomes enabled,
 * and it runs absorption on every tick while that ability stays enabled. cast checks the eye
 * state, the mode and orb needs and the chakra cost, then dispatches to the technique, and it
 * charges only after the technique reports success. Silver wheel projectiles call back into
 * tickSilverWheel on each tick and into silverWheelImpact on a hit. castNpc lets one boss profile
 * reuse the same techniques with no cost checks.
 */
package com.galdetra;

import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.energybar.EnergyBar;

@Mod.EventBusSubscriber(modid = "galdetra")
public final class TenseiganEvents {
    public static final ResourceLocation POWER = new ResourceLocation("galdetra", "tenseigan");
    public static final String CHAKRA_MODE = "tenseigan_chakra_mode";
    public static final String ATTRACTION = "tenseigan_attraction";
    public static final String REPULSION = "tenseigan_repulsion";
    public static final String ABSORPTION = "tenseigan_chakra_absorption";
    public static final String GOLDEN_WHEEL = "golden_wheel_reincarnation_explosion";
    public static final String SILVER_WHEEL = "silver_wheel_reincarnation_explosion";
    public static final String PUPPET_CURSE = "puppet_cursing_sphere";
    /**
     * Age limit for a silver wheel projectile; tickSilverWheel discards the wheel once its age
     * reaches this.
     */
    public static final int SILVER_LIFETIME = 36;
    /**
     * Radius of the sphere around a flying silver wheel whose enemies drawIntoSilverWheel pulls
     * toward its path.
     */
    static final double SILVER_DRAW_RADIUS = 4.5;

    /**
     * Order in which tick evaluates the abilities; only ABSORPTION is handled as a held effect,
     * and all the others fire once per enable.
     */
    private static final String[] ABILITIES = {CHAKRA_MODE, ATTRACTION, REPULSION, ABSORPTION, GOLDEN_WHEEL, SILVER_WHEEL, PUPPET_CURSE};
    private static final int CHAKRA_COLOR = 0x75F5D8;
    /**
     * Per-player press and cooldown state; the death, logout and stop handlers remove entries
     * explicitly as well as through the weak keys.
     */
    private static final Map<ServerPlayer, Input> INPUTS = new WeakHashMap<>();

    private TenseiganEvents() {
    }

    /**
     * Every cast and tick path gates on this, so a caster must pass both entity checks and list
     * the Tenseigan power among its active powers.
     */
    public static boolean eyeActive(LivingEntity entity) {
        return entity.m_6084_() && !entity.m_5833_()
                && SharinganPowerProvider.activePowers(entity).contains(POWER);
    }

    /**
     * Wheel casts and a player's silver wheel projectile both require this, so leaving the mode
     * stops a player-owned wheel on its next tick.
     */
    public static boolean mode(Player player) {
        return eyeActive(player) && ChakraModeEvents.tenseiganActive(player);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Only the end phase on the server runs, so each enable edge produces exactly one cast
        // rather than one per phase or per side.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }

        if (!eyeActive(player)) {
            // Dropping the entry empties the pressed set, so every ability that is still enabled
            // fires again once the eye returns.
            INPUTS.remove(player);
            return;
        }

        // With a null holder, every ability counts as disabled, and its pressed mark is cleared
        // below.
        IPowerHolder holder = FiftyJutsuEvents.holder(player, POWER.m_135815_());
        Input input = INPUTS.computeIfAbsent(player, ignored -> new Input());
        for (String id : ABILITIES) {
            AbilityInstance ability = holder == null ? null : holder.getAbilities().get(id);
            boolean enabled = ability != null && ability.isUnlocked() && ability.isEnabled();
            // Absorption is never added to pressed, so it keeps draining every tick that it is
            // enabled.
            if (enabled && id.equals(ABSORPTION)) {
                absorb(player, input);
            } else if (enabled && input.pressed.add(id)) {
                cast(player, id);
            }
            if (!enabled) {
                input.pressed.remove(id);
            }
        }
    }

    static boolean cast(ServerPlayer player, String id) {
        if (!eyeActive(player)) {
            return false;
        }
        // The mode toggle has no chakra cost here, and mastery is recorded only when the toggle
        // leaves the player in the mode.
        if (id.equals(CHAKRA_MODE)) {
            if (!ChakraModeEvents.toggleTenseigan(player)) {
                return false;
            }
            if (mode(player)) JutsuMastery.performed(player, POWER, id);
            return true;
        }

        int baseCost = switch (id) {
            case ATTRACTION -> 100;
            case REPULSION -> 130;
            case GOLDEN_WHEEL -> 350;
            case SILVER_WHEEL -> 280;
            case PUPPET_CURSE -> 160;
            // Unknown ids get -1 and are rejected; ABSORPTION also lands here, because it is
            // driven only from tick.
            default -> -1;
        };
        if (baseCost < 0) {
            return false;
        }
        boolean wheel = id.equals(GOLDEN_WHEEL) || id.equals(SILVER_WHEEL);
        // Both wheels need the mode and at least one remaining Tenseigan orb, checked before any
        // cost.
        if (wheel && (!mode(player) || TruthSeekingOrbEvents.tenseiganRemaining(player) <= 0)) {
            return fail(player, "Enter Tenseigan Chakra Mode with a Truth-Seeking Orb available.");
        }

        // Mastery may adjust the base cost; for example, a 350 cost for the golden wheel can come
        // out lower or higher. Affordability is checked through YachihokoJutsus.available, while
        // the charge is later taken from the normal chakra bar.
        int cost = JutsuMastery.cost(player, POWER.toString(), id, baseCost);
        EnergyBar chakra = NormalChakra.get(player);
        if (chakra == null || YachihokoJutsus.available(player) < cost) {
            return fail(player, "Not enough chakra (" + cost + " required).");
        }

        // The technique runs inside a FullCounter scope with the player as the source, and
        // try-with-resources closes that scope even when the technique throws.
        try (FullCounter.Scope ignored = FullCounter.source(player)) {
            boolean result = switch (id) {
                case ATTRACTION -> {
                    gravity(player, false);
                    yield true;
                }
                case REPULSION -> {
                    gravity(player, true);
                    yield true;
                }
                case GOLDEN_WHEEL -> {
                    goldenWheel(player);
                    yield true;
                }
                case SILVER_WHEEL -> silverWheel(player);
                // The puppet curse's own result decides success, so a failed launch charges
                // nothing.
                case PUPPET_CURSE -> RaiChakraDetonation.launch(player, RaiMangekyoEvents.aim(player).m_82546_(player.m_146892_()), true);
                default -> false;
            };
            // When the technique fails, this returns early, so no orb, chakra or mastery is spent.
            if (!result) return false;
        }

        // The orb is spent only for wheels and only after success, with the chakra then reduced by
        // the same cost that was checked above.
        if (wheel) TruthSeekingOrbEvents.spendTenseiganOrb(player);
        chakra.set(chakra.get() - cost);
        JutsuMastery.performed(player, POWER, id);
        return true;
    }

    /**
     * Affects each enemy inside a 12-block sphere around the caster's box centre that has a
     * block-free line to that centre. Repulsion also damages.
     */
    private static void gravity(LivingEntity player, boolean repel) {
        String id = repel ? REPULSION : ATTRACTION;
        double radius = 12.0;
        Vec3 center = player.m_20191_().m_82399_();
        for (LivingEntity target : ((ServerLevel) player.m_9236_()).m_6443_(LivingEntity.class,
                new AABB(center, center).m_82400_(radius), entity -> enemy(player, entity)
                        && AbilityCollision.intersectsSphere(entity.m_20191_(), center, radius)
                        && clear(player, center, entity.m_20191_().m_82399_()))) {
            Vec3 offset = target.m_20191_().m_82399_().m_82546_(center);
            double distance = offset.m_82553_();
            // Attraction ignores targets within 0.75 of the centre, while repulsion still pushes
            // them.
            if (distance < 0.75 && !repel) continue;
            // A near-zero offset cannot be normalized, so the caster's facing vector is used
            // instead.
            Vec3 direction = offset.m_82556_() < 1.0E-8 ? player.m_20154_() : offset.m_82541_();
            // Distance 0 gives 1.0, distance 6 gives 0.55 + 0.45 * 0.5 = 0.775, and distance 12 or
            // more gives the floor of 0.55.
            double falloff = 0.55 + 0.45 * (1.0 - Math.min(1.0, distance / radius));
            // The base strength is 2.3 for repulsion and 1.7 for attraction, scaled by mastery and
            // then by the falloff.
            double strength = JutsuMastery.strength(player, POWER.toString(), id, repel ? 2.3F : 1.7F) * falloff;
            if (!repel) direction = direction.m_82490_(-1.0);
            if (repel) {
                // Only repulsion deals damage, with a base of 8 that mastery scales.
                target.m_6469_(player.m_269291_().m_269104_(player, player), JutsuMastery.strength(player, POWER.toString(), id, 8.0F));
            }
            // The vertical lift of 0.45 for repulsion or 0.15 for attraction is added after
            // scaling, so it does not shrink with distance.
            motion(target, direction.m_82490_(strength).m_82520_(0.0, repel ? 0.45 : 0.15, 0.0));
        }
        JutsuVisuals.handCast(player, false);
        JutsuVisuals.send(player, repel ? JutsuVisuals.Shape.TENSEIGAN_REPULSE : JutsuVisuals.Shape.TENSEIGAN_PULL, center, center, CHAKRA_COLOR, radius, 16);
        ((ServerLevel) player.m_9236_()).m_5594_(null, player.m_20183_(), repel
                ? SoundEvents.f_11913_ : SoundEvents.f_11852_, SoundSource.PLAYERS, 1.1F, repel ? 0.75F : 0.6F);
    }

    /**
     * Finds the enemy closest along a 3.5-block ray from the caster whose box a 0.3-radius sweep
     * touches, then moves chakra from that enemy to the caster.
     */
    private static void absorb(LivingEntity player, Input input) {
        Vec3 from = player.m_146892_();
        Vec3 end = from.m_82549_(player.m_20154_().m_82490_(3.5));
        LivingEntity target = null;
        double nearest = Double.POSITIVE_INFINITY;
        for (LivingEntity candidate : ((ServerLevel) player.m_9236_()).m_6443_(LivingEntity.class,
                new AABB(from, end).m_82400_(0.4), entity -> enemy(player, entity)
                        && clear(player, from, entity.m_20191_().m_82399_()))) {
            Optional<Vec3> contact = AbilityCollision.sphereContact(candidate.m_20191_(), from, end, 0.3);
            if (contact.isPresent() && contact.get().m_82557_(from) < nearest) {
                target = candidate;
                nearest = contact.get().m_82557_(from);
            }
        }
        if (target == null) return;

        EnergyBar reserve = NormalChakra.get(player);
        EnergyBar victim = NormalChakra.get(target);
        // Nothing happens when either side lacks a chakra bar, the caster is already full, or the
        // victim is empty.
        if (reserve == null || victim == null || reserve.get() >= reserve.getMax() || victim.get() <= 0) {
            return;
        }
        // The visuals play every fourth tick, before the cooldown gate, so the beam keeps showing
        // between transfers.
        if (player.f_19797_ % 4 == 0) {
            JutsuVisuals.handCast(player, false);
            JutsuVisuals.send(player, JutsuVisuals.Shape.TENSEIGAN_ABSORPTION,
                    target.m_20191_().m_82399_(), player.m_20191_().m_82399_(), CHAKRA_COLOR, 0.6, 6);
        }
        long now = player.m_9236_().m_46467_();
        if (now < input.nextAbsorption) return;
        // Transfers happen at most once per 20 game ticks per Input; castNpc passes a fresh Input,
        // so an NPC call is never held back.
        input.nextAbsorption = now + 20L;
        // The amount is the smallest of the victim's chakra, the caster's free room and the
        // rounded strength of 40; for example, a victim holding 25 with 100 room gives 25.
        int amount = Math.min(victim.get(), Math.min(reserve.getMax() - reserve.get(), Math.round(
                JutsuMastery.strength(player, POWER.toString(), ABSORPTION, 40.0F))));
        int before = victim.get();
        try (FullCounter.Scope ignored = FullCounter.source(player)) {
            CanonExpansionEvents.drain(target, amount);
        }
        // The gain is measured by the victim's actual drop, clamped between 0 and the amount, so
        // if drain removes only 10 of 25, the caster gains only 10.
        int transferred = Math.max(0, Math.min(amount, before - victim.get()));
        if (transferred == 0) return;
        reserve.set(Math.min(reserve.getMax(), reserve.get() + transferred));
        JutsuMastery.activePerformed(player, ABSORPTION);
    }

    private static void goldenWheel(LivingEntity player) {
        Vec3 forward = player.m_20154_().m_82541_();
        goldenWheel(player, goldenOrigin(player, forward), forward);
    }

    static Vec3 goldenOrigin(LivingEntity player, Vec3 forward) {
        // Start slightly beside and below the eyes; fall back to the eyes if that spot is blocked.
        Vec3 side = forward.m_82537_(new Vec3(0.0, 1.0, 0.0));
        // When looking straight up or down, the cross product with up is near zero, so a fixed x
        // axis is used as the side vector.
        if (side.m_82556_() < 1.0E-8) side = new Vec3(1.0, 0.0, 0.0);
        Vec3 from = player.m_146892_().m_82549_(side.m_82541_().m_82490_(0.3)).m_82520_(0.0, -0.3, 0.0);
        return clear(player, player.m_146892_(), from) ? from : player.m_146892_();
    }

    /**
     * Previews the beam for the given number of ticks as a line from the origin to the first block
     * along the aimed path; entities do not shorten it.
     */
    static void warnGoldenWheel(LivingEntity caster, Vec3 from, Vec3 aim, int ticks) {
        Vec3 forward = aim.m_82546_(from).m_82541_();
        Vec3 end = TenseiganTechniqueGeometry.goldenWall(caster.m_9236_(), caster, from,
                from.m_82549_(forward.m_82490_(TenseiganTechniqueGeometry.GOLDEN_RANGE)),
                TenseiganTechniqueGeometry.GOLDEN_RADIUS).m_82450_();
        JutsuVisuals.send(caster, JutsuVisuals.Shape.LINE, from, end, 0xFFD84C, 0.55, ticks);
    }

    private static void goldenWheel(LivingEntity player, Vec3 from, Vec3 forward) {
        double radius = TenseiganTechniqueGeometry.GOLDEN_RADIUS;
        Vec3 far = from.m_82549_(forward.m_82490_(TenseiganTechniqueGeometry.GOLDEN_RANGE));
        BlockHitResult wall = TenseiganTechniqueGeometry.goldenWall(player.m_9236_(), player, from, far, radius);
        Vec3 end = wall.m_82450_();
        // The squared distance to the wall caps which contacts count; when the sweep misses, any
        // contact along the full range counts.
        double nearest = wall.m_6662_() == HitResult.Type.MISS ? Double.POSITIVE_INFINITY : from.m_82557_(end);
        LivingEntity target = null;
        for (LivingEntity candidate : ((ServerLevel) player.m_9236_()).m_6443_(LivingEntity.class,
                new AABB(from, end).m_82400_(radius), entity -> WaterReleaseJutsus.enemy(player, entity))) {
            Optional<Vec3> contact = TenseiganTechniqueGeometry.goldenContact(
                    candidate.m_20191_(), from, end, radius);
            // A candidate replaces the current best only when its contact is strictly closer and
            // it has a block-free line, so the beam end shrinks to the first entity hit.
            if (contact.isEmpty() || contact.get().m_82557_(from) >= nearest - 1.0E-9
                    || !clear(player, from, candidate.m_20191_().m_82399_())) {
                continue;
            }
            nearest = contact.get().m_82557_(from);
            end = contact.get();
            target = candidate;
        }
        JutsuVisuals.handCast(player, false);
        JutsuVisuals.send(player, JutsuVisuals.Shape.GOLDEN_WHEEL, from, end, 0xFFD84C, radius, 16);
        // At most one target is damaged, with a base of 40 that mastery scales.
        if (target != null && !TenTailsMadaraEntity.blocksNinjutsu(target, player)) {
            target.m_6469_(player.m_269291_().m_269104_(player, player),
                    JutsuMastery.strength(player, POWER.toString(), GOLDEN_WHEEL, 40.0F));
        }
        ((ServerLevel) player.m_9236_()).m_5594_(null, player.m_20183_(), SoundEvents.f_11739_, SoundSource.PLAYERS, 1.6F, 0.6F);
    }

    /**
     * Returns false when the level refuses the new projectile, so cast then charges nothing.
     */
    private static boolean silverWheel(LivingEntity player) {
        CanonJutsuProjectileEntity projectile = new CanonJutsuProjectileEntity(GaldeTra.CANON_JUTSU_PROJECTILE.get(), player.m_9236_());
        projectile.setKind(CanonJutsuProjectileEntity.TENSEIGAN_SILVER_WHEEL);
        projectile.m_5602_(player); projectile.m_146884_(player.m_146892_());
        Vec3 direction = player.m_20154_().m_82541_();
        // The 1.4 here matches the magnitude that tickSilverWheel rescales the velocity to on
        // every tick.
        projectile.m_6686_(direction.f_82479_, direction.f_82480_, direction.f_82481_, 1.4F, 0.0F);
        if (!((ServerLevel) player.m_9236_()).m_7967_(projectile)) return false;
        JutsuVisuals.handCast(player, false);
        ((ServerLevel) player.m_9236_()).m_5594_(null, player.m_20183_(), SoundEvents.f_11886_, SoundSource.PLAYERS, 1.2F, 0.7F);
        return true;
    }

    /**
     * Only a Toneri-profile boss in a server level can use this. It skips the eye, mode, orb and
     * chakra checks that cast applies.
     */
    static void castNpc(Mob mob, String id, Vec3 origin, Vec3 committedAim) {
        if (!(mob instanceof VillainBossEntity boss)
                || boss.profile() != VillainBosses.Profile.TONERI
                || !(mob.m_9236_() instanceof ServerLevel)) return;
        switch (id) {
            case "toneri_attraction" -> gravity(mob, false);
            case "toneri_repulsion" -> gravity(mob, true);
            case "toneri_absorption" -> absorb(mob, new Input());
            // The golden wheel uses the committed aim point, so the beam follows the same line as
            // an earlier warnGoldenWheel preview with that aim.
            case "toneri_golden_wheel" -> goldenWheel(mob, origin,
                    committedAim.m_82546_(origin).m_82541_());
            case "toneri_silver_wheel" -> silverWheel(mob);
            case "toneri_puppet_curse" -> RaiChakraDetonation.launch(mob, mob.m_20154_(), true);
            default -> {}
        }
    }

    /**
     * Returns true when the wheel has been discarded this tick, and false while it keeps flying.
     */
    public static boolean tickSilverWheel(CanonJutsuProjectileEntity projectile) {
        if (projectile.m_9236_().f_46443_) return false;
        // A wheel that is flagged as returned stays alive without its owner being in the mode or
        // being Toneri.
        boolean returned = MomoshikiRedRinnegan.returned(projectile) || projectile.getPersistentData()
                .m_128403_("FullCounterOriginalCaster")
                && projectile.getPersistentData().m_128457_("galdetra:full_counter_multiplier") > 0.0f;
        // The wheel is discarded when its owner is missing, dead, excluded by the second entity
        // check or in another level, when it reaches its age limit, when its owner no longer
        // qualifies, or when either level check on its block position fails.
        if (!(projectile.m_19749_() instanceof LivingEntity owner) || !owner.m_6084_() || owner.m_5833_()
                || owner.m_9236_() != projectile.m_9236_() || projectile.f_19797_ >= SILVER_LIFETIME
                || !(returned || (owner instanceof VillainBossEntity boss
                        && boss.profile() == VillainBosses.Profile.TONERI)
                        || owner instanceof Player player && mode(player))
                || !projectile.m_9236_().m_46805_(projectile.m_20183_())
                || !projectile.m_9236_().m_6857_().m_61937_(projectile.m_20183_())) {
            projectile.m_146870_();
            return true;
        }
        Vec3 velocity = projectile.m_20184_();
        // A stalled wheel gets neither rescaling nor pull, because its axis would be undefined.
        if (velocity.m_82556_() > 1.0E-8) {
            Vec3 axis = velocity.m_82541_();
            projectile.m_20256_(axis.m_82490_(1.4));
            drawIntoSilverWheel(projectile, owner, axis);
        }
        return false;
    }

    private static void drawIntoSilverWheel(CanonJutsuProjectileEntity wheel, LivingEntity owner, Vec3 axis) {
        Vec3 center = wheel.m_20182_();
        AABB area = new AABB(center, center).m_82400_(SILVER_DRAW_RADIUS);
        for (LivingEntity target : wheel.m_9236_().m_6443_(LivingEntity.class, area,
                entity -> enemy(owner, entity)
                        && AbilityCollision.intersectsSphere(entity.m_20191_(), center, SILVER_DRAW_RADIUS))) {
            Vec3 position = target.m_20191_().m_82399_();
            if (!clear(owner, center, position)) continue;
            Vec3 offset = center.m_82546_(position);
            // Removing the part of the offset that lies along the flight axis leaves the direction
            // straight toward the wheel's line of travel.
            Vec3 inward = offset.m_82546_(axis.m_82490_(offset.m_82526_(axis)));
            double distance = inward.m_82553_();
            // Targets already within 0.1 of the line are left alone, which also avoids dividing by
            // a tiny distance.
            if (distance < 0.1) continue;
            inward = inward.m_82490_(1.0 / distance);
            Vec3 current = target.m_20184_();
            // For example, at a distance of 2 with an inward speed of 0.5, the pull is min(0.36,
            // 2, 0.22) = 0.22; an inward speed of 0.72 or more gives no pull.
            double pull = Math.min(0.36, Math.min(distance, 0.72 - current.m_82526_(inward)));
            if (pull > 0.0) motion(target, current.m_82549_(inward.m_82490_(pull)));
        }
    }

    /**
     * Runs only on the server. It damages an enemy that is hit with a base of 30, shows the burst
     * only when there is a living owner, and always discards the projectile.
     */
    public static void silverWheelImpact(CanonJutsuProjectileEntity projectile, HitResult hit) {
        if (projectile.m_9236_().f_46443_) return;
        if (projectile.m_19749_() instanceof LivingEntity owner) {
            if (hit instanceof EntityHitResult entityHit
                    && entityHit.m_82443_() instanceof LivingEntity target && enemy(owner, target)) {
                try (FullCounter.Scope ignored = FullCounter.source(owner)) {
                    if (target.m_6469_(owner.m_269291_().m_269390_(projectile, owner),
                            JutsuMastery.strength(owner, POWER.toString(), SILVER_WHEEL, 30.0F))) {
                        // Knockback follows the wheel's travel at 2.4 plus a 0.55 lift, and it
                        // applies only when the damage call returned true.
                        motion(target, projectile.m_20184_().m_82541_().m_82490_(2.4).m_82520_(0.0, 0.55, 0.0));
                    }
                }
            }
            Vec3 at = hit.m_82450_();
            JutsuVisuals.send(owner, JutsuVisuals.Shape.SILVER_WHEEL, at, at, 0xCCFFF5, 1.8, 12);
            projectile.m_9236_().m_5594_(null, projectile.m_20183_(), SoundEvents.f_11913_, SoundSource.PLAYERS, 1.1F, 1.25F);
        }
        projectile.m_146870_();
    }

    private static boolean enemy(LivingEntity owner, LivingEntity target) {
        return WaterReleaseJutsus.enemy(owner, target) && !TenTailsMadaraEntity.blocksNinjutsu(target, owner);
    }

    /**
     * Only block colliders stop the ray, and fluids are ignored; it returns true when nothing is
     * hit.
     */
    private static boolean clear(LivingEntity owner, Vec3 from, Vec3 to) {
        return owner.m_9236_().m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, owner)).m_6662_() == HitResult.Type.MISS;
    }

    private static void motion(LivingEntity entity, Vec3 motion) {
        entity.m_20256_(motion);
        // Besides setting the velocity, this sets an entity flag and, for a server player with a
        // connection, sends the motion packet directly.
        entity.f_19864_ = true;
        if (entity instanceof ServerPlayer player && player.f_8906_ != null) {
            player.f_8906_.m_9829_(new ClientboundSetEntityMotionPacket(entity));
        }
    }

    private static boolean fail(ServerPlayer player, String text) {
        // Always returns false, so callers can return its result directly.
        player.m_5661_(Component.m_237113_(text), true);
        return false;
    }

    @SubscribeEvent public static void death(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) INPUTS.remove(player);
    }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        INPUTS.remove(event.getEntity());
    }
    @SubscribeEvent public static void stopped(ServerStoppedEvent event) { INPUTS.clear(); }

    /**
     * Per-player state: the ids that already fired since they were enabled, and the game time from
     * which absorption may transfer again.
     */
    private static final class Input {
        final Set<String> pressed = new HashSet<>();
        long nextAbsorption;
    }
}
