// Stand-in for Minecraft 1.20.1: net.minecraft.world.item.alchemy.PotionUtils, as the mod uses it. Not the real class (only custom effects are read; no potion registry).
package net.minecraft.world.item.alchemy;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;

public class PotionUtils {
    public static List<MobEffectInstance> m_43547_(ItemStack stack) { // getMobEffects
        List<MobEffectInstance> out = new ArrayList<>();
        CompoundTag tag = stack.m_41783_();
        if (tag == null || !tag.m_128425_("CustomPotionEffects", 9)) return out;
        ListTag list = tag.m_128437_("CustomPotionEffects", 10);
        for (int i = 0; i < list.size(); i++) { MobEffectInstance e = MobEffectInstance.m_19560_(list.m_128728_(i)); if (e != null) out.add(e); }
        return out;
    }
}
