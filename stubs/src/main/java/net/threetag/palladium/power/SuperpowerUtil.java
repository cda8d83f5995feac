// Stand-in for the Palladium mod: net.threetag.palladium.power.SuperpowerUtil, as the mod uses it. Not the real class.
package net.threetag.palladium.power;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.threetag.palladium.util.property.EntityPropertyHandler;
import net.threetag.palladium.util.property.ResourceLocationListProperty;

/** The ids of the superpowers given to an entity (an entity property); changing them re-collects its powers. */
public class SuperpowerUtil {
    public static final ResourceLocationListProperty SUPERPOWER_IDS = new ResourceLocationListProperty("superpowers");

    public static Collection<ResourceLocation> getSuperpowerIds(LivingEntity entity) {
        List<ResourceLocation> ids = EntityPropertyHandler.get(entity).register(SUPERPOWER_IDS, List.of()).get(SUPERPOWER_IDS);
        return ids == null ? List.of() : ids;
    }

    public static void setSuperpowerIds(LivingEntity entity, List<ResourceLocation> ids) {
        EntityPropertyHandler.get(entity).register(SUPERPOWER_IDS, List.of()).set(SUPERPOWER_IDS, List.copyOf(ids));
        PowerManager.getPowerHandler(entity).ifPresent(PowerHandler::refreshPowers);
    }

    public static List<Power> getSuperpowers(LivingEntity entity) {
        List<Power> powers = new ArrayList<>();
        for (ResourceLocation id : getSuperpowerIds(entity)) {
            Power power = PowerManager.getInstance(null).getPower(id);
            if (power != null) powers.add(power);
        }
        return powers;
    }

    public static boolean hasSuperpower(LivingEntity entity, ResourceLocation id) { return getSuperpowerIds(entity).contains(id); }

    public static boolean hasSuperpower(LivingEntity entity, Power power) { return hasSuperpower(entity, power.getId()); }

    public static boolean addSuperpower(LivingEntity entity, ResourceLocation id) {
        Power power = PowerManager.getInstance(null).getPower(id);
        return power != null && addSuperpower(entity, power);
    }

    public static boolean addSuperpower(LivingEntity entity, Power power) {
        if (hasSuperpower(entity, power)) return false;
        List<ResourceLocation> ids = new ArrayList<>(getSuperpowerIds(entity));
        ids.add(power.getId());
        setSuperpowerIds(entity, ids);
        return true;
    }

    public static boolean removeSuperpower(LivingEntity entity, ResourceLocation id) { return removeSuperpowersByIds(entity, id::equals) > 0; }

    public static boolean removeSuperpower(LivingEntity entity, Power power) { return removeSuperpower(entity, power.getId()); }

    /** Removes every given id the predicate accepts; returns how many were removed. */
    public static int removeSuperpowersByIds(LivingEntity entity, Predicate<ResourceLocation> predicate) {
        List<ResourceLocation> ids = new ArrayList<>(getSuperpowerIds(entity));
        int before = ids.size();
        ids.removeIf(predicate);
        if (ids.size() != before) setSuperpowerIds(entity, ids);
        return before - ids.size();
    }

    /** Makes this power the entity's only superpower. */
    public static void setSuperpower(LivingEntity entity, Power power) { setSuperpowerIds(entity, List.of(power.getId())); }
}
