// Stand-in for the Palladium mod: the buy screen that RequestAbilityBuyScreenMessage opens. Not the real class.
package net.threetag.palladium.client.screen.power;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.threetag.palladium.condition.BuyableCondition;
import net.threetag.palladium.network.BuyAbilityUnlockMessage;
import net.threetag.palladium.power.ability.AbilityInstance;

/** Over the powers screen, a 176x72 window: the ability's name, its price and a button, active when the player can pay, that buys it and closes the window. */
public class AbilityBuyScreen extends Screen {
    private final AbilityInstance ability;
    private final BuyableCondition.AbilityBuyData data;
    private final boolean available;
    private final PowersScreen parent;

    public AbilityBuyScreen(AbilityInstance ability, BuyableCondition.AbilityBuyData data, boolean available, PowersScreen parent) {
        super(Component.m_237115_("gui.palladium.powers.buy_ability"));
        this.ability = ability;
        this.data = data;
        this.available = available;
        this.parent = parent;
    }

    private int left() { return (f_96543_ - 176) / 2; }
    private int top() { return (f_96544_ - 72) / 2; }

    @Override protected void m_7856_() {
        Button buy = m_142416_(Button.m_253074_(f_96539_, b -> {
            new BuyAbilityUnlockMessage(ability.getReference()).send();
            parent.closeOverlayScreen();
        }).m_252987_(left() + 8, top() + 44, 160, 20).m_253136_());
        buy.f_93623_ = available;
    }

    @Override public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.m_280614_(f_96547_, ability.getConfiguration().getDisplayName(), left() + 8, top() + 8, 0x404040, false);
        graphics.m_280614_(f_96547_, Component.m_237113_(data.amount + " ").m_7220_(data.description), left() + 8, top() + 24, 0x404040, false);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }
}
