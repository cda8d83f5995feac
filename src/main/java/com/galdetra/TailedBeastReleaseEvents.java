/*
 * Grants elemental release abilities when a sealed tailed beast is learned, and keeps them
 * granted. learn writes two boolean sets into the player's persisted compound: the release names
 * and the sealed item paths hosted. It then calls restore, which marks each saved release as
 * bought on its chakra ability. The server tick and clone keep those sets and grants alive.
 */
package com.galdetra;

import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.threetag.palladium.condition.BuyableCondition;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityReference;
import net.threetag.palladium.util.property.SyncType;

/**
 * <p>Releases granted by a sealed tailed beast are stored in the player's persisted data, re-synced
 * every second and carried over when the player is cloned.</p>
 */
@Mod.EventBusSubscriber(modid = "galdetra", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TailedBeastReleaseEvents {
    private static final String SAVED = "galdetra:beast_releases";
    private static final String HOSTED = "galdetra:hosted_tailed_beasts";
    /**
     * True only when the hosted set holds a true entry for every RELEASES key; a missing key reads
     * as false, so hosting eight of the nine gives false.
     */
    static boolean hostedAllNine(Player player) {
        CompoundTag beasts = player.getPersistentData().m_128469_("PlayerPersisted").m_128469_(HOSTED);
        return RELEASES.keySet().stream().allMatch(beasts::m_128471_);
    }
    private static final ResourceLocation CHAKRA = new ResourceLocation("galdetra", "chakra");
    /**
     * Maps a sealed item's registry path to the release ability names it grants under the chakra
     * power; shared names such as water_release land on one boolean key, so duplicates change
     * nothing.
     */
    private static final Map<String, List<String>> RELEASES = Map.of(
            "sealed_shukaku", List.of("earth_release", "wind_release", "magnet_release"),
            "sealed_matatabi", List.of("fire_release"),
            "sealed_isobu", List.of("water_release"),
            "sealed_son_goku", List.of("earth_release", "fire_release", "lava_release"),
            "sealed_kokuo", List.of("water_release", "fire_release", "boil_release"),
            "sealed_saiken", List.of("water_release"),
            "sealed_chomei", List.of("wind_release"),
            "sealed_gyuki", List.of("water_release"),
            "sealed_kurama", List.of("fire_release"));

    static void learn(Player player, ItemStack seal) {
        // Runs only on the server, and not during the beast cooldown or when the seal holds no
        // chakra.
        if (player.m_9236_().f_46443_ || ChakraModeEvents.beastCoolingDown(player)
                || SealedTailedBeastItem.chakra(seal, player.m_9236_()) <= 0) {
            return;
        }
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(seal.m_41720_());
        // Only galdetra items whose path is a RELEASES key grant anything; everything else returns
        // through these two checks.
        if (id == null || !"galdetra".equals(id.m_135827_())) {
            return;
        }
        List<String> releases = RELEASES.get(id.m_135815_());
        if (releases == null) {
            return;
        }

        CompoundTag data = player.getPersistentData();
        CompoundTag persisted = data.m_128469_("PlayerPersisted");
        CompoundTag saved = persisted.m_128469_(SAVED);
        // For sealed_son_goku this sets earth_release, fire_release and lava_release to true; a
        // missing compound comes back as a new detached tag, which is why each level is put back
        // into its parent.
        releases.forEach(release -> saved.m_128379_(release, true));
        persisted.m_128365_(SAVED, saved);
        CompoundTag hosted = persisted.m_128469_(HOSTED);
        hosted.m_128379_(id.m_135815_(), true);
        persisted.m_128365_(HOSTED, hosted);
        data.m_128365_("PlayerPersisted", persisted);
        // Granting now avoids waiting for the next periodic restore; senjutsu progression is
        // refreshed only after the hosted entry is stored.
        restore(player);
        SenjutsuProgression.restore(player);
    }

    static void restore(Player player) {
        CompoundTag saved = player.getPersistentData().m_128469_("PlayerPersisted").m_128469_(SAVED);
        for (String release : saved.m_128431_()) {
            if (!saved.m_128471_(release)) {
                continue;
            }
            AbilityInstance ability = new AbilityReference(CHAKRA, release).getEntry(player);
            // A release with no matching ability in the chakra power yields null and is skipped;
            // already bought abilities are left alone, so repeated calls send no further syncs.
            if (ability != null && !ability.getProperty(BuyableCondition.BOUGHT)) {
                ability.setUniqueProperty(BuyableCondition.BOUGHT, true);
                ability.syncProperty(BuyableCondition.BOUGHT, player, SyncType.SELF);
            }
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // End phase on the server, when tickCount is a multiple of 20: ticks 40 and 60 restore, 41
        // through 59 do not.
        if (event.phase == TickEvent.Phase.END && !event.player.m_9236_().f_46443_ && event.player.f_19797_ % 20 == 0) {
            restore(event.player);
        }
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        CompoundTag old = event.getOriginal().getPersistentData().m_128469_("PlayerPersisted");
        // Nothing is written when the old player had neither set; if only one existed, the other
        // is copied as an empty compound.
        if (!old.m_128441_(SAVED) && !old.m_128441_(HOSTED)) {
            return;
        }
        CompoundTag data = event.getEntity().getPersistentData();
        CompoundTag persisted = data.m_128469_("PlayerPersisted");
        persisted.m_128365_(SAVED, old.m_128469_(SAVED).m_6426_());
        persisted.m_128365_(HOSTED, old.m_128469_(HOSTED).m_6426_());
        data.m_128365_("PlayerPersisted", persisted);
    }
}
