/*
 * Keeps the colored point lights of a Shimmer-style light manager in step with players and
 * selected entities, once per client tick. onClientTick builds a list of LightSpec values per
 * player in createSpecs, and one per matching entity in dragonBlazeEntityLight. updatePlayerLights
 * then reconciles each UUID's list of live lights against those specs, index by index. Lights that
 * fade out after an ability ends are held in UUID-keyed maps of end ticks, compared against the
 * player's own tick counter. Any UUID that produced no spec this tick has its lights removed.
 * Changing level drops every light and timer.
 */
package com.galdetra.client;

import com.lowdragmc.shimmer.client.light.ColorPointLight;
import com.lowdragmc.shimmer.client.light.LightCounter;
import com.lowdragmc.shimmer.client.light.LightManager;
import com.galdetra.AnimeFireballEntity;
import com.galdetra.ChakraModeEvents;
import com.galdetra.DragonBlazeDragonEntity;
import com.galdetra.FireDragonEntity;
import com.galdetra.LightningDragonEntity;
import com.galdetra.MiniHealingCrystalEntity;
import com.galdetra.SasukePowerAccess;
import com.galdetra.GaldeTra;
import com.galdetra.SusanooPalette;
import com.galdetra.SusanooShurikenEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.threetag.palladium.power.PowerManager;

import org.joml.Vector3f;

import top.theillusivec4.curios.api.CuriosApi;

public final class SusanooColoredLights {
    /**
     * Colors indexed by Susanoo style number, read only through colorForStyle, which clamps the
     * index into the 31 entries.
     */
    private static final int[] STYLE_COLORS = {
            -7653889, -38400, -14123521, -15083009, -13238443, -57312, -224,
            -224, -5234433, -1, -7653889, -38400, -14123521, -15083009,
            -13238443, -57312, -1, -11443, -11443, -38476, -38476,
            -15198184, -15198184, -5614081, -5614081, -15381203, -15381203, -1761232,
            -1761232, -8388576, -8388576};

    /**
     * Live lights per player or entity UUID. Each list is ordered the same as the spec list it was
     * last matched against, so index i always carries spec i.
     */
    private static final Map<UUID, List<ColorPointLight>> ACTIVE_LIGHTS = new HashMap<>();
    /**
     * End ticks are values of the player's own tick counter, not world time, so they are only
     * comparable with that same player's counter.
     */
    private static final Map<UUID, Integer> DRAGON_AURA_END_TICKS = new HashMap<>();
    private static final Map<UUID, Integer> FIRE_RELEASE_END_TICKS = new HashMap<>();
    private static final Map<UUID, Integer> AMATERASU_WALL_END_TICKS = new HashMap<>();
    /**
     * Set only while the wall ability is enabled. After that it stays frozen at the last position
     * until the wall timer expires.
     */
    private static final Map<UUID, Vec3> AMATERASU_WALL_POSITIONS = new HashMap<>();
    private static final ResourceLocation ENDER_DRAGON_POWER = new ResourceLocation("galdetra", "ender_dragon_jinchuriki");
    private static final ResourceLocation CHAKRA_POWER = new ResourceLocation("galdetra", "chakra");
    private static final ResourceLocation SASUKE_MANGEKYO_POWER = new ResourceLocation("galdetra", "sasuke_mangekyo_sharingan");
    private static final ResourceLocation ITACHI_MANGEKYO_POWER = new ResourceLocation("galdetra", "itachi_mangekyo_sharingan");
    private static final ResourceLocation ETERNAL_MANGEKYO_POWER = new ResourceLocation("galdetra", "eternal_mangekyo_sharingan");
    private static final int DRAGON_BLAZE_PURPLE = -6935041;
    private static final int LIGHTNING_CYAN = -14620417;
    private static final int ONYX_PURPLE = -7522817;
    private static final int FIRE_RELEASE_YELLOW = -10966;
    private static final int AMATERASU_PURPLE = -8117249;
    /**
     * Held as Object because it is only compared by identity against the current level to detect a
     * level change.
     */
    private static Object previousLevel;

    private SusanooColoredLights() {
    }

    /**
     * Each call adds another listener, so the tick work would run once per call.
     */
    public static void register() {
        MinecraftForge.EVENT_BUS.addListener(SusanooColoredLights::onClientTick);
    }

    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs only in the END phase, so the work happens once per tick and not twice.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        LightCounter.Render.enable = false;
        var minecraft = Minecraft.m_91087_();
        // Also true when the level becomes null. In that case the lights are torn down here before
        // the null return below.
        if (minecraft.f_91073_ != previousLevel) {
            clearAll();
            previousLevel = minecraft.f_91073_;
        }
        if (minecraft.f_91073_ == null) {
            return;
        }
        // Collects every UUID that wants light this tick. Players and entities share one key space
        // in ACTIVE_LIGHTS.
        var activePlayers = new HashSet<UUID>();
        for (AbstractClientPlayer player : minecraft.f_91073_.m_6907_()) {
            var specs = createSpecs(player);
            // Players with no specs are left out of activePlayers, so the pruning loop below
            // removes their old lights.
            if (specs.isEmpty()) {
                continue;
            }
            activePlayers.add(player.m_20148_());
            updatePlayerLights(player.m_20148_(), specs);
        }
        for (Entity entity : minecraft.f_91073_.m_104735_()) {
            var spec = dragonBlazeEntityLight(entity);
            if (spec == null) {
                continue;
            }
            activePlayers.add(entity.m_20148_());
            updatePlayerLights(entity.m_20148_(), List.of(spec));
        }
        // Iterates over a copy because removePlayerLights removes keys from ACTIVE_LIGHTS while
        // the loop runs.
        for (UUID id : Set.copyOf(ACTIVE_LIGHTS.keySet())) {
            if (!activePlayers.contains(id)) {
                removePlayerLights(id);
            }
        }
    }

    /**
     * Builds the ordered specs for one player. A body light comes from at most one branch of the
     * if-chain, then hand weapon glow and ability lights follow. This method also writes and
     * expires entries in the three timer maps.
     */
    private static List<LightSpec> createSpecs(AbstractClientPlayer player) {
        var specs = new ArrayList<LightSpec>();
        var center = player.m_20182_();
        var look = player.m_20154_();
        // A horizontal vector made from two look components, one negated, with no vertical part.
        // Positions use it to place lights to the player's sides.
        var right = new Vec3(-look.f_82481_, 0.0D, look.f_82479_);
        int mode = ChakraModeEvents.mode(player);
        // A non-negative mode is enough for the perfect form, as is the effect. Ten-tails, baryon,
        // demon and aura modes always rule it out.
        boolean perfect = mode != ChakraModeEvents.TEN_TAILS_MODE
                && ChakraModeEvents.baryonTails(mode) == 0
                && !ChakraModeEvents.isDemonForm(mode)
                && !ChakraModeEvents.isAuraForm(mode)
                && (player.m_21023_(GaldeTra.PERFECT_SUSANOO_EFFECT.get()) || mode >= 0);
        var ribStyle = equippedRibCageStyle(player);
        var palette = SusanooPalette.equipped(player);
        int tails = ChakraModeEvents.baryonTails(mode);
        // Baryon tails win over every Susanoo branch. The OR forces the top byte of the color to
        // all ones.
        if (tails > 0) {
            specs.add(new LightSpec(center.m_82520_(0.0D, 1.2D, 0.0D), 0xFF000000 | BijuuTailRenderer.baryonColor(tails), 10.0F));
        } else if ((perfect || ribStyle != null) && mode < 0 && palette.mixed()) {
            // Mixed palette: one light per side in the left and right colours
            double offset = perfect ? 2.3D : 0.6D;
            double height = perfect ? 2.4D : 1.2D;
            specs.add(new LightSpec(center.m_82546_(right.m_82490_(offset)).m_82520_(0.0D, height, 0.0D), colorForStyle(palette.left()), perfect ? 13.0F : 9.0F));
            specs.add(new LightSpec(center.m_82549_(right.m_82490_(offset)).m_82520_(0.0D, height, 0.0D), colorForStyle(palette.right()), perfect ? 13.0F : 9.0F));
        } else if (perfect) {
            int base = ChakraModeEvents.baseMode(mode);
            // Bases 3 to 10 select BeastChakraSkins entries 0 to 7, so base 5 gives index 2. Any
            // base not matched falls back to the player's transformation style color.
            int color = base == 20 ? -12982576
                    : base == 60 ? -12337439
                    : base == 64 ? -6359605
                    : base == 68 ? -15809281
                    : base >= 3 && base <= 10
                    ? BeastChakraSkins.color(base - 3)
                    : colorForStyle(PlayerTransformationSkinLayer.style(player));
            specs.add(new LightSpec(center.m_82520_(0.0D, 2.5D, 0.0D), color, 16.0F));
            specs.add(new LightSpec(center.m_82549_(right.m_82490_(2.3D)).m_82520_(0.0D, 2.4D, 0.0D), color, 11.0F));
            specs.add(new LightSpec(center.m_82546_(right.m_82490_(2.3D)).m_82520_(0.0D, 2.4D, 0.0D), color, 11.0F));
            specs.add(new LightSpec(center.m_82546_(look.m_82490_(1.8D)).m_82520_(0.0D, 2.5D, 0.0D), color, 10.0F));
        } else if (ribStyle != null) {
            specs.add(new LightSpec(center.m_82520_(0.0D, 1.2D, 0.0D), colorForStyle(ribStyle), 10.0F));
        }
        // The two hand stacks get mirrored sideways offsets of 0.45 and -0.45 along right, chosen
        // by whether the arm value is RIGHT.
        double armOffset = player.m_5737_() == HumanoidArm.RIGHT ? 0.45D : -0.45D;
        addWeaponLight(specs, player.m_21205_(), player.m_146892_().m_82549_(look.m_82490_(1.2D)).m_82549_(right.m_82490_(armOffset)));
        addWeaponLight(specs, player.m_21206_(), player.m_146892_().m_82549_(look.m_82490_(1.2D)).m_82549_(right.m_82490_(-armOffset)));
        if (isDragonAbilityEnabled(player, "dragon_breath_aura")) {
            // Refreshed every tick while enabled, so the light lingers 120 ticks after the ability
            // is switched off. Enabled at tick 500, last seen enabled at 500, it lights through
            // tick 620 and is dropped at 621.
            DRAGON_AURA_END_TICKS.put(player.m_20148_(), player.f_19797_ + 120);
        }
        int auraEnd = DRAGON_AURA_END_TICKS.getOrDefault(player.m_20148_(), -1);
        // An end value further ahead than the linger length belongs to an earlier entity with the
        // same UUID, whose tick counter was higher, so it is treated as expired.
        if (auraEnd >= player.f_19797_ && auraEnd <= player.f_19797_ + 120) {
            specs.add(new LightSpec(center.m_82520_(0.0D, 1.0D, 0.0D), DRAGON_BLAZE_PURPLE, 15.0F));
        } else {
            DRAGON_AURA_END_TICKS.remove(player.m_20148_());
        }
        if (isDragonAbilityEnabled(player, "ender_crystal_punch")) {
            specs.add(new LightSpec(player.m_146892_().m_82549_(look.m_82490_(0.65D)), DRAGON_BLAZE_PURPLE, 9.0F));
        }
        // Onyx chidori takes precedence, so at most one of the two chidori lights is added.
        if (isAbilityEnabled(player, CHAKRA_POWER, "onyx_chidori")) {
            specs.add(new LightSpec(player.m_146892_().m_82549_(look.m_82490_(0.65D)), ONYX_PURPLE, 10.0F));
        } else if (isAbilityEnabled(player, CHAKRA_POWER, "chidori")) {
            specs.add(new LightSpec(player.m_146892_().m_82549_(look.m_82490_(0.65D)), LIGHTNING_CYAN, 10.0F));
        }
        if (isAbilityEnabled(player, CHAKRA_POWER, "chidori_sharp_spear")) {
            specs.add(new LightSpec(player.m_146892_().m_82549_(look.m_82490_(1.0D)), LIGHTNING_CYAN, 11.0F));
            specs.add(new LightSpec(player.m_146892_().m_82549_(look.m_82490_(7.0D)), LIGHTNING_CYAN, 9.0F));
            specs.add(new LightSpec(player.m_146892_().m_82549_(look.m_82490_(15.0D)), LIGHTNING_CYAN, 7.0F));
        }
        if (isAbilityEnabled(player, CHAKRA_POWER, "majestic_destroyer_flame")
                || isAbilityEnabled(player, CHAKRA_POWER, "phoenix_flower_jutsu")) {
            FIRE_RELEASE_END_TICKS.put(player.m_20148_(), player.f_19797_ + 30);
        }
        if (isAbilityEnabled(player, CHAKRA_POWER, "ash_pile_burning")) {
            // Placed after the 30-tick write, so with both kinds enabled the 100-tick end wins.
            FIRE_RELEASE_END_TICKS.put(player.m_20148_(), player.f_19797_ + 100);
        }
        int fireEnd = FIRE_RELEASE_END_TICKS.getOrDefault(player.m_20148_(), -1);
        // Same window check as the aura, with 100 as the upper bound, which covers both the 30 and
        // 100 tick lengths. Fire started at tick 200 ends at 230. A stored end of 900 seen at tick
        // 10 is past 110, so it is discarded.
        if (fireEnd >= player.f_19797_ && fireEnd <= player.f_19797_ + 100) {
            specs.add(new LightSpec(player.m_146892_().m_82549_(look.m_82490_(1.0D)), FIRE_RELEASE_YELLOW, 11.0F));
        } else {
            FIRE_RELEASE_END_TICKS.remove(player.m_20148_());
        }
        boolean amaterasuActive = isAbilityEnabled(player, SASUKE_MANGEKYO_POWER, "flamethrower")
                || isAbilityEnabled(player, ITACHI_MANGEKYO_POWER, "flamethrower")
                || isAbilityEnabled(player, ETERNAL_MANGEKYO_POWER, "flamethrower");
        if (amaterasuActive) {
            specs.add(new LightSpec(player.m_146892_().m_82549_(look.m_82490_(1.0D)), AMATERASU_PURPLE, 11.0F));
            specs.add(new LightSpec(player.m_146892_().m_82549_(look.m_82490_(6.0D)), AMATERASU_PURPLE, 9.0F));
            specs.add(new LightSpec(player.m_146892_().m_82549_(look.m_82490_(12.0D)), AMATERASU_PURPLE, 7.0F));
        }
        if (player.m_21205_().m_150930_(GaldeTra.KAGUTSUCHI_KATANA.get())
                || player.m_21206_().m_150930_(GaldeTra.KAGUTSUCHI_KATANA.get())) {
            specs.add(new LightSpec(player.m_146892_().m_82549_(look.m_82490_(0.75D)), AMATERASU_PURPLE, 10.0F));
        }
        if (isAbilityEnabled(player, SASUKE_MANGEKYO_POWER, "amaterasu_flame_wall")
                || isAbilityEnabled(player, ETERNAL_MANGEKYO_POWER, "amaterasu_flame_wall")) {
            AMATERASU_WALL_END_TICKS.put(player.m_20148_(), player.f_19797_ + 100);
            AMATERASU_WALL_POSITIONS.put(player.m_20148_(), player.m_146892_().m_82549_(look.m_82490_(5.0D)));
        }
        int wallEnd = AMATERASU_WALL_END_TICKS.getOrDefault(player.m_20148_(), -1);
        if (wallEnd >= player.f_19797_ && wallEnd <= player.f_19797_ + 100) {
            var wallPosition = AMATERASU_WALL_POSITIONS.get(player.m_20148_());
            // Guarded because the end tick and the position are stored and cleared together, yet
            // read from separate maps.
            if (wallPosition != null) {
                specs.add(new LightSpec(wallPosition, AMATERASU_PURPLE, 15.0F));
            }
        } else {
            AMATERASU_WALL_END_TICKS.remove(player.m_20148_());
            AMATERASU_WALL_POSITIONS.remove(player.m_20148_());
        }
        return specs;
    }

    /**
     * Returns at most one light per entity, or null when none applies. The checks run in order:
     * weapon glow first, then the dragon fireball type before the generic fireball, which would
     * otherwise catch it. Lights sit at half the entity's height.
     */
    private static LightSpec dragonBlazeEntityLight(Entity entity) {
        var position = entity.m_20182_().m_82520_(0.0D, entity.m_20206_() * 0.5D, 0.0D);
        // Only item entities and shurikens carry a stack. Anything else uses the stack constant in
        // its place, so the glow check sees that stack.
        var stack = entity instanceof ItemEntity item ? item.m_32055_()
                : entity instanceof SusanooShurikenEntity shuriken ? shuriken.m_7846_() : ItemStack.f_41583_;
        int glowColor = SusanooWeaponGlow.color(stack);
        // Glowing weapons only light up within 32 blocks of the camera
        if (glowColor != 0 && position.m_82557_(Minecraft.m_91087_().f_91063_.m_109153_().m_90583_()) < 1024.0D) {
            return new LightSpec(position, glowColor, 9.0F);
        }
        if (entity instanceof AnimeFireballEntity && entity.m_6095_() == GaldeTra.DRAGON_FIREBALL.get()) {
            return new LightSpec(position, DRAGON_BLAZE_PURPLE, 11.0F);
        }
        if (entity instanceof AnimeFireballEntity) {
            return new LightSpec(position, FIRE_RELEASE_YELLOW, 11.0F);
        }
        if (entity instanceof DragonBlazeDragonEntity) {
            return new LightSpec(position, DRAGON_BLAZE_PURPLE, 15.0F);
        }
        if (entity instanceof MiniHealingCrystalEntity) {
            return new LightSpec(position, DRAGON_BLAZE_PURPLE, 8.0F);
        }
        if (entity instanceof LightningDragonEntity) {
            return new LightSpec(position, LIGHTNING_CYAN, 15.0F);
        }
        if (entity instanceof FireDragonEntity) {
            return new LightSpec(position, FIRE_RELEASE_YELLOW, 15.0F);
        }
        return null;
    }

    /**
     * Shorthand for abilities of the ender dragon power.
     */
    private static boolean isDragonAbilityEnabled(AbstractClientPlayer player, String abilityName) {
        return isAbilityEnabled(player, ENDER_DRAGON_POWER, abilityName);
    }

    /**
     * Any missing step yields false: no power handler, no holder for the power, or no ability
     * under that name. A null from holder or get ends the Optional chain as empty.
     */
    private static boolean isAbilityEnabled(AbstractClientPlayer player, ResourceLocation power, String abilityName) {
        return PowerManager.getPowerHandler(player)
                .map(handler -> SasukePowerAccess.holder(handler.getPowerHolders(), power))
                .map(holder -> holder.getAbilities().get(abilityName))
                .map(ability -> ability.isEnabled())
                .orElse(false);
    }

    /**
     * Returns null unless slot 0 of the curios body handler holds the rib cage item. When it does,
     * a missing or unknown SusanooStyle string maps to style 0. Callers treat null as no rib cage
     * and any integer as present.
     */
    private static Integer equippedRibCageStyle(AbstractClientPlayer player) {
        return CuriosApi.getCuriosInventory(player)
                .resolve()
                .flatMap(inv -> inv.getStacksHandler("body"))
                .map(handler -> handler.getStacks().getStackInSlot(0))
                .filter(stack -> stack.m_150930_(GaldeTra.SUSANOO_RIB_CAGE.get()))
                .map(stack -> switch (stack.m_41784_().m_128461_("SusanooStyle")) {
                    case "itachi" -> 1;
                    case "madara" -> 2;
                    case "madara_eternal" -> 21;
                    case "obito" -> 3;
                    case "shisui" -> 4;
                    case "eternal" -> 9;
                    case "izuna" -> 17;
                    case "rin" -> 19;
                    case "artificial" -> 5;
                    case "geo" -> 23;
                    case "ale" -> 25;
                    case "hikari" -> 27;
                    case "sarada" -> 29;
                    default -> 0;
                })
                .orElse(null);
    }

    /**
     * Resizes the light list to the spec count. Surplus lights are removed from the end, and new
     * lights are made from the specs at the missing indexes. With 5 lights and 3 specs, the last
     * two go. With 1 light and 4 specs, specs 1 to 3 are added.
     */
    private static void updatePlayerLights(UUID playerId, List<LightSpec> specs) {
        var lights = ACTIVE_LIGHTS.computeIfAbsent(playerId, ignored -> new ArrayList<>());
        while (lights.size() > specs.size()) {
            lights.remove(lights.size() - 1).remove();
        }
        while (lights.size() < specs.size()) {
            LightSpec spec = specs.get(lights.size());
            var light = LightManager.INSTANCE.addLight(vector(spec.position()), spec.color(), spec.radius());
            // A null light stops creation. The list then stays shorter than specs, so trailing
            // specs get no light this tick and creation is retried next tick.
            if (light == null) {
                break;
            }
            lights.add(light);
        }
        // Bounded by lights, not specs, because creation may have stopped early. Every remaining
        // light is reset from its spec each tick.
        for (int index = 0; index < lights.size(); index++) {
            LightSpec spec = specs.get(index);
            var light = lights.get(index);
            light.setPos((float) spec.position().f_82479_, (float) spec.position().f_82480_, (float) spec.position().f_82481_);
            light.setColor(spec.color());
            light.radius = spec.radius();
            light.setEnable(true);
        }
    }

    private static Vector3f vector(Vec3 position) {
        return new Vector3f((float) position.f_82479_, (float) position.f_82480_, (float) position.f_82481_);
    }

    private static int colorForStyle(int style) {
        // Clamps both ends of the index. Style -3 reads entry 0, and style 99 reads entry 30.
        return STYLE_COLORS[Math.max(0, Math.min(STYLE_COLORS.length - 1, style))];
    }

    private static void addWeaponLight(List<LightSpec> specs, ItemStack stack, Vec3 position) {
        // A color of 0 means the stack has no glow, and no light is added.
        int color = SusanooWeaponGlow.color(stack);
        if (color != 0) {
            specs.add(new LightSpec(position, color, 9.0F));
        }
    }

    private static void removePlayerLights(UUID playerId) {
        // The map entry is removed before its lights, so the UUID is gone even when the list is
        // empty.
        var lights = ACTIVE_LIGHTS.remove(playerId);
        if (lights != null) {
            lights.forEach(ColorPointLight::remove);
        }
    }

    /**
     * The timers are cleared along with the lights because their end ticks come from players of
     * the previous level.
     */
    private static void clearAll() {
        ACTIVE_LIGHTS.values().forEach(lights -> lights.forEach(ColorPointLight::remove));
        ACTIVE_LIGHTS.clear();
        DRAGON_AURA_END_TICKS.clear();
        FIRE_RELEASE_END_TICKS.clear();
        AMATERASU_WALL_END_TICKS.clear();
        AMATERASU_WALL_POSITIONS.clear();
    }

    /**
     * One wanted light: world position, packed int color, and radius as passed to the light
     * manager.
     */
    private record LightSpec(Vec3 position, int color, float radius) {
    }
}
