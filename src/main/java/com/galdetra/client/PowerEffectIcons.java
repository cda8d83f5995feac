/*
 * Replaces this mod's mob-effect icons in the inventory and on the HUD with Palladium power icons.
 * power maps an effect id to a galdetra power id, for some effects using the player's active
 * dojutsu or the effect's m_19564_ value. draw looks that power up, may swap in an ability's icon,
 * fades it by alpha and paints it at 18 by 18. The two overrides only offset the position and
 * supply depth and alpha, and they return draw's result so that a false lets the default icon
 * render.
 */
package com.galdetra.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.galdetra.ChakraModeEvents;
import com.galdetra.DojutsuSockets;
import com.galdetra.GaldeTra;

import java.awt.Color;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.EffectRenderingInventoryScreen;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.client.extensions.common.IClientMobEffectExtensions;
import net.minecraftforge.registries.ForgeRegistries;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.Power;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.util.context.DataContext;
import net.threetag.palladium.util.context.DataContextType;
import net.threetag.palladium.util.icon.TexturedIcon;

public final class PowerEffectIcons implements IClientMobEffectExtensions {
    /**
     * A single stateless instance; the constructor is private, so every caller shares this one.
     */
    public static final PowerEffectIcons INSTANCE = new PowerEffectIcons();

    private PowerEffectIcons() {
    }

    public static ResourceLocation power(MobEffectInstance effect, Player player) {
        ResourceLocation id = ForgeRegistries.MOB_EFFECTS.getKey(effect.m_19544_());
        // Effects from other namespaces never get a power icon.
        if (id == null || !id.m_135827_().equals("galdetra")) {
            return null;
        }
        String name = switch (id.m_135815_()) {
            case "kaguya_karma_stage_one", "kaguya_karma_stage_two" -> "kaguya_karma";
            case "momoshiki_karma_stage_one", "momoshiki_karma_stage_two" -> "momoshiki_karma";
            case "byakugan_active", "twin_lion_fists" -> "byakugan";
            case "tenseigan_active", "tenseigan_chakra_mode" -> "tenseigan";
            case "urashiki_rinnegan_active" -> "urashiki_rinnegan";
            case "green_rinnegan_active" -> "green_rinnegan";
            case "blue_rinnegan_active" -> "blue_rinnegan";
            case "red_rinnegan_active" -> "red_rinnegan";
            case "golden_rinnegan_active" -> "golden_rinnegan";
            case "one_tomoe_active", "two_tomoe_active", "sharingan_active" -> "sharingan";
            case "rinnegan_active" -> eye(player, true);
            case "mangekyo_active", "susanoo_rib_cage", "perfect_susanoo" -> eye(player, false);
            case "chakra_mode" -> beast(effect.m_19564_());
            // Only values 9 to 12 pick a form owner here; any other value, such as 3, yields no
            // icon.
            case "bijuu_aura_form", "bijuu_demon_form", "bijuu_skeletal_demon_form" -> switch (effect.m_19564_()) {
                case 9 -> "ender_dragon_jinchuriki";
                case 10 -> "wither_jinchuriki";
                case 11 -> "elder_guardian_jinchuriki";
                case 12 -> "warden_jinchuriki";
                default -> null;
            };
            // The three animal sage modes share their effect path with their power, so
            // toad_sage_mode maps to galdetra:toad_sage_mode.
            case "toad_sage_mode", "snake_sage_mode", "slug_sage_mode" -> id.m_135815_();
            case "six_paths_sage_mode", "enderman_sage_mode", "creeper_sage_mode",
                 "wolf_sage_mode", "axolotl_sage_mode" -> "senjutsu";
            case "tenchi_gyakuten", "korin" -> "madara_mangekyo_sharingan";
            case "kokuyo_crystallization", "kokuyo_immobilized" -> "ale_mangekyo_sharingan";
            case "neural_disruption" -> "rai_mangekyo_sharingan";
            // These generic chakra-based effects all show the one shared chakra power icon.
            case "eight_gates", "cursed_seal_heaven", "creation_rebirth_charging",
                 "creation_rebirth_active", "wind_charged", "hidden_mist", "hiding_in_water",
                 "chameleon_cloak", "electrocution", "chakra_suppressed", "field_camouflage",
                 "field_restraint", "mind_channel", "kagura_focus", "insect_guard",
                 "silent_step", "akimichi_partial_growth", "akimichi_super_growth",
                 "akimichi_butterfly_chakra", "akimichi_rolling", "inuzuka_beast_posture",
                 "inuzuka_fang_charge", "yamanaka_mind_disturbance" -> "chakra";
            default -> null;
        };
        // Every mapped name lives in the galdetra namespace.
        return name == null ? null : new ResourceLocation("galdetra", name);
    }

    /**
     * Scans dojutsu slot 0 and then slot 1 and returns the first active power that matches.
     * Rinnegan needs an exact rinnegan or sasuke_rinnegan path, while Mangekyo accepts any path
     * ending in mangekyo_sharingan, such as madara_mangekyo_sharingan. With no match, Rinnegan
     * falls back to plain rinnegan and Mangekyo gives no icon.
     */
    private static String eye(Player player, boolean rinnegan) {
        if (player == null) {
            return null;
        }
        for (int slot = 0; slot < 2; slot++) {
            ResourceLocation power = DojutsuSockets.activePower(player, slot);
            if (power == null) {
                continue;
            }
            String name = power.m_135815_();
            if (rinnegan ? name.equals("rinnegan") || name.equals("sasuke_rinnegan") : name.endsWith("mangekyo_sharingan")) {
                return name;
            }
        }
        return rinnegan ? "rinnegan" : null;
    }

    private static String beast(int mode) {
        // Modes are first reduced by ChakraModeEvents.baseMode. Bases 0 and 1 both show the
        // nine-tails icon, and unlisted bases such as 11 show none.
        return switch (ChakraModeEvents.baseMode(mode)) {
            case 0, 1 -> "nine_tails_jinchuriki";
            case 2 -> "ender_dragon_jinchuriki";
            case 3 -> "one_tails_jinchuriki";
            case 4 -> "two_tails_jinchuriki";
            case 5 -> "three_tails_jinchuriki";
            case 6 -> "four_tails_jinchuriki";
            case 7 -> "five_tails_jinchuriki";
            case 8 -> "six_tails_jinchuriki";
            case 9 -> "seven_tails_jinchuriki";
            case 10 -> "eight_tails_jinchuriki";
            case 19 -> "ten_tails_jinchuriki";
            case 20 -> "tenseigan";
            case 60 -> "wither_jinchuriki";
            case 64 -> "elder_guardian_jinchuriki";
            case 68 -> "warden_jinchuriki";
            default -> null;
        };
    }

    /**
     * Returns false at each missing piece (no local player, unmapped effect or unknown power)
     * before touching render state, so the caller falls back to the default icon. Once drawing
     * starts it returns true.
     */
    private static boolean draw(MobEffectInstance effect, GuiGraphics graphics, int x, int y, float z, float alpha) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null) {
            return false;
        }
        ResourceLocation id = power(effect, minecraft.f_91074_);
        if (id == null) {
            return false;
        }
        Power power = PowerManager.getInstance(minecraft.f_91074_.m_9236_()).getPower(id);
        if (power == null) {
            return false;
        }
        // The holder is null when the player's handler lacks this power; the context is still
        // built, and the power's own icon is used.
        IPowerHolder holder = PowerManager.getPowerHandler(minecraft.f_91074_)
                .map(handler -> handler.getPowerHolders().get(id))
                .orElse( null);
        DataContext context = DataContext.forPower(minecraft.f_91074_, holder).with(DataContextType.POWER, power);
        graphics.m_280262_();
        graphics.m_280168_().m_85836_();
        try {
            graphics.m_280168_().m_252880_(0.0F, 0.0F, z);
            graphics.m_280246_(1.0F, 1.0F, 1.0F, alpha);
            RenderSystem.enableBlend();
            ResourceLocation effectId = ForgeRegistries.MOB_EFFECTS.getKey(effect.m_19544_());
            // Names the ability used by the chakra_mode effect for the four forms whose icon comes
            // from an ability; every other power keeps its own icon.
            String chakraMode = switch (id.m_135815_()) {
                case "ender_dragon_jinchuriki" -> "chakra_mode";
                case "wither_jinchuriki" -> "wither_chakra_mode";
                case "elder_guardian_jinchuriki" -> "elder_guardian_chakra_mode";
                case "warden_jinchuriki" -> "warden_chakra_mode";
                default -> null;
            };
            // The chakra_mode effect looks up the ability named above, and other effects look up
            // their own path. For example, bijuu_aura_form at value 10 maps to wither_jinchuriki
            // and reads the ability bijuu_aura_form. A missing ability leaves form null.
            AbilityInstance form = holder != null && chakraMode != null && effectId != null
                    ? holder.getAbilities().get(effect.m_19544_() == GaldeTra.CHAKRA_MODE_EFFECT.get()
                    ? chakraMode
                    : effectId.m_135815_())
                    : null;
            var icon = form == null ? power.getIcon() : form.getProperty(Ability.ICON);
            // A TexturedIcon is also faded through its own tint: a tint alpha of 255 at alpha 0.5
            // becomes round(127.5) = 128, and a null tint counts as opaque white.
            if (alpha < 1.0F && icon instanceof TexturedIcon texture) {
                var tint = texture.tint() == null ? Color.WHITE : texture.tint();
                icon = new TexturedIcon(texture.texture(), new Color(
                        tint.getRed(), tint.getGreen(), tint.getBlue(),
                        Math.round(tint.getAlpha() * Mth.m_14036_(alpha, 0.0F, 1.0F))));
            }
            icon.draw(minecraft, graphics, context, x, y, 18, 18);
            graphics.m_280262_();
        } finally {
            graphics.m_280246_(1.0F, 1.0F, 1.0F, 1.0F);
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            graphics.m_280168_().m_85849_();
        }
        return true;
    }

    @Override
    public boolean renderInventoryIcon(MobEffectInstance effect, EffectRenderingInventoryScreen<?> screen, GuiGraphics graphics, int x, int y, int blitOffset) {
        // Inventory icons sit 7 pixels lower, use the blit offset as depth and are always fully
        // opaque.
        return draw(effect, graphics, x, y + 7, blitOffset, 1.0F);
    }

    @Override
    public boolean renderGuiIcon(MobEffectInstance effect, Gui gui, GuiGraphics graphics, int x, int y, float z, float alpha) {
        // HUD icons are inset 3 pixels on each axis and keep the fade alpha passed in.
        return draw(effect, graphics, x + 3, y + 3, z, alpha);
    }
}
