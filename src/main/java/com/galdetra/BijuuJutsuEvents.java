/*
 * Runs tailed-beast techniques for players and other living entities on the server. Each player
 * tick first advances that player's running casts, then reads the enabled state of every beast's
 * three ability slots and calls cast. cast checks power, cooldown, chakra and a per-owner cap,
 * then spends chakra and either resolves the effect at once or queues a Cast in ACTIVE. Queued
 * casts are stepped by update once per owner tick until it returns false. PRESSED and ACTIVE are
 * static and shared by all owners, cleared per owner on logout, dimension change or when tick's
 * state checks fail, and fully on server stop.
 */
package com.galdetra;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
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
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.energybar.EnergyBar;

@Mod.EventBusSubscriber(modid = "galdetra")
public final class BijuuJutsuEvents {
    /**
     * Ability ids held per player UUID. An id stays here from the first tick its ability is
     * enabled until the first tick it is not, which is what limits non-stream slots to one cast
     * per press.
     */
    private static final Map<UUID, Set<String>> PRESSED = new HashMap<>();
    /**
     * Running casts from every owner in one list. A cast advances only when tickEffects runs for
     * its owner, and it is dropped as soon as update returns false.
     */
    private static final List<Cast> ACTIVE = new ArrayList<>();
    /**
     * Buffs given to server players go through this tracker so clearBeastBuffs can remove them
     * later. The lambda casts its owner to ServerPlayer, so beastBuff only routes server players
     * here.
     */
    private static final TrackedMobEffects BEAST_BUFFS =
            new TrackedMobEffects("galdetra:bijuu_buffs", owner -> ((ServerPlayer) owner).m_8951_()
                    .m_13015_(Stats.f_12988_.m_12902_(Stats.f_144255_)));

    /**
     * State of one queued technique. Owner, beast, slot, target, origin, facing and the Ten Tails
     * flag are fixed at creation. pos moves with projectiles and anchors Shukaku's binding. age
     * counts update calls starting at 1. hits holds the UUIDs already struck, so sweeps and
     * charges damage each entity once.
     */
    private static final class Cast {
        final LivingEntity owner;
        final BijuuJutsu beast;
        final int slot;
        /**
         * Captured once at creation, so a mode change mid-cast does not alter the tentacle shape
         * or the sweep frame geometry.
         */
        final boolean tenTails;
        final Vec3 origin;
        /**
         * Facing at cast time. Projectiles, waves and charges keep following it even if the owner
         * turns.
         */
        final Vec3 direction;
        final LivingEntity target;
        final Set<UUID> hits = new HashSet<>();
        Vec3 pos;
        int age;

        Cast(LivingEntity owner, BijuuJutsu beast, int slot, LivingEntity target) {
            this.owner = owner;
            this.beast = beast;
            this.slot = slot;
            this.target = target;
            this.tenTails = owner instanceof Player player
                    && ChakraModeEvents.mode(player) == ChakraModeEvents.TEN_TAILS_MODE;
            this.origin = owner.m_20182_();
            this.pos = owner.m_146892_();
            this.direction = owner.m_20154_();
            // Shukaku's sand binding anchors at the target instead of the caster's eyes
            if (beast == BijuuJutsu.SHUKAKU && target != null) this.pos = target.m_20182_();
        }
    }

    private BijuuJutsuEvents() {
    }

    /**
     * In Ten Tails mode, every beast's abilities are looked up on the single ten_tails_jinchuriki
     * power instead of the beast's own power. A slot then only works if its ability id is found on
     * that power.
     */
    static IPowerHolder holder(LivingEntity player, BijuuJutsu beast) {
        return FiftyJutsuEvents.holder(player, player instanceof Player current
                && ChakraModeEvents.mode(current) == ChakraModeEvents.TEN_TAILS_MODE
                ? "ten_tails_jinchuriki" : beast.power);
    }

    /**
     * A slot is usable only if the owner has the beast's chakra and the ability exists and is
     * unlocked. Players pass an access check; NPCs pass when their beast power equals this
     * beast's. Enabled state is not checked, so queued casts keep running after the key is
     * released.
     */
    private static boolean available(LivingEntity player, BijuuJutsu beast, int slot) {
        IPowerHolder holder = holder(player, beast);
        AbilityInstance ability = holder == null ? null : holder.getAbilities().get(beast.ability(slot));
        boolean beastChakra = player instanceof Player current
                ? BeastRasenganAccess.canUsePower(current, beast.power)
                : NpcJutsuCasting.beastPower(player).equals(beast.power);
        return beastChakra && ability != null && ability.isUnlocked();
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Acts only once per tick, in the END phase, and only for server-side players.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        // Dropping the player's casts and held keys here means nothing resumes when the checks
        // pass again; keys must be pressed afresh.
        if (!player.m_6084_() || player.m_5833_()) { clear(player); return; }
        // Existing casts advance before new ones are queued, so a cast made this tick gets its
        // first update on the next tick.
        tickEffects(player);
        Set<String> pressed = PRESSED.computeIfAbsent(player.m_20148_(), id -> new HashSet<>());
        WitherJutsu.cloakTechniques(player, pressed);
        ElderGuardianJutsu.techniques(player);
        WardenJutsu.techniques(player);
        for (BijuuJutsu beast : BijuuJutsu.values()) {
            IPowerHolder holder = holder(player, beast);
            // Slots 0 to 2 map to beast.ability(slot). A stream slot held for 10 ticks calls cast
            // 10 times, while a normal slot held for 10 ticks calls it once, on the first tick.
            for (int slot = 0; slot < 3; slot++) {
                String id = beast.ability(slot);
                AbilityInstance instance = holder == null ? null : holder.getAbilities().get(id);
                boolean down = instance != null && instance.isUnlocked() && instance.isEnabled();
                // Streams fire every tick while held; other slots fire once per press
                if (down && (beast.isStream(slot) || pressed.add(id))) cast(player, beast, slot);
                // Releasing the key re-arms the slot for the next press.
                if (!down) pressed.remove(id);
            }
        }
    }

    /**
     * Returns true only when the technique went off and chakra was spent. Every refusal returns
     * false, and only the chakra-mode and chakra-cost refusals send a message. Stream slots skip
     * cooldown, the cast cap and Cast creation, and go straight to inkStream.
     */
    static boolean cast(LivingEntity player, BijuuJutsu beast, int slot) {
        if (slot < 0 || slot > 2 || !player.m_6084_() || player.m_5833_()) return false;
        // For players, slot 0 also requires the beast's chakra mode and gives a message on
        // failure. NPCs are checked only through available.
        if (slot == 0 && player instanceof Player current && !BeastRasenganAccess.canUsePower(current, beast.power)) {
            return fail(player, "Enter " + beast.name.replace('_', ' ') + " Chakra Mode first.");
        }
        if (!available(player, beast, slot)) return false;
        if (beast.isStream(slot)) return inkStream(player, beast);
        // Cooldowns live in the owner's persistent data as the game time at which the slot opens
        // again. A slot cast at time 1000 with cooldown 60 stores 1060. It is refused while the
        // stored value is greater than now, so it works again at 1060.
        String key = "galdetra:bijuu_cooldown_" + beast.ability(slot);
        if (player.getPersistentData().m_128454_(key) > player.m_9236_().m_46467_()) return false;
        EnergyBar bar = NormalChakra.get(player);
        // The cost is scaled by JutsuMastery from the beast's base cost. The same call is repeated
        // for the message and for the deduction below, so all three must agree.
        if (bar == null || bar.get() < JutsuMastery.cost(player, beast.power, beast.ability(slot), beast.cost(slot))) {
            return fail(player, "Not enough chakra (" + JutsuMastery.cost(player, beast.power, beast.ability(slot),
                    beast.cost(slot)) + " required).");
        }
        // Counts only this owner's queued casts. Once 16 are live, even slots that resolve
        // immediately are refused.
        if (ACTIVE.stream().filter(cast -> cast.owner == player).count() >= 16L) return false;

        // && binds tighter than ||, so this means slot 0, or slot 2 of Shukaku or Chomei.
        boolean targeted = slot == 0 || slot == 2 && (beast == BijuuJutsu.SHUKAKU || beast == BijuuJutsu.CHOMEI);
        // Aim reach is 14 for slot 0 and 16 otherwise. An aimed entity that is not an enemy is
        // discarded below.
        LivingEntity target = targeted ? CanonExpansionEvents.aimed(player, slot == 0 ? 14.0 : 16.0) : null;
        if (target != null && !enemy(player, target)) target = null;
        Cast cast = new Cast(player, beast, slot, target);

        // Slot 0 strikes immediately and is never queued.
        if (slot == 0) {
            visual(cast, JutsuVisuals.Shape.KURAMA_ARMS, player.m_20182_().m_82520_(0, player.m_20206_() * 0.72, 0),
                    JutsuAim.targetOrPoint(player, target, 14.0), beast.color, 1, 12);
            if (target != null) {
                hit(cast, target, 16);
                // Velocity points from the target toward the caster, scaled to 1.3 with 0.2 added
                // upward, so the target is yanked in.
                target.m_20256_(player.m_20182_().m_82546_(target.m_20182_()).m_82541_()
                        .m_82490_(1.3).m_82520_(0, 0.2, 0));
                target.f_19864_ = true;
            }
        } else if (targeted && target == null) {
            Vec3 end = JutsuAim.point(player, 16.0);
            visual(cast, beast == BijuuJutsu.SHUKAKU
                    ? JutsuVisuals.Shape.SEAL : JutsuVisuals.Shape.COCOON, end, end, beast.color, 1, 12);
        } else if (beast == BijuuJutsu.ISOBU && slot == 2) {
            // The shell buff is applied once now. The queued cast then refreshes it every tick in
            // update.
            beastBuff(player, MobEffects.f_19606_, 6, 2);
            ACTIVE.add(cast);
        } else if (beast == BijuuJutsu.KOKUO && slot == 1) {
            beastBuff(player, MobEffects.f_19600_, 160, 2);
            beastBuff(player, MobEffects.f_19596_, 160, 1);
            beastBuff(player, MobEffects.f_19603_, 160, 1);
            visual(cast, JutsuVisuals.Shape.VORTEX, player.m_20182_(), player.m_20182_().m_82520_(0, 2, 0),
                    beast.color, 2, 20);
        } else if (beast == BijuuJutsu.GYUKI && slot == 2) {
            // The 16-tick visual matches the 16-tick sweep that update runs for this cast.
            ACTIVE.add(cast);
            visual(cast, cast.tenTails ? JutsuVisuals.Shape.TEN_TAILS_TAILS
                            : JutsuVisuals.Shape.GYUKI_TENTACLES,
                    cast.origin.m_82520_(0, 1, 0), cast.origin.m_82549_(player.m_20154_().m_82490_(7)),
                    beast.color, 7, 16);
        } else if (beast == BijuuJutsu.SON_GOKU && slot == 2) {
            ACTIVE.add(cast);
            visual(cast, JutsuVisuals.Shape.WAVE, cast.origin.m_82520_(0, 1, 0),
                    cast.origin.m_82549_(cast.direction.m_82490_(7)), beast.color, 7, 16);
        } else if (beast == BijuuJutsu.MATATABI && slot == 2) {
            // Matatabi slot 2 resolves at once against enemies within 10 blocks and is never
            // queued.
            double range = 10;
            boolean armsRendered = false;
            // An enemy whose direction from the caster has a dot product below 0.3 with the facing
            // is skipped, which is roughly more than 72 degrees off-axis.
            for (LivingEntity entity : enemies(cast, player.m_20182_(), range)) {
                // Only enemies roughly in front of the caster are struck
                if (entity.m_146892_().m_82546_(player.m_146892_()).m_82541_()
                        .m_82526_(player.m_20154_()) < 0.3) continue;
                hit(cast, entity, 20);
                push(player, entity, 1.4, 0.4);
                // Fire is withheld from targets that resist the fire family.
                if (!SageModeNetwork.resists(entity, AbilityVisualProfile.Family.FIRE)) entity.m_20254_(4);
                visual(cast, JutsuVisuals.Shape.KURAMA_ARMS,
                        player.m_20182_().m_82520_(0, player.m_20206_() * 0.72, 0),
                        entity.m_20191_().m_82399_(), beast.color, 1, 12);
                armsRendered = true;
            }
            // When no one was struck, the arms still reach out along the facing to the first block
            // within range.
            if (!armsRendered) {
                Vec3 start = player.m_20182_().m_82520_(0, player.m_20206_() * 0.72, 0);
                BlockHitResult hit = player.m_9236_().m_45547_(new ClipContext(start,
                        start.m_82549_(player.m_20154_().m_82490_(range)), ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE, player));
                visual(cast, JutsuVisuals.Shape.KURAMA_ARMS, start, hit.m_82450_(), beast.color, 1, 12);
            }
        } else {
            // All remaining slots are queued. update picks their behaviour by beast, slot and
            // whether a target was bound.
            ACTIVE.add(cast);
        }

        // Every non-stream cast that was not refused reaches this point, including bindings that
        // found no target.
        bar.set(bar.get() - JutsuMastery.cost(player, beast.power, beast.ability(slot), beast.cost(slot)));
        SharinganJutsuCopying.performed(player, beast.power, beast.ability(slot));
        player.getPersistentData()
                .m_128356_(key, player.m_9236_().m_46467_() + beast.cooldown(slot));
        return true;
    }

    /**
     * Advances only the given owner's casts, in list order, removing each one whose update returns
     * false.
     */
    static void tickEffects(LivingEntity player) {
        ACTIVE.removeIf(cast -> cast.owner == player && !update(cast));
    }

    /**
     * Returns true to keep the cast alive. The shared guard ends it on owner state, lost
     * availability, or the owner straying too far from origin (checked against 64 * 64). age is
     * incremented before branching, so the first update sees 1. Branches are tried in order and
     * the first match wins: Gyuki sweep, Son Goku wave, Isobu shell, any bound target, Kokuo
     * charge, Saiken slot 2 or Chomei zone, then projectile.
     */
    private static boolean update(Cast cast) {
        LivingEntity player = cast.owner;
        if (!player.m_6084_() || player.m_213877_() || player.m_5833_() || !available(player, cast.beast, cast.slot)
                || player.m_20182_().m_82557_(cast.origin) > 64 * 64) return false;
        cast.age++;
        if (cast.beast == BijuuJutsu.GYUKI && cast.slot == 2) {
            // Each tick covers one sixteenth of the sweep. Age 4 tests the swept region between
            // fractions 0.1875 and 0.25.
            if (cast.age > 16) return false;
            Vec3 center = cast.origin.m_82520_(0, 1, 0);
            TailSweepGeometry.Frame frame = TailSweepGeometry.frame(cast.tenTails,
                    center, 7, (cast.age - 1) / 16.0F, cast.age / 16.0F);
            for (LivingEntity entity : enemies(cast, center, 7)) {
                if (cast.hits.contains(entity.m_20148_())
                        || !frame.intersects(entity.m_20191_())) continue;
                // Recording the UUID before damaging keeps an entity from being hit again in later
                // frames.
                cast.hits.add(entity.m_20148_()); hit(cast, entity, 20); push(player, entity, 1.4, 0.4);
            }
            return true;
        } else if (cast.beast == BijuuJutsu.SON_GOKU && cast.slot == 2) {
            if (cast.age > 16) return false;
            Vec3 center = cast.origin.m_82520_(0, 1, 0);
            // Wave frames step from age - 1 to age over a 7-block reach, so the wave advances one
            // frame per tick for 16 ticks.
            BijuuWaveGeometry.Frame wave = BijuuWaveGeometry.frame(center,
                    cast.direction, 7, cast.age - 1, cast.age);
            for (LivingEntity entity : player.m_9236_().m_6443_(LivingEntity.class, BijuuWaveGeometry.search(center,
                    cast.direction, 7), candidate -> enemy(player, candidate)
                            && player.m_142582_(candidate))) {
                if (cast.hits.contains(entity.m_20148_())
                        || !wave.intersects(entity.m_20191_())) continue;
                cast.hits.add(entity.m_20148_()); hit(cast, entity, 24); push(player, entity, 1.4, 0.4);
                // Unlike Matatabi, the wave ignites regardless of fire resistance.
                entity.m_20254_(4);
            }
            return true;
        } else if (cast.beast == BijuuJutsu.ISOBU && cast.slot == 2) {
            // The shell lasts 160 ticks. Its 6-tick buff is refreshed every tick, so it lapses
            // within 6 ticks after the cast ends.
            if (cast.age > 160) return false;
            beastBuff(player, MobEffects.f_19606_, 6, 2);
            if (cast.age == 1 || cast.age % 5 == 0) {
                Vec3 c = player.m_20191_().m_82399_();
                // The visual lifetime is capped at 161 - age. At age 158 it lasts 3 ticks, so the
                // shell vanishes when the cast ends.
                visual(cast, JutsuVisuals.Shape.ISOBU_SHELL, c,
                        c.m_82520_(0, player.m_20206_() * 0.75 + 0.2, 0), 0x71868C,
                        Math.max(1.0, player.m_20205_() + 0.35), Math.min(6, 161 - cast.age));
            }
            return true;
        } else if (cast.target != null) {
            // A binding ends after 80 ticks, or early if the target stops being an enemy, changes
            // level, or fails the owner's check.
            if (cast.age > 80 || !enemy(player, cast.target) || cast.target.m_9236_() != player.m_9236_()
                    || !player.m_142582_(cast.target)) return false;
            // These short effects are re-applied every tick, so they wear off a few ticks after
            // release.
            effect(cast.target, MobEffects.f_19597_, 6, 5);
            effect(cast.target, MobEffects.f_19613_, 6, 1);
            // Horizontal motion is cancelled and the vertical component is kept only if it is not
            // positive.
            cast.target.m_20334_(0, Math.min(0, cast.target.m_20184_().f_82480_), 0);
            cast.target.f_19864_ = true;
            if (cast.beast == BijuuJutsu.SHUKAKU) {
                // Drag the target toward the binding point; release it if it got too far away
                Vec3 pull = cast.pos.m_82546_(cast.target.m_20182_());
                // Squared length 16 means the target is released beyond 4 blocks from the anchor.
                // At 3 blocks the pull is scaled to 1.8 toward the anchor.
                if (pull.m_82556_() > 16.0) return false;
                cast.target.m_20256_(pull.m_82490_(0.6));
            }
            // Damage lands once, on the first tick: 6 for Chomei and 12 otherwise.
            if (cast.age == 1) hit(cast, cast.target, cast.beast == BijuuJutsu.CHOMEI ? 6 : 12);
            // Visuals are sent at ages 1, 5, 10 and so on with 6-tick lifetimes, so they overlap
            // without gaps. The cocoon's 81 - age cap ends it with the binding.
            if (cast.age == 1 || cast.age % 5 == 0) {
                if (cast.beast == BijuuJutsu.CHOMEI) {
                    Vec3 c = cast.target.m_20191_().m_82399_();
                    visual(cast, JutsuVisuals.Shape.COCOON, c,
                            c.m_82520_(0, cast.target.m_20206_() * 0.8 + 0.35, 0), 0xEEE2BC,
                            Math.max(0.8, cast.target.m_20205_() + 0.35),
                            Math.min(6, 81 - cast.age));
                } else if (cast.beast == BijuuJutsu.SHUKAKU) {
                    Vec3 c = cast.target.m_20191_().m_82399_();
                    visual(cast, JutsuVisuals.Shape.SEAL, cast.pos.m_82520_(0, 0.1, 0),
                            c, 0x383040, 1.4, 6);
                    visual(cast, JutsuVisuals.Shape.RING, c, c, 0xB9A875,
                            Math.max(0.7, cast.target.m_20205_()), 6);
                } else {
                    visual(cast, JutsuVisuals.Shape.CRYSTAL, cast.target.m_20182_(),
                            cast.target.m_146892_(), 0xF594AE, 1.4, 6);
                }
            }
            return true;
        } else if (cast.beast == BijuuJutsu.KOKUO) {
            // The charge lasts 12 ticks at 0.9 blocks per tick along the flattened facing, so it
            // covers at most 10.8 blocks.
            if (cast.age > 12) return false;
            Vec3 from = player.m_20182_();
            Vec3 to = from.m_82549_(cast.direction.m_82542_(1, 0, 1).m_82541_().m_82490_(0.9));
            Vec3 move = to.m_82546_(from);
            Vec3 center = player.m_20191_().m_82399_();
            // The half extents of the body box are shrunk slightly for the sweep, so a body
            // resting flush against a block does not count as a collision.
            Vec3 half = new Vec3(player.m_20205_() / 2.0F, player.m_20206_() / 2.0F,
                    player.m_20205_() / 2.0F);
            // Stop the charge as soon as the caster's body would run into a block
            HitResult clipped = AbilityCollision.sweep(player.m_9236_(), player, center,
                    center.m_82549_(move), half.m_82492_(1.0E-5, 1.0E-5, 1.0E-5), candidate -> false);
            if (clipped.m_6662_() != HitResult.Type.MISS) return false;
            // The horizontal step replaces horizontal motion, while the current vertical motion is
            // kept.
            player.m_20256_(to.m_82546_(from).m_82520_(0, player.m_20184_().f_82480_, 0));
            player.f_19864_ = true;
            for (LivingEntity entity : player.m_9236_().m_6443_(LivingEntity.class,
                    player.m_20191_().m_82369_(move), candidate -> enemy(player, candidate)
                            && player.m_142582_(candidate))) {
                // Inflating each entity box by the caster's half extents lets a test on the body's
                // center path stand in for a test on the whole body.
                AABB expanded = entity.m_20191_().m_82377_(half.f_82479_, half.f_82480_, half.f_82481_);
                // The entity is skipped if its inflated box neither contains the center nor is
                // crossed by this tick's path, or if it was already hit. Calling add also marks
                // the entity as hit.
                if (!expanded.m_82390_(center) && expanded.m_82371_(center, center.m_82549_(move)).isEmpty()
                        || !cast.hits.add(entity.m_20148_())) continue;
                hit(cast, entity, 26); push(player, entity, 2, 0.35);
            }
            ((ServerLevel) player.m_9236_()).m_8767_(ParticleTypes.f_123796_,
                    from.f_82479_, from.f_82480_ + 1, from.f_82481_, 8, 0.4, 0.5, 0.4, 0.01);
            return true;
        } else if (cast.beast == BijuuJutsu.SAIKEN && cast.slot == 2 || cast.beast == BijuuJutsu.CHOMEI) {
            if (cast.age > 120) return false;
            // The zone pulses every 5 ticks for 120 ticks within a cylinder of radius 5. Saiken
            // damage falls only on multiples of 20, giving six hits of 5 at ages 20 to 120.
            if (cast.age % 5 == 0) {
                visual(cast, JutsuVisuals.Shape.VORTEX, cast.origin, cast.origin.m_82520_(0, 2, 0),
                        cast.beast == BijuuJutsu.SAIKEN ? 0xBDECB6 : 0xE9D68C, 5, 6);
                for (LivingEntity entity : player.m_9236_().m_6443_(LivingEntity.class,
                        new AABB(cast.origin, cast.origin).m_82400_(5), candidate -> enemy(player, candidate)
                                && player.m_142582_(candidate)
                                && ElementalVisualBounds.intersectsCylinder(candidate.m_20191_(),
                                        cast.origin, 5, 5))) {
                    if (cast.beast == BijuuJutsu.CHOMEI) {
                        // The 15-tick effects outlast the 5-tick pulse, so they stay on while an
                        // enemy remains inside.
                        effect(entity, MobEffects.f_19610_, 15, 0);
                        effect(entity, MobEffects.f_19597_, 15, 1);
                    } else {
                        effect(entity, MobEffects.f_19613_, 25, 1);
                        if (cast.age % 20 == 0) hit(cast, entity, 5);
                    }
                }
            }
            return true;
        } else {
            // Projectiles live 30 ticks, stepping 1.5 for Isobu and 1.3 otherwise, so they reach
            // at most 45 or 39 blocks.
            if (cast.age > 30) return false;
            double projectileSize = cast.beast == BijuuJutsu.ISOBU ? 1.2 : 0.75;
            JutsuVisuals.Shape projectileShape = switch (cast.beast) {
                case SHUKAKU, ISOBU -> JutsuVisuals.Shape.ORB;
                case MATATABI, SON_GOKU -> JutsuVisuals.Shape.FIRE_ORB;
                default -> JutsuVisuals.Shape.BUBBLE;
            };
            double bodyRadius = JutsuVisualBounds.projectileRadius(projectileShape, projectileSize);
            // Only the first step adjusts the start point using the body radius.
            if (cast.age == 1) {
                cast.pos = AbilityCollision.launchCenter(player.m_9236_(), player, cast.pos,
                        cast.direction, bodyRadius);
            }
            Vec3 end = cast.pos.m_82549_(cast.direction.m_82490_(cast.beast == BijuuJutsu.ISOBU ? 1.5 : 1.3));
            BlockHitResult wall = JutsuVisualBounds.projectileWall(player.m_9236_(), player,
                    projectileShape, cast.pos, end, projectileSize);
            // When a wall is hit, only contacts strictly nearer than the wall point (by 1e-9)
            // count, so an enemy behind the wall is not struck.
            boolean blocked = wall.m_6662_() != HitResult.Type.MISS;
            if (blocked) end = wall.m_82450_();
            final Vec3 stop = end;
            // Nearest enemy touched before any wall along this tick's path
            LivingEntity target = player.m_9236_().m_6443_(LivingEntity.class,
                    JutsuVisualBounds.projectileSearch(projectileShape, cast.pos, end, projectileSize),
                    candidate -> enemy(player, candidate) && JutsuVisualBounds.projectileContact(
                            candidate.m_20191_(), projectileShape, cast.pos, stop, projectileSize)
                            .filter(at -> !blocked || at.m_82557_(cast.pos)
                                    < stop.m_82557_(cast.pos) - 1.0E-9).isPresent())
                    .stream().min(Comparator.comparingDouble(candidate -> JutsuVisualBounds
                            .projectileContact(candidate.m_20191_(), projectileShape,
                                    cast.pos, stop, projectileSize).orElse(candidate.m_20182_())
                            .m_82557_(cast.pos))).orElse(null);
            // The step is cut short at the nearest enemy's contact point, so the visual and pos
            // stop on the body.
            if (target != null) {
                end = JutsuVisualBounds.projectileContact(target.m_20191_(), projectileShape,
                        cast.pos, stop, projectileSize).orElse(end);
            }
            int color = cast.beast == BijuuJutsu.ISOBU ? 0x60CFFF : cast.beast.color;
            // Each step's visual lasts 2 ticks, bridging to the next step.
            visual(cast, projectileShape, cast.pos, end, color, projectileSize, 2);
            if (cast.beast == BijuuJutsu.SHUKAKU) visual(cast, JutsuVisuals.Shape.RING, end, end,
                    0x383040, 0.9, 2);
            cast.pos = end;
            if (target != null) {
                // Son Goku deals 22 and every other beast 16. A projectile ends on its first hit.
                hit(cast, target, cast.beast == BijuuJutsu.SON_GOKU ? 22 : 16);
                switch (cast.beast) {
                    case ISOBU -> push(player, target, 1.4, 0.25);
                    case MATATABI -> {
                        if (!SageModeNetwork.resists(target, AbilityVisualProfile.Family.FIRE)) {
                            target.m_20254_(5);
                        }
                    }
                    case SHUKAKU -> {
                        target.m_20256_(player.m_20182_().m_82546_(target.m_20182_())
                                .m_82542_(1, 0, 1).m_82541_().m_82490_(1.4).m_82520_(0, 0.2, 0));
                        target.f_19864_ = true;
                        effect(target, MobEffects.f_19597_, 40, 1);
                        visual(cast, JutsuVisuals.Shape.SEAL, target.m_20182_(),
                                target.m_146892_(), 0x383040, 1.2, 12);
                    }
                    case SON_GOKU -> {
                        target.m_20254_(5);
                    }
                    default -> {
                    }
                }
                return false;
            }
            // With no hit, the projectile continues only while this tick's path met no block.
            return wall.m_6662_() == HitResult.Type.MISS;
        }
    }

    /**
     * Each call spends slot 1's cost and resolves one tick of the stream immediately, with no
     * Cast. The reach is 9 blocks, or the distance to the first block in the way.
     */
    private static boolean inkStream(LivingEntity player, BijuuJutsu beast) {
        EnergyBar bar = NormalChakra.get(player);
        int cost = JutsuMastery.cost(player, beast.power, beast.ability(1), beast.cost(1));
        if (bar == null || bar.get() < cost) return false;
        bar.set(bar.get() - cost);
        Vec3 origin = player.m_146892_();
        Vec3 direction = player.m_20154_().m_82541_();
        BlockHitResult wall = player.m_9236_().m_45547_(new ClipContext(origin,
                origin.m_82549_(direction.m_82490_(9)), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player));
        double range = wall.m_6662_() == HitResult.Type.MISS ? 9 : origin.m_82554_(wall.m_82450_());
        Vec3 end = origin.m_82549_(direction.m_82490_(range));
        // Particles are placed at 24 even steps. With range 9, step 12 sits at 4.5 blocks with
        // spread 0.035 + 4.5 * 0.018 = 0.116.
        for (int i = 1; i <= 24; i++) {
            double distance = range * i / 24.0;
            double spread = 0.035 + distance * 0.018;
            Vec3 point = origin.m_82549_(direction.m_82490_(distance));
            ((ServerLevel) player.m_9236_()).m_8767_(beast == BijuuJutsu.SAIKEN
                    ? GaldeTra.GREEN_INK.get() : ParticleTypes.f_123765_,
                    point.f_82479_, point.f_82480_, point.f_82481_, 2, spread, spread, spread, 0.012);
        }
        // A box around the segment, padded by 2.5, gathers candidates. The cone test below then
        // decides who is hit.
        for (LivingEntity entity : player.m_9236_().m_6443_(LivingEntity.class,
                new AABB(origin, end).m_82400_(2.5), entity -> enemy(player, entity))) {
            Vec3 offset = entity.m_20191_().m_82399_().m_82546_(origin);
            // progress is the projection of the entity center onto the stream. Centers behind the
            // mouth or past the reach are skipped.
            double progress = offset.m_82526_(direction);
            if (progress < 0 || progress > range) continue;
            // The stream widens as it travels away from the mouth
            double radius = 0.65 + progress * 0.13 + entity.m_20205_() * 0.5;
            // The perpendicular distance is compared squared. At progress 4 with width 0.6, the
            // radius is 0.65 + 0.52 + 0.3 = 1.47.
            if (offset.m_82546_(direction.m_82490_(progress)).m_82556_() <= radius * radius
                    && player.m_142582_(entity)) {
                // Saiken and other beasts apply different effects. The duration is mastery-scaled
                // from a 100-tick base.
                effect(entity, beast == BijuuJutsu.SAIKEN
                                ? MobEffects.f_19615_ : MobEffects.f_19610_,
                        JutsuMastery.duration(player, beast.power, beast.ability(1), 100), 0);
            }
        }
        JutsuMastery.activePerformed(player, beast.ability(1));
        return true;
    }

    private static boolean enemy(LivingEntity owner, LivingEntity target) {
        return FireReleaseJutsus.enemy(owner, target);
    }

    /**
     * Enemies whose boxes touch the sphere, that pass the owner's check, and that have no block
     * between a point one block above center and the entity.
     */
    private static List<LivingEntity> enemies(Cast cast, Vec3 center, double radius) {
        return cast.owner.m_9236_().m_6443_(LivingEntity.class,
                new AABB(center, center).m_82400_(radius), entity -> enemy(cast.owner, entity)
                        && AbilityCollision.intersectsSphere(entity.m_20191_(), center, radius)
                        && cast.owner.m_142582_(entity)
                        && cast.owner.m_9236_().m_45547_(new ClipContext(center.m_82520_(0, 1, 0), entity.m_146892_(),
                                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, cast.owner))
                        .m_6662_() == HitResult.Type.MISS);
    }

    /**
     * The enemy check is repeated so every damage path respects it. Damage is scaled by mastery
     * for this beast and slot.
     */
    private static void hit(Cast cast, LivingEntity target, float base) {
        if (!enemy(cast.owner, target)) return;
        DamageSource source = cast.owner.m_269291_().m_269104_(cast.owner, cast.owner);
        // Matatabi slots 1 and 2 deal fire-typed damage and Isobu slot 1 deals water-typed damage;
        // everything else uses the plain source.
        if (cast.beast == BijuuJutsu.MATATABI && cast.slot > 0) {
            source = JutsuDamage.typed(source, AbilityVisualProfile.Family.FIRE);
        }
        if (cast.beast == BijuuJutsu.ISOBU && cast.slot == 1) {
            source = JutsuDamage.typed(source, AbilityVisualProfile.Family.WATER);
        }
        target.m_6469_(source, JutsuMastery.strength(cast.owner, cast.beast.power,
                cast.beast.ability(cast.slot), base));
    }

    /**
     * Knockback runs horizontally from owner to target. With power 1.4 and lift 0.4, a target due
     * east gets (1.4, 0.4, 0).
     */
    private static void push(LivingEntity owner, LivingEntity target, double power, double lift) {
        target.m_20256_(target.m_20182_().m_82546_(owner.m_20182_())
                .m_82542_(1, 0, 1).m_82541_().m_82490_(power).m_82520_(0, lift, 0));
        target.f_19864_ = true;
    }

    private static void effect(LivingEntity target, MobEffect type, int duration, int amplifier) {
        target.m_7292_(new MobEffectInstance(type, duration, amplifier, false, false, true));
    }

    /**
     * Server players get buffs through BEAST_BUFFS so they can be cleared together; other entities
     * receive the effect directly.
     */
    static void beastBuff(LivingEntity target, MobEffect type, int duration, int amplifier) {
        MobEffectInstance effect = new MobEffectInstance(type, duration, amplifier, false, false, true);
        if (target instanceof ServerPlayer) BEAST_BUFFS.apply(target, effect, null);
        else target.m_7292_(effect);
    }

    /**
     * Absorption is recorded before clearing, and any increase the clearing causes is cut back to
     * that value.
     */
    static void clearBeastBuffs(LivingEntity target) {
        if (!(target instanceof ServerPlayer)) return;
        float absorption = target.m_6103_();
        BEAST_BUFFS.clear(target);
        // Removing the buffs must not leave the player with extra absorption
        if (target.m_6103_() > absorption) target.m_7911_(absorption);
    }

    private static void visual(Cast cast, JutsuVisuals.Shape shape, Vec3 from, Vec3 to, int color,
                               double size, int ticks) {
        JutsuVisuals.send(cast.owner, shape, from, to, color, size, ticks);
    }

    private static boolean fail(LivingEntity player, String message) {
        if (player instanceof ServerPlayer server) server.m_5661_(Component.m_237113_(message), true);
        return false;
    }

    /**
     * Drops the owner's queued casts and held-key state without reversing any effect already
     * applied.
     */
    static void clear(LivingEntity player) {
        ACTIVE.removeIf(cast -> cast.owner == player);
        PRESSED.remove(player.m_20148_());
    }

    /**
     * Casts from a player who logged out would otherwise stay in ACTIVE, since they only advance
     * on their owner's ticks.
     */
    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { clear(event.getEntity()); }

    /**
     * Casts are tied to an origin and level the player has left, so they are dropped instead of
     * carried over.
     */
    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        clear(event.getEntity());
    }

    /**
     * Both static collections outlive any single world, so they are emptied when the server stops.
     */
    @SubscribeEvent
    public static void stop(ServerStoppingEvent event) {
        ACTIVE.clear(); PRESSED.clear();
    }
}
