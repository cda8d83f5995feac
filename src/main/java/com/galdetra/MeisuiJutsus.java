/*
 * Runs a set of netherwater techniques on the server. Edge-triggered ability input starts a cast,
 * which pays chakra, sets a per-ability cooldown, and then either coats one target or queues timed
 * constructs. Two static registries hold the shared state: COATINGS keeps at most one slowing,
 * chakra-draining coating per target, and CONSTRUCTS holds current, tendril, wave and vortex
 * effects that advance once per level tick. Constructs call apply to coat whatever they damage.
 * Logout, dimension change, an invalid player and server stop all tear entries down through
 * release, so the speed modifier and visuals are removed.
 */
package com.galdetra;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.power.energybar.EnergyBar;

@Mod.EventBusSubscriber(modid = "galdetra")
public final class MeisuiJutsus {
    public static final ResourceLocation POWER = new ResourceLocation("galdetra", "naka_mangekyo_sharingan");
    /**
     * These two ability ids have no Form; cast maps them to MeisuiConfig.LEFT and
     * MeisuiConfig.VORTEX.
     */
    static final String LEFT = "meisui", ULTIMATE = "meikai_no_uzu";
    /**
     * A fixed modifier id lets apply skip adding the slow twice and lets release remove exactly
     * this modifier.
     */
    private static final UUID SLOW_ID = UUID.fromString("dd3a138f-6cc2-453f-a0dc-a78c7bdce887");

    public enum Form {
        TENDRILS("Abyssal Tendrils"), SPHERE("Drowning Sphere"), CURRENT("Chakra Current"), WAVE("Abyssal Wave");
        final String title;

        Form(String title) {
            this.title = title;
        }

        /**
         * Builds the ability id from the constant name, e.g. CURRENT gives "meisui_current".
         */
        public String id() {
            return "meisui_" + name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * input polls these ids in this order every player tick, and cast rejects any id outside this
     * list.
     */
    static final List<String> ABILITIES = List.of(LEFT, Form.TENDRILS.id(), Form.SPHERE.id(), Form.CURRENT.id(), Form.WAVE.id(), ULTIMATE);

    /**
     * True only for the four form ids, so LEFT and ULTIMATE give false.
     */
    public static boolean isDominion(String id) {
        return Arrays.stream(Form.values()).anyMatch(form -> form.id().equals(id));
    }

    /**
     * Per-target state, with all times in level ticks. sphereUntil stays 0 and anchor stays null
     * unless a sphere cast sets them, and release uses sphereUntil > 0 to pick the burst visual.
     * The first drain falls 20 ticks after creation.
     */
    static final class Coating {
        final LivingEntity owner, target;
        final ServerLevel level;
        final long born;
        final int key = nextKey++;
        long expires, sphereUntil, nextDrain;
        Vec3 anchor;

        Coating(LivingEntity owner, LivingEntity target, int ticks) {
            this.owner = owner;
            this.target = target;
            level = (ServerLevel) owner.m_9236_();
            born = level.m_46467_();
            expires = born + ticks;
            nextDrain = born + 20;
        }
    }

    /**
     * One running effect. Only a wave moves position. hit keeps a wave from striking the same
     * entity twice, victims serves tendrils and the vortex, and visualKeys gives each tendril
     * victim its own stable visual key.
     */
    static final class Construct {
        final LivingEntity owner;
        final ServerLevel level;
        final Form form;
        final boolean ultimate;
        final Vec3 origin, direction;
        final int key = nextKey++, duration;
        final double range;
        final Set<UUID> hit = new HashSet<>();
        final List<LivingEntity> victims = new ArrayList<>();
        final Map<UUID, Integer> visualKeys = new HashMap<>();
        Vec3 position;
        int age;

        Construct(LivingEntity owner, Form form, boolean ultimate, Vec3 origin, MeisuiConfig.Technique c) {
            this.owner = owner;
            level = (ServerLevel) owner.m_9236_();
            this.form = form;
            this.ultimate = ultimate;
            this.origin = origin;
            position = origin;
            // The look vector scaled by (1, 0, 1). When that is near zero length, the direction
            // falls back to the angle from m_146908_: an angle of 0 gives (0, 0, 1) and 90 gives
            // (-1, 0, 0).
            Vec3 flat = owner.m_20154_().m_82542_(1, 0, 1);
            direction = flat.m_82556_() > 1.0E-8 ? flat.m_82541_()
                    : new Vec3(-Math.sin(Math.toRadians(owner.m_146908_())), 0, Math.cos(Math.toRadians(owner.m_146908_())));
            // Duration and range are read once, so later config changes do not alter constructs
            // already running.
            duration = c.duration().get();
            range = c.range().get();
        }
    }

    /**
     * Keyed by target UUID, so every target carries at most one coating no matter how many casters
     * there are.
     */
    private static final Map<UUID, Coating> COATINGS = new HashMap<>();
    private static final List<Construct> CONSTRUCTS = new ArrayList<>();
    /**
     * Ability ids each player currently holds down, used to fire a cast only on the tick a press
     * begins.
     */
    private static final Map<UUID, Set<String>> PRESSED = new HashMap<>();
    // Shared counter for visual keys of coatings, constructs and tendrils
    private static int nextKey = 1000000;

    private MeisuiJutsus() {
    }

    /**
     * Both owner and target must pass this check in enemy; a player who fails it in input has all
     * its state cleared.
     */
    static boolean valid(LivingEntity e) {
        return e.m_6084_() && !e.m_213877_() && !e.m_5833_();
    }

    /**
     * Both entities must share the same level instance. The target is rejected if it is absorbing,
     * if its m_6673_ check on a source built from the owner is true, or if it is a player with
     * kamui_intangibility enabled.
     */
    static boolean enemy(LivingEntity owner, LivingEntity target) {
        return valid(owner) && valid(target) && owner.m_9236_() == target.m_9236_()
                && !MangekyoAfflictions.isAbsorbing(target)
                && CanonExpansionEvents.enemy(owner, target)
                && !target.m_6673_(owner.m_269291_().m_269104_(owner, owner))
                && !(target instanceof Player p && SharinganEvents.isAbilityEnabled(p, new ResourceLocation("galdetra", "obito_mangekyo_sharingan"), "kamui_intangibility"));
    }

    /**
     * Returns the chakra actually removed. The amount is floored before it is subtracted, so
     * draining 7.9 from 5 removes 5, and the owner gains 5 × RETURN, capped at its maximum. When
     * captureImpact takes the hit, the callback re-enters drain with a scaled amount and this call
     * returns 0.
     */
    static double drain(LivingEntity owner, LivingEntity target, double amount) {
        if (owner.m_9236_().f_46443_ || !enemy(owner, target) || amount <= 0) return 0;
        if (FullCounter.captureImpact(owner, target, (caster, victim, scale) -> drain(caster, victim, amount * scale)))
            return 0;
        EnergyBar source = NormalChakra.get(target);
        if (source == null) return 0;
        double before = source.get();
        source.set((int) Math.max(0, before - Math.floor(amount)));
        double lost = Math.max(0, before - source.get()), gained = lost * MeisuiConfig.RETURN.get();
        EnergyBar sink = NormalChakra.get(owner);
        if (sink != null) sink.set((int) Math.min(sink.getMax(), sink.get() + gained));
        return lost;
    }

    /**
     * Creates or refreshes the target's coating and returns false when nothing was applied.
     * Casting again with the same owner only moves the expiry; born and nextDrain are kept.
     */
    static boolean apply(LivingEntity owner, LivingEntity target, int duration, boolean sphere) {
        if (owner.m_9236_().f_46443_ || !enemy(owner, target)) return false;
        if (FullCounter.captureImpact(owner, target, (caster, victim, scale) -> apply(caster, victim, Math.round(duration * scale), sphere)))
            return false;
        Coating old = COATINGS.get(target.m_20148_());
        // The 32-coatings-per-owner cap counts only when a brand-new target would be added.
        if (old == null && COATINGS.values().stream().filter(c -> c.owner == owner).count() >= 32) return false;
        // Another caster's live coating cannot be overwritten
        if (old != null && old.owner != owner && valid(old.owner) && old.owner.m_9236_() == old.level && old.expires > old.level.m_46467_())
            return false;
        // A stale coating from another caster (invalid owner, moved level or already expired) is
        // released before it is replaced.
        if (old == null || old.owner != owner) {
            if (old != null) release(old);
            old = new Coating(owner, target, duration);
            COATINGS.put(target.m_20148_(), old);
            JutsuVisuals.netherwater(target, true);
        }
        // Expiry is reset from now rather than added to, so refreshing never stacks duration.
        old.expires = old.level.m_46467_() + duration;
        // The sphere hold ends together with this expiry and anchors at the target's current
        // position.
        if (sphere) {
            old.sphereUntil = old.expires;
            old.anchor = target.m_20182_();
        }
        AttributeInstance speed = target.m_21051_(Attributes.f_22279_);
        // MULTIPLY_TOTAL by -SLOW, so a SLOW of 0.4 leaves 60% of the speed.
        if (speed != null && speed.m_22111_(SLOW_ID) == null)
            speed.m_22118_(new AttributeModifier(SLOW_ID, "Netherwater", -MeisuiConfig.SLOW.get(), AttributeModifier.Operation.MULTIPLY_TOTAL));
        return true;
    }

    static boolean affected(LivingEntity target) {
        return COATINGS.containsKey(target.m_20148_());
    }

    @SubscribeEvent
    public static void input(TickEvent.PlayerTickEvent e) {
        // Only the END phase on server players is handled.
        if (e.phase != TickEvent.Phase.END || !(e.player instanceof ServerPlayer player)) return;
        if (!valid(player)) {
            clear(player);
            return;
        }
        // pressed.add is true only on the first tick an ability is down, so holding it casts once.
        // A failed cast still counts as pressed, so the key must be released before the next try.
        Set<String> pressed = PRESSED.computeIfAbsent(player.m_20148_(), ignored -> new HashSet<>());
        for (String id : ABILITIES) {
            boolean down = SharinganEvents.isAbilityEnabled(player, POWER, id) && MangekyoEyes.allowed(player, POWER, id);
            if (down && pressed.add(id)) cast(player, id);
            if (!down) pressed.remove(id);
        }
    }

    static MeisuiConfig.Technique config(Form form) {
        return switch (form) {
            case TENDRILS -> MeisuiConfig.TENDRILS;
            case SPHERE -> MeisuiConfig.SPHERE;
            case CURRENT -> MeisuiConfig.CURRENT;
            case WAVE -> MeisuiConfig.WAVE;
        };
    }

    /**
     * Every check runs before anything is spent; each refusal returns false, often through tell.
     * form is null for LEFT and ULTIMATE.
     */
    static boolean cast(LivingEntity owner, String id) {
        if (!ABILITIES.contains(id) || !valid(owner) || !MangekyoEyes.allowed(owner, POWER, id))
            return false;
        if (owner instanceof Player combatPlayer && CombatGuard.preventsAttacks(combatPlayer))
            return false;
        Form form = Arrays.stream(Form.values()).filter(candidate -> candidate.id().equals(id)).findFirst().orElse(null);
        MeisuiConfig.Technique cfg = id.equals(LEFT) ? MeisuiConfig.LEFT : id.equals(ULTIMATE) ? MeisuiConfig.VORTEX : config(form);
        String cooldown = "galdetra:meisui_ready_" + id;
        long now = owner.m_9236_().m_46467_();
        // The cooldown is stored on the caster's persistent data as the tick when the ability
        // becomes ready again.
        if (owner.getPersistentData().m_128454_(cooldown) > now) return tell(owner, "Netherwater is recovering.");
        EnergyBar chakra = NormalChakra.get(owner);
        if (chakra == null || chakra.get() < cfg.cost().get()) return tell(owner, "Not enough chakra.");
        LivingEntity target = null;
        // LEFT and SPHERE need an aimed enemy. Without one, a non-player aborts, while a player
        // still pays and gets the miss visual.
        if (id.equals(LEFT) || form == Form.SPHERE) {
            target = UchihaBossActions.aimed(owner, cfg.range().get());
            if (target != null && !enemy(owner, target)) target = null;
            if (target == null && !(owner instanceof Player)) return false;
        }
        List<LivingEntity> targets = List.of();
        Vec3 at = owner.m_20182_();
        if (form == Form.TENDRILS) {
            // Up to 16 enemies are gathered here; the construct later keeps only the nearest 4.
            targets = nearby(owner, owner.m_20182_(), cfg.range().get());
            if (targets.isEmpty() && !(owner instanceof Player)) return false;
        }
        if (form == Form.CURRENT) {
            // Candidates are this owner's unexpired coatings whose targets are enemies, within
            // range, visible, off their extraction lockout and holding chakra, up to 16 of them.
            targets = COATINGS.values().stream()
                    .filter(c -> c.owner == owner && c.expires > now && enemy(owner, c.target)
                            && owner.m_20280_(c.target) <= cfg.range().get() * cfg.range().get()
                            && owner.m_142582_(c.target)
                            && c.target.getPersistentData().m_128454_("galdetra:meisui_extracted_until") <= now
                            && NormalChakra.get(c.target) != null && NormalChakra.get(c.target).get() > 0).map(c -> c.target)
                    .limit(16).toList();
            if (targets.isEmpty() || chakra.get() >= chakra.getMax())
                return tell(owner, "No absorbed currents to reclaim.");
        }
        if (id.equals(ULTIMATE)) {
            BlockHitResult hit = owner.m_9236_().m_45547_(new ClipContext(owner.m_146892_(),
                    owner.m_146892_().m_82549_(owner.m_20154_().m_82490_(cfg.range().get())),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
            // A mob with a target centres the vortex on that target. A player must hit the upward
            // face of a block, and the centre is lifted 0.05 above it.
            if (owner instanceof Mob mob && mob.m_5448_() != null) at = mob.m_5448_().m_20182_();
            else if (hit.m_6662_() == HitResult.Type.MISS || hit.m_82434_() != Direction.UP)
                return tell(owner, "Aim at solid ground for the vortex.");
            else at = hit.m_82450_().m_82520_(0, .05, 0);
        }
        // The cap of 4 constructs per owner also blocks LEFT and SPHERE, even though they create
        // none.
        if (CONSTRUCTS.stream().filter(c -> c.owner == owner).count() >= 4) return false;
        // The sphere flag is form != null, which is true only for SPHERE because LEFT has no form.
        if (target != null && !apply(owner, target, cfg.duration().get(), form != null))
            return tell(owner, "That enemy already carries another caster's netherwater.");
        chakra.set(chakra.get() - cfg.cost().get());
        owner.getPersistentData().m_128356_(cooldown, now + cfg.cooldown().get());
        // Shows a miss when an aimed cast found no one or tendrils found nobody.
        if (target == null && (id.equals(LEFT) || form == Form.SPHERE || form == Form.TENDRILS && targets.isEmpty()))
            JutsuAim.miss(owner, JutsuAim.point(owner, cfg.range().get()), 335929);
        if (form == Form.CURRENT) {
            for (LivingEntity victim : targets) {
                // The lockout is set even if the drain returns nothing. For example, with 200
                // chakra, EXTRACT 0.25 and a cap of 40, the drain amount is 40.
                victim.getPersistentData().m_128356_("galdetra:meisui_extracted_until", now + cfg.cooldown().get());
                double lost = drain(owner, victim, Math.min(MeisuiConfig.EXTRACT_CAP.get(), NormalChakra.get(victim).get() * MeisuiConfig.EXTRACT.get()));
                // A return visual is spawned only for victims who actually lost chakra.
                if (lost <= 0) continue;
                Construct construct = new Construct(owner, form, false, victim.m_20191_().m_82399_(), cfg);
                CONSTRUCTS.add(construct);
            }
        } else if (id.equals(ULTIMATE) || form == Form.TENDRILS || form == Form.WAVE) {
            // at is the owner's position for tendrils and waves, and the aimed point for the
            // vortex.
            Construct construct = new Construct(owner, form, id.equals(ULTIMATE), at, cfg);
            construct.victims.addAll(targets.stream().limit(4).toList());
            CONSTRUCTS.add(construct);
        }
        JutsuMastery.activePerformed(owner, id);
        return true;
    }

    /**
     * Messages reach only server players; the constant false lets cast return this directly.
     */
    private static boolean tell(LivingEntity owner, String message) {
        if (owner instanceof ServerPlayer player) player.m_5661_(Component.m_237113_(message), true);
        return false;
    }

    @SubscribeEvent
    public static void tick(TickEvent.LevelTickEvent e) {
        if (e.phase == TickEvent.Phase.END && e.level instanceof ServerLevel level) tickEffects(level);
    }

    /**
     * Coatings from other levels are skipped, so each level advances only its own entries. A
     * coating ends on expiry, when the pair is no longer an enemy pair, or when either entity
     * changes level; release runs before removal so the slow is lifted.
     */
    static void tickEffects(ServerLevel level) {
        for (Iterator<Coating> it = COATINGS.values().iterator(); it.hasNext(); ) {
            Coating coating = it.next();
            if (coating.level != level) continue;
            long now = level.m_46467_();
            if (now >= coating.expires || !enemy(coating.owner, coating.target) || coating.owner.m_9236_() != level || coating.target.m_9236_() != level) {
                release(coating);
                it.remove();
                continue;
            }
            if (now >= coating.nextDrain) {
                // The next drain is scheduled 20 ticks from now, not from the previous schedule.
                coating.nextDrain = now + 20;
                drain(coating.owner, coating.target, MeisuiConfig.DRAIN.get());
            }
            // Sphere pulls the target back toward where it was caught
            if (now < coating.sphereUntil)
                move(coating.target, coating.anchor.m_82546_(coating.target.m_20182_()).m_82490_(.22), true);
            // The visual is refreshed on level ticks divisible by 4.
            if (now % 4 == 0) JutsuVisuals.netherwater(coating.target, true);
        }
        // update returns false when a construct has finished, and it is then dropped.
        CONSTRUCTS.removeIf(construct -> construct.level == level && !update(construct));
    }

    private static boolean update(Construct construct) {
        // The construct is scoped as the FullCounter source for the whole of this update.
        try (var ignored = FullCounter.source(construct.owner, construct)) {
            if (!valid(construct.owner) || construct.owner.m_9236_() != construct.level
                    || !construct.level.m_46805_(BlockPos.m_274446_(construct.position))) return false;
            // age counts from 1 on the first update, so visuals on age % 4 == 1 fire at 1, 5, 9
            // and 13.
            construct.age++;
            if (construct.ultimate) return vortex(construct);
            if (construct.form == Form.CURRENT) {
                if (construct.age % 4 == 1)
                    visual(construct.owner, JutsuVisuals.Shape.MEISUI_CURRENT, construct.origin,
                            construct.owner.m_20191_().m_82399_(), .06, construct.key);
                // A current lasts 16 updates no matter what the configured duration is.
                return construct.age < 16;
            }
            if (construct.form == Form.TENDRILS) {
                for (LivingEntity victim : construct.victims) {
                    if (!enemy(construct.owner, victim) || !construct.owner.m_142582_(victim)
                            || construct.owner.m_20280_(victim) > construct.range * construct.range) continue;
                    Vec3 start = construct.owner.m_20182_().m_82520_(0, .6, 0);
                    // The tendril extends toward the victim: halfway at age 6 and at full reach
                    // from age 12.
                    Vec3 end = start.m_165921_(victim.m_20191_().m_82399_(), Math.min(1, construct.age / 12.0));
                    if (construct.age % 4 == 1)
                        visual(construct.owner, JutsuVisuals.Shape.MEISUI_TENDRIL, start, end, .13,
                                construct.visualKeys.computeIfAbsent(victim.m_20148_(), ignored2 -> nextKey++));
                    // Damage happens only at age 12. A victim out of sight or range on that update
                    // escapes this construct for good. A hit coats the victim and pulls it toward
                    // the owner.
                    if (construct.age == 12 && damage(construct.owner, victim, MeisuiConfig.DAMAGE.get(), construct.form.id())) {
                        apply(construct.owner, victim, construct.duration, false);
                        move(victim, construct.owner.m_20182_().m_82546_(victim.m_20182_()).m_82541_().m_82490_(.30), false);
                    }
                }
                return construct.age < 16;
            }
            // Wave: advance along the ground until blocked, airborne or out of range
            Vec3 next = construct.position.m_82549_(construct.direction.m_82490_(.65));
            if (!clear(construct.owner, construct.position.m_82520_(0, .4, 0), next.m_82520_(0, .4, 0)))
                return false;
            // Probes from 1 above to 2 below the next point; with no ground, the wave ends.
            BlockHitResult ground = construct.level.m_45547_(new ClipContext(next.m_82520_(0, 1, 0), next.m_82520_(0, -2, 0),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, construct.owner));
            if (ground.m_6662_() == HitResult.Type.MISS) return false;
            next = ground.m_82450_().m_82520_(0, .05, 0);
            if (construct.age % 4 == 1)
                visual(construct.owner, JutsuVisuals.Shape.MEISUI_WAVE, next, next, 2.0, construct.key);
            // The UUID is recorded before damage, so a victim whose damage fails is not tried
            // again by this wave.
            for (LivingEntity victim : nearby(construct.owner, next, 2.5))
                if (construct.hit.add(victim.m_20148_()) && damage(construct.owner, victim, MeisuiConfig.DAMAGE.get(), construct.form.id()))
                    apply(construct.owner, victim, construct.duration, false);
            construct.position = next;
            // Distance is measured straight from the origin and compared squared against range.
            return next.m_82557_(construct.origin) < construct.range * construct.range;
        }
    }

    private static boolean vortex(Construct construct) {
        // phase runs from 0 to 1 over the duration. Below 0.2 a pool grows to 0.30 + 3.5 × phase
        // of the radius (0.65 at phase 0.1). Up to 0.9 it stays at full radius. At phase 0.9 and
        // above it shrinks as (1 − phase) × 10, with a floor of 0.15 (0.5 at phase 0.95).
        double phase = (double) construct.age / construct.duration, radius = MeisuiConfig.RADIUS.get();
        if (construct.age % 4 == 1) {
            JutsuVisuals.Shape shape = phase < .20 ? JutsuVisuals.Shape.MEISUI_POOL : phase < .60
                    ? JutsuVisuals.Shape.MEISUI_VORTEX : phase < .90 ? JutsuVisuals.Shape.MEISUI_COLUMN
                    : JutsuVisuals.Shape.MEISUI_COLLAPSE;
            double size = radius * (phase < .20 ? .30 + phase * 3.5
                    : phase > .90 ? Math.max(.15, (1 - phase) * 10) : 1);
            visual(construct.owner, shape, construct.origin, construct.origin, size, construct.key);
        }
        // Victims are regathered every 5 updates, centred 2 blocks higher once the column phase
        // begins.
        if (construct.age % 5 == 1) {
            construct.victims.clear();
            construct.victims.addAll(nearby(construct.owner,
                    construct.origin.m_82520_(0, phase >= .60 ? 2 : 0, 0), radius));
        }
        for (LivingEntity victim : construct.victims) {
            // Victims may drift past the radius before the next regather; with a radius of 6 they
            // are kept up to √72, about 8.5 blocks out.
            if (!enemy(construct.owner, victim) || victim.m_20238_(construct.origin) > radius * radius + 36
                    || !clear(construct.owner, construct.origin.m_82520_(0, 1, 0), victim.m_146892_())) continue;
            Vec3 inward = construct.origin.m_82546_(victim.m_20182_());
            // During the middle phases a 25-tick coating is refreshed every update.
            if (phase >= .20 && phase < .90) apply(construct.owner, victim, 25, false);
            // Lifts toward 3 blocks above the origin at 10% of the gap per update, clamped to
            // between -0.10 and 0.20; a victim level with the origin gets 0.30, clamped to 0.20.
            double lift = phase >= .60 && phase < .90
                    ? Math.max(-.10, Math.min(.20, (construct.origin.f_82480_ + 3 - victim.m_20186_()) * .10)) : 0;
            move(victim, inward.m_82542_(1, 0, 1).m_82541_().m_82490_(.16).m_82520_(0, lift, 0),
                    phase >= .60 && phase < .90);
            // On the final update, victims that take the burst damage are flung outward by 1.1 and
            // up by 0.35.
            if (construct.age >= construct.duration && damage(construct.owner, victim, MeisuiConfig.BURST.get(), ULTIMATE))
                move(victim, inward.m_82542_(1, 0, 1).m_82541_().m_82490_(-1.1).m_82520_(0, .35, 0), false);
        }
        if (construct.age >= construct.duration) {
            JutsuVisuals.send(construct.owner, JutsuVisuals.Shape.MEISUI_BURST,
                    construct.origin.m_82520_(0, 1, 0), construct.origin.m_82520_(0, 1, 0),
                    335929, radius, 16);
            return false;
        }
        return true;
    }

    /**
     * True only if the pair is still enemies and the hurt call accepts a water-typed source with
     * mastery-scaled strength.
     */
    private static boolean damage(LivingEntity owner, LivingEntity target, double amount, String id) {
        return enemy(owner, target)
                && target.m_6469_(JutsuDamage.typed(owner.m_269291_().m_269104_(owner, owner), AbilityVisualProfile.Family.WATER),
                JutsuMastery.strength(owner, POWER.m_135815_(), id, (float) amount));
    }

    private static void move(LivingEntity target, Vec3 movement, boolean suspend) {
        // The push is scaled by 1 minus this attribute, capped at 1, so 0.25 leaves 75% and 1 or
        // more cancels it.
        double resistance = Math.min(1, target.m_21133_(Attributes.f_22278_));
        if (resistance >= 1) return;
        Vec3 scaled = movement.m_82490_(1 - resistance);
        // Suspending sets the vertical speed outright; otherwise the existing upward speed is
        // never lowered.
        target.m_20334_(scaled.f_82479_, suspend ? scaled.f_82480_ : Math.max(target.m_20184_().f_82480_, scaled.f_82480_), scaled.f_82481_);
        target.f_19864_ = true;
        if (suspend) target.f_19789_ = 0;
        // Server players are sent their motion explicitly.
        if (target instanceof ServerPlayer player) player.f_8906_.m_9829_(new ClientboundSetEntityMotionPacket(player));
    }

    /**
     * A box query is narrowed to a true sphere and to line of sight from 0.8 above the centre,
     * then sorted nearest-first and capped at 16.
     */
    private static List<LivingEntity> nearby(LivingEntity owner, Vec3 center, double radius) {
        return owner.m_9236_().m_6443_(LivingEntity.class, new AABB(center, center).m_82400_(radius),
                        target -> enemy(owner, target)
                                && AbilityCollision.intersectsSphere(target.m_20191_(), center, radius)
                                && clear(owner, center.m_82520_(0, .8, 0), target.m_146892_()))
                .stream().sorted(Comparator.comparingDouble(target -> target.m_20238_(center))).limit(16).toList();
    }

    private static boolean clear(LivingEntity owner, Vec3 from, Vec3 to) {
        // Only block colliders block the line; fluids are ignored.
        return owner.m_9236_().m_45547_(new ClipContext(from, to,
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner)).m_6662_()
                == HitResult.Type.MISS;
    }

    private static void visual(LivingEntity owner, JutsuVisuals.Shape shape, Vec3 start, Vec3 end, double scale, int key) {
        JutsuVisuals.steady(owner, shape, start, end, 201507, scale, key);
    }

    /**
     * Lifts the slow and visuals but leaves the map entry; callers remove it. The burst visual
     * marks a coating that was ever sphered, and mist marks one that was not.
     */
    private static void release(Coating coating) {
        JutsuVisuals.netherwater(coating.target, false);
        AttributeInstance speed = coating.target.m_21051_(Attributes.f_22279_);
        if (speed != null) speed.m_22120_(SLOW_ID);
        if (coating.target.m_9236_() == coating.level && !coating.target.m_213877_())
            JutsuVisuals.send(coating.target, coating.sphereUntil > 0 ? JutsuVisuals.Shape.MEISUI_BURST
                    : JutsuVisuals.Shape.MEISUI_MIST, coating.target.m_20191_().m_82399_(),
                    coating.target.m_20191_().m_82399_(), 470857, 1, 16);
    }

    static boolean clearEffectsOn(LivingEntity target) {
        Coating coating = COATINGS.get(target.m_20148_());
        // The entry must belong to this exact entity object, and a self-owned coating is refused;
        // true only when one was removed.
        if (coating == null || coating.target != target || coating.owner == target) return false;
        COATINGS.remove(target.m_20148_());
        release(coating);
        return true;
    }

    /**
     * Drops coatings where the entity is either owner or target, plus its constructs and
     * held-input state.
     */
    static void clear(LivingEntity entity) {
        COATINGS.values().removeIf(coating -> {
            if (coating.owner != entity && coating.target != entity) return false;
            release(coating);
            return true;
        });
        CONSTRUCTS.removeIf(construct -> construct.owner == entity);
        PRESSED.remove(entity.m_20148_());
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        clear(e.getEntity());
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e) {
        clear(e.getEntity());
    }

    @SubscribeEvent
    public static void stop(ServerStoppingEvent e) {
        // Each modifier lives on an entity, so every coating is released before the map is
        // emptied.
        COATINGS.values().forEach(MeisuiJutsus::release);
        COATINGS.clear();
        CONSTRUCTS.clear();
        PRESSED.clear();
    }
}
