// Stand-in for the Palladium mod: net.threetag.palladium.client.screen.AbilityBarRenderer, as the mod uses it. Not the real class.
package net.threetag.palladium.client.screen;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.Power;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.energybar.EnergyBar;

/** The ability bar: the local player's key-bound abilities in lists of five, one list selected; as a HUD overlay it draws the
 *  selected list (background, overlay, list indicator, energy bars) at the configured corner; Palladium's own drawing draws nothing. */
public class AbilityBarRenderer {
    public static final List<AbilityList> ABILITY_LISTS = new ArrayList<>();
    public static int SELECTED = 0;

    public enum Position { TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT }

    public static AbilityList getSelectedList() {
        if (ABILITY_LISTS.isEmpty()) return null;
        if (SELECTED < 0 || SELECTED >= ABILITY_LISTS.size()) SELECTED = 0;
        return ABILITY_LISTS.get(SELECTED);
    }

    public static void scroll(boolean up) {
        if (ABILITY_LISTS.isEmpty()) return;
        SELECTED = Math.floorMod(SELECTED + (up ? 1 : -1), ABILITY_LISTS.size());
    }

    /** Rebuilds the lists from the local player's power holders: key-bound abilities not hidden in the bar, by list index. */
    public static void updateCurrentLists() {
        ABILITY_LISTS.clear();
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        PowerManager.getPowerHandler(mc.f_91074_).ifPresent(handler -> handler.getPowerHolders().values().forEach(holder -> {
            List<AbilityInstance> bound = new ArrayList<>();
            for (AbilityInstance a : holder.getAbilities().values())
                if (a.getConfiguration().needsKey() && !Boolean.TRUE.equals(a.getProperty(Ability.HIDDEN_IN_BAR))) bound.add(a);
            bound.sort((a, b) -> Integer.compare(a.<Integer>getProperty(Ability.LIST_INDEX), b.<Integer>getProperty(Ability.LIST_INDEX)));
            for (int start = 0; start < bound.size(); start += 5) {
                AbilityList list = new AbilityList(holder);
                for (int i = start; i < Math.min(start + 5, bound.size()); i++) list.addAbility(i - start, bound.get(i));
                ABILITY_LISTS.add(list);
            }
        }));
        if (SELECTED >= ABILITY_LISTS.size()) SELECTED = 0;
    }

    /** The HUD overlay: the selected list at the configured position (a bar of five slots), while the player has one. */
    public static void render(net.minecraftforge.client.gui.overlay.ForgeGui gui, GuiGraphics guiGraphics, float partialTick, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        AbilityList list = getSelectedList();
        if (mc.f_91074_ == null || list == null || list.isEmpty()) return;
        Position position = net.threetag.palladium.PalladiumConfig.Client.ABILITY_BAR_POSITION.get();
        PoseStack pose = guiGraphics.m_280168_();
        pose.m_85836_();
        boolean right = position == Position.TOP_RIGHT || position == Position.BOTTOM_RIGHT, bottom = position == Position.BOTTOM_LEFT || position == Position.BOTTOM_RIGHT;
        pose.m_252880_(right ? width : 0, bottom ? height - 140 : 0, 0);
        renderAbilitiesBackground(mc, guiGraphics, pose, position, list, TEXTURE, false);
        renderAbilitiesOverlay(mc, guiGraphics, pose, position, list, TEXTURE, false);
        renderIndicator(list, mc, guiGraphics, pose, position, TEXTURE, false);
        renderEnergyBars(guiGraphics, list, TEXTURE);
        pose.m_85849_();
    }
    private static final ResourceLocation TEXTURE = new ResourceLocation("palladium", "textures/gui/ability_bar.png");

    public static void renderAbilitiesBackground(Minecraft mc, GuiGraphics guiGraphics, PoseStack poseStack, Position position, AbilityList list, ResourceLocation texture, boolean vertical) {
    }

    public static void renderAbilitiesOverlay(Minecraft mc, GuiGraphics guiGraphics, PoseStack poseStack, Position position, AbilityList list, ResourceLocation texture, boolean vertical) {
    }

    public static void renderIndicator(AbilityList list, Minecraft mc, GuiGraphics guiGraphics, PoseStack poseStack, Position position, ResourceLocation texture, boolean vertical) {
    }

    public static void renderEnergyBars(GuiGraphics guiGraphics, AbilityList list, ResourceLocation texture) {
    }

    /** Up to five abilities of one power holder, and the energy bars shown with them. */
    public static class AbilityList {
        private final IPowerHolder powerHolder;
        private final AbilityInstance[] abilities = new AbilityInstance[5];
        private final List<EnergyBar> energyBars;

        public AbilityList(IPowerHolder powerHolder) {
            this.powerHolder = powerHolder;
            Collection<EnergyBar> bars = powerHolder.getEnergyBars().values();
            this.energyBars = new ArrayList<>(bars);
        }

        public AbilityList addAbility(int index, AbilityInstance ability) {
            abilities[index] = ability;
            return this;
        }

        public IPowerHolder getPowerHolder() { return powerHolder; }

        public Power getPower() { return powerHolder.getPower(); }

        public AbilityInstance[] getAbilities() { return abilities; }

        /** The abilities still held and unlocked, in slot order (empty slots are null). */
        public AbilityInstance[] getDisplayedAbilities() {
            AbilityInstance[] shown = new AbilityInstance[abilities.length];
            for (int i = 0; i < abilities.length; i++) if (abilities[i] != null && abilities[i].isUnlocked()) shown[i] = abilities[i];
            return shown;
        }

        public List<EnergyBar> getEnergyBars() { return energyBars; }

        public boolean isEmpty() {
            for (AbilityInstance a : abilities) if (a != null) return false;
            return true;
        }
    }
}
