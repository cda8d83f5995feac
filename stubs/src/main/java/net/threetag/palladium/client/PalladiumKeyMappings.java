// Stand-in for the Palladium mod: net.threetag.palladium.client.PalladiumKeyMappings, as the mod uses it. Not the real class.
package net.threetag.palladium.client;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.threetag.palladium.client.screen.AbilityBarRenderer;
import net.threetag.palladium.power.ability.AbilityInstance;

/** Palladium's key mappings: five ability keys (1..5 with the default modifier), the list switch and the powers screen's key (Y). */
public class PalladiumKeyMappings {
    public static final String CATEGORY = "key.palladium.categories.abilities";
    public static final KeyMapping SWITCH_ABILITY_LIST = new KeyMapping("key.palladium.switch_ability_list", 88, CATEGORY);
    public static final KeyMapping[] ABILITY_KEYS = new KeyMapping[5];
    public static final KeyMapping OPEN_POWERS = new KeyMapping("key.palladium.open_powers_screen", 89, CATEGORY);

    static {
        for (int i = 0; i < ABILITY_KEYS.length; i++) ABILITY_KEYS[i] = new KeyMapping("key.palladium.ability_" + (i + 1), 49 + i, CATEGORY);
    }

    /** Each client tick: a press of the powers key opens the powers screen (when no screen is open). */
    public static void tick() {
        Minecraft mc = Minecraft.m_91087_();
        while (OPEN_POWERS.m_90859_()) if (mc.f_91080_ == null && mc.f_91074_ != null) mc.m_91152_(new net.threetag.palladium.client.screen.power.PowersScreen());
    }

    /** Presses or releases the index-th ability of the selected ability list for the local player. */
    public static void handleAbilityKeyPressed(int index, boolean pressed) {
        AbilityBarRenderer.AbilityList list = AbilityBarRenderer.getSelectedList();
        Minecraft mc = Minecraft.m_91087_();
        if (list == null || mc.f_91074_ == null || index < 0 || index >= list.getAbilities().length) return;
        AbilityInstance ability = list.getAbilities()[index];
        if (ability != null) ability.keyPressed(mc.f_91074_, pressed);
    }
}
