/*
 * Runs the server side of a chakra-based power set by reacting to Forge events. A per-player
 * end-of-tick handler grants the chakra power, fills a new bar once, reads ability toggles and
 * hands each to its jutsu routine. A server end-of-tick handler advances effects held in static
 * lists: water prisons, temporary mud walls, mist clouds, ash clouds and vacuum barrages. Attack
 * and hurt handlers share HAND_STRIKES and KAMUI_STRIKES, so a melee hit in the same game tick as
 * its attack gets jutsu damage added. Per-player flags and counters live in the entity's
 * persistent NBT under "galdetra:" keys, while cross-event entries are cleared on every player
 * tick, on logout and on server stop. Most jutsu routines compare a stored "pressed" flag with the
 * current enabled state and act only on the tick it turns on.
 */
package com.galdetra;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.SuperpowerUtil;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.EnergyBeamAbility;
import net.threetag.palladium.power.energybar.EnergyBar;

@Mod.EventBusSubscriber(modid = "galdetra", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ChakraEvents {
    /**
     * Key of the power whose holder supplies the "chakra" energy bar and every ability instance
     * looked up here; grantChakraFromKunai also passes it to SuperpowerUtil when granting the
     * power.
     */
    static final ResourceLocation CHAKRA_POWER = new ResourceLocation("galdetra", "chakra");
    /**
     * Persistent flag set after the first fill of a bar whose maximum is positive, so later
     * drains, deaths or relogs never trigger a refill.
     */
    private static final String INITIALIZED_TAG = "galdetra:chakra_initialized";
    /**
     * Attack-time record: the victim's UUID, the game time of the attack and the ability chosen;
     * onHandJutsuMeleeHit honours it only in that same tick and only against that same victim.
     */
    private record HandStrike(UUID target, long tick, String ability) {}
    /**
     * Keyed by attacker UUID, so each attacker holds at most one pending strike; a new attack
     * overwrites the old one.
     */
    private static final Map<UUID, HandStrike> HAND_STRIKES = new HashMap<>();
    /**
     * Snapshot of a Kamui hit: the victim, its health plus absorption just before the bonus is
     * applied, and the tick; finishHandJutsuAttack compares against it to see whether the hit
     * actually lowered health.
     */
    private record KamuiStrike(LivingEntity target, float healthBefore, long tick) {}
    private static final Map<UUID, KamuiStrike> KAMUI_STRIKES = new HashMap<>();
    /**
     * Base bonus for plain rasengan strikes; onHandJutsuMeleeHit can replace it with a variant,
     * charge or Kamui value before mastery and affinity scaling.
     */
    private static final float RASENGAN_DAMAGE = 8.0f;
    /**
     * Used instead of RASENGAN_DAMAGE when the ability id is "odama_rasengan".
     */
    private static final float ODAMA_RASENGAN_DAMAGE = 14.0f;
    /**
     * Duration of the paralysis effect from a magnet rasengan hit: 60 ticks, or 3 seconds at 20
     * ticks per second.
     */
    private static final int MAGNET_RASENGAN_STUN_TICKS = 60;

    /**
     * Bonus for lightning-family hits; onyx chidori uses 12 and the Kamui cutter 30 instead.
     */
    private static final float CHIDORI_DAMAGE = 8.0f;

    /**
     * Packed block position of the light block placed for chidori; it is read only while the
     * ACTIVE flag below is true.
     */
    private static final String CHIDORI_LIGHT_POS_TAG = "galdetra:chidori_light_pos";
    private static final String CHIDORI_LIGHT_ACTIVE_TAG = "galdetra:chidori_light_active";
    /**
     * Each *_PRESSED_TAG stores the ability's enabled state from the previous call, so its handler
     * fires once when the state goes from false to true and not again while it stays on.
     */
    private static final String MAJESTIC_FLAME_PRESSED_TAG = "galdetra:majestic_flame_pressed";
    private static final String PHOENIX_FLOWER_PRESSED_TAG = "galdetra:phoenix_flower_pressed";
    private static final String ASH_PILE_BURNING_PRESSED_TAG = "galdetra:ash_pile_burning_pressed";
    private static final String SHADOW_CLONE_PRESSED_TAG = "galdetra:shadow_clone_pressed";
    private static final String MULTI_SHADOW_CLONE_PRESSED_TAG = "galdetra:multi_shadow_clone_pressed";
    private static final String FIRST_EXPLOSION_PRESSED_TAG = "galdetra:first_explosion_pressed";
    private static final String WATER_PRISON_PRESSED_TAG = "galdetra:water_prison_pressed";
    private static final String WATER_FORMATION_WALL_PRESSED_TAG = "galdetra:water_formation_wall_pressed";
    private static final String CRYSTAL_SHARD_BURST_PRESSED_TAG = "galdetra:crystal_shard_burst_pressed";
    private static final String GLACIAL_IMPALEMENT_PRESSED_TAG = "galdetra:glacial_impalement_pressed";
    private static final String HIDDEN_MIST_PRESSED_TAG = "galdetra:hidden_mist_pressed";
    private static final String GREAT_BREAKTHROUGH_PRESSED_TAG = "galdetra:great_breakthrough_pressed";
    private static final String VACUUM_SERIAL_WAVES_PRESSED_TAG = "galdetra:vacuum_serial_waves_pressed";
    private static final String OPEN_DESTRUCTION_PRESSED_TAG = "galdetra:open_destruction_pressed";
    private static final String VACUUM_BLADE_PRESSED_TAG = "galdetra:vacuum_blade_pressed";
    /**
     * ACTIVE marks a running vacuum blade on the player, TICKS holds the ticks left, and ITEM_TAG
     * marks the stack itself, so a hit can be recognised from the main-hand item alone.
     */
    private static final String VACUUM_BLADE_ACTIVE_TAG = "galdetra:vacuum_blade_active";
    private static final String VACUUM_BLADE_TICKS_TAG = "galdetra:vacuum_blade_ticks";
    private static final String VACUUM_BLADE_ITEM_TAG = "galdetra:vacuum_blade_enchanted";
    /**
     * 240 ticks (12 seconds) at 2 chakra per tick, so a full run costs at most 480 chakra.
     */
    private static final int VACUUM_BLADE_DURATION_TICKS = 240;
    private static final int VACUUM_BLADE_CHAKRA_PER_TICK = 2;
    /**
     * Flat wind bonus, passed through SageModeNetwork.affinityDamage before being added to a hit.
     */
    private static final float VACUUM_BLADE_BONUS_DAMAGE = 6.0f;
    /**
     * Fixed id so updateVacuumBladeReach can find and remove the reach modifier it added; a fresh
     * id each time could not be found again.
     */
    private static final UUID VACUUM_BLADE_REACH_MODIFIER_ID = UUID.fromString("6ae8d809-5d1d-44ee-b221-b206518cce24");
    /**
     * Chakra costs are checked before casting but subtracted only after the jutsu actually starts.
     */
    private static final int WATER_FORMATION_WALL_CHAKRA_COST = 120;
    private static final int WATER_PRISON_DURATION_TICKS = 100;
    private static final int WATER_PRISON_CHAKRA_COST = 100;
    /**
     * Maximum reach, in blocks, of the ray used to pick a water prison target.
     */
    private static final double WATER_PRISON_RANGE = 16.0D;
    /**
     * Active prisons, updated and pruned in onServerTick; each holds live level and entity
     * references.
     */
    private static final List<WaterPrison> WATER_PRISONS = new ArrayList<>();
    private static final List<HiddenMistCloud> HIDDEN_MIST_CLOUDS = new ArrayList<>();
    private static final List<AshCloud> ASH_CLOUDS = new ArrayList<>();
    /**
     * The ash cloud ignites 60 ticks (3 seconds) after casting; tickAshCloud checks the 80-tick
     * expiry first, so expiry alone ends a cloud only if ignition has not already done so.
     */
    private static final int ASH_CLOUD_IGNITION_DELAY_TICKS = 60;

    private static final int ASH_CLOUD_MAX_DURATION_TICKS = 80;

    /**
     * Length of the ash cone along its cast direction; its radius grows 0.38 per block from 1.35,
     * reaching 5.91 at the far end.
     */
    private static final double ASH_CLOUD_LENGTH = 12.0D;

    /**
     * Damage dealt to entities inside the cloud on every tenth tick since the cast.
     */
    private static final float ASH_CLOUD_TICK_DAMAGE = 1.0f;

    /**
     * Damage dealt once to each entity caught by the ignition.
     */
    private static final float ASH_CLOUD_EXPLOSION_DAMAGE = 16.0f;

    /**
     * Mist lasts 300 ticks and is checked as a vertical cylinder of radius 20 inside a search box
     * 7 blocks high on each side of the centre.
     */
    private static final int HIDDEN_MIST_DURATION_TICKS = 300;

    private static final double HIDDEN_MIST_RADIUS = 20.0D;

    private static final double HIDDEN_MIST_HEIGHT = 7.0D;

    /**
     * Maximum forward distance, in blocks, at which Great Breakthrough hits a target.
     */
    private static final double GREAT_BREAKTHROUGH_RANGE = 28.0D;

    /**
     * Tangent of the 32-degree half-angle, about 0.625, computed once so the per-target cone test
     * is a multiply instead of a trig call.
     */
    private static final double GREAT_BREAKTHROUGH_TAN_HALF_ANGLE = Math.tan(Math.toRadians(32.0D));

    /**
     * Flat wind damage per target hit by Great Breakthrough.
     */
    private static final float GREAT_BREAKTHROUGH_DAMAGE = 9.0f;

    /**
     * Pending multi-shot barrages; onServerTick fires one shot per due tick until a barrage is
     * used up.
     */
    private static final List<VacuumBarrage> VACUUM_BARRAGES = new ArrayList<>();

    /**
     * Open Destruction's ray length; the first block hit shortens it.
     */
    private static final double OPEN_DESTRUCTION_RANGE = 34.0D;

    /**
     * Tangent of 25 degrees, about 0.466, so this cone is narrower than Great Breakthrough's.
     */
    private static final double OPEN_DESTRUCTION_TAN_HALF_ANGLE = Math.tan(Math.toRadians(25.0D));

    /**
     * Reference reserve: charge rate and disruption radius are scaled in units of 1000 chakra.
     */
    private static final int BASE_CHAKRA_CAPACITY = 1000;
    /**
     * Charge per tick for a 1000-chakra reserve before clan scaling.
     */
    private static final int BASE_CHAKRA_CHARGE_PER_TICK = 8;
    private static final String CHAKRA_DISRUPTION_PRESSED_TAG = "galdetra:chakra_disruption_pressed";
    /**
     * Ground pound state: ACTIVE while the move runs, AIRBORNE once the player has been off the
     * ground, TICKS counting ticks since it began.
     */
    private static final String GROUND_POUND_ACTIVE_TAG = "galdetra:ground_pound_active";
    private static final String GROUND_POUND_AIRBORNE_TAG = "galdetra:ground_pound_airborne";
    private static final String GROUND_POUND_PRESSED_TAG = "galdetra:ground_pound_pressed";
    private static final String GROUND_POUND_TICKS_TAG = "galdetra:ground_pound_ticks";
    /**
     * Horizontal radius of the landing blast; damage falls off with distance inside it.
     */
    private static final double GROUND_POUND_RADIUS = 5.0D;
    private static final float GROUND_POUND_DAMAGE = 10.0f;
    private static final String MUD_WALL_PRESSED_TAG = "galdetra:mud_wall_pressed";
    /**
     * Seven columns (three each side of centre) by five blocks high above the sampled ground, so a
     * wall has at most 35 blocks.
     */
    private static final int MUD_WALL_WIDTH = 7;
    private static final int MUD_WALL_HEIGHT = 5;
    /**
     * Placed wall blocks revert after 200 ticks (10 seconds).
     */
    private static final int MUD_WALL_DURATION_TICKS = 200;
    /**
     * Walls waiting for expiry, each with the block states it replaced so they can be put back.
     */
    private static final List<TemporaryMudWall> TEMPORARY_MUD_WALLS = new ArrayList<>();
    private static final String EARTH_DRAGON_PRESSED_TAG = "galdetra:earth_dragon_bullet_pressed";
    private static final String BOULDER_HURL_PRESSED_TAG = "galdetra:boulder_hurl_pressed";
    private static final String HARDENING_PRESSED_TAG = "galdetra:hardening_pressed";
    /**
     * Remaining hardening ticks; zero or absent means no hardening is running.
     */
    private static final String HARDENING_TICKS_TAG = "galdetra:hardening_ticks";
    private static final int HARDENING_DURATION_TICKS = 300;
    /**
     * Fixed ids let ensureModifier detect an existing modifier and let removeHardeningModifiers
     * remove exactly these two.
     */
    public static final UUID HARDENING_ARMOR_MODIFIER_ID =
            UUID.fromString("a8485930-9095-4ee5-b20e-18aadd44d252");
    static final UUID HARDENING_KNOCKBACK_MODIFIER_ID =
            UUID.fromString("fd0d8725-91f7-4a7c-b9ce-26285757d984");

    private ChakraEvents() {}

    /**
     * Per-player update that runs after the player's own tick.
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Acts once per tick at the END phase and only on the logical server, where chakra, NBT
        // and block changes are authoritative.
        if (event.phase != TickEvent.Phase.END) return;
        if (event.player.m_9236_().f_46443_) return;
        // Pending strike and Kamui entries are meant to live only within the tick they were made
        // in; dropping them here means a leftover entry cannot match a later hit.
        HAND_STRIKES.remove(event.player.m_20148_());
        KAMUI_STRIKES.remove(event.player.m_20148_());

        // Runs first, so a player who just picked up a kunai has the power, and can get the bar,
        // in this same tick.
        grantChakraFromKunai(event.player);

        // Looks up the chakra bar through the power handler; it is null when the player lacks the
        // power or the bar, and every helper that receives it handles null.
        EnergyBar chakra = PowerManager.getPowerHandler(event.player)
                .map(handler -> handler.getPowerHolders().get(CHAKRA_POWER))
                .map(holder -> holder.getEnergyBars().get("chakra"))
                .orElse(null);
        // A new bar starts full instead of empty; the persistent flag ensures this happens only
        // once per player.
        if (chakra != null && chakra.getMax() > 0
                && !event.player.getPersistentData().m_128471_(INITIALIZED_TAG)) {
            chakra.set(chakra.getMax());
            event.player.getPersistentData().m_128379_(INITIALIZED_TAG, true);
        }

        // Disruption needs the ability unlocked as well as enabled, while the toggles read below
        // only check enabled.
        boolean disruptionEnabled = PowerManager.getPowerHandler(event.player)
                .map(handler -> handler.getPowerHolders().get(CHAKRA_POWER))
                .map(holder -> holder.getAbilities().get("chakra_disruption"))
                .map(ability -> ability.isUnlocked() && ability.isEnabled()).orElse(false);
        handleChakraDisruption(event.player, disruptionEnabled);

        // Charging follows NormalChakra's charging state rather than an ability toggle.
        if (NormalChakra.isCharging(event.player)) chargeChakra(event.player, chakra);

        // While chidori is enabled the player gets a 5-tick effect at amplifier 1, re-applied
        // every tick so it lapses within 5 ticks after the toggle goes off; onyx chidori uses
        // amplifier 2.
        boolean chidoriActive = PowerManager.getPowerHandler(event.player)
                .map(handler -> handler.getPowerHolders().get(CHAKRA_POWER))
                .map(holder -> holder.getAbilities().get("chidori"))
                .map(ability -> ability.isEnabled()).orElse(false);
        if (chidoriActive) {
            event.player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 5, 1, false, false));
        }
        boolean onyxChidoriActive = PowerManager.getPowerHandler(event.player)
                .map(handler -> handler.getPowerHolders().get(CHAKRA_POWER))
                .map(holder -> holder.getAbilities().get("onyx_chidori"))
                .map(ability -> ability.isEnabled()).orElse(false);
        if (onyxChidoriActive) {
            event.player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 5, 2, false, false));
        }
        // Either chidori variant keeps a light block at the player's head; passing false takes it
        // away.
        updateChidoriLight(event.player, chidoriActive || onyxChidoriActive);
        // The raw enabled state is passed on every tick; handleGroundPound does its own edge
        // detection and carries the move on after release.
        boolean groundPoundPressed = PowerManager.getPowerHandler(event.player)
                .map(handler -> handler.getPowerHolders().get(CHAKRA_POWER))
                .map(holder -> holder.getAbilities().get("ground_pound"))
                .map(ability -> ability.isEnabled()).orElse(false);
        handleGroundPound(event.player, groundPoundPressed);

        // Like ground pound, the crystal shard and glacial impalement handlers get the enabled
        // state each tick and fire only on its rising edge.
        boolean crystalShardBurstPressed = PowerManager.getPowerHandler(event.player)
                .map(handler -> handler.getPowerHolders().get(CHAKRA_POWER))
                .map(holder -> holder.getAbilities().get("crystal_shard_burst"))
                .map(AbilityInstance::isEnabled).orElse(false);
        handleCrystalShardBurst(event.player, crystalShardBurstPressed);

        boolean glacialImpalementPressed = PowerManager.getPowerHandler(event.player)
                .map(handler -> handler.getPowerHolders().get(CHAKRA_POWER))
                .map(holder -> holder.getAbilities().get("glacial_impalement"))
                .map(AbilityInstance::isEnabled).orElse(false);
        handleGlacialImpalement(event.player, glacialImpalementPressed);

        // Whenever the vacuum blade flag is still set at the end of the tick, endVacuumBlade
        // strips the item tags, drops the reach modifier and clears the counters.
        if (event.player.getPersistentData().m_128471_(VACUUM_BLADE_ACTIVE_TAG)) endVacuumBlade(event.player);
    }

    /**
     * Edge-triggered: the stored flag mirrors enabled, and a cast happens only on the tick enabled
     * turns true after being false, and only for a ServerPlayer.
     */
    private static void handleChakraDisruption(Player player, boolean enabled) {
        CompoundTag data = player.getPersistentData();
        boolean wasEnabled = data.m_128471_(CHAKRA_DISRUPTION_PRESSED_TAG);
        if (enabled) data.m_128379_(CHAKRA_DISRUPTION_PRESSED_TAG, true);
        else data.m_128473_(CHAKRA_DISRUPTION_PRESSED_TAG);
        if (enabled && !wasEnabled && player instanceof ServerPlayer server) castChakraDisruption(server);
    }

    /**
     * Radius grows with the cube root of the reserve measured in thousands and is capped at 24:
     * 1000 chakra gives 4, 8000 gives 8, 27000 gives 12, and 216000 or more gives 24; negative
     * input clamps to 0 and so to radius 0.
     */
    static double chakraDisruptionRadius(int chakra) {
        return Math.min(24.0D, 4.0D * Math.cbrt(Math.max(0, chakra) / (double) BASE_CHAKRA_CAPACITY));
    }

    /**
     * Spends the whole chakra reserve in one blast whose radius, damage, knockback and sound all
     * follow scale = radius / 4. Returns false without spending anything when the caster is dead
     * or spectating, the ability is missing or locked, or the bar is null or empty.
     */
    static boolean castChakraDisruption(ServerPlayer player) {
        AbilityInstance ability = PowerManager.getPowerHandler(player)
                .map(handler -> handler.getPowerHolders().get(CHAKRA_POWER))
                .map(holder -> holder.getAbilities().get("chakra_disruption")).orElse(null);
        EnergyBar chakra = NormalChakra.get(player);
        if (!player.m_6084_() || player.m_5833_() || ability == null
                || !ability.isUnlocked() || chakra == null || chakra.get() <= 0) return false;
        // The reserve is read before draining because radius and damage both come from it.
        int reserve = chakra.get();
        double radius = chakraDisruptionRadius(reserve);
        double scale = radius / 4.0D;
        // Base damage is 8 × scale before mastery: 8000 chakra gives radius 8, scale 2, base 16.
        float damage = JutsuMastery.strength(player, "chakra", "chakra_disruption", (float)(8.0D * scale));
        Vec3 center = player.m_20191_().m_82399_();
        // The reserve is drained before targets are hit, so the cost is paid even if nothing is in
        // range.
        YachihokoJutsus.drainReserve(player, reserve);
        ServerLevel level = player.m_284548_();
        // Candidates come from a cube of half-size radius and are narrowed to enemies in line of
        // sight whose box touches the sphere, so the cube's corners don't count.
        for (LivingEntity target : level.m_6443_(LivingEntity.class, new AABB(center, center).m_82400_(radius),
                entity -> WaterReleaseJutsus.enemy(player, entity) && player.m_142582_(entity) && AbilityCollision.intersectsSphere(entity.m_20191_(), center, radius))) {
            // Knockback is applied only when the hurt call returns true, so targets that took no
            // damage are not pushed.
            if (target.m_6469_(JutsuDamage.typed(player.m_269291_().m_269104_(player, player), AbilityVisualProfile.Family.CHAKRA), damage)) {
                // Horizontal unit vector away from the centre; the push is min(3, 0.8 × scale)
                // sideways, e.g. 1.6 at scale 2, plus 0.2 upward.
                Vec3 outward = target.m_20191_().m_82399_().m_82546_(center).m_82542_(1.0D, 0.0D, 1.0D).m_82541_();
                target.m_5997_(outward.f_82479_ * Math.min(3.0D, 0.8D * scale), 0.2D,
                        outward.f_82481_ * Math.min(3.0D, 0.8D * scale));
                // Marks the target's velocity as changed so the push is sent to clients.
                target.f_19864_ = true;
            }
        }
        // The blast is drawn with the same radius used for the hit test.
        JutsuVisuals.send(player, JutsuVisuals.Shape.CHAKRA_DISRUPTION, center, center, 0x54BFFF, radius, 12);
        // Volume min(3, 0.8 + 0.4 × scale) and pitch max(0.55, 1.2 − 0.12 × scale), so bigger
        // blasts are louder and lower: scale 2 gives 1.6 and 0.96.
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11913_, SoundSource.PLAYERS,
                (float) Math.min(3.0D, 0.8D + scale * 0.4D), (float) Math.max(0.55D, 1.2D - scale * 0.12D));
        // Mastery is credited only after a cast has gone through.
        JutsuMastery.performed(player, CHAKRA_POWER, "chakra_disruption");
        return true;
    }

    /**
     * On the rising edge, fires 24 ice shards in a flat ring at 15-degree steps, starting 0.8
     * blocks out at 0.2 below eye height, each at speed 2.15 with no spread; this handler neither
     * checks nor spends chakra.
     */
    private static void handleCrystalShardBurst(Player player, boolean pressed) {
        CompoundTag data = player.getPersistentData();
        boolean wasPressed = data.m_128471_(CRYSTAL_SHARD_BURST_PRESSED_TAG);
        if (pressed) data.m_128379_(CRYSTAL_SHARD_BURST_PRESSED_TAG, true);
        else data.m_128473_(CRYSTAL_SHARD_BURST_PRESSED_TAG);
        // Stops if not pressed, already held last tick, or not running in a server level.
        if (!pressed || wasPressed || !(player.m_9236_() instanceof ServerLevel level)) return;

        double originY = player.m_20188_() - 0.20D;
        for (int i = 0; i < 24; i++) {
            double angle = Math.PI * 2.0D * i / 24.0D;
            IceShardEntity shard = new IceShardEntity(GaldeTra.ICE_SHARD.get(), level);
            shard.m_5602_(player);
            shard.m_6034_(player.m_20185_() + Math.cos(angle) * 0.8D,
                    originY, player.m_20189_() + Math.sin(angle) * 0.8D);
            shard.m_6686_(Math.cos(angle), 0.0D, Math.sin(angle), 2.15f, 0.0f);
            level.m_7967_(shard);
        }
        level.m_8767_(ParticleTypes.f_175821_, player.m_20185_(), originY,
                player.m_20189_(), 60, 1.10D, 0.35D, 1.10D, 0.08D);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11983_, SoundSource.PLAYERS, 1.20f, 1.45f);
    }

    /**
     * Raises ground spikes in a line ahead: rows 2, 4, …, 14 blocks out, one centred spike in rows
     * 1 and 2 and three spikes 1.35 apart in rows 3 to 7, so at most 17 spikes.
     */
    private static void handleGlacialImpalement(Player player, boolean pressed) {
        CompoundTag data = player.getPersistentData();
        boolean wasPressed = data.m_128471_(GLACIAL_IMPALEMENT_PRESSED_TAG);
        if (pressed) data.m_128379_(GLACIAL_IMPALEMENT_PRESSED_TAG, true);
        else data.m_128473_(GLACIAL_IMPALEMENT_PRESSED_TAG);
        if (!pressed || wasPressed || !(player.m_9236_() instanceof ServerLevel level)) return;

        // Only horizontal facing is used so looking up or down doesn't tilt the line; a straight
        // vertical look has no horizontal part and falls back to +Z.
        Vec3 forward = player.m_20154_().m_82542_(1.0D, 0.0D, 1.0D);
        if (forward.m_82556_() < 0.00001D) {
            forward = new Vec3(0.0D, 0.0D, 1.0D);
        }
        forward = forward.m_82541_();
        // Forward rotated a quarter turn in the horizontal plane, used for the lateral offsets.
        Vec3 side = new Vec3(-forward.f_82481_, 0.0D, forward.f_82479_);
        for (int row = 1; row <= 7; row++) {
            double distance = row * 2.0D;
            // Rows 1 and 2 have one column, later rows three, so the line widens with distance.
            int columns = row < 3 ? 1 : 3;
            for (int column = 0; column < columns; column++) {
                double lateral = columns == 1 ? 0.0D : (column - 1) * 1.35D;
                Vec3 point = player.m_20182_()
                        .m_82549_(forward.m_82490_(distance))
                        .m_82549_(side.m_82490_(lateral));
                // A ray from 4 blocks above to 6 below each point finds the surface; points with
                // no solid block in that 10-block span get no spike.
                HitResult ground = level.m_45547_(new ClipContext(point.m_82520_(0.0D, 4.0D, 0.0D),
                        point.m_82520_(0.0D, -6.0D, 0.0D), ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE, player));
                if (ground.m_6662_() == HitResult.Type.MISS) continue;
                IceGroundSpikeEntity spike = new IceGroundSpikeEntity(GaldeTra.ICE_GROUND_SPIKE.get(), level);
                spike.m_5602_(player);
                spike.m_6034_(point.f_82479_, ground.m_82450_().f_82480_, point.f_82481_);
                // atan2(−x, z) in degrees follows the game's yaw convention, so spikes face the
                // cast direction: forward (0,0,1) gives 0°, (1,0,0) gives −90°.
                spike.m_146922_((float) Math.toDegrees(Math.atan2(-forward.f_82479_, forward.f_82481_)));
                level.m_7967_(spike);
            }
        }
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11983_, SoundSource.PLAYERS, 1.50f, 0.75f);
    }

    /**
     * On the rising edge with at least 2 chakra, tags a held item that grants attack damage in the
     * main hand and starts a 240-tick timer. Each later call drains 2 chakra, counts down, keeps
     * the reach bonus and particles going, and ends the blade when the player dies, the held stack
     * no longer carries the tag, chakra runs short or the timer runs out.
     */
    private static void handleVacuumBlade(Player player, boolean pressed, EnergyBar chakra) {
        CompoundTag data = player.getPersistentData();
        boolean wasPressed = data.m_128471_(VACUUM_BLADE_PRESSED_TAG);
        data.m_128379_(VACUUM_BLADE_PRESSED_TAG, pressed);

        if (pressed && !wasPressed && !data.m_128471_(VACUUM_BLADE_ACTIVE_TAG)
                && chakra != null && chakra.get() >= VACUUM_BLADE_CHAKRA_PER_TICK) {
            ItemStack held = player.m_21205_();
            // Only stacks whose main-hand modifiers include attack damage qualify, so an empty
            // hand or an item without that modifier can't be enchanted.
            if (!held.m_41619_() && held.m_41638_(EquipmentSlot.MAINHAND).containsKey(Attributes.f_22281_)) {
                held.m_41784_().m_128379_(VACUUM_BLADE_ITEM_TAG, true);
                data.m_128379_(VACUUM_BLADE_ACTIVE_TAG, true);
                data.m_128405_(VACUUM_BLADE_TICKS_TAG, VACUUM_BLADE_DURATION_TICKS);
            }
        }

        if (!data.m_128471_(VACUUM_BLADE_ACTIVE_TAG)) return;

        int ticks = data.m_128451_(VACUUM_BLADE_TICKS_TAG);
        // Checked every call: switching to another stack makes hasVacuumBlade false and ends the
        // blade at once.
        if (!player.m_6084_() || !hasVacuumBlade(player.m_21205_()) || chakra == null
                || chakra.get() < VACUUM_BLADE_CHAKRA_PER_TICK || ticks <= 0) {
            endVacuumBlade(player);
            return;
        }

        // The drain happens before the countdown, so the last tick is paid for like the others.
        chakra.set(chakra.get() - VACUUM_BLADE_CHAKRA_PER_TICK);
        data.m_128405_(VACUUM_BLADE_TICKS_TAG, ticks - 1);
        updateVacuumBladeReach(player, true);
        spawnVacuumBladeParticles(player);
        // ticks == 1 means this call used the last tick, so a start at 240 gives exactly 240
        // draining calls.
        if (chakra.get() <= 0 || ticks == 1) endVacuumBlade(player);
    }

    /**
     * Recognises an enchanted stack from its own tag, which lets onVacuumBladeHit work from the
     * attacker's main-hand item alone.
     */
    private static boolean hasVacuumBlade(ItemStack stack) {
        return !stack.m_41619_() && stack.m_41784_().m_128471_(VACUUM_BLADE_ITEM_TAG);
    }

    private static void spawnVacuumBladeParticles(Player player) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        // A point 0.75 ahead of the eyes and 0.45 lower stands in for the hand; the particle count
        // alternates 3 and 1 by tick parity.
        Vec3 hand = player.m_146892_().m_82549_(player.m_20154_().m_82490_(0.75D)).m_82520_(0.0D, -0.45D, 0.0D);
        level.m_8767_(ParticleTypes.f_123796_, hand.f_82479_, hand.f_82480_, hand.f_82481_,
                player.f_19797_ % 2 == 0 ? 3 : 1, 0.16D, 0.25D, 0.16D, 0.018D);
        level.m_8767_(ParticleTypes.f_123783_, hand.f_82479_, hand.f_82480_, hand.f_82481_, 1, 0.12D, 0.20D, 0.12D, 0.01D);
        // Extra burst on the first tick of an arm swing.
        if (player.f_20911_ && player.f_20913_ == 1) {
            Vec3 burst = player.m_146892_().m_82549_(player.m_20154_().m_82490_(1.25D));
            level.m_8767_(ParticleTypes.f_123796_, burst.f_82479_, burst.f_82480_, burst.f_82481_, 28, 0.45D, 0.45D, 0.45D, 0.15D);
        }
    }

    /**
     * Strips the tag from every slot of the player's container menu and every inventory slot,
     * since the tagged stack may have moved, then removes the reach bonus and the flags; when no
     * blade is running, each step just finds nothing to remove.
     */
    private static void endVacuumBlade(Player player) {
        CompoundTag data = player.getPersistentData();
        for (Slot slot : player.f_36096_.f_38839_) removeVacuumBladeTag(slot.m_7993_());
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) removeVacuumBladeTag(player.m_150109_().m_8020_(slot));
        updateVacuumBladeReach(player, false);
        data.m_128473_(VACUUM_BLADE_ACTIVE_TAG);
        data.m_128473_(VACUUM_BLADE_TICKS_TAG);
    }

    private static void removeVacuumBladeTag(ItemStack stack) {
        // Only stacks that already carry a tag are touched.
        if (!stack.m_41619_() && stack.m_41782_()) stack.m_41783_().m_128473_(VACUUM_BLADE_ITEM_TAG);
    }

    /**
     * Adds +0.75 entity reach when active and removes it when not; checking for the existing
     * modifier first keeps at most one copy on the player.
     */
    private static void updateVacuumBladeReach(Player player, boolean active) {
        AttributeInstance reach = player.m_21051_(ForgeMod.ENTITY_REACH.get());
        if (reach == null) return;
        AttributeModifier existing = reach.m_22111_(VACUUM_BLADE_REACH_MODIFIER_ID);
        if (!active && existing != null) reach.m_22130_(existing);
        else if (active && existing == null) reach.m_22118_(new AttributeModifier(VACUUM_BLADE_REACH_MODIFIER_ID,
                "Vacuum Blade reach", 0.75D, AttributeModifier.Operation.ADDITION));
    }

    /**
     * Advances global jutsu state once per server tick at the END phase; each removeIf lambda both
     * updates its entry and returns true to drop it.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        WATER_PRISONS.removeIf(prison -> {
            LivingEntity target = prison.target();
            // A prison ends when its target is dead, removed, in another level or past the expiry
            // time; its blocks are restored before the entry is dropped.
            if (!target.m_6084_() || target.m_213877_()
                    || target.m_9236_() != prison.level()
                    || prison.level().m_46467_() >= prison.expiresAt()) {
                restoreWaterPrison(prison);
                return true;
            }
            Vec3 current = target.m_20182_();
            // Each tick pulls the target 55% of the way to the anchor: 1 block away leaves 0.45,
            // then about 0.2; within 0.05 blocks (0.0025 squared) it snaps onto the anchor.
            Vec3 offset = prison.anchor().m_82546_(current);
            Vec3 pulled = offset.m_82556_() < 0.0025D ? prison.anchor()
                    : current.m_82549_(offset.m_82490_(0.55D));
            target.m_6021_(pulled.f_82479_, pulled.f_82480_, pulled.f_82481_);
            // Zeroing velocity and fall distance stops the target building momentum or fall damage
            // while held; the 3-tick amplifier-255 effect is re-applied every tick, so it fades
            // soon after release.
            target.m_20256_(Vec3.f_82478_);
            target.f_19789_ = 0.0f;
            target.f_19864_ = true;
            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 3, 255, false, false, false));
            spawnWaterPrisonSphere(prison.level(), target, prison.anchor());
            return false;
        });
        TEMPORARY_MUD_WALLS.removeIf(wall -> {
            // Walls wait for their expiry time, then revert only positions that still hold the
            // wall's block state, leaving blocks changed since then alone; flag 3 sends the change
            // to clients with block updates.
            if (wall.level().m_46467_() < wall.expiresAt()) return false;
            for (Map.Entry<BlockPos, BlockState> entry : wall.replacedStates().entrySet()) {
                if (wall.level().m_8055_(entry.getKey()).equals(wall.wallState()))
                    wall.level().m_7731_(entry.getKey(), entry.getValue(), 3);
            }
            return true;
        });
        HIDDEN_MIST_CLOUDS.removeIf(mist -> {
            if (mist.level().m_46467_() >= mist.expiresAt()) return true;
            // The box spans ±20 horizontally and ±7 vertically; the squared horizontal distance
            // test then trims it to a cylinder.
            AABB area = new AABB(mist.center(), mist.center()).m_82377_(
                    HIDDEN_MIST_RADIUS, HIDDEN_MIST_HEIGHT, HIDDEN_MIST_RADIUS);
            for (LivingEntity entity : mist.level().m_6443_(LivingEntity.class, area, LivingEntity::m_6084_)) {
                double horizontalDistance = entity.m_20182_().m_82546_(mist.center())
                        .m_82542_(1.0D, 0.0D, 1.0D).m_82556_();
                if (horizontalDistance <= HIDDEN_MIST_RADIUS * HIDDEN_MIST_RADIUS) {
                    // An 8-tick effect refreshed every tick, so it ends within 8 ticks of leaving
                    // the mist or of the mist expiring.
                    entity.m_7292_(new MobEffectInstance(GaldeTra.HIDDEN_MIST.get(),
                            8, 0, false, false, false));
                }
            }
            // Mist particles are sent only on every third game tick.
            if (mist.level().m_46467_() % 3L == 0L) {
                mist.level().m_8767_(ParticleTypes.f_123796_, mist.center().f_82479_,
                        mist.center().f_82480_ + 2.0D, mist.center().f_82481_,
                        30, 11.0D, 2.8D, 11.0D, 0.01D);
            }
            return false;
        });
        // Ash clouds and barrages use named helpers that return true when their entry is finished.
        ASH_CLOUDS.removeIf(ChakraEvents::tickAshCloud);
        VACUUM_BARRAGES.removeIf(ChakraEvents::tickVacuumBarrage);
    }

    /**
     * Edge-triggered like the others, and only in a server level; the mist itself is produced by
     * castHiddenMist.
     */
    private static void handleHiddenMist(Player player, boolean pressed) {
        boolean wasPressed = player.getPersistentData().m_128471_(HIDDEN_MIST_PRESSED_TAG);
        player.getPersistentData().m_128379_(HIDDEN_MIST_PRESSED_TAG, pressed);
        if (!pressed || wasPressed || !(player.m_9236_() instanceof ServerLevel level)) return;
        castHiddenMist(player);
    }

    /**
     * Entry point for casters other than this handler; the work is done in
     * WaterReleaseJutsus.mist.
     */
    static void castHiddenMist(LivingEntity caster) {
        WaterReleaseJutsus.mist(caster);
    }

    /**
     * Wind cone: a box along the look ray, widened by range × tan, is searched first; each target
     * is then projected onto the look axis and kept if 0 < d ≤ 28 and its distance from the axis
     * is within 0.75 + d × tan(32°), e.g. about 7.0 at d = 10.
     */
    private static void handleGreatBreakthrough(Player player, boolean pressed) {
        boolean wasPressed = player.getPersistentData().m_128471_(GREAT_BREAKTHROUGH_PRESSED_TAG);
        player.getPersistentData().m_128379_(GREAT_BREAKTHROUGH_PRESSED_TAG, pressed);
        if (!pressed || wasPressed || !(player.m_9236_() instanceof ServerLevel level)) return;

        Vec3 look = player.m_20154_().m_82541_();
        // The cone starts 0.3 ahead of the eyes and 0.16 below them.
        Vec3 mouth = player.m_146892_().m_82549_(look.m_82490_(0.30D)).m_82520_(0.0D, -0.16D, 0.0D);
        AABB searchArea = new AABB(mouth, mouth.m_82549_(look.m_82490_(GREAT_BREAKTHROUGH_RANGE)))
                .m_82400_(GREAT_BREAKTHROUGH_RANGE * GREAT_BREAKTHROUGH_TAN_HALF_ANGLE);
        for (LivingEntity target : level.m_6443_(LivingEntity.class, searchArea,
                entity -> entity != player && entity.m_6084_())) {
            Vec3 targetCenter = target.m_20191_().m_82399_();
            Vec3 relative = targetCenter.m_82546_(mouth);
            double forwardDistance = relative.m_82526_(look);
            if (forwardDistance <= 0.0D || forwardDistance > GREAT_BREAKTHROUGH_RANGE) continue;
            double coneRadius = 0.75D + forwardDistance * GREAT_BREAKTHROUGH_TAN_HALF_ANGLE;
            // |relative|² − d² is the squared distance from the axis, compared with the squared
            // radius so no square root is needed.
            double perpendicularSquared = relative.m_82556_() - forwardDistance * forwardDistance;
            if (perpendicularSquared > coneRadius * coneRadius) continue;
            // Targets inside the cone but behind a block are skipped.
            if (!hasClearWindPath(player, mouth, targetCenter)) continue;

            if (target.m_6469_(JutsuDamage.typed(player.m_269291_().m_269104_(player, player),
                            AbilityVisualProfile.Family.WIND), GREAT_BREAKTHROUGH_DAMAGE)) {
                // Knockback is 1.4 + 2.2 × (1 − d/28): 3.6 point-blank, 2.5 at 14 blocks, 1.4 at
                // full range; the vertical part is raised to at least 0.18 before re-normalising,
                // so targets are lifted.
                double distanceFactor = 1.0D - forwardDistance / GREAT_BREAKTHROUGH_RANGE;
                double strength = 1.4D + 2.2D * distanceFactor;
                Vec3 away = targetCenter.m_82546_(mouth).m_82541_();
                Vec3 launch = new Vec3(away.f_82479_, Math.max(0.18D, away.f_82480_ + 0.22D), away.f_82481_)
                        .m_82541_().m_82490_(strength);
                target.m_20256_(launch);
                target.f_19864_ = true;
                level.m_8767_(ParticleTypes.f_123759_, targetCenter.f_82479_, targetCenter.f_82480_,
                        targetCenter.f_82481_, 14, 0.45D, 0.65D, 0.45D, 0.12D);
            }
        }
        // Puffs every 2.25 blocks, widening with distance; the second call uses count 0, so its
        // offsets act as a velocity along the look at 0.38 per tick.
        for (double distance = 1.0D; distance <= GREAT_BREAKTHROUGH_RANGE; distance += 2.25D) {
            Vec3 center = mouth.m_82549_(look.m_82490_(distance));
            double spread = 0.20D + distance * GREAT_BREAKTHROUGH_TAN_HALF_ANGLE * 0.45D;
            level.m_8767_(ParticleTypes.f_123796_, center.f_82479_, center.f_82480_, center.f_82481_,
                    8, spread, spread * 0.7D, spread, 0.13D);
            level.m_8767_(ParticleTypes.f_123796_, center.f_82479_, center.f_82480_, center.f_82481_,
                    0, look.f_82479_ * 0.38D, look.f_82480_ * 0.38D, look.f_82481_ * 0.38D, 1.0D);
        }
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11893_, SoundSource.PLAYERS, 1.20f, 0.80f);
    }

    /**
     * Clear when the block ray misses, or when its hit is not meaningfully nearer than the end:
     * squared distances are compared with 0.25 slack, so for an end 10 blocks away (100) a hit at
     * 9.99 (≈99.8 + 0.25) passes but a hit at 9.9 (98.01 + 0.25) blocks.
     */
    private static boolean hasClearWindPath(Player caster, Vec3 start, Vec3 end) {
        HitResult hit = caster.m_9236_().m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, caster));
        return hit.m_6662_() == HitResult.Type.MISS
                || start.m_82557_(hit.m_82450_()) + 0.25D
                >= start.m_82557_(end);
    }

    /**
     * Removing the caster's previous barrage first means a new press restarts the six shots
     * instead of stacking a second barrage.
     */
    private static void handleVacuumSerialWaves(Player player, boolean pressed) {
        boolean wasPressed = player.getPersistentData().m_128471_(VACUUM_SERIAL_WAVES_PRESSED_TAG);
        player.getPersistentData().m_128379_(VACUUM_SERIAL_WAVES_PRESSED_TAG, pressed);
        if (!pressed || wasPressed || !(player.m_9236_() instanceof ServerLevel level)) return;
        VACUUM_BARRAGES.removeIf(barrage -> barrage.caster == player);
        // Six shots, the first due at the current game time.
        VACUUM_BARRAGES.add(new VacuumBarrage(player, level, 6, level.m_46467_()));
    }

    /**
     * Returns true to remove the barrage: it ends early if the caster is dead, removed or in
     * another level. Each due tick fires one wave from the caster's current mouth and look, so the
     * player can aim during the barrage.
     */
    private static boolean tickVacuumBarrage(VacuumBarrage barrage) {
        Player player = barrage.caster;
        if (!player.m_6084_() || player.m_213877_() || player.m_9236_() != barrage.level) return true;
        if (barrage.level.m_46467_() < barrage.nextShotAt) return false;

        Vec3 direction = player.m_20154_().m_82541_();
        Vec3 mouth = player.m_146892_().m_82549_(direction.m_82490_(0.35D)).m_82520_(0.0D, -0.16D, 0.0D);
        VacuumWaveEntity wave = new VacuumWaveEntity(GaldeTra.VACUUM_WAVE.get(), barrage.level);
        wave.m_5602_(player);
        wave.m_6034_(mouth.f_82479_, mouth.f_82480_, mouth.f_82481_);
        wave.m_6686_(direction.f_82479_, direction.f_82480_, direction.f_82481_, 2.10f, 0.0f);
        barrage.level.m_7967_(wave);
        barrage.level.m_8767_(ParticleTypes.f_123759_, mouth.f_82479_, mouth.f_82480_, mouth.f_82481_,
                7, 0.18D, 0.18D, 0.18D, 0.05D);
        barrage.level.m_5594_(null, player.m_20183_(), SoundEvents.f_12473_,
                SoundSource.PLAYERS, 0.65f, 0.80f + barrage.shotsRemaining * 0.04f);

        barrage.shotsRemaining--;
        // Shots fall at the cast tick and then +2, +4, +6, +8 and +10 ticks.
        barrage.nextShotAt += 2L;
        return barrage.shotsRemaining <= 0;
    }

    /**
     * A wind cone cut short by the first block on a 34-block ray; its effective range is the
     * distance to that impact point, and its radius is 1.25 + d × tan(25°).
     */
    private static void handleOpenDestruction(Player player, boolean pressed) {
        boolean wasPressed = player.getPersistentData().m_128471_(OPEN_DESTRUCTION_PRESSED_TAG);
        player.getPersistentData().m_128379_(OPEN_DESTRUCTION_PRESSED_TAG, pressed);
        if (!pressed || wasPressed || !(player.m_9236_() instanceof ServerLevel level)) return;

        Vec3 look = player.m_20154_().m_82541_();
        Vec3 mouth = player.m_146892_().m_82549_(look.m_82490_(0.35D)).m_82520_(0.0D, -0.16D, 0.0D);
        Vec3 intendedEnd = mouth.m_82549_(look.m_82490_(OPEN_DESTRUCTION_RANGE));
        HitResult obstruction = level.m_45547_(new ClipContext(mouth, intendedEnd, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player));
        Vec3 impact = obstruction.m_6662_() == HitResult.Type.MISS ? intendedEnd : obstruction.m_82450_();
        double effectiveRange = mouth.m_82554_(impact);
        double maximumRadius = 1.25D + effectiveRange * OPEN_DESTRUCTION_TAN_HALF_ANGLE;
        // The box is widened by the radius at the far end, the largest the cone gets.
        AABB searchArea = new AABB(mouth, impact).m_82400_(maximumRadius);

        for (LivingEntity target : level.m_6443_(LivingEntity.class, searchArea,
                entity -> entity != player && entity.m_6084_())) {
            Vec3 targetCenter = target.m_20191_().m_82399_();
            Vec3 relative = targetCenter.m_82546_(mouth);
            double forwardDistance = relative.m_82526_(look);
            // Targets behind the mouth or beyond the impact point are excluded.
            if (forwardDistance <= 0.0D || forwardDistance > effectiveRange) continue;
            double radius = 1.25D + forwardDistance * OPEN_DESTRUCTION_TAN_HALF_ANGLE;
            double perpendicular = Math.sqrt(Math.max(0.0D, relative.m_82556_()
                    - forwardDistance * forwardDistance));
            if (perpendicular > radius || !hasClearWindPath(player, mouth, targetCenter)) continue;

            // damage = 12 + 14 × centreFactor, with centreFactor = 1 − perpendicular / radius: 26
            // on the axis, 12 at the edge; e.g. d = 10 gives radius ≈ 5.91, and 3 blocks off axis
            // gives factor ≈ 0.49 and damage ≈ 18.9.
            double centerFactor = 1.0D - perpendicular / radius;
            float damage = (float) (12.0D + 14.0D * centerFactor);
            if (target.m_6469_(JutsuDamage.typed(player.m_269291_().m_269104_(player, player),
                            AbilityVisualProfile.Family.WIND), damage)) {
                Vec3 away = targetCenter.m_82546_(mouth);
                // Guards against a zero vector when the target's centre sits on the mouth point.
                if (away.m_82556_() < 0.0001D) away = look;
                double strength = 2.0D + 3.0D * centerFactor;
                Vec3 launch = away.m_82541_().m_82490_(strength);
                // Velocity is replaced, not added to, with at least 0.55 upward.
                target.m_20334_(launch.f_82479_, Math.max(0.55D, launch.f_82480_ + 0.50D),
                        launch.f_82481_);
                target.f_19864_ = true;
                level.m_8767_(ParticleTypes.f_123759_, targetCenter.f_82479_, targetCenter.f_82480_,
                        targetCenter.f_82481_, 22, 0.75D, 0.90D, 0.75D, 0.20D);
            }
        }

        // Puffs every 1.75 blocks up to the effective range, spreading wider with distance.
        for (double distance = 0.75D; distance <= effectiveRange; distance += 1.75D) {
            Vec3 center = mouth.m_82549_(look.m_82490_(distance));
            double spread = 0.35D + distance * OPEN_DESTRUCTION_TAN_HALF_ANGLE * 0.55D;
            level.m_8767_(ParticleTypes.f_123796_, center.f_82479_, center.f_82480_, center.f_82481_,
                    14, spread, spread * 0.75D, spread, 0.22D);
            level.m_8767_(ParticleTypes.f_123759_, center.f_82479_, center.f_82480_, center.f_82481_,
                    5, spread * 0.65D, spread * 0.50D, spread * 0.65D, 0.18D);
        }
        spawnOpenDestructionImpact(level, impact, look);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11893_, SoundSource.PLAYERS, 2.00f, 0.55f);
        level.m_5594_(null, BlockPos.m_274446_(impact), SoundEvents.f_11913_,
                SoundSource.PLAYERS, 1.80f, 0.70f);
    }

    /**
     * Two large clouds at the impact point, then 40 particles fired outward in a ring in the plane
     * across the direction; count 0 makes each offset that particle's velocity.
     */
    private static void spawnOpenDestructionImpact(ServerLevel level, Vec3 impact, Vec3 direction) {
        level.m_8767_(ParticleTypes.f_123796_, impact.f_82479_, impact.f_82480_, impact.f_82481_,
                140, 4.0D, 4.0D, 4.0D, 0.35D);
        level.m_8767_(ParticleTypes.f_123759_, impact.f_82479_, impact.f_82480_, impact.f_82481_,
                90, 3.0D, 3.0D, 3.0D, 0.30D);
        Vec3 side = new Vec3(-direction.f_82481_, 0.0D, direction.f_82479_);
        // A vertical direction has no horizontal perpendicular, so +X is used instead.
        if (side.m_82556_() < 0.0001D) side = new Vec3(1.0D, 0.0D, 0.0D);
        side = side.m_82541_();
        // up = direction × side, so side and up span the ring's plane.
        Vec3 up = direction.m_82537_(side).m_82541_();
        for (int i = 0; i < 40; i++) {
            double angle = Math.PI * 2.0D * i / 40.0D;
            Vec3 velocity = side.m_82490_(Math.cos(angle) * 0.95D)
                    .m_82549_(up.m_82490_(Math.sin(angle) * 0.95D));
            level.m_8767_(ParticleTypes.f_123796_, impact.f_82479_, impact.f_82480_, impact.f_82481_,
                    0, velocity.f_82479_, velocity.f_82480_, velocity.f_82481_, 1.0D);
        }
    }

    /**
     * On the rising edge, samples ground 3 blocks ahead and builds a wall across the facing from
     * that block's state. The cast stops if no ground is found within 8 blocks down or the block
     * is rejected by canUseEarthReleaseOn. Only replaceable positions are filled, their originals
     * are kept for the timed restore, and a wall with no placed blocks is not registered.
     */
    private static void handleMudWall(Player player, boolean pressed) {
        boolean wasPressed = player.getPersistentData().m_128471_(MUD_WALL_PRESSED_TAG);
        player.getPersistentData().m_128379_(MUD_WALL_PRESSED_TAG, pressed);
        if (!pressed || wasPressed) return;
        // The cast requires a server level and throws on any other.
        ServerLevel level = (ServerLevel) player.m_9236_();
        Direction forward = player.m_6350_();
        // A quarter turn from the facing, so the wall runs across the player's path.
        Direction sideways = forward.m_122427_();
        BlockPos ground = findTerrainGround(player, 3);
        if (ground == null) return;
        BlockState sampledState = level.m_8055_(ground);
        if (!canUseEarthReleaseOn(player, sampledState)) return;
        // When the sampled block matches the one checked here, the wall uses the default state of
        // the other block instead of the sampled state.
        BlockState wallState = sampledState.m_60713_(Blocks.f_50440_)
                ? Blocks.f_50493_.m_49966_() : sampledState;

        int halfWidth = MUD_WALL_WIDTH / 2;
        int placed = 0;
        Map<BlockPos, BlockState> replacedStates = new HashMap<>();
        for (int side = -halfWidth; side <= halfWidth; side++) {
            BlockPos columnBase = ground.m_5484_(sideways, side);
            for (int height = 1; height <= MUD_WALL_HEIGHT; height++) {
                BlockPos wallPosition = columnBase.m_6630_(height);
                BlockState replacedState = level.m_8055_(wallPosition);
                if (replacedState.m_247087_() && level.m_7731_(wallPosition, wallState, 3)) {
                    // The position is stored as an immutable key for the restore map.
                    replacedStates.put(wallPosition.m_7949_(), replacedState);
                    placed++;
                }
            }
        }
        if (placed <= 0) return;
        TEMPORARY_MUD_WALLS.add(new TemporaryMudWall(level, level.m_46467_() + MUD_WALL_DURATION_TICKS,
                replacedStates, wallState));
        BlockPos center = ground.m_6630_(2);
        level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, wallState),
                center.m_123341_() + 0.5D, center.m_123342_() + 0.5D, center.m_123343_() + 0.5D,
                70, 3.2D, 2.3D, 0.35D, 0.12D);
        level.m_5594_(null, ground, SoundEvents.f_11913_, SoundSource.PLAYERS, 1.0F, 0.75F);
    }

    /**
     * On the rising edge, spawns the dragon head on top of the ground block 3 ahead, facing the
     * player's yaw and pitch and carrying an item of that block; a block with no item form falls
     * back to the block given here.
     */
    private static void handleEarthDragonBullet(Player player, boolean pressed) {
        boolean wasPressed = player.getPersistentData().m_128471_(EARTH_DRAGON_PRESSED_TAG);
        player.getPersistentData().m_128379_(EARTH_DRAGON_PRESSED_TAG, pressed);
        if (!pressed || wasPressed) return;
        BlockPos ground = findTerrainGround(player, 3);
        if (ground == null) return;
        ServerLevel level = (ServerLevel) player.m_9236_();
        BlockState earthState = level.m_8055_(ground);
        if (!canUseEarthReleaseOn(player, earthState)) return;
        ItemStack earthItem = new ItemStack(earthState.m_60734_().m_5456_());
        if (earthItem.m_41619_()) earthItem = new ItemStack(Blocks.f_50493_);
        EarthDragonHeadEntity head = GaldeTra.EARTH_DRAGON_HEAD.get().m_20615_(level);
        // Entity creation can return null, in which case nothing is spawned.
        if (head == null) return;
        head.setOwner(player);
        head.setEarthItem(earthItem);
        head.m_7678_(ground.m_123341_() + 0.5D, ground.m_123342_() + 1.0D, ground.m_123343_() + 0.5D,
                player.m_146908_(), player.m_146909_());
        level.m_7967_(head);
        level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, earthState),
                head.m_20185_(), head.m_20186_() + 0.7D, head.m_20189_(), 40, 0.8D, 0.6D, 0.8D, 0.12D);
        level.m_5594_(null, ground, SoundEvents.f_11913_, SoundSource.PLAYERS, 1.0F, 0.70F);
    }

    /**
     * On the rising edge, samples ground 2 ahead, then throws a boulder made of that block from a
     * point 1 block along the look, starting 0.2 below eye height, at 1.5 × the look vector.
     */
    private static void handleBoulderHurl(Player player, boolean pressed) {
        boolean wasPressed = player.getPersistentData().m_128471_(BOULDER_HURL_PRESSED_TAG);
        player.getPersistentData().m_128379_(BOULDER_HURL_PRESSED_TAG, pressed);
        if (!pressed || wasPressed) return;
        BlockPos ground = findTerrainGround(player, 2);
        if (ground == null) return;
        ServerLevel level = (ServerLevel) player.m_9236_();
        BlockState earthState = level.m_8055_(ground);
        if (!canUseEarthReleaseOn(player, earthState)) return;
        if (earthState.m_60713_(Blocks.f_50440_)) earthState = Blocks.f_50493_.m_49966_();
        ItemStack earthItem = new ItemStack(earthState.m_60734_().m_5456_());
        if (earthItem.m_41619_()) earthItem = new ItemStack(Blocks.f_50493_);
        EarthDragonBulletEntity boulder = GaldeTra.EARTH_DRAGON_BULLET.get().m_20615_(level);
        if (boulder == null) return;
        Vec3 direction = player.m_20154_().m_82541_();
        boulder.m_5602_(player);
        boulder.setEarthItem(earthItem);
        boulder.setBoulder(true);
        boulder.m_7678_(player.m_20185_() + direction.f_82479_, player.m_20188_() - 0.2D + direction.f_82480_,
                player.m_20189_() + direction.f_82481_, player.m_146908_(), player.m_146909_());
        boulder.m_20256_(direction.m_82490_(1.5D));
        level.m_7967_(boulder);
        level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, earthState),
                ground.m_123341_() + 0.5D, ground.m_123342_() + 1.0D, ground.m_123343_() + 0.5D,
                24, 0.6D, 0.25D, 0.6D, 0.10D);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_12442_, SoundSource.PLAYERS, 1.0F, 0.65F);
    }

    /**
     * Starts only when no time remains, so a running hardening can't be refreshed early. While
     * time remains, each call ensures +8 armour and +0.75 knockback resistance, sends particles
     * every 5 ticks and counts down, removing the modifiers at zero; the 300-tick effect matches
     * the counter's length.
     */
    private static void handleHardening(Player player, boolean pressed) {
        CompoundTag data = player.getPersistentData();
        boolean wasPressed = data.m_128471_(HARDENING_PRESSED_TAG);
        data.m_128379_(HARDENING_PRESSED_TAG, pressed);
        int remainingTicks = data.m_128451_(HARDENING_TICKS_TAG);
        if (pressed && !wasPressed && remainingTicks <= 0) {
            remainingTicks = HARDENING_DURATION_TICKS;
            data.m_128405_(HARDENING_TICKS_TAG, remainingTicks);
            player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, HARDENING_DURATION_TICKS,
                    1, false, false, true));
            player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12447_,
                    SoundSource.PLAYERS, 0.9F, 0.70F);
        }
        // With no time left, every call removes the modifiers, which clears them even if the
        // counter was lost.
        if (remainingTicks <= 0) {
            removeHardeningModifiers(player);
            return;
        }
        ensureModifier(player.m_21051_(Attributes.f_22284_), HARDENING_ARMOR_MODIFIER_ID,
                "galdetra.hardening_armor", 8.0D);
        ensureModifier(player.m_21051_(Attributes.f_22278_), HARDENING_KNOCKBACK_MODIFIER_ID,
                "galdetra.hardening_knockback_resistance", 0.75D);
        if (player.f_19797_ % 5 == 0 && player.m_9236_() instanceof ServerLevel server) {
            server.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50069_.m_49966_()),
                    player.m_20185_(), player.m_20186_() + player.m_20206_() * 0.5D, player.m_20189_(),
                    3, 0.35D, 0.65D, 0.35D, 0.015D);
        }
        // Pre-decrement: a start at 300 gives 300 calls with the modifiers applied.
        if (--remainingTicks <= 0) {
            data.m_128473_(HARDENING_TICKS_TAG);
            removeHardeningModifiers(player);
        } else data.m_128405_(HARDENING_TICKS_TAG, remainingTicks);
    }

    /**
     * Adds the modifier only if none with that id is present; the attribute instance rejects a
     * second modifier with the same id.
     */
    private static void ensureModifier(AttributeInstance attribute, UUID id, String name, double amount) {
        if (attribute != null && attribute.m_22111_(id) == null) {
            attribute.m_22118_(new AttributeModifier(id, name, amount, AttributeModifier.Operation.ADDITION));
        }
    }

    private static void removeHardeningModifiers(Player player) {
        AttributeInstance armor = player.m_21051_(Attributes.f_22284_);
        AttributeInstance knockback = player.m_21051_(Attributes.f_22278_);
        if (armor != null) armor.m_22120_(HARDENING_ARMOR_MODIFIER_ID);
        if (knockback != null) knockback.m_22120_(HARDENING_KNOCKBACK_MODIFIER_ID);
    }

    /**
     * Samples `distance` blocks ahead of the feet in the horizontal facing, then scans that block
     * and the 8 below it, returning the first acceptable ground or null.
     */
    private static BlockPos findTerrainGround(Player player, int distance) {
        BlockPos samplePosition = player.m_20183_().m_5484_(player.m_6350_(), distance);
        for (int depth = 0; depth <= 8; depth++) {
            BlockPos candidate = samplePosition.m_6625_(depth);
            BlockState state = player.m_9236_().m_8055_(candidate);
            // The three snow-cover blocks are passed over so the search reaches the block beneath
            // them.
            boolean snowCover = state.m_60713_(Blocks.f_50125_)
                    || state.m_60713_(Blocks.f_50127_) || state.m_60713_(Blocks.f_152499_);
            // Ground must not be air, must hold no fluid and must pass the final state check.
            if (!snowCover && !state.m_60795_() && state.m_60819_().m_76178_()
                    && state.m_60815_()) return candidate;
        }
        return null;
    }

    /**
     * Rejects two block types with a dust-release message and four ice types with an ice message,
     * both shown on the action bar; anything else is allowed.
     */
    private static boolean canUseEarthReleaseOn(Player player, BlockState state) {
        if (state.m_60713_(Blocks.f_49992_) || state.m_60713_(Blocks.f_49993_)) {
            player.m_5661_(Component.m_237115_("message.galdetra.earth_release.requires_dust_release"), true);
            return false;
        }
        if (state.m_60713_(Blocks.f_50126_) || state.m_60713_(Blocks.f_50354_)
                || state.m_60713_(Blocks.f_50568_) || state.m_60713_(Blocks.f_50449_)) {
            player.m_5661_(Component.m_237115_("message.galdetra.earth_release.invalid_ice"), true);
            return false;
        }
        return true;
    }

    /**
     * wallState is compared at expiry, so only positions still holding the wall are reverted.
     */
    private record TemporaryMudWall(ServerLevel level, long expiresAt,
                                    Map<BlockPos, BlockState> replacedStates, BlockState wallState) {}

    /**
     * anchor is the point the target is pulled to; replacedStates are the originals for
     * restoreWaterPrison.
     */
    private record WaterPrison(ServerLevel level, LivingEntity target, Vec3 anchor,
                               long expiresAt, Map<BlockPos, BlockState> replacedStates) {}

    private record HiddenMistCloud(ServerLevel level, Vec3 center, long expiresAt) {}

    /**
     * Fixed parameters of one ash cone; the caster is kept by UUID and looked up through the
     * server player list each tick, so the cloud ends when that player is gone.
     */
    private static final class AshCloud {
        private final ServerLevel level;
        private final UUID casterId;
        private final Vec3 origin;
        private final Vec3 direction;
        private final long startedAt;
        private final long ignitesAt;
        private final long expiresAt;

        /**
         * UUIDs of entities found inside the cloud during its smoke phase.
         */
        private final Set<UUID> caughtEntities = new HashSet<>();

        private AshCloud(ServerLevel level, UUID casterId, Vec3 origin, Vec3 direction,
                         long startedAt, long ignitesAt, long expiresAt) {
            this.level = level;
            this.casterId = casterId;
            this.origin = origin;
            this.direction = direction;
            this.startedAt = startedAt;
            this.ignitesAt = ignitesAt;
            this.expiresAt = expiresAt;
        }
    }

    /**
     * Mutable shot counter and next due time, advanced by tickVacuumBarrage; the caster is held as
     * a direct Player reference.
     */
    private static final class VacuumBarrage {
        private final Player caster;
        private final ServerLevel level;
        private int shotsRemaining;
        private long nextShotAt;

        private VacuumBarrage(Player caster, ServerLevel level, int shotsRemaining, long nextShotAt) {
            this.caster = caster;
            this.level = level;
            this.shotsRemaining = shotsRemaining;
            this.nextShotAt = nextShotAt;
        }
    }

    /**
     * A player without the chakra power gains it on the first tick a kunai is anywhere in their
     * inventory, unless the power was removed by command; the message appears only when
     * addSuperpower reports success.
     */
    private static void grantChakraFromKunai(Player player) {
        if (SuperpowerUtil.hasSuperpower(player, CHAKRA_POWER)
                || CommandPowerRemoval.isRemoved(player, CHAKRA_POWER)) return;
        boolean hasKunai = IntStream.range(0, player.m_150109_().m_6643_())
                .anyMatch(slot -> IronWeaponItem.isKunai(player.m_150109_().m_8020_(slot)));
        if (!hasKunai) return;
        if (SuperpowerUtil.addSuperpower(player, CHAKRA_POWER)) {
            player.m_5661_(Component.m_237115_("message.galdetra.kunai.chakra_awakened"), true);
        }
    }

    /**
     * Charges 8 chakra per tick for each 1000 of capacity, times the clan multiplier; it does
     * nothing on the client, while charging is blocked, without a bar, or when the bar is full.
     */
    static void chargeChakra(Player player, EnergyBar chakra) {
        if (player.m_9236_().f_46443_) return;
        if (ChakraChargingDisruption.isBlocked(player) || chakra == null || chakra.get() >= chakra.getMax()) return;
        // Capacity below 1000 is raised to 1000, so the rate is never below 8 × the clan
        // multiplier.
        int reserveCapacity = Math.max(BASE_CHAKRA_CAPACITY,
                ChakraBodyEnhancementEvents.getChakraMaximum(player));
        // Multiplying before dividing keeps integer division close: capacity 2500 gives 8 × 2500 /
        // 1000 = 20, capacity 1500 gives 12, each then times the clan multiplier.
        int chargePerTick = BASE_CHAKRA_CHARGE_PER_TICK * reserveCapacity / BASE_CHAKRA_CAPACITY
                * PlayerClans.chargeMultiplier(player);
        // Clamped so charging never passes the bar's maximum.
        chakra.set(Math.min(chakra.getMax(), chakra.get() + chargePerTick));
        // Particles only on even ticks.
        if (player.m_9236_() instanceof ServerLevel serverLevel && player.f_19797_ % 2 == 0) {
            serverLevel.m_8767_(ParticleTypes.f_123745_, player.m_20185_(),
                    player.m_20186_() + player.m_20206_() * 0.50D, player.m_20189_(),
                    4, 0.45D, 0.75D, 0.45D, 0.015D);
            serverLevel.m_8767_(ParticleTypes.f_175830_, player.m_20185_(), player.m_20186_() + 0.15D,
                    player.m_20189_(), 3, 0.55D, 0.08D, 0.55D, 0.025D);
        }
    }

    /**
     * Seven fireballs for i = −3..3, fanned 0.13 per step sideways, with odd |i| raised 0.035, all
     * from 0.1 below eye height at the player's x and z, at speed 1.7 with no spread.
     */
    private static void handleMajesticDestroyerFlame(Player player, boolean pressed) {
        CompoundTag data = player.getPersistentData();
        boolean wasPressed = data.m_128471_(MAJESTIC_FLAME_PRESSED_TAG);
        data.m_128379_(MAJESTIC_FLAME_PRESSED_TAG, pressed);
        if (!pressed || wasPressed) return;

        Vec3 look = player.m_20154_().m_82541_();
        Vec3 right = new Vec3(-look.f_82481_, 0.0D, look.f_82479_);
        // A straight vertical look gives a zero horizontal perpendicular, so +X is used instead.
        if (right.m_82556_() < 0.001D) right = new Vec3(1.0D, 0.0D, 0.0D);
        right = right.m_82541_();

        double originX = player.m_20185_();
        double originY = player.m_20188_() - 0.10D;
        double originZ = player.m_20189_();
        for (int i = -3; i <= 3; i++) {
            Vec3 direction = look.m_82549_(right.m_82490_(i * 0.13D))
                    .m_82520_(0.0D, (Math.abs(i) % 2) * 0.035D, 0.0D)
                    .m_82541_();
            AnimeFireballEntity fireball = new AnimeFireballEntity(GaldeTra.ANIME_FIREBALL.get(), player.m_9236_());
            fireball.m_5602_(player);
            fireball.m_6034_(originX, originY, originZ);
            fireball.m_6686_(direction.f_82479_, direction.f_82480_, direction.f_82481_, 1.70f, 0.0f);
            player.m_9236_().m_7967_(fireball);
        }
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11705_, SoundSource.PLAYERS, 1.5f, 0.7f);
    }

    /**
     * Nine fireballs for i = −4..4, 0.085 apart sideways; even i aim 0.075 up, odd i 0.025 down
     * (Java's remainder gives −1 for negative odd i, which still takes the odd branch); speed 1.9,
     * flagged as phoenix flower.
     */
    private static void handlePhoenixFlowerJutsu(Player player, boolean pressed) {
        CompoundTag data = player.getPersistentData();
        boolean wasPressed = data.m_128471_(PHOENIX_FLOWER_PRESSED_TAG);
        data.m_128379_(PHOENIX_FLOWER_PRESSED_TAG, pressed);
        if (!pressed || wasPressed) return;

        Vec3 look = player.m_20154_().m_82541_();
        Vec3 right = new Vec3(-look.f_82481_, 0.0D, look.f_82479_);
        if (right.m_82556_() < 0.001D) right = new Vec3(1.0D, 0.0D, 0.0D);
        right = right.m_82541_();

        for (int i = -4; i <= 4; i++) {
            double side = i * 0.085D;
            double vertical = i % 2 == 0 ? 0.075D : -0.025D;
            Vec3 direction = look.m_82549_(right.m_82490_(side))
                    .m_82520_(0.0D, vertical, 0.0D)
                    .m_82541_();
            AnimeFireballEntity fireball = new AnimeFireballEntity(GaldeTra.ANIME_FIREBALL.get(), player.m_9236_());
            fireball.setPhoenixFlower(true);
            fireball.m_5602_(player);
            fireball.m_6034_(player.m_20185_(), player.m_20188_() - 0.10D, player.m_20189_());
            fireball.m_6686_(direction.f_82479_, direction.f_82480_, direction.f_82481_, 1.90f, 0.0f);
            player.m_9236_().m_7967_(fireball);
        }
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11705_, SoundSource.PLAYERS, 1.15f, 1.15f);
    }

    /**
     * Registers an AshCloud at a point 0.45 ahead of and 0.15 below the eyes, with the look as its
     * direction; tickAshCloud then handles the smoke phase and the ignition.
     */
    private static void handleAshPileBurning(Player player, boolean pressed) {
        CompoundTag data = player.getPersistentData();
        boolean wasPressed = data.m_128471_(ASH_PILE_BURNING_PRESSED_TAG);
        data.m_128379_(ASH_PILE_BURNING_PRESSED_TAG, pressed);
        if (!pressed || wasPressed || !(player.m_9236_() instanceof ServerLevel level)) return;

        Vec3 direction = player.m_20154_().m_82541_();
        Vec3 mouth = player.m_146892_().m_82549_(direction.m_82490_(0.45D)).m_82520_(0.0D, -0.15D, 0.0D);
        long startedAt = level.m_46467_();
        ASH_CLOUDS.add(new AshCloud(level, player.m_20148_(), mouth, direction, startedAt,
                startedAt + ASH_CLOUD_IGNITION_DELAY_TICKS, startedAt + ASH_CLOUD_MAX_DURATION_TICKS));

        level.m_8767_(ParticleTypes.f_123759_, mouth.f_82479_, mouth.f_82480_, mouth.f_82481_,
                35, 0.35D, 0.25D, 0.35D, 0.08D);
        level.m_8767_(ParticleTypes.f_123783_, mouth.f_82479_, mouth.f_82480_, mouth.f_82481_,
                45, 0.45D, 0.35D, 0.45D, 0.12D);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11705_, SoundSource.PLAYERS, 1.2f, 0.55f);
    }

    /**
     * One clone; the multi version below summons five.
     */
    private static void handleShadowCloneJutsu(Player player, boolean pressed) {
        CompoundTag data = player.getPersistentData();
        boolean wasPressed = data.m_128471_(SHADOW_CLONE_PRESSED_TAG);
        data.m_128379_(SHADOW_CLONE_PRESSED_TAG, pressed);
        if (!pressed || wasPressed || !(player.m_9236_() instanceof ServerLevel level)) return;
        summonShadowClones(player, level, 1);
    }

    private static void handleMultiShadowCloneJutsu(Player player, boolean pressed) {
        CompoundTag data = player.getPersistentData();
        boolean wasPressed = data.m_128471_(MULTI_SHADOW_CLONE_PRESSED_TAG);
        data.m_128379_(MULTI_SHADOW_CLONE_PRESSED_TAG, pressed);
        if (!pressed || wasPressed || !(player.m_9236_() instanceof ServerLevel level)) return;
        summonShadowClones(player, level, 5);
    }

    /**
     * Casts a ray up to 32 blocks to the first block, then picks the nearest living, non-allied
     * entity along that segment within a 1-block margin; without a target no clone is made. The
     * clone spawns 0.85 behind the player and is set to explode on that target.
     */
    private static void handleFirstExplosionJutsu(Player player, boolean pressed) {
        CompoundTag data = player.getPersistentData();
        boolean wasPressed = data.m_128471_(FIRST_EXPLOSION_PRESSED_TAG);
        data.m_128379_(FIRST_EXPLOSION_PRESSED_TAG, pressed);
        if (!pressed || wasPressed || !(player.m_9236_() instanceof ServerLevel level)) return;

        Vec3 origin = player.m_146892_();
        Vec3 intendedEnd = origin.m_82549_(player.m_20154_().m_82541_().m_82490_(32.0D));
        HitResult obstruction = level.m_45547_(new ClipContext(origin, intendedEnd,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        Vec3 end = obstruction.m_6662_() == HitResult.Type.MISS ? intendedEnd : obstruction.m_82450_();
        EntityHitResult hit = ProjectileUtil.m_37287_(player, origin, end, new AABB(origin, end).m_82400_(1.0D),
                entity -> entity instanceof LivingEntity living && living.m_6084_()
                        && entity != player && !player.m_7307_(entity), origin.m_82557_(end));
        if (!(hit != null && hit.m_82443_() instanceof LivingEntity target)) return;

        ShadowCloneEntity clone = GaldeTra.SHADOW_CLONE.get().m_20615_(level);
        if (clone == null) return;
        Vec3 look = player.m_20154_().m_82542_(1.0D, 0.0D, 1.0D);
        if (look.m_82556_() < 0.001D) {
            look = new Vec3(0.0D, 0.0D, 1.0D);
        }
        Vec3 spawn = player.m_20182_().m_82546_(look.m_82541_().m_82490_(0.85D));
        clone.m_7678_(spawn.f_82479_, spawn.f_82480_, spawn.f_82481_, player.m_146908_(), player.m_146909_());
        clone.setCloneOwner(player);
        clone.makeExplosive(target);
        level.m_7967_(clone);

        level.m_8767_(ParticleTypes.f_123759_, clone.m_20185_(), clone.m_20186_() + 0.9D,
                clone.m_20189_(), 32, 0.45D, 0.75D, 0.45D, 0.09D);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_12052_, SoundSource.PLAYERS, 1.10f, 0.85f);
    }

    /**
     * Spawns clones behind the player in a row: lateral offset (i − (n−1)/2) × 1.25, so five
     * clones sit at −2.5, −1.25, 0, 1.25, 2.5, and backward 0.65 + 0.12 × |lateral| (0.95, 0.8,
     * 0.65, …); a single clone stands 0.85 behind.
     */
    private static void summonShadowClones(Player player, ServerLevel level, int cloneCount) {
        Vec3 look = player.m_20154_().m_82542_(1.0D, 0.0D, 1.0D);
        if (look.m_82556_() < 0.001D) {
            look = new Vec3(0.0D, 0.0D, 1.0D);
        }
        look = look.m_82541_();
        Vec3 right = new Vec3(-look.f_82481_, 0.0D, look.f_82479_);

        for (int i = 0; i < cloneCount; i++) {
            ShadowCloneEntity clone = GaldeTra.SHADOW_CLONE.get().m_20615_(level);
            // A failed creation skips only that clone; the rest still spawn.
            if (clone == null) {
                continue;
            }
            double lateralOffset = (i - (cloneCount - 1) * 0.5D) * 1.25D;
            double backwardOffset = cloneCount == 1 ? 0.85D : 0.65D + Math.abs(lateralOffset) * 0.12D;
            Vec3 spawn = player.m_20182_()
                    .m_82546_(look.m_82490_(backwardOffset))
                    .m_82549_(right.m_82490_(lateralOffset));
            clone.m_7678_(spawn.f_82479_, spawn.f_82480_, spawn.f_82481_,
                    player.m_146908_(), player.m_146909_());
            // If the first spot fails the level's check for the clone, the lateral offset is
            // halved and the clone placed there without a second check.
            if (!level.m_45786_(clone)) {
                spawn = player.m_20182_()
                        .m_82546_(look.m_82490_(backwardOffset))
                        .m_82549_(right.m_82490_(lateralOffset * 0.5D));
                clone.m_7678_(spawn.f_82479_, spawn.f_82480_, spawn.f_82481_,
                        player.m_146908_(), player.m_146909_());
            }
            clone.setCloneOwner(player);
            level.m_7967_(clone);
            level.m_8767_(ParticleTypes.f_123759_, clone.m_20185_(), clone.m_20186_() + 0.9D,
                    clone.m_20189_(), 28, 0.40D, 0.70D, 0.40D, 0.08D);
        }
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_12052_, SoundSource.PLAYERS, 1.10f, 1.05f);
    }

    /**
     * Returns true to remove the cloud. It ends when the caster is offline, dead, removed or in
     * another level, or past expiry; at ignition time it explodes and is removed. Before that,
     * entities inside get a 15-tick effect each tick and 1 damage on ticks where the time since
     * the cast is a multiple of 10.
     */
    private static boolean tickAshCloud(AshCloud cloud) {
        long gameTime = cloud.level.m_46467_();
        Player caster = cloud.level.m_7654_().m_6846_().m_11259_(cloud.casterId);
        if (caster == null || !caster.m_6084_() || caster.m_213877_()
                || caster.m_9236_() != cloud.level || gameTime >= cloud.expiresAt) return true;

        if (gameTime >= cloud.ignitesAt) {
            igniteAshCloud(cloud, caster);
            return true;
        }

        // The search box from origin to far end is widened by 6.25, which covers the cone's
        // largest radius of 5.91.
        AABB searchArea = new AABB(cloud.origin,
                cloud.origin.m_82549_(cloud.direction.m_82490_(ASH_CLOUD_LENGTH)))
                .m_82400_(6.25D);
        for (LivingEntity target : cloud.level.m_6443_(LivingEntity.class, searchArea,
                entity -> entity != caster && entity.m_6084_())) {
            if (!isInsideAshCloud(cloud, target.m_20191_().m_82399_(), 0.0D)) continue;
            cloud.caughtEntities.add(target.m_20148_());
            target.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 15, 0, false, false, false));
            if ((gameTime - cloud.startedAt) % 10L == 0L) {
                target.m_6469_(JutsuDamage.typed(cloud.level.m_269111_().m_269104_(caster, caster),
                        AbilityVisualProfile.Family.FIRE), ASH_CLOUD_TICK_DAMAGE);
            }
        }
        spawnAshCloudParticles(cloud);
        return false;
    }

    /**
     * Projects the point onto the cloud direction, which comes from a normalised look; padding
     * widens both the length and the radius, and ignition uses 2.0.
     */
    private static boolean isInsideAshCloud(AshCloud cloud, Vec3 point, double padding) {
        Vec3 offset = point.m_82546_(cloud.origin);
        double distanceAlongCloud = offset.m_82526_(cloud.direction);
        if (distanceAlongCloud < -padding || distanceAlongCloud > ASH_CLOUD_LENGTH + padding) return false;
        Vec3 radialOffset = offset.m_82546_(cloud.direction.m_82490_(distanceAlongCloud));
        // The radius at d = 6 is 1.35 + 2.28 = 3.63; points slightly behind the origin (allowed by
        // padding) use the base 1.35.
        double radius = 1.35D + Math.max(0.0D, distanceAlongCloud) * 0.38D + padding;
        return radialOffset.m_82556_() <= radius * radius;
    }

    private static void spawnAshCloudParticles(AshCloud cloud) {
        for (int section = 1; section <= 4; section++) {
            // Particle clusters at 3, 6, 9 and 12 blocks, spread in proportion to the local
            // radius.
            double distance = ASH_CLOUD_LENGTH * section / 4.0D;
            double radius = 1.35D + distance * 0.38D;
            Vec3 center = cloud.origin.m_82549_(cloud.direction.m_82490_(distance));
            cloud.level.m_8767_(ParticleTypes.f_123755_, center.f_82479_, center.f_82480_, center.f_82481_,
                    9, radius * 0.55D, radius * 0.42D, radius * 0.55D, 0.012D);
            cloud.level.m_8767_(ParticleTypes.f_123783_, center.f_82479_, center.f_82480_, center.f_82481_,
                    14, radius * 0.60D, radius * 0.45D, radius * 0.60D, 0.018D);
            cloud.level.m_8767_(ParticleTypes.f_175834_, center.f_82479_, center.f_82480_, center.f_82481_,
                    2, radius * 0.45D, radius * 0.35D, radius * 0.45D, 0.015D);
        }
    }

    /**
     * The blast centre is 58% along the cone (6.96 blocks). Each entity inside the padded cone
     * takes 16 damage once, is set on fire for 5 seconds unless it resists fire, and gets 1.05
     * horizontal push away from the centre plus 0.42 up, added to its current velocity.
     */
    private static void igniteAshCloud(AshCloud cloud, Player caster) {
        Vec3 blastCenter = cloud.origin.m_82549_(cloud.direction.m_82490_(ASH_CLOUD_LENGTH * 0.58D));
        AABB blastSearch = new AABB(cloud.origin, cloud.origin.m_82549_(cloud.direction.m_82490_(ASH_CLOUD_LENGTH)))
                .m_82400_(8.0D);
        Set<UUID> explodedEntities = new HashSet<>();
        for (LivingEntity target : cloud.level.m_6443_(LivingEntity.class, blastSearch,
                entity -> entity != caster && entity.m_6084_())) {
            // explodedEntities makes sure an entity is hit at most once per ignition.
            if (!isInsideAshCloud(cloud, target.m_20191_().m_82399_(), 2.0D)
                    || !explodedEntities.add(target.m_20148_())) continue;
            target.m_6469_(JutsuDamage.typed(cloud.level.m_269111_().m_269104_(caster, caster),
                    AbilityVisualProfile.Family.FIRE), ASH_CLOUD_EXPLOSION_DAMAGE);
            if (!SageModeNetwork.resists(target, AbilityVisualProfile.Family.FIRE)) target.m_20254_(5);
            Vec3 away = target.m_20191_().m_82399_().m_82546_(blastCenter);
            Vec3 horizontal = new Vec3(away.f_82479_, 0.0D, away.f_82481_);
            // An entity straight above or below the centre is pushed along the cloud direction
            // instead.
            if (horizontal.m_82556_() < 0.001D) horizontal = cloud.direction;
            horizontal = horizontal.m_82541_().m_82490_(1.05D);
            target.m_20256_(target.m_20184_().m_82520_(horizontal.f_82479_, 0.42D, horizontal.f_82481_));
            target.f_19864_ = true;
        }
        for (int section = 1; section <= 4; section++) {
            double distance = ASH_CLOUD_LENGTH * section / 4.0D;
            double radius = 1.35D + distance * 0.38D;
            Vec3 center = cloud.origin.m_82549_(cloud.direction.m_82490_(distance));
            cloud.level.m_8767_(ParticleTypes.f_123744_, center.f_82479_, center.f_82480_, center.f_82481_,
                    65, radius * 0.65D, radius * 0.48D, radius * 0.65D, 0.18D);
            cloud.level.m_8767_(ParticleTypes.f_123756_, center.f_82479_, center.f_82480_, center.f_82481_,
                    18, radius * 0.55D, radius * 0.40D, radius * 0.55D, 0.10D);
            cloud.level.m_8767_(ParticleTypes.f_175830_, center.f_82479_, center.f_82480_, center.f_82481_,
                    28, radius * 0.65D, radius * 0.50D, radius * 0.65D, 0.20D);
            cloud.level.m_8767_(ParticleTypes.f_123813_, center.f_82479_, center.f_82480_, center.f_82481_,
                    5, radius * 0.35D, radius * 0.30D, radius * 0.35D, 0.0D);
        }
        cloud.level.m_8767_(ParticleTypes.f_123812_, blastCenter.f_82479_, blastCenter.f_82480_, blastCenter.f_82481_,
                2, 1.5D, 1.0D, 1.5D, 0.0D);
        cloud.level.m_5594_(null, BlockPos.m_274446_(blastCenter), SoundEvents.f_11913_,
                SoundSource.PLAYERS, 2.20f, 0.72f);
    }

    /**
     * On the rising edge with at least 100 chakra, casts a ray up to 16 blocks, picks the first
     * living entity within a 0.8 margin, skips targets already in WATER_PRISONS, and charges the
     * cost only if castWaterPrison reports success.
     */
    private static void handleWaterPrison(Player player, boolean pressed, EnergyBar chakra) {
        boolean wasPressed = player.getPersistentData().m_128471_(WATER_PRISON_PRESSED_TAG);
        player.getPersistentData().m_128379_(WATER_PRISON_PRESSED_TAG, pressed);
        if (!pressed || wasPressed || chakra == null
                || chakra.get() < WATER_PRISON_CHAKRA_COST) return;

        Vec3 origin = player.m_146892_();
        Vec3 intendedEnd = origin.m_82549_(player.m_20154_().m_82541_().m_82490_(WATER_PRISON_RANGE));
        HitResult obstruction = player.m_9236_().m_45547_(new ClipContext(origin, intendedEnd,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        Vec3 end = obstruction.m_6662_() == HitResult.Type.MISS ? intendedEnd : obstruction.m_82450_();
        EntityHitResult hit = ProjectileUtil.m_37287_(player, origin, end, new AABB(origin, end).m_82400_(0.8D),
                entity -> entity instanceof LivingEntity living
                        && living != player && living.m_6084_(), origin.m_82557_(end));
        if (!(hit != null && hit.m_82443_() instanceof LivingEntity target)
                || WATER_PRISONS.stream().anyMatch(prison -> prison.target() == target)) return;
        if (castWaterPrison(player, target)) chakra.set(chakra.get() - WATER_PRISON_CHAKRA_COST);
    }

    /**
     * Entry point for any caster; the work is done in WaterReleaseJutsus.prison.
     */
    static boolean castWaterPrison(LivingEntity caster, LivingEntity target) {
        return WaterReleaseJutsus.prison(caster, target);
    }

    /**
     * On the rising edge with at least 120 chakra, places the wall entity 3 blocks ahead in the
     * cardinal facing, turned to that facing, then builds its water; the cost is taken only after
     * the entity exists and is added.
     */
    private static void handleWaterFormationWall(Player player, boolean pressed, EnergyBar chakra) {
        boolean wasPressed = player.getPersistentData().m_128471_(WATER_FORMATION_WALL_PRESSED_TAG);
        player.getPersistentData().m_128379_(WATER_FORMATION_WALL_PRESSED_TAG, pressed);
        if (!pressed || wasPressed || chakra == null
                || chakra.get() < WATER_FORMATION_WALL_CHAKRA_COST) return;
        Direction facing = player.m_6350_();
        Vec3 forward = new Vec3(facing.m_122429_(), 0.0D, facing.m_122431_());
        Vec3 wallPosition = player.m_20182_().m_82549_(forward.m_82490_(3.0D));
        WaterFormationWallEntity wall = GaldeTra.WATER_FORMATION_WALL.get().m_20615_(player.m_9236_());
        if (wall == null) return;
        wall.setOwner(player);
        wall.m_7678_(wallPosition.f_82479_, wallPosition.f_82480_, wallPosition.f_82481_, facing.m_122435_(), 0.0F);
        // The entity is added to the level before createContainedWaterWall runs.
        player.m_9236_().m_7967_(wall);
        wall.createContainedWaterWall();
        chakra.set(chakra.get() - WATER_FORMATION_WALL_CHAKRA_COST);
        ((ServerLevel) player.m_9236_()).m_8767_(ParticleTypes.f_123769_, wallPosition.f_82479_,
                wallPosition.f_82480_ + 2.0D, wallPosition.f_82481_, 45, 2.7D, 1.8D, 0.35D, 0.22D);
        player.m_9236_().m_5594_(null, wall.m_20183_(), SoundEvents.f_11917_, SoundSource.PLAYERS, 1.3F, 0.70F);
    }

    /**
     * Builds a 4×4×4 shell of barrier blocks around a 2×2×2 water core. base is the floored anchor
     * shifted −1 on x and z: for x = 10.5 it is 9, so the core spans 9 and 10 and the shell 8 and
     * 11. Flag 2 sends each change to clients; the originals returned are what restoreWaterPrison
     * puts back.
     */
    static Map<BlockPos, BlockState> createWaterPrisonCube(ServerLevel level, Vec3 anchor) {
        Map<BlockPos, BlockState> replacedStates = new HashMap<>();
        BlockPos base = BlockPos.m_274561_(anchor.f_82479_ - 1.0D, anchor.f_82480_, anchor.f_82481_ - 1.0D);
        for (int x = -1; x <= 2; x++) {
            for (int y = -1; y <= 2; y++) {
                for (int z = -1; z <= 2; z++) {
                    // Only the 56 boundary positions of the 64 get barriers, and only where the
                    // current block is replaceable.
                    boolean shell = x == -1 || x == 2 || y == -1 || y == 2 || z == -1 || z == 2;
                    if (!shell) continue;
                    BlockPos position = base.m_7918_(x, y, z);
                    BlockState state = level.m_8055_(position);
                    if (state.m_247087_()) {
                        replacedStates.put(position.m_7949_(), state);
                        level.m_7731_(position, GaldeTra.WATER_PRISON_BARRIER.get().m_49966_(), 2);
                    }
                }
            }
        }
        for (int x = 0; x < 2; x++) {
            for (int y = 0; y < 2; y++) {
                for (int z = 0; z < 2; z++) {
                    BlockPos position = base.m_7918_(x, y, z);
                    BlockState state = level.m_8055_(position);
                    // Core positions that are neither replaceable nor already water are left alone
                    // and not recorded.
                    if (!state.m_247087_() && !state.m_60713_(Blocks.f_49990_)) continue;
                    replacedStates.put(position.m_7949_(), state);
                    level.m_7731_(position, Blocks.f_49990_.m_49966_(), 2);
                }
            }
        }
        return replacedStates;
    }

    /**
     * Puts back originals only where the block is still water or barrier, so anything placed since
     * is kept; flag 3 sends updates and notifies neighbours.
     */
    private static void restoreWaterPrison(WaterPrison prison) {
        for (Map.Entry<BlockPos, BlockState> entry : prison.replacedStates().entrySet()) {
            BlockState current = prison.level().m_8055_(entry.getKey());
            if (current.m_60713_(Blocks.f_49990_) || current.m_60713_(GaldeTra.WATER_PRISON_BARRIER.get())) {
                prison.level().m_7731_(entry.getKey(), entry.getValue(), 3);
            }
        }
    }

    /**
     * Every other game tick, draws 24 points on a sphere around the target. phi = acos(1 −
     * 2(i+0.5)/24) spaces the heights so points cover equal areas, and theta steps by π(1+√5), an
     * irrational fraction of a turn so points don't line up.
     */
    private static void spawnWaterPrisonSphere(ServerLevel level, LivingEntity target, Vec3 anchor) {
        if (level.m_46467_() % 2L != 0L) return;
        Vec3 center = anchor.m_82520_(0.0D, target.m_20206_() * 0.5D, 0.0D);
        // Radius max(1.25, 0.8 × width + 0.9): a 0.6-wide target gets 1.38.
        double radius = Math.max(1.25D, target.m_20205_() * 0.80D + 0.90D);
        for (int i = 0; i < 24; i++) {
            double phi = Math.acos(1.0D - 2.0D * (i + 0.5D) / 24.0D);
            double theta = Math.PI * (1.0D + Math.sqrt(5.0D)) * i;
            double x = center.f_82479_ + radius * Math.sin(phi) * Math.cos(theta);
            double y = center.f_82480_ + radius * Math.cos(phi);
            double z = center.f_82481_ + radius * Math.sin(phi) * Math.sin(theta);
            level.m_8767_(i % 3 == 0 ? ParticleTypes.f_123772_ : ParticleTypes.f_123769_,
                    x, y, z, 1, 0.02D, 0.02D, 0.02D, 0.01D);
        }
    }

    /**
     * Sends the animation at most once per 10 game ticks per entity, using a persistent game-time
     * stamp.
     */
    private static void handJutsuImpactAnimation(LivingEntity player, int animation) {
        if (player.m_9236_().f_46443_) return;
        long now = player.m_9236_().m_46467_();
        String key = "galdetra:hand_jutsu_animation_until";
        if (now < player.getPersistentData().m_128454_(key)) return;
        player.getPersistentData().m_128356_(key, now + 10L);
        TaijutsuNetwork.broadcast(player, animation);
    }

    /**
     * True while a dash is running or a rasengan melee is armed, or when an enabled chidori or
     * onyx chidori can melee, or whenever the Kamui cutter is enabled.
     */
    static boolean isHandJutsuMelee(LivingEntity player) {
        if (HandJutsuDash.activeAbility(player) != null || RasenganCharge.isRasenganMelee(player)) return true;
        return (handAbilityEnabled(player, "chidori") && HandJutsuDash.canMelee(player, "chidori"))
                || (handAbilityEnabled(player, "onyx_chidori") && HandJutsuDash.canMelee(player, "onyx_chidori"))
                || handAbilityEnabled(player, "kamui_lightning_cutter");
    }

    /**
     * Kamui cutter and Kurama variants have their own enabled checks; every other id is read from
     * the chakra power's ability instance.
     */
    private static boolean handAbilityEnabled(LivingEntity player, String id) {
        if ("kamui_lightning_cutter".equals(id))
            return player instanceof Player user && KamuiRaikiri.isEnabled(user);
        KuramaRasengan variant = KuramaRasengan.fromId(id);
        if (variant != null && player instanceof Player user) return variant.isEnabled(user);
        return PowerManager.getPowerHandler(player)
                .map(handler -> handler.getPowerHolders().get(CHAKRA_POWER))
                .map(holder -> holder.getAbilities().get(id))
                .map(AbilityInstance::isEnabled).orElse(false);
    }

    /**
     * Runs after an attack finishes: clears the pending strike and, if a Kamui snapshot was taken
     * this same tick and the living target's health plus absorption fell below the snapshot, sends
     * it to Kamui; hits that didn't lower health cause no warp.
     */
    public static void finishHandJutsuAttack(Player player) {
        if (player.m_9236_().f_46443_) return;
        HAND_STRIKES.remove(player.m_20148_());
        KamuiStrike warp = KAMUI_STRIKES.remove(player.m_20148_());
        if (warp != null && warp.tick() == player.m_9236_().m_46467_() && warp.target().m_6084_()
                && warp.target().m_21223_() + warp.target().m_6103_() < warp.healthBefore()) {
            SharinganEvents.teleportEntityToKamui(warp.target());
        }
    }

    /**
     * Lowest priority, so it runs after other handlers; it records a strike for the first ability
     * in the list that is enabled and can melee, limited to the dashing ability while a dash is
     * running.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onHandJutsuAttack(AttackEntityEvent event) {
        Player player = event.getEntity();
        if (player.m_9236_().f_46443_ || !(event.getTarget() instanceof LivingEntity target)) return;
        // Entries from earlier attacks are dropped first, so a blocked or unqualified attack
        // leaves no strike.
        HAND_STRIKES.remove(player.m_20148_());
        KAMUI_STRIKES.remove(player.m_20148_());
        if (TenTailsMadaraEntity.blocksNinjutsu(target, player)) return;
        if (!CanonJutsuEvents.enemy(player, target)) return;
        String rushingAbility = HandJutsuDash.activeAbility(player);
        // List order sets precedence: the Kamui cutter wins over chidori, and plain rasengan is
        // picked last.
        for (String ability : List.of("kamui_lightning_cutter", "onyx_chidori", "chidori", "planetary_rasengan",
                "spiralling_absorption_sphere", "rasengan_barrage", "spiralling_strife_spheres",
                "melee_rasenshuriken", "odama_rasengan", "earth_release_rasengan", "fire_release_rasengan",
                "magnet_rasengan", "rasengan")) {
            if ((rushingAbility == null || rushingAbility.equals(ability))
                    && handAbilityEnabled(player, ability) && HandJutsuDash.canMelee(player, ability)) {
                HAND_STRIKES.put(player.m_20148_(),
                        new HandStrike(target.m_20148_(), player.m_9236_().m_46467_(), ability));
                return;
            }
        }
    }

    /**
     * Lowest priority so it sees the amount after other handlers. Matches the hurt to this tick's
     * recorded strike, computes the jutsu bonus, adds it to the amount and applies the ability's
     * effects.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onHandJutsuMeleeHit(LivingHurtEvent event) {
        if (!(event.getSource().m_7640_() instanceof LivingEntity player)) return;
        // Only sources of the two damage types listed here pass.
        if (!event.getSource().m_276093_(DamageTypes.f_268464_)
                && !event.getSource().m_276093_(DamageTypes.f_268566_)) return;
        if (event.getAmount() <= 0.0F) return;
        HandStrike strike = HAND_STRIKES.get(player.m_20148_());
        // Mobs use their held NPC ability, building a strike for this victim and tick in place of
        // any recorded one.
        if (player instanceof Mob) {
            String id = NpcJutsuCasting.heldAbility(player);
            if (id != null) strike = new HandStrike(event.getEntity().m_20148_(),
                    player.m_9236_().m_46467_(), id);
        }
        LivingEntity target = event.getEntity();
        // The strike must be from the current tick and for this victim; it is then consumed.
        if (strike == null || strike.tick() != player.m_9236_().m_46467_()
                || !strike.target().equals(target.m_20148_())) return;
        HAND_STRIKES.remove(player.m_20148_());
        // A cancelled event still consumes the strike but adds nothing.
        if (TenTailsMadaraEntity.blocksNinjutsu(target, player) || event.isCanceled()) return;
        if (!handAbilityEnabled(player, strike.ability()) || !WaterReleaseJutsus.enemy(player, target)) return;
        // Charged rasengans add nothing until RasenganCharge reports them ready.
        if (RasenganCharge.handles(strike.ability())
                && !RasenganCharge.ready(player, strike.ability())) return;
        // Family chooses visuals, affinity and effects; abilities not listed get null and the
        // rasengan path.
        AbilityVisualProfile.Family family = switch (strike.ability()) {
            case "melee_rasenshuriken" -> AbilityVisualProfile.Family.WIND;
            case "earth_release_rasengan" -> AbilityVisualProfile.Family.EARTH;
            case "fire_release_rasengan" -> AbilityVisualProfile.Family.FIRE;
            case "magnet_rasengan" -> AbilityVisualProfile.Family.MAGNET;
            case "kamui_lightning_cutter", "chidori", "onyx_chidori" -> AbilityVisualProfile.Family.LIGHTNING;
            default -> null;
        };
        boolean earthRasengan = family == AbilityVisualProfile.Family.EARTH;
        boolean fireRasengan = family == AbilityVisualProfile.Family.FIRE;
        boolean kamui = "kamui_lightning_cutter".equals(strike.ability());
        boolean chidori = family == AbilityVisualProfile.Family.LIGHTNING;
        boolean stronger = strike.ability().equals("onyx_chidori")
                || strike.ability().equals("odama_rasengan");
        // Lightning: onyx 12, otherwise 8; other families: odama 14, otherwise 8. A Kurama
        // variant, a charge, or the Kamui cutter (30) then override in that order.
        float damage = chidori ? (stronger ? 12.0f : CHIDORI_DAMAGE)
                : (stronger ? ODAMA_RASENGAN_DAMAGE : RASENGAN_DAMAGE);
        KuramaRasengan variant = KuramaRasengan.fromId(strike.ability());
        if (variant != null) damage = variant.damage;
        if (RasenganCharge.handles(strike.ability())) damage = RasenganCharge.consume(player, strike.ability());
        if (kamui) damage = 30.0f;
        // Charged rasengans from a Player scale mastery under BeastRasenganAccess's active power;
        // all others use "chakra".
        String masteryPower = RasenganCharge.handles(strike.ability()) && player instanceof Player user
                ? BeastRasenganAccess.activePower(user) : null;
        damage = JutsuMastery.strength(player, masteryPower == null ? "chakra" : masteryPower,
                strike.ability(), damage);
        damage = SageModeNetwork.affinityDamage(player, target, family, damage);
        NpcJutsuCasting.finishHeld(player);
        // Animation id 109 for the serial variant, 7 for lightning, 6 otherwise, sent before the
        // damage check.
        handJutsuImpactAnimation(player, variant == KuramaRasengan.SERIAL ? 109 : (chidori ? 7 : 6));
        // A non-positive bonus after scaling means no extra damage and no effects.
        if (damage <= 0.0F) return;
        event.setAmount(event.getAmount() + damage);
        if (kamui) {
            // The snapshot holds health plus absorption before this hurt is applied, since it is
            // taken inside the hurt event.
            KAMUI_STRIKES.put(player.m_20148_(), new KamuiStrike(target,
                    target.m_21223_() + target.m_6103_(), player.m_9236_().m_46467_()));
        }
        if (fireRasengan) {
            target.m_20254_(5);
            if (player.m_9236_() instanceof ServerLevel level) {
                Vec3 impact = target.m_20191_().m_82399_();
                level.m_8767_(ParticleTypes.f_123744_, impact.f_82479_, impact.f_82480_,
                        impact.f_82481_, 30, 0.40D, 0.50D, 0.40D, 0.07D);
            }
        }
        if (chidori) {
            Vec3 impact = target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.55D, 0.0D);
            // Colours pick the variant: one for Kamui, one for onyx, one for plain chidori.
            int color = kamui ? 0x151020 : (stronger ? 0x24202E : 0x55CFFF);
            // Five arcs at 72-degree steps, alternating up and down.
            for (int i = 0; i < 5; i++) {
                double angle = i * Math.PI * 2.0D / 5.0D;
                JutsuVisuals.send(player, JutsuVisuals.Shape.LIGHTNING, impact,
                        impact.m_82520_(Math.cos(angle) * 0.90D,
                                i % 2 == 0 ? 0.55D : -0.35D, Math.sin(angle) * 0.90D),
                        color, 0.12D, 5);
            }
            // Electrocution for 40 ticks on Kamui hits, 30 otherwise; non-Kamui hits also get an
            // amplifier-2 effect for 25 ticks (onyx) or 15.
            target.m_7292_(new MobEffectInstance(GaldeTra.ELECTROCUTION.get(),
                    kamui ? 40 : 30, 0));
            if (!kamui) target.m_7292_(new MobEffectInstance(MobEffects.f_19597_,
                    stronger ? 25 : 15, 2));
        } else {
            Vec3 center = target.m_20191_().m_82399_();
            if (RasenganCharge.handles(strike.ability())) {
                // Shape and colour follow the variant: rasenshuriken, planetary or plain rasengan;
                // earth and fire have fixed colours and Kurama variants use the beast colour.
                JutsuVisuals.send(player, variant == KuramaRasengan.MELEE_RASENSHURIKEN
                                ? JutsuVisuals.Shape.RASENSHURIKEN
                                : (variant == KuramaRasengan.PLANETARY
                                ? JutsuVisuals.Shape.PLANETARY_RASENGAN : JutsuVisuals.Shape.RASENGAN),
                        center, center, earthRasengan ? 0x80502E
                        : (fireRasengan ? 0xE32424 : (variant != null && variant.requiresKurama()
                        && player instanceof Player user ? BeastRasenganAccess.color(user) : 0x4ACFFF)),
                        variant == KuramaRasengan.MELEE_RASENSHURIKEN ? 1.0D : (stronger ? 1.4D : 0.8D), 8);
                for (int i = 0; i < 3; i++) {
                    JutsuVisuals.send(player, JutsuVisuals.Shape.RING, center.m_82520_(0, i * 0.2D, 0),
                            center, earthRasengan ? 0xB38A55 : (fireRasengan ? 0xFF8A20 : 0xC6FFFF),
                            0.5D + i * 0.25D, 8);
                }
            }
            if (earthRasengan) {
                EarthRasengan.impact(player, target);
            } else if (strike.ability().equals("magnet_rasengan")) {
                target.m_147207_(new MobEffectInstance(GaldeTra.NEURAL_PARALYSIS.get(),
                        MAGNET_RASENGAN_STUN_TICKS, 0), player);
            } else {
                // Knockback pushes the target away from the attacker, 3.5 for onyx or odama and
                // 2.0 otherwise, plus 0.75 or 0.4 upward.
                Vec3 direction = target.m_20182_().m_82546_(player.m_20182_()).m_82541_();
                target.m_147240_(stronger ? 3.5D : 2.0D, -direction.f_82479_, -direction.f_82481_);
                target.m_20256_(target.m_20184_().m_82520_(0.0D, stronger ? 0.75D : 0.4D, 0.0D));
                target.f_19864_ = true;
            }
        }
    }

    /**
     * The static maps outlive a server when the JVM keeps running, and their entries hold entity
     * references, so both are emptied on stop.
     */
    @SubscribeEvent
    public static void clearHandStrikes(ServerStoppedEvent event) {
        HAND_STRIKES.clear();
        KAMUI_STRIKES.clear();
    }

    /**
     * Keeps one light block at the player's head while active. The old light is removed only when
     * the position changes or the effect ends, and only if the light block is still there.
     */
    private static void updateChidoriLight(Player player, boolean active) {
        CompoundTag data = player.getPersistentData();
        BlockPos oldPosition = data.m_128471_(CHIDORI_LIGHT_ACTIVE_TAG)
                ? BlockPos.m_122022_(data.m_128454_(CHIDORI_LIGHT_POS_TAG)) : null;
        // One block above the feet, the head block for a standing player.
        BlockPos newPosition = active ? player.m_20183_().m_7494_() : null;
        if (oldPosition != null && !oldPosition.equals(newPosition)
                && player.m_9236_().m_8055_(oldPosition).m_60713_(Blocks.f_152480_)) {
            player.m_9236_().m_46597_(oldPosition, Blocks.f_50016_.m_49966_());
        }
        if (newPosition != null) {
            // An occupied head block means no light this tick; the flag goes false, and the stale
            // position tag is ignored from then on.
            if (!player.m_9236_().m_8055_(newPosition).m_60795_()
                    && !player.m_9236_().m_8055_(newPosition).m_60713_(Blocks.f_152480_)) {
                data.m_128379_(CHIDORI_LIGHT_ACTIVE_TAG, false);
                return;
            }
            // Light level 15.
            player.m_9236_().m_46597_(newPosition,
                    Blocks.f_152480_.m_49966_().m_61124_(LightBlock.f_153657_, 15));
            // The position is stored packed as a long so the next tick can find and remove it.
            data.m_128356_(CHIDORI_LIGHT_POS_TAG, newPosition.m_121878_());
            data.m_128379_(CHIDORI_LIGHT_ACTIVE_TAG, true);
        } else {
            data.m_128473_(CHIDORI_LIGHT_POS_TAG);
            data.m_128473_(CHIDORI_LIGHT_ACTIVE_TAG);
        }
    }

    /**
     * Only when the beam property is at least 1.0, applies 100 ticks of electrocution to a living,
     * non-allied entity the beam ray hits.
     */
    private static void electrocuteSharpSpearTarget(Player user, AbilityInstance ability) {
        if (ability.getProperty(EnergyBeamAbility.VALUE) < 1.0F) return;
        if (EnergyBeamAbility.updateTargetPos(user, ability, 1.0F) instanceof EntityHitResult hit
                && hit.m_82443_() instanceof LivingEntity target && target.m_6084_()
                && !user.m_7307_(target)) {
            target.m_7292_(new MobEffectInstance(GaldeTra.ELECTROCUTION.get(), 100, 0));
        }
    }

    /**
     * While water severing wave is enabled, on even ticks, sends up to 4 particles at random
     * points along the beam from the mouth to its hit point, or 64 blocks out when there is no
     * hit.
     */
    private static void spawnWaterSeveringWaveParticles(Player player) {
        AbilityInstance ability = PowerManager.getPowerHandler(player)
                .map(handler -> handler.getPowerHolders().get(CHAKRA_POWER))
                .map(holder -> holder.getAbilities().get("water_severing_wave"))
                .orElse(null);
        if (ability == null || !ability.isEnabled() || player.f_19797_ % 2 != 0) return;
        Vec3 look = player.m_20154_().m_82541_();
        Vec3 mouth = player.m_146892_().m_82549_(look.m_82490_(0.28D)).m_82520_(0.0D, -0.16D, 0.0D);
        HitResult hit = EnergyBeamAbility.updateTargetPos(player, ability, 1.0F);
        Vec3 end = hit == null ? mouth.m_82549_(look.m_82490_(64.0D)) : hit.m_82450_();
        double length = mouth.m_82554_(end);
        for (int i = 0; i < 4 && length > 0.5D; i++) {
            // Random distance in [0.75, length), so particles never appear right at the mouth.
            double distance = 0.75D + player.m_217043_().m_188500_() * Math.max(0.0D, length - 0.75D);
            Vec3 position = mouth.m_82549_(look.m_82490_(distance));
            player.m_9236_().m_7106_(ParticleTypes.f_123804_, position.f_82479_, position.f_82480_,
                    position.f_82481_, look.f_82479_ * 0.04D, look.f_82480_ * 0.04D, look.f_82481_ * 0.04D);
        }
    }

    /**
     * Ground pound state machine. A press starts it with a 0.9 jump when grounded; ticks 1 to 7
     * rise freely, tick 8 starts the dive, and landing after being airborne triggers the blast. A
     * move that never leaves the ground is cancelled after 40 ticks.
     */
    static void handleGroundPound(LivingEntity player, boolean pressed) {
        CompoundTag data = player.getPersistentData();
        // Death or spectator mode cancels a running move and plays the cancel animation.
        if (!player.m_6084_() || player.m_5833_()) {
            if (data.m_128471_(GROUND_POUND_ACTIVE_TAG)) {
                groundPoundAnimation(player, -1);
                clearGroundPound(data);
            }
            return;
        }

        boolean wasPressed = data.m_128471_(GROUND_POUND_PRESSED_TAG);
        data.m_128379_(GROUND_POUND_PRESSED_TAG, pressed);
        if (pressed && !wasPressed && !data.m_128471_(GROUND_POUND_ACTIVE_TAG)) {
            data.m_128379_(GROUND_POUND_ACTIVE_TAG, true);
            // Records whether the move started mid-air, so a mid-air start can land without
            // jumping first.
            data.m_128379_(GROUND_POUND_AIRBORNE_TAG, !player.m_20096_());
            data.m_128405_(GROUND_POUND_TICKS_TAG, 0);
            groundPoundAnimation(player, 3);
            SharinganJutsuCopying.performed(player, "chakra", "ground_pound");
            if (player.m_20096_()) {
                player.m_20334_(player.m_20184_().f_82479_, 0.90D, player.m_20184_().f_82481_);
                player.f_19864_ = true;
            }
        }

        if (!data.m_128471_(GROUND_POUND_ACTIVE_TAG)) return;
        int activeTicks = data.m_128451_(GROUND_POUND_TICKS_TAG) + 1;
        data.m_128405_(GROUND_POUND_TICKS_TAG, activeTicks);
        // While airborne, vertical speed is held at −1.5 or faster from tick 8 on, and horizontal
        // speed is cut to 35% each tick.
        if (!player.m_20096_()) {
            data.m_128379_(GROUND_POUND_AIRBORNE_TAG, true);
            if (activeTicks <= 7) return;
            if (activeTicks == 8) groundPoundAnimation(player, 4);
            Vec3 movement = player.m_20184_();
            player.m_20334_(movement.f_82479_ * 0.35D, Math.min(movement.f_82480_, -1.5D),
                    movement.f_82481_ * 0.35D);
            player.f_19864_ = true;
            return;
        }
        // Landing after being airborne triggers the blast; a move still grounded after 40 ticks is
        // cancelled.
        if (data.m_128471_(GROUND_POUND_AIRBORNE_TAG)) {
            groundPoundAnimation(player, 5);
            performGroundPoundImpact(player);
            clearGroundPound(data);
        } else if (activeTicks > 40) {
            groundPoundAnimation(player, -1);
            clearGroundPound(data);
        }
    }

    /**
     * Sent only from the server side.
     */
    private static void groundPoundAnimation(LivingEntity player, int animation) {
        if (!player.m_9236_().f_46443_) TaijutsuNetwork.broadcast(player, animation);
    }

    /**
     * Damage is 10 × max(0.4, 1 − d/6.25) for d up to 5: 10 at 0, 6 at 2.5, 4 at 5 (the 0.4
     * floor). Hit targets get 1.15 horizontal push away plus 0.75 up, added to their velocity.
     */
    private static void performGroundPoundImpact(LivingEntity player) {
        AABB impactArea = player.m_20191_().m_82377_(
                GROUND_POUND_RADIUS, 2.0D, GROUND_POUND_RADIUS);
        for (LivingEntity target : player.m_9236_().m_6443_(LivingEntity.class, impactArea,
                entity -> entity != player && entity.m_6084_() && !player.m_7307_(entity))) {
            // Distance is measured between entity positions, not bounding boxes.
            double distance = Math.sqrt(target.m_20280_(player));
            if (distance > GROUND_POUND_RADIUS) continue;
            float damage = (float)(GROUND_POUND_DAMAGE * Math.max(0.40D,
                    1.0D - distance / (GROUND_POUND_RADIUS + 1.25D)));
            if (target.m_6469_(JutsuDamage.typed(player.m_269291_().m_269104_(player, player),
                    AbilityVisualProfile.Family.TAIJUTSU),
                    JutsuMastery.strength(player, "chakra", "ground_pound", damage))) {
                Vec3 away = target.m_20182_().m_82546_(player.m_20182_());
                Vec3 horizontal = new Vec3(away.f_82479_, 0.0D, away.f_82481_);
                // A target directly on the player is pushed along +X.
                if (horizontal.m_82556_() < 0.001D) horizontal = new Vec3(1.0D, 0.0D, 0.0D);
                horizontal = horizontal.m_82541_().m_82490_(1.15D);
                target.m_20256_(target.m_20184_().m_82520_(
                        horizontal.f_82479_, 0.75D, horizontal.f_82481_));
            }
        }
        if (player.m_9236_() instanceof ServerLevel serverLevel) {
            serverLevel.m_8767_(ParticleTypes.f_123813_, player.m_20185_(), player.m_20186_() + 0.10D,
                    player.m_20189_(), 8, 2.20D, 0.15D, 2.20D, 0.0D);
            serverLevel.m_8767_(ParticleTypes.f_123796_, player.m_20185_(),
                    player.m_20186_() + 0.15D, player.m_20189_(), 70, 2.50D, 0.20D, 2.50D, 0.08D);
            serverLevel.m_5594_(null, player.m_20183_(), SoundEvents.f_11913_,
                    SoundSource.PLAYERS, 1.20f, 0.65f);
        }
    }

    /**
     * Clears all three keys, so the next press starts fresh.
     */
    static void clearGroundPound(CompoundTag data) {
        data.m_128473_(GROUND_POUND_ACTIVE_TAG);
        data.m_128473_(GROUND_POUND_AIRBORNE_TAG);
        data.m_128473_(GROUND_POUND_TICKS_TAG);
    }

    /**
     * Ends a dying player's vacuum blade, then, if the dying entity had the wind-charged effect,
     * pushes living neighbours within 4 blocks of its box 1.35 away horizontally and 0.85 up.
     */
    @SubscribeEvent
    public static void onWindChargedDeath(LivingDeathEvent event) {
        LivingEntity dying = event.getEntity();
        if (dying instanceof Player player && player.getPersistentData().m_128471_(VACUUM_BLADE_ACTIVE_TAG)) {
            endVacuumBlade(player);
        }
        if (!dying.m_21023_(GaldeTra.WIND_CHARGED.get()) || dying.m_9236_().f_46443_) return;

        for (LivingEntity nearby : dying.m_9236_().m_6443_(LivingEntity.class,
                dying.m_20191_().m_82400_(4.0D), entity -> entity != dying && entity.m_6084_())) {
            Vec3 away = nearby.m_20182_().m_82546_(dying.m_20182_());
            Vec3 horizontal = new Vec3(away.f_82479_, 0.0D, away.f_82481_);
            // A neighbour at the same x and z is pushed along +X.
            if (horizontal.m_82556_() < 0.001D) horizontal = new Vec3(1.0D, 0.0D, 0.0D);
            horizontal = horizontal.m_82541_().m_82490_(1.35D);
            nearby.m_20256_(nearby.m_20184_().m_82520_(horizontal.f_82479_, 0.85D, horizontal.f_82481_));
            nearby.f_19864_ = true;
        }

        if (dying.m_9236_() instanceof ServerLevel serverLevel) {
            serverLevel.m_8767_(ParticleTypes.f_123796_, dying.m_20185_(), dying.m_20186_() + 0.5D,
                    dying.m_20189_(), 55, 1.60D, 0.80D, 1.60D, 0.18D);
            serverLevel.m_5594_(null, dying.m_20183_(), SoundEvents.f_11913_,
                    SoundSource.HOSTILE, 0.80f, 1.60f);
        }
    }

    /**
     * Adds the vacuum blade's wind bonus to hits by a player whose main-hand stack carries the
     * blade tag, with a light 0.35 knockback away from the attacker and a crescent of particles.
     */
    public static void onVacuumBladeHit(LivingHurtEvent event) {
        if (!(event.getSource().m_7639_() instanceof Player attacker)) return;
        if (attacker.m_9236_().f_46443_ || !hasVacuumBlade(attacker.m_21205_())) return;
        LivingEntity target = event.getEntity();
        if (TenTailsMadaraEntity.blocksNinjutsu(target, attacker)) return;
        float windDamage = SageModeNetwork.affinityDamage(
                attacker, target, AbilityVisualProfile.Family.WIND, VACUUM_BLADE_BONUS_DAMAGE);
        if (windDamage <= 0.0f) return;
        event.setAmount(event.getAmount() + windDamage);
        // Knockback takes the direction from target toward attacker, which pushes the target away
        // from the attacker.
        target.m_147240_(0.35D, attacker.m_20185_() - target.m_20185_(), attacker.m_20189_() - target.m_20189_());
        if (target.m_9236_() instanceof ServerLevel level) spawnVacuumBladeCrescent(level, target, attacker);
    }

    /**
     * Thirteen particles along an arc across the target, from −0.48π to 0.48π: sine sets the
     * sideways offset up to 1.15, cosine the height up to 0.85.
     */
    private static void spawnVacuumBladeCrescent(ServerLevel level, LivingEntity target, Player attacker) {
        Vec3 forward = target.m_20182_().m_82546_(attacker.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D);
        // If attacker and target share a position, the attacker's horizontal look is used instead.
        if (forward.m_82556_() < 1.0E-6D) forward = attacker.m_20154_().m_82542_(1.0D, 0.0D, 1.0D);
        forward = forward.m_82541_();
        Vec3 right = new Vec3(-forward.f_82481_, 0.0D, forward.f_82479_);
        Vec3 center = target.m_20191_().m_82399_().m_82549_(forward.m_82490_(0.35D));
        for (int i = 0; i <= 12; i++) {
            double angle = -Math.PI * 0.48D + Math.PI * 0.96D * i / 12.0D;
            Vec3 point = center.m_82549_(right.m_82490_(Math.sin(angle) * 1.15D))
                    .m_82520_(0.0D, Math.cos(angle) * 0.85D, 0.0D);
            level.m_8767_(ParticleTypes.f_123796_, point.f_82479_, point.f_82480_, point.f_82481_,
                    1, 0.025D, 0.025D, 0.025D, 0.005D);
        }
    }

    /**
     * Clears the player's strike entries, blade, chidori light and ash clouds so none remain after
     * they leave.
     */
    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        HAND_STRIKES.remove(event.getEntity().m_20148_());
        KAMUI_STRIKES.remove(event.getEntity().m_20148_());
        endVacuumBlade(event.getEntity());
        updateChidoriLight(event.getEntity(), false);
        UUID playerId = event.getEntity().m_20148_();
        ASH_CLOUDS.removeIf(cloud -> cloud.casterId.equals(playerId));
    }
}
