/*
 * Keeps a per-entity dragon blaze burn going and runs three abilities of the
 * ender_dragon_jinchuriki power on the server. ignite stores an end tick in the entity's
 * persistent data, and onLivingTick reads it each tick to emit particles and deal periodic damage
 * until that tick passes. onPlayerTick compares each ability's current state with a flag saved on
 * the previous tick. It summons healing crystals or starts the aura countdown on the tick an
 * ability turns on, then advances the aura through tickDragonBreathAura. onEnderCrystalPunch adds
 * an area burst to qualifying player hits, and every ability check also requires
 * ChakraModeEvents.mode to be 2.
 */
package com.galdetra;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.ability.AbilityInstance;

/** Server-side dragon blaze burn lifetime and the Ender Dragon jinchuriki abilities. */
@Mod.EventBusSubscriber(modid = "galdetra", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DragonBlazeEvents {
    /**
     * Absolute game-time tick at which the blaze ends; onLivingTick reads a stored value of 0 as
     * no blaze at all.
     */
    private static final String BLAZE_END_TAG = "galdetra_dragon_blaze_end";
    private static final ResourceLocation ENDER_DRAGON_POWER =
            new ResourceLocation("galdetra", "ender_dragon_jinchuriki");
    private static final String AURA_TRIGGER_TAG = "galdetra_dragon_breath_aura_trigger";
    /**
     * Remaining aura ticks, counted down by one per player tick starting from AURA_DURATION.
     */
    private static final String AURA_TICKS_TAG = "galdetra_dragon_breath_aura_ticks";
    private static final String CRYSTAL_TRIGGER_TAG = "galdetra_dragon_crystal_restoration_trigger";
    /**
     * With a hit pulse on every tenth remaining tick, 120 ticks give twelve pulses per activation.
     */
    private static final int AURA_DURATION = 120;
    private static final double AURA_RADIUS = 5.0;
    private static final double CRYSTAL_PUNCH_RADIUS = 4.0;

    private DragonBlazeEvents() {}

    /**
     * Extends a burn but never shortens it: the new end tick is now plus ticks, and the stored end
     * is kept if it is later. With a stored end of 1000, a call at time 950 with 20 ticks computes
     * 970 and keeps 1000. The m_20095_ call runs on every ignite.
     */
    public static void ignite(LivingEntity target, int ticks) {
        long until = target.m_9236_().m_46467_() + ticks;
        target.getPersistentData().m_128356_(BLAZE_END_TAG,
                Math.max(until, target.getPersistentData().m_128454_(BLAZE_END_TAG)));
        target.m_20095_();
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        Player player = event.player;
        // Work happens once per tick, in the END phase, and only when f_46443_ on the player's
        // level is false.
        if (event.phase != TickEvent.Phase.END || player.m_9236_().f_46443_) return;
        boolean auraEnabled = isAbilityEnabled(player, "dragon_breath_aura");
        boolean crystalRestorationEnabled = isAbilityEnabled(player, "dragon_crystal_restoration");
        // The flags saved last tick must be read before they are overwritten below, or the
        // off-to-on change could not be detected.
        boolean wasCrystalRestorationEnabled = player.getPersistentData().m_128471_(CRYSTAL_TRIGGER_TAG);
        // Crystals are summoned once, on the tick the ability becomes enabled.
        if (crystalRestorationEnabled && !wasCrystalRestorationEnabled
                && player.m_9236_() instanceof ServerLevel level) {
            summonHealingCrystals(level, player);
        }
        // Saving the current state every tick means that turning the ability off and on again
        // summons another set.
        if (crystalRestorationEnabled) player.getPersistentData().m_128379_(CRYSTAL_TRIGGER_TAG, true);
        else player.getPersistentData().m_128473_(CRYSTAL_TRIGGER_TAG);
        boolean wasEnabled = player.getPersistentData().m_128471_(AURA_TRIGGER_TAG);
        // Only the off-to-on change restarts the countdown at AURA_DURATION; staying enabled does
        // not refill it, so one activation gives at most 120 ticks of aura.
        if (auraEnabled && !wasEnabled) player.getPersistentData().m_128405_(AURA_TICKS_TAG, AURA_DURATION);
        if (auraEnabled) player.getPersistentData().m_128379_(AURA_TRIGGER_TAG, true);
        else player.getPersistentData().m_128473_(AURA_TRIGGER_TAG);
        // Called on every server END tick even with the ability off, so a running countdown still
        // finishes after the ability is disabled, unless the chakra mode leaves 2.
        tickDragonBreathAura(player);
    }

    /**
     * True only if the chakra mode is 2, the player has a power handler holding
     * ENDER_DRAGON_POWER, and that holder has the ability id both unlocked and enabled; any
     * missing piece gives false.
     */
    private static boolean isAbilityEnabled(Player player, String abilityId) {
        if (ChakraModeEvents.mode(player) != 2) return false;
        return PowerManager.getPowerHandler(player).map(handler -> {
            IPowerHolder holder = handler.getPowerHolders().get(ENDER_DRAGON_POWER);
            if (holder == null) return false;
            AbilityInstance ability = holder.getAbilities().get(abilityId);
            return ability != null && ability.isUnlocked() && ability.isEnabled();
        }).orElse(false);
    }

    /**
     * Spawns up to four crystals, indices 0 to 3, each given the player through initialize; a null
     * from m_20615_ skips that index. One burst of 45 particles one block above the player follows
     * either way.
     */
    private static void summonHealingCrystals(ServerLevel level, Player player) {
        // Four crystals, each initialized with its own index.
        for (int index = 0; index < 4; index++) {
            MiniHealingCrystalEntity crystal = GaldeTra.MINI_HEALING_CRYSTAL.get().m_20615_(level);
            if (crystal != null) {
                crystal.initialize(player, index);
                level.m_7967_(crystal);
            }
        }
        level.m_8767_(ParticleTypes.f_123799_, player.m_20185_(), player.m_20186_() + 1.0,
                player.m_20189_(), 45, 1.5, 0.8, 1.5, 0.03);
    }

    /**
     * Proceeds only when the hurt event's source entity is a Player, the source matches
     * DamageTypes.f_268464_, the level is a ServerLevel and that player has ender_crystal_punch
     * enabled. The event's own damage is left unchanged; the burst is added on top.
     */
    @SubscribeEvent
    public static void onEnderCrystalPunch(LivingHurtEvent event) {
        if (!(event.getSource().m_7640_() instanceof Player player)
                || !event.getSource().m_276093_(DamageTypes.f_268464_)
                || !(player.m_9236_() instanceof ServerLevel level)
                || !isAbilityEnabled(player, "ender_crystal_punch")) return;
        LivingEntity victim = event.getEntity();
        // The burst centre is the victim's position raised by half its m_20206_ value.
        Vec3 burst = victim.m_20182_().m_82520_(0.0, victim.m_20206_() * 0.5, 0.0);
        level.m_8767_(ParticleTypes.f_123812_, burst.f_82479_, burst.f_82480_, burst.f_82481_, 1, 0.0, 0.0, 0.0, 0.0);
        level.m_8767_(ParticleTypes.f_123799_, burst.f_82479_, burst.f_82480_,
                burst.f_82481_, 80, 1.5, 1.5, 1.5, 0.12);
        level.m_5594_(null, victim.m_20183_(), SoundEvents.f_11913_, SoundSource.PLAYERS,
                4.0F, 0.85F + level.f_46441_.m_188501_() * 0.15F);
        // A cube of half-size CRYSTAL_PUNCH_RADIUS serves only as the broad search; the distance
        // check below narrows it further.
        AABB area = new AABB(burst, burst)
                .m_82400_(CRYSTAL_PUNCH_RADIUS);
        JutsuVisuals.send(player, JutsuVisuals.Shape.IMPACT, burst, burst, 0x9828ED, CRYSTAL_PUNCH_RADIUS, 12);
        // Enemies within range and with a clear line from the burst centre take falloff damage and knockback.
        for (LivingEntity enemy : level.m_6443_(LivingEntity.class, area,
                entity -> WaterReleaseJutsus.enemy(player, entity))) {
            // Only entities whose distance, the square root of m_272282_ between their box and the
            // burst, is at most CRYSTAL_PUNCH_RADIUS go on.
            double distance = Math.sqrt(enemy.m_20191_().m_272282_(burst));
            if (distance > CRYSTAL_PUNCH_RADIUS) continue;
            if (level.m_45547_(new ClipContext(burst,
                    enemy.m_20191_().m_82399_(), ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, player)).m_6662_()
                    != HitResult.Type.MISS) continue;
            // Damage falls linearly over 5.4 blocks but never drops below 5: distance 0 gives 16,
            // distance 2 gives about 10.07, and from about 3.71 onward the floor applies, so
            // distance 4 deals 5 rather than 4.15.
            float damage = (float) (16.0 * (1.0 - distance / 5.4));
            enemy.m_6469_(player.m_269291_().m_269104_(player, player), Math.max(5.0F, damage));
            Vec3 push = enemy.m_20182_().m_82546_(burst);
            // Offsets with m_82556_ at or below 0.01 get no knockback at all, including the
            // vertical part.
            if (push.m_82556_() > 0.01) {
                // Horizontal push falls from 1.5 at distance 0 to 0 at distance 4 (0.75 at
                // distance 2), while a fixed 0.45 is added vertically.
                push = push.m_82541_().m_82490_(1.5 * (1.0 - distance / 4.0));
                enemy.m_20256_(enemy.m_20184_().m_82520_(push.f_82479_, 0.45, push.f_82481_));
                enemy.f_19864_ = true;
            }
        }
    }

    /**
     * Counts the aura down by one per call, drawing its particles every tick and hitting enemies
     * on each tick where the remaining count is a multiple of 10. Leaving chakra mode 2 drops the
     * countdown entirely.
     */
    private static void tickDragonBreathAura(Player player) {
        if (ChakraModeEvents.mode(player) != 2) {
            player.getPersistentData().m_128473_(AURA_TICKS_TAG);
            return;
        }
        int remaining = player.getPersistentData().m_128451_(AURA_TICKS_TAG);
        if (remaining <= 0 || !(player.m_9236_() instanceof ServerLevel level)) return;
        // Sixteen particles spin around the player in rings of varying radius and height.
        double spin = player.f_19797_ * 0.22;
        for (int i = 0; i < 16; i++) {
            double theta = spin + (Math.PI * 2 * i / 16.0);
            // Radii cycle through 1.2, 2.35, 3.5 and 4.65 by i % 4, and heights run from 0.2 to
            // 1.72 by i % 5, so the two patterns shift against each other around the circle. Spin
            // advances 0.22 radians per step of f_19797_.
            double ring = 1.2 + (i % 4) * 1.15;
            double x = player.m_20185_() + Math.cos(theta) * ring;
            double z = player.m_20189_() + Math.sin(theta) * ring;
            double y = player.m_20186_() + 0.2 + (i % 5) * 0.38;
            level.m_8767_(ParticleTypes.f_123799_, x, y, z, 2, 0.18, 0.22, 0.18, 0.015);
            // i = 0, 5, 10 and 15 also get the second particle type.
            if (i % 5 == 0) {
                level.m_8767_(ParticleTypes.f_123771_, x, y, z, 1, 0.10, 0.15, 0.10, 0.01);
            }
        }
        // Starting from 120, pulses fire at 120, 110, ..., 10, twelve times; remaining 0 returned
        // earlier and never reaches this point.
        if (remaining % 10 == 0) {
            Vec3 center = player.m_20182_().m_82520_(0.0, 0.95, 0.0);
            // The box is only a broad phase; the cylinder test of radius AURA_RADIUS and
            // half-height 1.15 around center, together with the m_142582_ check, decides the
            // actual hits.
            AABB broadAabb = new AABB(center, center).m_82377_(AURA_RADIUS, 1.15, AURA_RADIUS);
            JutsuVisuals.send(player, JutsuVisuals.Shape.RING,
                    player.m_20182_().m_82520_(0.0, 0.10, 0.0),
                    player.m_20182_(), 0x9828ED, AURA_RADIUS, 12);
            for (LivingEntity target : level.m_6443_(LivingEntity.class, broadAabb,
                    entity -> WaterReleaseJutsus.enemy(player, entity))) {
                if (ElementalVisualBounds.intersectsCylinder(target.m_20191_(), center,
                        AURA_RADIUS, 1.15) && player.m_142582_(target)) {
                    target.m_6469_(player.m_269291_().m_269104_(player, player), 3.0F);
                    // Each pulse deals 3 damage and moves the blaze end to at least 60 ticks from
                    // now, so a target kept in the aura burns for about 60 ticks after the last
                    // pulse.
                    ignite(target, 60);
                    // The push is measured from the player's position rather than center, scaled
                    // to 0.18 horizontally with 0.06 added upward.
                    Vec3 push = target.m_20182_().m_82546_(player.m_20182_());
                    if (push.m_82556_() > 0.01) {
                        push = push.m_82541_().m_82490_(0.18);
                        target.m_20256_(target.m_20184_()
                                .m_82520_(push.f_82479_, 0.06, push.f_82481_));
                        target.f_19864_ = true;
                    }
                }
            }
        }
        // When remaining was 1, the 0 just written is removed again with m_128473_.
        player.getPersistentData().m_128405_(AURA_TICKS_TAG, remaining - 1);
        if (remaining == 1) player.getPersistentData().m_128473_(AURA_TICKS_TAG);
    }

    /**
     * Runs for every living entity on the server; entities with no stored end tick return at once.
     */
    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity target = event.getEntity();
        if (!(target.m_9236_() instanceof ServerLevel level)) return;
        long until = target.getPersistentData().m_128454_(BLAZE_END_TAG);
        if (until == 0L) return;
        long now = level.m_46467_();
        // Expired entities, and those no longer m_6084_, lose the tag and get no further effects
        // this tick.
        if (now >= until || !target.m_6084_()) {
            target.getPersistentData().m_128473_(BLAZE_END_TAG);
            return;
        }
        // Vanilla fire is cleared while the blaze lasts; the blaze applies its own particles and damage.
        target.m_20095_();
        // Timing follows the entity's own f_19797_ counter rather than the ignition tick, so the
        // first damage lands within 20 ticks of ignition, and a 60-tick burn deals about three
        // hits of 1.5.
        if (target.f_19797_ % 2 == 0) {
            level.m_8767_(ParticleTypes.f_123799_, target.m_20185_(),
                    target.m_20186_() + target.m_20206_() * 0.5, target.m_20189_(), 3,
                    target.m_20205_() * 0.35, target.m_20206_() * 0.4,
                    target.m_20205_() * 0.35, 0.015);
        }
        if (target.f_19797_ % 20 == 0) {
            level.m_8767_(ParticleTypes.f_123771_, target.m_20185_(),
                    target.m_20186_() + target.m_20206_() * 0.5, target.m_20189_(), 5,
                    target.m_20205_() * 0.30, target.m_20206_() * 0.35,
                    target.m_20205_() * 0.30, 0.02);
            target.m_6469_(target.m_269291_().m_269425_(), 1.5F);
        }
    }
}
