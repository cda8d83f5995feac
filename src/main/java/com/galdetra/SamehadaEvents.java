/*
 * Drains chakra from a victim into the attacker when the attacker deals direct melee damage of one
 * of two types while holding the SAMEHADA item. hit filters the damage event at lowest priority
 * and calls transfer. transfer first sizes the theft by the room left in the wielder's bars, then
 * empties the target's bars in order up to that amount, and finally deposits the total into the
 * wielder's bars. chakraBars supplies the ordered bar lists for both sides from Palladium's power
 * handler.
 */
package com.galdetra;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.energybar.EnergyBar;

@Mod.EventBusSubscriber(modid = "galdetra")
public final class SamehadaEvents {
    /**
     * Upper bound on the chakra moved by one hit.
     */
    static final int CHAKRA_PER_HIT = 50;

    /**
     * Returns the chakra bars of "galdetra" powers, skipping anything named "eternal". The
     * "chakra" power comes first, and within each power the "chakra" bar comes before the
     * "_chakra" bars. The identity set keeps a bar shared by two holders from being counted twice.
     */
    private static List<EnergyBar> chakraBars(LivingEntity entity) {
        List<EnergyBar> bars = new ArrayList<>();
        Set<EnergyBar> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        PowerManager.getPowerHandler(entity).ifPresent(handler ->
                handler.getPowerHolders().entrySet().stream()
                        .filter(entry -> entry.getKey().m_135827_().equals("galdetra")
                                && !entry.getKey().m_135815_().contains("eternal"))
                        .sorted(Comparator.comparing(
                                c -> !c.getKey().m_135815_().equals("chakra")))
                        .forEach(entry -> entry.getValue().getEnergyBars().entrySet().stream()
                                .filter(b -> (b.getKey().equals("chakra")
                                        || b.getKey().endsWith("_chakra"))
                                        && !b.getKey().contains("eternal"))
                                .sorted(Comparator.comparing(
                                        b -> !b.getKey().equals("chakra")))
                                .forEach(b -> {
                                    if (seen.add(b.getValue())) bars.add(b.getValue());
                                })));
        return bars;
    }

    static int transfer(LivingEntity target, LivingEntity wielder) {
        // Returns 0 without touching any bar for self-hits, client-side calls, allies in either
        // direction and friendly teams.
        if (target == wielder || wielder.m_9236_().f_46443_
                || wielder.m_7307_(target) || target.m_7307_(wielder)
                || NinjaTeams.friendlyDamage(target, wielder)) return 0;
        List<EnergyBar> receiving = chakraBars(wielder);
        // Capacity is the wielder's free room capped at CHAKRA_PER_HIT: with 30 and 40 free, it
        // takes 30 from the first bar and min(20, 40) = 20 from the second, giving 50.
        int capacity = 0;
        for (EnergyBar bar : receiving) capacity += Math.min(CHAKRA_PER_HIT - capacity,
                Math.max(0, bar.getMax() - bar.get()));
        int stolen = 0;
        // Target bars drain in chakraBars order: with 15 and 100 stored and a capacity of 50, the
        // first bar drops to 0 and the second loses 35.
        for (EnergyBar bar : chakraBars(target)) {
            int drain = Math.min(capacity - stolen, Math.max(0, bar.get()));
            if (drain > 0) {
                bar.set(bar.get() - drain);
                stolen += drain;
            }
            if (stolen == capacity) break;
        }
        // Because capacity never exceeds the wielder's free room, the deposit loop can always
        // place all of stolen; a full wielder steals nothing.
        int add = stolen;
        for (EnergyBar bar : receiving) {
            int store = Math.min(add, Math.max(0, bar.getMax() - bar.get()));
            if (store > 0) {
                bar.set(bar.get() + store);
                add -= store;
            }
            if (add == 0) break;
        }
        return stolen;
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void hit(LivingDamageEvent event) {
        // Since && binds tighter than ||, the two damage-type tests together reject only a source
        // that matches neither type; the source's m_7640_ and m_7639_ must also be the same living
        // entity.
        if (event.getAmount() <= 0 || event.getEntity().m_9236_().f_46443_
                || !(event.getSource().m_7640_() instanceof LivingEntity wielder)
                || event.getSource().m_7639_() != wielder
                || !event.getSource().m_276093_(DamageTypes.f_268464_)
                && !event.getSource().m_276093_(DamageTypes.f_268566_)
                || !wielder.m_21205_().m_150930_(GaldeTra.SAMEHADA.get())) return;
        // The amount moved is not used here; the damage event itself is left unchanged.
        transfer(event.getEntity(), wielder);
    }
}
