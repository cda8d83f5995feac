/*
 * Links six combined eye ids to the two component ids that each is made from. components returns
 * the pair for a combined id, and craft works backwards, finding the combined id whose pair
 * contains the families of both input stacks. The result takes its slot side and eye data from one
 * chosen input, and the other input can be passed on through InheritedMangekyo.
 */
package com.galdetra;

import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.registries.ForgeRegistries;

public final class CombinedEternalMangekyo {
   public static final ResourceLocation OBITO_RAI = new ResourceLocation("galdetra", "obito_rai_eternal_mangekyo_sharingan");
   public static final ResourceLocation HIKARI_NAKA = new ResourceLocation("galdetra", "hikari_naka_eternal_mangekyo_sharingan");
   public static final ResourceLocation SHIN_BARU = new ResourceLocation("galdetra", "shin_baru_eternal_mangekyo_sharingan");
   public static final ResourceLocation GEO_ALE = new ResourceLocation("galdetra", "geo_ale_eternal_mangekyo_sharingan");
   public static final ResourceLocation SHISUI_NAORI = new ResourceLocation("galdetra", "shisui_naori_eternal_mangekyo_sharingan");
   public static final ResourceLocation SARADA_FUGAKU = new ResourceLocation("galdetra", "sarada_fugaku_eternal_mangekyo_sharingan");
   /**
    * Map.of has no set iteration order, so if two entries shared both families, which one craft
    * picks would not be fixed.
    */
   private static final Map<ResourceLocation, List<ResourceLocation>> PAIRS = Map.of(
      SARADA_FUGAKU,
      List.of(OhirumeJutsus.POWER, new ResourceLocation("galdetra", "fugaku_mangekyo_sharingan")),
      OBITO_RAI,
      List.of(new ResourceLocation("galdetra", "obito_mangekyo_sharingan"), RaiMangekyoEvents.POWER),
      HIKARI_NAKA,
      List.of(YachihokoJutsus.POWER, MeisuiJutsus.POWER),
      SHIN_BARU,
      List.of(new ResourceLocation("galdetra", "artificial_mangekyo_sharingan"), RaimeiJutsus.POWER),
      GEO_ALE,
      List.of(Kokujin.POWER, KokuyoJutsus.POWER),
      SHISUI_NAORI,
      List.of(KotoamatsukamiEvents.POWER, new ResourceLocation("galdetra", "rin_mangekyo_sharingan"))
   );

   private CombinedEternalMangekyo() {
   }

   public static List<ResourceLocation> components(ResourceLocation power) {
      // Null and unknown ids both give an empty list rather than null.
      return power == null ? List.of() : PAIRS.getOrDefault(power, List.of());
   }

   static ItemStack craft(ItemStack first, ItemStack second) {
      ResourceLocation firstFamily = MangekyoEyes.family(first);
      ResourceLocation secondFamily = MangekyoEyes.family(second);
      // Two eyes of the same family never combine, even where a pair lists one id twice.
      if (firstFamily.equals(secondFamily)) {
         return ItemStack.f_41583_;
      } else {
         // Membership is tested for each family separately, so input order does not matter: both
         // orders of the obito and Rai families give OBITO_RAI.
         ResourceLocation combined = PAIRS.entrySet().stream()
            .filter(e -> e.getValue().contains(firstFamily) && e.getValue().contains(secondFamily))
            .map(Map.Entry::getKey)
            .findFirst()
            .orElse(null);
         if (combined == null) {
            return ItemStack.f_41583_;
         } else {
            // Eye data is taken from the randomly assigned eye first, then a naturally awakened one.
            ItemStack recipient = RandomMangekyo.assigned(first) != null
               ? first
               : (
                  RandomMangekyo.assigned(second) != null
                     ? second
                     : (EyeCurioItem.isNaturallyAwakened(first) ? first : (EyeCurioItem.isNaturallyAwakened(second) ? second : first))
               );
            // The combined id is looked up in the item registry and wrapped in a new stack.
            ItemStack result = new ItemStack((ItemLike)ForgeRegistries.ITEMS.getValue(combined));
            int side = MangekyoEyes.side(recipient);
            // A negative side leaves the result without a slot assignment.
            if (side >= 0) {
               result = MangekyoEyes.forSlot(result, side);
            }

            NaturalEternalCrafting.copyEyeData(recipient, result);
            // Only a randomly assigned recipient passes the other input to inherit; a recipient
            // chosen as naturally awakened, or chosen by the final fallback, passes nothing.
            if (RandomMangekyo.assigned(recipient) != null) {
               InheritedMangekyo.inherit(result, recipient == first ? second : first);
            }

            return result;
         }
      }
   }
}
