/*
 * Runs the server side of a set of Sharingan and Mangekyo abilities once per player tick. Trigger
 * abilities read from the Palladium power handler are edge-detected against "pressed" flags kept
 * in the player's persistent data, so holding a key fires a cast only once. Toggled states (the
 * Kagutsuchi katana and the early Susanoo stages) are also stored as persistent flags and drain an
 * energy bar while they stay on. Amaterasu leaves a burning flag on the struck entity, which the
 * living-tick handler turns into particles and periodic damage until immunity or sealing clears
 * it. Kamui moves players and entities into or out of the Kamui dimension through pillar or
 * surface landing searches.
 */
package com.galdetra;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.portal.PortalInfo;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.ITeleporter;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.energybar.EnergyBar;

import top.theillusivec4.curios.api.CuriosApi;

@Mod.EventBusSubscriber(modid = "galdetra", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SharinganEvents {
    /**
     * Base power checked for the genjutsu and sharingan_reflexes abilities, both in the tick
     * handler and in the dodge roll.
     */
    private static final ResourceLocation SHARINGAN_POWER = new ResourceLocation("galdetra", "sharingan");
    /**
     * Key of the Kamui dimension. Teleports go into it, or out of it when the player is already
     * there, and portals are never spawned inside it.
     */
    private static final ResourceKey<Level> KAMUI_DIMENSION = ResourceKey.m_135785_(Registries.f_256858_,
            new ResourceLocation("galdetra", "kamui"));
    private static final ResourceLocation SASUKE_MANGEKYO_POWER = new ResourceLocation("galdetra", "sasuke_mangekyo_sharingan");
    private static final ResourceLocation OBITO_MANGEKYO_POWER = new ResourceLocation("galdetra", "obito_mangekyo_sharingan");
    private static final ResourceLocation ITACHI_MANGEKYO_POWER = new ResourceLocation("galdetra", "itachi_mangekyo_sharingan");
    private static final ResourceLocation MADARA_MANGEKYO_POWER = new ResourceLocation("galdetra", "madara_mangekyo_sharingan");
    private static final ResourceLocation RIN_MANGEKYO_POWER = new ResourceLocation("galdetra", "rin_mangekyo_sharingan");
    private static final ResourceLocation IZUNA_MANGEKYO_POWER = new ResourceLocation("galdetra", "izuna_mangekyo_sharingan");
    private static final ResourceLocation SHISUI_MANGEKYO_POWER = new ResourceLocation("galdetra", "shisui_mangekyo_sharingan");
    private static final ResourceLocation ARTIFICIAL_MANGEKYO_POWER = new ResourceLocation("galdetra", "artificial_mangekyo_sharingan");
    private static final ResourceLocation ETERNAL_MANGEKYO_POWER = new ResourceLocation("galdetra", "eternal_mangekyo_sharingan");
    /**
     * Furthest reach of the flamethrower in blocks before block clipping shortens it.
     */
    private static final double MAX_RANGE = 9.0D;
    /**
     * Base flamethrower damage per hit, scaled by JutsuMastery.activeStrength before it is
     * applied.
     */
    private static final float DAMAGE = 3.0F;
    private static final String SASUKE_ENERGY_INITIALIZED_TAG = "galdetra:sasuke_sharingan_energy_initialized";
    private static final String OBITO_ENERGY_INITIALIZED_TAG = "galdetra:obito_sharingan_energy_initialized";
    private static final String ITACHI_ENERGY_INITIALIZED_TAG = "galdetra:itachi_sharingan_energy_initialized";
    private static final String MADARA_ENERGY_INITIALIZED_TAG = "galdetra:madara_sharingan_energy_initialized";
    private static final String SHISUI_ENERGY_INITIALIZED_TAG = "galdetra:shisui_sharingan_energy_initialized";
    private static final String ARTIFICIAL_ENERGY_INITIALIZED_TAG = "galdetra:artificial_sharingan_energy_initialized";
    private static final String ETERNAL_ENERGY_INITIALIZED_TAG = "galdetra:eternal_sharingan_energy_initialized";
    private static final int OCULAR_RECHARGE_INTERVAL_TICKS = 5;
    /**
     * Persistent flag on any living entity. While it is set, onLivingTick emits black flame every
     * tick and deals damage every 20 ticks. clearAmaterasuBurn removes it along with the counter
     * data.
     */
    private static final String AMATERASU_BURNING_TAG = "galdetra:amaterasu_burning";
    /**
     * Each "pressed" tag holds the trigger state from the previous tick, so a cast fires only on
     * the tick the ability turns from disabled to enabled.
     */
    private static final String KAMUI_PRESSED_TAG = "galdetra:kamui_self_teleport_pressed";
    private static final String KAMUI_PORTAL_PRESSED_TAG = "galdetra:kamui_portal_pressed";
    /**
     * Marks katana stacks created by updateKagutsuchiKatana, so only those stacks are removed when
     * the katana ends and crafted or looted katanas stay.
     */
    private static final String MANIFESTED_KATANA_TAG = "galdetra:manifested_kagutsuchi_katana";
    private static final String KATANA_TRIGGER_PRESSED_TAG = "galdetra:kagutsuchi_katana_trigger_pressed";
    private static final String KATANA_ACTIVE_TAG = "galdetra:kagutsuchi_katana_active";
    /**
     * The katana costs 5 chakra every 3 ticks. A full bar of 100 therefore lasts 20 drains, or 60
     * ticks.
     */
    private static final int KATANA_CHAKRA_PER_DRAIN = 5;
    private static final int KATANA_DRAIN_INTERVAL_TICKS = 3;
    /**
     * The bow tags are only ever cleared by clearLegacySummonedBow, which runs every player tick.
     */
    private static final String MANIFESTED_BOW_TAG = "galdetra:manifested_susanoo_bow";
    private static final String BOW_TRIGGER_PRESSED_TAG = "galdetra:susanoo_bow_trigger_pressed";
    private static final String BOW_ACTIVE_TAG = "galdetra:susanoo_bow_active";
    /**
     * Early Susanoo costs 1 normal chakra every 5 ticks, so 100 chakra keeps it up for 500 ticks.
     */
    private static final int RIB_CAGE_CHAKRA_PER_DRAIN = 1;
    private static final int RIB_CAGE_DRAIN_INTERVAL_TICKS = 5;
    private static final String RIB_CAGE_TOGGLE_PRESSED_TAG = "galdetra:susanoo_rib_cage_toggle_pressed";
    private static final String SKELETAL_TOGGLE_PRESSED_TAG = "galdetra:skeletal_susanoo_toggle_pressed";
    private static final String RIB_CAGE_ACTIVE_TAG = "galdetra:susanoo_rib_cage_active";
    private static final String RIB_CAGE_STYLE_TAG = "galdetra:susanoo_rib_cage_style";
    /**
     * Fixed modifier ids let updateModifier look up and remove the same modifiers it added, so the
     * bonus is never applied twice.
     */
    public static final UUID RIB_CAGE_ARMOR_MODIFIER_ID = UUID.fromString("67ce41f9-694c-44f8-a61a-4f5ac7356d47");
    private static final UUID RIB_CAGE_TOUGHNESS_MODIFIER_ID = UUID.fromString("32ea9394-595b-4052-9b04-5c64cf42cfa0");
    private static final UUID RIB_CAGE_KNOCKBACK_MODIFIER_ID = UUID.fromString("0468ac1e-eb67-40dc-a5ee-e7cb17df02c1");
    private static final String FLAME_WALL_TRIGGER_PRESSED_TAG = "galdetra:amaterasu_flame_wall_trigger_pressed";
    /**
     * Remaining lifetime of the player's active flame wall. The position and direction tags below
     * hold its geometry, so the wall keeps burning wherever the caster later looks.
     */
    private static final String FLAME_WALL_TICKS_TAG = "galdetra:amaterasu_flame_wall_ticks";
    private static final String FLAME_WALL_X_TAG = "galdetra:amaterasu_flame_wall_x";
    private static final String FLAME_WALL_Y_TAG = "galdetra:amaterasu_flame_wall_y";
    private static final String FLAME_WALL_Z_TAG = "galdetra:amaterasu_flame_wall_z";
    private static final String FLAME_WALL_DIR_X_TAG = "galdetra:amaterasu_flame_wall_dir_x";
    private static final String FLAME_WALL_DIR_Z_TAG = "galdetra:amaterasu_flame_wall_dir_z";
    /**
     * Base wall lifetime in ticks, scaled by mastery when cast.
     */
    private static final int FLAME_WALL_DURATION = 100;
    /**
     * The wall spans 9 blocks, from -4.5 to +4.5 along its side axis. At 0.5-block steps that is
     * 19 columns, and heights 0.2, 0.7 … 3.7 give 8 rows, so each tick emits 152 flame particles.
     */
    private static final double FLAME_WALL_HALF_WIDTH = 4.5D;
    private static final double FLAME_WALL_HEIGHT = 4.0D;
    private static final String GENJUTSU_TRIGGER_PRESSED_TAG = "galdetra:genjutsu_trigger_pressed";
    private static final String TSUKUYOMI_TRIGGER_PRESSED_TAG = "galdetra:tsukuyomi_trigger_pressed";
    private static final String KOTOAMATSUKAMI_TRIGGER_PRESSED_TAG = "galdetra:kotoamatsukami_trigger_pressed";
    /**
     * Shared reach in blocks of the genjutsu and Tsukuyomi rays.
     */
    private static final double GENJUTSU_RANGE = 24.0D;
    /**
     * Base effect length in ticks for genjutsu and Tsukuyomi, scaled by mastery.
     */
    private static final int GENJUTSU_DURATION = 200;
    /**
     * Dodge chance from either Sharingan reflexes or senjutsu alone. perceptionDodgeChance raises
     * it to 0.45 when both are present.
     */
    private static final float SHARINGAN_DODGE_CHANCE = 0.3F;

    /**
     * All members are static. The class is only a Forge event subscriber and a helper for other
     * classes.
     */
    private SharinganEvents() {
    }

    /**
     * Lowest priority, END phase: MangekyoEyes.finishActivations runs once per server tick, after
     * the tick's player updates and after other handlers of this event.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onServerTick(net.minecraftforge.event.TickEvent.ServerTickEvent event) {
        if (event.phase == net.minecraftforge.event.TickEvent.Phase.END)
            MangekyoEyes.finishActivations();
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        var player = event.player;
        if (event.phase != TickEvent.Phase.END || player.m_9236_().f_46443_) return;
        // Sasuke's ocular chakra, replaced by the Eternal bar when the player has it.
        EnergyBar ocularChakra = getOcularChakra(player, SASUKE_MANGEKYO_POWER);
        getOcularChakra(player, OBITO_MANGEKYO_POWER);
        getOcularChakra(player, ITACHI_MANGEKYO_POWER);
        getOcularChakra(player, MADARA_MANGEKYO_POWER);
        getOcularChakra(player, IZUNA_MANGEKYO_POWER);
        getOcularChakra(player, RIN_MANGEKYO_POWER);
        getOcularChakra(player, SHISUI_MANGEKYO_POWER);
        getOcularChakra(player, ARTIFICIAL_MANGEKYO_POWER);
        EnergyBar eternalChakra = getOcularChakra(player, ETERNAL_MANGEKYO_POWER);
        // hasInfiniteEternalChakra returns false, so infiniteChakra is false and the katana drain
        // and shutdown checks below always apply.
        boolean infiniteChakra = hasInfiniteEternalChakra(player);
        // When the player has the Eternal bar, it replaces the Sasuke bar for the katana cost.
        if (eternalChakra != null) ocularChakra = eternalChakra;
        // Madara's abilities get the plain Player. The other delegates only tick for server
        // players.
        MadaraMangekyoEvents.tickAbilities(player);
        if (player instanceof ServerPlayer sp) IzunaMangekyoEvents.tickAbilities(sp);
        if (player instanceof ServerPlayer sp) ArtificialMangekyoEvents.tickAbilities(sp);
        if (player instanceof ServerPlayer sp) RinMangekyoEvents.tickAbilities(sp);
        if (player instanceof ServerPlayer sp) FugakuMangekyoEvents.tickAbilities(sp);
        if (player instanceof ServerPlayer sp) KetsudanEvents.tickAbilities(sp);
        if (player instanceof ServerPlayer sp) FugakuComboEvents.tickAbilities(sp);
        if (player instanceof ServerPlayer sp) RaiMangekyoEvents.tickAbilities(sp);
        // Edge pattern shared by every trigger below: read last tick's flag, store this tick's
        // state, then act only on a false-to-true change. Holding the key for 40 ticks casts once,
        // on the first tick.
        boolean genjutsuTrigger = isAbilityEnabled(player, SHARINGAN_POWER, "genjutsu");
        boolean genjutsuTriggerWasPressed = player.getPersistentData().m_128471_(GENJUTSU_TRIGGER_PRESSED_TAG);
        player.getPersistentData().m_128379_(GENJUTSU_TRIGGER_PRESSED_TAG, genjutsuTrigger);
        if (genjutsuTrigger && !genjutsuTriggerWasPressed) {
            castGenjutsu(player);
        }
        // Either the Itachi or the Eternal power can trigger Tsukuyomi, and both share one edge
        // flag.
        boolean tsukuyomiTrigger = isAbilityEnabled(player, ITACHI_MANGEKYO_POWER, "tsukuyomi") || isAbilityEnabled(player, ETERNAL_MANGEKYO_POWER, "tsukuyomi");
        boolean tsukuyomiTriggerWasPressed = player.getPersistentData().m_128471_(TSUKUYOMI_TRIGGER_PRESSED_TAG);
        player.getPersistentData().m_128379_(TSUKUYOMI_TRIGGER_PRESSED_TAG, tsukuyomiTrigger);
        if (tsukuyomiTrigger && !tsukuyomiTriggerWasPressed) {
            castTsukuyomi(player);
        }
        boolean koto = isAbilityEnabled(player, SHISUI_MANGEKYO_POWER, "kotoamatsukami");
        boolean kotoWasPressed = player.getPersistentData().m_128471_(KOTOAMATSUKAMI_TRIGGER_PRESSED_TAG);
        player.getPersistentData().m_128379_(KOTOAMATSUKAMI_TRIGGER_PRESSED_TAG, koto);
        if (koto && !kotoWasPressed) KotoamatsukamiEvents.cast(player);
        boolean areaKoto = isAbilityEnabled(player, SHISUI_MANGEKYO_POWER, "kotoamatsukami_area");
        // The area variant keeps its own edge flag under a local key, so it fires independently of
        // single-target Kotoamatsukami.
        String areaKotoPressed = "galdetra:area_kotoamatsukami_pressed";
        boolean areaKotoWasPressed = player.getPersistentData().m_128471_(areaKotoPressed);
        player.getPersistentData().m_128379_(areaKotoPressed, areaKoto);
        if (areaKoto && !areaKotoWasPressed) KotoamatsukamiEvents.castArea(player);
        // Refreshes a 5-tick amplifier-1 effect every tick while reflexes are enabled, so it
        // lapses within 5 ticks after the ability turns off.
        if (isAbilityEnabled(player, SHARINGAN_POWER, "sharingan_reflexes")) player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 5, 1, false, false, true));
        // The flamethrower is level-triggered, not edge-triggered. It breathes fire on every tick
        // the ability stays enabled.
        boolean firePressed = isSasukeAbilityEnabled(player, "flamethrower")
                || isAbilityEnabled(player, ITACHI_MANGEKYO_POWER, "flamethrower");
        boolean katanaTrigger = isSasukeAbilityEnabled(player, "kagutsuchi_katana");
        boolean katanaWasPressed = player.getPersistentData().m_128471_(KATANA_TRIGGER_PRESSED_TAG);
        player.getPersistentData().m_128379_(KATANA_TRIGGER_PRESSED_TAG, katanaTrigger);
        // On a press, an active katana turns off. An inactive one turns on only if the bar already
        // holds at least one drain of 5, so a press at 3 chakra does nothing.
        if (katanaTrigger && !katanaWasPressed) {
            if (player.getPersistentData().m_128471_(KATANA_ACTIVE_TAG)) player.getPersistentData().m_128473_(KATANA_ACTIVE_TAG);
            else if (ocularChakra != null && ocularChakra.get() >= KATANA_CHAKRA_PER_DRAIN) player.getPersistentData().m_128379_(KATANA_ACTIVE_TAG, true);
        }
        // Forces the katana off whenever none of the three powers allows it, for example after the
        // eye is swapped out, even without a press.
        if (!MangekyoEyes.allowed(player, SASUKE_MANGEKYO_POWER, "kagutsuchi_katana") && !MangekyoEyes.allowed(player, ETERNAL_MANGEKYO_POWER, "kagutsuchi_katana") && !MangekyoEyes.allowed(player, SasukePowerAccess.POWER, "kagutsuchi_katana"))
            player.getPersistentData().m_128473_(KATANA_ACTIVE_TAG);
        boolean katanaActive = player.getPersistentData().m_128471_(KATANA_ACTIVE_TAG);
        if (katanaActive) {
            // With no bar, or less than 5 chakra, the katana ends and the bar is zeroed. At 4
            // chakra the bar drops to 0 and katanaActive becomes false before
            // updateKagutsuchiKatana removes the blade.
            if (ocularChakra == null || (!infiniteChakra && ocularChakra.get() < KATANA_CHAKRA_PER_DRAIN)) {
                if (ocularChakra != null) ocularChakra.set(0);
                player.getPersistentData().m_128473_(KATANA_ACTIVE_TAG);
                katanaActive = false;
            } else if (!infiniteChakra && player.f_19797_ % KATANA_DRAIN_INTERVAL_TICKS == 0) ocularChakra.set(ocularChakra.get() - KATANA_CHAKRA_PER_DRAIN);
        }
        // Runs every tick, so leftover bow items and bow flags are always stripped.
        clearLegacySummonedBow(player);
        // Each call returns the Susanoo style name when its ability is triggered this tick, or
        // null otherwise.
        String pressedRibCageStyle = triggeredSusanooStyle(player, "susanoo_rib_cage");
        String pressedSkeletalStyle = triggeredSusanooStyle(player, "skeletal_susanoo");
        boolean ribCagePressed = pressedRibCageStyle != null;
        boolean skeletalPressed = pressedSkeletalStyle != null;
        boolean ribCageToggleWasPressed = player.getPersistentData().m_128471_(RIB_CAGE_TOGGLE_PRESSED_TAG);
        boolean skeletalToggleWasPressed = player.getPersistentData().m_128471_(SKELETAL_TOGGLE_PRESSED_TAG);
        player.getPersistentData().m_128379_(RIB_CAGE_TOGGLE_PRESSED_TAG, ribCagePressed);
        player.getPersistentData().m_128379_(SKELETAL_TOGGLE_PRESSED_TAG, skeletalPressed);
        // A new press of either button toggles. If both become pressed on the same tick, the
        // skeletal request wins.
        if ((skeletalPressed && !skeletalToggleWasPressed) || (ribCagePressed && !ribCageToggleWasPressed)) {
            boolean skeletal = skeletalPressed && !skeletalToggleWasPressed;
            String requestedStyle = skeletal ? pressedSkeletalStyle : pressedRibCageStyle;
            // The toggle goes through TransformationStats.transition. Every other tick still calls
            // updateEarlySusanoo without a request, so the drain, effect, curio and modifiers keep
            // being maintained.
            TransformationStats.transition(player, () -> updateEarlySusanoo(player, requestedStyle, skeletal));
        } else updateEarlySusanoo(player, null, false);
        boolean amaterasuTrigger = isSasukeAbilityEnabled(player, "amaterasu_flame_wall");
        boolean amaterasuTriggerWasPressed = player.getPersistentData().m_128471_(FLAME_WALL_TRIGGER_PRESSED_TAG);
        player.getPersistentData().m_128379_(FLAME_WALL_TRIGGER_PRESSED_TAG, amaterasuTrigger);
        // The wall is cast on the press edge, but ticked every tick so a running wall keeps
        // burning after the key is released.
        if (amaterasuTrigger && !amaterasuTriggerWasPressed) castAmaterasuFlameWall(player);
        tickAmaterasuFlameWall(player);
        isAbilityEnabled(player, OBITO_MANGEKYO_POWER, "kamui_intangibility");
        // Gets the final katana state after the press, permission and chakra checks above, so a
        // katana that ran dry is removed on the same tick.
        updateKagutsuchiKatana(player, katanaActive);
        if (firePressed) {
            breatheFire(player);
        }
        boolean kamuiPressed = isAbilityEnabled(player, OBITO_MANGEKYO_POWER, "kamui_self_teleportation");
        boolean kamuiWasPressed = player.getPersistentData().m_128471_(KAMUI_PRESSED_TAG);
        player.getPersistentData().m_128379_(KAMUI_PRESSED_TAG, kamuiPressed);
        // Only a server player can change dimension here, so the edge flag still updates for
        // others but nothing happens.
        if (kamuiPressed && !kamuiWasPressed && player instanceof ServerPlayer serverPlayer) teleportWithKamui(serverPlayer);
        boolean portalPressed = isAbilityEnabled(player, OBITO_MANGEKYO_POWER, "kamui_portal");
        boolean portalWasPressed = player.getPersistentData().m_128471_(KAMUI_PORTAL_PRESSED_TAG);
        player.getPersistentData().m_128379_(KAMUI_PORTAL_PRESSED_TAG, portalPressed);
        // Portals can be opened only outside the Kamui dimension. Presses made inside it are
        // recorded and then ignored.
        if (portalPressed && !portalWasPressed && player.m_9236_().m_46472_() != KAMUI_DIMENSION) spawnKamuiPortal(player);
    }

    /**
     * Applies a pending toggle, then checks every condition for keeping the rib cage or skeletal
     * stage. It drains chakra, refreshes the effect, and keeps the curio item and defence
     * modifiers matched to the result.
     */
    private static void updateEarlySusanoo(Player player, String requestedStyle, boolean requestedSkeletal) {
        // Captured before any change. The reference comparison at the end detects removal or a new
        // instance and then refreshes the transformation stats.
        MobEffectInstance rinneganSusanoo = player.m_21124_(GaldeTra.SUSANOO_RIB_CAGE_EFFECT.get());
        if (requestedStyle != null) {
            // The request counts as "same as current" only when the stage is on with the same
            // style and the same skeletal flag. Pressing skeletal while the rib cage runs in that
            // style switches stages instead of ending it.
            boolean currentState = player.getPersistentData().m_128471_(RIB_CAGE_ACTIVE_TAG)
                    && requestedStyle.equals(player.getPersistentData().m_128461_(RIB_CAGE_STYLE_TAG))
                    && requestedSkeletal == player.getPersistentData().m_128471_("ShindoSkeletalSusanoo");
            // The effect is removed in both branches, so it is either reapplied fresh below or
            // stays off.
            player.m_21195_(GaldeTra.SUSANOO_RIB_CAGE_EFFECT.get());
            if (currentState) {
                player.getPersistentData().m_128473_("ShindoSkeletalSusanoo");
                player.getPersistentData().m_128473_(RIB_CAGE_ACTIVE_TAG);
                player.getPersistentData().m_128473_(RIB_CAGE_STYLE_TAG);
            } else {
                // Starting an early stage first stops the Perfect Susanoo transformation, so the
                // two never run together.
                PerfectSusanooEvents.stopForOtherTransformation(player);
                player.getPersistentData().m_128379_("ShindoSkeletalSusanoo", requestedSkeletal);
                player.getPersistentData().m_128379_(RIB_CAGE_ACTIVE_TAG, true);
                player.getPersistentData().m_128359_(RIB_CAGE_STYLE_TAG, requestedStyle);
            }
        }
        String activeStyle = player.getPersistentData().m_128461_(RIB_CAGE_STYLE_TAG);
        EnergyBar susanooChakra = NormalChakra.get(player);
        MobEffectInstance stageFour = player.m_21124_(GaldeTra.PERFECT_SUSANOO_EFFECT.get());
        boolean stageFourRunning = stageFour != null && PerfectSusanooEffect.isSusanooStyle(stageFour.m_19564_());
        // All conditions must hold to stay active. Skeletal mode also needs the value-4 bit of the
        // unlock mask: mask 5 (binary 101) gives 4 and keeps it, while mask 3 gives 0 and ends the
        // stage.
        boolean active = SusanooPower.available(player) && !stageFourRunning && susanooChakra != null && player.m_6084_()
                && player.getPersistentData().m_128471_(RIB_CAGE_ACTIVE_TAG)
                && (!player.getPersistentData().m_128471_("ShindoSkeletalSusanoo") || (SusanooUnlocks.mask(player) & 4) != 0)
                && susanooChakra.get() >= RIB_CAGE_CHAKRA_PER_DRAIN;
        if (active) {
            // One chakra every 5 ticks. With 1 chakra left the stage keeps running until a drain
            // tick spends it, then fails the check on the next tick.
            if (player.f_19797_ % RIB_CAGE_DRAIN_INTERVAL_TICKS == 0) susanooChakra.set(susanooChakra.get() - RIB_CAGE_CHAKRA_PER_DRAIN);
            // A 40-tick effect is reapplied every active tick, so it never expires while active.
            // Amplifier 1 marks the skeletal stage and 0 the rib cage.
            player.m_7292_(new MobEffectInstance(GaldeTra.SUSANOO_RIB_CAGE_EFFECT.get(), 40, player.getPersistentData().m_128471_("ShindoSkeletalSusanoo") ? 1 : 0, false, false, false));
        } else {
            // Any failed condition clears all three tags, so after running out of chakra the
            // player must toggle again to restart.
            player.getPersistentData().m_128473_("ShindoSkeletalSusanoo");
            player.getPersistentData().m_128473_(RIB_CAGE_ACTIVE_TAG);
            player.getPersistentData().m_128473_(RIB_CAGE_STYLE_TAG);
            player.m_21195_(GaldeTra.SUSANOO_RIB_CAGE_EFFECT.get());
        }
        updateSusanooRibCageCurio(player, active, activeStyle);
        updateSusanooDefense(player, active);
        if (rinneganSusanoo != player.m_21124_(GaldeTra.SUSANOO_RIB_CAGE_EFFECT.get())) {
            TransformationStats.refresh(player);
        }
    }

    /**
     * Ends any early Susanoo stage when a player dies.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRibCageDeath(net.minecraftforge.event.entity.living.LivingDeathEvent event) {
        // Clears the early Susanoo state on the server when a player dies, so it does not carry
        // over to respawn.
        if (!event.getEntity().m_9236_().f_46443_ && event.getEntity() instanceof Player player) stopEarlySusanoo(player);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRibCageDrops(net.minecraftforge.event.entity.living.LivingDropsEvent event) {
        // Runs at lowest priority, after other handlers have added their drops. It strips every
        // rib cage item so the conjured curio never lands on the ground.
        event.getDrops().removeIf(drop -> drop.m_32055_().m_150930_(GaldeTra.SUSANOO_RIB_CAGE.get()));
    }

    /**
     * Unconditional shutdown used outside the tick loop. Stats are refreshed only when an effect
     * was actually removed.
     */
    static void stopEarlySusanoo(Player player) {
        player.getPersistentData().m_128473_(RIB_CAGE_ACTIVE_TAG);
        player.getPersistentData().m_128473_(RIB_CAGE_STYLE_TAG);
        player.getPersistentData().m_128473_("ShindoSkeletalSusanoo");
        if (player.m_21195_(GaldeTra.SUSANOO_RIB_CAGE_EFFECT.get())) TransformationStats.refresh(player);
        updateSusanooRibCageCurio(player, false, "");
        updateSusanooDefense(player, false);
    }

    /**
     * Reports only the stored flag, without checking chakra or the effect.
     */
    static boolean earlySusanooActive(Player player) { return player.getPersistentData().m_128471_(RIB_CAGE_ACTIVE_TAG); }

    private static String triggeredSusanooStyle(Player player, String ability) {
        // Returns null when the ability is not triggered, otherwise the player's current Susanoo
        // style name from SusanooPower.
        return SusanooPower.ability(player, ability, true) == null ? null : SusanooPower.styleName(player);
    }

    /** Reads the ocular chakra bar of the given power, or null if the player doesn't have it. */
    static EnergyBar getOcularChakra(Player player, ResourceLocation power) {
        // Each step maps through Optional, so a missing power handler, a holder that is not found,
        // or a bar that is not there all end in null rather than an exception.
        return PowerManager.getPowerHandler(player).map(handler -> SasukePowerAccess.holder(handler.getPowerHolders(), power))
                .map(holder -> SasukePowerAccess.energy(holder, power, "ocular_chakra")).orElse(null);
    }

    /** No current Sharingan form grants infinite chakra. */
    static boolean hasInfiniteEternalChakra(Player player) {
        return false;
    }

    /**
     * Matches the exact power key, plus two aliases. The Eternal power and any power whose path is
     * "rinnegan" also accept SasukePowerAccess.POWER. Madara also accepts a holder with path
     * madara_eternal_mangekyo_sharingan in any namespace. The result is true if any matched holder
     * has the ability enabled, and false with no power handler.
     */
    static boolean isAbilityEnabled(Player player, ResourceLocation power, String abilityId) {
        return PowerManager.getPowerHandler(player).map(handler -> handler.getPowerHolders().entrySet().stream()
                .filter(entry -> entry.getKey().equals(power)
                        || ((power.equals(ETERNAL_MANGEKYO_POWER) || power.m_135815_().equals("rinnegan")) && entry.getKey().equals(SasukePowerAccess.POWER))
                        || (power.equals(MADARA_MANGEKYO_POWER) && entry.getKey().m_135815_().equals("madara_eternal_mangekyo_sharingan")))
                .map(entry -> entry.getValue().getAbilities().get(abilityId)).anyMatch(ability -> ability != null && ability.isEnabled())).orElse(false);
    }

    /**
     * The Sasuke abilities count from either the Sasuke Mangekyo or the Eternal form.
     */
    private static boolean isSasukeAbilityEnabled(Player player, String abilityId) {
        return isAbilityEnabled(player, SASUKE_MANGEKYO_POWER, abilityId)
                || isAbilityEnabled(player, ETERNAL_MANGEKYO_POWER, abilityId);
    }

    /**
     * Three fixed-id additive modifiers of 12, 4 and 0.5, added together when active and removed
     * together when not.
     */
    private static void updateSusanooDefense(Player player, boolean active) {
        updateModifier(player.m_21051_(Attributes.f_22284_), RIB_CAGE_ARMOR_MODIFIER_ID, "galdetra.susanoo_rib_cage_armor", 12.0D, active);
        updateModifier(player.m_21051_(Attributes.f_22285_), RIB_CAGE_TOUGHNESS_MODIFIER_ID, "galdetra.susanoo_rib_cage_toughness", 4.0D, active);
        updateModifier(player.m_21051_(Attributes.f_22278_), RIB_CAGE_KNOCKBACK_MODIFIER_ID, "galdetra.susanoo_rib_cage_knockback", 0.5D, active);
    }

    /**
     * Only slot 0 of the Curios "body" handler is used. When active, an empty slot gets a rib cage
     * in the current style, and a rib cage in a different style is replaced. When inactive, a rib
     * cage is cleared. Any other item in the slot is left untouched, so no rib cage appears over
     * it.
     */
    private static void updateSusanooRibCageCurio(Player player, boolean active, String style) {
        CuriosApi.getCuriosInventory(player).ifPresent(inv -> inv.getStacksHandler("body").ifPresent(handler -> {
            ItemStack equipped = handler.getStacks().getStackInSlot(0);
            if (active && equipped.m_41619_()) {
                ItemStack ribCage = GaldeTra.SUSANOO_RIB_CAGE.get().m_7968_();
                ribCage.m_41784_().m_128359_("SusanooStyle", style);
                inv.setEquippedCurio("body", 0, ribCage);
            } else if (active && equipped.m_150930_(GaldeTra.SUSANOO_RIB_CAGE.get())
                    && !equipped.m_41784_().m_128461_("SusanooStyle").equals(style)) {
                ItemStack ribCage = GaldeTra.SUSANOO_RIB_CAGE.get().m_7968_();
                ribCage.m_41784_().m_128359_("SusanooStyle", style);
                inv.setEquippedCurio("body", 0, ribCage);
            } else if (!active && equipped.m_150930_(GaldeTra.SUSANOO_RIB_CAGE.get())) inv.setEquippedCurio("body", 0, ItemStack.f_41583_);
        }));
    }

    /**
     * A missing attribute is ignored. The modifier is added only when its id is absent, so calling
     * this every tick never stacks the bonus, and removal by id does nothing when the modifier is
     * not there.
     */
    private static void updateModifier(AttributeInstance attribute, UUID id, String name, double amount, boolean active) {
        if (attribute == null) return;
        if (active && attribute.m_22111_(id) == null) attribute.m_22118_(new AttributeModifier(id, name, amount, AttributeModifier.Operation.ADDITION));
        else if (!active) attribute.m_22120_(id);
    }

    /**
     * When inactive, every marked katana in any inventory slot is removed. When active, one marked
     * katana is guaranteed, going to the main hand if that is empty and into the inventory
     * otherwise. Every second tick, flame particles mark the blade.
     */
    private static void updateKagutsuchiKatana(Player player, boolean active) {
        if (!active) {
            for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
                ItemStack stack = player.m_150109_().m_8020_(slot);
                if (stack.m_150930_(GaldeTra.KAGUTSUCHI_KATANA.get()) && stack.m_41784_().m_128471_(MANIFESTED_KATANA_TAG))
                    player.m_150109_().m_6836_(slot, ItemStack.f_41583_);
            }
            return;
        }
        // Any marked katana anywhere in the inventory counts as held, so moving it to another slot
        // does not spawn a second one.
        boolean held = false;
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (stack.m_150930_(GaldeTra.KAGUTSUCHI_KATANA.get()) && stack.m_41784_().m_128471_(MANIFESTED_KATANA_TAG)) {
                held = true;
                break;
            }
        }
        if (!held) {
            ItemStack stack = GaldeTra.KAGUTSUCHI_KATANA.get().m_7968_();
            stack.m_41784_().m_128379_(MANIFESTED_KATANA_TAG, true);
            if (player.m_21205_().m_41619_()) player.m_21008_(InteractionHand.MAIN_HAND, stack);
            else player.m_150109_().m_36054_(stack);
        }
        if (player.f_19797_ % 2 == 0 && player.m_9236_() instanceof ServerLevel level) {
            // Blade point at 65% of the player's height, 0.65 blocks ahead along the look. For a
            // 1.8-tall player that is 1.17 blocks above the feet.
            Vec3 blade = player.m_20182_().m_82520_(0D, player.m_20206_() * 0.65D, 0D).m_82549_(player.m_20154_().m_82490_(0.65D));
            level.m_8767_(GaldeTra.BLACK_FLAME.get(), blade.f_82479_, blade.f_82480_, blade.f_82481_, 5, 0.18D, 0.35D, 0.18D, 0.015D);
            level.m_8767_(ParticleTypes.f_123755_, blade.f_82479_, blade.f_82480_, blade.f_82481_, 1, 0.12D, 0.25D, 0.12D, 0.005D);
        }
    }

    /**
     * Clears the bow flags and removes every marked bow. If the player is mid-use of one, the use
     * is stopped before the stack disappears.
     */
    private static void clearLegacySummonedBow(Player player) {
        CompoundTag tag = player.getPersistentData();
        tag.m_128473_(BOW_ACTIVE_TAG);
        tag.m_128473_(BOW_TRIGGER_PRESSED_TAG);
        if (player.m_6117_() && isLegacySummonedBow(player.m_21211_())) player.m_5810_();
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            if (isLegacySummonedBow(player.m_150109_().m_8020_(slot))) player.m_150109_().m_6836_(slot, ItemStack.f_41583_);
        }
    }

    private static boolean isLegacySummonedBow(ItemStack stack) {
        // The tag is checked before it is read, so a bow without a tag is simply rejected.
        return stack.m_150930_(GaldeTra.SUSANOO_BOW.get()) && stack.m_41782_() && stack.m_41783_().m_128471_(MANIFESTED_BOW_TAG);
    }

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        if (!event.getEntity().m_9236_().f_46443_ && isAmaterasuImmune(event.getEntity())) {
            clearAmaterasuBurn(event.getEntity());
        }
        if (!event.getEntity().m_9236_().f_46443_ && event.getEntity().m_6084_() && event.getEntity().getPersistentData().m_128471_(AMATERASU_BURNING_TAG)) {
            event.getEntity().m_20095_();
            if (event.getEntity().m_9236_() instanceof ServerLevel level) {
                level.m_8767_(GaldeTra.BLACK_FLAME.get(), event.getEntity().m_20185_(), event.getEntity().m_20186_() + event.getEntity().m_20206_() * 0.5D, event.getEntity().m_20189_(), 3, event.getEntity().m_20205_() * 0.35D, event.getEntity().m_20206_() * 0.4D, event.getEntity().m_20205_() * 0.35D, 0.01D);
                if (event.getEntity().f_19797_ % 20 == 0) {
                    // A counter-Amaterasu scale is stored only by the FullCounter path in
                    // applyAmaterasu. A direct burn clears it, so the read yields 0 and Math.max
                    // makes the damage 1. A stored scale of 3.5 deals 3.5.
                    float scale = event.getEntity().getPersistentData().m_128457_("galdetra:counter_amaterasu");
                    // The owner is looked up by UUID in the entity's current level. If the owner
                    // is missing or not found, the damage falls back to a source with no attacker.
                    var owner = event.getEntity().getPersistentData().m_128403_("galdetra:counter_amaterasu_owner")
                            ? level.m_8791_(event.getEntity().getPersistentData().m_128342_("galdetra:counter_amaterasu_owner"))
                            : null;
                    event.getEntity().m_6469_(owner == null ? event.getEntity().m_269291_().m_269387_() : event.getEntity().m_269291_().m_269104_(owner, owner), Math.max(1F, scale));
                }
            }
        }
    }

    @SubscribeEvent
    public static void onLivingAttack(net.minecraftforge.event.entity.living.LivingAttackEvent event) {
        // Only server-side players are considered. Sources in the checked damage-type tag and
        // sources with no causing entity are never dodged.
        if (!(event.getEntity() instanceof Player player) || player.m_9236_().f_46443_
                || event.getSource().m_269533_(DamageTypeTags.f_268738_) || event.getSource().m_7639_() == null) return;
        // A successful roll cancels the whole attack. The blink visual is sent only when Sharingan
        // reflexes are enabled, so a senjutsu-only dodge shows nothing.
        if (player.m_217043_().m_188501_() < perceptionDodgeChance(player)) {
            event.setCanceled(true);
            if (isAbilityEnabled(player, SHARINGAN_POWER, "sharingan_reflexes")) {
                JutsuVisuals.send(player, JutsuVisuals.Shape.MANGEKYO_BLINK, player.m_20182_(),
                        player.m_20182_().m_82549_(player.m_20154_().m_82490_(0.5D)), 0xad3449, 0.7D, 10);
            }
        }
    }

    /**
     * Chance to dodge an attack: Sharingan reflexes or Sage Mode alone give the base chance,
     * both together a higher one.
     */
    static float perceptionDodgeChance(Player player) {
        // Dead or spectating players never dodge. Otherwise both sources give 0.45, either one
        // gives 0.3, and neither gives 0.
        if (!player.m_6084_() || player.m_5833_()) return 0F;
        boolean sharingan = isAbilityEnabled(player, SHARINGAN_POWER, "sharingan_reflexes");
        boolean senjutsu = SageModeNetwork.hasSenjutsu(player);
        return sharingan && senjutsu ? 0.45F : sharingan || senjutsu ? SHARINGAN_DODGE_CHANCE : 0F;
    }

    private static void breatheFire(Player player) {
        // The FullCounter scope records the player as the attack source while the breath runs.
        // applyAmaterasu reads it to decide whether a counter captures the hit, and
        // try-with-resources closes the scope even if the breath throws.
        try (FullCounter.Scope ignored = FullCounter.source(player)) { breatheFireActive(player); }
    }

    private static void breatheFireActive(Player player) {
        // The cast assumes a server level, which holds because onPlayerTick returns early on the
        // client.
        ServerLevel level = (ServerLevel) player.m_9236_();
        Vec3 eye = player.m_146892_().m_82549_(player.m_20154_().m_82490_(0.35D));
        Vec3 look = player.m_20154_().m_82541_();
        Vec3 unobstructed = eye.m_82549_(look.m_82490_(MAX_RANGE));
        net.minecraft.world.phys.BlockHitResult blockHit = level.m_45547_(new ClipContext(eye, unobstructed,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // The ray stops at the first solid block. A wall 3 blocks away caps range at about 3, so
        // flames and hits never pass through it.
        double range = blockHit.m_6662_() == HitResult.Type.MISS ? MAX_RANGE : eye.m_82554_(blockHit.m_82450_());
        Vec3 nozzle = eye.m_82549_(look.m_82490_(range));
        int segments = 24;
        for (int i = 1; i <= segments; i++) {
            double distance = range * i / segments;
            // Particle spread grows with distance: about 0.053 at 1 block and about 0.197 at the
            // full 9 blocks.
            double spread = 0.035D + distance * 0.018D;
            Vec3 point = eye.m_82549_(look.m_82490_(distance));
            level.m_8767_(GaldeTra.BLACK_FLAME.get(), point.f_82479_, point.f_82480_, point.f_82481_, i % 5 == 0 ? 3 : 2, spread, spread, spread, 0.012D);
            if (i % 4 == 0) level.m_8767_(ParticleTypes.f_123755_, point.f_82479_, point.f_82480_, point.f_82481_, 1, spread, spread, spread, 0.01D);
        }

        // The box around the ray is inflated by 1.7 as a coarse filter. The projection below
        // refines it into a widening cone.
        AABB lane = new AABB(eye, nozzle).m_82400_(1.7D);
        for (LivingEntity entity : level.m_6443_(LivingEntity.class, lane, target -> target != player
                && target.m_6084_() && !player.m_7307_(target)
                && !TenTailsMadaraEntity.blocksNinjutsu(target, player))) {
            Vec3 rel = entity.m_20191_().m_82399_().m_82546_(eye);
            double along = rel.m_82526_(look);
            // The inflated box also reaches behind the caster and past the ray's end, so targets
            // projecting before 0 or beyond range are skipped.
            if (along < 0D || along > range) continue;
            double radial = rel.m_82546_(look.m_82490_(along)).m_82553_();
            // The flame cone widens with distance from the caster.
            double allowedRadius = 0.65D + along * 0.13D + entity.m_20205_() * 0.5D;
            // Damage is dealt only when applyAmaterasu accepts the target. Immune, absorbing,
            // guarded or counter-captured targets take no flame damage.
            if (radial <= allowedRadius && applyAmaterasu(entity)) {
                entity.m_6469_(JutsuDamage.typed(player.m_269291_().m_269104_(player, player), AbilityVisualProfile.Family.FIRE),
                        JutsuMastery.activeStrength(player, "flamethrower", DAMAGE));
            }
        }
        JutsuMastery.activePerformed(player, "flamethrower");
        // The sound plays on every sixth tick, so holding the breath does not stack a sound per
        // tick.
        if (player.f_19797_ % 6 == 0) level.m_5594_(null, player.m_20183_(), SoundEvents.f_11705_, SoundSource.PLAYERS, 0.7F, 0.65F + player.m_217043_().m_188501_() * 0.15F);
    }

    private static void castGenjutsu(Player player) {
        // Wrapped in the FullCounter scope like the other casts, so effects caused during the cast
        // are attributed to the player.
        try (FullCounter.Scope ignored = FullCounter.source(player)) { castGenjutsuActive(player); }
    }

    private static void castGenjutsuActive(Player player) {
        Vec3 eye = player.m_146892_();
        Vec3 look = player.m_20154_().m_82541_();
        Vec3 unobstructed = eye.m_82549_(look.m_82490_(GENJUTSU_RANGE));
        net.minecraft.world.phys.BlockHitResult blockHit = player.m_9236_().m_45547_(new ClipContext(eye, unobstructed, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // The ray ends at the first block hit or at the full 24 blocks. The entity search below
        // uses this end point, so targets behind walls cannot be picked.
        Vec3 end = blockHit.m_6662_() == HitResult.Type.MISS ? unobstructed : blockHit.m_82450_();
        // Picks the nearest living, non-allied entity whose box, grown by 1.0, the ray crosses
        // within the clipped distance.
        EntityHitResult hit = ProjectileUtil.m_37287_(player, eye, end, new AABB(eye, end).m_82400_(1.0D),
                entity -> entity instanceof LivingEntity living && living.m_6084_() && !player.m_7307_(living),
                eye.m_82557_(end));
        if (hit == null || !(hit.m_82443_() instanceof LivingEntity target)) {
            JutsuAim.miss(player, JutsuAim.point(player, GENJUTSU_RANGE), 0xbc3d65);
            return;
        }
        // A target holding any Mangekyo, or protected by TenTailsMadaraEntity, is silently
        // unaffected. No miss visual is sent and no mastery is recorded.
        if (hasAnyMangekyo(target) || TenTailsMadaraEntity.blocksNinjutsu(target, player)) return;
        // Each effect computes the same mastery-scaled duration, about 200 ticks before scaling.
        target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, Math.round(JutsuMastery.activeStrength(player, "genjutsu", GENJUTSU_DURATION)), 1));
        target.m_7292_(new MobEffectInstance(MobEffects.f_19604_, Math.round(JutsuMastery.activeStrength(player, "genjutsu", GENJUTSU_DURATION)), 0));
        target.m_7292_(new MobEffectInstance(MobEffects.f_19610_, Math.round(JutsuMastery.activeStrength(player, "genjutsu", GENJUTSU_DURATION)), 0));
        JutsuMastery.activePerformed(player, "genjutsu");
        JutsuVisuals.refresh(player, JutsuVisuals.Shape.MANGEKYO_MIND, target.m_146892_(), target.m_146892_(),
                0xb62f49, 0.55D, 16, target.m_19879_());
    }

    private static void castTsukuyomi(Player player) {
        try (FullCounter.Scope ignored = FullCounter.source(player)) { castTsukuyomiActive(player); }
    }

    private static void castTsukuyomiActive(Player player) {
        // Returns at once outside a server level, before any ray or effect work.
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        Vec3 eye = player.m_146892_();
        Vec3 look = player.m_20154_().m_82541_();
        Vec3 unobstructed = eye.m_82549_(look.m_82490_(GENJUTSU_RANGE));
        net.minecraft.world.phys.BlockHitResult blockHit = level.m_45547_(new ClipContext(eye, unobstructed, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        Vec3 end = blockHit.m_6662_() == HitResult.Type.MISS ? unobstructed : blockHit.m_82450_();
        // Uses a narrower 0.8 inflation than genjutsu, and explicitly excludes the caster.
        EntityHitResult hit = ProjectileUtil.m_37287_(player, eye, end, new AABB(eye, end).m_82400_(0.8D),
                entity -> entity instanceof LivingEntity living && living.m_6084_() && entity != player && !player.m_7307_(entity),
                eye.m_82557_(end));
        if (hit == null || !(hit.m_82443_() instanceof LivingEntity target)) {
            JutsuAim.miss(player, JutsuAim.point(player, GENJUTSU_RANGE), 0xb13756);
            return;
        }
        // Besides Mangekyo holders and TenTailsMadaraEntity protection, targets currently
        // absorbing a Mangekyo affliction are also skipped.
        if (hasAnyMangekyo(target) || TenTailsMadaraEntity.blocksNinjutsu(target, player) || MangekyoAfflictions.isAbsorbing(target)) return;
        int duration = Math.round(JutsuMastery.activeStrength(player, "tsukuyomi", GENJUTSU_DURATION));
        // Deals mastery-scaled damage from a base of 8 before the effects are applied.
        target.m_6469_(player.m_269291_().m_269104_(player, player),
                JutsuMastery.activeStrength(player, "tsukuyomi", 8F));
        JutsuMastery.activePerformed(player, "tsukuyomi");
        JutsuVisuals.refresh(player, JutsuVisuals.Shape.MANGEKYO_MIND, target.m_146892_(), target.m_146892_(),
                0x861b31, 0.8D, 20, target.m_19879_());
        // The four effects go through MangekyoAfflictions with hidden particles, at amplifiers 5,
        // 3, 0 and 0, all sharing one duration.
        MangekyoAfflictions.applyEffect(target, new MobEffectInstance(MobEffects.f_19597_, duration, 5, false, false));
        MangekyoAfflictions.applyEffect(target, new MobEffectInstance(MobEffects.f_19613_, duration, 3, false, false));
        MangekyoAfflictions.applyEffect(target, new MobEffectInstance(MobEffects.f_19610_, duration, 0, false, false));
        MangekyoAfflictions.applyEffect(target, new MobEffectInstance(MobEffects.f_19604_, duration, 0, false, false));
        Vec3 center = target.m_20191_().m_82399_();
        level.m_8767_(ParticleTypes.f_123789_, center.f_82479_, center.f_82480_, center.f_82481_, 70, 0.65D, target.m_20206_() * 0.5D, 0.65D, 0.12D);
        level.m_8767_(ParticleTypes.f_123765_, center.f_82479_, center.f_82480_, center.f_82481_, 30, 0.45D, target.m_20206_() * 0.4D, 0.45D, 0.04D);
        level.m_5594_(null, target.m_20183_(), SoundEvents.f_11880_, SoundSource.PLAYERS, 1.2F, 0.65F);
    }

    private static void castAmaterasuFlameWall(Player player) {
        // Flattens the look onto the horizontal plane. Looking straight up or down leaves almost
        // nothing, so the cast aborts without storing any wall state.
        Vec3 look = player.m_20154_().m_82542_(1D, 0D, 1D);
        if (look.m_82556_() < 1.0E-6D) return;
        look = look.m_82541_();
        // The centre is 4 blocks ahead at the player's feet height. A horizontal look of (0.6, 0,
        // 0.8) puts it 2.4 blocks along X and 3.2 along Z.
        Vec3 center = player.m_20182_().m_82549_(look.m_82490_(4D));
        // Overwrites any running wall, so a recast moves the wall and restarts its timer at the
        // scaled duration.
        player.getPersistentData().m_128405_(FLAME_WALL_TICKS_TAG, Math.round(JutsuMastery.activeStrength(player, "amaterasu_flame_wall", FLAME_WALL_DURATION)));
        JutsuMastery.activePerformed(player, "amaterasu_flame_wall");
        player.getPersistentData().m_128347_(FLAME_WALL_X_TAG, center.f_82479_);
        player.getPersistentData().m_128347_(FLAME_WALL_Y_TAG, player.m_20186_());
        player.getPersistentData().m_128347_(FLAME_WALL_Z_TAG, center.f_82481_);
        player.getPersistentData().m_128347_(FLAME_WALL_DIR_X_TAG, look.f_82479_);
        player.getPersistentData().m_128347_(FLAME_WALL_DIR_Z_TAG, look.f_82481_);
        player.m_9236_().m_5594_(null, BlockPos.m_274446_(center), SoundEvents.f_11705_, SoundSource.PLAYERS, 1.2F, 0.45F);
    }

    private static void tickAmaterasuFlameWall(Player player) {
        // The FullCounter scope is opened every tick, even with no wall active, so wall hits are
        // attributed to the caster.
        try (FullCounter.Scope ignored = FullCounter.source(player)) { tickAmaterasuFlameWallActive(player); }
    }

    /**
     * Rebuilds the wall from the stored centre and direction, draws it, damages targets every 10
     * ticks, then counts down.
     */
    private static void tickAmaterasuFlameWallActive(Player player) {
        int ticks = player.getPersistentData().m_128451_(FLAME_WALL_TICKS_TAG);
        // A missing tick count reads as 0, which is how an ended wall stops costing anything.
        if (ticks <= 0 || !(player.m_9236_() instanceof ServerLevel level)) return;
        Vec3 center = new Vec3(player.getPersistentData().m_128459_(FLAME_WALL_X_TAG), player.getPersistentData().m_128459_(FLAME_WALL_Y_TAG), player.getPersistentData().m_128459_(FLAME_WALL_Z_TAG));
        Vec3 look = new Vec3(player.getPersistentData().m_128459_(FLAME_WALL_DIR_X_TAG), 0D, player.getPersistentData().m_128459_(FLAME_WALL_DIR_Z_TAG));
        // A stored direction of near zero length cannot define the wall's side axis, so the state
        // is dropped.
        if (look.m_82556_() < 1.0E-6D) {
            player.getPersistentData().m_128473_(FLAME_WALL_TICKS_TAG);
            return;
        }
        look = look.m_82541_();
        // The side axis is the flattened look rotated 90° in the horizontal plane. Flames spread
        // along it, and the wall's thickness runs along the look.
        Vec3 side = new Vec3(-look.f_82481_, 0D, look.f_82479_);
        for (double lateral = -FLAME_WALL_HALF_WIDTH; lateral <= FLAME_WALL_HALF_WIDTH; lateral += 0.5D) {
            for (double height = 0.2D; height <= FLAME_WALL_HEIGHT; height += 0.5D) {
                Vec3 point = center.m_82549_(side.m_82490_(lateral)).m_82520_(0D, height, 0D);
                level.m_8767_(GaldeTra.BLACK_FLAME.get(), point.f_82479_, point.f_82480_, point.f_82481_, 1, 0.16D, 0.22D, 0.16D, 0.01D);
                // A mixed index modulo 7 scatters the extra smoke. The added tick count makes the
                // pattern shift from tick to tick.
                if (((int) (lateral * 2D) + (int) (height * 2D) + ticks) % 7 == 0) level.m_8767_(ParticleTypes.f_123755_, point.f_82479_, point.f_82480_, point.f_82481_, 1, 0.1D, 0.2D, 0.1D, 0.005D);
            }
        }
        // Damage lands on ticks where the count is divisible by 10. A 100-tick wall damages at
        // 100, 90 … 10, ten pulses in all.
        if (ticks % 10 == 0) {
            // An axis-aligned box 1 block wider than the half width on X and Z covers the wall at
            // any rotation. The precise check follows.
            AABB area = new AABB(center.f_82479_ - FLAME_WALL_HALF_WIDTH - 1D, center.f_82480_, center.f_82481_ - FLAME_WALL_HALF_WIDTH - 1D, center.f_82479_ + FLAME_WALL_HALF_WIDTH + 1D, center.f_82480_ + FLAME_WALL_HEIGHT, center.f_82481_ + FLAME_WALL_HALF_WIDTH + 1D);
            for (LivingEntity entity : level.m_6443_(LivingEntity.class, area, target -> target != player && target.m_6084_() && !player.m_7307_(target)
                    && !TenTailsMadaraEntity.blocksNinjutsu(target, player))) {
                Vec3 rel = entity.m_20191_().m_82399_().m_82546_(center);
                double lateral = Math.abs(rel.m_82526_(side));
                double forward = Math.abs(rel.m_82526_(look));
                // A target must lie within the half width plus its own half width sideways, and
                // within 0.8 plus its half width ahead or behind. The fixed 5 damage is not
                // mastery-scaled and is dealt only if Amaterasu takes hold.
                if (lateral <= FLAME_WALL_HALF_WIDTH + entity.m_20205_() * 0.5D && forward <= 0.8D + entity.m_20205_() * 0.5D && applyAmaterasu(entity)) {
                    entity.m_6469_(player.m_269291_().m_269104_(player, player), 5F);
                }
            }
        }
        // Stores the decremented count. At 1 the tag is removed entirely, so the next tick reads 0
        // and returns early.
        player.getPersistentData().m_128405_(FLAME_WALL_TICKS_TAG, ticks - 1);
        if (ticks == 1) player.getPersistentData().m_128473_(FLAME_WALL_TICKS_TAG);
    }

    /**
     * Clears the burn state, then removes Amaterasu fire blocks inside the entity's box. The box
     * is shrunk by 0.001 so blocks only touching its faces are kept.
     */
    static void sealAmaterasu(LivingEntity entity) {
        clearAmaterasuBurn(entity);
        BlockPos.m_121921_(entity.m_20191_().m_82406_(0.001D)).forEach(pos -> {
            if (entity.m_9236_().m_8055_(pos).m_60713_(GaldeTra.AMATERASU_FIRE.get()))
                entity.m_9236_().m_7471_(pos, false);
        });
    }

    private static void clearAmaterasuBurn(LivingEntity entity) {
        entity.getPersistentData().m_128473_(AMATERASU_BURNING_TAG);
        entity.getPersistentData().m_128473_("galdetra:counter_amaterasu");
        entity.getPersistentData().m_128473_("galdetra:counter_amaterasu_owner");
    }

    /**
     * The default form also places a fire block at the target's feet.
     */
    static boolean applyAmaterasu(LivingEntity entity) { return applyAmaterasu(entity, true); }

    /**
     * Returns true only when a fresh burn starts, which the callers use to decide whether to deal
     * their own damage.
     */
    static boolean applyAmaterasu(LivingEntity entity, boolean placeFire) {
        // Absorbing targets and players guarded by MomoshikiRedRinnegan refuse the burn outright.
        if (MangekyoAfflictions.isAbsorbing(entity) || entity instanceof Player defender && MomoshikiRedRinnegan.guarding(defender)) return false;
        // If a FullCounter captures the hit, the original target is spared. The callback burns the
        // redirected victim without placing fire, then records the counter scale and the
        // attacker's UUID. The inner call clears those keys first, so they are written after it
        // and survive.
        if (FullCounter.captureImpact(FullCounter.attackSource(), entity, (attacker, victim, scale) -> {
            if (applyAmaterasu(victim, false)) {
                victim.getPersistentData().m_128350_("galdetra:counter_amaterasu", scale);
                victim.getPersistentData().m_128362_("galdetra:counter_amaterasu_owner", attacker.m_20148_());
            }
        })) return false;
        // An immune target also loses any burn it already had.
        if (isAmaterasuImmune(entity)) {
            clearAmaterasuBurn(entity);
            return false;
        }
        // A direct burn drops counter data, so periodic damage reverts to 1 with no owner.
        entity.getPersistentData().m_128473_("galdetra:counter_amaterasu");
        entity.getPersistentData().m_128473_("galdetra:counter_amaterasu_owner");
        entity.getPersistentData().m_128379_(AMATERASU_BURNING_TAG, true);
        entity.m_20095_();
        // Fire is placed only on the server, only into an empty block, and only where the fire
        // block's survival check passes.
        if (placeFire && !entity.m_9236_().f_46443_) {
            BlockPos pos = entity.m_20183_();
            if (entity.m_9236_().m_8055_(pos).m_60795_()) {
                BlockState state = GaldeTra.AMATERASU_FIRE.get().m_53470_(entity.m_9236_(), pos);
                if (state.m_60710_(entity.m_9236_(), pos))
                    entity.m_9236_().m_46597_(pos, state);
            }
        }
        return true;
    }

    private static boolean hasSasukeMangekyo(LivingEntity entity) {
        // Counts the Sasuke Mangekyo holder directly, and the Eternal form through
        // SasukePowerAccess.holder.
        return PowerManager.getPowerHandler(entity).map(handler -> handler.getPowerHolders().get(SASUKE_MANGEKYO_POWER) != null
                || SasukePowerAccess.holder(handler.getPowerHolders(), ETERNAL_MANGEKYO_POWER) != null).orElse(false);
    }

    /**
     * Holding any listed Mangekyo power exempts an entity from genjutsu and Tsukuyomi. A missing
     * power handler counts as none.
     */
    static boolean hasAnyMangekyo(LivingEntity entity) {
        return PowerManager.getPowerHandler(entity).map(handler -> handler.getPowerHolders().get(SASUKE_MANGEKYO_POWER) != null
                || handler.getPowerHolders().get(OBITO_MANGEKYO_POWER) != null
                || handler.getPowerHolders().get(ITACHI_MANGEKYO_POWER) != null
                || SasukePowerAccess.holder(handler.getPowerHolders(), MADARA_MANGEKYO_POWER) != null
                || handler.getPowerHolders().get(IZUNA_MANGEKYO_POWER) != null
                || handler.getPowerHolders().get(RIN_MANGEKYO_POWER) != null
                || handler.getPowerHolders().containsKey(new ResourceLocation("galdetra", "geo_mangekyo_sharingan"))
                || handler.getPowerHolders().get(SHISUI_MANGEKYO_POWER) != null
                || handler.getPowerHolders().get(ARTIFICIAL_MANGEKYO_POWER) != null
                || SasukePowerAccess.holder(handler.getPowerHolders(), ETERNAL_MANGEKYO_POWER) != null).orElse(false);
    }

    /**
     * Checks immunity in order: the right eye, Kamui phasing, boss phasing, the early Susanoo
     * effect, a SasukeEntity in its Susanoo phase, or a Perfect Susanoo effect whose amplifier is
     * a Susanoo style.
     */
    private static boolean isAmaterasuImmune(LivingEntity entity) {
        if (hasAmaterasuOrFlameControlEye(entity)) return true;
        if (entity instanceof Player player && KamuiIntangibilityEvents.isPhasing(player)) return true;
        if (BossCombatTechniques.phased(entity)) return true;
        if (entity.m_21023_(GaldeTra.SUSANOO_RIB_CAGE_EFFECT.get())) return true;
        if (entity instanceof SasukeEntity sasuke && sasuke.isSusanooPhase()) return true;
        MobEffectInstance cloak = entity.m_21124_(GaldeTra.PERFECT_SUSANOO_EFFECT.get());
        return cloak != null && PerfectSusanooEffect.isSusanooStyle(cloak.m_19564_());
    }

    private static boolean hasAmaterasuOrFlameControlEye(LivingEntity entity) {
        // Non-players are immune when they hold a Sasuke-form Mangekyo. Players instead need a
        // slotted eye allowing the ability.
        if (!(entity instanceof Player player)) return hasSasukeMangekyo(entity);
        // Both dojutsu sockets, 0 and 1, are checked. An eye in either is enough.
        for (int socket = 0; socket < 2; socket++) {
            for (ResourceLocation active : DojutsuSockets.activePowers(entity, socket)) {
                boolean sasukeForm = SASUKE_MANGEKYO_POWER.equals(active) || ETERNAL_MANGEKYO_POWER.equals(active) || SasukePowerAccess.POWER.equals(active);
                // Sasuke forms or Itachi grant immunity through flamethrower. A Sasuke form also
                // grants it through blaze_release when flamethrower is not allowed in that socket.
                boolean amaterasu = (sasukeForm || ITACHI_MANGEKYO_POWER.equals(active))
                        && MangekyoEyes.allowedInSlot(player, active, "flamethrower", socket);
                boolean blaze = !amaterasu && sasukeForm
                        && MangekyoEyes.allowedInSlot(player, active, "blaze_release", socket);
                if (amaterasu || blaze) return true;
            }
        }
        return false;
    }

    private static void teleportWithKamui(ServerPlayer player) {
        // Toggles the destination: from inside Kamui it goes to Level.f_46428_, from anywhere else
        // it goes to Kamui. A destination level that is not loaded aborts silently.
        ServerLevel origin = player.m_284548_();
        ServerLevel kamui = player.m_20194_().m_129880_(origin.m_46472_() == KAMUI_DIMENSION ? Level.f_46428_ : KAMUI_DIMENSION);
        if (kamui == null) return;
        // Keeps the player's coordinates, clamped inside the destination's world border.
        double factor = 1D;
        double targetX = player.m_20185_() * factor;
        double targetZ = player.m_20189_() * factor;
        double border = 2.0D;
        // Clamps the kept coordinates 2 blocks inside the destination's border. With a border edge
        // at X = 1000, a player at X = 1500 lands at 998.
        targetX = Math.max(kamui.m_6857_().m_61955_() + border, Math.min(kamui.m_6857_().m_61957_() - border, targetX));
        targetZ = Math.max(kamui.m_6857_().m_61956_() + border, Math.min(kamui.m_6857_().m_61958_() - border, targetZ));
        // Inside Kamui the landing is the nearest pillar. Leaving Kamui, the ring search looks for
        // a safe surface spot.
        BlockPos landing = kamui.m_46472_() == KAMUI_DIMENSION ? findNearbyKamuiPillar(kamui, targetX, targetZ)
                : findSafeKamuiSurfacePosition(kamui, player, targetX, targetZ);
        if (landing == null) {
            // Shown in the action bar rather than chat. The player stays put and no effects play.
            player.m_5661_(Component.m_237113_("Kamui: no safe landing nearby. Move to another location and try again."), true);
            return;
        }
        origin.m_8767_(ParticleTypes.f_123760_, player.m_20185_(), player.m_20186_() + 1.0D, player.m_20189_(), 120, 0.55D, 1.0D, 0.55D, 0.4D);
        origin.m_5594_(null, player.m_20183_(), SoundEvents.f_11852_, SoundSource.PLAYERS, 1.0F, 0.55F);
        player.m_8999_(kamui, landing.m_123341_() + 0.5D, landing.m_123342_(), landing.m_123343_() + 0.5D, player.m_146908_(), player.m_146909_());
        // Fall distance and velocity are reset after the teleport, so momentum and a long fall do
        // not carry across dimensions.
        player.f_19789_ = 0.0F;
        player.m_20256_(Vec3.f_82478_);
        kamui.m_8767_(ParticleTypes.f_123789_, landing.m_123341_() + 0.5D, landing.m_123342_() + 1.0D, landing.m_123343_() + 0.5D, 120, 0.55D, 1.0D, 0.55D, 0.4D);
        kamui.m_5594_(null, landing, SoundEvents.f_11852_, SoundSource.PLAYERS, 1.0F, 0.7F);
    }

    private static void spawnKamuiPortal(Player player) {
        // The portal goes 4 blocks ahead of the eyes, lowered by 0.5, facing the player's yaw with
        // zero pitch.
        Vec3 center = player.m_146892_().m_82549_(player.m_20154_().m_82490_(4.0D));
        KamuiPortalEntity portal = GaldeTra.KAMUI_PORTAL.get().m_20615_(player.m_9236_());
        if (portal == null) return;
        portal.m_7678_(center.f_82479_, center.f_82480_ - 0.5D, center.f_82481_, player.m_146908_(), 0F);
        player.m_9236_().m_7967_(portal);
        ((ServerLevel) player.m_9236_()).m_8767_(ParticleTypes.f_123789_, center.f_82479_, center.f_82480_, center.f_82481_, 70, 0.55D, 0.55D, 0.55D, 0.2D);
        player.m_9236_().m_5594_(null, BlockPos.m_274446_(center), SoundEvents.f_11852_, SoundSource.PLAYERS, 1.0F, 0.55F);
    }

    /**
     * Returns true only when the entity ends up alive in the Kamui dimension.
     */
    static boolean teleportEntityToKamui(Entity entity) {
        // A FullCounter capture redirects the teleport to the victim, and the original entity
        // reports failure.
        if (entity instanceof LivingEntity living && FullCounter.captureImpact(FullCounter.attackSource(), living,
                (attacker, victim, scale) -> teleportEntityToKamui(victim))) return false;
        // Fails for removed entities, client levels and entities already inside Kamui.
        if (entity.m_213877_() || !(entity.m_9236_() instanceof ServerLevel origin) || origin.m_46472_() == KAMUI_DIMENSION) return false;
        ServerLevel dimension = origin.m_7654_().m_129880_(KAMUI_DIMENSION);
        if (dimension == null) return false;
        BlockPos landing = findNearbyKamuiPillar(dimension, entity.m_20185_(), entity.m_20189_());
        if (landing == null) return false;
        Vec3 target = Vec3.m_82539_(landing);
        // Registers a ticket on the landing chunk, keyed by the entity id, so the destination
        // chunk is held for the arrival.
        dimension.m_7726_().m_8387_(TicketType.f_9448_, new ChunkPos(landing), 1, entity.m_19879_());
        origin.m_8767_(ParticleTypes.f_123760_, entity.m_20185_(), entity.m_20186_() + entity.m_20206_() * 0.5D, entity.m_20189_(), 55, 0.35D, 0.55D, 0.35D, 0.25D);
        // The teleporter ignores the default portal search. It returns the exact landing position
        // with zero velocity and the entity's own rotation, and suppresses the vanilla sound.
        ITeleporter teleporter = new ITeleporter() {
            @Override
            public PortalInfo getPortalInfo(Entity traveling, ServerLevel destination, java.util.function.Function<ServerLevel, PortalInfo> defaultTarget) {
                return new PortalInfo(target, Vec3.f_82478_, traveling.m_146908_(), traveling.m_146909_());
            }

            @Override
            public boolean playTeleportSound(ServerPlayer player, ServerLevel source, ServerLevel destination) {
                return false;
            }
        };
        Entity traveling = entity.changeDimension(dimension, teleporter);
        // changeDimension can return a different entity instance or none, so success is judged on
        // the returned entity's level and removal state.
        if (traveling == null || traveling.m_9236_() != dimension || traveling.m_213877_()) return false;
        dimension.m_8767_(ParticleTypes.f_123789_, target.f_82479_, target.f_82480_ + 0.8D, target.f_82481_, 55, 0.35D, 0.55D, 0.35D, 0.25D);
        dimension.m_5594_(null, landing, SoundEvents.f_11852_, SoundSource.PLAYERS, 0.9F, 0.65F);
        return true;
    }

    /**
     * Searches square rings of radius 0 to 16 around the target column, nearest ring first. Each
     * ring checks only its perimeter cells, 8 per unit of radius, for at most 1089 columns, and
     * returns the first safe landing or null.
     */
    private static BlockPos findSafeKamuiSurfacePosition(ServerLevel level, ServerPlayer player, double x, double z) {
        BlockPos origin = BlockPos.m_274561_(x, 0D, z);
        for (int radius = 0; radius <= 16; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    // Skips interior cells, which belong to smaller rings that were already
                    // checked.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) continue;
                    int chunkX = origin.m_123341_() + dx;
                    int chunkZ = origin.m_123343_() + dz;
                    // Columns outside the world border are skipped before any chunk is loaded.
                    if (!level.m_6857_().m_61937_(new BlockPos(chunkX, 0, chunkZ))) continue;
                    // chunkX and chunkZ hold block coordinates. Shifting them right by 4 floors
                    // them to chunk coordinates (block -17 gives chunk -2), and loading the chunk
                    // makes the heightmap read real terrain.
                    level.m_6325_(chunkX >> 4, chunkZ >> 4);
                    // The WORLD_SURFACE height is the first position above the top block, used
                    // directly as the feet position.
                    int surfaceY = level.m_6924_(Heightmap.Types.WORLD_SURFACE, chunkX, chunkZ);
                    BlockPos feet = new BlockPos(chunkX, surfaceY, chunkZ);
                    if (SasukeRinneganEvents.isSafeLanding(level, player, feet)) return feet;
                }
            }
        }
        return null;
    }

    private static BlockPos findNearbyKamuiPillar(ServerLevel level, double x, double z) {
        // BlockPos flooring turns fractional coordinates into a block column: x = -3.2 becomes -4.
        // Only X and Z are passed on to the pillar search.
        BlockPos origin = BlockPos.m_274561_(x, 64D, z);
        return KamuiPillarGeneration.findNearestPillarLanding(level, origin.m_123341_(), origin.m_123343_());
    }
}
