package com.galdetra;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

/** A dojutsu eye worn in the Curios "eyes" slot, with the tag rules every eye stack shares. */
public class EyeCurioItem extends Item implements ICurioItem {
    public static final String SLOT = "eyes";

    public EyeCurioItem(Item.Properties properties) { super(properties); }

    /** Only the two eye sockets of the "eyes" slot take an eye. */
    @Override public boolean canEquip(SlotContext context, ItemStack stack) {
        return SLOT.equals(context.identifier()) && MangekyoEyes.fits(stack, context.index());
    }

    /** Any eye curio, and the vanilla Eye of Ender that stands for the Green Rinnegan. */
    public static boolean isImplant(ItemStack stack) {
        return !stack.m_41619_() && (stack.m_41720_() instanceof EyeCurioItem || stack.m_150930_(Items.f_42545_));
    }

    /** Eyes awakened by the wearer (or a rinnegan awakened in place) rather than transplanted. */
    public static boolean isNaturallyAwakened(ItemStack stack) {
        return !stack.m_41619_() && stack.m_41782_() && (stack.m_41783_().m_128471_("galdetra:naturally_awakened_dojutsu")
                || stack.m_41783_().m_128471_("galdetra:naturally_awakened_rinnegan"));
    }

    /** Tomoe a Three Tomoe Sharingan has awakened, 1 to 3; an eye without the count shows all three. */
    public static int awakenedTomoe(ItemStack stack) {
        return stack.m_41782_() && stack.m_41783_().m_128441_("galdetra:awakened_tomoe")
                ? Math.max(1, Math.min(3, stack.m_41783_().m_128451_("galdetra:awakened_tomoe"))) : 3;
    }

    /** Byakugan, including the Otsutsuki and Urashiki ones. */
    public static boolean isByakugan(ItemStack stack) {
        return stack.m_150930_(GaldeTra.BYAKUGAN.get()) || isOtsutsukiByakugan(stack);
    }

    public static boolean isOtsutsukiByakugan(ItemStack stack) {
        return stack.m_150930_(GaldeTra.OTSUTSUKI_BYAKUGAN.get()) || stack.m_150930_(GaldeTra.URASHIKI_BYAKUGAN.get());
    }

    /** Whether a socketed Otsutsuki Byakugan is giving the Byakugan power right now. */
    public static boolean otsutsukiByakuganActive(LivingEntity wearer) {
        for (int slot = 0; slot < 2; slot++)
            if (isOtsutsukiByakugan(DojutsuSockets.stack(wearer, slot))
                    && SharinganPowerProvider.BYAKUGAN.equals(DojutsuSockets.activePower(wearer, slot))) return true;
        return false;
    }

    /** The Mangekyo a Rinnegan carries: Sasuke's eternal one, or Madara's for the plain Rinnegan. */
    public static ResourceLocation rinneganMangekyo(ItemStack stack) {
        ResourceLocation family = MangekyoEyes.family(stack);
        if (family == null || !SharinganPowerProvider.isRinnegan(family)) return family;
        return new ResourceLocation("galdetra", family.m_135815_().equals("sasuke_rinnegan")
                ? "eternal_mangekyo_sharingan" : "madara_eternal_mangekyo_sharingan");
    }
}
