/*
 * Removes powers by command while treating the galdetra namespace differently for players. Removed
 * galdetra ids are appended to a Palladium list property on the player, stripped from the
 * permanent superpower ids and filtered out of visibleIds. Ids from other namespaces, and any
 * power on an entity that is not a player, are removed through SuperpowerUtil. restore only takes
 * an id off the hidden list. register must run first, or players will not carry the property.
 */
package com.galdetra;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.threetag.palladium.event.PalladiumEvents;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.SuperpowerUtil;
import net.threetag.palladium.util.property.ResourceLocationListProperty;

public final class CommandPowerRemoval {
   // Mod powers removed by command from a player; hidden even if still granted elsewhere.
   private static final ResourceLocationListProperty REMOVED = new ResourceLocationListProperty("galdetra_removed_powers");

   private CommandPowerRemoval() {
   }

   static void register() {
      PalladiumEvents.REGISTER_PROPERTY.register(
         handler -> {
            if (handler.getEntity() instanceof Player) {
               // Players start with an empty hidden list.
               handler.register(REMOVED, List.of());
            }
         }
      );
   }

   public static boolean isRemoved(LivingEntity entity, ResourceLocation id) {
      // Only galdetra-namespace ids can be marked removed.
      return entity instanceof Player && id != null && "galdetra".equals(id.m_135827_()) && ((List)REMOVED.get(entity)).contains(id);
   }

   public static List<ResourceLocation> visibleIds(LivingEntity entity) {
      Collection<ResourceLocation> permanent = SuperpowerUtil.getSuperpowerIds(entity);
      if (!(entity instanceof Player)) {
         // A mob or other non-player has no hidden list, so its permanent ids are returned as they
         // are.
         return List.copyOf(permanent);
      } else {
         // Permanent ids keep their order, then galdetra power holders are appended in sorted
         // order. The set drops repeats before removed ids are hidden.
         LinkedHashSet<ResourceLocation> ids = new LinkedHashSet<>(permanent);
         PowerManager.getPowerHandler(entity)
            .ifPresent(
               handler -> handler.getPowerHolders()
                  .keySet()
                  .stream()
                  .filter(id -> "galdetra".equals(id.m_135827_()))
                  .sorted()
                  .forEach(ids::add)
            );
         // The set starts out as an exact copy of the permanent ids, and hidden ids are taken out
         // last, so a power holder with a hidden id stays hidden too.
         ids.removeAll((Collection)REMOVED.get(entity));
         return List.copyOf(ids);
      }
   }

   public static int remove(LivingEntity entity, Predicate<ResourceLocation> match) {
      if (!(entity instanceof Player)) {
         return SuperpowerUtil.removeSuperpowersByIds(entity, match);
      } else {
         // Starting from visible ids means an id that is already hidden is not matched or counted
         // again, which also keeps it from appearing twice in the list.
         LinkedHashSet<ResourceLocation> matched = new LinkedHashSet<>(visibleIds(entity));
         matched.removeIf(id -> !"galdetra".equals(id.m_135827_()) || !match.test(id));
         if (!matched.isEmpty()) {
            ArrayList<ResourceLocation> removed = new ArrayList<>((Collection)REMOVED.get(entity));
            removed.addAll(matched);
            // A changed copy is written back with set rather than editing the list returned by
            // get.
            REMOVED.set(entity, removed);
            ArrayList<ResourceLocation> permanent = new ArrayList<>(SuperpowerUtil.getSuperpowerIds(entity));
            // removeAll reports whether anything changed, so the permanent ids are rewritten only
            // when a matched id was among them.
            if (permanent.removeAll(matched)) {
               SuperpowerUtil.setSuperpowerIds(entity, permanent);
            }
         }

         // The count covers the hidden galdetra ids plus the other-namespace powers removed
         // outright.
         return matched.size() + SuperpowerUtil.removeSuperpowersByIds(entity, id -> !"galdetra".equals(id.m_135827_()) && match.test(id));
      }
   }

   public static void restore(LivingEntity entity, ResourceLocation id) {
      // A call for an id that is not hidden changes nothing, and the permanent superpower ids are
      // never restored, so an id that remove stripped stays off that list.
      if (isRemoved(entity, id)) {
         ArrayList<ResourceLocation> removed = new ArrayList<>((Collection)REMOVED.get(entity));
         removed.remove(id);
         REMOVED.set(entity, removed);
      }
   }
}
