/*
 * Gives each new player a one-time random set of starting chakra natures and possibly bloodline
 * abilities, then keeps them unlocked. On login, initialize rolls once, stores the result as
 * boolean flags in the player's persisted data under KEY and lists them in chat. restore then adds
 * the chakra power and marks each flagged ability bought. The tick handler repeats restore every
 * 20 ticks on the server, and the clone handler carries the stored flags over to the replacement
 * player entity.
 */
package com.galdetra;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.condition.BuyableCondition;
import net.threetag.palladium.power.SuperpowerUtil;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityReference;
import net.threetag.palladium.util.property.SyncType;

@Mod.EventBusSubscriber(modid = "galdetra")
public final class StartingChakraNatures {
    static final String KEY = "galdetra:starting_natures";
    static final List<String> NATURES = List.of("fire_release", "water_release", "wind_release",
            "earth_release", "lightning_release");

    /**
     * Pairs an ability id with the nature ids it brings along when awarded; required may be empty.
     */
    record Bloodline(String ability, List<String> required) {
    }

    static final List<Bloodline> BLOODLINES = List.of(
            bloodline("magnet", "wind", "lightning"),
            bloodline("lava", "earth", "fire"),
            bloodline("boil", "water", "fire"),
            bloodline("storm", "water", "lightning"),
            bloodline("wood", "water", "earth"),
            bloodline("ice", "water", "wind"),
            bloodline("explosion", "earth", "lightning"),
            bloodline("scorch", "fire", "wind"),
            bloodline("crystal", "earth"), bloodline("dark"), bloodline("steel"),
            bloodline("swift"), bloodline("mud", "earth", "water"),
            bloodline("typhoon", "wind"));

    /**
     * Appends the suffix to every name, so bloodline("ice", "water", "wind") gives ice_release
     * with required [water_release, wind_release].
     */
    private static Bloodline bloodline(String name, String... required) {
        return new Bloodline(name + "_release", Arrays.stream(required).map(n -> n + "_release").toList());
    }

    /**
     * Returns one true flag per awarded id. One nature is always picked, and each other nature is
     * added independently with probability extraNature. With probability bloodlineChance one
     * bloodline is picked, and each other one joins with probability extraBloodline; an awarded
     * bloodline also brings its required natures. The LinkedHashSet drops repeats, so picking lava
     * after rolling fire_release yields fire_release, earth_release, lava_release.
     */
    static CompoundTag roll(RandomSource random, double extraNature, double bloodlineChance, double extraBloodline) {
        Set<String> awarded = new LinkedHashSet<>();
        String firstNature = NATURES.get(random.m_188503_(NATURES.size()));
        awarded.add(firstNature);
        for (String nature : NATURES)
            if (!nature.equals(firstNature) && random.m_188500_() < extraNature)
                awarded.add(nature);
        if (random.m_188500_() < bloodlineChance) {
            Bloodline first = BLOODLINES.get(random.m_188503_(BLOODLINES.size()));
            for (Bloodline bloodline : BLOODLINES)
                if (bloodline == first || random.m_188500_() < extraBloodline) {
                    awarded.addAll(bloodline.required());
                    awarded.add(bloodline.ability());
                }
        }
        CompoundTag result = new CompoundTag();
        for (String ability : awarded)
            result.m_128379_(ability, true);
        return result;
    }

    static void initialize(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        CompoundTag persisted = data.m_128469_(Player.PERSISTED_NBT_TAG);
        // KEY is absent only on the first call, so each player is handled once. A roll happens
        // only while the statistic read here is zero; otherwise an empty tag is stored, which
        // still sets KEY and blocks any later roll.
        if (!persisted.m_128441_(KEY)) {
            CompoundTag awards = player.m_8951_()
                    .m_13015_(Stats.f_12988_.m_12902_(Stats.f_144255_)) == 0
                    ? roll(player.m_217043_(), Config.startingExtraNatureChance,
                    Config.startingKekkeiGenkaiChance,
                    Config.startingExtraKekkeiGenkaiChance)
                    : new CompoundTag();
            persisted.m_128365_(KEY, awards);
            // Writes the compound back because getCompound returns a new, detached tag when the
            // key is missing, and changes to it would otherwise be lost.
            data.m_128365_(Player.PERSISTED_NBT_TAG, persisted);
            if (!awards.m_128456_()) {
                MutableComponent names = Component.m_237119_();
                // The sorted ids are joined with ", "; a separator goes before each name once the
                // text built so far is non-empty.
                for (String id : awards.m_128431_().stream().sorted().toList()) {
                    if (!names.getString().isEmpty())
                        names.m_130946_(", ");
                    names.m_7220_(Component.m_237115_("menu.galdetra.training.lesson." + id));
                }
                player.m_213846_(Component.m_237110_("message.galdetra.starting_natures", names));
            }
        }
        restore(player);
    }

    /**
     * Does nothing for an empty award set or when the power was removed by command. Bloodline
     * natures are also in NATURES, so the first loop already unlocks them.
     */
    static void restore(Player player) {
        CompoundTag awards = player.getPersistentData().m_128469_(Player.PERSISTED_NBT_TAG).m_128469_(KEY);
        if (awards.m_128456_()
                || CommandPowerRemoval.isRemoved(player, ChakraEvents.CHAKRA_POWER))
            return;
        if (!SuperpowerUtil.hasSuperpower(player, ChakraEvents.CHAKRA_POWER))
            SuperpowerUtil.addSuperpower(player, ChakraEvents.CHAKRA_POWER);
        for (String nature : NATURES)
            if (awards.m_128471_(nature))
                unlock(player, nature);
        for (Bloodline bloodline : BLOODLINES)
            if (awards.m_128471_(bloodline.ability()))
                unlock(player, bloodline.ability());
    }

    /**
     * Skips abilities that the power lacks (null) or that are already bought, so repeated restores
     * send no syncs; the sync goes to the owning player only.
     */
    private static void unlock(Player player, String id) {
        AbilityInstance ability = new AbilityReference(ChakraEvents.CHAKRA_POWER, id).getEntry(player);
        if (ability != null && !ability.getProperty(BuyableCondition.BOUGHT)) {
            ability.setUniqueProperty(BuyableCondition.BOUGHT, true);
            ability.syncProperty(BuyableCondition.BOUGHT, player, SyncType.SELF);
        }
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player)
            initialize(player);
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase == TickEvent.Phase.END && !event.player.m_9236_().f_46443_
                && event.player.f_19797_ % 20 == 0)
            restore(event.player);
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        // Copies the stored tag into the new player entity, so the roll is not repeated after
        // respawn; the copy keeps the two entities from sharing one tag.
        CompoundTag old = event.getOriginal().getPersistentData().m_128469_(Player.PERSISTED_NBT_TAG);
        if (!old.m_128441_(KEY))
            return;
        CompoundTag persisted = event.getEntity().getPersistentData().m_128469_(Player.PERSISTED_NBT_TAG);
        persisted.m_128365_(KEY, old.m_128469_(KEY).m_6426_());
        event.getEntity().getPersistentData().m_128365_(Player.PERSISTED_NBT_TAG, persisted);
    }
}
