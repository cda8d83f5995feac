package com.galdetra.mixin;

import com.galdetra.ChakraBodyEnhancementEvents;
import com.galdetra.SenjutsuProgression;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.threetag.palladium.power.DefaultPowerHolder;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Restores stored energy bar maximums for Sharingan, chakra and Senjutsu powers
 * before Palladium reads the tag. A Senjutsu nature energy bar with no stored
 * entry and no maximum gets its configured maximum, and on the server is filled.
 */
@Mixin(value = DefaultPowerHolder.class, remap = false)
public abstract class SharinganEnergyRestoreMixin {
  /**
   * HEAD runs before fromNBT reads the tag, so the maximums set here are in place when the stored
   * values load.
   */
  @Inject(method = "fromNBT", at = @At("HEAD"))
  private void galdetra$restorePowerData(CompoundTag tag, CallbackInfo callback) {
    DefaultPowerHolder holder = (DefaultPowerHolder) (Object) this;
    ResourceLocation id = holder.getPower().getId();
    if (!id.m_135827_().equals("galdetra")) return;
    // Chakra body enhancement only gets its combined strength restored and skips the energy-bar
    // handling below.
    if (id.m_135815_().equals("chakra_body_enhancement")) {
      ChakraBodyEnhancementEvents.restoreCombinedStrength(tag);
      return;
    }

    boolean senjutsu = id.equals(SenjutsuProgression.POWER);
    if (!senjutsu
        && !id.m_135815_().endsWith("sharingan")
        && !id.m_135815_().equals("chakra")) {
      return;
    }
    CompoundTag energies = tag.m_128469_("_EnergyBars");
    holder.getEnergyBars().forEach((name, bar) -> {
      // Type 10 is the NBT compound type, so only bars saved as compounds get their MaxValue back.
      if (energies.m_128425_(name, 10)) {
        bar.setMax(energies.m_128469_(name).m_128451_("MaxValue"));
      } else if (senjutsu && name.equals("nature_energy")
          && bar.getMax() == 0) {
        bar.setMax(bar.getConfiguration().maxValue().get(holder.getEntity()));
        if (!holder.getEntity().m_9236_().f_46443_) {
          bar.set(bar.getMax());
        }
      }
    });
  }
}
