// Stand-in for Minecraft 1.20.1: net.minecraft.client.player.LocalPlayer, as the mod uses it. Not the real class.
// The client's own player: its connection (packets it sends go there), its movement input, its menu's close and a book's screen.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;

public class LocalPlayer extends net.minecraft.client.player.AbstractClientPlayer {
    public final ClientPacketListener f_108617_;
    public Input f_108618_ = new Input();
    protected final Minecraft f_108619_;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, ClientPacketListener connection, String name) {
        super(level, name);
        this.f_108619_ = minecraft;
        this.f_108617_ = connection;
    }
    /** closeContainer: the client tells the server it closed the menu, then closes it on its side with the screen. */
    @Override public void m_6915_() {
        f_108617_.m_104955_(new net.minecraft.network.protocol.game.ServerboundContainerClosePacket(f_36096_.f_38840_));
        super.m_6915_();
        f_108619_.m_91152_(null);
    }
    /** openItemGui: a written book opens the book's screen on its pages. */
    @Override public void openItemGui(net.minecraft.world.item.ItemStack stack, net.minecraft.world.InteractionHand hand) {
        if (stack.m_150930_(net.minecraft.world.item.Items.f_42615_))
            f_108619_.m_91152_(new net.minecraft.client.gui.screens.inventory.BookViewScreen(new net.minecraft.client.gui.screens.inventory.BookViewScreen.WrittenBookAccess(stack)));
    }
    /** aiStep: the movement keys update the input first (Forge's MovementInputUpdateEvent lets the mods change it). */
    @Override public void m_8107_() {
        f_108618_.m_214106_(m_6047_(), 0.3F);
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.client.event.MovementInputUpdateEvent(this, f_108618_));
        f_20900_ = f_108618_.f_108566_; f_20902_ = f_108618_.f_108567_; // serverAiStep: the impulses move the player
        super.m_8107_();
    }
}
